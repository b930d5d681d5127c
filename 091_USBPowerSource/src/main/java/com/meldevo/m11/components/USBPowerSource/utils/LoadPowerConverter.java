/*
 * Turns a raw device load reading into a percentage of the unit's rating, querying the device
 * translator for the model name and output voltage on every conversion. The rating is the number
 * formed from the model name's digits, and a 3000 rating is replaced by a power figure looked up
 * by output voltage. If the rating is zero or a query fails, the unscaled reading is returned.
 */
package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;

import java.util.Hashtable;

public class LoadPowerConverter extends BaseConverter implements IConverter
{
	/**
	 * With exponent 0 the multiplier is 10^0 = 1, so readings pass through unscaled in both
	 * directions.
	 */
	private static final Integer theExponent = new Integer(0);
	private Hashtable the3000VARatingTable = new Hashtable();
	private IDeviceTranslator theDeviceTranslator;
	private ObjectId theModelOid;
	private ObjectId theOutputVoltageOid;

public LoadPowerConverter (IDeviceTranslator inDataHandler, ObjectId  inModelOid, ObjectId inOutputVoltageOid){
	theModelOid = inModelOid;
	theOutputVoltageOid = inOutputVoltageOid;
	theDeviceTranslator = inDataHandler;
	the3000VARatingTable =  new Hashtable();
	// Keys are the strings "100", "110", "120" and "127", so the queried output voltage must match
	// one exactly; any other value leaves the rating at 3000.
	the3000VARatingTable.put ( (new Integer ( 100 )).toString(), new Float (  2200 ));
	the3000VARatingTable.put ( (new Integer ( 110 )).toString(), new Float ( 2400 ));
	the3000VARatingTable.put ( (new Integer ( 120 )).toString(),   new Float (  2650 ));
	the3000VARatingTable.put ( (new Integer ( 127 )).toString(),   new Float ( 2800 ));
}
/**
		 * Converts a value coming from the device to another value (presuambly at the
		 * component level).
		 */
	public Object convertToComponentFormat(Object inObj) 
		throws InvalidValueException
	{
		if (null == inObj ||
			!(inObj instanceof Integer))
			throw new InvalidValueException();
			
			Double multiplier = new Double(Math.pow(10, theExponent.doubleValue()));

// determine the unit's rating from the digits of its model name
			Float voltage = null;
			Integer modelInt;
			Object the3000VAModelObject;
			String the3000VAModelString;
			String outputVoltage;
			Float loadPower = new Float( ((Integer)inObj).floatValue() * multiplier.floatValue()  );
			try{
				the3000VAModelObject = theDeviceTranslator.queryDevice(theModelOid.toString());
				the3000VAModelString = the3000VAModelObject.toString();

				modelInt = new Integer(parseAlphaNumericToNumeric(the3000VAModelString));
				outputVoltage = (String) theDeviceTranslator.queryDevice(theOutputVoltageOid.toString());

				// Example: model "X3000" at output "120" gives 3000, replaced by 2650, so a
				// reading of 1325 yields 1325 / 2650 * 100 = 50.0.
				if (modelInt.intValue() > 0){
					// look up nominal power equivalent
					if (modelInt.intValue() == 3000){
						voltage = (Float) the3000VARatingTable.get(outputVoltage);
						if (voltage != null)
							modelInt = new Integer(voltage.intValue());
					}	
					// we generate a percentage value
					loadPower = new Float((loadPower.floatValue() / modelInt.floatValue()) * 100);
				}
			}
			catch (Exception e){
				// The division is the last step in the try block, so any failure here means the
				// raw reading is returned.
				e.printStackTrace();
			}
		  return loadPower;	
	}

	/**
		 * Converts a component-level value back to the device format.
		 */
		public Object convertToDeviceFormat(Object inObj) 
			throws InvalidValueException
		{
			if (null == inObj ||
				!(inObj instanceof Float))
				throw new InvalidValueException();
				
				Double multiplier = new Double(Math.pow(10,  (theExponent.doubleValue() * -1)));
				
				// Float.intValue truncates toward zero, so 49.9 becomes 49 before the multiplier
				// of 1 is applied.
				return new Integer( ((Float)inObj).intValue() * multiplier.intValue());
	}
public int parseAlphaNumericToNumeric(String inString)
{
	int returnInt = 0;
	StringBuffer theNumeric = new StringBuffer();

	if (inString != null)
	{
		int len = inString.length();
	
		for (int i=0;i<len;i++)
		{
			char c = inString.charAt(i);
			if (Character.isDigit(c))
				theNumeric.append(c);
		}

		// Non-digits are dropped, so "AB1500C" gives 1500; with no digits or a digit run beyond
		// int range the parse throws and 0 is returned.
		try
		{
			returnInt = new Integer(theNumeric.toString()).intValue();
		}
		catch (Exception e){}		
	}
	
	return returnInt;
}

}
