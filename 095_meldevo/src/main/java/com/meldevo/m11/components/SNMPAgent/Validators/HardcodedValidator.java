/*
 * Validator whose availability answer is the constant passed to its constructor; the shared
 * instance answers true.
 */
package com.meldevo.m11.components.SNMPAgent.Validators;

import com.meldevo.m11.components.SNMPAgent.IValidationMethod;

public class HardcodedValidator implements IValidationMethod
{
	boolean theValue = true;

	public static HardcodedValidator validator = new HardcodedValidator(true);

	public HardcodedValidator(boolean value)
	{
		theValue = value;
	}

	public boolean oidAvailable()
	{
		return theValue;
	}

}
