package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SimpleSignalingPowerSource;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceOpenException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IAdapterPowerSource;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IUPSDetector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * SimpleSignalingUPSDetector
 * 
 * 		This module is the responsible party when it comes to UPS detection. 
 * Created as a thread that attempts to open the UPS device.
 * 
 * Once the UPS has been detected, it will notify its power source.
 * 
 */
public class SimpleSignalingUPSDetector implements Runnable, IUPSDetector
{
	private static final Logger theLogger = LogManager.getLogger(SimpleSignalingUPSDetector.class);

	private SimpleSignalingUPSCommunicator theUPSCommunicator;
	private IAdapterPowerSource theIPowerSource; 
	
	private Thread thisThread;
	
	/**
	 * SimpleSignalingUPSDetector Constructor
	 * 
	 * @param theUPSCommunicator	SimpleSignalingUPSCommunicator
	 */
	public SimpleSignalingUPSDetector(SimpleSignalingUPSCommunicator theUPSCommunicator)
	{
		theLogger.traceEntry("Parameters: {}", theUPSCommunicator);

		this.theUPSCommunicator = theUPSCommunicator;	
	
		theLogger.traceExit();
	}
	
	/**
	 * start
	 * 
	 *  Start the thread
	 * 
	 * @param iPowerSource
	 */
	@Override
	public void start(IAdapterPowerSource iPowerSource)
	{
		theLogger.traceEntry();

		// Waits until the previous detection thread has reset the communicator. If interrupted,
		// it returns without starting a new one.
		synchronized (this)
		{
			try {
	            // run clears thisThread and notifies once it has reset the communicator.
	            while (thisThread != null) 
	            {
	                wait();	
	            }
	        } 
			catch (InterruptedException e) 
			{
				return;
	        }
		}
		// If it is being started again -- update reference
		theIPowerSource = iPowerSource;

		thisThread = new Thread(this, this.getClass().toString());
		thisThread.start();

		theLogger.traceExit();
	}
	
	/**
	 * stop
	 * 
	 *  Stop the thread
	 *
	 */
	@Override
	public synchronized void stop()
	{
		theLogger.traceEntry();
		
		// Only closes the device. The detection thread is not interrupted and thisThread is not
		// cleared.
		theUPSCommunicator.closeDevice();
		theLogger.info("Device detection stopped.");
		
		theLogger.traceExit();
	}
	
	/**
	 * run
	 * 
	 *  Detect UPS and notify
	 * 
	 */
    @Override
    public void run() 
    {
    	theLogger.traceEntry();
          
		try {
			// An interrupt during this short pause is ignored, and detection goes ahead anyway.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			// Do Nothing here...
		}
		
		//Reset the UPSCommunicator
		theUPSCommunicator.reset();
		
		// Lets a later start, also one made from the deviceDetected callback, run detection again.
		synchronized (this)
		{
			thisThread = null;
			notifyAll();
		}
		
		// If the device is already open, the power source is not notified again.
		if (!theUPSCommunicator.isDeviceOpen())
		{
			try {		
				theUPSCommunicator.openDevice();
				theLogger.debug("Device detection succeeded.");
				theIPowerSource.deviceDetected();
			
			} catch (DeviceOpenException e) {
				// A failed open is only logged. There is no retry and the power source is not
				// notified.
				theLogger.error("Failed to Open device: " + e.getMessage());
			}
		}

		theLogger.traceExit();
		
    }
    
}
