package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;

/**
 * VC used by enumerations to determine allowed values, and steppings.
 */
public class HighTransferVoltageVC
  extends StringValidatorConverter
{
  /**
   * Constructor for the HighTransferVoltageVC object.
   * 
   * @param the IDeviceTranslator to use for comuncation.
   * @param anObjectId The ObjectId you want to query against.
   */
  public HighTransferVoltageVC(IDeviceTranslator aDT, ObjectId anObjectId)
  {
    super(aDT,anObjectId);
  }
  
  /**
   * This is required so that proper stepping sizes are set depending upon the 
   * values of the Power Source.
   */
  protected void updateStepValue(int aMax, int aMin)
  {
    // The step depends only on the minimum. Example: a minimum of 120 or less gives 2, 121 to 180
    // gives 3, and above 180 gives 4.
    if(aMin <= 120)
    {
      setStepValue(2);
    }
    else if(aMin <= 180)
    {
      setStepValue(3);
    }
    else
    {
      setStepValue(4);
    }
  }
}
