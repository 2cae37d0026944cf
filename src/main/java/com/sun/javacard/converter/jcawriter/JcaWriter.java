/*
 * Renders a converted JcPackage as a text listing in JCA assembly form, written to a PrintWriter.
 * The constructor captures the package, its import token table, the package profile and the export
 * file manager. write() stores the writer in the pw field and calls writePackage, which emits the
 * package header and then the imports, applets, constant pool and class sections. Class output
 * fans out through writeClass or writeInterface into fields, method tables, interface info tables
 * and method bodies; bodies cover descriptors, instructions and exception handlers. Every
 * reference is classified by thisPackage: names in this package print in symbolic form, and other
 * names print as token strings from the import token table. A missing token table entry raises
 * ConverterInternalError.
 */
package com.sun.javacard.converter.jcawriter;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.basicstructure.PackageDefinition;
import com.sun.javacard.converter.AppletProfile;
import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.converter.PackageProfile;
import com.sun.javacard.converter.util.DataType;
import com.sun.javacard.converter.util.MethodDescriptor;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Strings;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcfile.JcAppletInfo;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcException;
import com.sun.javacard.jcfile.JcField;
import com.sun.javacard.jcfile.JcImplementedInterfaceInfo;
import com.sun.javacard.jcfile.JcImportTokenTable;
import com.sun.javacard.jcfile.JcImportTokenTableEntry;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcMethodTable;
import com.sun.javacard.jcfile.JcPackage;
import com.sun.javacard.jcfile.constants.JcConstant;
import com.sun.javacard.jcfile.constants.JcConstantClassRef;
import com.sun.javacard.jcfile.constants.JcConstantFieldRef;
import com.sun.javacard.jcfile.constants.JcConstantInstanceFieldRef;
import com.sun.javacard.jcfile.constants.JcConstantMethodRef;
import com.sun.javacard.jcfile.constants.JcConstantSuperMethodRef;
import com.sun.javacard.jcfile.constants.JcConstantVirtualMethodRef;
import com.sun.javacard.jcfile.instructions.JcByteCode;
import com.sun.javacard.jcfile.instructions.JcInstrBranch;
import com.sun.javacard.jcfile.instructions.JcInstrByteIndex;
import com.sun.javacard.jcfile.instructions.JcInstrByteValue;
import com.sun.javacard.jcfile.instructions.JcInstrClassRef;
import com.sun.javacard.jcfile.instructions.JcInstrFieldRef;
import com.sun.javacard.jcfile.instructions.JcInstrIncrement;
import com.sun.javacard.jcfile.instructions.JcInstrIntValue;
import com.sun.javacard.jcfile.instructions.JcInstrInterfaceRef;
import com.sun.javacard.jcfile.instructions.JcInstrLookupSwitch;
import com.sun.javacard.jcfile.instructions.JcInstrMethodRef;
import com.sun.javacard.jcfile.instructions.JcInstrNoOperands;
import com.sun.javacard.jcfile.instructions.JcInstrShortValue;
import com.sun.javacard.jcfile.instructions.JcInstrTableSwitch;
import com.sun.javacard.jcfile.instructions.JcInstrTypeClassRef;
import com.sun.javacard.jcfile.instructions.JcInstruction;

import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * This class writes out a jca file for the specified package.
 */

public class JcaWriter {

    /**
     * The package being written; its name also decides, through thisPackage, whether each class
     * reference is local or external.
     */
    private JcPackage jc_package;
    /**
     * Import token table taken from the package in the constructor; it supplies the token strings
     * printed for classes, methods and fields of other packages.
     */
    private JcImportTokenTable token_table; 
    private ExportFileManager export_file_manager;
    /**
     * Source of the package AID printed in the .aid line.
     */
    private PackageProfile package_profile;
    private AppletProfile[] applets_profile;

    /**
     * Output target shared by every writer method; it is null until write() assigns it, so no
     * private writer may run before write.
     */
    private PrintWriter pw;

    /**
     * Only stores references; nothing is read or printed until write is called.
     */
    public JcaWriter(JcPackage jc_package, ConversionProfile conversion_profile, 
                     ExportFileManager export_file_manager) {
        this.jc_package = jc_package;
        this.token_table = jc_package.getImportTokenTable();
        this.package_profile = conversion_profile.package_profile;
        this.applets_profile = conversion_profile.applets_profile;
        this.export_file_manager = export_file_manager;
    }

    /**
     * Entry point: prints a comment header with the tool version and the current time, then the
     * whole package at indent level zero; any exception from the section writers propagates to the
     * caller.
     */
    public void write(PrintWriter pw) throws Exception {

        this.pw = pw;
        // The header lines start with "//" so the listing stays a comment-prefixed text file
        // readable by the same syntax used for the body.
        pw.println("// converted by version " + ToolsVersion.getVersion(1));
        pw.println("// on " + new Date());
        pw.println();

        int tab_level = 0;
        writePackage(tab_level);
    }

    /*
     * Returns a string of (tab_level) (i.e., TAB keys)
     *              e.g., tab_level == 2, return "\t\t"
     */
    private String getIndent(int tab_level) {
        // Builds the prefix one tab per level, so level 0 yields the empty string and nested
        // sections add one tab each.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < tab_level; i++)
            sb.append("\t");
        return sb.toString();
    }

