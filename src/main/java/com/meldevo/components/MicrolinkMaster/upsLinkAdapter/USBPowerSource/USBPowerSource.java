package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource;

import com.meldevo.components.MicrolinkMaster.IDeviceListener;
import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceLockException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IAdapterPowerSource;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.debug.M11Debug;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the USB PowerSource component that can get the Microlink feature sets
 * from the USB port
 */
public class USBPowerSource implements IAdapterPowerSource {

	/*
	 * Member variables
	 */

	private static final Logger theLogger = LogManager
			.getLogger(USBPowerSource.class);

	private static final String kComponentName = "USBPowerSource";
	public static final ComponentID kComponentID = new ComponentID(
			kComponentName);

	private USBUPSCommunicator theUPSCommunicator;
	private USBUPSDetector theUPSDetector;

	private String theComponentName = kComponentName;
	private IDeviceListener theMaster = null;
	private boolean theStoppedFlag;

	/*
	 * Non-interface Methods
	 */

	/**
	 * This is the constructor
	 */
	public USBPowerSource() {
		theLogger.traceEntry();

		// -----------------------------------
		// Setup the communicator
		// -----------------------------------
		theUPSCommunicator = new USBUPSCommunicator();

		// ----------------------------------------
		// Setup the device detector
		// ----------------------------------------
		theUPSDetector = new USBUPSDetector(theUPSCommunicator);
	}

	/**
	 * This method returns the microlink series to external caller, without the
	 * fear of getting an exception.
	 */
	@Override
	public String getSeries() {
		// Returns null if both attempts fail; callers must handle a null series.
		String series = null;

		try {
			series = calculateSeries();

		} catch (Exception e) {

			theLogger.info("Failed to get Series, retrying");

			try {
				// One second pause before the single retry; an interrupt only shortens the pause
				// and the interrupt status is cleared.
				Thread.sleep(1000);

			} catch (InterruptedException e1) {
			}

			try {
				series = calculateSeries();

			} catch (Exception e1) {

				theLogger.error("Failed to get Series, retry failed: " + e1);
			}
		}
		return series;
	}

