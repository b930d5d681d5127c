package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.m11.components.USBPowerSource.IUsbUps;
import com.meldevo.util.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles USB Power Summary to microLink translation for items that bitfields that are both read and written.
 *
 */
public abstract class CommandTranslator extends BitFieldTranslator
{
   private static final Logger theLogger =
      LogManager.getLogger(CommandTranslator.class);
   protected int theDefaultValue = 0;
   /**
    * A read reports no bits until a non-default value has been written successfully.
    */
   protected Integer theLastWrittenValue = theDefaultValue;

   public CommandTranslator(String uLUsage, String theUSBUsage)
   {
      super(uLUsage, theUSBUsage);
      theLogger.traceEntry(theUSBUsage);
   }

   @Override
   public boolean writeData(IUsbUps ups, char[] data)
   {
      theLogger.traceEntry(theUSBUsage);

      boolean result = false;
      Integer value = Utils.convertCharArrayToInteger(data);

      theLogger.debug("uL value: " + value);

      if (null != value)
      {
         try
         {
            result = translateAndWrite(ups, value);

            if (result)
            {
               theLastWrittenValue = value;
            }
         }
         catch (Exception e)
         {
            theLogger.error("Problem writing data: " + e);
         }
      }

      return result;
   }

   /**
    * Sets the bits of the last written value.
    *
    * @param ups the UPS
    * @throws Exception if a bit cannot be set
    */
   @Override
   public void setULBits(IUsbUps ups)
                  throws Exception
   {
      // This compares an Integer with an int, so the Integer is unboxed and the check compares
      // values.
      if (theLastWrittenValue != theDefaultValue)
      {
         int[] bitsSet = Utils.convertuLBitfieldToArrayOfEnabledBits(theLastWrittenValue,
                                                                     theSize * 8);

         theLogger.debug("bitsSet: " + bitsSet);
         
         for (int bitPosition : bitsSet)
         {
            theLogger.debug("setting bitPosition: " + bitPosition);
            uLBitfield.setBit(bitPosition);
         }
      }

      return;
   }

   /**
    * Translates the microLink value and writes it to the UPS.
    *
    * @param ups the UPS to write to
    * @param value microLink value
    *
    * @return true if the write succeeded
    *
    * @throws Exception if the write fails
    */
   protected boolean translateAndWrite(IUsbUps ups, Integer value)
                                throws Exception
   {
      theLogger.warn("Default implementation, will fail");

      return false;
   }
}