    /*
     * ".package" '{'
     *  ".aid" ... ;
     *  ".version" ... ;
     *  <imports spec>
     *  <applets spec>
     *  <constant pool>
     *  <classes spec>
     * '}'
     */
    private void writePackage(int tab_level) throws Exception {

        // write always passes level 0, so indent is empty here and the fixed "\t" in the .aid line
        // lines up with the indent-based .version line.
        String indent = getIndent(tab_level);

        // The package name is printed exactly as getPackageName returns it, followed by the
        // opening brace of the whole listing.
        pw.println(".package " + jc_package.getPackageName() + " {");

        // .aid
        byte[] aid = package_profile.aid;
        // The AID bytes are joined in hex with ':' separators by Strings.toHexString, the same
        // form used for import and applet AIDs below.
        pw.println("\t.aid " + Strings.toHexString(aid, ":") + ";");

        // .version
        pw.print(indent + "\t.version " 
                 + Integer.toString(jc_package.getPackageMajorVersion()));
        // Major and minor versions are joined with a dot, e.g. major 1 and minor 0 print ".version
        // 1.0;".
        pw.println("." + Integer.toString(jc_package.getPackageMinorVersion()) 
                   + ";");

        // import packages
        pw.println();
        // The sections are written in a fixed order (imports, applets, constant pool, classes),
        // each one indent level inside the package brace.
        writeImportPackages(tab_level+1);

        // applets
        writeApplets(tab_level+1);

        // constant pool
        writeConstantPool(tab_level+1);

        // classes (and interfaces)
        writeClasses(tab_level+1);

        // The closing brace ends the package block opened above; the flush pushes out any buffered
        // text before write returns.
        pw.println("}");
        pw.flush();
    }

    /*
     * ".imports" {
     *  e.g., <AID> <version> ; // <package_name> 
     * }
     */
    private void writeImportPackages(int tab_level) {

        // Import packages are listed in the order the token table holds them; an empty array means
        // no .imports block is written at all.
        PackageDefinition[] import_packages = token_table.getImportPackageInfos();
        if (import_packages.length == 0)
            return;

        String indent = getIndent(tab_level);
        pw.println(indent + ".imports {");

        for (int i = 0; i < import_packages.length; i++) {

            // AID
            String aid_string = Strings.toHexString(import_packages[i].getAID(), ":");

            // version
            String version_string = Integer.toString(import_packages[i].getPackageMajorVersion())
                + "." + Integer.toString(import_packages[i].getPackageMinorVersion());
            // Each entry is "AID major.minor;", e.g. version 1.2 gives "... 1.2;", followed on the
            // same line by the package name as a trailing comment.
            pw.print(indent + "\t" + aid_string + " " + version_string + ";");

            // package name
            pw.println("\t\t//" + import_packages[i].getPackageName());

        }

        pw.println(indent + "}");
        pw.println();

        pw.flush();
    }

    /*
     * <AID> <name> ;
     */
    private void writeApplets(int tab_level) {

        // Each applet line pairs the applet AID with its install class name; with no applets the
        // whole .applet block is skipped.
        JcAppletInfo[] applet_infos = jc_package.getAppletInfos();
        if (applet_infos.length == 0) {
            return;
        }

        String indent = getIndent(tab_level);
        pw.println(indent + ".applet {");

        for (int i = 0; i < applet_infos.length; i++) {
            String aid_string = Strings.toHexString(applet_infos[i].getAppletAID(), ":");
            // The install class name goes through Names.getClassName, the same conversion used for
            // in-package class names elsewhere in this writer.
            String install_class = Names.getClassName(applet_infos[i].getInstallClass());
            pw.println(indent + "\t" + aid_string + " " + install_class + ";");
        }

        pw.println(indent + "}");
        pw.println();

        pw.flush();
    }    

    /*
     * ".constantPool" ...
     */
    private void writeConstantPool(int tab_level) throws Exception {

        String indent = getIndent(tab_level);

        // Constants are written in array order, and the "// i" comment before each entry marks its
        // pool index, the number instructions print through getIndex.
        JcConstant[] constants = jc_package.getConstantPool().getConstants();
        if (constants.length == 0) 
            return;

        pw.println(indent + ".constantPool {");

        for (int i = 0; i < constants.length; i++) {

            JcConstant constant = constants[i];
            // A constant that is none of the three handled reference kinds still gets this index
            // line but no entry line.
            pw.println(indent + "\t// " + i);

            /*
              classRef   nat_token   ;  
            */
            if (constant instanceof JcConstantClassRef) {
                JcConstantClassRef class_ref = (JcConstantClassRef)constant;
                String class_name = class_ref.getClassName();
                pw.print(indent + "\tclassRef " + getClassRep(class_name) 
                         + ";");
                // Classes of this package print without a trailing comment; external ones get a
                // comment from Comment.getComment after the semicolon.
                if (thisPackage(class_name)) {  // this package
                    pw.println();
                } else {    // external package
                    pw.println(Comment.getComment(class_ref));
                }

                /*
                  virtualMethodRef  nat_token   ;
                  superMethodRef    nat_token   ;
                  staticMethodRef   nat_token   ;
                 */ 
            } else if (constant instanceof JcConstantMethodRef) {
                JcConstantMethodRef method_ref = (JcConstantMethodRef)constant;

                String tag;
                // The checks run virtual first, then super, and any other method reference falls
                // through to the static tag.
                if (constant instanceof JcConstantVirtualMethodRef) 
                    tag = new String("virtualMethodRef ");
                else if (constant instanceof JcConstantSuperMethodRef)
                    tag = new String("superMethodRef ");
                else 
                    tag = new String("staticMethodRef ");

                // For an in-package class this yields the class name, a slash, the method name and
                // its descriptor; for an external class it yields the method token string followed
                // by the descriptor.
                String method_rep = getMethodRep(method_ref.getClassName(), 
                                                 method_ref.getMethodName(),
                                                 method_ref.getDescriptor());

                pw.print(indent + "\t" + tag + method_rep + ";");
                if (thisPackage(method_ref.getClassName())) {
                    pw.println();
                } else {
                    pw.println(Comment.getComment(method_ref));
                }

                // Any external classes named in the method's signature get .descriptor lines,
                // nested two levels below the pool entries.
                writeMethodDescriptor(method_ref.getDescriptor(), tab_level+2);

            } else if (constant instanceof JcConstantFieldRef) {
                JcConstantFieldRef field_ref = (JcConstantFieldRef)constant;

                String tag;
                if (field_ref instanceof JcConstantInstanceFieldRef) 
                    tag = new String("instanceFieldRef ");
                else 
                    tag = new String("staticFieldRef ");

                // An in-package field prints as class name, slash and field name; an external
                // field prints only its token string from the token table.
                String field_rep = getFieldRep(field_ref.getClassName(), 
                                               field_ref.getFieldName(),
                                               field_ref.getDescriptor());
                // The field type is resolved before printing so it can precede the reference, e.g.
                // "staticFieldRef short A/f;".
                String field_des = getFieldDescriptorString(field_ref.getDescriptor());

                pw.print(indent + "\t" + tag + field_des + " " + field_rep + ";");
                if (thisPackage(field_ref.getClassName())) {
                    pw.println();
                } else {
                    pw.println(Comment.getComment(field_ref));
                }
            } 

        }

        pw.println(indent + "}");
        pw.println();

        pw.flush();
    }

