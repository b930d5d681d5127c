/*
 * Extends ValueValidatorConverter so that allowed values read through the device translator are
 * held as strings; the second constructor also passes a step value to the parent.
 */
package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;

public class StringValidatorConverter extends ValueValidatorConverter {
	
	public StringValidatorConverter(IDeviceTranslator  DeviceTranslator, ObjectId AllowedValuesOid ) {
		super(DeviceTranslator,AllowedValuesOid);
	}

	public StringValidatorConverter(IDeviceTranslator  DeviceTranslator, ObjectId AllowedValuesOid ,int StepValue) {
		super(DeviceTranslator,AllowedValuesOid);
		setStepValue(StepValue);
	}


	
	protected Object[] convertAllowedFormat(Object[] allowedValues)
	{
		String[] convertedAllowed = null; 
		if(allowedValues!=null)
		{
			convertedAllowed = new String[allowedValues.length];
			
			for(int i=0;i<convertedAllowed.length;i++)
			{
				// Each element must be non-null because toString is called on it; a null array
				// returns null.
				convertedAllowed[i]=allowedValues[i].toString();
			}
			return  convertedAllowed;
		}
		return  convertedAllowed;
		
	}
	
	

}
