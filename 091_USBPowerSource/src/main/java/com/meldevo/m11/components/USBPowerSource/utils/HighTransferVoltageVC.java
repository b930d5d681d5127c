package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;

/**
 Validator/converter for the high transfer voltage setting.
 */
public class HighTransferVoltageVC extends StringValidatorConverter {
/**
 + Constructs a new instance
 + @param inDT
 + @param inObjectId
 */
public HighTransferVoltageVC(IDeviceTranslator inDT, ObjectId inObjectId) 
{
	super(inDT, inObjectId);	
}

/**
*  This update function will evaluate the current output voltage value
*   and update the step value accordingly.
*/ 
protected void updateStepValue(int inLowTransferVolt, int inOutputVolt){
	// evaluate the current output voltage value and update the step value
	if (inOutputVolt <= 120)
	{
		setStepValue(2);
	}
	else if ((inOutputVolt > 120)&&(inOutputVolt <= 180))
	{
		setStepValue(3);
	}
	else
	{
		setStepValue(4);
	}

}
}