    /*
     * ".class" ...
     * ".interface" ...
     */
    private void writeClasses(int tab_level) throws Exception {

        // Classes and interfaces are written in the order getClasses returns them; an empty
        // package adds nothing after the constant pool.
        JcClass[] jc_classes = jc_package.getClasses();
        if (jc_classes.length == 0)
            return;

        for (int i = 0; i < jc_classes.length; i++) {

            JcClass jc_class = jc_classes[i];

            // Interfaces get the reduced .interface layout; everything else goes through
            // writeClass.
            if (jc_class.isInterfaceType()) {
                writeInterface(jc_class, tab_level);
            } else {
                writeClass(jc_class, tab_level);
            }
        }
    }

    /*
     * ".interface" [access_flag] interface_name [token] {
     *       <spec>
     * }
     */
    private void writeInterface(JcClass jc_class, int tab_level) throws Exception {

        String indent = getIndent(tab_level);

        // Annotation types produce only a one-line comment with their name and no body, so no
        // fields or methods of an annotation are listed.
        if (jc_class.isAnnotation()) {

            String annotation_info_string = new String(
                "// .annotation " + Names.getClassName(jc_class.getClassName()));
            pw.println(indent + annotation_info_string);
            pw.println();
            pw.flush();
            return;

        }

        // access flag (without ACC_INTERFACE)
        String access_flags_string = Modifier.toString(jc_class.getAccessFlags() & (~Modifier.INTERFACE));
        // class token
        String token_string = getClassTokenString(jc_class.getAccessFlags(), 
                                                  jc_class.getClassToken());
        // class name
        pw.println(indent + ".interface " + access_flags_string + " " + 
                   Names.getClassName(jc_class.getClassName()) 
                   + token_string + " {");

        // A blank line separates the header from optional .shareable and .remote markers, each
        // also followed by a blank line.
        pw.println();

        // shareable
        if (jc_class.isShareableType()) {
            pw.println(indent + "\t" + ".shareable;");
            pw.println();
        }

        // remote
        if (jc_class.isRemote()) {
            pw.println(indent + "\t" + ".remote;");
            pw.println();
        }

        // superinterfaces
        writeSuperInterfaces(jc_class, tab_level+1);

        // field table
        writeFields(jc_class, tab_level+1);

        // method table
        writeMethods(jc_class, tab_level+1);

        pw.println(indent + "}");
        pw.println();

        pw.flush();
    }

    /*
     * ".class" [access_flag] class_name [token] [extends] {
     *          ...
     * }
     */
    private void writeClass(JcClass jc_class, int tab_level) throws Exception {

        String indent = getIndent(tab_level);

        // access flag
        String access_flags_string = Modifier.toString(jc_class.getAccessFlags());
        // class token
        String token_string = getClassTokenString(jc_class.getAccessFlags(), 
                                                  jc_class.getClassToken());

        // class name
        pw.print(indent + ".class " + access_flags_string + " " + 
                 Names.getClassName(jc_class.getClassName())
                 + token_string + " ");

        // extends 
        String super_class;
        // A class with no superclass name gets only an opening brace, with no extends clause.
        if ((super_class = jc_class.getSuperClassName()) != null) {
            // getClassRep resolves the superclass to its simple form or token and throws
            // ConverterInternalError if an external class has no token entry.
            String class_rep = getClassRep(super_class);
            pw.print("extends " + class_rep + " {");
            if (thisPackage(super_class)) {
                pw.println();
            } else {
                // For an external superclass the comment carries the full "extends" name, since
                // the printed form is only a token.
                pw.println(Comment.getComment("extends " + super_class));
            }
        } else {
            pw.println("{");
        }

        pw.println();

        // shareable
        if (jc_class.isShareableType()) {
            pw.println(indent + "\t" + ".shareable;");
            pw.println();
        }

        // remote
        if (jc_class.isRemote()) {
            pw.println(indent + "\t" + ".remote;");
            pw.println();
        }

        // field table
        writeFields(jc_class, tab_level+1);

        // method table
        writeMethodTables(jc_class, tab_level+1);

        // implemented interface table
        writeImplementedInterfaceInfos(jc_class, tab_level+1);

        // implemented remote interface table
        if (jc_class.isRemote() && (!jc_class.isInterfaceType())) {
            writeImplementedRemoteInterfaceInfos(jc_class, tab_level+1);
        }     

        // Method bodies close the class block, so every table above precedes the code in the
        // listing.
        writeMethods(jc_class, tab_level+1);

        pw.println(indent + "}");
        pw.println();

        pw.flush();
    }    

    /*
     * ".superInterfaces" "{"
     * e.g., interface_name
     * "}"
     */
    private void writeSuperInterfaces(JcClass jc_class, int tab_level) throws Exception {

        String indent = getIndent(tab_level);
        // Superinterfaces print in array order, each as a class reference ending in a semicolon;
        // external ones get a comment with the full name.
        String[] super_interfaces = jc_class.getSuperInterfaces();

        // An interface with no superinterfaces gets no .superInterfaces block.
        if (super_interfaces.length == 0)
            return;

        pw.println(indent + ".superInterfaces {");

        for (int i = 0; i < super_interfaces.length; i++) {

            String super_interface = super_interfaces[i];
            String class_rep = getClassRep(super_interface);
            pw.print(indent + "\t" + class_rep + ";");
            if (thisPackage(super_interface)) {   // this package
                pw.println();
            } else {    // external package
                pw.println(Comment.getComment(super_interface));
            }

        }

        pw.println(indent + "}");
        pw.println();

        pw.flush();

    }

