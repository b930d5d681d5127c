package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceLockException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceOpenException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.InterruptException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IUPSCommunicator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.USBPowerSource.ApcUsbFactory;
import com.meldevo.m11.components.USBPowerSource.IApcUsb;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import java.util.HashMap;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the communicator responsible for establishing a USB link and allowing
 * both read and write access to the data available at the end points.
 */
public class USBUPSCommunicator implements IUPSCommunicator {

	/*
	 * Member Variables
	 */

	private static final Logger theLogger = LogManager.getLogger(USBUPSCommunicator.class);

	// The USB manager
	private IApcUsb theApcUsb;

	// This device communicator
	private IUsbUps theUps;

	// This is the flag that tracks whether the device is currently open or not
	private boolean theDeviceIsOpened = false;

	// This is the object's locking mechanism
	private Mutex theLock = new Mutex();

	// This is the the map of OIDs to data translators
	private HashMap<String, USBRecord> theOIDTable = new HashMap<String, USBRecord>();

	// The serial number associated with this device
	private String theDeviceSerialNumber = null;

	/*
	 * Non-interface Methods
	 */

	public USBUPSCommunicator() {
	}

	/**
	 * This method sets the device serial number
	 * 
	 * @param sn
	 *            The device serial number
	 */
	public void setDeviceSerialNumber(String sn) {
		theDeviceSerialNumber = sn;
	}

	/**
	 * This method will reset the device
	 */
	public void reset() {
		theLogger.traceEntry();

		// Terminate the communicator
		if (theApcUsb != null) {
			// Drops the USB manager so that the following enumeration creates and enumerates a
			// fresh one.
			theApcUsb.resetPowerDeviceList();
			theApcUsb = null;

		}

		Vector<IUsbUps> aList = enumerateDevices();
		// The converter table is reset only when at least one device is present.
		if (0 < aList.size()) {
			FQUIDToUSBConverter.INSTANCE.reset();
		}
	}

	/**
	 * This method returns a list of all devices detected in the USB manager
	 * 
	 * @return The list of upses connected to the medium
	 */
	public Vector<IUsbUps> enumerateDevices() {
		theLogger.traceEntry();

		// Initialize the communicator
		if (theApcUsb == null) {
			// The manager is created and enumerated lazily, only once until reset clears it.
			theApcUsb = ApcUsbFactory.INSTANCE.getApcUsb();
			theApcUsb.enumPowerDevices();
		}

		return theApcUsb.getAllDevices();
	}

	/*
	 * Interface Methods
	 */

	/**
	 * This USB implementation attempts to open the communicator for the first
	 * time.
	 * 
	 * @exception DeviceOpenException
	 *                If the communicator cannot be opened
	 */
	@Override
	public void openDevice() throws DeviceOpenException {

		theLogger.traceEntry();

		// Opening is idempotent; the serial number is only checked on the first open.
		if (!theDeviceIsOpened) {

			// --------------------------------
			// Sanity check
			// --------------------------------
			if (theDeviceSerialNumber == null) {
				throw new DeviceOpenException("Device URL reference is null");
			}

			// -----------------------------------
			// Get and open the device
			// -----------------------------------
			try {
				// Any lookup failure, including a null manager, is turned into
				// DeviceOpenException.
				theUps = theApcUsb.getPowerDevice(theDeviceSerialNumber);

			} catch (Exception e) {

				theLogger.warn("openDevice: " + theDeviceSerialNumber
						+ " not found\n " + e.toString());
				throw new DeviceOpenException(theDeviceSerialNumber
						+ " not found");
			}
			// --------------------------------
			// Sanity check
			// --------------------------------
			if (theUps == null) {
				theLogger.warn("openDevice: UPS reference is null");
				throw new DeviceOpenException("UPS reference is null");
			}

			// ---------------------
			// Open the device
			// ---------------------
			if (theUps.openPowerDevice() == false) {
				theLogger.warn("openDevice: unable to open power device "
						+ theDeviceSerialNumber);
				throw new DeviceOpenException("unable to open power device");

			}

			// ---------------------------------
			// Set the open flag
			// ---------------------------------
			theDeviceIsOpened = true;
		}
	}

	/**
	 * This USB implementation closes the communicator. The device lock is not
	 * released.
	 */
	@Override
	public void closeDevice() {

		if (theDeviceIsOpened) {
			// The flag is cleared even if the device was never opened, so repeated closes are
			// harmless.
			theUps.closePowerDevice();
		}

		theDeviceIsOpened = false;
	}

	/**
	 * This method forcibly closes the device, removes the lock and releases any
	 * waiting threads
	 */
	@Override
	public void forceDeviceClosed() {

		// Mutex guarded
		theLock.lock();

		// Now speed up a close
		unlockDevice();
	}

	/**
	 * This method returns whether or not the communicator is open.
	 * 
	 * @return boolean true if the device is open, false otherwise
	 */
	@Override
	public boolean isDeviceOpen() {
		return theDeviceIsOpened;
	}

	/**
	 * This method will lock the device and open it. The lock will have
	 * re-entrant properties under USB. If you don't hold the lock, you cannot
	 * touch the device. If the device cannot be opened, the lock is released.
	 * 
	 * @exception DeviceClosedException
	 *                If the device cannot be opened
	 */
	@Override
	public void lockDevice() throws DeviceClosedException, InterruptException {

		theLogger.traceEntry();

		// Mutex guarded
		theLock.lock();
		theLogger.trace("lockDevice GOT LOCK");

		// Attempt to open the device, if this fails, then we release the lock
		try {
			openDevice();
		} catch (DeviceOpenException e) {
			// Releases the lock on open failure so that a failed open never leaves the device
			// locked.
			theLock.unlock();
			theLogger.trace("lockDevice RELEASED LOCK");
			throw new DeviceClosedException(e.getMessage());
		}
	}

