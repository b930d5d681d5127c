package com.meldevo.lib.microlink;

import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParameters;
import com.meldevo.components.MicrolinkSlave.Interfaces.IDeviceIdentity;
import com.meldevo.components.MicrolinkSlave.Interfaces.IProtocolResourceLoader;
import com.meldevo.components.MicrolinkSlave.protocols.usb.DeviceDetector;
import com.meldevo.components.MicrolinkSlave.protocols.usb.DeviceOpenException;
import com.meldevo.components.MicrolinkSlave.protocols.usb.Interfaces.IDeviceDetector;
import com.meldevo.components.MicrolinkSlave.protocols.usb.Interfaces.IUSBDeviceTranslator;
import com.meldevo.components.MicrolinkSlave.protocols.usb.USBDeviceTranslator;
import com.meldevo.lib.microlink.interfaces.IDeviceTranslator;
import com.meldevo.lib.microlink.interfaces.IMicroLinkTranslator;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Wrapper class to enable the USBDeviceTranslator to be used within the SlaveEngine
 *
 */
public final class USBTranslator implements IDeviceTranslator
{

	private static final Logger logger = Logger.getLogger(USBTranslator.class);

	/**
	 * Timer used to detect the UPS devices on the USB channel.
	 */
	private static final String kUPSDetectTimerName = "USB_UPS_DetectTimer";
	private Timer theUPSDetectTimer;
	private TimerTask theUPSDetectTimerTask;
	/**
	 * Unused; the detect task has its own 10000 ms sleep.
	 */
	private static final long kUPSDetectDelay = 10000;	//	10s
	
	/**
	 * to keep track of the last exception thrown while trying to open the device
	 * so that we don't spam the log with repeated exceptions for the same cause
	 */
	private static DeviceOpenException theLastDeviceOpenException = null;

	/**
	 * Is the USB connection open
	 */
	private boolean deviceIsOpened;
	
	private IUSBDeviceTranslator usbAdaptor;

	private int theRowLength = 8;
	
	private Object theLockObject = new Object();
	
	private IMicroLinkTranslator theMicroLinkTranslator;

	private SlaveEngine theSlaveEngine;
	
	private boolean theIsLinuxInstall = false;
	
	/**
	 * Constructor
	 *
	 */
	public USBTranslator(ICommParameters theCommParams, IProtocolResourceLoader theResLoader, SlaveEngine theSlaveEngine, IMicroLinkTranslator theMicroLinkTranslator, boolean theIsLinuxInstall)
	{
		this.theMicroLinkTranslator = theMicroLinkTranslator;
		this.theSlaveEngine = theSlaveEngine;
		this.theIsLinuxInstall = theIsLinuxInstall;
		logger.info("Linux installation = " + this.theIsLinuxInstall);
		
		usbAdaptor = new USBDeviceTranslator(theResLoader, this.theMicroLinkTranslator);
		theUPSDetectTimer = new Timer(kUPSDetectTimerName, true);
		
		//	start the detection process using the given comm parameters
		doUPSDetect(theCommParams);

	}
	
	
    private void doUPSDetect(ICommParameters theCommParams)
	{
		if(logger.isDebugEnabled())logger.debug("Starting USB Device detect task");
		theUPSDetectTimerTask = new UPSDetectTimerTask(theCommParams);
		// Detection runs on the timer thread, so the constructor returns without waiting for a
		// UPS.
		theUPSDetectTimer.schedule(theUPSDetectTimerTask, (long)0);	//	start immediately
		
	} // doUPSDetect
    
    
    /**
	 * <code>detectAndIdentifyUPS</code>
	 *
	 * Use a device detector to detect a UPS attached to this machine and,
	 * if found, set the USB device address from its serial number
	 */
	public boolean detectAndIdentifyUPS(ICommParameters theCommParams)
	{

		boolean result = false;

		// An empty filter is handed to the detector as is.
		String filter = "";

		logger.debug("Attempting to detect USB UPS");

		IDeviceDetector deviceDetector = new DeviceDetector(usbAdaptor);

		IDeviceIdentity deviceIdentity = deviceDetector.detect(theCommParams, filter);

		//	if the device is detected, retrieve the UPS serial number
		if(deviceIdentity != null)
		{
			String upsSerialNumber = deviceIdentity.getUPSSerialNumber();

			//	set the USB device's USB interface address based on the serial number
			usbAdaptor.setDeviceAddress(upsSerialNumber);

			if (logger.isInfoEnabled()) logger.info(String.format("Found device, sn: %s", upsSerialNumber));

			result = true;

		}
		else
		{
			logger.debug("No device detected");
		}

		return result;

	}	//	detectAndIdentifyUPS
	
	
	@Override
	public boolean isMicrolinkSupported()
	{
		boolean result = false;

		//	ALL usb devices will legitimately support microlink over USB
		result = true;
		
		return result;

	} // isMicrolinkSupported

	
    @Override
    public void closeDevice()
    {
    	// deviceIsOpened is cleared here, so isDeviceOpen reports false after the device is closed.
    	usbAdaptor.closeDevice();
    	deviceIsOpened = false;
    }


