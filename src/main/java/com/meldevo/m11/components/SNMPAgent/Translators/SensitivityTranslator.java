/*
 * Converts sensitivity settings in both directions. An Integer32 from 1 to 4 becomes a one-letter
 * String, and a String's first letter becomes the matching Integer32. The two branches are
 * inverses, so 4 becomes "H" and "H" comes back as 4. Any other type pairing or value returns
 * null.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.Integer32;

public class SensitivityTranslator implements ITranslationMethod 
{
	public static SensitivityTranslator translator = new SensitivityTranslator();
	
	
	public SensitivityTranslator()
	{
		
	}
	
	@Override
	public Object translate(Object input, Class inputClass, Class outputClass) 
	{
		Object value = null;
		
		if((inputClass==Integer32.class)&&
		   (outputClass==String.class)&&
		   input.getClass()==Integer32.class)
		{
			//get integer value
			Integer sourceValue = ((Integer32)input).getValue();
			
			switch(sourceValue.intValue())
			{
				//high
				case 4:
					value = new String("H");
					break;
					
				//medium
				case 3:
					value = new String("M");
					break;
					
				//low
				case 2:
					value = new String("L");
					break;
					
				//auto
				case 1:
					value = new String("A");
					break;
			}
			
			
		}
		else if((inputClass==String.class)&&
		   (outputClass==Integer32.class)&&
		   input.getClass()==String.class)
		{
			// Only the first character is read, so "High" also yields 4, while an empty string
			// throws StringIndexOutOfBoundsException.
			switch(((String)input).charAt(0))
			{
				
				//high
				case 'H':
					value = new Integer32(4);
					break;
					
				//medium
				case 'M':
					value = new Integer32(3);
					break;
					
				//low
				case 'L':
					value = new Integer32(2);
					break;
					
				//auto
				case 'A':
					value = new Integer32(1);
					break;
			}			
		}
		
		return value;
	}

}
