package com.sun.javacard.jcasm;

import java.lang.reflect.Modifier;

/**
 * This class represents a field or a method member of a Java class.
 */

public abstract class Member {
    protected int attributes;
    protected String name;
    protected int line;
    protected int column;
    /**
     * relocAddr is meaningful only once relocated is true.
     */
    protected int relocAddr;
    protected boolean relocated;


    /**
     * Constructor.
     */
    protected Member(int attributes, String name, int line, int column) {
	Assert.PreCondition(name != null, "name != null");
	this.attributes = attributes;
	this.name = name;
	this.line = line;
	this.column = column;
    }

    /** Returns attributes specified for this field/method
     * @return int access flags
     */
    public int getAttributes() {
	return attributes;
    }


    /**
     * Returns field/method name. 
     * @return String Field name
     */
    public String getName() {
	return name;
    }

    /**
     * Relocates this field/method to the specified value.
     * @param address relocation base
     */
    public void relocate(int address) {
	// Can be called again, and the last address wins.
	relocAddr = address;
	relocated = true;
    }

    /**
     * Returns true if this field/method has been relocated; false
     * otherwise.
     * @return true if this field/method has been relocated; false otherwise.
     */
    public boolean isRelocated() {
	return relocated;
    }

    /**
     * Returns the relocation address for this field/method.
     * @return int value representing relocation address
     */
    public int getRelocAddr() {
	// Reading the address before relocate fails this precondition.
	Assert.PreCondition(relocated, "!relocated");
	return relocAddr;
    }

    public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append(Modifier.toString(attributes) + " " + name);
	return sb.toString();
    }
}
