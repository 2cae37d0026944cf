/*
 * Builds a PalmOS .prc resource database from a MIDlet. It copies every resource out of a bundled
 * wrapper .prc found on the system class path, then adds one resource per class and per non-class
 * entry of the jar, then tver, application-name and mJad resources, and passes the ordered list to
 * writeDatabase. addOneResource keeps allResources (name to resource) and seenResources
 * (first-seen order) in step, so a later resource with an existing name replaces the earlier one
 * but keeps its position. convert resets that state and records dbType and beamable, which
 * getDBAttributes reads, so convert must run first.
 */
package com.sun.midp.palm.database;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Wrapper extends DatabaseGenerator {

    /*
         *  Generate database containing the contents of a .jar file
         *  jadFilePath     - descriptor file stored as the mJad resource of the .prc file
         *  jarFilePath		- .jar file whose classes and resources are added
         *  prcFilePath		- path of the .prc file to write
         *  appName			- application name, also part of the database name
         *  crcContent		- hashed into the database name
         *  creatorId		- passed on to writeDatabase
         *  tver			- text version string stored as the tver resource
         *  dbType			- database type; "Data" marks launchable data
         *  beamable		- whether this app is beamable
         *  multiDB			- whether MultipleWrapper.prc is used instead of SingleWrapper.prc
         */

    private Vector resourceList;
    private Vector seenResources; // names of resources in the order they were added

    private Hashtable allResources; // maps resourceName to resource
    ClassPath classpath;

    /**
     * Built from java.class.path when the object is created; used to find the wrapper .prc bundles
     * and default icon files.
     */
    ClassPath systemClassPath = new ClassPath(System.getProperty("java.class.path"));

    /**
     * Combines flag bits from the saved settings, e.g. beamable false with dbType "Data" gives 512
     * | 0x40 | 8 = 584, and beamable true with another type gives 0; dbType must be non-null,
     * since equals is called on it.
     */
    public int getDBAttributes() {
        int atts = 0;

        // copy prevention for non-beamable databases
        if (!getBeamable())
            atts |= 0x40;

        // launchable data, copy prevention and backup
        if (getdbType().equals("Data")) {
            atts |= dmHdrAttrLaunchableData | 0x40 | 8;
        }
        return atts;
    }

    public static final int dmHdrAttrLaunchableData = 512;

    private boolean beamable = false;
	private void setBeamable(boolean val) { beamable = val; }
    private boolean getBeamable() { return beamable; }

    private String dbType = null;
    private void setdbType(String val) { dbType = val; }
    private String getdbType() { return dbType; }

    public void convert(String jadFilePath, String jarFilePath, String prcFilePath,
                        String appName, String crcContent, String creatorId, String tver, String dbType,
                        boolean beamable, boolean multiDB) throws IOException {

        seenResources = new Vector();
        allResources = new Hashtable();

        // Saved so that getDBAttributes() can compute the database attributes.
        setdbType(dbType);
        setBeamable(beamable);

        // Add in all the resources from the wrapper app
        ClassPath.ClassFile singleWrapper = systemClassPath.getFile("bundles" + File.separator + "SingleWrapper.prc");
        ClassPath.ClassFile multiWrapper = systemClassPath.getFile("bundles" + File.separator + "MultipleWrapper.prc");

        // Only the chosen wrapper's resources enter the database.
        if (multiDB)
            addResourcesFromPRC(multiWrapper);
        else
            addResourcesFromPRC(singleWrapper);

        // Index 0 holds dotted class names and index 1 holds the other entry paths, each in jar
        // order.
        String[][] jarContents = readZipNames(jarFilePath);
        String[] classes = jarContents[0];
        String[] resources = jarContents[1];

        // Sort the classes
        PalmUtil.sort(classes);

        // Opened on the jar so ClassInfo and JavaResource can read entries; the finally below
        // closes it even if generation fails.
        classpath = new ClassPath(jarFilePath);
        try {
            genResourcesFromJAR(classes, resources, classpath);

            // The version string is NUL-terminated and stored with type tver and id 1000.
            addOneResource(new Resource.RawResource(tver + "\0", "tver", 1000));

            addOneResource(new Resource.ApplicationNameResource(appName));
            // Locate the descriptor file
            int index = jadFilePath.lastIndexOf(File.separatorChar);
            ClassPath.ClassFile jadFile;
            // A path without a separator is looked up in the current directory; otherwise it is
            // split into directory and file name.
            if (index == -1) {
                jadFile = new ClassPath(".").getFile(jadFilePath);
            } else {
                String fileName = jadFilePath.substring (index + 1);
                String path = jadFilePath.substring (0, index);
                jadFile = new ClassPath(path + File.separator).getFile(fileName);
            }
            // Database name is the CRC with its high bit cleared, followed by the app name
            int nhash = PalmUtil.longCRC(crcContent) >>> 1;
            // The unsigned shift keeps the number non-negative, e.g. a CRC of -2 (0xFFFFFFFE)
            // becomes 2147483647 and the name "2147483647MyApp".
            String name = nhash + appName;

            // The whole descriptor is read into one array sized from the file length, and the
            // stream is closed in finally.
            byte[] jadBytes = new byte[(int)jadFile.length()];
            DataInputStream din = new DataInputStream(jadFile.getInputStream());
            try {
                din.readFully(jadBytes);
            } finally {
                din.close();
            }

            addOneResource(new Resource.RawResource(jadBytes, "mJad", 1));

            // Resources are written in first-added order: wrapper resources, classes, jar
            // resources, tver, name, then mJad, unless a name repeats.
            writeDatabase(prcFilePath, name, creatorId, dbType, getResourceList());
        } finally {
            if (classpath != null)
                classpath.close();
        }
    }

    private void addOneResource(Resource res)
        {
        // Hashtable.put returns null only for a new name, so only new names are appended to the
        // order list.
        if (allResources.put(res.getName(), res) == null)
            seenResources.addElement(res.getName());
        // Both collections must always hold the same names; a mismatch means they went out of
        // step.
        if (allResources.size() != seenResources.size())
            throw new RuntimeException("addOneResource confusion");
        }

    /**
     * Rebuilds the resources in seenResources order, taking the latest resource stored under each
     * name.
     */
    private Resource[] getResourceList() {
        int len = seenResources.size();
        Resource[] rta = new Resource[len];
        for(int i=0; i<len; i++){
            String name = (String)seenResources.elementAt(i);
            rta[i] = (Resource)allResources.get(name);
        }
        return rta;
    }

    private void addResourcesFromPRC(ClassPath.ClassFile prcFile) throws IOException {
        // The whole file is kept in memory because each RawResource is sliced out of this array by
        // offsets.
        byte[] prc = new byte[(int)prcFile.length()];
        DataInputStream din = new DataInputStream(prcFile.getInputStream());
        din.readFully(prc);
        din.close();

        din = new DataInputStream(new ByteArrayInputStream(prc));
        // Skips the 32-byte name field; the next short is the attributes word.
        din.skip(32);

        // attribute bit 1 marks a resource database
        if ((din.readShort() & 1) == 0) {
            System.err.println(prcFile+" is not a PalmOS resource file");
            throw new RuntimeException("Bad .prc file");
        }

        // Moves from offset 34 to offset 76, where the resource count is stored.
        din.skip(42);
        int numRes = din.readShort();

        String[] types = new String[numRes];
        int[] ids = new int[numRes];
        int[] offsets = new int[numRes+1];

        // Each 10-byte entry holds a 4-character type, a 2-byte id and a 4-byte data offset.
        for(int i=0; i<numRes; ++i) {
            types[i] = "" + (char)din.readUnsignedByte() + (char)din.readUnsignedByte() +
                (char)din.readUnsignedByte() + (char)din.readUnsignedByte();
            ids[i] = din.readUnsignedShort();
            offsets[i] = din.readInt();
        }
        // The sentinel makes the last resource run to the end of the file, so resource i spans
        // offsets[i] up to offsets[i+1].
        offsets[numRes] = prc.length;

        for(int i=0; i<numRes; ++i) {
            addOneResource(new Resource.RawResource(prc, types[i], ids[i], offsets[i], offsets[i+1]));
        }
    }

    private String[][] readZipNames(String filepath) throws IOException {
        Vector classes = new Vector();
        Vector resources = new Vector();
        FileInputStream in = new FileInputStream(filepath);
        // An empty jar is rejected before zip parsing starts.
        if (in.available() == 0)
        {
            in.close();
            throw new IOException("Jar file size is 0");
        }
        ZipInputStream zin = new ZipInputStream(in);
        try {
            for ( ; ; )
                {
                ZipEntry ze = zin.getNextEntry();
                if (ze == null)
                    break;
                // Directory entries carry no data and are skipped.
                if (ze.isDirectory())
                    continue;
                String name = ze.getName();
                if (name.endsWith(".class")) {
                    // Delete the ".class" extension and convert to full package-name
                    name = name.substring(0, name.length() - ".class".length()).replace('/', '.');
                    classes.addElement(name);
                }
                else {
                    resources.addElement(name);
                }
            }
        } finally {
            zin.close();
            in.close();
        }

        int classLen = classes.size();
        int resLen = resources.size();
        String[] classArray = new String[classLen];
        String[] resArray = new String[resLen];

        classes.copyInto(classArray);
        resources.copyInto(resArray);

        return new String[][] { classArray, resArray };
    }

    /**
     * Classes and other jar entries each share one BitSet across their loop, so whatever the
     * constructors record there carries from one resource to the next.
     */
    private void genResourcesFromJAR(String[] classes, String[] resources, ClassPath classpath) throws IOException
        {
        BitSet classBC = new BitSet();
        for (int i = 0; i < classes.length; i++) {
            String clazz = classes[i];
            ClassInfo ci = new ClassInfo(clazz, classpath);
            addOneResource(new Resource.ClassResource(ci, classBC));
        }

        BitSet resBC = new BitSet();
        for (int i = 0; i < resources.length; i++) {
            String resource = resources[i];
            addOneResource(new Resource.JavaResource(resource, classpath, resBC));
        }
    }

    /**
     * Uses the given icon file, falls back to the default on the system class path, and adds
     * nothing if neither yields a bitmap.
     */
    private void getIcon(String iconFilePath, String defaultIconFile, int id, int width, int height) throws IOException
        {
        Bitmap bm = null;
        if (iconFilePath != null)
            bm = Bitmap.read(iconFilePath);
        if (bm == null && defaultIconFile != null)
            bm = Bitmap.read(defaultIconFile, systemClassPath);
        if (bm == null) return;
        if (width != bm.width || height != bm.height)
            {
            // A size mismatch resizes the bitmap and shifts it to centre it horizontally, e.g. a
            // 22-wide icon in a 32-wide slot is offset by (32 - 22) / 2 = 5.
            int offs = (width - bm.width) / 2;
            bm = bm.resize(width, height);
            if (offs != 0) bm = bm.offset(offs, 0);
            }
        addOneResource(new Resource.IconResource(bm, id));
        }

}
