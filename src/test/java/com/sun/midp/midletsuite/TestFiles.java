package com.sun.midp.midletsuite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes JAD and JAR files for the tests.
 */
public class TestFiles {

    /** Writes the lines to a file, each ended by LF. */
    public static File jad(File file, String... lines) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Writes a JAR whose manifest has the given "Key: value" main attributes,
     * or no manifest where manifest is null; entries are name, content pairs.
     */
    public static File jar(File file, String[] manifest, String... entries) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        if (manifest != null) {
            Manifest m = new Manifest();
            Attributes a = m.getMainAttributes();
            a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
            for (String line : manifest) {
                int colon = line.indexOf(": ");
                a.putValue(line.substring(0, colon), line.substring(colon + 2));
            }
            out.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            m.write(out);
            out.closeEntry();
        }
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        out.close();
        return file;
    }

    /** The manifest attributes of a valid suite with the given number of MIDlets. */
    public static String[] manifest(String name, String version, String vendor, int midlets) {
        String[] lines = new String[5 + midlets];
        lines[0] = "MIDlet-Name: " + name;
        lines[1] = "MIDlet-Version: " + version;
        lines[2] = "MIDlet-Vendor: " + vendor;
        lines[3] = "MicroEdition-Profile: MIDP-1.0";
        lines[4] = "MicroEdition-Configuration: CLDC-1.0";
        for (int i = 1; i <= midlets; i++) {
            lines[4 + i] = "MIDlet-" + i + ": M" + i + ", , M" + i;
        }
        return lines;
    }

    /** Writes a JAD for the JAR beside it, with the JAR's own size. */
    public static File suiteJad(File file, File jar, String name, String version, String vendor)
            throws IOException {
        return jad(file, "MIDlet-Name: " + name, "MIDlet-Version: " + version,
                   "MIDlet-Vendor: " + vendor, "MIDlet-Jar-URL: " + jar.getName(),
                   "MIDlet-Jar-Size: " + jar.length(), "MIDlet-1: M1, , M1");
    }
}