    /*
     *  ".implementedInterfaceInfoTable {"
     *   e.g., ".interface <interface_name> <ref_token> {"
     *             <method_index>
     *             ...
     *         "}"
     * "}"
     */
    private void writeImplementedInterfaceInfos(JcClass jc_class, int tab_level) 
        throws Exception {

        // Each info pairs an interface with a list of its methods and a parallel array of indexes;
        // indexes[j] belongs to interface_methods[j].
        JcImplementedInterfaceInfo[] impl_interface_infos = jc_class.getImplementedInterfaceInfos();

        if (impl_interface_infos.length == 0)
            return;

        String indent = getIndent(tab_level);
        pw.println(indent + ".implementedInterfaceInfoTable { ");

        for (int i = 0; i < impl_interface_infos.length; i++) {

            // interface
            JcImplementedInterfaceInfo impl_interface_info = impl_interface_infos[i];
            // The interface itself is printed like any class reference: its simple form in this
            // package, its token string otherwise.
            String class_rep = getClassRep(impl_interface_info.getInterfaceName());   // class_token
            pw.print(indent + "\t" + ".interface " + class_rep + " { ");
            if (thisPackage(impl_interface_info.getInterfaceName())) {
                pw.println();
            } else {
                pw.println(Comment.getComment(impl_interface_info.getInterfaceName()));
            }

            // interface method infos
            MethodDefinition[] interface_methods = impl_interface_info.getInterfaceMethods();
            int[] indexes = impl_interface_info.getMethodTableIndexes();

            for (int j = 0; j < interface_methods.length; j++) {

                // Only the number is written as data; the method it refers to appears only in the
                // trailing comment.
                pw.print(indent + "\t\t" + indexes[j] + ";");
                pw.println(Comment.getComment(interface_methods[j]));

            }

            pw.println(indent + "\t" + "}");
            pw.println();
        }

        // This closing brace is followed by a blank line but no flush; the flush at the end of
        // writeClass covers it.
        pw.println(indent + "}");
        pw.println();
    }

    /*
     *  ".implementedRemoteInterfaceInfoTable {"
     *   e.g., ".interface <interface_name> <ref_token> {"
     *             <method_name><descriptor> <method_index>
     *             ...
     *         "}"
     * "}"
     */
    private void writeImplementedRemoteInterfaceInfos(JcClass jc_class, int tab_level) 
        throws Exception {

        // Same layout as writeImplementedInterfaceInfos, except each line also carries the method
        // name and descriptor.
        JcImplementedInterfaceInfo[] impl_interface_infos = 
		jc_class.getImplementedRemoteInterfaceInfos();

        if (impl_interface_infos.length == 0)
            return;

        String indent = getIndent(tab_level);
        pw.println(indent + ".implementedRemoteInterfaceInfoTable { ");

        for (int i = 0; i < impl_interface_infos.length; i++) {

            // interface
            JcImplementedInterfaceInfo impl_interface_info = impl_interface_infos[i];
	    // Null entries in the remote info array are skipped, writing nothing for them, while the
	    // loop continues with the next entry.
	    if (impl_interface_info != null) {
            	String class_rep = getClassRep(impl_interface_info.getInterfaceName());   // class_token
            	pw.print(indent + "\t" + ".interface " + class_rep + " { ");
            	if (thisPackage(impl_interface_info.getInterfaceName())) {
            	    pw.println();
            	} else {
            	    pw.println(Comment.getComment(impl_interface_info.getInterfaceName()));
            	}

            	// interface method infos
            	MethodDefinition[] interface_methods = impl_interface_info.getInterfaceMethods();
            	int[] indexes = impl_interface_info.getMethodTableIndexes();

            	for (int j = 0; j < interface_methods.length; j++) {

            	    // Each line is name, descriptor, a space and the index, e.g. "foo()V 2;",
            	    // followed by a comment for the same method.
            	    pw.print(indent + "\t\t" + interface_methods[j].getMethodName() +
			    interface_methods[j].getMethodDescriptor() + " " + indexes[j] + ";");
            	    pw.println(Comment.getComment(interface_methods[j]));

               	}

            	pw.println(indent + "\t" + "}");
            	pw.println();
            }
        }

        pw.println(indent + "}");
        pw.println();
    }

