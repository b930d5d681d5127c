/*
 * Renders an SNMP Integer32 as decimal text and returns it only when it has at least theNumDigits
 * characters.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.Integer32;

public class SnmpInt2String implements ITranslationMethod 
{
	
	/**
	 * Holds the desired number of digits for the integer
	 */
	private int theNumDigits = 0;
	
	public static SnmpInt2String translator = new SnmpInt2String(1);
	
	public SnmpInt2String(int theNumDigits)
	{
		//save the number of digits
		this.theNumDigits = theNumDigits;
		
	}

	@Override
	public Object translate(Object input, Class inputClass, Class outputClass) 
	{
		String value = null;
		
		if((inputClass==Integer32.class)&&
		   (outputClass==String.class)&&
		   input.getClass()==Integer32.class)
		{
			String number = "";
			
			number = input.toString();
			
			// No padding is done: with theNumDigits 3, the value 42 gives "42", of length 2, so
			// the result is null. A minus sign counts toward the length.
			if(number.length()>=this.theNumDigits)
			{
				value = number;
			}
		}
		
		return value;
	}

}
