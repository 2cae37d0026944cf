/*
 * Keeps a class's public or package method table as an ordered list of method names, then turns it
 * into a JCMethod array once resolve runs. resolve looks each name up under the parent class and
 * then its superclasses in the symbol table, and checks every hit against its expected token. A
 * slot whose name fails any check stays null, and each failure is reported through Msg. elements
 * and isPkgMethod see content only after resolve, while getFixedPkgMethodTableBase sums bases up
 * the superclass chain and caches the result.
 */
package com.sun.javacard.jcasm;

import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * This class represents a Java method table.
 */

public class MethodTable {
    protected boolean optimize = true;
    /**
     * Tokens are compared through their low seven bits, so a table can hold at most 128 names;
     * addMethod reports an overflow but still keeps the extra name.
     */
    public static final int MAX_ENTRIES = 0x80; // 128
    protected JCClass parentClass;
    protected int base;
    protected boolean isPublic;
    protected Vector nameVector;
    protected JCMethod[] methods;
    protected int fixedPkgMethodTableBase = -1;
    
    public MethodTable(JCClass parentClass, int base, boolean isPublic) {
	Assert.PreCondition(base <= MAX_ENTRIES, "base <= MAX_ENTRIES");
	this.parentClass = parentClass;
	this.base = base;
	this.isPublic = isPublic;
	nameVector = new Vector();
    }

    public void addMethod(String m) {
	nameVector.addElement(m);
	if (nameVector.size() > MAX_ENTRIES) {
	    String table = isPublic ? Msg.getMessage("methodTable.public") : Msg.getMessage("methodTable.package");
	    Object[] args = {table, parentClass.getName()};
	    Msg.error("methodTable.0", args);
	}
    }

    public void resolve(SymbolTable symtab, boolean isCapFile) {
	// Names before base stand for inherited slots, so a table with fewer than base names cannot be
	// resolved and methods stays null.
	if (base > nameVector.size()) {
	    String table = isPublic ? Msg.getMessage("methodTable.public") : Msg.getMessage("methodTable.package");
	    Object[] args = {table, parentClass.getName()};
	    Msg.error("methodTable.1", args);
	    return;
	}
	Enumeration e = nameVector.elements();
	// Skipping the first base names makes methods[0] match token base. For example, base 3 with 5
	// names gives a count of 2 and expected tokens 3 and 4.
	if (optimize) {
	    for (int i = 0; i < base ; i++) {
		e.nextElement();
	    }
	}
	methods = new JCMethod[getCount()];
	int index = 0;
	// Starts one below base because the loop adds one before each check, so each name position
	// yields one expected token.
	int expectedToken = base - 1;
	while (e.hasMoreElements()) {
	    String methodName = (String) e.nextElement();
	    expectedToken += 1;
	    JCClass currentClass = parentClass;
	    JCMethod m = (JCMethod) symtab.get(currentClass.getName() + "/" + methodName);
	    while (m == null) {
	         currentClass = currentClass.getSuperClass();
	         if (currentClass == null) {
		     // When assembling a CAP file, a public-table name that is not found anywhere is not
		     // reported, but its slot is still left null.
		     if(!isCapFile || (isCapFile && !isPublic) ) {
			 Object[] args = {methodName, parentClass.getName()};
			 Msg.error("methodTable.2", args);
		     }
	             break;
	         } else {
	             m = (JCMethod) symtab.get(currentClass.getName() + "/" + methodName);
	         }
            }
	    if (m == null) {
		index++;
		continue;
	    }

	    if (Modifier.isStatic(m.getAttributes())) {
	        Object[] args = {methodName, parentClass.getName()};
		Msg.error("methodTable.2", args);
		index++;
	        continue;
	    }

	    int token = m.getMethodIdentifier().getMethodToken();
	    // Only the low seven bits are compared, so bits above them in the stored token do not
	    // affect the position check.
	    if ((token & 0x7F) != expectedToken) {
		String table = isPublic ? Msg.getMessage("methodTable.public") : Msg.getMessage("methodTable.package");
		Object[] args = {new Integer(token),  m.getName(), table, m.getParentClass().getName()};
		Msg.error("methodTable.3", args);
		index++;
		continue;
	    }
	    methods[index++] = m;
	    
        }
    }

    public int getBase() {
	if (optimize) {
	    return base;
	} else {
	    return 0;
	}
    }

    public int getCount() {
	int count;
	if (optimize) {
	    count = (nameVector.size() - base);
	} else {	
	    count = nameVector.size();
	}
	Assert.Assert(count >= 0, "count < 0: " + parentClass.getName());
	return count;
    }

    public Enumeration elements() {
	return new MethodTableEnumerator(methods);
    }

    public Enumeration nameElements() {
	return nameVector.elements();
    }

    public String toString() {
	StringBuffer sb = new StringBuffer();
	if (isPublic) {
	    sb.append(".publicMethodTable ");
	} else {
	    sb.append(".packageMethodTable ");
	}
	sb.append(getBase() + " {" + Msg.eol);
	Enumeration e = nameElements();
	while (e.hasMoreElements()) {
	    sb.append("\t" + (String) (e.nextElement()) + Msg.eol);
	}
	sb.append("}" + Msg.eol);
	return sb.toString();
    }

    public int getFixedPkgMethodTableBase() {
	if (isPublic) {
	    return -1;
	}
	// The value -1 marks "not yet computed"; a public table always returns -1.
	if (fixedPkgMethodTableBase != -1){
	    return fixedPkgMethodTableBase;
	}
	JCClass superClass = parentClass.superClass;
	if (superClass == null) {
	    fixedPkgMethodTableBase = base;
	} else if (superClass.parentPackage.equals(parentClass.parentPackage)) {
	    // For example, with a superclass fixed base of 2, a superclass count of 3 and a base of 1,
	    // the result is 3 in the same package and 6 across packages, where the superclass's own
	    // package slots are added as well.
	    fixedPkgMethodTableBase = 
		base + superClass.packageMethodTable.getFixedPkgMethodTableBase();
	} else {
	    fixedPkgMethodTableBase = base + 
		superClass.packageMethodTable.getFixedPkgMethodTableBase() +
		superClass.packageMethodTable.getCount();
        }
	return fixedPkgMethodTableBase;
    }

    public boolean isPkgMethod(JCMethod m) {
	// A table that resolve left unfilled, or a slot whose name failed to resolve, holds no match.
	if (isPublic || (methods == null)) {
	    return false;
	}
	for (int i = 0; i < methods.length; i++) {
	    if ((methods[i] != null) && methods[i].equals(m)) {
		return true;
	    }
	}
	return false;
    }

    static class MethodTableEnumerator implements Enumeration {

	private int index;
	private JCMethod [] table;

	MethodTableEnumerator(JCMethod [] table) {
	    this.table = table;
	}
	
	public boolean hasMoreElements() {
	    // Before resolve fills the table, the enumeration is empty instead of failing.
	    if((table == null) || (index >= table.length)) {
		return false;
	    } else {
		return true;
	    }
	}
	
	public Object nextElement() {
	    if((table == null) || (index >= table.length)) {
		throw new NoSuchElementException("MethodTableEnumerator");
	    }
	    return table[index++];
	}
    }
    
}
