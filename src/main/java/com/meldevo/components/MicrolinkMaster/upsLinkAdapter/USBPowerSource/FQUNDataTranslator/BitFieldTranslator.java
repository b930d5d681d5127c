package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBitfield;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Translates UPSLink data into a microLink bitfield; subclasses set the bits.
 *
 */
public class BitFieldTranslator implements IFQUIDDataTranslator
{
   private static final Logger theLogger = LogManager.getLogger(BitFieldTranslator.class);

   protected String theuLUsage;
   protected String theUSBUsage;
   /**
    * The default mask and size cover a 2-byte, 16-bit field.
    */
   protected String theMask = "FFFF";
   protected int theSize = 2;
   protected boolean isExclusive = true;
   protected boolean isSupported = true;
   protected MicroLinkBitfield uLBitfield = null;
   
   /**
    * Creates a new BitFieldTranslator object.
    */
   public BitFieldTranslator()
   {
      super();
      theLogger.traceEntry();
   }

   /**
    * Creates a new BitFieldTranslator object.
    *
    * @param uLUsage   microLink usage
    * @param theUSBUsage USB usage
    */
   public BitFieldTranslator(String uLUsage, String theUSBUsage)
   {
      super();
      // This traces the field before it is assigned, so it always logs null.
      theLogger.traceEntry(this.theUSBUsage);

      theuLUsage    = uLUsage;
      this.theUSBUsage = theUSBUsage;
   }

   /**
    * Builds a bitfield from the UPS data.
    *
    * @param ups the UPS to query
    *
    * @return the bitfield, or null if it could not be created
    *
    * @throws DeviceClosedException      if the device is closed
    * @throws UnsupportedUsageException  if the usage is not supported
    */
   @Override
   public IMicroLinkDataType readData(IUsbUps ups)
                              throws DeviceClosedException,
                                     UnsupportedUsageException
   {
      theLogger.debug("-- Translating read data from UPSLink Power summary usage ({}) to MicroLink usage ({})", theUSBUsage, theuLUsage);

      if (!isSupported)
      {
         throw new UnsupportedUsageException("Unsupported Command:"
                                             + theUSBUsage);
      }
      
      // The field is reset so that a failed build never returns the previous bitfield.
      uLBitfield = null;

      try
      {
         uLBitfield = new MicroLinkBitfield(theSize, isExclusive);
         uLBitfield.setMaskHex(theMask);

         // The bitfield must exist before setULBits runs, because subclasses write into
         // uLBitfield.
         setULBits(ups);
      }
      catch (UnsupportedUsageException e)
      {
    	  throw e;
      }
      catch (Exception e)
      {
         theLogger.error("Problem creating microlink datatype for {}, returning null.", theUSBUsage, e);
         uLBitfield = null;
      }

      return uLBitfield;
   }

    /**
     * {@inheritDoc}
     * Default implementation - returns false (fail)
     */
   @Override
   public boolean writeData(IUsbUps ups, char[] data) {
      theLogger.warn( "Method not supported!!!" );
      return false;
   }

    /**
     * {@inheritDoc}
     * Default implementation - returns null
     */
   @Override
   public Integer[] getRange(IUsbUps ups) {
      theLogger.warn( "Method not supported!!!" );
      return null;
   }

   /**
    * Sets the hex mask of the bitfield.
    *
    * @param mask hex mask
    *
    * @return this
    */
   public BitFieldTranslator setMask(String mask)
   {
      theLogger.traceEntry(mask);
      theMask = mask;
      
      return this;
   }

   /**
    * Sets whether the bitfield is exclusive.
    *
    * @param exclusive true if exclusive
    *
    * @return this
    */
   public BitFieldTranslator setExclusive(boolean exclusive)
   {
      theLogger.traceEntry("Parameters: {}", exclusive);
      isExclusive = exclusive;
      
      return this;
   }

    /**
     * Sets the byte size for the return value.
     *
     * @param size byte size of return value.
     * @return this
    */
   public BitFieldTranslator setSize(int size)
   {
      theLogger.traceEntry("Parameters: {}", size);

      theSize = size;

      return this;
   }

    /**
    * Set if supported or not
    *
    * @param supported true if the usage is supported
    * @return this
    */
   public BitFieldTranslator setSupported(boolean supported)
   {
      isSupported = supported;

      return this;
   }

   /**
    * Sets the given bit when the boolean read from the usage equals the given value.
    *
    * @param ups the UPS to query
    * @param usage USB usage to read
    * @param value value that sets the bit
    * @param bit bit position to set
    *
    * @throws Exception if the UPS does not return a Boolean
    */
   protected void setBitFromBoolean(IUsbUps ups, String usage, boolean value, Integer bit)
                             throws Exception
   {
      theLogger.traceEntry("Parameters: {}, {}, {}, {}", ups, usage, value, bit);

      // This read uses 2 as its second argument, while the other reads pass 1.
      Object result = ups.get(usage, 2);

      theLogger.debug("Raw data from UPS for " + usage + ": " + result);

      // A response that is not a Boolean, including null, aborts the whole read, and readData then
      // returns null.
      if (result instanceof Boolean)
      {
         if (value == ((Boolean) result).booleanValue())
         {
            theLogger.debug("Setting uL bit " + bit);
            uLBitfield.setBit(bit);
         }
      }
      else
      {
         throw new Exception("Unexpected response type from UPS, returning result: " + uLBitfield);
      }
   }
   
   /**
    * Subclasses override this to set bits on uLBitfield, which readData creates before calling it.
    */
   protected void setULBits(IUsbUps ups)
               throws Exception
   {
      theLogger.debug("Default implementation sets no bits");
   }
}
