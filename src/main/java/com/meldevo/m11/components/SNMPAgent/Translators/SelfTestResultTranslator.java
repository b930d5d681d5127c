/*
 * Maps a two-letter String result code to an SNMP Integer32 when the request is String in and
 * Integer32 out.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.Integer32;

public class SelfTestResultTranslator implements ITranslationMethod 
{
	public static SelfTestResultTranslator translator = new SelfTestResultTranslator();
	
	
	public SelfTestResultTranslator()
	{
		
	}
	
	@Override
	public Object translate(Object input, Class inputClass, Class outputClass) 
	{
		Integer32 value = null;
		
		if((inputClass==String.class)&&
		   (outputClass==Integer32.class)&&
		   input.getClass()==String.class)
		{
			//get string value
			String sourceValue = ((String)input);
			
			
			// Matching is exact and case-sensitive through equals. "NG" and "NO" both give 3, and
			// any other string, including an empty one, leaves the result null.
			if(sourceValue.equals("OK"))
			{
				//values match!					
				value = new Integer32(1);
			}
			else if(sourceValue.equals("BT"))
			{
				value = new Integer32(2);
			}
			else if(sourceValue.equals("NG"))
			{
				value = new Integer32(3);
			}
			else if(sourceValue.equals("NO"))
			{
				value = new Integer32(3);
			}
			
		}
		
		return value;
	}

}
