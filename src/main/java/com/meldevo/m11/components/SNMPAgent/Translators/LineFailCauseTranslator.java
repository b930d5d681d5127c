package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.Integer32;

public class LineFailCauseTranslator implements ITranslationMethod 
{
	public static LineFailCauseTranslator translator = new LineFailCauseTranslator();
	
	
	public LineFailCauseTranslator()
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
			
			// Only the first character is read, so an empty string throws; unlisted characters
			// leave the result null.
			switch(sourceValue.charAt(0))
			{
				//observed cut voltage - not exposed
				case 'O':
					// O and K both report 1, and B and L both report 4, so those pairs cannot be
					// told apart on the SNMP side.
					value = new Integer32(1);
					break;
					
				//keyboard cut voltage - not exposed
				case 'K':
					value = new Integer32(1);
					break;
					
				//hysteretic cut voltage
				case 'H':
					value = new Integer32(2);
					break;
					
				//transforite temp
				case 'T':
					value = new Integer32(7);
					break;
					
				//breaker off
				case 'S':
					value = new Integer32(9);
					break;
					
				//selected runtime expired!
				case 'R':
					value = new Integer32(10);
					break;
					
				//user requested power off
				case 'B':
					value = new Integer32(4);
					break;
					
				//lost input power
				case 'L':
					value = new Integer32(4);
					break;

							
				//we dont support any other values and should never get them
				//so logging isnt being done at this level
			}			
			
		}
		
		return value;
	}

}
