/*
 * Builds the converter's File and Help menus. Each entry's text, mnemonic and tooltip come from
 * the ConvertApp resource bundle. Every item is wired to the single shared caAction and tagged
 * with an action command string, and caAction.actionPerformed compares that string to decide what
 * to do. Because of this, the command literals here and the ones tested in caAction must stay
 * identical. The File menu holds Convert, Preferences and Exit, separated by lines. The Help menu
 * holds Tutorial and About. ConvertApp builds the bar once and returns it through getMenuBar.
 */
package com.sun.midp.converter;

import java.awt.Event;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Initiates meun bar.
 *
 */
class caMenuBar extends JMenuBar
{
    JMenu  fileMenu    = new JMenu();
    JMenuItem convertItem;
    JMenuItem preferencesItem;
    JMenuItem exitItem; 

    JMenu helpMenu;
    JMenuItem helpItem;
    JMenuItem tutorialItem;
    JMenuItem aboutItem;

    /**
     * Contractor constracts the menu bar.
     */
    public caMenuBar(caAction action) {
	
	fileMenu.setText(ConvertApp.getResource("ca.Menu.File"));
	// Only the first character of each mnemonic resource is used.
	fileMenu.setMnemonic(ConvertApp.getResource("ca.Menu.File.Mnemonic").charAt(0));
	fileMenu.setToolTipText(ConvertApp.getResource("ca.Menu.File.TipText"));
	
	convertItem  = new JMenuItem();
	convertItem.setHorizontalTextPosition(SwingConstants.RIGHT);
	convertItem.setText(ConvertApp.getResource("ca.Menu.File.Convert"));
	// Ctrl+C triggers Convert, and Ctrl+R triggers Preferences below.
	convertItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK));
	convertItem.setMnemonic(ConvertApp.getResource("ca.Menu.File.Convert.Mnemonic").charAt(0));
	convertItem.setToolTipText(ConvertApp.getResource("ca.Menu.File.Convert.TipText"));
	// Must equal the "Convert" literal in caAction.actionPerformed. Any mismatch makes the item do
	// nothing, because unmatched commands fall through every branch.
	convertItem.setActionCommand("Convert");
	convertItem.addActionListener(action);
	fileMenu.add(convertItem);
	// Separators are plain components placed between items, so they carry no action.
	fileMenu.add(new JSeparator());

	preferencesItem = new JMenuItem();
	preferencesItem.setHorizontalTextPosition(SwingConstants.RIGHT);
	preferencesItem.setText(ConvertApp.getResource("ca.Menu.File.Preferences"));
	preferencesItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Event.CTRL_MASK));
	preferencesItem.setMnemonic(ConvertApp.getResource("ca.Menu.File.Preferences.Mnemonic").charAt(0));
	preferencesItem.setToolTipText(ConvertApp.getResource("ca.Menu.File.Preferences.TipText"));
	preferencesItem.setActionCommand("Preferences");
	preferencesItem.addActionListener(action);
	fileMenu.add(preferencesItem);
	fileMenu.add(new JSeparator());
	
	exitItem = new JMenuItem();
	exitItem.setText(ConvertApp.getResource("ca.Menu.File.Exit"));
	exitItem.setMnemonic(ConvertApp.getResource("ca.Menu.File.Exit.Mnemonic").charAt(0));
	exitItem.setToolTipText(ConvertApp.getResource("ca.Menu.File.Exit.TipText"));
	// Registering the listener before setting the command is harmless, because the command is read
	// only when the event fires.
	exitItem.addActionListener(action);
	exitItem.setActionCommand("Exit");
	fileMenu.add(exitItem);
	
	add(fileMenu);
	
	helpMenu = new JMenu();
	helpMenu.setText(ConvertApp.getResource("ca.Menu.Help"));
	helpMenu.setToolTipText(ConvertApp.getResource("ca.Menu.Help.TipText"));
	helpMenu.setMnemonic(ConvertApp.getResource("ca.Menu.Help.Mnemonic").charAt(0));
	helpMenu.addActionListener(action);
	
	tutorialItem = new JMenuItem();
	tutorialItem.setHorizontalTextPosition(SwingConstants.RIGHT);
	tutorialItem.setText(ConvertApp.getResource("ca.Menu.Help.Tutorial"));
	tutorialItem.setToolTipText(ConvertApp.getResource("ca.Menu.Help.Tutorial.TipText"));
	tutorialItem.setMnemonic(ConvertApp.getResource("ca.Menu.Help.Tutorial.Mnemonic").charAt(0));
	tutorialItem.addActionListener(action);
	tutorialItem.setActionCommand("Tutorial");
	
	helpMenu.add(tutorialItem);
	helpMenu.add(new JSeparator());

	aboutItem = new JMenuItem();
	aboutItem.setHorizontalTextPosition(SwingConstants.RIGHT);
	aboutItem.setText(ConvertApp.getResource("ca.Menu.Help.About"));
	aboutItem.setToolTipText(ConvertApp.getResource("ca.Menu.Help.About.TipText"));
	aboutItem.setMnemonic(ConvertApp.getResource("ca.Menu.Help.About.Mnemonic").charAt(0));
	aboutItem.addActionListener(action);
	// Must match "HelpAbout" in caAction, which creates the about window lazily and shows it.
	aboutItem.setActionCommand("HelpAbout");

	helpMenu.add(aboutItem);
	add(helpMenu);
	
    }

    /**
     * Returns this same instance, so ConvertApp and the frame share one bar whose items are
     * already wired to the action.
     */
    JMenuBar getMenuBar() {
	return this;
    }
}
