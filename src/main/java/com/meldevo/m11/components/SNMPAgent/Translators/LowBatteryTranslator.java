/*
 * Maps an Integer reading to an SNMP Integer32 code, but only when the caller asks for Integer in
 * and Integer32 out and the input really is an Integer. Any other type pairing yields null.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.Integer32;

public class LowBatteryTranslator implements ITranslationMethod 
{
	public static LowBatteryTranslator translator = new LowBatteryTranslator();
	
	
	public LowBatteryTranslator()
	{
		
	}
	
	@Override
	public Object translate(Object input, Class inputClass, Class outputClass) 
	{
		Integer32 value = null;
		
		if((inputClass==Integer.class)&&
		   (outputClass==Integer32.class)&&
		   input.getClass()==Integer.class)
		{
			//get integer value
			Integer intValue = ((Integer)input);
			
			// Only exactly 1 gives 3. Zero, 2 and negative values all give 2.
			if(1==intValue.intValue())
			{
				value = new Integer32(3);
			}
			else
			{
				value = new Integer32(2);
			}
		}
		
		return value;
	}

}
