package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.TimeTicks;

/**
 * Converts a timeticks value from MIB units to desired time units
 *
 */
public class Integer2SnmpTimeticks implements ITranslationMethod 
{
	int theMultiplier = 1;
	
	/**
	 * Creates an SNMP int timeticks to m11 minutes
	 * 
	 * 60*100=6000
	 */
	public static Integer2SnmpTimeticks MinuteTranslator = new Integer2SnmpTimeticks(6000);
	
	/**
	 * Creates an SNMP int timeticks to m11 seconds
	 */
	public static Integer2SnmpTimeticks SecondTranslator = new Integer2SnmpTimeticks(100);
	
	
	/**
	 * Creates a time translator. The multiplier is the number of units in mib 
	 * that convert to 1 unit in target system.
	 * 
	 * @param theMultiplier
	 */
	public Integer2SnmpTimeticks(int theMultiplier)
	{
		this.theMultiplier = theMultiplier;
	}
	
	@Override
	public Object translate(Object input, Class inputClass, Class outputClass) 
	{
		TimeTicks value = null;
		
		// Anything other than an Integer input aimed at TimeTicks yields null rather than a
		// conversion; input.getClass() also throws on a null input.
		if((inputClass==Integer.class)&&
		   (outputClass==TimeTicks.class)&&
		   input.getClass()==Integer.class)
		{
			int sourceValue = ((Integer)input);
			
			// The product is plain int arithmetic, so a large input overflows silently; with the
			// minute multiplier 6000, an input of 5 minutes gives 30000 ticks.
			value = new TimeTicks(sourceValue*theMultiplier);
			
		}
		
		return value;
	}

}
