/*
 * Parses console text for the first low-temperature probe threshold into a Float. Only that
 * probe's object id is accepted, and getString throws for every id, so the rule works in one
 * direction only.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.environment.temperature.LowTempThresholdProbe1;

public class LowTempThresholdProbe1Rule implements ITranslatorRule
{

	// ***** ITranslatorRule CONTRACT *****

	public Object getJavaType(ObjectId oid, String string)
		throws InvalidObjectIdException
	{
		Object obj = null;

		if (!oid.equals(LowTempThresholdProbe1.kOid))
			throw new InvalidObjectIdException();

		// Decimal text such as "12.5" gives 12.5; bad or null text raises NumberFormatException,
		// which reaches the caller unwrapped.
		obj = new Float(string);

		return obj;
	}

	public String getString(ObjectId oid, Object obj)
		throws InvalidObjectIdException
	{
		throw new InvalidObjectIdException();
	}
}
