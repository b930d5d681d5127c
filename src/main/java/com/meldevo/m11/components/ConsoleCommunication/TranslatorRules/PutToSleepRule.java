/*
 * Parses the sleep control value from console text into an Integer for the sleep object id only;
 * getString rejects all ids.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.powersource.control.Sleep;

public class PutToSleepRule implements ITranslatorRule
{
	/**
	 * Holds no state, so instances carry nothing between calls.
	 */
	public PutToSleepRule()
	{
	}

	public Object getJavaType(ObjectId oid, String string)
		throws InvalidObjectIdException, InvalidValueException
	{
		Object obj = null;

		if (!oid.equals(Sleep.kOid))
			throw new InvalidObjectIdException();

		try
		{
			// "30" gives 30; non-numeric text, a decimal such as "1.5", or null raises
			// NumberFormatException, reported as InvalidValueException.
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
