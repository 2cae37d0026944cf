package com.sun.midp.palm.database;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writes a Palm resource database (.prc) file.
 */
public abstract class DatabaseGenerator {

    /** Seconds from 1904-01-01, where Palm dates start, to 1970-01-01. */
    private static final long PALM_EPOCH_OFFSET = 2082844800L;

    /** Size of the header up to and including the resource count. */
    private static final int HEADER_SIZE = 78;

    /**
     * Gets the attributes of the database header. The resource
     * database bit is added when the database is written.
     *
     * @return the header attributes
     */
    public abstract int getDBAttributes();

    /**
     * Writes a resource database.
     *
     * @param path path of the .prc file to write
     * @param name database name, cut to 31 bytes
     * @param creatorId four-character creator id
     * @param dbType four-character database type
     * @param resources resources, written in this order
     * @exception IOException if the file can't be written
     */
    public void writeDatabase(String path, String name, String creatorId, String dbType,
                              Resource[] resources) throws IOException {
        DataOutputStream out = new DataOutputStream(
            new BufferedOutputStream(new FileOutputStream(path)));
        try {
            // 32-byte name field, NUL-padded, always NUL-terminated
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            out.write(Arrays.copyOf(nameBytes, 32), 0, 31);
            out.writeByte(0);
            out.writeShort(getDBAttributes() | 1);   // resource database
            out.writeShort(1);                        // version
            int now = (int)(System.currentTimeMillis() / 1000 + PALM_EPOCH_OFFSET);
            out.writeInt(now);                        // creation date
            out.writeInt(now);                        // modification date
            out.writeInt(0);                          // last backup date
            out.writeInt(0);                          // modification number
            out.writeInt(0);                          // app info offset
            out.writeInt(0);                          // sort info offset
            writeFourChars(out, dbType);
            writeFourChars(out, creatorId);
            out.writeInt(0);                          // unique id seed
            out.writeInt(0);                          // next record list
            out.writeShort(resources.length);

            // resource list, then 2 pad bytes, then the data of each resource
            int offset = HEADER_SIZE + 10 * resources.length + 2;
            for (int i = 0; i < resources.length; i++) {
                writeFourChars(out, resources[i].type);
                out.writeShort(resources[i].id);
                out.writeInt(offset);
                offset += resources[i].data.length;
            }
            out.writeShort(0);
            for (int i = 0; i < resources.length; i++) {
                out.write(resources[i].data);
            }
        } finally {
            out.close();
        }
    }

    private static void writeFourChars(DataOutputStream out, String s) throws IOException {
        out.write(Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), 4));
    }
}
