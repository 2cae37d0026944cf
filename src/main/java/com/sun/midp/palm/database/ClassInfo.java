package com.sun.midp.palm.database;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A class read from its class file on a class path.
 */
public class ClassInfo {
    /** Fully qualified name, such as "a.b.C". */
    String className;
    /** The bytes of the class file. */
    byte[] bytes;

    /**
     * Reads the class file of the named class.
     *
     * @param className fully qualified class name
     * @param classpath where the class file is looked up
     * @exception IOException if the class file is missing or can't be read
     */
    public ClassInfo(String className, ClassPath classpath) throws IOException {
        this.className = className;
        ClassPath.ClassFile file =
            classpath.getFile(className.replace('.', File.separatorChar) + ".class");
        if (file == null) {
            throw new FileNotFoundException(className);
        }
        InputStream in = file.getInputStream();
        bytes = in.readAllBytes();
        in.close();
    }
}
