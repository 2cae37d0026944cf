package com.sun.javacard.jcasm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A class to represent a Java package.
 */

public class JCPackage {
    protected String inputSpec;
    protected PackageIdentifier packageIdentifier;
    protected String name;
    protected int line;
    protected Vector importVector;
    protected Vector appletVector;
    protected ConstantPool constantPool;
    protected SortableVector classVector;
    public Hashtable symbolTable;
    protected boolean usesIntegers;
    protected Hashtable descriptorTable;

    protected SignaturePool sigPool;

    protected boolean createdFrom22; // was converted from 2.2

    public int packageStartAddress;

    public int packageEndAddress;

    /**
     * @param name a <tt>String</tt> value representing the name of package.
     * @param packageId a <tt>PackageIdentifier</tt> value used to denote
     * the major and minor version as well as the package AID.
     */

    public JCPackage(String name, PackageIdentifier packageId, int line) {
	Assert.PreCondition(name != null, "name != null");
	Assert.PreCondition(packageId != null, "packageId != null");
	this.name = name;
	packageIdentifier = packageId;
	this.line = line;
	classVector = new SortableVector();
	importVector = new Vector();
	appletVector = new Vector();
	constantPool = new ConstantPool(this);
	symbolTable = new Hashtable();
	descriptorTable = new Hashtable();
	sigPool = new SignaturePool(this);
    }

    /**
     * Returns name of this package
     * @return String containing the name
     */
    public String getName() {
	return name;
    }

    /**
     * Returns package identifier (version and AID) for this package
     * @return package identifier for this package
     */
    public PackageIdentifier getIdentifier() {
	return packageIdentifier;
    }

    /**
     * Returns package identifier described by the specified <tt>token</tt>
     * @param token int value of the token by which the package is described
     * in the importVector.
     * @return package identifier corresponding to the specified <tt>token</tt>
     */
    public PackageIdentifier getIdentifier(int token) {
	// Import tokens are positions in importVector, in the order the imports were added. Tokens
	// past the end give null.
	Assert.PreCondition(token >= 0, "token >= 0");
	if (token >= importVector.size()) {
	    return null;
	} else {
	    return (PackageIdentifier) importVector.elementAt(token);
	}
    }

    /**
     * Returns -1 when p is not imported. Matching uses equals, and the first match wins.
     */
    public int getPackageToken(PackageIdentifier p) {
	int size = importVector.size();
	for (int i = 0; i < size; i++) {
	    PackageIdentifier match = (PackageIdentifier) importVector.elementAt(i);
	    if (p.equals(match)) {
	        return i;
	    }
	}
	return -1;
    }

    /**
     * Return true if the package uses integers. This method can be called reliably
     * only after assembly.
     * @return true if the package uses integers, else false.
     */
    public boolean usesIntegers() {
	return usesIntegers;
    }

    public boolean hasRemote() {
	for (int i = 0; i < classVector.size(); i++) {
	    JCClass classInfo = (JCClass)((JCClass)classVector.elementAt(i));
	    if (classInfo.isRemote()) {
	        return true;
            }
	}
	return false;
    }

    /**
     * The flag is sticky: once true, later calls never clear it.
     */
    protected void usesIntegers(boolean value) {
	if (!usesIntegers) {
	    usesIntegers = value;
	}
    }

    /**
     * Returns an enumeration of entries that comprise the constant pool for
     * this package.
     * @return An enumeration of entries (i.e. <tt>Info</tt> objects) that
     * comprise the constant pool for this package.
     */
    public Enumeration constantPoolElements() {
	return constantPool.elements();
    }

    /**
     * Returns the constant pool for this package.
     * @return Constant pool for this package.
     */

    public ConstantPool getConstantPool() {
	return constantPool;
    }
    
    /**
     * Returns constant pool entry at specified index
     * @param i Index of the constant pool entry.
     * @return Info object
     */  

    public Info getConstantPoolEntry(int i) {
	return constantPool.getConstantPoolEntry(i);
    }

