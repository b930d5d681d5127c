package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;

/**
 Validator/converter for the low transfer voltage setting.
 */
public class LowTransferVoltageVC extends StringValidatorConverter {
/**
 + Constructs a new instance
 + @param inDT
 + @param inObjectId
 */
public LowTransferVoltageVC(IDeviceTranslator inDT, ObjectId inObjectId) {
	super(inDT, inObjectId);
}
/**
*  This update function will evaluate the current low transfer voltage value
*   and update the step value accordingly.
*/ 
protected void updateStepValue(int inLowTransferVolt, int inHighTransferVolt){
	// evaluate the current input low transfer voltage value and update the step value
	if (inLowTransferVolt <= 95)
	{
		setStepValue(-2);
	}
	else if ((inLowTransferVolt > 95)&&(inLowTransferVolt <= 139))
	{
		setStepValue(-3);
	}
	else
	{
		setStepValue(-4);
	}

}
}