	/**
	 * This method will get the Microlink Series from the USB device and return
	 * it.
	 */
	private String calculateSeries() throws DeviceClosedException,
			DeviceLockException, InvalidValueException,
			InvalidObjectIdException, CommunicationException,
			UnsupportedUsageException {
		String series = null;
		String fpUIDString = null;
		IMicroLinkDataType aFPUIDDataType = null;

		aFPUIDDataType = theUPSCommunicator
				.queryDevice("02:04.09.03:10[00].02:4A");
		// Only checked when assertions are enabled; otherwise a null result fails on the next line
		// and is caught by getSeries.
		assert aFPUIDDataType != null;

		// Get the model detail
		fpUIDString = new String(aFPUIDDataType.getValueByteArray());
		theLogger.debug("fwID: " + fpUIDString);

		String product = null;

		// Query the device for the ups model name
		IMicroLinkDataType productID = null;

		productID = theUPSCommunicator
				.queryDevice("02:04.09.44");
		// The model name is optional; product stays null when the query returns nothing or the
		// decode fails.
		if (null != productID) {
			try {
				product = new String(productID.getValueByteArray(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				theLogger.debug(e);
			}
		}

		theLogger.info("upsModel: {}", product);

		int featureSetBitmap = DOCreatorUtils.getUPSFeaturesMask("",
				fpUIDString, product);

		// The series is chosen from feature bits in priority order: 0x100, 0x400 and 0x2000 select
		// the 3.5-4G family, then 0x8000, then bit 1, then the stored protocol id. For example,
		// 0x8080 gives "USBCougar" and 0x0180 gives "USB3.5-4GXL".
		if ((featureSetBitmap & 0x100) == 0 && (featureSetBitmap & 0x400) == 0
				&& (featureSetBitmap & 0x2000) == 0) {

			if ((featureSetBitmap & 0x8000) != 0) {
				if ((featureSetBitmap & 0x80) != 0) {
					series = "USBCougar";
				} else {
					series = "USBMedium";
				}
			} else if ((featureSetBitmap & 1) != 0) {

				series = "USBBackUPS";

				// Update the FQUID map for Back-UPS, if necessary
				FQUIDToUSBConverter.INSTANCE.updateForBackUPS();
			} else {
				// Fall back on the stored protocol id
				boolean mayBeBackUPS = false;
				IPCBESettings pcbeSettings = DataModelRegistry
						.getDataModel(IPCBESettings.class);
				if (pcbeSettings != null) {
					// The protocol id is compared as a boxed value; a null protocol id throws here
					// and the exception reaches getSeries, which retries.
					if (pcbeSettings.getProtocolId().equals(7)) {
						mayBeBackUPS = true;
						theLogger
								.info("calculateSeries - stored protocolId is Back-UPS for "
										+ "UPS Model: "
										+ product
										+ " FW: "
										+ fpUIDString
										+ " - Using Back-UPS USB classification");
					} else if (pcbeSettings.getProtocolId().equals(5)) {
						// Only UnsupportedUsageException marks a Back-UPS; other failures from
						// this query propagate out of calculateSeries.
						try {
							// query for dummy FQUID to see if UPS supports UPSLink
							// USB
							theUPSCommunicator.queryDevice("02:04.3E.2E");
						} catch (UnsupportedUsageException e) {
							// An unsupported query indicates a Back-UPS
							mayBeBackUPS = true;
							theLogger
									.warn("calculateSeries - Unknown UPSLink USB UPS Model: "
											+ product
											+ " FW: "
											+ fpUIDString
											+ " - Using Back-UPS USB classification");
						}
					}
				}

				if (mayBeBackUPS) {
					series = "USBBackUPS";

					// Update the FQUID map for Back-UPS, if necessary
					FQUIDToUSBConverter.INSTANCE.updateForBackUPS();
				} else {
					theLogger
							.error("calculateSeries - Unknown UPSLink USB UPS Model: "
									+ product
									+ " FW: "
									+ fpUIDString
									+ " - Using default 35G_4G USB classification");
					// Any unknown model that is not recognised as a Back-UPS defaults to this
					// series.
					series = "USB3.5-4GXL";
				}
			}
		} else if ((featureSetBitmap & 0x80) != 0) {
			series = "USB3.5-4GXL";
		} else {
			series = "USB3.5-4G";
		}

		return series;
	}

	/*
	 * Interface Methods
	 */

	/**
	 * This starts the microlink communication process inside the
	 * USBpowersource component by starting the device detector, which waits
	 * until a device is attached.
	 * 
	 * @param theMaster
	 *            so that it can call theMaster's associated interfaces.
	 */
	@Override
	public void startCommunicating(IDeviceListener theMaster) {

		this.theMaster = theMaster;
		theStoppedFlag = false;

		theLogger.debug(theComponentName
				+ " IPS startcomm called, starting dev detect");

		// Re-creates the parts that stopCommunicating set to null, so communication can restart
		// after a stop.
		if (theUPSCommunicator == null) {
			theUPSCommunicator = new USBUPSCommunicator();
		}

		if (theUPSDetector == null) {
			theUPSDetector = new USBUPSDetector(theUPSCommunicator);
		}

		// -----------------------------------
		// Start the device detector
		// -----------------------------------

		if (theUPSDetector != null) {
			theUPSDetector.start(this);
		}
	}

	/**
	 * This function should stop microlink communication and release all
	 * resources
	 */
	@Override
	public void stopCommunicating() {
		theLogger.traceEntry();

		// -----------------------
		// Shutdown the detector
		// -----------------------
		if (!theStoppedFlag) {
			theStoppedFlag = true;
			theLogger.debug(theComponentName
					+ " IPS stop comm called, stopping dev detect");

			if (theUPSDetector != null) {
				theUPSDetector.stop();
				theUPSDetector = null;
			}

			// -----------------------
			// Disguard the device
			// -----------------------
			theLogger.debug(theComponentName
					+ " IPS closing device");
			if (theUPSCommunicator != null) {
				// Releases the device lock taken for the close and wakes any waiters before the
				// communicator is dropped.
				theUPSCommunicator.forceDeviceClosed();
				theUPSCommunicator = null;
			}
		}
	}

	/**
	 * This function is called when a device is detected by lower layers and
	 * passes the event on to the master.
	 */
	@Override
	public void deviceDetected() {

		theLogger.traceEntry();

		if (M11Debug.Invocations) {
			M11Debug.enter(this);
		}
		if (M11Debug.Development) {
			M11Debug.log(theComponentName + " IPS device detected");
		}

		if (theMaster != null) {
			theMaster.deviceDetected();
		}
	}

	/**
	 * This function will be called by the microlink, when an attached
	 * interface's device is not responding. This should also start the attached
	 * communicator's device detect process.
	 */
	@Override
	public void deviceNotResponding() {
		theLogger.traceEntry();

		// Restarts detection only while the detector exists; after stopCommunicating it is null
		// and this does nothing.
		if (theUPSDetector != null) {
			theUPSDetector.start(this);
		}
	}

	/**
	 * This function should terminate all resources of this interface.
	 */
	@Override
	public void terminate() {

		theLogger.debug("Terminating UPSLink USB device detection");

		// -----------------------------------
		// Terminate the device detector
		// -----------------------------------
		if (theUPSDetector != null) {
			// The detector is kept, unlike in stopCommunicating, so it can be started again.
			theUPSDetector.stop();
		}

	}

	/**
	 * This function queries the device with the given FQUID and in turn
	 * queryDevice from the actual communicator.
	 */
	@Override
	public IMicroLinkDataType queryDevice(String fquid)
			throws DeviceClosedException, DeviceLockException,
			InvalidValueException, CommunicationException,
			UnsupportedUsageException {
		// Throws NullPointerException if called after stopCommunicating, because the communicator
		// is set to null there.
		return theUPSCommunicator.queryDevice(fquid);
	}

	/**
	 * This function writes to the device with the given FQUID and in turn
	 * writeToDevice from the actual communicator.
	 */
	@Override
	public void writeToDevice(String fquid, char[] data)
			throws DeviceLockException, DeviceClosedException,
			InvalidValueException, InvalidObjectIdException,
			CommunicationException {
		theUPSCommunicator.writeToDevice(fquid, data);
	}

	/**
	 * This function get range of the given FQUID and in turn queryRange from
	 * the actual communicator.
	 */
	@Override
	public Integer[] queryRange(String fquid) {
		// Returns null when the device is closed or locked, or when no translator exists for the
		// FQUID.
		Integer[] ranges = null;
		try {
			ranges = theUPSCommunicator.queryRange(fquid);
		} catch (DeviceClosedException e) {
			theLogger.error("Error retrieving range for " + fquid + ": " + e);
		} catch (DeviceLockException e) {
			theLogger.error("Error retrieving range for " + fquid + ": " + e);
		}
		return ranges;
	}

	@Override
	public ArrayList<String> getTranslatorsOverridingSeriesFile() {
		return FQUIDToUSBConverter.INSTANCE
				.getTranslatorsOverridingSeriesFile();
	}

	@Override
	public void updateSupportedCommands() {
		theLogger.trace("Called updateSupportedCommands()");
	}
}
