/*
 * Converts the power-source manufacture date between console text and java.util.Date in both
 * directions. Both methods use the same "MM/dd/yyyy HH:mm:ss" pattern with UK locale, so a
 * formatted value parses back to the same second.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.powersource.identification.ManufactureDate;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ManufactureDateRule implements ITranslatorRule
{

	// ***** ITranslatorRule CONTRACT *****

	public Object getJavaType(ObjectId oid, String string)
		throws InvalidObjectIdException
	{
		Object obj = null;

		if (!oid.equals(ManufactureDate.kOid))
			throw new InvalidObjectIdException();

		// SimpleDateFormat is not thread-safe, so a fresh instance is built on each call instead
		// of being shared.
		SimpleDateFormat sdf =
			new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.UK);
		// The ParsePosition form of parse never throws on bad text; it returns null, so callers
		// can receive a null Date.
		obj = sdf.parse(string, new ParsePosition(0));

		return obj;
	}

	public String getString(ObjectId oid, Object obj)
		throws InvalidObjectIdException
	{
		String retVal = null;

		if (!oid.equals(ManufactureDate.kOid))
			throw new InvalidObjectIdException();

		SimpleDateFormat sdf =
			new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.UK);
		// obj must be a Date, or the cast raises ClassCastException.
		retVal = sdf.format((Date) obj);

		return retVal;
	}
}
