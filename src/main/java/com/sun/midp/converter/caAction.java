package com.sun.midp.converter;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

/**
 * Handles action.
 */
public class caAction implements ActionListener {
    /**
     * These fields are static and shared by all instances. Each constructor replaces the chooser.
     */
    private static caFileChooser fileChooser = null;
    private static caAbout about = null;
    private static caConvertEngine engine = null;

    /**
     * Constructor sets up the file chooser
     * that is used to choose the file to be converted.
     */
    caAction(Component comp) {
    	fileChooser = new caFileChooser(comp);
    }

    /**
     * Gets the action of specific implementation.
     * Returns the instance of caAction.
     *
     * @return one implementation of caAction 
     */
    public caAction getAction() {
	return this;
    }

    /**
     * Invoked by actions.
     */
    public void actionPerformed(ActionEvent e) {
	String actionCommand = e.getActionCommand();

	// These command strings must match the ones set with setActionCommand on the menu and tool
	// items.
	if (actionCommand.equals("Convert")) {
	    fileChooser.showFileChooser();
	    if (fileChooser.hasSelectedFiles()) {
	    	File files[] = fileChooser.getFiles();

		// The engine is created on the first conversion and reused after that.
		if (engine == null) {
		    engine = new caConvertEngine(); 
		}
		engine.convert(files);
	    }
	} else if (actionCommand.equals("Exit")) {
	    // Ends the VM directly without disposing the frame.
	    System.exit(0);
	} else if (actionCommand.equals("Preferences")) {
	    ConvertApp.getPreferences().showDialog(ConvertApp.getMainPane().getMainPane());
	} else if (actionCommand.equals("Tutorial")) {
	    ConvertApp.getHelpSystem().showHelp();
	} else if (actionCommand.equals("HelpAbout")) {
	    if (about == null) {
		about = new caAbout();
	    }
	    about.show();
	}
    }        

}
