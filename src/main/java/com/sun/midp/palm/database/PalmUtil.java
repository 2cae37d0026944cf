package com.sun.midp.palm.database;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Small helpers used while building a Palm database.
 */
public class PalmUtil {

    /**
     * Sorts the strings in place, in their natural order.
     *
     * @param strings strings to sort
     */
    public static void sort(String[] strings) {
        Arrays.sort(strings);
    }

    /**
     * Computes the 32-bit CRC of the string's UTF-8 bytes.
     *
     * @param s string to hash
     * @return the CRC as an int
     */
    public static int longCRC(String s) {
        CRC32 crc = new CRC32();
        crc.update(s.getBytes(StandardCharsets.UTF_8));
        return (int)crc.getValue();
    }
}
