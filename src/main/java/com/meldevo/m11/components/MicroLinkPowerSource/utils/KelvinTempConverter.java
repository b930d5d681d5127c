/*
 * Layers a Kelvin-to-Celsius shift on FloatConverter. Device values are scaled by the parent and
 * then have 273.1 subtracted; Celsius values get 273.1 added before the parent scales them for the
 * device.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.InvalidValueException;

public class KelvinTempConverter extends FloatConverter
{
	public static final float cKelvinOffset = 273.1F;

	public KelvinTempConverter(Integer exponent)
	{
		super(exponent);
	}
	
	public Object convertToComponentFormat(IUsageData anObject) throws InvalidValueException
	{
		Object tempKelvin = super.convertToComponentFormat(anObject);
		
		if(anObject != null && tempKelvin instanceof Float)
		{
			// With exponent -1, device value 2981 scales to 298.1 and yields about 25.0.
			return Float.valueOf(((Float)tempKelvin).floatValue() - cKelvinOffset);
		}
		else
		{
			throw new InvalidValueException();
		}
	}

    public Object convertToDeviceFormat(Object anObject) throws InvalidValueException
    {
  		if(null != anObject && anObject instanceof Float)
    	{
  			return super.convertToDeviceFormat(Float.valueOf(((Float)anObject).floatValue() + cKelvinOffset));
    	}
  		else
  		{
  			throw new InvalidValueException();
  		}
    }
}
