/*
 * Runs File > Convert through the real dialog and reads each written .prc back to check its header
 * and resources. convert clicks the first toolbar button, selects files in the caFileChooser, and
 * splits the main pane's report into one row per file. Prc parses the header in the same layout
 * DatabaseGenerator.writeDatabase writes it, and slices each resource's data from its offset to
 * the next one. The tests cover successful suites, each kind of rejected JAD or JAR, the
 * preferences folder as destination, and the chooser's preview.
 */
package com.sun.midp.converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.midp.midletsuite.TestFiles;
import com.sun.midp.palm.database.Wrapper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.zip.CRC32;

import javax.swing.JTextArea;
import javax.swing.text.Document;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File > Convert, run as a user would, with the .prc files read back.
 */
public class caConvertEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() {
        // Shares the one running program with the other test classes; Gui.start does nothing if
        // the program is already started.
        Gui.start();
    }

    /** Picks the files in the Convert dialog and gives the report's text, one row a file. */
    static String[] convert(File... files) throws Exception {
        // The Convert dialog is modal, so its button is clicked without waiting and the chooser is
        // then found among the showing windows.
        Gui.clickLater(Gui.toolBarButton(0));
        caFileChooser chooser = Gui.waitFor(caFileChooser.class);
        Gui.onEdt(() -> {
            chooser.setSelectedFiles(files);
            chooser.approveSelection();
        });
        // Waits until the event thread has handled the tasks queued by the approval, so that the
        // report is complete before it is read.
        Gui.onEdt(() -> { });
        Document d = ConvertApp.getMainPane().getDocument();
        String text = d.getText(0, d.getLength());
        // Element 0 of the split is the text before the first "File:", so rows 1 to files.length
        // are kept; for example two files give split elements 1 and 2.
        return Arrays.copyOfRange(text.split("File:"), 1, files.length + 1);
    }

    /** A suite of the given MIDlets, its JAR holding two classes and one other entry. */
    private File suite(File folder, String name, int midlets) throws Exception {
        // Entries are listed with b/Second before a/First, so the Clas resources being checked in
        // a.First, b.Second order shows that classes are sorted by name rather than kept in JAR
        // order.
        File jar = TestFiles.jar(new File(folder, name + ".jar"),
                                 TestFiles.manifest(name, "1.2", "Acme", midlets),
                                 "b/Second.class", "second", "a/First.class", "first",
                                 "icon.png", "png");
        return TestFiles.suiteJad(new File(folder, name + ".jad"), jar, name, "1.2", "Acme");
    }

    /** Reads a .prc: its header fields, then each resource's type, id and data. */
    static class Prc {
        /**
         * One entry per resource in each of the three arrays, at the same index, in the order the
         * resource list gives them.
         */
        String name;
        int attributes;
        String type;
        String creator;
        String[] types;
        int[] ids;
        byte[][] data;

        Prc(File file) throws Exception {
            // The whole file is read once for slicing resource data, while the stream below parses
            // the header and resource list.
            byte[] bytes = Files.readAllBytes(file.toPath());
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            byte[] field = new byte[32];
            in.readFully(field);
            // The name field is NUL-padded, so only the text before the first NUL is kept.
            name = new String(field, StandardCharsets.UTF_8).split("\0")[0];
            attributes = in.readUnsignedShort();
            // Skips the version short and the six ints from the creation date to the sort info
            // offset, 2 + 24 = 26 bytes.
            in.skipBytes(26);
            type = fourChars(in);
            creator = fourChars(in);
            // Skips the unique id seed and the next record list, two ints.
            in.skipBytes(8);
            int n = in.readUnsignedShort();
            types = new String[n];
            ids = new int[n];
            int[] offsets = new int[n + 1];
            for (int i = 0; i < n; i++) {
                types[i] = fourChars(in);
                ids[i] = in.readUnsignedShort();
                offsets[i] = in.readInt();
            }
            in.close();
            // The last resource runs to the end of the file, since writeDatabase writes the data
            // of the resources back to back after the list.
            offsets[n] = bytes.length;
            data = new byte[n][];
            for (int i = 0; i < n; i++) {
                data[i] = Arrays.copyOfRange(bytes, offsets[i], offsets[i + 1]);
            }
        }

        private static String fourChars(DataInputStream in) throws Exception {
            byte[] b = new byte[4];
            in.readFully(b);
            return new String(b, StandardCharsets.US_ASCII);
        }

        String text(int i) {
            return new String(data[i], StandardCharsets.UTF_8);
        }
    }

    @Test
    public void convertsEachJadBesideItAndRefusesOtherFiles() throws Exception {
        File one = suite(tmp.newFolder(), "One", 1);
        // A long suite name makes the database name longer than 31 bytes, so the cut of the name
        // is exercised.
        File two = suite(tmp.newFolder(), "Two MIDlets In A Single Suite", 2);
        File notes = TestFiles.jad(tmp.newFile("notes.txt"), "hello");
        File jarAlone = new File(one.getParentFile(), "One.jar");
        String[] rows = convert(one, notes, two, jarAlone);

        // JADs first, then the JAR, then other files
        CRC32 crc = new CRC32();
        crc.update("Acme".getBytes(StandardCharsets.UTF_8));
        File[] jads = { one, two };
        for (int s = 0; s < 2; s++) {
            String prcPath = jads[s].getPath().replace(".jad", ".prc");
            assertTrue(rows[s], rows[s].startsWith(jads[s].getPath()));
            assertTrue(rows[s], rows[s].contains(ConvertApp.getResource("caError.succeed")));
            assertTrue(rows[s], rows[s].contains("Destination:" + prcPath));

            Prc prc = new Prc(new File(prcPath));
            String suiteName = jads[s].getName().replace(".jad", "");
            // The expected database name is the CRC of the vendor shifted right one bit, then the
            // suite name, cut to 31 bytes as writeDatabase cuts it.
            String dbName = ((int)crc.getValue() >>> 1) + suiteName;
            assertEquals(dbName.substring(0, Math.min(31, dbName.length())), prc.name);
            // The final 1 is the resource database bit that writeDatabase adds to the header
            // attributes.
            assertEquals(Wrapper.dmHdrAttrLaunchableData | 0x40 | 8 | 1, prc.attributes);
            assertEquals("Data", prc.type);
            assertEquals("mJav", prc.creator);
            assertArrayEquals(new String[] { "tAIN", "stub", "Clas", "Clas", "Jres", "Jres", "tver", "mJad" },
                              prc.types);
            assertArrayEquals(new int[] { 1000, 1, 0, 1, 0, 1, 1000, 1 }, prc.ids);
            assertEquals(suiteName + "\0", prc.text(0));
            // The stub's data depends on the MIDlet count: the first suite has one MIDlet and the
            // second has two.
            assertTrue(prc.text(1).startsWith(s == 0 ? "single" : "multiple"));
            assertEquals("a.First\0first", prc.text(2));
            assertEquals("b.Second\0second", prc.text(3));
            assertTrue(prc.text(4).startsWith("META-INF/MANIFEST.MF\0"));
            assertEquals("icon.png\0png", prc.text(5));
            assertEquals("1.2\0", prc.text(6));
            // The last resource holds the JAD file byte for byte.
            assertArrayEquals(Files.readAllBytes(jads[s].toPath()), prc.data[7]);
        }
        assertTrue(rows[2], rows[2].startsWith(jarAlone.getPath()));
        assertTrue(rows[3], rows[3].startsWith(notes.getPath()));
        for (int i = 2; i < 4; i++) {
            // Both the lone JAR and the text file get the same refusal and no destination.
            assertTrue(rows[i], rows[i].contains(ConvertApp.getResource("caError.1")));
            assertFalse(rows[i], rows[i].contains("Destination:"));
        }
    }

    /**
     * The lines of a valid JAD of S.jar, with each "Key: value" change put in
     * place of its default; a key alone drops that line.
     */
    private static String[] jadLines(long size, String... changes) {
        // A LinkedHashMap keeps the lines in order; put on an existing key changes its value in
        // place, so "MIDlet-Name: T" gives the line "MIDlet-Name: T" where "MIDlet-Name: S" was,
        // while the bare key "MIDlet-Vendor" drops the vendor line.
        LinkedHashMap<String, String> lines = new LinkedHashMap<>();
        lines.put("MIDlet-Name", "S");
        lines.put("MIDlet-Version", "1.0");
        lines.put("MIDlet-Vendor", "Acme");
        lines.put("MIDlet-Jar-URL", "S.jar");
        lines.put("MIDlet-Jar-Size", "" + size);
        for (String change : changes) {
            int colon = change.indexOf(": ");
            if (colon < 0) {
                lines.remove(change);
            } else {
                lines.put(change.substring(0, colon), change.substring(colon + 2));
            }
        }
        return lines.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue())
            .toArray(String[]::new);
    }

    @Test
    public void reportsEachFaultOfAJadOrItsJar() throws Exception {
        File dir = tmp.getRoot();
        // The default JAD states this JAR's real size, so only the changed attribute is at fault.
        long size = TestFiles.jar(new File(dir, "S.jar"),
                                  TestFiles.manifest("S", "1.0", "Acme", 1)).length();
        // N.jar's size is measured too, so the missing-manifest case passes the size check and
        // fails on the manifest.
        long noManifest = TestFiles.jar(new File(dir, "N.jar"), null, "a.txt", "a").length();
        // An empty file: its JAD states a size of 0 so that the size matches.
        tmp.newFile("E.jar");
        // file name, result, error code, then the JAD's changes from a valid one
        String[][] cases = {
            { "http", "caError.6", "", "MIDlet-Jar-URL: http://example.invalid/S.jar" },
            { "missingJar", "caError.2", "", "MIDlet-Jar-URL: X.jar" },
            { "size", "caError.7", "", "MIDlet-Jar-Size: 1" },
            { "noManifest", "caError.7", "ErrCode=1060", "MIDlet-Jar-URL: N.jar",
              "MIDlet-Jar-Size: " + noManifest },
            { "emptyJar", "caError.4", "ErrCode=9010", "MIDlet-Jar-URL: E.jar",
              "MIDlet-Jar-Size: 0" },
            { "name", "caError.5", "ErrCode=25", "MIDlet-Name: T" },
            { "version", "caError.7", "ErrCode=26", "MIDlet-Version: 2.0" },
            { "noVendor", "caError.5", "ErrCode=14", "MIDlet-Vendor" },
            { "empty", "caError.3", "" } };
        // An empty third column makes the error-code check pass for any row; the other codes
        // appear as "ErrCode=" followed by the number, as InvalidJadException builds its message.
        File[] files = new File[cases.length];
        for (int i = 0; i < cases.length; i++) {
            files[i] = new File(dir, cases[i][0] + ".jad");
            // The "empty" case is a JAD of zero bytes.
            if (cases[i][0].equals("empty")) {
                files[i].createNewFile();
            } else {
                TestFiles.jad(files[i], jadLines(size, Arrays.copyOfRange(cases[i], 3, cases[i].length)));
            }
        }
        String[] rows = convert(files);
        for (int i = 0; i < cases.length; i++) {
            assertTrue(rows[i], rows[i].startsWith(files[i].getPath()));
            assertTrue(rows[i], rows[i].contains("Result:" + ConvertApp.getResource(cases[i][1])));
            assertTrue(rows[i], rows[i].contains(cases[i][2]));
            assertFalse(rows[i], rows[i].contains("Destination:"));
        }
        // No case may leave a .prc anywhere in the folder, even a partly written one.
        assertEquals(0, dir.listFiles((d, name) -> name.endsWith(".prc")).length);
    }

    @Test
    public void writesIntoThePreferencesFolder() throws Exception {
        File jad = suite(tmp.newFolder(), "One", 1);
        File folder = tmp.newFolder();
        caPreferences preferences = ConvertApp.getPreferences();
        // Changes the shared preferences directly; the finally block restores the original-folder
        // setting so later tests write beside their JADs.
        preferences.setPreferences(caPreferences.USE_USER_DEFINED_FOLDER);
        preferences.setUserFolder(folder);
        try {
            String[] rows = convert(jad);
            File prc = new File(folder, "One.prc");
            assertTrue(rows[0], rows[0].contains("Destination:" + prc.getPath()));
            assertTrue(prc.isFile());
            // Nothing may be written beside the JAD when a user folder is set.
            assertFalse(new File(jad.getParentFile(), "One.prc").exists());
        } finally {
            preferences.setPreferences(caPreferences.USE_ORIGINAL_FOLDER);
            preferences.setUserFolder(null);
        }
    }

    @Test
    public void previewShowsTheSelectedJad() throws Exception {
        File jad = suite(tmp.getRoot(), "One", 1);
        // Appends an optional attribute, which the preview must list after the required ones.
        Files.write(jad.toPath(), "MIDlet-Description: a game\n".getBytes(StandardCharsets.UTF_8),
                    java.nio.file.StandardOpenOption.APPEND);
        File broken = TestFiles.jad(tmp.newFile("broken.jad"), "no colon");
        Gui.clickLater(Gui.toolBarButton(0));
        caFileChooser chooser = Gui.waitFor(caFileChooser.class);
        // The text area is searched for from the accessory's parent.
        JTextArea preview = Gui.find(chooser.getAccessory().getParent(), JTextArea.class, null);
        // Selecting a file on the event thread updates the preview before invokeAndWait returns,
        // so the text can be checked straight away.
        Gui.onEdt(() -> chooser.setSelectedFile(jad));
        assertEquals("Name:One\nJar file:One.jar\nVendor:Acme\nVersion:1.2\nDescription:a game\n",
                     preview.getText());
        Gui.onEdt(() -> chooser.setSelectedFile(broken));
        assertEquals("Corrupted JAD file", preview.getText());
        Gui.onEdt(chooser::cancelSelection);
        // Lets the cancel finish before checking that no conversion happened.
        Gui.onEdt(() -> { });
        assertFalse(new File(tmp.getRoot(), "One.prc").exists());
    }
}
