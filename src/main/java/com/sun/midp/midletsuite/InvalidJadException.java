package com.sun.midp.midletsuite;

import java.io.IOException;

/**
 * This class indicates some fatal error in a JAD file, such as a
 * missing mandatory attribute, a line that is not an attribute, or
 * an attribute that does not match the JAR manifest.
 */
public class InvalidJadException extends IOException {

    /**
     * An integer to hold the reason for the exception.
     */
    private int reason;

    /**
     * Constructor with reason.
     *
     * @param reason The reason of this exception
     */
    public InvalidJadException(int reason) {
        // Like InvalidJarException, the message carries the numeric code,
        // so the conversion report shows it.
        super("ErrCode=" + reason);
        this.reason = reason;
    }

    /**
     * Gets the reason of this exception.
     *
     * @return The reason why this exception has happened
     */
    public int getReason() {
        return reason;
    }
}
