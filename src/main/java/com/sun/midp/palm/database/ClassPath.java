package com.sun.midp.palm.database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A list of folders and JAR or ZIP files, separated by
 * File.pathSeparator, in which files are looked up by name the way
 * classes are looked up on a Java class path.
 */
public class ClassPath {
    private String[] entries;
    /** The archive of each entry, opened on the first look-up in it. */
    private ZipFile[] archives;

    /**
     * Creates a class path.
     *
     * @param path folders and archives separated by File.pathSeparator
     */
    public ClassPath(String path) {
        Vector v = new Vector();
        StringTokenizer st = new StringTokenizer(path, File.pathSeparator);
        while (st.hasMoreTokens()) {
            v.addElement(st.nextToken());
        }
        entries = new String[v.size()];
        v.copyInto(entries);
        archives = new ZipFile[entries.length];
    }

    /**
     * Looks a file up in each entry in turn.
     *
     * @param name file name relative to an entry, with File.separatorChar
     *        between its parts
     * @return the first file found, or null if no entry holds it
     * @exception IOException if an archive of the path can't be opened
     */
    public ClassFile getFile(String name) throws IOException {
        for (int i = 0; i < entries.length; i++) {
            File entry = new File(entries[i]);
            if (entry.isDirectory()) {
                File f = new File(entry, name);
                if (f.isFile()) {
                    return new ClassFile(f, null, null);
                }
            } else if (entry.isFile()) {
                if (archives[i] == null) {
                    archives[i] = new ZipFile(entry);
                }
                // entry names inside an archive always use '/'
                ZipEntry ze = archives[i].getEntry(name.replace(File.separatorChar, '/'));
                if (ze != null) {
                    return new ClassFile(null, archives[i], ze);
                }
            }
        }
        return null;
    }

    /**
     * Reads the whole of a file on the class path.
     *
     * @param name file name, as for getFile
     * @return the file's bytes
     * @exception IOException if the file is missing or can't be read
     */
    byte[] readFile(String name) throws IOException {
        ClassFile file = getFile(name);
        if (file == null) {
            throw new FileNotFoundException(name);
        }
        InputStream in = file.getInputStream();
        byte[] bytes = in.readAllBytes();
        in.close();
        return bytes;
    }

    /**
     * Closes the archives that look-ups opened.
     */
    public void close() throws IOException {
        for (int i = 0; i < archives.length; i++) {
            if (archives[i] != null) {
                archives[i].close();
                archives[i] = null;
            }
        }
    }

    /**
     * A file found on the class path: a plain file, or an archive entry.
     */
    public static class ClassFile {
        private File file;
        private ZipFile zip;
        private ZipEntry entry;

        ClassFile(File file, ZipFile zip, ZipEntry entry) {
            this.file = file;
            this.zip = zip;
            this.entry = entry;
        }

        public long length() {
            return (entry != null) ? entry.getSize() : file.length();
        }

        public InputStream getInputStream() throws IOException {
            return (entry != null) ? zip.getInputStream(entry) : new FileInputStream(file);
        }

        public String toString() {
            return (entry != null) ? zip.getName() + "(" + entry.getName() + ")" : file.getPath();
        }
    }
}