    /*
     * ".fields" "{"
     * e.g., [access_flag] [type] identifier = [init_value]
     *       [access_flag] [type] identifier = [init_value]
     * "}"
     */
    private void writeFields(JcClass jc_class, int tab_level) {
        String indent = getIndent(tab_level);
        // Fields print in array order, one per line; a class without fields gets no .fields block.
        JcField[] fields = jc_class.getFields();
        if (fields.length == 0)
            return;

        pw.println(indent + ".fields {");

        for (int i = 0; i < fields.length; i++) {
            JcField field = fields[i];
            int access_flags = field.getAccessFlags();
            // access flags
            String access_flags_string = Modifier.toString(access_flags);
            // token
            String token_string = getFieldTokenString(access_flags,
                                                      field.getFieldDescriptor(),
                                                      field.getFieldToken());
            // The type is written as a word such as "short" or "byte[]", or as a class name or
            // token for reference types.
            String descriptor_string = getFieldDescriptorString(field.getFieldDescriptor());

            // print access flag, descriptor, name and token
            pw.print(indent + "\t" + access_flags_string + " "
                     + descriptor_string + " "
                     + prepare(field.getFieldName()) + token_string);
            // print initial value
            int[] values = field.getValue();
            // A null value array means no recorded initial value; a non-null one selects among the
            // three cases below by descriptor.
            if (values != null) {
                // A field declared as Object with values is printed as an array whose element type
                // comes from getAtype: 4 boolean, 8 byte, 9 short, 10 int.
                if (field.getFieldDescriptor().equals("Ljava/lang/Object;")) {
                    // OK. It's an array: printing atype
                    int atype = field.getAtype();
                    String datatype = null;
                    switch (atype) {
                    case 4: datatype = "boolean[]"; break;
                    case 8: datatype = "byte[]";    break;
                    case 9: datatype = "short[]";   break;
                    case 10: datatype = "int[]";    break;
                    }
                    // When atype is zero or negative no initializer is printed, even though values
                    // exist.
                    if (atype > 0) {
                        pw.print(" = " + datatype + " {");
                        if (values.length > 0) {
                            pw.print(values[0]);
                            for (int j = 1; j < values.length; j++)
                                pw.print("," + values[j]);
                        }
                        pw.print("}");
                    }
                } 
                else if (DataType.isArrayType(field.getFieldDescriptor())) 
                {
                    // Array values print as a comma-separated list with no spaces, e.g. values 1,
                    // 2, 3 give " = {1,2,3}", and an empty array gives " = {}".
                    if (values.length == 0) {
                        pw.print(" = {}");
                    }
                    else {
                        pw.print(" = {");
                        pw.print(values[0]);
                        for (int j = 1; j < values.length; j++)
                            pw.print("," + values[j]);
                        pw.print("}");
                    }
                } 
                else {  // primitive type
                    // A primitive initializer is printed only when exactly one value is present;
                    // any other count prints no initializer.
                    if (values.length == 1)
                        pw.print(" = " + values[0]);
                }
            }
            else {
                // Fields lacking a recorded value that are not both static and final get no
                // initializer at all.
                if (field.isStatic() && field.isFinal()) {
                    // static final fields without a recorded value
                    // are written with an initial value of 0
                    pw.print(" = 0 "); 
                }
            }
            // The raw descriptor follows as a trailing comment, e.g. "// S" for a short field, so
            // the original type stays visible beside the token.
            pw.println(";" + "\t\t// " + field.getFieldDescriptor());
        }
        pw.println(indent + "}");
        pw.println();
        pw.flush();
    }


    /*
     * ".publicMethodTable" base "{"
     * e.g.,  method_name  descriptor;
     *        ...
     * "}"
     * ".packageMethodTable" base "{"
     * e.g.,  method_name  descriptor;
     *        ...
     * "}"
     */
    private void writeMethodTables(JcClass jc_class, int tab_level) {

        String indent = getIndent(tab_level);

        // public method table
        JcMethodTable pub_method_table = jc_class.getPublicMethodTable();
        // Each table prints its base and then one "name+descriptor;" line per method in table
        // order; the blocks are written even when a table holds no methods.
        MethodDefinition[] pub_methods = pub_method_table.getMethods();
        int pub_table_base = pub_method_table.getMethodTableBase();

        pw.println(indent + ".publicMethodTable " 
                   + Integer.toString(pub_table_base) + " {");
        for (int i = 0; i < pub_methods.length; i++) {
            // Public table lines pass through prepare, which escapes non-ASCII characters in the
            // name and descriptor; package table lines are printed unchanged.
            pw.println(prepare(indent + "\t" +
                       pub_methods[i].getMethodName() + 
                       pub_methods[i].getMethodDescriptor() + ";")
                       );
        }
        pw.println(indent + "}");
        pw.println();

        // package method table
        JcMethodTable pac_method_table = jc_class.getPackageMethodTable();
        // The package method table follows the public one, with its own base value.
        MethodDefinition[] pac_methods = pac_method_table.getMethods();
        int pac_table_base = pac_method_table.getMethodTableBase();

        pw.println(indent + ".packageMethodTable " 
                   + Integer.toString(pac_table_base) + " {");
        for (int i = 0; i < pac_methods.length; i++) {
            pw.println(indent + "\t" +
                       pac_methods[i].getMethodName() + 
                       pac_methods[i].getMethodDescriptor() + ";" 
                       );
        }
        pw.println(indent + "}");
        pw.println();

        pw.flush();
    }

    // method
    private void writeMethods(JcClass jc_class, int tab_level) {

        String indent = getIndent(tab_level);

        // For interfaces the methods are taken from the public method table instead of getMethods.
        MethodDefinition[] methods = jc_class.getMethods();
        if (jc_class.isInterfaceType()) {
            methods = jc_class.getPublicMethodTable().getMethods();
        }

        // With no methods nothing is written and no flush happens here.
        if (methods.length == 0)
            return;

        for (int i = 0; i < methods.length; i++) {
            MethodDefinition method = methods[i];
            int access_flags = method.getAccessFlags();
            String access_flags_string = Modifier.toString(access_flags);

            // A remote method gets ".remote" added after its access modifiers, inside the same
            // .method header.
            if (method.isRemote()) {
                access_flags_string = access_flags_string + " .remote ";
            }
            // getMethodTokenString decides from name and flags whether a token follows the
            // descriptor.
            String token_string = getMethodTokenString(method.getMethodName(), 
                                                       method.getAccessFlags(),
                                                       method.getMethodToken());

            pw.println(prepare(indent + ".method " + access_flags_string + " "
                       + method.getMethodName()
                       + method.getMethodDescriptor()
                       + token_string
                       + " {"));

            // if native or abstract, write only the method descriptor references
            if (Modifier.isNative(access_flags)|| Modifier.isAbstract(access_flags)) {
                writeMethodDescriptor(method.getMethodDescriptor(), tab_level+1);
            } else {
                // Every other method must be a JcMethod to supply stack size, locals and code;
                // another MethodDefinition type would fail this cast.
                JcMethod jc_method = (JcMethod)method;
                // .stack
                pw.println(indent + "\t" + ".stack "
                           + Integer.toString(jc_method.getMaxStack()) + ";");
                // .locals
                pw.println(indent + "\t" + ".locals "
                           + Integer.toString(jc_method.getMaxLocals()) + ";");
                pw.println();
                // Body order is stack size, locals, descriptor references, instructions, then
                // exception table, each nested one level inside the method block.
                writeMethodDescriptor(jc_method.getMethodDescriptor(), tab_level+1);
                writeInstructions(jc_method, tab_level+1);
                writeExceptionTable(jc_method, tab_level+1);
            }
            pw.println(indent + "}");
            pw.println();
        }

        pw.flush();
    }

