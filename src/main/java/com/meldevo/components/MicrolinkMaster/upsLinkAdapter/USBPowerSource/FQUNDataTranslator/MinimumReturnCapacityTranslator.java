/*
 * Wraps the inherited float read so that an absent value raises UnsupportedUsageException, and
 * after the first successful read pushes a fixed list of allowed minimum return capacity settings
 * into the data model's outlet group. A flag stops that push from repeating once it succeeds; if
 * the outlet system or group is missing, later reads try again.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Minimum Return Capacity translator.  Responsible for setting the list of 
 * allowable minimum return capacity values into the model.
 */

public class MinimumReturnCapacityTranslator extends FloatTranslator
{
	private static final Logger theLogger = LogManager.getLogger(MinimumReturnCapacityTranslator.class);
	
	/**
	 * Set only once the outlet group has taken the list, so it stays false while the data model is
	 * incomplete.
	 */
	private boolean isAllowedValuesDefined = false;
	
	public MinimumReturnCapacityTranslator(String USBUsage, String uLUsage)
	{
		super(USBUsage, uLUsage);
		theLogger.traceEntry(uLUsage);
	}

	@Override
	public IMicroLinkDataType readData(IUsbUps upsLink) throws DeviceClosedException, UnsupportedUsageException
	{
		theLogger.traceEntry(theUSBUsage);
		IMicroLinkDataType retVal = super.readData(upsLink);
		
		// A null read means the UPS gave no value, so the exception is thrown before any allowed
		// values are defined.
		if (null == retVal)
		{
			throw new UnsupportedUsageException("MinimumReturnCapacity not supported");
		}

		if (!isAllowedValuesDefined)
		{
			defineAllowedValues();
		}
		else
		{
			theLogger.debug("Allowed values already defined");
		}
		
		return retVal;
	}

	/**
	 * The method that can be overridden to create an allowed values list
	 */
	protected void defineAllowedValues()
	{
		theLogger.info("Attempting to resolve allowed values");

		// Arrays.asList gives a fixed-size list backed by an array, so the receiver cannot add or
		// remove entries.
		var allowedValues = Arrays.asList(0, 15, 35, 45, 60, 75, 90);

		IOutletSystem outletSystem = DataModelRegistry.getDataModel(IOutletSystem.class);
		if (null != outletSystem)
		{
			ISwitchedOutletGroup outletGroup = outletSystem.getPCBEOutletGroup();
			if (null != outletGroup)
			{
				outletGroup.setAllowedMinimumReturnSettings(allowedValues);
				theLogger.debug("Successfully defined allowed values");
				isAllowedValuesDefined = true;
			}
		}
	}
}
