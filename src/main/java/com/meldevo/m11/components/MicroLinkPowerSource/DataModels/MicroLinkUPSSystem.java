/*
 * Reads and writes the UPS name and reports its maximum length. Each call to getName, getNameMax
 * or setName first checks isLynxDSP() and picks one of two stores. When it is true, the name lives
 * in permanent storage under a fixed key for this component, and the length limit is a constant.
 * Otherwise the name is usage "82" on the device, read with getData and written with setData, and
 * its limit comes from that usage's string descriptor.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IStringDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.IUPSSystem;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides system level data and functionality
 * such as the name of the UPS
 */
public class MicroLinkUPSSystem extends AbstractCollectionDataModel implements
		IUPSSystem {
	/**LOGGER*/
	private static Logger theLogger = LogManager.getLogger(MicroLinkUPSSystem.class);
	IStringDescriptor theNameStrDescriptor;
	/**
	 * Storage key for the name, shared by getName and setName on the isLynxDSP() path.
	 */
	private static final String kDeviceNameConfigurationKey= "LynxDSPDeviceName";
	private static final int kLynxMaxNameSTR = 16;
	private ComponentID theComponentId;
	private IPermanentStorage thePermanentStorage;

	/**
	 * Constructor
	 */
	public MicroLinkUPSSystem(IMicroLinkSlave access,IPermanentStorage permStorage, ComponentID id) {
		super(access, "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/fqun");
		// Storage and component id are used only on the isLynxDSP() path, to address the name
		// entry.
		thePermanentStorage = permStorage;
		theComponentId = id;
	}

	/**
	 * Gets the name of the UPS
	 * @return the name of the UPS
	 */
	public String getName() {
		boolean isLynxDSP = isLynxDSP();
		theLogger.debug("getName() - called, isLynxDSP() = "+isLynxDSP);
		// Stays empty if the storage read throws or getData("82") returns null, so callers get ""
		// rather than null on failure.
		String deviceName = "";
		IUsageData data = null;
		if (isLynxDSP) {
			try {
				// The cast expects a String value, which is what setName writes under this key.
				deviceName = (String) thePermanentStorage.readData(theComponentId, kDeviceNameConfigurationKey);
			} catch (StorageEntryException e) {
				if (theLogger.isDebugEnabled()) {
					theLogger.debug("Device name could NOT be read from permanent storage, attempting to write ''");
				}
			}
		} else {
			data = getData("82");
			// Leading and trailing whitespace of the device string is trimmed before it is
			// returned.
			deviceName = (data != null) ? data.toString().trim() : deviceName;
		}
		theLogger.debug(String.format("getName() - returns '%s'", deviceName));
		return  deviceName;
	}

	public int getNameMax() {
		int theValue = 0;
		boolean isLynxDSP = isLynxDSP();
		theLogger.debug("getNameMax() - called, isLynxDSP() = "+isLynxDSP);
		if (isLynxDSP) {
			theValue = kLynxMaxNameSTR;
		} else {
			IUsageDescriptor descriptor = getDescriptor("82");
			if (null != descriptor) {
				// The cast expects usage "82" to have a string descriptor; its size is the limit.
				theValue = ((IStringDescriptor) descriptor).getSize();
			} else {
				if (theLogger.isDebugEnabled()) {
					theLogger.debug("getNameMax() - descripteor is null");
				}
				// 0 is returned when the device gives no descriptor for usage "82".
				theValue = 0;
			}
		}
		return theValue;
	}

	/**
	 * Sets the name of the UPS
	 * @param newName the name string
	 */
	public void setName(String newName) {
		boolean isLynxDSP = isLynxDSP();
		// A null name is logged and ignored, so nothing is written to either store.
		if (newName == null) {
			theLogger.info("setName(null) - called");
			return;
		}
		theLogger.debug(String.format("getName(%s) - called, isLynxDSP() = %b",newName , isLynxDSP));
		if (isLynxDSP) {
			try {
				thePermanentStorage.writeData(theComponentId, kDeviceNameConfigurationKey, newName);
			} catch (StorageEntryException e) {
				if (theLogger.isDebugEnabled()) {
					theLogger.debug("Device name could NOT be read from permanent storage, attempting to write ''");
				}
			}
		} else {
			try {
				setData("82", newName);
			} catch (DataModelException e) {
				// The DataModelException is logged here and not rethrown, so the caller cannot
				// tell the write failed.
				theLogger.info("Could not store the Device Name", e);
			}
		}
	}
}
