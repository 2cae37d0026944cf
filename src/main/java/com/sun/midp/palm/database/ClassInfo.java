package com.sun.midp.palm.database;

import java.io.File;
import java.io.IOException;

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
        bytes = classpath.readFile(className.replace('.', File.separatorChar) + ".class");
    }
}
