package com.sun.midp.midletsuite;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * This class provides a support for accessing and processing information
 * from a JAR manifest file.
 *
 *
 */
public class JarManager {

    /**
     * How many MIDlet entries are there in Manifest of JAR file
     */
    private int numOfMidlet = 0;
    /**
     * The fileSize
     */
    private int fileSize;

    /** MIDlet properties */
    private String MIDletName;
    private String MIDletVersion;
    private String MIDletVendor;
    private String MIDProfile;
    private String MIDConfig;
    private String MIDletDesc;
    private String MIDletIcon;
    private String MIDletInfoURL;
    private String MIDletDataSize;

    /**
     * Constructs a JarManager with a file size of zero.
     */
    public JarManager() {
        fileSize = 0;
    }

    /**
     * Loads a Manifest from a JAR file and checks
     * the mandatory attributes conform the rules given in MIDP spec.
     *
     * @param filename jar file name where to read Manifest from
     * @exception InvalidJarException If an invalid format recognized
     * 	 	or a necessary attribute is missing,  or the filename
     *          is not a valid JAR file
     * @exception IOException If an I/O error occurred
     * @see #loadManifest(java.io.InputStream)
     */
    public void loadManifest(String filename)
    throws InvalidJarException, IOException {
        /* Open the jar file in binary mode */
        FileInputStream is = null;

        try {
            is = new FileInputStream(filename);

            // fileSize keeps the value from available() on the freshly opened stream. An empty
            // file is rejected before any JAR parsing is attempted.
            fileSize = is.available();
            if (fileSize == 0) {
                is.close();
                throw new InvalidJarException(InvalidJarException.JAR_SIZE_ZERO);
            }

            // The finally block closes the file stream whether parsing succeeds or throws.
            loadManifest(is);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Loads a Manifest from a JAR stream.
     *
     * @param is input stream to read data from
     * @exception InvalidJarException If an invalid format recognized
     * 	   or a necessary attribute is missing
     * @exception IOException If an I/O error occurred
     * @see #loadManifest(String)
     */
    public void loadManifest(InputStream is)
	throws InvalidJarException, IOException {
        JarInputStream jis = null;

        try {
            jis = new JarInputStream(is);

            // This is null when JarInputStream finds no manifest among the archive's leading
            // entries.
            Manifest manifest = jis.getManifest();
            if (manifest == null) {
                throw new InvalidJarException
	                     (InvalidJarException.MISSING_JAR_MANIFEST);
            }

            Attributes attribute = manifest.getMainAttributes();

            // Required attributes are checked in the order name, version, vendor, profile,
            // configuration. The first missing one decides the reason, and fields read before it
            // keep their new values.
            MIDletName = attribute.getValue("MIDlet-Name");
            if (MIDletName == null) {
                throw new InvalidJarException
                     (InvalidJarException.MISSING_SUITE_NAME);
            }

            MIDletVersion = attribute.getValue("MIDlet-Version");
            if (MIDletVersion == null) {
                throw new InvalidJarException
                     (InvalidJarException.MISSING_VERSION);
            }

            MIDletVendor = attribute.getValue("MIDlet-Vendor");
            if (MIDletVendor == null) {
                throw new InvalidJarException
                     (InvalidJarException.MISSING_VENDOR);
            }

            MIDProfile = attribute.getValue("MicroEdition-Profile");
            if (MIDProfile == null) {
                throw new InvalidJarException
                     (InvalidJarException.MISSING_PROFILE);
            }

            MIDConfig = attribute.getValue("MicroEdition-Configuration");
            if (MIDConfig == null) {
                throw new InvalidJarException(
                    InvalidJarException.MISSING_CONFIGURATION);
            }

            // These attributes are optional, and each field is null when its attribute is absent.
            MIDletDesc = attribute.getValue("MIDlet-Description");
            MIDletIcon = attribute.getValue("MIDlet-Icon");
            MIDletInfoURL = attribute.getValue("MIDlet-Info-URL");
            MIDletDataSize = attribute.getValue("MIDlet-Data-Size");

            int midlets = 0;
            // Any "MIDlet-" key whose remainder Integer.decode accepts is counted, such as
            // "MIDlet-1", "MIDlet-0x2" or "MIDlet-010". Keys like "MIDlet-Name" throw
            // NumberFormatException and are skipped. Unlike the JAD count, the numbering need not
            // be consecutive.
            for (Object oKey : attribute.keySet()) {
                String key = oKey.toString();
                if (key.startsWith("MIDlet-")) {
                    String midletAttr = key.substring("MIDlet-".length());
                    try {
                        midlets = Integer.decode(midletAttr).intValue();
                        // numOfMidlet is never reset, so loading twice into one instance adds both
                        // counts.
                        numOfMidlet++;
                    } catch (NumberFormatException e) {
                        // non-numeric MIDlet attribute, not a MIDlet entry - ignore
                    }
                }
            }

            // midlets holds the number decoded from the last matching key visited, in the
            // attribute map's iteration order.
            if (midlets == 0) {
                throw new InvalidJarException
                     (InvalidJarException.MISSING_MIDLET);
            }
        } finally {
            if (jis != null) {
                jis.close();
            }
        }
    }

    public int getNumMidlets() {
        return numOfMidlet;
    }

    public boolean isMultipleMidlets() {
        // This is true only when two or more MIDlet-N entries were counted.
        return numOfMidlet > 1;
    }

    public String getMIDletName() {
        return MIDletName;
    }
    public String getMIDletVersion() {
        return MIDletVersion;
    }
    public String getMIDletVendor() {
        return MIDletVendor;
    }
    public String getMIDProfile() {
        return MIDProfile;
    }
    public String getMIDConfig() {
        return MIDConfig;
    }
    /* optional parameters */
    public String getMIDletDescription() {
        return MIDletDesc;
    }
    public String getMIDletIcon() {
        return MIDletIcon;
    }
    public String getMIDletInfoURL() {
        return MIDletInfoURL;
    }
    public String getMIDletDataSize() {
        return MIDletDataSize;
    }

    /**
     * This stays 0 unless loadManifest(String) ran, because the InputStream overload never sets
     * it.
     */
    public int getFileSize() {
        return fileSize;
    }
}
