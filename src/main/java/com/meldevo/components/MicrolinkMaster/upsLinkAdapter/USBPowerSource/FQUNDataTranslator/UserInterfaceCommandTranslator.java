package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.m11.components.USBPowerSource.IUsbUps;

/**
 * Translates the user interface command (bit 0: test the audible alarm and lights) to the
 * UPS's user interface test usage.
 */
public class UserInterfaceCommandTranslator extends CommandTranslator
{
   public UserInterfaceCommandTranslator(String uLUsage, String theUSBUsage)
   {
      super(uLUsage, theUSBUsage);
   }

   @Override
   protected boolean translateAndWrite(IUsbUps ups, Integer value)
                                throws Exception
   {
      // Without bit 0 nothing is sent and the result is false. Other bits are ignored, so 3 still
      // starts the test.
      return (value & 1) != 0 && ups.set(theUSBUsage, "1", 1);
   }
}
