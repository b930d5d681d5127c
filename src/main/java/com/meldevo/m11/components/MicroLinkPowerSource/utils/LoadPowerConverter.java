/*
 * Turns a raw device load reading into a percentage of the unit's rating. Each conversion queries
 * the device for the model, whose digits give the rating, and for the output voltage. For
 * 3000-rated models, the output voltage picks a lower rating from a table. If either query fails
 * or the rating is not positive, the raw value is returned unscaled.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.debug.M11Debug;

import java.util.Hashtable;

public class LoadPowerConverter extends BaseConverter implements IConverter 
{
	private IDeviceTranslator theDeviceTranslator;
	private ObjectId theModelOid;
	private ObjectId theOutputVoltageOid;
	/**
	 * Keys are voltage strings such as "120", so a lookup matches only when the device's output
	 * voltage prints exactly that way.
	 */
	private Hashtable<String, Float> the3000VARatingTable = new Hashtable<String, Float>();
	private final static Integer theExponent = 0;
	
	public LoadPowerConverter(IDeviceTranslator deviceTranslator, ObjectId modelOid, ObjectId outputVoltageOid)
	{
		theModelOid = modelOid;
		theOutputVoltageOid = outputVoltageOid;
		theDeviceTranslator = deviceTranslator;
		the3000VARatingTable = new Hashtable<String, Float>();
		// rated power of 3000VA models per output voltage
		the3000VARatingTable.put(Integer.valueOf(100).toString(), Float.valueOf(2200));
		the3000VARatingTable.put(Integer.valueOf(110).toString(), Float.valueOf(2400));
		the3000VARatingTable.put(Integer.valueOf(120).toString(), Float.valueOf(2650));
		the3000VARatingTable.put(Integer.valueOf(127).toString(), Float.valueOf(2800));
	}
	
	public Object convertToComponentFormat(IUsageData anObject) throws InvalidValueException
	{
		if (null == anObject)
		{
			throw new InvalidValueException();
		}
		else
		if (anObject.toLong() != null)
		{
			Float result = Float.valueOf(Double.valueOf(Math.pow(10.0, theExponent.doubleValue())).floatValue() * anObject.toLong().floatValue());
			Float ratedVAFactor = null;
			try
			{
				// Example: a model string "A3000" rates 3000, output voltage "120" swaps in 2650,
				// and a reading of 1325 gives 1325 / 2650 * 100 = 50.0.
				Integer modelRating = Integer.valueOf(parseAlphaNumericToNumeric(theDeviceTranslator.queryDevice(theModelOid.toString()).toString()));
				Object obj = theDeviceTranslator.queryDevice(theOutputVoltageOid.toString());
				String strOutputVoltage = obj.toString();
				// A rating of 0, from a model string without digits, skips the division so the raw
				// reading is returned.
				if(modelRating.intValue() > 0)
				{
					if(modelRating.intValue() == 3000)
					{
						ratedVAFactor = the3000VARatingTable.get(strOutputVoltage);
						if(ratedVAFactor != null)
						{
							modelRating = Integer.valueOf(ratedVAFactor.intValue());
						}
					}
					result = Float.valueOf((result.floatValue()/modelRating.floatValue()) * 100);
				}
			}
			catch(Exception e)
			{
				if(M11Debug.Development)
					M11Debug.log(e.toString());
			}
			return result;
		}
		throw new InvalidValueException();
		
	}
	
    public Object convertToDeviceFormat(Object anObject) throws InvalidValueException
    {
  		if(null != anObject && anObject instanceof Float)
    	{
			Double multiplier = Double.valueOf(Math.pow(10.0, theExponent.doubleValue() * -1));
    		// theExponent is 0, so the multiplier is 1 and the Float is just truncated: 49.9
    		// becomes 49.
    		return Integer.valueOf(((Float)anObject).intValue() * multiplier.intValue());
    	}
  		else
  			throw new InvalidValueException();
    }
    
    public int parseAlphaNumericToNumeric(String anAlphanumericString)
    {
    	// All digits are joined wherever they occur, so "A3000B2" gives 30002; null, a string with
    	// no digits, or a number too large for an int gives 0.
    	int result = 0;
    	StringBuffer buff = new StringBuffer();
        if(anAlphanumericString != null)
        {
        	int n = anAlphanumericString.length();
            for(int x=0; x<n; x++) 
            {
	            char c = anAlphanumericString.charAt(x);
	            if (Character.isDigit(c))
	            	buff.append(c);
            }
            try
	        {
		    	result = Integer.valueOf(buff.toString()).intValue();
	        }
	        catch(Exception e)
	        {}
       }
       return result;
    }
}
