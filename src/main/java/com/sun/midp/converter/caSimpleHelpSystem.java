/*
 * Builds a fixed-size help window whose one tab shows an HTML tutorial, loaded from a resource
 * found by joining ConvertApp.BUNDLE_DIRECTORY with a name from the application resources. The
 * constructor does all of the setup. The Close button only hides the frame, so the same instance
 * and its loaded page can be shown again through showHelp.
 */
package com.sun.midp.converter;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A simple help system.
 */

public class caSimpleHelpSystem extends JFrame implements caHelpSystem {

    private JTabbedPane tp;
    private JEditorPane tutorialEP;
    private JButton closeButton;

    /** Initialize help section's tutorial */
    caSimpleHelpSystem() {

	super(ConvertApp.getResource("caSimpleHelp.Title"));
	Container cp = getContentPane();

	cp.setLayout(new GridBagLayout());
	setSize(300, 300);

	tp = new JTabbedPane();
	tutorialEP = new JEditorPane();
	tutorialEP.setEditorKit(new HTMLEditorKit());
	tutorialEP.setEditable(false);

	setPage(tutorialEP, ConvertApp.getResource("caSimpleHelp.Tutorial.html"));
	tp.addTab("Tutorial", new JScrollPane(tutorialEP, 
					    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));

	GridBagConstraints gbc = new GridBagConstraints();
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.fill = GridBagConstraints.BOTH;
	gbc.insets = new Insets(1, 1, 1, 1);
	// The tab pane is the only row with a vertical weight, so it takes all extra height and the
	// Close button row keeps its preferred height.
	gbc.weighty = 1.0;
	cp.add(tp, gbc);

	closeButton = new JButton();
	closeButton.setText("Close");
	closeButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
		// The frame is hidden, not disposed, so showHelp can bring it back.
		setVisible(false);
	    }
	});

	gbc = new GridBagConstraints();
	gbc.gridx = 0;
	gbc.gridy = 1;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1.0;

	cp.add(closeButton, gbc);
    }

    /** Shows simple help information */
    public void showHelp() {
	// The frame is moved onto the main frame's position only when it is hidden, so a help window
	// already on screen keeps its place.
	if (!isVisible()) {
	    this.setLocation(ConvertApp.getFrame().getLocation());
	    show();
	}
    }

    /**
     * Loads internal URL to show Tutorial information
     *
     * @param pane editorpane to be used for this url
     * @param url the name of the internal URL stub to be used
     */
    protected void setPage(final JEditorPane pane, final String url) {
	final String file = ConvertApp.BUNDLE_DIRECTORY + url;
	try {
	    // The path is resolved through this class's resource lookup; if loading fails with an
	    // IOException, the error goes to standard error and the pane stays empty.
	    pane.setPage(getClass().getResource(file));
	} catch(IOException ignore) {
	    System.err.println(ignore);
	}
    }
}
