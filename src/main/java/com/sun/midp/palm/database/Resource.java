package com.sun.midp.palm.database;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.BitSet;

/**
 * One resource of a Palm resource database: a four-character type,
 * a 16-bit id and its data.
 */
public class Resource {
    String type;
    int id;
    byte[] data;

    Resource(String type, int id, byte[] data) {
        this.type = type;
        this.id = id;
        this.data = data;
    }

    /**
     * Gets the name that identifies the resource in a database.
     *
     * @return the type followed by the id, such as "tAIN1000"
     */
    public String getName() {
        return type + id;
    }

    /**
     * Takes the first id not yet set in the given set, and sets it.
     */
    private static int nextId(BitSet ids) {
        int id = ids.nextClearBit(0);
        ids.set(id);
        return id;
    }

    /**
     * Builds the data of a resource that holds a JAR entry: the entry's
     * name NUL-terminated, then the entry's bytes.
     */
    private static byte[] entryData(String name, byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes((name + "\0").getBytes(StandardCharsets.UTF_8));
        out.writeBytes(bytes);
        return out.toByteArray();
    }

    /**
     * A resource whose data is given as it is.
     */
    public static class RawResource extends Resource {
        public RawResource(String data, String type, int id) {
            this(data.getBytes(StandardCharsets.UTF_8), type, id);
        }

        public RawResource(byte[] data, String type, int id) {
            super(type, id, data);
        }

        /**
         * Takes the data from start (inclusive) to end (exclusive) of a buffer.
         */
        public RawResource(byte[] buffer, String type, int id, int start, int end) {
            this(Arrays.copyOfRange(buffer, start, end), type, id);
        }
    }

    /**
     * The application name resource, tAIN 1000: the name NUL-terminated.
     */
    public static class ApplicationNameResource extends RawResource {
        public ApplicationNameResource(String appName) {
            super(appName + "\0", "tAIN", 1000);
        }
    }

    /**
     * A class of the suite's JAR, of type Clas.
     */
    public static class ClassResource extends Resource {
        public ClassResource(ClassInfo ci, BitSet ids) {
            super("Clas", nextId(ids), entryData(ci.className, ci.bytes));
        }
    }

    /**
     * An entry of the suite's JAR that isn't a class, of type Jres.
     */
    public static class JavaResource extends Resource {
        public JavaResource(String name, ClassPath classpath, BitSet ids) throws IOException {
            super("Jres", nextId(ids), entryData(name, classpath.readFile(name)));
        }
    }

    /**
     * An application icon, stored as a one-bit Palm bitmap of type tAIB.
     */
    public static class IconResource extends Resource {
        public IconResource(Bitmap bm, int id) {
            super("tAIB", id, bm.toPalmBitmap());
        }
    }
}
