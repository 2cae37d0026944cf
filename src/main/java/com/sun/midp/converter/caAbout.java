package com.sun.midp.converter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Provides an about dialog.
 */
public class caAbout extends JWindow {

    /**
     * Instance of the about icon.
     */
    private ImageIcon aboutIcon; 

    /**
     * Set to label with the about icon.
     */ 
    private JLabel label = new JLabel(); 

    /**
     * Constructor. Setup the about dialog.
     */
    caAbout() {
	// add the label, using the resource bundle
	aboutIcon = new ImageIcon(getClass().getResource(ConvertApp.BUNDLE_DIRECTORY
						 +ConvertApp.getResource("ca.caAbout.image")));
	label.setIcon(aboutIcon); 
	getContentPane().add(label, BorderLayout.CENTER);

	// be sure we are positioned at the center of the screen
	Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
	// Centres using the label's preferred size, taken before pack(). For example, a 1024x768
	// screen and a 400x300 image give the location (312,234).
	Dimension size = label.getPreferredSize();
	setLocation((screen.width - size.width) / 2,
		    (screen.height-  size.height) / 2);	
	pack();

	// add a mouse listener that closes the dialog when
	// the mouse button is pressed on the dialog
	addMouseListener(new MouseAdapter() {
		// A single press hides the window and releases its native resources. A later show() makes
		// it displayable again, so caAction can keep reusing the same instance.
		public void mousePressed(MouseEvent e) {
		    if(e.getClickCount() == 1) {
			hide();
			dispose();
		    }
		}
	    });
    }

    /**
     * Triggered about menu item is pressed. If the dialog is 
     * not yet show, show: it.
     */
    public void showAbout() {
	// Shows the window only if it is hidden.
	if(!isVisible()) {
	    show();
	}
    }
}
