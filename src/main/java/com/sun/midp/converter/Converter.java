/*
 * Starts the converter's Swing window. ConvertApp must be constructed before Converter, because
 * Converter's constructor reads the menu bar, tool bar and main pane from ConvertApp's static
 * fields. launch then applies the window bounds and close handling, and only after that is the
 * window shown.
 */
package com.sun.midp.converter;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JFrame;

/**
 * Converter is the main class of the Palm Converter application.
 */
public class Converter extends JFrame {

    static caSplashScreen splash = new caSplashScreen();

    Converter() {
        Container paneContainer = getContentPane();
        paneContainer.setLayout(new BorderLayout(0,0));
        setJMenuBar(ConvertApp.getMenuBar());
	paneContainer.add(ConvertApp.getToolBar(), BorderLayout.NORTH);
	paneContainer.add(ConvertApp.getMainPane().getMainPane(), BorderLayout.CENTER);
        setTitle(ConvertApp.getResource("ca.Title"));
    }

    /**
     * Main method.
     */
    public static void main(String[] args) {
	splash.showSplashScreen();
	// This fills ConvertApp's static fields. Without it, the getters used by the Converter
	// constructor would dereference null fields.
	new ConvertApp();
	Converter main = new Converter();
	ConvertApp.launch(main, 100, 100, 250, 360);
	splash.hideSplashScreen();
	main.setVisible(true);
    }
}
