package com.sun.javacard.jcasm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A class to represent a Java method.
 */

public class JCMethod extends Member {
    /** Remote Interface Access Flag **/
    public static final int ACC_REMOTE = 0x20;

    protected MethodIdentifier methodIdentifier;
    protected JCClass parentClass;
    protected Vector statementVector = new Vector();
    protected ExceptionTable exceptionTable;
    protected int stack;
    protected int locals;
    private Hashtable symbolTable = new Hashtable();
    private int relPc;
    private int size;
    private boolean abstractError;
    private boolean nativeError;
    private boolean sizeError;

    public short nativeToken; 

    private int headerSize;

    /**
     * @param attributes a <tt>int</tt> value representing the access flags constructed
     * from the currently defined modifiers: <tt>public</tt>, <tt>private</tt>,
     * <tt>final</tt>, etc.
     * @param name a <tt>String</tt> value representing the descriptor of the method.
     * @param line line number for this method in the assembly file
     */

    public JCMethod(JCClass parentClass, int attributes, String name, int line) {
	super(attributes, name, line, 0);
	this.parentClass = parentClass;
	checkForInts(name);
        headerSize = 0;
    }

    /**
     * @param attributes a <tt>int</tt> value representing the access flags constructed
     * from the currently defined modifiers: <tt>public</tt>, <tt>private</tt>,
     * <tt>final</tt>, etc.
     * @param name a <tt>String</tt> value representing the descriptor of the method.
     * @param id a <tt>MethodIdentifier</tt> value.
     * @param line line number for this method in the assembly file
     */

    public JCMethod(JCClass parentClass, int attributes, String name, MethodIdentifier id, int line) {
	this(parentClass, attributes, name, line);
	methodIdentifier = id;
        headerSize = 0;
    }

    /**
     * Method to get method identifier associated with this method.
     * @return MethodIdentifier object
     */

    public MethodIdentifier getMethodIdentifier() {
	return methodIdentifier;
    }

    /**
     * Method to get the <tt>JCClass</tt> object in which this <tt>JCMethod</tt> is defined.
     * @return <tt>JCClass</tt> object.
     */
    public JCClass getParentClass() {
	return parentClass;
    }

    /**
     * Add a single exception table entry to the exception table
     * @param entry 
     */  
    
    public void addExceptionTableEntry(ExceptionTableEntry entry) {
	if (exceptionTable == null) {
	    exceptionTable = new ExceptionTable(this);
	}
	exceptionTable.addExceptionEntry(entry);
    }

    public ExceptionTable getExceptionTable() {
	return exceptionTable;
    }

    /**
     * Returns an enumeration of statements that comprise this method.
     * @return An enumeration of statements.
     */
    public Enumeration statementElements() {
	return statementVector.elements();
    }

    protected void setStack(int stack) {
	this.stack = stack;
    }

    protected void setLocals(int locals) {
	this.locals = locals;
    }

    /**
     * helper method
     */

    // XXX Should delete 'return' chars if any (they won't appear in the actual signature 
    // but must appear in the descriptor). 

    public int getParams() {
	// Counts parameter slots: 'this' takes one slot for instance methods, and each int ('I') takes
	// two. For example, an instance method "(SI)V" gives 1 + 1 + 2 = 4.
	int params = Modifier.isStatic(attributes) ? 0 : 1; // Handle 'this' pointer
	int index = 0;
        while (name.charAt(index++) != '(');
        char c;
        while((c = name.charAt(index++)) != ')') {
	    switch(c) {
	    case 'Z':
	    case 'B':
	    case 'S':
	        params += 1;
	        break;
	    case 'I':
	        params += 2;
	        break;
	    case 'L':
                while (name.charAt(index++) != ';');
	        params += 1;
	        break;
	    // Any one-dimensional array is a single reference slot, whatever its element type.
	    case '[':
	        c = name.charAt(index++);
		switch(c) {
		case 'I':
		case 'Z':
		case 'B': 
		case 'S':
		    break;
		case 'L': 
		    while (name.charAt(index++) != ';');
		    break;
		default:
		    Assert.Assert(false, "getParams()");
		    continue;
		}
		params += 1;
		break;
	    default:
		Assert.Assert(false, "getParams()");
	    }
        }
	return params;
    }


    public byte[] getMethodHeader() {
	// An abstract method of an interface has no header data.
	if (Modifier.isInterface(parentClass.getAttributes()) && Modifier.isAbstract(getAttributes())) {
	    return new byte[0];
	}
	int params = getParams();
	byte[] header;
	// The compact 2-byte header is used only when stack, params and locals all fit in 4 bits. For
	// example, stack 3, params 2 and locals 1 give 0x03, 0x21.
	if (stack <= 15 && params <= 15 && locals <= 15) {
	    header = new byte[2];
	    header[0] = (byte)(stack & 0xF);
	    header[1] = (byte)(((params << 4) | (locals & 0xF)));
	} else {
	    header = new byte[4];
	    // The 0x80 flag marks the 4-byte form, which has one full byte each for stack, params and
	    // locals.
	    header[0] = (byte)0x80;
	    header[1] = (byte)stack;
	    header[2] = (byte)params;
	    header[3] = (byte)locals;
	}
	// Abstract methods set 0x40 in the first header byte.
	if (Modifier.isAbstract(attributes)) {
	    header[0] |= 0x40;
	}
	// A native method's header is only the flag byte with 0x20 set. size() adds 1 for it to match.
	if (Modifier.isNative(attributes)) {
	    byte[] header2 = new byte[1];
	    header2[0] = header[0];
	    header2[0] |= 0x20;     
	    return header2;
	}
	return header;
    }

