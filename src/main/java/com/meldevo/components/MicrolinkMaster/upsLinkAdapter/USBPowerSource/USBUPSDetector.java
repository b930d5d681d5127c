package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IAdapterPowerSource;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IUPSDetector;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the detector responsible for determine when the device is attached.
 */
public class USBUPSDetector implements Runnable, IUPSDetector {

	/*
	 * Member variables
	 */

	private static final Logger theLogger = LogManager
			.getLogger(USBUPSDetector.class);

	// The search string for the manufacturer name
	private static final String MANUFACTURER_NAME_STRING = "American Power Conversion";

	// The short form of the manufacturer name
	private static final String MANUFACTURER_NAME = "APC";

	// The subject USB device communicator
	private USBUPSCommunicator theUPSCommunicator;

	// Maintains the flag control
	private boolean theContinueFlag = true;

	// Tracks the power source object
	private IAdapterPowerSource theIPowerSource;

	// This device's thread of control
	private Thread thisThread;

	public USBUPSDetector(USBUPSCommunicator aCommunicator) {
		theUPSCommunicator = aCommunicator;
	}

	/*
	 * Interface methods
	 */

	/**
	 * This method starts the detector thread
	 * 
	 * @param aPowerSource
	 *            The power source which this is a member of
	 */
	@Override
	public void start(IAdapterPowerSource aPowerSource) {

		theLogger.debug("start()");

		// -------------------------------------
		// Are we still running?
		// -------------------------------------
		synchronized (this) {
			try {
				// Waits until the previous detector thread has cleared thisThread in internalStop,
				// so that only one detection thread runs at a time.
				for (; null != thisThread;) {
					wait();
				}
			} catch (InterruptedException e) {
				// An interrupt while waiting abandons the start without spawning a thread.
				return;
			}
		}

		// Set the member variables, reset the flag
		theIPowerSource = aPowerSource;
		theContinueFlag = true;

		// Spawn and start the thread
		thisThread = new Thread(this, getClass().toString());
		thisThread.start();
	}

	/**
	 * This method stops the detector thread
	 */
	@Override
	synchronized public void stop() {
		theLogger.debug("stop()");
		// The loop checks this flag between steps; the interrupt only cuts short the two second
		// sleep.
		theContinueFlag = false;

		if (null != thisThread) {
			theLogger.debug("About to interrupt");
			thisThread.interrupt();
		}
	}

	/**
	 * Will be called to clean up the thread and wake up any waiting start.
	 */
	synchronized private void internalStop() {
		theLogger.debug("internalStop()");
		stop();
		// Clearing the thread and notifying lets a blocked start proceed.
		thisThread = null;
		notifyAll();
	}

	/**
	 * This is the detector's thread of control
	 */
	@Override
	public void run() {
		theLogger.debug("run()");

		// Each pass re-enumerates all devices and probes them in order, stopping at the first
		// supported one.
		while (true == theContinueFlag) {
			theLogger.debug("run() - device detection loop");
			// --------------------------------
			// Get a fresh list of devices
			// --------------------------------
			Vector<IUsbUps> aDeviceList = setupDeviceList();
			boolean aDeviceDetectedFlag = false;

			if (aDeviceList != null) {
				theLogger.debug("run() - Detected " + aDeviceList.size()
						+ " devices");

				// --------------------------------------------
				// Check each device until a supported one is found
				// --------------------------------------------
				int i = 0;

				while (true == this.theContinueFlag && false == aDeviceDetectedFlag
						&& i < aDeviceList.size()) {

					IUsbUps aUPS = aDeviceList.elementAt(i++);
					String aSerialNumber = aUPS.getSerialNumber();

					aDeviceDetectedFlag = checkDevice(aSerialNumber);
				}

			} else {
				theLogger.debug("run() - no devices detected");
			}

			if (theContinueFlag == true) {
				// -----------------------
				// Did we get a device?
				// -----------------------
				if (true == aDeviceDetectedFlag) {
					// Detection stops before the listener is told, so a start from that callback
					// can run a new thread once this one exits.
					internalStop();

					// ----------------------------------
					// Tell the power source about it
					// ----------------------------------
					theIPowerSource.deviceDetected();
					break;
				} else {
					// --------------------------------------------------------
					// Sleep for 2 seconds to give the remote device time
					// --------------------------------------------------------
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
						theLogger.debug("run() - Sleep interrupted: " + e);
						// Any interruption of the sleep ends detection, and the loop then exits on
						// the cleared flag.
						internalStop();
					}
				}

			} else {
				theLogger.debug("run() - stopping device detection loop");
				internalStop();
			}
		}

		theLogger.debug("run() - exit");
	}

	// This method will check that the device is valid and supported
	private boolean checkDevice(String aSerialNumber) {
		boolean aDeviceDetectedFlag = false;
		// The communicator is pointed at each candidate in turn, so only one device is probed at a
		// time.
		theUPSCommunicator.setDeviceSerialNumber(aSerialNumber);

		// -----------------------------------------------
		// Open the communicator, get the device string
		// and and verify the FW
		// -----------------------------------------------
		try {

			String manufacturer = null;

			IMicroLinkDataType procDO = theUPSCommunicator
					.queryDevice("0x84:0x04:0x84:0xFD");

			assert procDO != null;
			manufacturer = new String(procDO.getValueByteArray(), "UTF-8");
			theLogger.debug("manufacturer: " + manufacturer);

			// --------------------------------------------
			// There are only APC devices we care about
			// --------------------------------------------
			if (true == manufacturer.trim().equals(MANUFACTURER_NAME_STRING)
					|| true == manufacturer.trim().equals(MANUFACTURER_NAME)) {
				// ---------------------------------
				// Check the FW version
				// ---------------------------------
				IMicroLinkDataType fwData = theUPSCommunicator
						.queryDevice("02:04.09.03:10[00].02:4A");

				assert fwData != null;
				String aFWString = new String(fwData.getValueByteArray(),
						"UTF-8");

				aDeviceDetectedFlag = isFWSupported(aFWString);

			} else {
				theLogger.info("Detected non-APC device");
			}

		} catch (Exception e) {
			theLogger.warn("Exception querying device on detection: " + e);
		}

		return aDeviceDetectedFlag;
	}

	// This method builds a device list from the USB enumeration and returns it.
	private Vector<IUsbUps> setupDeviceList() {

		theLogger.debug("setupDeviceList()");

		Vector<IUsbUps> aList = null;
		// Resetting first forces a fresh enumeration, so newly attached devices are seen.
		theUPSCommunicator.reset();
		aList = theUPSCommunicator.enumerateDevices();

		return aList;
	}

	// This method will return whether or not the device given by the
	// firmware ID is supported.
	private boolean isFWSupported(String aFWString) {
		boolean aSupportedFWFlag = false;

		theLogger.debug("isFWSupported() FW: " + aFWString);

		// If the FW is null, then bail, there's nothing more to do
		if (aFWString != null) {
			// Rejects firmware strings that contain "null" in any case, for example "NULL".
			if (aFWString.toLowerCase().contains("null") == false) {
				aSupportedFWFlag = true;
			}
		}

		return aSupportedFWFlag;
	}

}
