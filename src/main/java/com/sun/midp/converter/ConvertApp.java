package com.sun.midp.converter;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 *  ConvertApp is the starter of the Palm Converter application.
 */

public class ConvertApp {
    public static final String BUNDLE_DIRECTORY = "/bundles/";
    
    private static caAction convertAppAction; 

    private static caMenuBar convertAppMenuBar;

    private static caToolBar convertAppToolBar;
    
    private static JPanel convertAppMainArea;
    
    private static caMainPane convertAppMainPane;
    
    private static caPreferences convertAppPreferences;
    
    private static caHelpSystem convertAppHelpSystem;
    
    private static ResourceBundle resources; 

    private static JFrame frame;

    
    /**
     * Assigns the shared static parts used by every static getter, so it must run before
     * getMenuBar, getToolBar or getMainPane is called. caAction is built first because the menu
     * bar and tool bar register it as their listener.
     */
    public ConvertApp() {
	convertAppMainArea			= new JPanel();
	// The main area panel becomes the parent component of the file chooser dialog.
	convertAppAction			= new caAction(convertAppMainArea);
	convertAppMenuBar			= new caMenuBar(convertAppAction);
	convertAppToolBar			= new caToolBar(convertAppAction);
	convertAppMainPane  			= new caMainPane();
	convertAppPreferences 			= new caPreferences();
	convertAppHelpSystem			= new caSimpleHelpSystem();
    }
    
    /**
     * Return frame that contains the ConvertApp.
     *
     * @return frame
     */
    public static JFrame getFrame() {
	return ConvertApp.frame;
    }
    
   /**
     * Sets up the given frame as the application window.
     */
    public static void launch(JFrame frame, int x, int y, int width, int height) {
	ConvertApp.frame = frame;
	frame.setBounds(x, y, width, height);
	frame.setJMenuBar(getMenuBar());
	// DISPOSE_ON_CLOSE lets windowClosed fire, and windowClosed ends the VM.
	frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	frame.addWindowListener(new WindowAdapter() {
		public void windowClosed(WindowEvent windowevent) {
		    frame.setVisible(false);
		    System.exit(0);
		}
		// Revalidates and repaints the whole window each time it regains focus.
		public void windowActivated(WindowEvent windowevent) {
		    windowevent.getWindow().invalidate();
		    windowevent.getWindow().validate();
		    windowevent.getWindow().repaint();
		}
	    });

    }
    
    /**
     * Return the menu bar of ConvertApp.
     *
     * @return convertAppMenuBar.getMenuBar()
     */
    public static JMenuBar getMenuBar() {
	return convertAppMenuBar.getMenuBar();
    }

    /**
     * Return the tool bar of ConvertApp.
     *
     * @return convertAppToolBar.getToolBar()
     */
    public static JToolBar getToolBar() {
	return convertAppToolBar.getToolBar();
    }

    /** 
     *  Return the main pane estate of ConvertApp.
     *
     *  @return mainPane.getEditorMainPane()
     */
    public static caMainPane getMainPane() {
	// Returns the editor pane itself. Call getMainPane() on it to get the scroll pane used for
	// layout.
	return convertAppMainPane.getEditorMainPane();
    }
    
    
    public static String getResource(String resource) {
	// Returns null while no bundle is loaded. ResourceBundle.getString throws
	// MissingResourceException for an unknown key.
	return (resources == null) ? null : resources.getString(resource);
    }
    /**
     * Returns the caAction object that is triggered by
     * menu or tool items.
     *
     * @return convertAppAction;
     */
    public static caAction getAction() {
	return convertAppAction;
    }

    /**
     * Return Preference object that contains the property parameter.
     *
     * @return convertAppPreference 
     */
    public static caPreferences getPreferences() {
	return convertAppPreferences;
    }
    
    /**
     * Return present help system.
     *
     * @return convertAppHelpSystem.
     */
    public static caHelpSystem getHelpSystem() {
	return convertAppHelpSystem;
    }

    static {
	// load resources
	resources = ResourceBundle.getBundle("bundles.ConvertApp", 
					     Locale.getDefault());
    }
    
}
