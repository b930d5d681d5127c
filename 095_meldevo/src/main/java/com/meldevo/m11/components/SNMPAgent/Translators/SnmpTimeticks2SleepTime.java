/*
 * Turns an SNMP timeticks value into whole seconds after forcing the tick count to a multiple of
 * 36000, and offers one shared instance.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import Snmp.SnmpTimeticks;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

public class SnmpTimeticks2SleepTime implements ITranslationMethod
{
	public static SnmpTimeticks2SleepTime translator = new SnmpTimeticks2SleepTime();

	public Object translate(Object value, Class sourceClass, Class targetClass)
	{
		Integer result = null;
		if (sourceClass == SnmpTimeticks.class && value.getClass() == SnmpTimeticks.class)
		{
			SnmpTimeticks t = (SnmpTimeticks) value;
			long ticks = t.longValue();

			// Any positive count under 36000 is raised to 36000 so a small nonzero value never
			// becomes zero; zero falls through and stays zero.
			if ( ticks < 36000 && ticks > 0 )
			{
				ticks = 36000;
			}
			else
			{
				//round to the nearest multiple of 36000 ticks
				long m = ticks % 36000;
				// Halfway rounds up: 50000 has remainder 14000 and drops to 36000, while 60000 has
				// remainder 24000 and rises to 72000.
				ticks = m >= 18000 ? ticks + (36000 - m) : ticks - m;
			}

			// Timeticks are hundredths of a second, so 36000 ticks become 360 seconds.
			long seconds = ticks / 100;

			result = new Integer( (int) seconds );
		}
		return result;
	}

}
