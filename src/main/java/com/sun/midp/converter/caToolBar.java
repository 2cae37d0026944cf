/*
 * Builds a toolbar with three icon buttons, for convert, preferences and tutorial help, with a
 * separator between each pair. Each button follows the same steps: build a resource path from
 * ConvertApp.BUNDLE_DIRECTORY plus an icon name, load the icon, then set its tooltip, accessible
 * name and action command. All three buttons send their events to the one caAction passed in, and
 * the command string is what tells them apart. Only the convert button is kept in a field.
 */
package com.sun.midp.converter;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Convert App's toolbar
 */
public class caToolBar extends JToolBar {
    Icon convertIcon;
    Icon preferenceIcon;
    Icon helpIcon;
    JButton convertButton;

    /**
     * Creates toolbar with the action passed to it
     *
     * @param pdaConvertAction is action to be used.
     */
    caToolBar(final caAction pdaConvertAction) {
	String relativeName = null;
	JButton button = null;
	URL url;

	Class resourceClass = getClass(); // Initialize Tool bar

	// The icon path is the bundle directory joined with the name taken from the resources; the
	// same pattern repeats for the other two buttons.
	relativeName = ConvertApp.BUNDLE_DIRECTORY + ConvertApp.getResource("caToolBar.Convert.Icon");
	url = resourceClass.getResource(relativeName);
	convertIcon = new ImageIcon(url,
	    ConvertApp.getResource("caToolBar.Convert.Icon.Description"));
	convertButton = new JButton(convertIcon);    // first button.
	convertButton.setToolTipText(ConvertApp.getResource("caToolBar.Convert.Icon.TipText"));
	convertButton.getAccessibleContext().setAccessibleName
	    (ConvertApp.getResource("caToolBar.Convert.AccessibleName"));
	// The same listener is registered on every button, so each one's action command is the only
	// button-specific value it gets: "Convert", "Preferences" or "Tutorial".
	convertButton.setActionCommand("Convert");
	convertButton.addActionListener(pdaConvertAction);
	add(convertButton); // Add the button
	addSeparator(); // add vertical separator

	relativeName = ConvertApp.BUNDLE_DIRECTORY + ConvertApp.getResource("caToolBar.Preferences.Icon");
	url = resourceClass.getResource(relativeName);
	preferenceIcon = new ImageIcon(url, // second button.
	    ConvertApp.getResource("caToolBar.Preferences.Icon.Description"));
	// The local button variable is reused for the second and third buttons, so neither stays
	// reachable through a field after construction.
	button = new JButton(preferenceIcon);
	button.setToolTipText(ConvertApp.getResource("caToolBar.Preferences.Icon.TipText"));
	button.getAccessibleContext().setAccessibleName
	    (ConvertApp.getResource("caToolBar.Preferences.AccessibleName"));
	button.setActionCommand("Preferences");
	button.addActionListener(pdaConvertAction);
	add(button);
	addSeparator(); // add vertical separator

	relativeName = ConvertApp.BUNDLE_DIRECTORY + ConvertApp.getResource("caToolBar.Help.Icon");
	url = resourceClass.getResource(relativeName);
	helpIcon = new ImageIcon(url,
	    ConvertApp.getResource("caToolBar.Help.Icon.Description"));
	button = new JButton(helpIcon);
	button.setToolTipText(ConvertApp.getResource("caToolBar.Help.Icon.TipText"));
	button.getAccessibleContext().setAccessibleName
	    (ConvertApp.getResource("caToolBar.Help.AccessibleName"));
	// The help button sends "Tutorial" as its command, not "Help", so code that matches on the
	// command must use that string.
	button.setActionCommand("Tutorial");
	button.addActionListener(pdaConvertAction);
	add(button);
    }

    /**
     * Get Toolbar with associated action handler
     *
     * @return toolbar with action handler
     */
    JToolBar getToolBar() {
	// Returns this same instance.
	return this;
    }
}
