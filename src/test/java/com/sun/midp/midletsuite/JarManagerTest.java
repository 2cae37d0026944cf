/*
 * Checks JarManager.loadManifest on JARs that TestFiles writes into a temporary folder. Dropping
 * each required manifest attribute in turn, omitting the manifest, or using an empty file must
 * each raise InvalidJarException with its named reason. A valid JAR must report its MIDlet count,
 * multiple-MIDlet flag, file size and suite name.
 */
package com.sun.midp.midletsuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fails with the file name if loading succeeds; otherwise only the reason code is compared.
     */
    private void assertReason(int reason, File jar) throws Exception {
        try {
            new JarManager().loadManifest(jar.getPath());
            fail(jar.getName());
        } catch (InvalidJarException e) {
            assertEquals(reason, e.getReason());
        }
    }

    @Test
    public void manifestChecksGiveTheirReasons() throws Exception {
        String[] valid = TestFiles.manifest("One", "1.0", "Acme", 1);
        // The order matches the first six lines of TestFiles.manifest with one MIDlet: name,
        // version, vendor, profile, configuration, MIDlet-1. Index k therefore drops line k.
        int[] reasons = {
            InvalidJarException.MISSING_SUITE_NAME, InvalidJarException.MISSING_VERSION,
            InvalidJarException.MISSING_VENDOR, InvalidJarException.MISSING_PROFILE,
            InvalidJarException.MISSING_CONFIGURATION, InvalidJarException.MISSING_MIDLET };
        for (int missing = 0; missing < reasons.length; missing++) {
            // The valid manifest has six lines, so each copy keeps the other five.
            String[] manifest = new String[valid.length - 1];
            for (int i = 0, j = 0; i < valid.length; i++) {
                if (i != missing) {
                    manifest[j++] = valid[i];
                }
            }
            assertReason(reasons[missing], TestFiles.jar(tmp.newFile(), manifest));
        }
        // A null manifest writes a JAR holding only a.txt.
        assertReason(InvalidJarException.MISSING_JAR_MANIFEST,
                     TestFiles.jar(tmp.newFile(), null, "a.txt", "a"));
        // tmp.newFile() creates an empty file, so the size is zero.
        assertReason(InvalidJarException.JAR_SIZE_ZERO, tmp.newFile());
    }

    @Test
    public void countsMidletsAndKeepsFileSize() throws Exception {
        File one = TestFiles.jar(tmp.newFile(), TestFiles.manifest("One", "1.0", "Acme", 1));
        JarManager jm = new JarManager();
        jm.loadManifest(one.getPath());
        assertEquals(1, jm.getNumMidlets());
        assertFalse(jm.isMultipleMidlets());
        // The reported size equals the file's length on disk.
        assertEquals(one.length(), jm.getFileSize());
        assertEquals("One", jm.getMIDletName());

        // A two-MIDlet manifest has seven lines. copyOf adds an eighth slot, which gets an extra
        // icon attribute that must not change the count of 2.
        String[] two = Arrays.copyOf(TestFiles.manifest("Two", "1.0", "Acme", 2), 8);
        two[7] = "MIDlet-Icon: i.png";
        jm = new JarManager();
        jm.loadManifest(TestFiles.jar(tmp.newFile(), two).getPath());
        assertEquals(2, jm.getNumMidlets());
        assertTrue(jm.isMultipleMidlets());
    }
}