    /**
     * Add a specified <tt>Info</tt> object to the constant pool.
     * @param info <tt>Info</tt> object.
     */  
    public void addConstantPoolEntry(Info info) {
	constantPool.addConstantPoolEntry(info);
    }

    /**
     * This method adds an applet to the appletVector.
     * @param applet
     */  
    protected void addApplet(AppletDeclarator applet) {
        appletVector.addElement(applet);
    }

    /**
     * Returns no. of applets defined in this package
     * @return count of number of applets defined in this package.
     */
    public int appletCount() {
	return appletVector.size();
    }

    /**
     * Returns an enumeration of applets defined in this package.
     * @return An enumeration of applets.
     */
    public Enumeration appletElements() {
	return appletVector.elements();
    }

    /**
     * Add an import.
     * @param importPackage
     */
 
    protected void addImport(PackageIdentifier importPackage) {
	importVector.addElement(importPackage);
    }

    /**
     * Returns an enumeration of packages imported by this package.
     * @return An enumeration of packages imported by this package.
     */
    public Enumeration importElements() {
	return importVector.elements();
    }

    /**
     * Add specified class to this package.
     * @param jcClass <tt>JCClass</tt> object.
     */

    public void addClass(JCClass jcClass) {
	Assert.PreCondition(jcClass != null, "jcClass != null");
	String name = jcClass.getName();
	// Each class is keyed by both name and ClassIdentifier in one table. A duplicate of either is
	// reported and the class is not added.
	if (symbolTable.containsKey(name)) {
	    Object[] arguments = {name, this.name};
	    Msg.error("package.0", arguments);
	    return;
	}
	ClassIdentifier cid = jcClass.getClassIdentifier();
	if (symbolTable.containsKey(cid)) {
	    Object[] arguments = {new Integer(cid.getClassToken()), this.name};
	    Msg.error("package.1", arguments);
	    return;
	}
	// Fields are sorted before the class becomes visible through the symbol table.
	jcClass.sortFields();

	symbolTable.put(name, jcClass);
	symbolTable.put(cid, jcClass);
	classVector.addElement(jcClass);
	// Remote method info is built only for remote classes that are not interfaces.
	if ((!jcClass.isInterface()) && jcClass.isRemote()) {
	    jcClass.processRemoteMethodInfo();
	}
    }

    /**
     * Returns an enumeration of classes defined in this package.
     * @return An enumeration of classes defined in this package.
     */
    public Enumeration classElements() {
	return classVector.elements();
    }

    public void addDescriptor(String name, int packageToken, int classToken) {
	descriptorTable.put(name, new Descriptor(name, packageToken, classToken));
    }

    public int getDescriptorPackageToken(String name) {
	Descriptor desc = (Descriptor) descriptorTable.get(name);
	if (desc != null) {
	    // An explicitly declared descriptor returns its package token with 0x80 set. Classes
	    // defined here instead take the high byte of their address below.
	    return desc.getPackageToken() | 0x80;
	} 

	// The package-qualified name is tried first, then the bare name.
	JCClass c = (JCClass) symbolTable.get(this.name + "/" + name);
	if (c == null) {
	    c = (JCClass) symbolTable.get(name);
	}
	if (c != null) {
	    int addr = c.getRelocAddr();
	    // Splits the class address. For example, 0x1234 gives package byte 0x12 here and class
	    // byte 0x34 in getDescriptorClassToken.
	    return (addr >> 8) & 0xFF;
	}
	// An unresolved name is reported, and 0 is returned so assembly can continue.
	Object[] arguments = {name};
	Msg.error("package.3", arguments);
	return 0;
    }

    public int getDescriptorClassToken(String name) {
	Descriptor desc = (Descriptor) descriptorTable.get(name);
	if (desc != null) {
	    return desc.getClassToken();
	} 
	JCClass c = (JCClass) symbolTable.get(this.name + "/" + name);
	if (c == null) {
	    c = (JCClass) symbolTable.get(name);
	}
	if (c != null) {
	    int addr = c.getRelocAddr();
	    return addr & 0xFF;
	}
	Object[] arguments = {name};
	Msg.error("package.4", arguments);
	return 0;
    }

