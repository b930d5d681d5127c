package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;

/**
 Converter for the detection sensitivity level option.
 */
public class SensitivityVC extends ValueValidatorConverter {
	private static String[] cAutoNoValues = new String[] {
			"L","M","H"};

	private static String[] cAutoYesValues = new String[] {
			"L","M","H","A"};

	/**
	 + Constructs a new instance + @param
	 * inDT + @param inObjectId
	 */
	public SensitivityVC(IDeviceTranslator inDT,
			ObjectId inObjectId) {
		super(inDT, inObjectId);
	}
	
	/**
	 + Obtains an array of USB-format values and converts it to the corresponding
	 + component-format values.
	 + @param inObjs the device values
	 + @return the corresponding component values
	 */
	protected Object[] convertAllowedFormat(Object[] inObjs){
		
		String[] allowedValues = null;
		
		// this is work right now b/c the max length of allowed values for sensitivity
		// in both configurations offers a 1:1 correspondence: AutoNo = low, medium, high;
		// AutoYes = low, medium, high, auto.
		if (inObjs != null){
			int allowedSize = inObjs.length;
			
			// Only the count is mapped: 3 values give L/M/H, 4 add A, and any other count gives
			// null.
			if (allowedSize == 3)
				allowedValues = cAutoNoValues;
			else if (allowedSize == 4)
				allowedValues = cAutoYesValues;
		}
		
		return allowedValues;
	
	}
}
