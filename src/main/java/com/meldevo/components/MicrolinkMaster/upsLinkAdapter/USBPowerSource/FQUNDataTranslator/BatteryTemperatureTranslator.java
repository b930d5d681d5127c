/*
 * Reads the battery temperature through FloatTranslator and converts it from Kelvin to Celsius in
 * the convertToPCBEFormat hook it overrides. A null result from the superclass becomes an
 * UnsupportedUsageException instead of being passed on.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to convert the UPSLink temperature values to Microlink temperature values.
 *
 */
public class BatteryTemperatureTranslator extends FloatTranslator
{
   private static final Logger theLogger = LogManager.getLogger(BatteryTemperatureTranslator.class);
   /**
    * Subtracted from the Kelvin reading: 298.1 becomes 25.0.
    */
   public static final float KELVIN_OFFSET = 273.1f;

   /**
    * Creates a new BatteryTemperatureTranslator object.
    *
    * @param uLUsage microLink usage
    * @param theUSBUsage USB usage
    */
   public BatteryTemperatureTranslator(String uLUsage, String theUSBUsage)
   {
      super(uLUsage, theUSBUsage);
   }
   
   @Override
   public IMicroLinkDataType readData(IUsbUps ups)
                              throws DeviceClosedException,
                                     UnsupportedUsageException

   {
      IMicroLinkDataType returnValue = super.readData(ups);

      // Callers get an exception instead of having to check for null.
      if( returnValue == null ){
            throw new UnsupportedUsageException( "Unsupported Command:" + theUSBUsage );
      }

      return returnValue;
   }
   
   @Override
   protected Double convertToPCBEFormat(Double value)
   {
      theLogger.traceEntry("Parameters: {}", value);
      return (value - KELVIN_OFFSET);
   }
}