	/**
	 * This USB implementation closes the device and releases the lock.
	 */
	@Override
	public void unlockDevice() {

		theLogger.traceEntry();

		closeDevice();

		// Mutex guarded
		theLock.unlock();

		theLogger.trace("device unlocked");
	}

	/**
	 * This method communicates a query to the device and returns the found
	 * value. If a value cannot be found, null is returned
	 * 
	 * @param oid
	 *            The Fully Qualified Unique ID of the OID whose value is to be
	 *            queried
	 * @return IMicroLinkDataType The value of the found OID
	 */
	@Override
	public IMicroLinkDataType queryDevice(String oid)
			throws DeviceClosedException, DeviceLockException,
			InvalidValueException, CommunicationException,
			UnsupportedUsageException {

		// ----------------------
		// Setup this method
		// ----------------------
		IMicroLinkDataType aResultMsg = null;
		theLogger.traceEntry(oid);

		// -------------------------------
		// Attempt to acquire the device
		// -------------------------------
		try {
			// Lock and open come before the table lookup, and the finally block below closes and
			// unlocks on every path.
			lockDevice();

		} catch (InterruptException e) {
			theLogger.warn("DeviceTranslator.queryDevice(" + oid.toString()
					+ ") - lockDevice interrupted");
			throw new DeviceLockException(e.getMessage());
		}
		try {
			// --------------------------------------------
			// Convert and get the translator for this FQID
			// --------------------------------------------
			IFQUIDDataTranslator aFQUID = null;
			aFQUID = FQUIDToUSBConverter.INSTANCE.getTable().get(oid);

			if (theLogger.isTraceEnabled() == true) {
				theLogger.trace("aFQUID: " + oid + ", t: " + aFQUID);
			}

			// An FQUID with no translator returns null rather than throwing.
			if (aFQUID != null) {
				aResultMsg = aFQUID.readData(theUps);
			}

		} finally {

			// ---------------------------------
			// Free up the device for others
			// ---------------------------------
			unlockDevice();
		}

		return aResultMsg;
	}

	/**
	 * This method writes data to the device for the specified FQUID. It starts
	 * locking the device. Then it lets the translator write the "data" for the
	 * FQUID. Finally it unlocks the device.
	 * 
	 * @param oid
	 *            The Fully Qualified Unique ID
	 * @param data
	 *            The data to be written
	 */
	@Override
	public void writeToDevice(String oid, char[] data)
			throws DeviceClosedException, DeviceLockException,
			InvalidValueException, InvalidObjectIdException,
			CommunicationException {

		theLogger.traceEntry();

		// -------------------------------
		// Attempt to acquire the device
		// -------------------------------
		try {
			lockDevice();

		} catch (InterruptException e) {
			theLogger.debug("DeviceTranslator.writeToDevice(" + oid.toString()
					+ ") - lockDevice interrupted");
			throw new DeviceLockException(e.getMessage());
		}

		try {
			// --------------------------------------------
			// Convert and get the translator for this FQID
			// --------------------------------------------
			IFQUIDDataTranslator aFQUID = null;
			aFQUID = FQUIDToUSBConverter.INSTANCE.getTable().get(oid);

			if (aFQUID != null) {
				// --------------------------------
				// Let the translator write
				// --------------------------------
				if (!aFQUID.writeData(theUps, data)) {
					theLogger.error("writeToDevice(" + oid + ", "
							+ new String(data) + ") failed");

					// A failed write is reported to callers only as CommunicationException; the
					// lock is still released by the finally block.
					throw new CommunicationException();
				}

				else {
					theLogger.info("writeToDevice(" + oid + ", "
							+ new String(data) + ") success");

					// Give the device time to process
					try {
						// The device lock is held through this one second pause, so other queries
						// wait for it too.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						theLogger
								.warn("Post write sleep interrupted, returning early");
					}
				}

			} else {
				// Writes to an unknown FQUID are logged and otherwise ignored.
				theLogger
						.warn("Unable to retrieve translator, could not write data for "
								+ oid);
			}

		} finally {
			// ---------------------------------
			// Free up the device for others
			// ---------------------------------
			unlockDevice();
		}
	}

	@Override
	public Integer[] queryRange(String oid) throws DeviceClosedException,
			DeviceLockException {

		// ----------------------
		// Setup this method
		// ----------------------
		Integer[] range = null;
		theLogger.traceEntry(oid);

		try {
			lockDevice();

		} catch (InterruptException e) {
			theLogger.debug("DeviceTranslator.queryRange(" + oid
					+ ") - lockDevice interrupted");
			throw new DeviceLockException(e.getMessage());
		}

		try {
			// --------------------------------------------
			// Convert and get the translator for this FQID
			// --------------------------------------------
			IFQUIDDataTranslator aFQUID = null;
			aFQUID = FQUIDToUSBConverter.INSTANCE.getTable().get(oid);

			if (aFQUID != null) {
				range = aFQUID.getRange(theUps);
			}

		} finally {

			// ---------------------------------
			// Free up the device for others
			// ---------------------------------
			unlockDevice();
		}
		return range;
	}

	/*
	 * Privileged Methods
	 */

	/**
	 * This is called by the garbage collector and releases the USB manager.
	 */
	@Override
	protected void finalize() {
		theLogger.traceEntry();

		// Mutex guarded
		theLock.lock();
		theLogger.debug("finalize GOT LOCK");

		// Terminate the communicator
		if (theApcUsb != null) {
			theApcUsb.resetPowerDeviceList();
			theApcUsb = null;

		}

		theLock.unlock();
		theLogger.debug("finalize RELEASED LOCK");
	}

}
