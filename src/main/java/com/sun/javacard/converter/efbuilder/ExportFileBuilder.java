/*
 * Builds the export-file model of a converted package. build() walks the package's classes and
 * hands each one that isAPIElement reports as exported to generateExportClass. That method turns
 * the class's public and protected fields and selected methods into EfField and EfMethod entries
 * in one shared constant pool, and wraps them in an EfClass. generateExportClass also sets
 * remoteFlag when a class is remote, so build() reads that flag only after the loop, to pick the
 * minor version. setDebug must be called before build() for the trace output to appear.
 */
package com.sun.javacard.converter.efbuilder;

import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.exportfile.EfClass;
import com.sun.javacard.exportfile.EfConstantPool;
import com.sun.javacard.exportfile.EfExportFile;
import com.sun.javacard.exportfile.EfField;
import com.sun.javacard.exportfile.EfMethod;
import com.sun.javacard.jcfile.JcAppletInfo;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcField;
import com.sun.javacard.jcfile.JcPackage;

import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * The <code>ExportFileBuilder</code> class builds an export file
 * for a converted package
 */
public class ExportFileBuilder {

    /** The javacard package */
    private JcPackage jc_package;

    /**
     * When true, build and generateExportClass print progress plus field and method listings to
     * standard output.
     */
    private boolean debugFlag;

    /**
     * Set to true by generateExportClass for a remote class and read by build after all classes
     * are converted.
     */
    private boolean remoteFlag;

    public void setDebug(boolean flag) {
        debugFlag = flag;
    }

    /**
     * Constructor
     * @param jc_package the JcPackage object representing the converted
     * package.
     * @param conversion_profile the <code>ConversionProfile</code> of the
     * conversion (not used)
     */
    public ExportFileBuilder(JcPackage jc_package,
                             ConversionProfile conversion_profile) {
        this.jc_package = jc_package;
    }

    /**
     * Builds the <code>EfExportFile</code> by building the
     * <code>EfClass</code>, <code>EfField</code> and <code>EfMethod</code>
     * components, adding them to the constant pool and building the export file
     * @return the built <code>EfExportFile</code> object.
     */
    public EfExportFile build() {
        if(debugFlag) {
            System.out.println("Building an export file for " +
                               jc_package.getPackageName());
        }
        // Stays 0 when the package has applets; with zero applet infos the package is marked
        // LIBRARY_PACKAGE.
        byte package_flags = 0;
        JcAppletInfo[] applet_infos = jc_package.getAppletInfos();
        if(applet_infos.length == 0)
            package_flags = EfExportFile.LIBRARY_PACKAGE;

        // One pool is shared by every EfClass, EfField and EfMethod built below, and then handed
        // to EfExportFile, so all entries land in the same pool.
        EfConstantPool cp = new EfConstantPool();

        JcClass[] jc_classes = jc_package.getClasses();
        Vector ef_class_vector = new Vector(20);
        for(int i = 0; i < jc_classes.length; ++i) {
            // Classes that are not API elements are skipped entirely and add nothing to the
            // constant pool.
            if(jc_classes[i].isAPIElement(jc_package)) {
                EfClass ef_class = generateExportClass(jc_classes[i],
                                                       jc_classes[i].
                                                       isShareableType(),
                                                       cp);
                ef_class_vector.addElement(ef_class);
            }
        }
        // copyInto keeps the order of getClasses for the exported classes.
        EfClass[] ef_classes = new EfClass[ef_class_vector.size()];
        ef_class_vector.copyInto(ef_classes);

        /**
         * Fix the minor version:
         * 2 if any exported class is remote, otherwise 1.
         */
        int version = 1;
        // This check works only after the loop, since remoteFlag is set inside
        // generateExportClass; with three exported classes of which one is remote, version becomes
        // 2.
        if(remoteFlag) {
            version = 2;
        }
        // The major version is fixed at 2; only the minor version varies.
        EfExportFile ef_file = new EfExportFile((byte)2, (byte)version, package_flags,
                                                jc_package, cp, ef_classes);
        return ef_file;
    }

    private EfClass generateExportClass(JcClass jc_class,
                                        boolean shareable_flag,
                                        EfConstantPool cp)
    {
        if(debugFlag) {
            System.out.println("\n\n\nGenerating EfClass for " +
                               jc_class.getClassName());
            System.out.println("Class token = " + jc_class.getClassToken());
        }

        String[] super_class_names = jc_class.getPublicSuperClasses();
        String[] interface_names = jc_class.getPublicSuperInterfaces();

        boolean remote = jc_class.isRemote();

        /* Get the public and protected fields */
        Vector field_vector = new Vector(20);
        JcField[] all_fields = jc_class.getFields();
        // Only public or protected fields are exported; private and package-private fields are
        // dropped.
        for(int i = 0; i < all_fields.length; ++i) {
        	int access_flags = all_fields[i].getAccessFlags();
        	if(Modifier.isPublic(access_flags) ||
        	   Modifier.isProtected(access_flags)) {
                EfField ef_field = new EfField(all_fields[i], cp);
                field_vector.addElement(ef_field);
        	}
        }
        EfField[] fields = new EfField[field_vector.size()];
        field_vector.copyInto(fields);

        /* Get the public and protected static methods and constructors */
        Vector method_vector = new Vector(20);
        MethodDefinition[] all_methods = jc_class.getMethods();
        for(int i = 0; i < all_methods.length; ++i) {
        	int access_flags = all_methods[i].getAccessFlags();
        	// This loop takes public or protected methods that are static or constructors (named
        	// "<init>"); other methods reach the export file only through the public method table
        	// below.
        	if((Modifier.isPublic(access_flags) ||
        	    Modifier.isProtected(access_flags)) &&
        	   (Modifier.isStatic(access_flags) ||
        	    all_methods[i].getMethodName().equals("<init>"))) {
                EfMethod ef_method = new EfMethod(all_methods[i], cp);
                method_vector.addElement(ef_method);
        	}
        }

        /* Add the methods of the public method table */
        MethodDefinition[] public_methods = jc_class.getPublicMethodTable().
                                            getMethods();
        // Public method table entries are appended after the static methods and constructors, so
        // that is the order in the methods array.
        for(int i = 0; i < public_methods.length; ++i) {
            EfMethod ef_method = new EfMethod(public_methods[i], cp);
            method_vector.addElement(ef_method);
        }
        EfMethod[] methods = new EfMethod[method_vector.size()];
        method_vector.copyInto(methods);

        /* Build and return the EfClass object */
        EfClass ef_class = new EfClass(jc_class, shareable_flag,
                                       super_class_names, interface_names,
                                       cp,
                                       fields,
                                       methods);

        // Marks this EfClass remote and records for build that the file needs minor version 2.
        if(remote) {
            ef_class.setRemote(true);
            /**
             * The export file needs to have a minor version = 2
             */
            remoteFlag = true;
        }
        if(debugFlag) {
            // The debug listing prints any EfClass already attached to the JcClass, then the
            // JcClass, then the new EfClass, fields first and methods second.
            if(jc_class.getEfClass() != null)
                jc_class.getEfClass().printFields();
            jc_class.printFields();
            ef_class.printFields();

            if(jc_class.getEfClass() != null)
                jc_class.getEfClass().printMethods();
            jc_class.printMethods();
            ef_class.printMethods();
        }

        return ef_class;
    }
}