    public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append(".package " + name + " {" + Msg.eol);
	sb.append(".version " + packageIdentifier.getMajorVersion() + "."
		  + packageIdentifier.getMinorVersion() + " ;" + Msg.eol);
	sb.append(".aid " +  packageIdentifier.getAid() + " ;" + Msg.eol);
	sb.append(".imports {" + Msg.eol);

	Enumeration e = importVector.elements();
	while (e.hasMoreElements()) {
	    PackageIdentifier p = (PackageIdentifier) e.nextElement();
	    sb.append(p + ";" + Msg.eol);
	}
	sb.append("}" + Msg.eol);
	sb.append(constantPool.toString() + Msg.eol);
	Enumeration e1 = classVector.elements();
	while (e1.hasMoreElements()) {
	    JCClass c = (JCClass) e1.nextElement();
	    sb.append(c);
	}
	sb.append("}" + Msg.eol);
	return sb.toString();
    }

    /**
     * Only the two tokens are kept. The name is used only as the key in descriptorTable.
     */
    static class Descriptor {

	private int packageToken;
	private int classToken;
	
	Descriptor(String name, int packageToken, int classToken) {
	    this.packageToken = packageToken;
	    this.classToken = classToken;
	}

	int getPackageToken() {
	    return packageToken;
	}

	int getClassToken() {
	    return classToken;
	}
    }

    public void resolveAppletInstallAddrs(SymbolTable mst) {
        for (int i = 0; i < appletVector.size(); i++) {
            AppletDeclarator ad = (AppletDeclarator) appletVector.elementAt(i);
	    String instName = ad.getInstallMethodName();
	    // Each install method must be in mst as a relocated JCMethod. Its address is narrowed to a
	    // short.
	    ad.setInstallMethodAddr((short)(((JCMethod) (mst.get(instName))).getRelocAddr()));
        }
    }

    /**
     * Each entry is pkgSlot followed by the applet's bytes. No applets gives an empty array, and
     * any null entry or write failure gives null.
     */
    public byte [] getAppletTableByteArray(byte pkgSlot) {                  
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	DataOutputStream dos = new DataOutputStream(bos);
	
	int i = 0;
	while(i < appletVector.size()) {
	    try { 
		dos.writeByte(pkgSlot);
		AppletDeclarator ad = (AppletDeclarator) appletVector.elementAt(i);
		byte[] adByteArray = ad.toByteArray();
		if(adByteArray != null) {
		    dos.write(adByteArray); 
		} else { 
		    return null;
		}
		dos.flush();
		i++;
	    } catch (IOException e) {
		return null;
	    }
	}
       	return bos.toByteArray();
    }

    public void setPackageStart(int address) {
	packageStartAddress = address;
    }

    public void setPackageEnd(int address) {
	packageEndAddress = address;
    }

    public int getPackageStart() {
	return packageStartAddress;
    }

    public int getPackageEnd() {
	return packageEndAddress;
    }

    public void createSignaturePool() {
	// do it iff needed
	sigPool.methodSignaturePool = new Vector();
        for (int i = 0; i < classVector.size(); i++) {
	    JCClass c = (JCClass) classVector.elementAt(i);
	    if(c.isRemote()) {
	        for(int j = 0; j < c.remoteMethods.size(); j++) {
		    RemoteMethodInfo rmi =
		    (RemoteMethodInfo) c.remoteMethods.elementAt(j);
		    short offset =
		    sigPool.addMethodToSignaturePool(rmi.methodNameAndDesc,
			rmi.parentClass);
		    rmi.setMethodSigOffset(offset);
		}
	    }
	}
    }

    public SignaturePool getSignaturePool() {
	// Built lazily. purgeSignaturePool forces a rebuild on the next call.
	if(sigPool.methodSignaturePool == null) {
	    createSignaturePool();
	}
	return sigPool;
    }

    public void purgeSignaturePool() {
	sigPool.methodSignaturePool = null;
    }

    public void set22Flag() {
	createdFrom22 = true;
    }

    public boolean is22Package() {
	return createdFrom22;
    }
}
