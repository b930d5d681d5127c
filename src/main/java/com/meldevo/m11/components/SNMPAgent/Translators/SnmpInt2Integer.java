/*
 * Unwraps an SNMP Integer32 into a plain Integer, so 5 stays 5.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.Integer32;

public class SnmpInt2Integer implements ITranslationMethod 
{
	public static SnmpInt2Integer translator = new SnmpInt2Integer();
	
	
	public SnmpInt2Integer()
	{

	}

	@Override
	public Object translate(Object input, Class inputClass, Class outputClass) 
	{
		Integer value = null;
		
		// Unlike the other translators, this one ignores outputClass. Only the declared and
		// runtime input classes must be Integer32.
		if((inputClass==Integer32.class)&&
		   input.getClass()==Integer32.class)
		{
			value = ((Integer32)input).getValue();
		}
		
		return value;
	}

}
