package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.m11.components.USBPowerSource.IUsbUps;

/**
 * Translates the audible alarm status from the UPS's audible alarm control usage
 * (1 disabled, 2 enabled, 3 muted) to uL bits 0, 1 and 2.
 */
public class UserInterfaceStatusTranslator extends BitFieldTranslator
{
   public UserInterfaceStatusTranslator(String uLUsage, String theUSBUsage)
   {
      super(uLUsage, theUSBUsage);
   }

   @Override
   public void setULBits(IUsbUps ups)
        throws Exception
   {
      Object control = ups.get(theUSBUsage, 1);
      // Values 1 to 3 map to bits 0 to 2, for example 3 (muted) to bit 2. Any other reply sets no
      // bit.
      if (control instanceof Integer && (Integer) control >= 1 && (Integer) control <= 3)
      {
         uLBitfield.setBit((Integer) control - 1);
      }
   }
}
