/*
 * Parses the configurable battery-pack count from console text into an Integer, for that object id
 * only. getString throws for every id, so the count is never formatted back to text by this rule.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.powersource.battery.NumberOfBatteriesConfigurable;

public class NumBattPacksConfigurableRule implements ITranslatorRule
{

	// ***** ITranslatorRule CONTRACT *****

	public Object getJavaType(ObjectId oid, String string)
		throws InvalidObjectIdException, InvalidValueException
	{
		Object obj = null;

		if (!oid.equals(NumberOfBatteriesConfigurable.kOid))
			throw new InvalidObjectIdException();

		try
		{
			// Only decimal integer text is accepted: "3" gives 3, while "3.0", "" or null raise
			// NumberFormatException, rethrown as InvalidValueException with the cause attached.
			obj = new Integer(string);
		}
		catch (NumberFormatException nfe)
		{
			throw new InvalidValueException(nfe);
		}

		return obj;
	}

	public String getString(ObjectId oid, Object obj)
		throws InvalidObjectIdException
	{
		throw new InvalidObjectIdException();
	}
}
