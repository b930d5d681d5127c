package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource;

/**
 * This class holds a path together with its type, validator and converter.
 */
public class USBRecord {

	/*
	 * Member variables
	 */

	// The path
	private String thePath = null;

	// The type
	private int theType;

	// Validator object
	@SuppressWarnings("unused")
	private Object theValidator;

	// The converter object
	private Object theConverter;

	/*
	 * Constructor
	 */

	public USBRecord(String aPath, int aType, Object aValidator, Object aConverter) {
		// The validator is stored but never read back.
		thePath = aPath;
		theType = aType;
		theValidator = aValidator;
		theConverter = aConverter;
	}

	/*
	 * Accessors
	 */

	public String getPath() {
		return thePath;
	}

	public int getType() {
		return theType;
	}

	public Object getConverter() {
		return theConverter;
	}
}
