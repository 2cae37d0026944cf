/*
 * Checks that JadManager validates and reads JAD text parsed from an in-memory UTF-8 stream. Each
 * mandatory attribute is dropped in turn, and each must be rejected with its own
 * InvalidJadException reason. The attribute getters must return the parsed values. A loaded JAD is
 * also compared against manifests of JARs written into a temporary folder.
 */
package com.sun.midp.midletsuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JadManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The five mandatory attributes, in the order that the reasons array below pairs with by
     * index.
     */
    private static final String[] MANDATORY = {
        "MIDlet-Name: One", "MIDlet-Version: 1.0", "MIDlet-Vendor: Acme",
        "MIDlet-Jar-URL: One.jar", "MIDlet-Jar-Size: 100" };

    private static JadManager load(String text) throws Exception {
        JadManager jad = new JadManager();
        jad.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return jad;
    }

    @Test
    public void eachMissingMandatoryAttributeHasItsReason() throws Exception {
        // reasons[k] is the expected code when MANDATORY[k] is left out. For example, dropping
        // index 1, the version line, expects 15.
        int[] reasons = { 13, 15, 14, 18, 21 };
        for (int missing = 0; missing < MANDATORY.length; missing++) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < MANDATORY.length; i++) {
                if (i != missing) {
                    sb.append(MANDATORY[i]).append('\n');
                }
            }
            try {
                load(sb.toString());
                // Reached only if load accepts the incomplete text. The message names the
                // attribute that was left out.
                fail(MANDATORY[missing]);
            } catch (InvalidJadException e) {
                assertEquals(reasons[missing], e.getReason());
            }
        }
    }

    @Test
    public void loadReadsAttributesAndCountsConsecutiveMidlets() throws Exception {
        // MIDlet-3 is absent, so the count covers only the unbroken run from MIDlet-1. MIDlet-4 is
        // not counted, giving 2.
        JadManager jad = load(String.join("\n", MANDATORY)
                              + "\nMIDlet-1: A\nMIDlet-2: B\nMIDlet-4: D\n"
                              + "MicroEdition-Configuration: CLDC-1.0\n"
                              + "MicroEdition-Profile: MIDP-1.0\n");
        assertEquals("One", jad.getName());
        assertEquals("1.0", jad.getVersion());
        assertEquals("Acme", jad.getVendor());
        assertEquals("One.jar", jad.getURL());
        // The size comes back as the raw string, not a parsed number.
        assertEquals("100", jad.getSize());
        assertEquals(2, jad.getNumMIDlet());
        assertEquals("CLDC-1.0", jad.getConfiguration());
        assertEquals("MIDP-1.0", jad.getProfile());
        assertFalse(jad.isJarURLAbsPath());
        // A leading slash on the JAR URL makes the path absolute. This text has no trailing
        // newline, so the last line is read without a terminator.
        assertTrue(load(String.join("\n", MANDATORY).replace("One.jar", "/x/One.jar"))
                   .isJarURLAbsPath());
    }

    @Test
    public void testWithJARmanifestComparesNameVersionVendor() throws Exception {
        JadManager jad = load(String.join("\n", MANDATORY));
        String[][] manifests = {
            TestFiles.manifest("One", "1.0", "Acme", 1),
            TestFiles.manifest("Other", "1.0", "Acme", 1),
            TestFiles.manifest("One", "2.0", "Acme", 1),
            TestFiles.manifest("One", "1.0", "Other", 1) };
        // 0 marks the manifest that matches. The others are the expected reasons for a name,
        // version and vendor mismatch respectively.
        int[] reasons = { 0, 25, 26, 27 };
        for (int i = 0; i < manifests.length; i++) {
            JarManager jm = new JarManager();
            jm.loadManifest(TestFiles.jar(new File(tmp.getRoot(), i + ".jar"), manifests[i])
                            .getPath());
            try {
                jad.testWithJARmanifest(jm);
                // Reached only when no exception is thrown, so it passes only for index 0.
                assertEquals(0, reasons[i]);
            } catch (InvalidJadException e) {
                assertEquals(reasons[i], e.getReason());
            }
        }
    }
}
