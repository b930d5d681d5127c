/*
 * After a successful write, this translator keeps the written value and returns it on the next
 * read instead of asking the UPS, then clears it. Reads with no value held go to FloatTranslator.
 * The held value is built with the inherited size, sign and binary point settings, so it has the
 * same format as a value read from the device.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBinaryPointInteger;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;
import com.meldevo.util.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Translator to handle Battery Pack data.
 *
 */
public class BatteryPackTranslator extends FloatTranslator
                                   implements IFQUIDDataTranslator
{
   private static final Logger theLogger = LogManager.getLogger(BatteryPackTranslator.class);
   /**
    * Null means no write is pending and the next read goes to the UPS.
    */
   private Integer cache = null;

    /**
     * Creates a new BatteryPackTranslator object.
     *
     * @param uLUsage   microLink usage
     * @param theUSBUsage USB usage
     */
    public BatteryPackTranslator(String uLUsage, String theUSBUsage){
        super(uLUsage, theUSBUsage);
    }

   @Override
   public boolean writeData(IUsbUps ups, char[] data) {
      boolean result;
      theLogger.debug( "writeData" );
      result = super.writeData(ups, data);
      // The value is held only when the UPS accepted the write.
      if( result ){
         cache = Utils.convertCharArrayToInteger(data);
      }
      theLogger.debug( "writeData DONE:" + cache );
      return result;
   }
   
   @Override
   public IMicroLinkDataType readData(IUsbUps ups)
          throws  DeviceClosedException, UnsupportedUsageException
   {
      theLogger.debug("-- Translating read data from UPSLink Power summary usage ({}) to MicroLink usage ({})", theUSBUsage, theuLUsage);
      MicroLinkBinaryPointInteger result = null;
       
      if( cache == null ) {

          // The cast relies on FloatTranslator producing a MicroLinkBinaryPointInteger.
          result = (MicroLinkBinaryPointInteger) super.readData(ups);
       } else {
           theLogger.debug( "Using cache value" );
           try{
              result = new MicroLinkBinaryPointInteger(theSize,
                      theSigned);
              result.setBinaryPointInformation(theBPlocation,
                        theDDPlocation);
              result.setBPIFromDecimalString(cache.toString());
           } catch (Exception ex){
               theLogger.warn( "Error using cached value:" + ex.getLocalizedMessage() );
           }
           // Cleared even when building the value failed, so at most one read is served from the
           // held value.
           cache = null;
       }
      if( result != null ){
         theLogger.trace( "readData DONE:" + result.getBPIValueAsString() );
      }
      return result;
   }
}
