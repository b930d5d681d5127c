/*
 * Holds one OID table entry: the path and type code the translator passes to the UPS on reads and
 * writes, plus an optional validator and converter, all set only here.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb;

public class USBRecord
{
	
	private String						thePath						= null;
	private int									theType;
	/**
	 * Stored as Object; the translator casts it to IValidator, and a null validator lets values
	 * pass unchecked.
	 */
	private Object							theValidator;				/// reference for a validation object
	private Object							theConverter;				/// reference for a conversion object
	
	
	
	public USBRecord( String path, int type, Object validator, Object converter )
	{
		thePath							= path;
		theType							= type;
		theValidator				= validator;
		theConverter				= converter;
	}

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
