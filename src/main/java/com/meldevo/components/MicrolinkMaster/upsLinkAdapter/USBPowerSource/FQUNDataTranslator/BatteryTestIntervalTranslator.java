/*
 * Maps the battery test interval between the UPS and a microLink bitfield. When reading, the
 * Integer from the UPS is the number of the one bit that gets set. When writing, the microLink
 * chars are turned back into a bit position, and that number is sent to the UPS.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;
import com.meldevo.util.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Returns battery test interval value.
 *
 */
public class BatteryTestIntervalTranslator extends BitFieldTranslator
{
   private static final Logger theLogger = LogManager.getLogger(BatteryTestIntervalTranslator.class);

   /**
    * Creates a new BatteryTestIntervalTranslator object.
    *
    * @param uLUsage   microLink usage
    * @param theUSBUsage USB usage
    */
   public BatteryTestIntervalTranslator(String uLUsage, String theUSBUsage)
   {
      super(uLUsage, theUSBUsage);
   }

   @Override
   public void setULBits(IUsbUps ups)
                     throws Exception
   {
      Object result = ups.get(theUSBUsage, 1);

      theLogger.debug("Raw data from UPS for " + theUSBUsage + ": " + result);

      // BitFieldTranslator.readData rethrows this exception to its caller rather than turning it
      // into null.
      if(null == result){
        throw new UnsupportedUsageException("BatteryTestInterval not supported");
      }

      // A response that is not an Integer throws ClassCastException, which readData catches, logs
      // and reports by returning null.
      uLBitfield.setBit((Integer) result);
   }

   @Override
   public boolean writeData(IUsbUps ups, char[] data)
   {
      theLogger.traceEntry(theUSBUsage);
      boolean result = false;
      Integer intValue;

      intValue = Utils.convertCharArrayToBitPosition(data);

      theLogger.debug("Value after conversion: " + intValue);

      // If the data cannot be converted, nothing is written and false is returned.
      if (null != intValue)
      {
         result = ups.set(theUSBUsage, intValue.toString(), 1);
      }

      return result;
   }
}
