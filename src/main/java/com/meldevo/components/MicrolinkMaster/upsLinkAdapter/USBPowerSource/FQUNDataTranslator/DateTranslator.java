package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBinaryPointInteger;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;
import com.meldevo.util.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Translator for converting between uL and UPSLink date formats.
 *
 */
public class DateTranslator extends AbstractNumericTranslator
{
   private static final Logger theLogger = LogManager.getLogger(DateTranslator.class);
   /**
    * These fields hide FloatTranslator-style settings, so a date is always read as an unsigned
    * whole number.
    */
   private boolean theSigned = false;
   private int theBPlocation = 0;
   private int theDDPlocation = 0;
   
   /**
    * Creates a new DateTranslator object.
    *
    * @param uLUsage microLink usage
    * @param theUSBUsage USB usage
    */
   public DateTranslator(String uLUsage, String theUSBUsage)
   {
      super(uLUsage,theUSBUsage);
   }

   /**
    * Reads the UPSLink date and converts it to a uL date.
    *
    * @param ups the UPS to query
    *
    * @return the uL date, or null if it could not be read
    *
    * @throws InvalidValueException  on an invalid value
    * @throws DeviceClosedException  if the device is closed
    */
   @Override
   public IMicroLinkDataType readData(IUsbUps ups)
                              throws  InvalidValueException ,
                                      DeviceClosedException
   {
      theLogger.debug("-- Translating read data from UPSLink Power summary usage ({}) to MicroLink usage ({})", theUSBUsage, theuLUsage);
      MicroLinkBinaryPointInteger result = null;
      Object raw = ups.get(theUSBUsage, 1);
      
      theLogger.debug("readData() - raw result from UPS for " + theUSBUsage + ": " + raw);

      // A raw value that is null or not an Integer makes the method return null instead of
      // throwing.
      if (raw instanceof Integer)
      {
    	 Integer dateValue = Utils.convertUPSLinkDateTouLDate((Integer)raw);
         
         try
         {
            result = new MicroLinkBinaryPointInteger(theSize, theSigned);
            result.setBinaryPointInformation(theBPlocation, theDDPlocation);
            // The conversion result is not checked for null; a null here throws, and that
            // exception is caught and logged below.
            result.setBPIFromDecimalString(dateValue.toString());
         }
         catch (Exception e)
         {
            theLogger.error("Problem creating microlink datatype for {}, returning null.",
                            theUSBUsage, e);
         }
      }

      return result;
   }

   /**
    * Converts the uL date to a UPSLink date and writes it to the UPS.
    *
    * @param ups the UPS to write to
    * @param data uL date
    *
    * @return true if the write succeeded
    */
   @Override
   public boolean writeData(IUsbUps ups, char[] data)
   {
      theLogger.debug("writeData for " + theUSBUsage + ", incoming uL data: " + new String(data));

      // If the conversion returns null, the toString call below throws.
      Integer daysToWrite = Utils.convertuLDateToUPSLinkDate(Utils.convertCharArrayToInteger(data));
      theLogger.debug("daysToWrite after conversion (UPSLink value): " + daysToWrite); 
      
      return ups.set(theUSBUsage, daysToWrite.toString(), 1);
   }
}
