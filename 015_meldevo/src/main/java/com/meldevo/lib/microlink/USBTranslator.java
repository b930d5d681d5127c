package com.meldevo.lib.microlink;

import com.meldevo.lib.microlink.interfaces.IDeviceTranslator;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParameters;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceIdentity;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolResourceLoader;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Configuration;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DeviceDetector;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DeviceOpenException;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IUSBDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.USBDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.USBPermanentStorage;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * USB transport for MicroLink rows. The constructor starts a background detect task. When a UPS is
 * found, that task starts the MicroLinkTranslator read loop.
 */
public final class USBTranslator
   implements IDeviceTranslator
{
   private static final Logger logger = Logger.getLogger(USBTranslator.class);
   private static final String kUPSDetectTimerName = "USB_UPS_DetectTimer";
   private Timer theUPSDetectTimer;
   private TimerTask theUPSDetectTimerTask;
   private boolean theIsUPSDetected = false;

   private static final long kUPSDetectDelay = 1000 * 10; // seconds in millisec
   private boolean deviceIsOpened;

   private IUSBDeviceTranslator usbAdaptor;
   /**
    * Row payload length. It is updated from byte 3 of each row-0 buffer and used for every later
    * row.
    */
   private int theRowLength = 8; // used for packet data support, its set at row 0, and lasts for max row length
   private short productID = 0;
   private short vendorID = 0;
   private Object theLockObject = new Object();

   private MicroLinkTranslator theMicroLinkTranslator;

   /**
    * constructor
    */
   public USBTranslator(
      ICommParameters theCommParams,
      IPermanentStorage thePermanentStorage, ComponentID pid,
      IProtocolResourceLoader pProtocolResourceLoader,
      MicroLinkTranslator pMicrolinkTranslator)
   {
      theMicroLinkTranslator = pMicrolinkTranslator;
      Configuration theConfig = new Configuration(new USBPermanentStorage(thePermanentStorage), pid);
      usbAdaptor = new USBDeviceTranslator(theConfig, pProtocolResourceLoader);

      // here, start detect
      theUPSDetectTimer = new Timer(kUPSDetectTimerName, true);
      // Detection runs on the timer thread, so construction returns before any UPS is found.
      doUPSDetect(theCommParams);
   }

   /**
    * kicks off a task that queries for the USB family of UPSs
    */
   private void doUPSDetect(ICommParameters theCommParams)
   {
      logger.debug("Starting USB Device detect task");
      theUPSDetectTimerTask = new UPSDetectTimerTask(theCommParams);
      // run the detect task once, starting now
      theUPSDetectTimer.schedule(theUPSDetectTimerTask, 0);
   }

   /**
    * detects and identifies a serial number for the UPS connected to the device.
    *
    * @param theCommParams  the communication parameters to use
    * @return true if a UPS was detected, false otherwise
    */
   public boolean detectAndIdentifyUPS(ICommParameters theCommParams)
   {
      boolean success = false;
      // An empty pattern is passed to the detector. The first identity it returns is the one used.
      String matchPattern = "";

      logger.debug("Attempting to detect USB UPS");
      IDeviceIdentity theIdentity = new DeviceDetector(usbAdaptor).detect(theCommParams, matchPattern);

      //  have we got device?
      if( theIdentity != null )
      {
         // check for the first UPS only
         String serialNumber = theIdentity.getUPSSerialNumber();

         // tell the interface to access the detected device
         usbAdaptor.setDeviceAddress(serialNumber);
         productID = usbAdaptor.getProductID();
         vendorID = usbAdaptor.getVendorID();

         if (logger.isInfoEnabled()) {
            logger.info("Found device: " + serialNumber +
                  ", product ID is Hex " + Integer.toHexString(productID).toUpperCase());}

         // we have detected a UPS
         success = true;
      }
      else
      {
         logger.debug("No device detected");
      }

      return success;
   }

   /**
    * hook for microlink checkups, maybe not needed here for the USB case
    *
    * @return
    */
   public boolean isMicrolinkSupported()
   {
         return true;
   }

   /**
    * closes device, this can be called from other classes
    */
   public void closeDevice()
   {
      usbAdaptor.closeDevice();
      deviceIsOpened = false;
   }

   /**
    * opens device, called from MicroLinkTranslator
    */
   public void openDevice()
   {
      try
         {
         usbAdaptor.openDevice(); // this opens lower level usb device

         // now do MicroLinkProtocol check
         productID = usbAdaptor.getProductID();
         vendorID = usbAdaptor.getVendorID();

         if (!isMicrolinkSupported())
            {
               closeDevice();
            }
         else
         {
            // The open flag follows what the adaptor reports, not just the fact that no exception
            // was thrown. On DeviceOpenException the flag is left unchanged.
            deviceIsOpened = usbAdaptor.isDeviceOpen(); // just make sure native code agrees with us
         }
      }
      catch (DeviceOpenException e)
      {
         logger.error("USBTranslator.openDevice() - Failed: " + e);
      }

      if (logger.isDebugEnabled())
      {
         logger.debug(
            "Opening USB device "  + (deviceIsOpened ?   " Succeeded" : " Failed"));
      }
   }

   /**
    * hook for open device checkups
    *
    * @return
    */
   public boolean isDeviceOpen()
   {
      return deviceIsOpened;
   }

   /**
    * reads a row from the device
    *
    * @return the row
    */
   public Row readRow()
      throws IOException, TimeoutException
   {

      if (deviceIsOpened)
      {
         byte[] _bufferBytes = null; // will contain the bytes returned from usb layer
         if (usbAdaptor instanceof USBDeviceTranslator)
            {
            //
            // this is the first place where we have row length aligned with the row
            // if its row 0, we get access to total size, otherwise we don't until at row 0 again
            //  This logic is the mirror image of that in SerialTranslator.readRow()
            //
            // now go get it, or get number of rows that the data needs
            _bufferBytes = ((USBDeviceTranslator)usbAdaptor).readMicrolinkRow();

            // At least 10 bytes are needed before byte 3 can be read safely as a row-0 length.
            if( _bufferBytes.length < 8 + 2 ) {

               logger.debug("readRow() FAIL - response length = " + _bufferBytes.length);
               return null;
            }

            if (_bufferBytes[1] == 0) // row 0
               {
               // row length is unsigned, as in SerialTranslator.readRow()
               theRowLength = _bufferBytes[3] & 0xFF;
            }
            byte[] theRowPlusExtraDataBytes = new byte[(theRowLength + 2 + 1)];
            // The buffer must hold the skipped leading byte plus the whole row. Example: a row
            // length of 8 needs 1 + 11 = 12 bytes.
            if( _bufferBytes.length < 1 + theRowPlusExtraDataBytes.length ) {

               logger.debug("readRow() FAIL - response length = " + _bufferBytes.length +
                     ", row length = " + theRowLength);
               return null;
            }
            System.arraycopy(_bufferBytes, 1, theRowPlusExtraDataBytes, 0, theRowPlusExtraDataBytes.length);

            // now, we have dropped off the first byte, let's do some cleanup
            char[] _byteArray = createCharArrayFromByteArray(theRowPlusExtraDataBytes);

            // Now total data is here as a character array
            if (_bufferBytes[1] == 0) // row 0
               {
               return new Row0(_byteArray);
            }
            else
            {
               return new Row(_byteArray);
            }
         }
      }
      else
      {
         logger.debug("USBTranslator.readRow - failed because device is not open");
      }

      return null;
   }

   /**
    * helper used to change from array of bytes to chars after usb does it's job
    *
    * @param pByteArray
    * @return the created char array from the byte array
    */
   private static char[] createCharArrayFromByteArray(byte[] pByteArray)
   {
      if (pByteArray == null)
      {
         return null;
      }
      char[] result = new char[pByteArray.length];

      for (int i = 0; i < pByteArray.length; i++)
      {
         // Masking keeps each byte in the range 0 to 255 instead of sign-extending it into a large
         // char.
         result[i] = (char)(pByteArray[i] & 0x00FF);
      }
      return result;
   }

   /**
    * helper used get byte array so the usb protocol works, mirror image of
    * createCharArrayFromByteArray
    *
    * @param pCharArray  used as source for conversion
    * @return the created byte array from the char array
    */
   private static byte[] createByteArrayFromCharArray(char[] pCharArray)
   {
      if (pCharArray == null)
      {
         return null;
      }

      byte[] result = new byte[pCharArray.length];
      for (int i = 0; i < pCharArray.length; i++)
      {
         // Only the low 8 bits of each char are kept; the second mask has no effect.
         result[i] = (byte)(((pCharArray[i] & 0x00FF) & 0x00FF));
      }

      return result;
   }

   /**
    * write the command to the device
    *
    * @param pCommand the command to write
    * @return true if the command was written ok
    */
   public boolean writeSingleByteCommand(char pCommand)
   {
      // Returns true only when the write reaches the adaptor. Unlike the serial version, a closed
      // device triggers an openDevice attempt, and the method still returns false for this call.
      boolean err = false;

      synchronized (theLockObject)
      {
         if (deviceIsOpened)
         {
            try
               {
               if (usbAdaptor instanceof USBDeviceTranslator)
               {
                  ((USBDeviceTranslator)usbAdaptor).writeSingleByteCommand(
                  (byte)(((pCommand & 0x00FF) & 0x00FF)));
                  err = true;
               }
            }
            catch (CommunicationException e)
            {
               logger.debug(
                  "USBTranslator.writeSingleByteCommand(" +
                  MicroLinkTranslator.getPrintableChar((pCommand)) +
                  ") - failed" + e);
            }
         }
         else
         {
            logger.debug(
               "USBTranslator.writeSingleByteCommand(" +
               pCommand +
               ") - failed because device is not open, opening device");

            openDevice();
         }
      }

      return err;
   }

   /**
    * write the command to the device
    *
    * @param pCommand the command to write
    * @return true if the command was written ok
    */
   public boolean writeMultiByteMessage(char[] pCommand)
   {
      boolean err = false;

      synchronized (theLockObject)
      {
         if (deviceIsOpened)
         {
            try
               {
               logger.debug(
                  "USBTranslator.writeMultiByteMessage(\"" +
                  MicroLinkTranslator.getPrintableRow((pCommand)) + "\")");

               if (usbAdaptor instanceof USBDeviceTranslator)
               {
                  byte[] _byteArray = createByteArrayFromCharArray(pCommand);
                  ((USBDeviceTranslator)usbAdaptor).writeMultiByteMessage(_byteArray);
                  err = true;
               }
            }
            catch (CommunicationException e)
            {
               logger.debug(
                  "USBTranslator.writeMultiByteMessage(\"" +
                  MicroLinkTranslator.getPrintableRow((pCommand)) + "\")" +
                  " - failed: " + e);
            }
         }
         else
         {
            logger.debug(
               "USBTranslator.writeMultiByteMessage(\"" +
               MicroLinkTranslator.getPrintableRow((pCommand)) + "\")" +
               " - failed because device is not open");
         }
      }

      return err;
   }

   /**
    * This class runs a process that retries every 10 seconds to detect a UPS via USB and
    * gets the serial number and product ID,etc.
    */
   private class UPSDetectTimerTask
      extends TimerTask
   {
      ICommParameters theCommParameters;

      public UPSDetectTimerTask(ICommParameters pCommParameters)
      {
         theCommParameters = pCommParameters;
      }

      /**
       * Retries every 10 seconds until a UPS is found. It then starts the read timer and does one
       * immediate read. Because the loop holds the single Timer thread, any other task scheduled
       * on this Timer waits until detection succeeds. An interrupt only cuts the sleep short; it
       * does not end the loop.
       */
      public void run()
      {

         // loop forever, until UPS detect/ID is successful
         while (true)
         {
            // issue the detectAndIdentify call
            boolean isDetected = ((USBTranslator)USBTranslator.this).detectAndIdentifyUPS(theCommParameters);
            // check for completion
            if (isDetected == true)
            {
               //first start up the reading tread...
               theMicroLinkTranslator.startReadRowTimer();

               theMicroLinkTranslator.doReadRow();

               theUPSDetectTimer.cancel();
               break; // out of the infinite loop
            }
            else
            {
               //let's do our housekeeping and sleep for now
               logger.debug("No USB Device detected, sleeping for 10 secs");
               try
               {
                  // release control and yield to other threads
                  Thread.sleep(10 * 1000);
               }
               catch(InterruptedException pException){};
            }
         } //end of while
      } // end of run()
   } // end of class
}
