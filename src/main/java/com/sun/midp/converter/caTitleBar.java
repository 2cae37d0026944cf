package com.sun.midp.converter;

import javax.swing.JFrame;

/**
 * PDA Converter's title bar
 */
public class caTitleBar {
    private JFrame frame;

    /**
     * Creates titlebar
     *
     * @param fp frame to which titlebar will be associated
     */
    caTitleBar(final JFrame fp) {
	// Starts with an empty title.
	this(fp, "");
    }

    /**
     * Creates titlebar
     *
     * @param fp frame to which titlebar will be associated
     * @param title title string
     */
    caTitleBar(final JFrame fp, final String title) {
	frame = fp;
	frame.setTitle(title);
    }

    /**
     * Gets current title
     *
     * @return current title
     */
    public String getTitle() {
	// The constructor already dereferences fp, so frame is non-null by now.
	return frame!=null ? frame.getTitle() : null;
    }

    /**
     * Sets title
     *
     * @param title new title string
     */
    public void setTitle(final String title) {
	frame.setTitle(title);
    }

    /**
     * Gets title bar of the current frame.
     *
     * @return titlebar received from the frame
     */
    public caTitleBar getTitleBar() {
	// The object is its own title bar.
	return this;
    }
}
