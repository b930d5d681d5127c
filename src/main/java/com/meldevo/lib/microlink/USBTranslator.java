/*
 * Connects MicroLink row reads and command writes to a USB device through a USBDeviceTranslator
 * adaptor. Construction schedules a background task on a daemon timer that polls for a device
 * every 10 seconds. Once a device is found, the task records its serial number as the device
 * address and, on Linux installs, starts the translator's row reading. openDevice sets the open
 * flag that gates readRow and both write methods, and the write methods share a lock so their
 * adaptor calls do not interleave. Bytes from the device are widened to chars 0 to 255, and chars
 * are narrowed back to their low byte when written.
 */
package com.meldevo.lib.microlink;

import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParameters;
import com.meldevo.components.MicrolinkSlave.Interfaces.IDeviceIdentity;
import com.meldevo.components.MicrolinkSlave.Interfaces.IProtocolResourceLoader;
import com.meldevo.components.MicrolinkSlave.protocols.usb.DeviceDetector;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DeviceOpenException;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IDeviceDetector;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IUSBDeviceTranslator;
import com.meldevo.components.MicrolinkSlave.protocols.usb.USBDeviceTranslator;
import com.meldevo.lib.microlink.interfaces.IDeviceTranslator;
import com.meldevo.lib.microlink.interfaces.IMicroLinkTranslator;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class USBTranslator implements IDeviceTranslator
{

    private static final Logger logger = LogManager.getLogger(USBTranslator.class);

    private static final String kUPSDetectTimerName = "USB_UPS_DetectTimer";
    private Timer theUPSDetectTimer;
    private TimerTask theUPSDetectTimerTask;

    /**
     * Pause in milliseconds between failed detection attempts.
     */
    private static final long kUPSDetectDelay = 10000;

    /**
     * Static, so shared by every instance: remembers the last open failure so an identical
     * repeated failure is logged only once.
     */
    private static DeviceOpenException theLastDeviceOpenException = null;

    private boolean deviceIsOpened;

    private IUSBDeviceTranslator usbAdaptor;
    /**
     * Data length of a row. It starts at 8 and is replaced whenever row 0 is read, so later rows
     * are sized by the length row 0 reported.
     */
    private int theRowLength = 8;

    /**
     * Held by both write methods so single-byte and multi-byte writes never overlap.
     */
    private Object theLockObject = new Object();

    private IMicroLinkTranslator theMicroLinkTranslator;
    private SlaveEngine theSlaveEngine;
    private boolean theIsLinuxInstall = false;

    private static final int kDelayBetweenWriteAndRead = 0;

    public USBTranslator( ICommParameters commParameters,
                             IProtocolResourceLoader resourceLoader,
                             SlaveEngine pInSlaveEngine,
                             IMicroLinkTranslator pInMicroLinkTranslator,
                             boolean pInIsLinuxInstall)
    {
        theMicroLinkTranslator = pInMicroLinkTranslator;
        theSlaveEngine = pInSlaveEngine;
        theIsLinuxInstall = pInIsLinuxInstall;
        logger.info("Linux installation = " + theIsLinuxInstall);
        usbAdaptor = new USBDeviceTranslator(resourceLoader, theMicroLinkTranslator);
        // The second argument makes the timer a daemon thread, so a detection loop that is still
        // running does not keep the JVM alive.
        theUPSDetectTimer = new Timer( kUPSDetectTimerName, true );
        doUPSDetect( commParameters );
    }

    private void doUPSDetect( ICommParameters commParameters)
    {
        logger.debug("Starting USB Device detect task");
        theUPSDetectTimerTask = new UPSDetectTimerTask( commParameters );
        theUPSDetectTimer.schedule( theUPSDetectTimerTask, 0 );
    }

    private class UPSDetectTimerTask extends TimerTask
    {
        ICommParameters theCommParameters;
        public UPSDetectTimerTask( ICommParameters commParameters )
        {
              theCommParameters = commParameters;

        }

        /**
         * Runs once on the timer thread and blocks it until a device is detected; an interrupted
         * sleep is ignored and polling simply continues.
         */
        public void run()
        {
            // Keep polling until a USB device shows up
            while( !detectAndIdentifyUPS( theCommParameters ) )
            {
                logger.debug("No USB Device detected, sleeping for 10 secs");
                try
                {
                    Thread.sleep(kUPSDetectDelay);
                }
                catch (InterruptedException ie)
                {

                }

            }
            // Row reading is started from here only on Linux installs, and only after a device has
            // been found.
            if ( theIsLinuxInstall )
            {
                theMicroLinkTranslator.startReadRowTimer();
                theMicroLinkTranslator.doReadRow();
            }
            // Cancelling the timer after its only task finishes lets the timer thread exit.
            theUPSDetectTimer.cancel();
        }
    }

    /**
     * Runs one detection pass with empty options; on success the device serial number is set as
     * the adaptor's device address. Returns false when no device is found, which keeps the
     * detection loop polling.
     */
    public boolean detectAndIdentifyUPS(ICommParameters commParameters)
    {
        boolean result = false;
        String detectOptions = "";
        logger.debug("Attempting to detect USB UPS");
        IDeviceDetector detector = new DeviceDetector(usbAdaptor);
        IDeviceIdentity device = detector.detect(commParameters, detectOptions);
        if (device != null)
        {


            String deviceAddress = device.getUPSSerialNumber();
            usbAdaptor.setDeviceAddress(deviceAddress);
            if (logger.isInfoEnabled())
            {
                logger.info(String.format("Found device, sn: %s", deviceAddress));
            }
            result = true;
        }
        else
        {
            logger.debug("No device detected");
        }
        return result;
    }

    public boolean isMicrolinkSupported()
    {
        return true;
    }

    public void closeDevice()
    {
        usbAdaptor.closeDevice();
        deviceIsOpened = false;
    }

    /**
     * On success the open flag is taken from the adaptor itself rather than assumed true. On
     * DeviceOpenException the flag keeps its previous value, and the error is logged only when its
     * message differs from the last failure's.
     */
    public void openDevice()
    {
    	try {
    		
    		usbAdaptor.openDevice();
    		theLastDeviceOpenException = null;
    		// isMicrolinkSupported returns true, so the close branch is not taken here.
    		if (!isMicrolinkSupported())
    		{
    			closeDevice();
    		}
    		else
    		{
    			// Query the adaptor for the actual open state
				deviceIsOpened = usbAdaptor.isDeviceOpen();
    		}
		} catch (DeviceOpenException e) {
			
			if (theLastDeviceOpenException == null || !theLastDeviceOpenException.getMessage().equals(e.getMessage()))
			{
				theLastDeviceOpenException = e;
				logger.error("USBTranslator.openDevice() - Failed: "+ e);
			}
		}
    	
        if (logger.isDebugEnabled())
        {
            logger.debug( "Opening USB device "+ ((deviceIsOpened) ? " Succeeded" : " Failed") );
        }
    }

    public boolean isDeviceOpen()
    {
        return deviceIsOpened;
    }

    /**
     * Returns null unless the device is open, this is a Linux install, the adaptor is a
     * USBDeviceTranslator and the reply is long enough. Reply byte 1 is the row number and, for
     * row 0, byte 3 is the row length; the data copied from index 1 is wrapped as Row0 for row 0
     * and as Row otherwise.
     */
    public  Row readRow()
    throws IOException, TimeoutException
    {
        byte[] lTemp = null;
        Row result = null;

        if (deviceIsOpened && theIsLinuxInstall)
        {
        	if (usbAdaptor instanceof USBDeviceTranslator)
        	{
        		lTemp = ((USBDeviceTranslator) usbAdaptor).readMicrolinkRow();
    	  
        		// Replies under 10 bytes are rejected before any header byte is read.
        		if ( lTemp.length >= 10 )
    	  		  {
    	  		        	      // Setup our temp char array
    		        char[] lNewChars = null;
	
    		        if ( lTemp[1] == 0 )  	  							// Is this the 0 row - it carries the row length
    		        {
    		        	theRowLength = lTemp[3];                      // Adjust our limit length
    		        }
    		                
    		        // Row length plus 2 sequence bytes plus 1 ID byte; with the default 8 that is
    		        // 11 bytes copied from index 1, so the reply needs at least 12 bytes, and a
    		        // shorter reply returns null.
    		        if ( lTemp.length < theRowLength + 2 + 1 + 1 )
    		        {
    		        	logger.debug("readRow() FAIL - response length = "+lTemp.length);
    		        	return null;
    		        }
    		        byte[] lbTemp = new byte[theRowLength + 2 + 1];         // Setup our temp byte array
    	            System.arraycopy(lTemp, 1, lbTemp, 0, lbTemp.length);    // and copy in the data taking account of the 2 byte Seq, 1 byte ID and the row length
    	            
    		        lNewChars = createCharArrayFromByteArray(lbTemp);
	                  
    		        if ( lTemp[1] == 0 )  			// Is this the variably sized Row 0?	                        	  		       
    		        {
    		        	result = new Row0(lNewChars);
    		        }
    		        else
    		        { 
    		        	result = new Row(lNewChars);
    		        }

    	  	    }
    	  		else
    	  		{
    	  			logger.debug("readRow() FAIL - response length = "+lTemp.length);
    	  		}

        	}    
        }
        else
        {
        	logger.debug("USBTranslator.readRow - failed because device is not open");
        }
        
    	return result;
    }

	/**
	 * Masks each byte with 255 so negative bytes become chars 128 to 255; for example byte -1
	 * becomes char 255 rather than 0xFFFF. Null input gives null.
	 */
	private static char[] createCharArrayFromByteArray(byte[] buffer)
	{
		if(buffer == null)
		{
			return null;
		}
	
		char[] result = new char[buffer.length];
		for (int index = 0; index < buffer.length; ++index)
		{
			result[index] = (char)((int)buffer[index] & 255);
		}
		return result;
	}
	
	/**
	 * Keeps only the low 8 bits of each char, so char 0x1FF is sent as byte 0xFF; null input gives
	 * null.
	 */
	private static byte[] createByteArrayFromCharArray(char[] contents)
    {
    	if(contents == null)
    	{
    		return null;
    	}
    
    	byte[] result = new byte[contents.length];
    	for (int index = 0; index < contents.length; ++index)
    	{
    		result[index] = (byte) (((contents[index] & 255) & 255));
    	}
    	return result;
    }

	/**
	 * Returns true only when the device is open, the adaptor is a USBDeviceTranslator and the
	 * write throws no CommunicationException. When the device is closed it tries to reopen it but
	 * still returns false, so the caller has to send the command again.
	 */
	public boolean writeSingleByteCommand(char inByte)
    {
        byte nativeByte = (byte)((int)inByte & 255);
        boolean returnValue = false;
        synchronized (theLockObject)
        {

            if (deviceIsOpened)
            {
                try
                {	
                	if (usbAdaptor instanceof USBDeviceTranslator)
                	{
                		((USBDeviceTranslator) usbAdaptor).writeSingleByteCommand(nativeByte);
            			returnValue = true;
            		}
                }
                catch (CommunicationException e)
                {
                    logger.info(String.format("USBTranslator.writeSingleByteCommand(0x%x) - failed: %s", nativeByte, e));
                }
            }
            else
            {
                logger.info(String.format("USBTranslator.writeSingleByteCommand(0x%x) - failed because device is not open, opening device", nativeByte));
                openDevice();
            }
        }
        return returnValue;
    }

    /**
     * Unlike the single-byte write, this does not reopen a closed device; it only logs and returns
     * false.
     */
    public boolean writeMultiByteMessage(char[] bytesToSend)
    {
        boolean returnValue = false;
        synchronized (theLockObject)
        {
            if (deviceIsOpened)
            {
            	try {
            		logger.debug("USBTranslator.writeMultiByteMessage(\""+MicroLinkTranslator.getPrintableRow(bytesToSend)+"\")");
            		if (usbAdaptor instanceof USBDeviceTranslator)
            		{
            			byte[] data = createByteArrayFromCharArray(bytesToSend);
            			((USBDeviceTranslator) usbAdaptor).writeMultiByteMessage(data);
            			returnValue = true;
            		}
    			} catch (CommunicationException e) {
                    logger.debug("USBTranslator.writeMultiByteMessage(\""+MicroLinkTranslator.getPrintableRow(bytesToSend)+"\") - failed: " +e);			
    			}
            }
            else
            {
				logger.debug("USBTranslator.writeMultiByteMessage(\""+MicroLinkTranslator.getPrintableRow(bytesToSend)+"\") - failed because device is not open");
            }
        }
        return returnValue;
    }
    
    /**
     * Always 0: no pause is requested between a write and the read that follows it.
     */
    public int getDelayBetweenWriteAndRead()
    {
        return kDelayBetweenWriteAndRead;
    }

}
