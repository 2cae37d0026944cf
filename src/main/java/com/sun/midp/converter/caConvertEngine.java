/*
 * Converts chosen files into Palm database files and writes an HTML-style report of the outcome
 * into the main pane. convert sorts the files by suffix and opens a report. It then runs JAD, JAR
 * and unsupported files through their own loops, in that order, and each loop writes one row per
 * file. Only JAD files reach the Wrapper. Their JAR is located through the JAD, its manifest and
 * size are checked, and the output path is chosen from caPreferences.
 */
package com.sun.midp.converter;

import com.sun.midp.midletsuite.InvalidJadException;
import com.sun.midp.midletsuite.InvalidJarException;
import com.sun.midp.midletsuite.JadManager;
import com.sun.midp.midletsuite.JarManager;
import com.sun.midp.palm.database.Wrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  The engine that do the real jar+jad to palm PRC (or POA) conversion.
 *  It invoks the Wrapper() to convert the files.
 */

public class caConvertEngine  {
    /**
     * Created on the first convert call and reused afterwards, since caAction keeps a single
     * engine instance.
     */
    private Wrapper wrapperClass = null;
    private Vector jarFiles;
    private Vector jadFiles;
    private Vector unsupportFiles;
    private caReport report;

    /**
     * These public static values are passed unchanged to every Wrapper conversion. Changing them
     * affects all later conversions in the process.
     */
    static public String creatorID = "mJav";
    static public String type = "Data";
    static public boolean beamable = false;


    /*
     * PalmConverter instance constructor
     */
    caConvertEngine() {
    }

    /**
     * Converts the given files and shows the report in the main pane.
     */

    public void convert(File[] files) {
	if (wrapperClass == null) {
	    wrapperClass = new Wrapper();
	}
	// The lists are rebuilt on every call, so files from an earlier run never leak into this
	// report.
	jarFiles = new Vector();
	jadFiles = new Vector();
	unsupportFiles = new Vector();
	for(int i=0; i< files.length; i++) {
	    // The match ignores case, so both "App.JAD" and "app.jad" count as JAD files.
	    if(files[i].toString().toLowerCase().endsWith(".jad")) {
		jadFiles.addElement(files[i]);
	    } else if(files[i].toString().toLowerCase().endsWith(".jar")) {
		jarFiles.addElement(files[i]);
	    } else {
		unsupportFiles.addElement(files[i]);
	    }
	}
	// Rows are grouped by kind (JADs, then JARs, then others), not kept in selection order.
	report = new caReport();
	report.startReport();
	ConvertJAD(jadFiles);
	ConvertJAR(jarFiles);
	ConvertUnsupport(unsupportFiles);
	report.endReport();
	ConvertApp.getMainPane().getEditorMainPane().setText(report.getReport());
    }
    
    private void ConvertUnsupport(Vector fileList) {
	Enumeration files = fileList.elements();
	while (files.hasMoreElements()) {
	    File filename = (File)files.nextElement();
	    report.startRow();
	    report.addFileName(filename.toString());
	    report.addResult(ConvertApp.getResource("caError.1"));
	    report.endRow();
	}
    }
    
    /**
     * JAR files are not converted on their own. Each one gets a row with the caError.1 message,
     * the same key used for unsupported files.
     */
    private void ConvertJAR(Vector fileList) {
	Enumeration files = fileList.elements();
	while (files.hasMoreElements()) {
	    File filename = (File)files.nextElement();
	    report.startRow();
	    report.addFileName(filename.toString());
	    report.addResult(ConvertApp.getResource("caError.1"));
	    report.endRow();
	}
    }
    
