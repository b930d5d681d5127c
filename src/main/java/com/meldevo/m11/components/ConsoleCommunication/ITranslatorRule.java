package com.meldevo.m11.components.ConsoleCommunication;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;

/**
 * interface for TranslatorRules Used for translation rules that apply to OIDs in a given range
 *
 * getString should throw an InvalidValueException if the passed Object is not of the proper type
 * getJavaType should throw an InvalidValueException if the passed String is not of the proper format
 *
 */
public interface ITranslatorRule
{
	/**
	 * Turns the wire text for an OID into its Java value; it must throw InvalidValueException on
	 * bad format.
	 */
	public Object getJavaType ( ObjectId theObjectId, String theString ) throws InvalidObjectIdException,InvalidValueException;

	/**
	 * Turns a Java value into wire text for an OID; it must throw InvalidValueException on the
	 * wrong type.
	 */
	public String getString ( ObjectId theObjectId, Object theJavaObject ) throws InvalidObjectIdException,InvalidValueException;
}