    /**
     * This method adds a statement to the statement vector.
     */
    protected void addStatement(Statement s){
        // The abstract or native body error is reported at most once per method, and no statement
        // of such a body is added.
        if (Modifier.isAbstract(attributes) && (!abstractError)) {
	    Object[] args = {name};
	    Msg.error("method.1", args);
	    abstractError = true;
	} else if (Modifier.isNative(attributes) && (!nativeError)) {
	    Object[] args = {name};
	    Msg.error("method.2", args);
	    nativeError = true;
	} else if (!Modifier.isAbstract(attributes) && !Modifier.isNative(attributes)) {
	    statementVector.addElement(s);

	    // Handle label, if any.

	    if (s.label != null) {
	        // Labels are case-insensitive. A duplicate label is reported, but the put below still
	        // rebinds it to the later offset.
	        String key = s.label.toLowerCase();
		if (symbolTable.containsKey(key)) {
		    Object[] arguments = {key, new Integer(s.lineNumber)};
		    Msg.error("method.0", arguments);
		} 
		// The label maps to the offset of its own statement, taken before relPc advances past it.
		symbolTable.put(key, new Integer(relPc));
	    }
	    s.relPc = relPc;
	    relPc += s.size();
	    size += s.size();
	    // The code length must fit a signed 16-bit value, and the error is raised only once.
	    if ((size > Short.MAX_VALUE) && (!sizeError)) {
	        // XXX No way to set line number 
	        Object[] args = {name};
		Msg.error("method.3", args);
		sizeError = true;
	    }
	}
    }

    public int size() {
	// Must match getMethodHeader().length plus the body bytes, because toByteArray asserts exactly
	// that.
	if(Modifier.isInterface(parentClass.getAttributes()) && Modifier.isAbstract(getAttributes())) {
	    return 0;
	}
	if (Modifier.isNative(attributes)) {
	    return size + 1;
	}
	int params = getParams();
	if (stack <= 15 && params <= 15 && locals <= 15) {
	    return size + 2;
	} else {
	    return size + 4;
	}
    }

    protected void methodFixup() {
	// A null table means fixup already ran outside debug mode, so a repeated call does nothing.
	if(symbolTable==null) {
	    return;
	}
        Enumeration e = statementVector.elements();
        while (e.hasMoreElements()) {
	    Statement s = (Statement) e.nextElement();
	    s.methodFixup(symbolTable);
	}
	if (exceptionTable != null) {
	    exceptionTable.fixup(symbolTable);
	}
        // The labels are kept in debug mode only, so that toString can print them.
        if(!Globals.debug) {
	    symbolTable = null;
	}
    }


    public void setNativeToken(short tk) {
        nativeToken = tk;
    }

    public short getNativeToken() {
        return nativeToken;
    }

    /**
     * Only the parameter list is scanned. An array of ints also marks the package, since '[' falls
     * to default and the 'I' after it is then seen.
     */
    private void checkForInts(String name) {
	int index = 0;
        while (name.charAt(index++) != '(');
        char c;
        while((c = name.charAt(index++)) != ')') {
	    switch(c) {
	    case 'I':
	        parentClass.getParentPackage().usesIntegers(true);
	        break;
	    case 'L':
                while (name.charAt(index++) != ';');
	        break;
	    default:
	        break;
	    }
        }
    }

    public byte[] toByteArray() {
	// Zero only for an abstract method of an interface. Every other method has at least one header
	// byte.
	if (size() == 0) {
            return new byte[0];
	}
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
	    byte[] methodHeader = getMethodHeader();
            dos.write(methodHeader, 0, methodHeader.length);
	    Enumeration e = statementVector.elements();
	    while (e.hasMoreElements()) {
	        Statement smt = (Statement) e.nextElement();
		byte[] array = smt.toByteArray();
		dos.write(array, 0, array.length);
	    }
            dos.flush();
        } catch (IOException e) {
	    // Returns null if writing the header or any statement fails.
	    return null;
        }
	Assert.PostCondition(size() == bos.size(), "size() != bos.size()");
	return bos.toByteArray();
    }

    public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append(".method " + super.toString());
	if (methodIdentifier != null) {
	    sb.append(" <" + methodIdentifier + ">");
	}
	sb.append(" {" + Msg.eol);
	sb.append("method_header: " + Msg.toHexString(getMethodHeader()) + Msg.eol);
	Enumeration e = statementVector.elements();
	while (e.hasMoreElements()) {
	    Statement c = (Statement) e.nextElement();
	    sb.append(c);
	}
	if (exceptionTable != null) {
	    sb.append(exceptionTable + Msg.eol);
	}
	if (Globals.debug) {
	    if (symbolTable != null) {
		sb.append("// " + symbolTable + Msg.eol);
	    }
	}
	sb.append("}" + Msg.eol);
	return sb.toString();
    }

    boolean isRemote() {
	return ((getAttributes() & ACC_REMOTE) != 0);
    }

    public int getHeaderSize() {
	// Zero means not computed yet. An abstract interface method has an empty header, so it is
	// recomputed on every call.
	if(headerSize == 0) {
            headerSize = getMethodHeader().length;
	}
	return headerSize;
    }

    public boolean isGRTCandidate() {
	JCPackage parentPackage = parentClass.getParentPackage();

	// A method is a candidate if it is public or protected in a package with no applets, or in a
	// shareable interface, or if its address exceeds Short.MAX_VALUE.
	if (Modifier.isPublic(attributes) ||  Modifier.isProtected(attributes)) {
	    if (parentPackage.appletCount() == 0) {
		return true;
	    } else {
		if (Modifier.isInterface(parentClass.getAttributes()) && parentClass.isShareable()) {
		    return true;
		}
	    }
	}

	if (getRelocAddr() > Short.MAX_VALUE) {
	    return true;
	}

	return false;
    }
}
