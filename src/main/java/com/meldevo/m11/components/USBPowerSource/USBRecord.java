package com.meldevo.m11.components.USBPowerSource;

/**
 * USBRecord
 *
 * Description : USB record.  A USB path together with
 *               its type, validator and converter
 *
 */

public class USBRecord
{
	private String  thePath      = null;
	private int     theType;
	/**
	 * Validator and converter are untyped here. Callers must cast them to whatever type they
	 * expect.
	 */
	private Object  theValidator;
	private Object  theConverter;

	/**
	 *  Ctor
	 */

	public USBRecord(String aPath, int aType, Object aValidator, Object aConverter)
	{
		thePath      = aPath;
		theType      = aType;
		theValidator = aValidator;
		theConverter = aConverter;
	}

	// Accessors

	public String getPath()
	{
		return thePath;
	}

	public int getType()
	{
		return theType;
	}

	public Object getValidator()
	{
		return theValidator;
	}

	public Object getConverter()
	{
		return theConverter;
	}
}
