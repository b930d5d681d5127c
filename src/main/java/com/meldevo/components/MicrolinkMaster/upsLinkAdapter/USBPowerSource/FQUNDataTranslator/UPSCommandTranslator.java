package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Translates the UPS command (output to bypass: 16, back from bypass: 32) to the UPS's
 * bypass command usage, as the serial adapter's UPSCommandTranslator sends them.
 */
public class UPSCommandTranslator extends CommandTranslator
{
   private static final Logger theLogger = LogManager.getLogger(UPSCommandTranslator.class);

   public UPSCommandTranslator(String uLUsage, String theUSBUsage)
   {
      super(uLUsage, theUSBUsage);
   }

   @Override
   protected boolean translateAndWrite(IUsbUps ups, Integer value)
                                throws Exception
   {
      // Only 16 (to bypass, "1") and 32 (from bypass, "0") are sent. Any other value is logged and
      // returns false without touching the UPS.
      if (value == 16)
      {
         return ups.set(theUSBUsage, "1", 1);
      }
      else if (value == 32)
      {
         return ups.set(theUSBUsage, "0", 1);
      }
      theLogger.warn("Unsupported value: " + value);
      return false;
   }
}
