package com.sun.midp.midletsuite;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class provides a support for accessing and processing information
 * from a JAD (Application Descriptor) file.
 */
public class JadManager extends JadProperties {

    /** MIDlet properties. */
    private String jadName;
    private String jadVersion;
    private String jadVendor;
    private String jadJarURL;
    private String jadJarSize;
    private String jadMEConf;
    private String jadMEProfile;
    private String jadDesc;
    private String jadDataSize;
    private String jadIcon;
    private String jadInfoURL;
    private int numMIDlet;

    /**
     * Returns suite name.
     * @return suite name
     */
    public String getName() {
        return jadName;
    }

    /**
     * Returns suite's version number.
     *
     * @return suite's version number
     */
    public String getVersion() {
        return jadVersion;
    }

    /**
     * Returns suite's vendor.
     * @return suite's vendor
     */
    public String getVendor() {
        return jadVendor;
    }

    /**
     * Returns URL of suite's class list jar file.
     * @return URL of suite's class list jar file
     */
    public String getURL() {
        return jadJarURL;
    }

    /**
     * Returns true if the JAR URL from the JadManager is an absolute path.
     *
     * return true if the JAR URL from the JadManager is an absolute path.
     */
    public boolean isJarURLAbsPath() {
        // Only the string's form as a local file path is judged, not any URL scheme. If load has
        // not set jadJarURL, constructing the File throws NullPointerException.
        File jarFile = new File(jadJarURL);

        return jarFile.isAbsolute();
    }

    /**
     * Returns size(bytes) of the jar file of the suite.
     * @return size(bytes) of the jar file of the suite
     */
    public String getSize() {
        return jadJarSize;
    }

    /**
     * Returns the Java ME configuration required by the suite.
     * @return the required configuration
     */
    public String getConfiguration() {
        return jadMEConf;
    }

    /**
     * Returns the supported profile. 
     * @return the profile which supported by the suite
     */
    public String getProfile() {
        return jadMEProfile;
    }

    /**
     * Returns the description of the suite. 
     * @return description of the suite
     */
    public String getDescription() {
        return jadDesc;
    }

    /**
     * Returns suite's data size in bytes.
     * @return suite's data size
     */
    public String getDataSize() {
        return jadDataSize;
    }

    /**
     * Returns suite's icon name.
     * @return suite's icon name.
     */
    public String getIcon() {
        return jadIcon;
    }

    /**
     * Return suite's web addrees. 
     * @return suite's web addrees
     */
    public String getInfoURL() {
        return jadInfoURL;
    }

    /**
     * Returns number of midlet.
     * Actually this method returns that how many midlets included
     * in this suite.
     *
     * @return number of midlet
     */
    public int getNumMIDlet() {
        return (numMIDlet);
    }

    /**
     * Returns number of MIDlet.
     * Reads in JadProperties and counts the consecutive MIDlet-N
     * entries starting from MIDlet-1.
     *
     * @return number of MIDlet, 0 if there is none
     */
    private int prvGetNumMIDlet() {
        int i = 0;
        // Counting stops at the first gap. MIDlet-1, MIDlet-2 and MIDlet-4 give 2.
        while (getProperty("MIDlet-" + (i+1)) != null) {
            i++;
        }
        return i;
    }

    /**
     * Tests against a JAR Manifest for JAR file correctness with JAD.
     * The attributes listed below must match the corresponding JAD properties:
     *   MIDlet-Name, MIDlet-Vendor, MIDlet-Version
     * If a mismatch is found, an exception is thrown.
     * @param jarManager the JarManager to test against
     * @exception InvalidJadException thrown if any of these attributes
     *		does not match the Jar manifest.
     */
    public void testWithJARmanifest(JarManager jarManager)
	throws InvalidJadException
    {
        // load must have succeeded first, or jadName is null and this throws NullPointerException.
        // Comparisons are exact and case-sensitive. They run in the order name, version, vendor,
        // so only the first mismatch is reported.
        if (!jadName.equals(jarManager.getMIDletName())) {
            throw new InvalidJadException(25);
        }
        if (!jadVersion.equals(jarManager.getMIDletVersion())) {
            throw new InvalidJadException(26);
        }
        if (!jadVendor.equals(jarManager.getMIDletVendor())) {
            throw new InvalidJadException(27);
        }
    }

    /**
     * Resets the MIDlet count.
     */
    public void JadManager() {
	// This is an ordinary method that shares the class name, not a constructor. It runs only when
	// called explicitly, and the field already starts at 0 anyway.
	numMIDlet = 0;
    }

    /**
     * Loads all attributes defined in a JAD stream and parse
     * to get relative informations of an MIDP application.
     * And checks that the mandatory attributes conform the rules
     * given in MIDP spec.
     *
     * @param in input stream to read data from
     * @exception IOException If an I/O error occurred
     * @exception InvalidJadException If an invalid format
     * 	 recognized or a necessary property is missing
     */
    public synchronized void load(InputStream in)
		throws IOException, InvalidJadException {

        // load MIDlet properties
	super.load(in);

	// Mandatory attributes are checked in the order name, version, vendor, JAR URL, JAR size. The
	// first missing one decides the thrown code, and fields read before it keep their new values.
	jadName = getProperty("MIDlet-Name");
	if (jadName == null) {
	    throw new InvalidJadException(13);
	}

        jadVersion = getProperty("MIDlet-Version");
	if (jadVersion == null) {
            throw new InvalidJadException(15);
        }

        jadVendor = getProperty("MIDlet-Vendor");
	if (jadVendor == null) {
            throw new InvalidJadException(14);
        }

       jadJarURL = getProperty("MIDlet-Jar-URL");
	if (jadJarURL == null) {
            throw new InvalidJadException(18);
        }

        jadJarSize = getProperty("MIDlet-Jar-Size");
	if (jadJarSize == null) {
            throw new InvalidJadException(21);
        }

	// The count is taken only after all mandatory checks pass. A JAD with no MIDlet-N entries is
	// not rejected here and gives 0.
	numMIDlet = prvGetNumMIDlet();

	// These attributes are optional, and each field is null when its attribute is absent.
	jadDesc     = getProperty("MIDlet-Description");
	jadInfoURL  = getProperty("MIDlet-Info-URL");
        jadIcon     = getProperty("MIDlet-Icon");
	jadDataSize = getProperty("MIDlet-Data-Size");
	jadMEConf   = getProperty("MicroEdition-Configuration");
	jadMEProfile = getProperty("MicroEdition-Profile");
    }
}
