package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Translates the UPS status bitfield from the UPS's power summary usages to uL:
 * bit 1 on line (AC present), bit 2 on battery (no AC and discharging), as the serial
 * adapter's UPSStatusTranslator sets them.
 */
public class UPSStatusTranslator extends BitFieldTranslator
{
   private static final Logger theLogger = LogManager.getLogger(UPSStatusTranslator.class);

   public UPSStatusTranslator(String uLUsage, String theUSBUsage)
   {
      super(uLUsage, theUSBUsage);
   }

   @Override
   public void setULBits(IUsbUps ups)
        throws Exception
   {
      theLogger.debug("Checking AC present");
      // Boolean.TRUE.equals keeps a null or non-Boolean reply from counting as AC present.
      if (Boolean.TRUE.equals(ups.get("0x84:0x02:0x85:0xD0", 2)))
      {
         uLBitfield.setBit(1);
      }
      else
      {
         theLogger.debug("Checking discharging");
         // Discharging is checked only without AC, so this method never sets bits 1 and 2
         // together.
         setBitFromBoolean(ups, "0x84:0x02:0x85:0x45", true, 2);
      }
   }
}
