package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Translates the Battery System error bitfields from UPSLink to uL.
 *
 */
public class BatterySystemErrorTranslator extends BitFieldTranslator
{
   private static final Logger theLogger = LogManager.getLogger(BatterySystemErrorTranslator.class);
   
   /**
    * Creates a new BatterySystemErrorTranslator object.
    *
    * @param uLUsage microLink usage
    * @param theUSBUsage USB usage
    */
   public BatterySystemErrorTranslator(String uLUsage, String theUSBUsage)
   {
      super(uLUsage, theUSBUsage);
      theLogger.traceEntry();
   }

   /**
    * Sets bit 0 when no battery is present and bit 2 when the battery needs replacement.
    *
    * @param ups the UPS to query
    * @throws Exception if the UPS returns an unexpected response type
    */
   @Override
   public void setULBits(IUsbUps ups)
        throws Exception
   {  
      theLogger.debug("Checking Battery Present");
      // The bit is set when the present flag reads false, which means no battery.
      setBitFromBoolean(ups, "0x84:0x02:0x85:0xD1", false, 0);
      
      theLogger.debug("Checking Battery Needs Replacement");
      setBitFromBoolean(ups, "0x84:0x02:0x85:0x4B", true, 2);
      
   }
}