    // write references to method descriptors
    // may be several references
    private void writeMethodDescriptor(String method_desc, int tab_level) 
    {

        // get array of parameter descriptors of method
        String[] param_descs = MethodDescriptor.getParamDescriptors(method_desc);

        // summarize external references in method descriptor
        int num = 0;
        // One slot per parameter plus one for the return type is enough, since each can name at
        // most one class; num counts the filled slots.
        String[] ext_classes = new String[param_descs.length + 1];
        for (int i = 0; i < param_descs.length; i++) {
            // A null result means the descriptor names no class (a primitive), so nothing is
            // recorded; classes in this package are also left out.
            String ref_class = Names.getClassNameFromDescriptor(param_descs[i]);
            if (ref_class != null && !thisPackage(ref_class))     // class reference
                ext_classes[num++] = ref_class;
        }
        // The return type is checked the same way and lands after the parameters, so the
        // .descriptor lines follow signature order.
        String return_desc = MethodDescriptor.getReturnDescriptor(method_desc);
        String ref_class = Names.getClassNameFromDescriptor(return_desc);
        if (ref_class != null && !thisPackage(ref_class))   // class reference
            ext_classes[num++] = ref_class;

        // write references to external classes
        if (num == 0)
            return;

        String indent = getIndent(tab_level);

        // Repeated external classes are not merged, so a class used twice in the signature gets
        // two identical lines.
        for (int i = 0; i < num; i++) {
            JcImportTokenTableEntry class_entry = 
                token_table.getClassEntry(ext_classes[i]);
            // Each line is ".descriptor", then "L" + class name + ";", then the class token
            // string, separated by tabs.
            pw.println(indent + ".descriptor\t" +
                       "L" + ext_classes[i] + ";" + "\t" +
                       class_entry.getTokenString() + ";"
                       );
        }
        pw.println();
    }

    /*
     * instruction: label opcode operands
     *     where label ::= "L" + label_num + ":"
     *           opcode ::= opcode of instruction
     *           operands ::= operands of instruction
     */
    private void writeInstructions(JcMethod method, int tab_level) {

        String indent = getIndent(tab_level);

        // Instructions form a linked list starting at getCode and following getNextInstr until
        // null; a method with no code prints nothing here.
        JcInstruction jc_instr = method.getCode();
        while (jc_instr != null) {
            // L<label_num>: mnemonic
            String label_string;
            // A label of -1 marks an instruction that is not a jump target; two tabs keep the
            // opcode column aligned with labelled lines.
            if (jc_instr.getLabel() == -1)
                label_string = new String("\t\t");
            else
                label_string = new String("\t" + "L" + jc_instr.getLabel() + ":" + "\t");

            String opcode_string  = JcByteCode.getMnemonic(jc_instr.getOpcode());
            String prefix_string = indent + label_string + opcode_string + " ";

            // The first matching instanceof test decides the operand format, so an instruction
            // class placed after a class it extends would never reach its own branch.
            if (jc_instr instanceof JcInstrNoOperands) {
                // OPCODE;
                pw.println(indent + label_string + opcode_string + ";");

            } else if (jc_instr instanceof JcInstrBranch) {
                JcInstrBranch instr = (JcInstrBranch)jc_instr;
                // Branch targets are printed as labels, e.g. target 12 becomes "L12;".
                pw.println(prefix_string + "L" + instr.getBranchLabel() + ";");

            } else if (jc_instr instanceof JcInstrByteIndex) {
                pw.println(prefix_string + ((JcInstrByteIndex)jc_instr).getIndex() + ";");

            } else if (jc_instr instanceof JcInstrByteValue) {
                pw.println(prefix_string + ((JcInstrByteValue)jc_instr).getValue() + ";");

            } else if (jc_instr instanceof JcInstrInterfaceRef) {

                JcInstrInterfaceRef instr = (JcInstrInterfaceRef)jc_instr;
                JcConstantClassRef class_ref = instr.getClassRef();
                int nargs = instr.getNargs();

                int method_token = instr.getMethodToken();
                // Operands are argument count, the constant-pool index of the interface class and
                // the method token, in that order.
                pw.println(prefix_string + nargs + " " + class_ref.getIndex() + " " 
                           + method_token + ";" + Comment.getComment(class_ref));

            } else if (jc_instr instanceof JcInstrTypeClassRef) {
                JcInstrTypeClassRef instr = (JcInstrTypeClassRef)jc_instr;
                JcConstantClassRef class_ref = instr.getClassRef();
                // With no class reference the atype is followed by 0 in place of a pool index; the
                // comment still receives the atype and the null reference.
                if (class_ref == null) {
                    pw.println(prefix_string + instr.getAtype() + " " +  0
                             + ";" + Comment.getComment(instr.getAtype(), class_ref));
                } else {
                    pw.println(prefix_string + instr.getAtype() + " " 
                             + class_ref.getIndex() + ";" + Comment.getComment(instr.getAtype(), class_ref));
                }

            } else if (jc_instr instanceof JcInstrClassRef) {
                JcInstrClassRef instr = (JcInstrClassRef)jc_instr;
                JcConstantClassRef class_ref = instr.getClassRef();
                // Only the pool index is printed as the operand; the readable class name goes into
                // the trailing comment.
                pw.println(prefix_string + class_ref.getIndex() + ";" + Comment.getComment(class_ref));
            
            } else if (jc_instr instanceof JcInstrFieldRef) {
                JcInstrFieldRef instr = (JcInstrFieldRef)jc_instr;
                JcConstantFieldRef field_ref = instr.getFieldRef();
                // As with classes, field instructions print the pool index of their field
                // reference plus a comment naming the field.
                pw.println(prefix_string + field_ref.getIndex() + ";" + Comment.getComment(field_ref));

            } else if (jc_instr instanceof JcInstrIntValue) {
                pw.println(prefix_string + ((JcInstrIntValue)jc_instr).getValue() + ";");

            } else if (jc_instr instanceof JcInstrLookupSwitch) {
                JcInstrLookupSwitch instr = (JcInstrLookupSwitch)jc_instr;
                int[] match_values = instr.getMatchValues();
                int[] match_labels = instr.getMatchLabels();

                // The operands are the default label, the pair count, then each match value with
                // its label, e.g. default 7 and pairs (1,3),(5,4) print "L7 2 1 L3 5 L4;".
                pw.print(prefix_string + "L" + instr.getDefaultLabel() + " " 
                         + instr.getNumMatchPairs());
                for (int i = 0; i < match_values.length; i++) {
                    pw.print(" " + match_values[i] + " " + "L" + match_labels[i]);
                }
                pw.println(";");

            } else if (jc_instr instanceof JcInstrMethodRef) {
                JcInstrMethodRef instr = (JcInstrMethodRef)jc_instr;
                JcConstantMethodRef method_ref = instr.getMethodRef();
                // Method instructions print the pool index of the method reference, the same index
                // shown by the "// i" comments in the constant pool.
                pw.println(prefix_string + method_ref.getIndex() 
                           + ";" + Comment.getComment(method_ref));

            } else if (jc_instr instanceof JcInstrShortValue) {
                pw.println(prefix_string + ((JcInstrShortValue)jc_instr).getValue() + ";");

            } else if (jc_instr instanceof JcInstrTableSwitch) {
                // The operands are the default label, the low and high bounds, then one label per
                // branch, e.g. low 0 and high 2 with three labels.
                JcInstrTableSwitch instr = (JcInstrTableSwitch)jc_instr;
                pw.print(prefix_string + "L" + instr.getDefaultLabel() + " ");
                pw.print(instr.getLowValue() + " " + instr.getHighValue());
                int[] branch_labels = instr.getBranchLabels();
                for (int i = 0; i < branch_labels.length; i++) {
                    pw.print(" L" + branch_labels[i]);
                }
                pw.println(";");

            } else if (jc_instr instanceof JcInstrIncrement) {
                JcInstrIncrement instr = (JcInstrIncrement)jc_instr;
                // Increment instructions print the local variable index followed by the constant
                // added to it.
                pw.println(prefix_string + instr.getIndex() 
                           + " " + instr.getConstant() + ";");
            } else 
                throw new ConverterInternalError();

            // Advancing at the end keeps exactly one output line per instruction in list order.
            jc_instr = jc_instr.getNextInstr();
        }
    }

