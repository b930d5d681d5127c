package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;

/**
 Validator/converter for the output voltage selection setting.
 */
public class OutputVoltageSelectionVC extends StringValidatorConverter {
/**
 + Constructs a new instance
 + @param inDT
 + @param inObjectId
 */
public OutputVoltageSelectionVC(IDeviceTranslator inDT, ObjectId inObjectId) {
	super(inDT, inObjectId);
}
// evaluates and updates the step value
protected void updateStepValue(int inOutputVolt, int inRatingVolt)
{
	// The step is 5 up to 150 and 10 above.
	if (inOutputVolt <= 150) {
		setStepValue(5);
	}
	else {
		setStepValue(10);
	}	
}
}
