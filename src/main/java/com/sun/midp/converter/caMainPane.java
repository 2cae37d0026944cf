package com.sun.midp.converter;

import java.io.IOException;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * An extender of of JEditorPane.
 */
public class caMainPane extends JEditorPane {

    public static JLabel label = new JLabel();
    public static String errURL = "<B>Error occurs</B>";

    private JScrollPane sp = null;

    /**
     * Constructor loads the first HTML page of the Palm Converter
     * from the bundles directory.
     */
    caMainPane() {

	// Read-only, because it only displays the start page and conversion reports.
	setEditable(false);
	// The pane is wrapped once here. getMainPane() returns this scroll pane for layout.
	sp = new JScrollPane(this);	
	URL firstThing = getClass().getResource(ConvertApp.BUNDLE_DIRECTORY +
					ConvertApp.getResource("ca.MainPane.firstHTMLname"));
	try {
	    // JEditorPane.setPage throws IOException for a null URL, so a missing bundle file also
	    // reaches the fallback.
	    setPage(firstThing);
	} catch(IOException excp) {
	    // The fallback is HTML text, not a URL, so it is shown in place.
	    setContentType("text/html");
	    setText(errURL);
	}
    }
    
    public JComponent getMainPane() {
	return sp;
    }

    public caMainPane getEditorMainPane() {
	return this;
    }
}
