/*
 * The UPS system's device name is read, written and size-limited in one of two places, chosen on
 * each call by isLynxDSP(). For Lynx devices the name lives in permanent storage under a fixed key
 * for this component ID, with a fixed maximum length. Otherwise it is usage "82" on the MicroLink
 * device, reached through the collection whose FQUN the constructor's XPath query locates.
 * Failures are logged and not rethrown, so callers get an empty name or a zero length instead of
 * an exception.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IStringDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.IUPSSystem;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;

import org.apache.log4j.Logger;

/**
 * 
 * @see IUPSSystem
 */
public class MicroLinkUPSSystem extends AbstractCollectionDataModel implements
	IUPSSystem
{
	private static Logger theLogger = Logger.getLogger(MicroLinkUPSSystem.class);
	private static final String kDeviceNameConfigurationKey = "LynxDSPDeviceName";
	/**
	 * Reported by getNameMax for Lynx devices instead of a descriptor size.
	 */
	private static final int kLynxMaxNameSTR = 16;

	private ComponentID theComponentId;
	private IPermanentStorage thePermanentStorage;
	IStringDescriptor theNameStrDescriptor;

	/**
	 * @param aMicroLink
	 * @param permanentStorage
	 * @param aComponentId
	 */
	public MicroLinkUPSSystem(IMicroLinkSlave aMicroLink, IPermanentStorage permanentStorage, ComponentID aComponentId)
	{
		// XPath query for the FQUN of the UPSSystem collection
		super(aMicroLink, "//collection[@name='UPSSystem']/fqun");
		thePermanentStorage = permanentStorage;
		theComponentId = aComponentId;
	}

	/*
	 * @see IUPSSystem#getName()
	 */
	public String getName()
	{
		boolean isLynx = isLynxDSP();
		theLogger.debug("getName() - called, isLynxDSP() = " + isLynx);
		// Stays empty when the storage read throws or usage 82 returns null, so those failures
		// reach the caller as an empty name.
		String result = "";
		
		if (isLynx)
		{
			try
			{
				result = (String) thePermanentStorage.readData(theComponentId, kDeviceNameConfigurationKey);
			}catch (StorageEntryException e)
			{
				if (theLogger.isDebugEnabled())
					theLogger.debug("Device name could NOT be read from permanent storage, attempting to write ''");
			}
		}
		else
		{
			// The device name is stored in the Micro Link device
			IUsageData microLinkDeviceName = getData("82");

			if (null != microLinkDeviceName)
			{
				// Trimmed so surrounding whitespace in the device's string is not part of the
				// returned name.
				result = ((IUsageData) microLinkDeviceName).toString().trim();
			}

		}
		theLogger.debug(String.format("getName() - returns '%s'", result));
		return result;
	}

	/**
	 * @see IUPSSystem#getNameMax()
	 */
	public int getNameMax()
	{
		// Remains 0 when the device gives no descriptor for usage 82.
		int nameMax = 0;
		boolean isLynx = isLynxDSP();
		theLogger.debug("getNameMax() - called, isLynxDSP() = " + isLynx);
		if (isLynx)
		{
			nameMax = kLynxMaxNameSTR;
		}
		else
		{
			IUsageDescriptor descriptor = getDescriptor("82");
			if (descriptor != null)
			{
				// The cast expects usage 82 to have a string descriptor, whose size is the maximum
				// name length.
				nameMax = ((IStringDescriptor) descriptor).getSize();
			}
			else
			{
				if (theLogger.isDebugEnabled())
					theLogger.debug("getNameMax() - descripteor is null");
			}
		}
		return nameMax;
	}


	/**
	 * @see IUPSSystem#setName(String)
	 */
	public void setName(String aDeviceName)
	{
		boolean isLynx = isLynxDSP();
		// A null name is dropped before any write, so neither storage nor the device is touched.
		if(aDeviceName == null)
		{
			theLogger.info("setName(null) - called");
			return;
		}
		theLogger.debug(String.format("getName(%s) - called, isLynxDSP() = %b", aDeviceName, isLynx));

		if (isLynx)
		{
			try
			{
				thePermanentStorage.writeData(theComponentId, kDeviceNameConfigurationKey, aDeviceName);
				
			} catch (StorageEntryException e)
			{
				// A failed storage write is only logged at debug level, and the caller is not
				// told.
				if (theLogger.isDebugEnabled())
					theLogger.debug("Device name could NOT be read from permanent storage, attempting to write ''");
								
			}
		}
		else
		{
			// The device name is stored in the Micro Link device
			try{
			setData("82", aDeviceName);
			}catch (DataModelException e)
			{
				// A failed device write is logged and swallowed, and the previous name stays in
				// place.
				theLogger.info("Could not store the Device Name", e);
				
			}
		}
	}

}
