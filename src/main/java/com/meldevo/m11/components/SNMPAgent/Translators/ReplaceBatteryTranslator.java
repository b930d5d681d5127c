/*
 * Turns a Boolean flag into an SNMP Integer32 code: true gives 2 and false gives 1. Any other type
 * pairing returns null.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.Integer32;

public class ReplaceBatteryTranslator implements ITranslationMethod 
{
	public static ReplaceBatteryTranslator translator = new ReplaceBatteryTranslator();
	
	
	public ReplaceBatteryTranslator()
	{
		
	}
	
	@Override
	public Object translate(Object input, Class inputClass, Class outputClass) 
	{
		Integer32 value = null;
		
		// The declared classes are not taken on trust alone. The runtime class of input must also
		// be Boolean before the cast.
		if((inputClass==Boolean.class)&&
		   (outputClass==Integer32.class)&&
		   input.getClass()==Boolean.class)
		{
			//get boolean value
			Boolean boolValue = ((Boolean)input);
			
			if(boolValue.booleanValue())
			{
				value = new Integer32(2); 
			}
			else
			{
				value = new Integer32(1);
			}
		}
		
		return value;
	}

}
