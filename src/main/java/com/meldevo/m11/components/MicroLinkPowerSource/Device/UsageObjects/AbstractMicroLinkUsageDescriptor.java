package com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;

/**
 * Abstract class that will define set functions that will have the same
 *  functionality for all Descriptor types.
 * 
 *
 */
public abstract class AbstractMicroLinkUsageDescriptor implements IUsageDescriptor{
	
	/** @serial  */
	private static final long serialVersionUID = -7636723280688115270L;
	
	/** The size, in bytes, of the value */
	protected int theSize = 0;

	/** The type of access allowed for this usage */
	private String theAccessString;

	/** The name */
	private String theName;
	
	/** The Default Value */
	private Object theDefaultValue;
	
		
	/**
	 * Subclasses must assign theSize themselves, because it stays 0 until they do.
	 */
	public AbstractMicroLinkUsageDescriptor() {
		
	}

	/**
	 * Get the size (in bytes).
	 *
	 * @return The size of the bti descriptor.
	 */
	public int getSize() {
		return theSize;
	}

	/**
	 * Get the Access.
	 *
	 * @return The Access of the bti descriptor.
	 */
	public String getAccess() {
		return theAccessString;
	}

	/**
	 * Set the access of the Descriptor
	 * 
	 * @param theAccessString 
	 */
	public void setAccess(String theAccessString) {
		this.theAccessString = theAccessString;
	}

	/** 
	 * Get the name
	 * @return the theName
	 */
	public String getName() {
		return theName;
	}

	/** 
	 * Set the name
	 * @param theName the theName to set
	 */
	public void setName(String theName) {
		this.theName = theName;
	}

	/** 
	 * Get the Default Value
	 * @return the theDefaultValue
	 */
	public Object getDefaultValue() {
		return theDefaultValue;
	}

	/** 
	 * Set the Default Value
	 * @param defaultValue the theDefaultValue to set
	 */
	public void setDefaultValue(Object defaultValue) {
		this.theDefaultValue = defaultValue;
	}

	/**
	 * Return an ASCII descriptor string
	 * 
	 * @return A String to describe the Usage
	 */
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append("\tname = "); sb.append(theName); sb.append("\n");
		sb.append("\taccess = "); sb.append(theAccessString); sb.append("\n");
		// The size is printed in bytes as stored. The default value is not included in the output.
		sb.append("\tsize = "); sb.append(theSize); sb.append("\n");
		
		return sb.toString();
	}

}
