/*
 * Converts an SNMP timeticks value to an Integer by dividing its ticks by the divisor set at
 * construction; it returns null for any other source class.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import Snmp.SnmpTimeticks;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

public class SnmpTimeticks2Integer implements ITranslationMethod
{
	private int theDivisor;

	public SnmpTimeticks2Integer(int divisor)
	{
		theDivisor = divisor;
	}

	public Object translate(Object value, Class sourceClass, Class targetClass)
	{
		Integer result = null;
		if (sourceClass == SnmpTimeticks.class && value.getClass() == SnmpTimeticks.class)
		{
			int divisor = theDivisor;
			SnmpTimeticks t = (SnmpTimeticks)value;
			long ticks = t.longValue();
			// The long is cast to int before the division, so 12345 ticks with divisor 100 give
			// 123; a divisor of zero throws ArithmeticException.
			int seconds = (int) ticks/divisor;
			result = new Integer(seconds);
		}
		return result;
	}

}