    /**
     * Open the USB connection
     */
    @Override
    public void openDevice()
    {
    	try
    	{   		
    		usbAdaptor.openDevice();
    		// Cleared on success so that the next failure is logged even if its message matches an
    		// earlier one.
    		theLastDeviceOpenException = null;
    		
    		if (!isMicrolinkSupported())
    		{
    			closeDevice();
    		}
    		else
    		{
    			// Taken from the adaptor, not assumed true, because openDevice can return without
    			// throwing and still leave the device closed.
    			deviceIsOpened = usbAdaptor.isDeviceOpen();
    		}
    	}
    	catch (DeviceOpenException theDeviceOpenException)
    	{
    		//	log the exception only if it is different than the last one
    		if (theLastDeviceOpenException == null || !theLastDeviceOpenException.getMessage().equals(theDeviceOpenException.getMessage()))
    		{
    			theLastDeviceOpenException = theDeviceOpenException;
    			logger.error("USBTranslator.openDevice() - Failed: " + theDeviceOpenException);
    		}
    	}
    	
    	if(logger.isDebugEnabled())logger.debug("Opening USB device " + (deviceIsOpened ? " Succeeded" : " Failed"));
    }


    /**
     * If the USB connection is currently open
     *
     * @return boolean
     */
    @Override
    public boolean isDeviceOpen()
    {
    	return deviceIsOpened;
    }


    /**
	 * Reads one row from the USB device (Linux installs only).
	 *
	 * A row whose sequence byte is zero is a Row 0 (header) row;
	 * it defines the row length used for the rows that follow.
	 * 
	 * @see IDeviceTranslator#readRow()
     */
	@Override
	public Row readRow() throws IOException, TimeoutException 
	{        

		Row result = null;
		// Returns null without reading when the device is closed or the install is not Linux.
		if (!deviceIsOpened || !theIsLinuxInstall)
		{
			logger.debug("USBTranslator.readRow - failed because device is not open");
			
		}
		
		else
		{
				char[] rowComponent = null;

				{
					byte[] responseArray = null;
					if (usbAdaptor instanceof USBDeviceTranslator)
					{
						responseArray = ((USBDeviceTranslator)usbAdaptor).readMicrolinkRow();
		
						// Responses shorter than 10 bytes are rejected before the header bytes are
						// indexed.
						if (responseArray.length >= 10)
						{
	
							int rowLength = theRowLength;
							// The sequence byte is at index 1, since index 0 is skipped when
							// copying. A zero there marks Row 0, whose length byte at index 3 is
							// read as unsigned.
							if (responseArray[1] == 0)
							{
								//	specify the TRUE row length
								rowLength = ((int)responseArray[3]) & 0xFF;
						
							}
	
							// The copy below reads rowLength + 3 bytes starting at index 1, so it
							// needs rowLength + 4 bytes. With a length of 8, that is 12.
							if (responseArray.length < rowLength + 4)
							{
								//	response too short to hold the declared row
								if(logger.isDebugEnabled())logger.debug("readRow() FAIL - response length = " + responseArray.length + ", row length = " + rowLength);
								return result;
							}
	
							// The new length is stored only after the size check, so a short Row 0
							// does not change the length used for later rows.
							theRowLength = rowLength;
	
							byte[] responseObj = new byte[theRowLength+3];	//	row length plus 3 bytes
	
							//	skip the first byte of the response
							System.arraycopy(responseArray, 1, responseObj, 0, responseObj.length);
	
							//	convert the response to a char[] so that it can be parsed
							//	further down the MicroLink chain
							rowComponent = createCharArrayFromByteArray(responseObj);
	
	
							if (responseArray[1] == 0)
							{
								result = new Row0(rowComponent);
							}
							else
							{
								result = new Row(rowComponent);
							}
											
						}
						else
						{
							//	response too short to hold a row
							if(logger.isDebugEnabled())logger.debug("readRow() FAIL - response length = " + responseArray.length);
						}
		
					}
				}
		}
		return result;

	}	//	readRow()