    /*
     * ".exceptionTable" {
     * e.g.,  start_block  end_block  handler_block  catch_type_index ;
     *        ...
     * }
     */
    private void writeExceptionTable(JcMethod method, int tab_level) {

        // A method without handlers gets no .exceptionTable block.
        JcException[] exceptions = method.getExceptions();
        if (exceptions.length == 0)
            return;

        String indent = getIndent(tab_level);
        pw.println(indent + ".exceptionTable {");
        pw.println(indent + "\t" + "// start_block end_block handler_block catch_type_index");
        for (int i = 0; i < exceptions.length; i++) {
            int start_block = exceptions[i].getStartBlock();
            int end_block = exceptions[i].getEndBlock();
            int handler_block = exceptions[i].getHandlerBlock();
            // The catch-type class reference's constant-pool index is written, not a name. A
            // handler that catches any exception (finally) has no reference and writes 0.
            int catch_type_index = (exceptions[i].getCatchTypeClassRef() == null) ? 0
                                   : exceptions[i].getCatchTypeClassRef().getIndex();
            // Block numbers are printed as labels, e.g. start 2, end 5, handler 6 and pool index 3
            // give "L2 L5 L6 3;".
            pw.println(indent + "\t" 
                       + "L" + start_block + " L" + end_block 
                       + " L" + handler_block + " " + catch_type_index + ";");
        }

        // The table closes without a trailing blank line; writeMethods prints the method's closing
        // brace right after it.
        pw.println(indent + "}");
    }


    // get reference to class or its token
    private String getClassRep(String class_name) throws Exception {

        // class in this package 
        if (thisPackage(class_name))
            return Names.getClassName(class_name);

        // class in other package
        export_file_manager.getClass(class_name);
        JcImportTokenTableEntry class_entry = token_table.getClassEntry(class_name);
        // An external class without a token table entry cannot be printed as a token, so the
        // listing stops with ConverterInternalError.
        if (class_entry == null) {
            // NOTE: this is converter's problem
            throw new ConverterInternalError();
        }
        return class_entry.getTokenString();
    }

    // get reference to method or its token
    private String getMethodRep(String class_name, String method_name, String descriptor) {

        // this Package
        if (thisPackage(class_name)) {
            // The local form is class name, slash, method name and full descriptor, e.g. name foo
            // and descriptor (S)V end in "/foo(S)V".
            return new String(Names.getClassName(class_name) + "/" + method_name + descriptor);
        }

        // Other Package
        JcImportTokenTableEntry method_entry = token_table.getMethodEntry(class_name, method_name, descriptor);
        // The external lookup needs class, name and descriptor together; a missing entry raises
        // ConverterInternalError.
        if (method_entry == null) {
            // NOTE: this is converter's problem
            throw new ConverterInternalError();         
        }

        // The descriptor is kept after the token so the reader of the listing still sees the
        // signature.
        return method_entry.getTokenString() + descriptor;
    }

    // get reference to field or its token
    private String getFieldRep(String class_name, String field_name, String descriptor) {

        // this Package
        if (thisPackage(class_name))
            return new String(Names.getClassName(class_name) + "/" + field_name);

        // Other Package
        JcImportTokenTableEntry field_entry = 
            token_table.getFieldEntry(class_name, field_name);
        // External fields are looked up by class and field name only, and a missing entry is
        // treated as an internal error.
        if (field_entry == null) {
            // NOTE: this is converter's problem
            throw new ConverterInternalError();         
        }
        return field_entry.getTokenString();
    }