    private void ConvertJAD(Vector fileList) {
	Enumeration files = fileList.elements();
	while (files.hasMoreElements()) {
	    FileInputStream jadStream = null;
	    // The row is opened before the try, and endRow runs after the finally, so every file
	    // yields a closed row even when it fails.
	    report.startRow();
	    try {
		File filename = (File)files.nextElement();
		String jadPath = filename.toString();
		report.addFileName(jadPath);
		jadStream = new FileInputStream(filename);
		// An empty JAD raises an IOException. The IOException handler then puts its message into
		// the row.
		if (jadStream.available() == 0) {
		    throw new IOException(ConvertApp.getResource("caError.3"));
		}

		JadManager jad = new JadManager();
		jad.load(jadStream);
		String name = jad.getName();
		String version = jad.getVersion();
		String vendor = jad.getVendor();
		String jarName = jad.getURL();
		String size = jad.getSize();
		if((jarName.toLowerCase()).startsWith("http://")) {
		    throw new IOException(ConvertApp.getResource("caError.6"));
		}

		// The name comes from the JAD's file name with its last three characters replaced. For
		// example, "/home/u/app.jad" gives "app." + "prc" = "app.prc".
		int sep = jadPath.lastIndexOf(File.separatorChar);
		String prcName = 
		    jadPath.substring(sep + 1, jadPath.length() -3) + "prc";

		// get the manifest from the jar
		String jarPath;
		String path = jadPath.substring(0, sep);
		// An absolute JAR URL is used as is and adds caWarning.1 to the row. A relative one is
		// resolved against the JAD's own directory.
		if(jad.isJarURLAbsPath()) {
		    report.addResult(ConvertApp.getResource("caWarning.1"));
		    jarPath = jarName;
		} else {
		    jarPath = path + File.separatorChar + jarName;
		}
		JarManager jm = new JarManager();
		jm.loadManifest(jarPath);

	    	// The JAD's declared size must equal the size reported for the JAR.
	    	if (Integer.parseInt(size) != jm.getFileSize()) {
		    throw new IOException(ConvertApp.getResource("caError.7"));
		}
		// final testing
	    	jad.testWithJARmanifest(jm);

		caPreferences preferences = ConvertApp.getPreferences();
		// The output goes beside the JAD or in the user folder. Any other value leaves the bare
		// file name.
		if (preferences.getPreferences() == caPreferences.USE_ORIGINAL_FOLDER) {
		   prcName = jadPath.substring(0, sep) + File.separatorChar + prcName;
		} else if (preferences.getPreferences() == caPreferences.USE_USER_DEFINED_FOLDER) {
		   prcName = preferences.getUserFolder().getPath() + File.separatorChar +
			prcName;
		}

		// The final flag is true when the JAR's manifest lists more than one MIDlet.
		wrapperClass.convert(jadPath, jarPath, prcName, name, vendor, 
			creatorID, version, type, beamable, 
			jm.getNumMidlets() > 1);
		report.addResult(ConvertApp.getResource("caError.succeed"));
		report.addDestination(prcName);
	    } catch(FileNotFoundException e) {
		// This handler must stay ahead of the IOException handler, because Java rejects a subclass
		// catch placed after its superclass.
		report.addResult(ConvertApp.getResource("caError.2"));
	    } catch(InvalidJarException e) {
		final int reason = e.getReason();
		// An empty JAR and a missing manifest get their own message. Any other reason falls back
		// to caError.8.
		if(reason == InvalidJarException.JAR_SIZE_ZERO) {
		    report.addResult(ConvertApp.getResource("caError.4")+"<BR>"+e.getMessage());
		} else if(reason == InvalidJarException.MISSING_JAR_MANIFEST) {
		    report.addResult(ConvertApp.getResource("caError.7")+"<BR>"+e.getMessage());
		} else { // unknown InvalidJar error
		    report.addResult(ConvertApp.getResource("caError.8")+"<BR>"+e.getMessage());
		}
	    } catch(InvalidJadException e) {
		final int reason = e.getReason();
		// This range admits only reason 26, which is reported with caError.7. Every other reason
		// gets caError.5.
		if ((reason > 25) && (reason < 27)) {
		    report.addResult(ConvertApp.getResource("caError.7")+"<BR>"+e.getMessage());
		} else {
		    report.addResult(ConvertApp.getResource("caError.5")+"<BR>"+e.getMessage());
		}
	    } catch(IOException e) {
		report.addResult(e.getMessage());
	    } finally  {
		if(jadStream != null) {
		    try {
			jadStream.close();
		    } catch(IOException e) {
		    }
		}
	    }
	    report.endRow();
	}
    }  
}
