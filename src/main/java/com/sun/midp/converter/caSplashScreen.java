package com.sun.midp.converter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Simple splash window
 * Dependancy on property file of application resources
 */

public class caSplashScreen extends JWindow {
    private ImageIcon splashIcon;
    private JLabel label = new JLabel();

    /** Simple of about information initialization */
    caSplashScreen() {
	// load images using proper resources
	splashIcon = new ImageIcon(getClass().
	    getResource(ConvertApp.BUNDLE_DIRECTORY + ConvertApp.getResource("caSplash.image")));
	label.setIcon(splashIcon);
	getContentPane().add(label, BorderLayout.CENTER);
	// Centers using the label's preferred size. Example: screen 1024x768 and image 400x300 give
	// location (312, 234).
	Dimension scrnSize = Toolkit.getDefaultToolkit().getScreenSize();
	Dimension lblSize = label.getPreferredSize();
	setLocation((scrnSize.width-lblSize.width) / 2,(scrnSize.height-lblSize.height) / 2);
	pack(); 
    }

    /** Shows splash popup window */
    public void showSplashScreen() {
	if (!isVisible()) {
	    show();
	}
    }

    /** Hides splash popup window */
    public void hideSplashScreen() {
	if (isVisible()) {
	    try {
		// Blocks the calling thread for 3 seconds before hiding; an interrupt only cuts the wait
		// short.
		Thread.sleep(3000);
	    } catch(Exception ignore) {}
	    setVisible(false);
	    dispose();
	} 
    }
}
