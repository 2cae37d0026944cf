package com.sun.midp.midletsuite;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * This class provides a support for accessing and processing information
 * from a JAD file. It allows for a simple, fast parsing of
 * a JAD file; the line buffer grows as needed for long lines.
 *
 */
public class JadProperties extends Properties {

    /** define the ascii for the special characters */
    protected static final int HT            = 9;
    protected static final int LF            = 10;
    protected static final int CR            = 13;
    protected static final int EOF           = 26;
    protected static final int SP            = 32;
    protected char[] lineBuffer  = null;

    /**
     * Loads all attributes defined in an JAD input stream
     * to this <code>JadProperties</code>.
     * This method reads from the stream line by line and add each
     * attribute to this <code>JadProperties</code>.
     *
     * @param in input stream to read data from
     * @param encoding string. If this is null, then UTF-8 will be used.
     * @exception IOException If an I/O error occurred
     * @exception InvalidJadException If an invalid format recognized
     */
    public synchronized void load(InputStream in, String encoding)
	throws IOException, InvalidJadException {
        // Using Integer.MAX_VALUE as the line limit means reading until the end of the stream.
        partialLoad(in, encoding, Integer.MAX_VALUE);
    }

    /**
     * Loads a portion of JAD attributes defined in an JAD input stream
     * to this <code>JadProperties</code>.
     * This method reads from the stream line by line and add each
     * attribute to this <code>JadProperties</code>.
     *
     * Method stops processing the jad attributes after finding specified
     * number of lines in the input stream.
     *
     * @param in input stream to read data from
     * @param encoding string. If this is null, then UTF-8 will be used.
     * @param numLines number lines in a jad to be processed
     * @exception IOException If an I/O error occurred
     * @exception InvalidJadException If an invalid format recognized
     */
    public void partialLoad(InputStream in, String encoding, int numLines)
            throws IOException, InvalidJadException {

	String key = null;
	String value = null;
        InputStreamReader reader;

        if (encoding == null) {
            reader = new InputStreamReader(in, "UTF-8");
        } else {
            reader = new InputStreamReader(in, encoding);
        }

	// Each call gets a fresh 512-char buffer, which readLine grows as needed and which is dropped
	// after the loop. readLine therefore depends on being called during a load.
	lineBuffer = new char[512];

	// numLines counts every line read, including blank lines skipped below.
	for (int i = 0; i < numLines; i++) {
	    String line = readLine(reader);
	    if (line == null) {
		break;
	    }
	    if (line.length() == 0) {
		continue;
	    }

	    // The line is split at the first colon, so values may contain colons. "MIDlet-Jar-URL:
	    // a:b" gives key "MIDlet-Jar-URL" and value "a:b".
	    int index = line.indexOf(":");
	    if (index == -1) {
		throw new InvalidJadException(28);
	    }
	    key = line.substring(0, index);
	    if (key == null) {
		throw new InvalidJadException(28);
	    }

	    /* Make sure key field does not contain invalid chars */
	    if (key.indexOf(SP) != -1 ||
		key.indexOf(HT) != -1) {
		throw new InvalidJadException(28);
	    }

	    // Only the value is trimmed. A space or tab before the colon stays in the key and is
	    // rejected above.
	    value = line.substring(index+1, line.length()).trim();
	    if (value == null) {
		throw new InvalidJadException(29);
	    }

	    setProperty(key, value);
	}

	// Free the line buffer when we are done
	lineBuffer = null;
    }

    /**
     * Loads all JAD properties from the specified <code>InputStream</code>
     * into this <code>JadProperties</code>, decoding the bytes as UTF-8.
     *
     * @param in input stream to read data from
     * @exception IOException If an I/O error occurred
     * @exception InvalidJadException If an invalid format recognized
     */
    public synchronized void load(InputStream in)
	throws IOException, InvalidJadException {
	load(in, null);
    }

    /**
     * Read one line from the input source.
     *
     * @return String read or null if there was nothing to read
     * @param in - input to read from
     * @exception IOException if read fails
     */
    protected String readLine(Reader in) throws IOException {
        int index = 0;
        int limit = lineBuffer.length;
        int c = 0;

	while (true) {
	    c = in.read();
            // LF ends a line. CR and character 26 are dropped wherever they appear, so CRLF and LF
            // endings read the same.
            if (c == -1 || c == LF) {
                break;
            }

            if ((c == CR) || (c == EOF)) {
                continue;
            }

	    // limit counts the free slots left. For example, overflowing a 512-char buffer at index
	    // 512 creates 640 chars and sets limit to 127, leaving room after the char written below.
	    if (--limit < 0) {
                // Need to reallocate the line buffer
                char[] newLineBuffer;
                int newLength = index + 128;
                newLineBuffer = new char[newLength];
                limit = newLineBuffer.length - index - 1;
                System.arraycopy(lineBuffer, 0, newLineBuffer, 0, index);
                lineBuffer = newLineBuffer;
            }
	    lineBuffer[index++] = (char)c;
	}

        // A final line without LF is still returned. null is returned only when the stream ends
        // before any kept character, while an empty line mid-stream returns "".
        if ((c == -1) && (index <= 0)) {
            return null;
        }

        return new String(lineBuffer, 0, index);
    }
}