    private static char[] createCharArrayFromByteArray(byte[] source)
    {
    	if (source == null)
    	{
    		return null;
    	}
    	else
    	{
	    	char[] destination = new char[source.length];
	    	
	    	//	translate every byte into the respective unsigned value in a char
	    	for (int i = 0; i < source.length; i++)
	    	{
	   			// Masks to 0..255 so that negative bytes become unsigned values: (byte)0xFE
	   			// becomes 254, not a sign-extended char.
	   			destination[i] = (char)(((int)(source[i])) & 0xFF);
	    	}
	    	
	    	return destination;
    	}
    }


    private static byte[] createByteArrayFromCharArray(char[] source)
    {
    	if (source == null)
    	{
    		return null;
    	}
    	else
    	{
	    	byte[] destination = new byte[source.length];
	    	
	    	for (int i = 0; i < source.length; i++)
	    	{
	    		
	    		// Keeps only the low 8 bits of each char.
	    		destination[i] = (byte)(((int)source[i]) & 0xFF & 0xFF);
	    	}
	    	return destination;
    	}
    }


    /**
	 * @see IDeviceTranslator#writeSingleByteCommand(char aCommand)
	 */
	@Override
	public boolean writeSingleByteCommand(char aCommand)
	{
		boolean result = false;
		
		byte commandByte = (byte)(aCommand & 0xFF);

		synchronized (theLockObject)
		{
			if(deviceIsOpened)
			{
				try
				{
					if (usbAdaptor instanceof USBDeviceTranslator)
					{
						((USBDeviceTranslator)usbAdaptor).writeSingleByteCommand(commandByte);
						result = true;
					}
				}
				catch(CommunicationException exception)
				{
					if(logger.isInfoEnabled())logger.info(String.format("USBTranslator.writeSingleByteCommand(0x%x) - failed: %s", commandByte, exception));
				}
		
			}
			else
			{
				logger.info(String.format("USBTranslator.writeSingleByteCommand(0x%x) - failed because device is not open, opening device", commandByte));
				// A write to a closed device triggers an open attempt, but still returns false for
				// this command.
				openDevice();
			}
		}
		return result;

	}


    /**
     * Write a constant string to the UPS
     * @param aMessage char[]
     * @return boolean
     */
    @Override
    public boolean writeMultiByteMessage(char[] aMessage)
    {
	boolean result = false;
	
	synchronized (theLockObject)
	{
		if(deviceIsOpened)
		{
			try
			{
				
				logger.debug("USBTranslator.writeMultiByteMessage(\"" + MicroLinkTranslator.getPrintableRow(aMessage) + "\")");
				
				if (usbAdaptor instanceof USBDeviceTranslator)
				{
					byte[] request = createByteArrayFromCharArray(aMessage);

					((USBDeviceTranslator)usbAdaptor).writeMultiByteMessage(request);
					result = true;
				}
			}
			catch(CommunicationException exception)
			{
				logger.debug("USBTranslator.writeMultiByteMessage(\"" + MicroLinkTranslator.getPrintableRow(aMessage) + "\") - failed: " + exception);
			}
	
		}
		else
		{
			logger.debug("USBTranslator.writeMultiByteMessage(\"" + MicroLinkTranslator.getPrintableRow(aMessage) + "\") - failed because device is not open");
		}
	}	//	synchronized (theLockObject), ..

	return result;

    }	//	writeMultiByteMessage


	@Override
	public int getDelayBetweenWriteAndRead()
	{
		return kDelayBetweenWriteAndRead;
	}


	/**
	 * No delay is needed between a USB write and the following read, while the serial translator
	 * uses 200 ms.
	 */
	private static final int kDelayBetweenWriteAndRead = 0;


    
	/*
	 * USB UPS detection task. Retries every 10 seconds until a UPS is
	 * detected, then starts reading rows on Linux installs.
	 */
	private class UPSDetectTimerTask extends TimerTask {
	
		ICommParameters theCommParameters;
		
		public UPSDetectTimerTask(ICommParameters aCommParameters)
		{
			theCommParameters = aCommParameters;
		}
	
		@Override
		public void run()
		{	 			
			// Runs on the timer thread until a UPS is found; an interrupt only restarts the wait,
			// so this loop cannot be stopped by interrupting the thread.
			while (!detectAndIdentifyUPS(theCommParameters))
			{
				logger.debug("No USB Device detected, sleeping for 10 secs");
				try
				{
					Thread.sleep(10000);
				}
				catch(InterruptedException e)
				{
					continue;
				}
			}
			
			//	we detected a USB device, start reading rows from it
			if (theIsLinuxInstall)
			{
				// Row reading starts only after detection has set the device address, and only on
				// Linux, which matches the check in readRow.
				theMicroLinkTranslator.startReadRowTimer();
				theMicroLinkTranslator.doReadRow();
			}
			theUPSDetectTimer.cancel();
		}
	}

}	//	class USBTranslator, ..
