/*
 * Formats an SNMP timeticks value as a string by dividing the tick count by a fixed divisor and
 * printing it with at least a fixed number of integer digits; any other source or target class
 * yields null.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import Snmp.SnmpTimeticks;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import java.text.DecimalFormat;

public class SnmpTimeticks2String implements ITranslationMethod
{
	private int theDivisor;
	private int theNumDigits;

	public SnmpTimeticks2String(int divisor, int numDigits)
	{
		theDivisor = divisor;
		theNumDigits = numDigits;
	}

	public Object translate(Object value, Class sourceClass, Class targetClass)
	{
		String result = null;
		if (sourceClass == SnmpTimeticks.class && targetClass == String.class && value.getClass() == SnmpTimeticks.class)
		{
			int divisor = theDivisor;
			SnmpTimeticks t = (SnmpTimeticks)value;
			long ticks = t.longValue();
			// Integer division drops the remainder, so 599 ticks with divisor 100 give 5.
			long divided = ticks/divisor;
			DecimalFormat numberFormatter = new DecimalFormat();
			// Shorter numbers are zero-padded, so with 3 digits 5 prints as "005"; the
			// default-locale pattern may also add grouping separators to large values.
			numberFormatter.setMinimumIntegerDigits( theNumDigits );

			result = numberFormatter.format(divided);
		}
		return result;
	}

}
