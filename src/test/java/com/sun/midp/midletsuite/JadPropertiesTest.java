/*
 * Checks JadProperties line parsing. Keys split at the first colon and values are trimmed. A later
 * duplicate replaces an earlier one, and CRLF and blank lines are tolerated. Long and unterminated
 * last lines are kept. Malformed keys are rejected with reason 28.
 */
package com.sun.midp.midletsuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class JadPropertiesTest {

    private static JadProperties load(String text) throws Exception {
        JadProperties p = new JadProperties();
        p.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return p;
    }

    @Test
    public void linesSplitAtFirstColonWithTrimmedValues() throws Exception {
        // A 700-character value checks that a long line is read whole.
        String longValue = "x".repeat(700);
        JadProperties p = load("MIDlet-Jar-URL: a:b\r\n\r\nMIDlet-Name:\t One  \n"
                               + "MIDlet-Name: Two\nLong: " + longValue + "\nLast:end");
        assertEquals("a:b", p.getProperty("MIDlet-Jar-URL"));
        // The second MIDlet-Name line overrides the first.
        assertEquals("Two", p.getProperty("MIDlet-Name"));
        assertEquals(longValue, p.getProperty("Long"));
        assertEquals("end", p.getProperty("Last"));
        assertNull(p.getProperty("Absent"));
    }

    @Test
    public void badLinesGiveReason28() throws Exception {
        // A space inside the key, whitespace before the colon, and a missing colon must each be
        // rejected.
        String[] bad = { "MIDlet Name: One\n", "MIDlet-Name\t: One\n", "no colon here\n" };
        for (String text : bad) {
            try {
                load(text);
                fail(text);
            } catch (InvalidJadException e) {
                assertEquals(28, e.getReason());
                // The message is "ErrCode=" followed by the reason.
                assertEquals("ErrCode=28", e.getMessage());
            }
        }
    }
}
