/*
 * Converts between scaled device numbers and Float values using a power-of-ten exponent. A long
 * from the device is multiplied by 10^exponent. A float from the device is not scaled but rounded
 * to one or two decimals through convertFloatFormat. Going to the device, a Float is divided by
 * the same factor and rounded to an Integer.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.debug.M11Debug;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class FloatConverter extends BaseConverter implements IConverter 
{
	private Integer theExponent;
	
	public FloatConverter(Integer anExponent)
	{
		theExponent = anExponent;
	}
	
	public Object convertToComponentFormat(IUsageData anObject) throws InvalidValueException
	{
		if (null == anObject)
		{
			throw new InvalidValueException("Null Object");
		}
		else
		if (anObject.toFloat() != null)
		{
			return convertFloatFormat(anObject.toFloat());
		}
		else
		if (anObject.toLong() != null)
		{
			// Exponent -1 turns 127 into 0.1 times 127, about 12.7; the product is computed in
			// float.
			return Float.valueOf(Double.valueOf(Math.pow(10.0, theExponent.doubleValue())).floatValue() * anObject.toLong().floatValue());
		}
		throw new InvalidValueException("Invalid data type "+anObject.toString());
	}
	
    public Object convertToDeviceFormat(Object anObject) throws InvalidValueException
    {
  		if(null != anObject && anObject instanceof Float)
    	{
			// Scales in floating point, then rounds to the nearest integer; exponent -1 gives multiplier 10 and 12.7 gives 127.
			Double multiplier = Double.valueOf(Math.pow(10.0, theExponent.doubleValue() * -1));
    		return Integer.valueOf((int) Math.round(((Float)anObject).doubleValue() * multiplier.doubleValue()));
    	}
  		else
  			throw new InvalidValueException();
    }

	private Float convertFloatFormat(Float theValue)
	{
		String formatStr;
	    Locale loc ;
	    loc = DataModelRegistry.getDataModel(IPCBESettings.class).getLocale();
		// The same locale format is used to format and to parse, so its grouping and decimal signs
		// round-trip.
		DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance(loc);

		// Exponents with magnitude 2 or more keep two decimals, others keep one: 3.14159 becomes
		// 3.14 or 3.1.
		if(Math.abs(theExponent.intValue()) >= 2)
			formatStr = "###.##";
		else
			formatStr = "###.#";

		decimalFormat.applyPattern(formatStr);
 	    String myString = decimalFormat.format(theValue);
 	    // If parsing fails the result stays 0.
 	    Float retValue = 0F;
 	   try 
 	   {
 	       retValue = Float.valueOf(decimalFormat.parse(myString).floatValue());
 	   }
 	        catch (ParseException e) 
 	   		{
 	   	  		if(M11Debug.Development)
 	   	  		{
 	   	  			M11Debug.log(e.getMessage());
 	   	  		}   // End If	
 	   		} 
 	   	if(M11Debug.Development)
 	   	{ 
 	   		M11Debug.log(loc.toString() + ": formatting " + theValue + " to " + retValue);
 	   	}
 		return retValue;
 	}
}
