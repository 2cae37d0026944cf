package com.sun.midp.midletsuite;

import java.io.IOException;

/**
 * This class indicates some fatal error in a JAR file.
 *
 */
public class InvalidJarException extends IOException {

    /** There is no corresponding attribute in the Manifest entry. */
    public static final int MISSING_SUITE_NAME = 1000;
    /** There is no corresponding attribute in the Manifest entry. */
    public static final int MISSING_VENDOR = 1010;
    /** There is no corresponding attribute in the Manifest entry. */
    public static final int MISSING_VERSION = 1020;
    /** There is no corresponding attribute in the Manifest entry. */
    public static final int MISSING_JAR_URL = 1030;
    /** Invalid version format. */
    public static final int INVALID_VERSION = 1040;
    /**
     * There is no MIDlet-N attribute in the Manifest entry but there
     * must be at least one MIDlet.
     */
    public static final int MISSING_MIDLET = 1050;
    /** The JAR Manifest is missing. */
    public static final int MISSING_JAR_MANIFEST = 1060;
    /** The "MicroEdition-Configuration" attribute is missing. */
    public static final int MISSING_CONFIGURATION = 1070;
    /** The "MicroEdition-Profile" attribute is missing. */
    public static final int MISSING_PROFILE = 1080;


    /** The name is different than the one in the JAD file. */
    public static final int SUITE_NAME_MISMATCH = 2000;
    /** The version is different than the one in the JAD file. */
    public static final int VERSION_MISMATCH = 2010;
    /** The vendor is different than the one in the JAD file. */
    public static final int VENDOR_MISMATCH = 2020;

    /** The Manifest file contains a wrong key value. */
    public static final int INVALID_KEY = 3000;
    /**
     * The Manifest file contains a wrong value associated with the key field.
     * The value of the key field should meet the required syntax and all.
     */
    public static final int INVALID_VALUE = 3010;

    /** Jar file not found. */
    public static final int JAR_NOT_FOUND = 9000;
    /** Jar file size is zero. */
    public static final int JAR_SIZE_ZERO = 9010;

    /**
     * An integer to hold the reason for the exception.
     * See the constants above for possible values.
     */
    private int reason;

    /** String to hold extra information of the exception. */
    private String extraData = null;

    /**
     * Constructor with reason.
     *
     * @param reason The reason of this exception
     */
    public InvalidJarException(int reason) {
        // The message holds only the numeric code. For example, reason 1050 gives "ErrCode=1050",
        // and extraData never appears in getMessage().
        super("ErrCode=" + reason);
        // Any int is accepted here, including values that match none of the constants above.
        this.reason = reason;
    }

    /**
     * Constructor with reason and extra data.
     *
     * @param reason The reason of this exception
     * @param extraData information for the reason
     */
    public InvalidJarException(int reason, String extraData) {
        // This delegates so the message and reason are built exactly as in the one-argument form.
        // Without this constructor, extraData stays null.
        this(reason);
        this.extraData = extraData;
    }

    /**
     * Gets the reason of this exception.
     *
     * @return The reason why this exception has happened
     */
    public int getReason() {
        // The shown codes are grouped by thousands: 1000s for missing manifest attributes, 2000s
        // for JAD mismatches, 3000s for manifest syntax, and 9000s for the JAR file itself.
        return reason;
    }

    /**
     * Get the extra information of this exception.
     *
     * @return extra information
     */
    public String getExtraData() {
        return extraData;
    }

}