    /**
     * Only public types carry a token: e.g. public flags with token 4 give " 4", anything else
     * gives an empty string; the leading space separates it from the name.
     */
    private String getClassTokenString(int access_flags, int token) {

        if (Modifier.isPublic(access_flags)) {
            return new String(" " + Integer.toString(token));
        } else {
            // non public class, should not have token
            return new String("");
        }

    }

    /**
     * Static public or protected fields get a token unless they are final and primitive, e.g.
     * public static final short gets none but public static final byte[] does; static package or
     * private fields get none, and every instance field gets one.
     */
    private String getFieldTokenString(
       int access_flags, String descriptor, int token) {

        if (Modifier.isStatic(access_flags)) {
            if (Modifier.isPublic(access_flags) 
                || Modifier.isProtected(access_flags)) 
            {
                if (Modifier.isFinal(access_flags) 
                    && (!descriptor.startsWith("[")
                        && !descriptor.startsWith("L"))
                    ) 
                {
                    // of primitive types
                    return new String("");
                } 
                else {
                    return new String(" " + Integer.toString(token));
                }
            } else {
                // Package and Private
                return new String("");
            }

        } else {

            // instance field
            return new String(" " + Integer.toString(token));
        }
    }

    /**
     * Constructors and static methods get a token only when public or protected; other instance
     * methods get one unless private, so package-private virtual methods keep theirs.
     */
    private String getMethodTokenString(String method_name, int access_flags, int token) 
    {
       
        if (method_name.equals("<init>")) {
            // <init>
            if (Modifier.isPublic(access_flags) 
                || Modifier.isProtected(access_flags)) 
            {
                // public or protected <init>
                return new String(" " + Integer.toString(token));
            } else {
                // Package or Private <init>
                return new String("");
            }

        } else if (Modifier.isStatic(access_flags)) {
            // static method

            if (Modifier.isPublic(access_flags) 
                || Modifier.isProtected(access_flags)) 
            {
                // Public or Protected
                return new String(" " + Integer.toString(token));
            } else {
                // Package or Private
                return new String("");
            }
        } else {
            // non static method
            if (Modifier.isPrivate(access_flags)) {
                // private method
                return new String("");
            } else {
                // public or protected or package method
                return new String(" " + Integer.toString(token));
            }
        }
    }

    /**
     * A class belongs to this package only when its package name, as Names.getPackageName derives
     * it, equals the package name exactly.
     */
    private boolean thisPackage(String class_name) {

        String package_name = Names.getPackageName(class_name);

        if (jc_package.getPackageName().equals(package_name)) {
            return true;
        } else {
            return false;
        }
    }

    private String getFieldDescriptorString(String descriptor) {
        // DataType.getType returns 1 for byte or boolean, 2 for short, 3 for int and 10 for
        // references; any other code raises ConverterInternalError.
        int type = DataType.getType(descriptor);
        switch (type) {
        case 1: // byte or boolean
            if(DataType.isBooleanType(descriptor))
                return "boolean";
            else
                return "byte";
        case 2: // short
            return "short";
        case 3: // int
            return "int";
        case 10: // reference
            // One-dimensional primitive arrays map directly to fixed names without a token lookup.
            if (descriptor.equals("[B"))
                return "byte[]";
            else if (descriptor.equals("[Z"))
    			return "boolean[]";
            else if (descriptor.equals("[S"))
                return "short[]";
            else if (descriptor.equals("[I"))
                return "int[]";

            boolean is_array = false;

            // A reference array loses its leading '[' and is flagged, so "[Lcom/a/B;" continues as
            // "Lcom/a/B;" and later gets "[]" appended.
            if (descriptor.startsWith("[")) {
                is_array = true;
                descriptor = descriptor.substring(1);
            }

            // Dropping the leading 'L' and trailing ';' leaves the slash-separated class name,
            // e.g. "com/a/B".
            String class_name = descriptor.substring(1, descriptor.length()-1);
            String descriptor_string;
            if (thisPackage(class_name)) {
                descriptor_string = Names.getClassName(class_name);
            } else {
                // External classes use their token string, and a missing entry stops the listing
                // with ConverterInternalError.
                JcImportTokenTableEntry class_entry = token_table.getClassEntry(class_name);
                if (class_entry == null) {
                    // NOTE: this is converter's problem
                    throw new ConverterInternalError();         
                }
                descriptor_string = class_entry.getTokenString();
            }

            if (is_array) 
                return descriptor_string + "[]";
            else 
                return descriptor_string;

        default:
            throw new ConverterInternalError();
        }
    }

    // escapes non-ASCII characters as \\uXXXX
    public static String prepare(String input) {
        StringBuffer res = new StringBuffer("");

        for (int charOff = 0; charOff < input.length(); charOff++) {
            if (input.charAt(charOff) < 128) {
                res.append(input.charAt(charOff));
            } else {
                res.append('\\');
                res.append('u');
                // The four nibbles are taken from the highest to the lowest, so the digits read in
                // normal hex order.
                res.append(toHex((input.charAt(charOff) >> 12) & 0xf));
                res.append(toHex((input.charAt(charOff) >> 8)  & 0xf));
                res.append(toHex((input.charAt(charOff) >> 4)  & 0xf));
                res.append(toHex((input.charAt(charOff) >> 0)  & 0xf));
            }
        }

        return res.toString();
    }

    /**
     * The mask keeps the index within 0 to 15, the bounds of the hexDigit table.
     */
    private static char toHex(int nibble) {
        return hexDigit[(nibble & 0xF)];
    }

    //=========================================================================
    //   Variables
    //=========================================================================
    private static char[] hexDigit = {
                                      '0', '1', '2', '3', '4', '5', '6', '7',
                                      '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
                                      };

}
