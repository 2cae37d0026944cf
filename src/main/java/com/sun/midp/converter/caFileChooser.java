/*
 * Runs a multi-selection file dialog for picking files to convert. It shows a JAD-only filter and
 * a side panel that previews the selected JAD. showFileChooser attaches the selection listener
 * only while the dialog is open. It stores the approved files, or null on cancel, and clears the
 * preview afterwards. caAction then calls hasSelectedFiles and getFiles. On every selection change
 * the listener hands the new file to JADPreviewer.lookupFile. That method parses the file as JAD
 * properties and lists its name, JAR URL, vendor, version and optional description.
 */
package com.sun.midp.converter;

import com.sun.midp.midletsuite.InvalidJadException;
import com.sun.midp.midletsuite.JadProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser for selecting the JAD files to convert to Palm PRC
 * (or POA) format. Files are shown through the JarOrJadFilter file filter,
 * and the content of a selected JAD is shown in a preview panel.
 */
public class caFileChooser extends JFileChooser {
    /**
     * Created once in the constructor but registered only for the lifetime of each dialog.
     */
    PropertyChangeListener pcl = null;
    private File[] files;
    private Component comp; 
    private JADPreviewer JADpreviewer;

    public File[] getFiles() {
	return files;
    }

    /**
     * Returns null when the array is empty. For example, two chosen files give their two paths in
     * selection order.
     */
    public String[] getFilenames() {
	String[] filenames = null;	
	int len = files.length;
	if (files.length > 0) {
	    filenames = new String[len];
	    for (int i = 0; i < len; i++) {
		filenames[i] = files[i].getPath();
	    }
	    return filenames;
	}
	return filenames;
    }
    
    caFileChooser(Component comp) {
	this.comp = comp;

	setDialogTitle(ConvertApp.getResource("caFileChooser.Title"));
	setMultiSelectionEnabled(true);
	setFileSelectionMode(JFileChooser.FILES_ONLY);
	setApproveButtonToolTipText(ConvertApp.getResource("caFileChooser.Approve.TipText"));
	setApproveButtonText(ConvertApp.getResource("caFileChooser.Approve.Text"));
	setApproveButtonMnemonic(ConvertApp.getResource("caFileChooser.Approve.Mnemonic").charAt(0));
	// Adding the filter also makes it the current one. The default accept-all filter stays
	// selectable, which is how non-JAD files can still reach the engine.
	addChoosableFileFilter(new JarOrJadFilter(this));
	JADpreviewer = new JADPreviewer(this);
	setAccessory(JADpreviewer);
	pcl = new caPropertyChangeListener();
    }

    public class caPropertyChangeListener implements PropertyChangeListener {
	public void propertyChange(PropertyChangeEvent e) {
	    // The preview is refreshed on every selection change.
	    if (e.getPropertyName().equals(SELECTED_FILE_CHANGED_PROPERTY)) {
		// The new value can be null when the selection is cleared. lookupFile handles that through
		// its NullPointerException catch.
		JADpreviewer.lookupFile((File)e.getNewValue());
	    } 
	}
    }

    public void showFileChooser() {
	int returnVal;
	// Reset first, so a cancelled or closed dialog leaves null and hasSelectedFiles returns false.
	files = null;
	
	addPropertyChangeListener(pcl);
	returnVal = showDialog(comp, null);	
	if (returnVal == APPROVE_OPTION) {
	    files = getSelectedFiles();
	} 
	// Clears the chooser's pending selection state before the next time it is shown. The preview
	// text is wiped as well, so a reopened dialog starts blank.
	cancelSelection();
	removePropertyChangeListener(pcl);
	JADpreviewer.setText("");
    }

    public boolean hasSelectedFiles() {
	if (files == null) {
	    return false;
	} else if ((files.length > 0) ||
	    ((files.length == 1) && (files[0].isFile()))) {
	    // Reached whenever the array is non-null and non-empty.
	    return true;
	} else {
	    return false;
	}
    }

    static class JarOrJadFilter extends FileFilter {
	private final caFileChooser fileChooser; 

	JarOrJadFilter( caFileChooser fileChooser)  {
	    this.fileChooser = fileChooser;
	}

	public boolean accept(File f) {
	    // Directories are accepted so that the user can navigate into them.
	    if (f.isDirectory() || correctSuffix(f)) {
		return true;
	    }
	    return false;
	}
	
	public String getDescription() {
	    return ConvertApp.getResource("caFileChooser.Description");
	}
	
	private boolean correctSuffix(File f) {
	    String s = f.getPath();
	    String suffix = null;
	    int i = s.lastIndexOf('.');
	    // Requires a dot that is neither the first nor the last character. For example, "/a/b.JAD"
	    // gives "jad" and is accepted, while "/a/b." and a path with no dot are refused.
	    if (i < s.length() - 1 && i > 0) {
		suffix = s.substring(i+1).toLowerCase();
		if (suffix != null && suffix.equals("jad")) {
		    return true;
		}
	    } else {
		return false;
	    }
	    return false;
	}
    }

    // JADPreviewer
    static class JADPreviewer extends JPanel  {
	private JTextArea textArea;
	JScrollPane scrollPane;
	private JadProperties jadp;
	private final caFileChooser fileChooser;

	public JADPreviewer(caFileChooser fc) {
	    fileChooser = fc;
	    textArea = new JTextArea();
	    scrollPane = new JScrollPane(textArea);
	    setLayout(new BorderLayout());

	    setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),ConvertApp.getResource("caFileChooser.Jarfileneed")));
	    textArea.setEditable(false);
	    add(scrollPane, BorderLayout.CENTER);
	    // Only the width matters here. The height is left to the chooser's layout.
	    setPreferredSize(new Dimension(150,0));
	}
	
	public void setText(String msg) {
	    textArea.setText(msg);
	}

	public void lookupFile(File file) {
	    StringBuffer sb = new StringBuffer();
	    jadp = new JadProperties();
	    // The inner finally closes the stream even when parsing throws.
	    try {
		FileInputStream in = new FileInputStream(file);
		try {
		    jadp.load(in, null);
		} finally {
		    in.close();
		}
		// StringBuffer prints a missing value as the text null, so only the optional description
		// is guarded.
		sb.append("Name:");
		sb.append(jadp.getProperty("MIDlet-Name"));
		sb.append("\n");
		sb.append("Jar file:");
		sb.append(jadp.getProperty("MIDlet-Jar-URL"));
		sb.append("\n");
		sb.append("Vendor:");
		sb.append(jadp.getProperty("MIDlet-Vendor"));
		sb.append("\n");
		sb.append("Version:");
		sb.append(jadp.getProperty("MIDlet-Version"));
		sb.append("\n");
		String desc;
		desc = jadp.getProperty("MIDlet-Description");
		if (desc != null) {
		    sb.append("Description:");
		    sb.append(desc);
		    sb.append("\n");
		}
	    } catch(NullPointerException e) {
		// A null file or an unreadable path, such as a directory, leaves the preview empty.
		sb.append("");
	    } catch(InvalidJadException e) {
		sb.append("Corrupted JAD file");
	    } catch (IOException ex)  {
		sb.append("");
	    }
	    textArea.setText(sb.toString());
	    // Deferred so the scroll to the top runs after the new text has been laid out.
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    scrollPane.getViewport().setViewPosition(new Point(0,0));
		}
	    });
	}
    }
}
