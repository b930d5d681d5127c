package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.m11.components.USBPowerSource.IUsbUps;
import com.meldevo.util.Utils;

/**
 * Translates the audible alarm setting from the UPS's audible alarm control usage
 * (1 disabled, 2 enabled, 3 muted) to uL: bit 0 alarm on, bit 1 alarm off or muted, as the serial
 * adapter's UserInterfaceSettingTranslator reads them; a write of bit 0 or 1 sets it.
 */
public class UserInterfaceSettingTranslator extends BitFieldTranslator
{
   public UserInterfaceSettingTranslator(String uLUsage, String theUSBUsage)
   {
      super(uLUsage, theUSBUsage);
   }

   @Override
   public void setULBits(IUsbUps ups)
        throws Exception
   {
      Object control = ups.get(theUSBUsage, 1);
      if (control instanceof Integer)
      {
         // Only 2 (enabled) gives bit 0. Any other integer, 1 disabled or 3 muted, gives bit 1. A
         // non-integer reply sets no bit.
         uLBitfield.setBit(((Integer) control) == 2 ? 0 : 1);
      }
   }

   @Override
   public boolean writeData(IUsbUps ups, char[] data)
   {
      Integer value = Utils.convertCharArrayToInteger(data);
      // A write with neither bit 0 nor bit 1 is refused. When both are set, bit 0 wins and "2" is
      // sent. A write never sets 3 (muted).
      if (value == null || (value & 3) == 0)
      {
         return false;
      }
      return ups.set(theUSBUsage, (value & 1) != 0 ? "2" : "1", 1);
   }
}
