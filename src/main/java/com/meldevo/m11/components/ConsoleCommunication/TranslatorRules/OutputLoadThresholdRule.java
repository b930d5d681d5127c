/*
 * Turns console text for the output load threshold into an Integer, accepting decimal input by
 * parsing it as a Float first. Other object ids are rejected, and getString throws for all ids.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.powersource.output.OutputLoadThreshold;

public class OutputLoadThresholdRule implements ITranslatorRule
{

	// ***** ITranslatorRule CONTRACT *****

	public Object getJavaType(ObjectId oid, String string)
		throws InvalidObjectIdException, InvalidValueException
	{
		Object obj = null;

		if (!oid.equals(OutputLoadThreshold.kOid))
			throw new InvalidObjectIdException();

		obj = null;

		try
		{
			Float f = new Float(string);
			// intValue truncates toward zero, so "75.9" becomes 75 and "-0.5" becomes 0; exponent
			// text like "1e2" also parses, giving 100.
			obj = new Integer(f.intValue());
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
