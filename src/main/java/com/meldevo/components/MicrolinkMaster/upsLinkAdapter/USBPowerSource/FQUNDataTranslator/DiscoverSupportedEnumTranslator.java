/*
 * Lets one enum translator serve several candidate USB usages. On the first read it tries each
 * usage in order through EnumTranslator.readData and keeps the first that returns a value. Later
 * reads go straight to that usage. Until a candidate succeeds, every call searches again.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DiscoverSupportedEnumTranslator is a subclass that handles looping through and
 * searching for a supported USB Usage, amongst multiple usages. For use in
 * the case where this adapter will need to work properly with multiple UPS
 */
public class DiscoverSupportedEnumTranslator extends EnumTranslator {
	private static final Logger logger = LogManager.getLogger(DiscoverSupportedEnumTranslator.class);
	boolean isUSBUsageDiscovered = false;
	/**
	 * Candidate usages in the order they are tried; the constructor replaces this empty default
	 * with the caller's array.
	 */
	String	allUSBUsages[] = new String[0];

	public DiscoverSupportedEnumTranslator (String theuLUsage, String allUSBUsages[]) {
		logger.trace (Arrays.toString(allUSBUsages));
		this.theuLUsage = theuLUsage;
		this.allUSBUsages = allUSBUsages;
	}

	@Override
	public IMicroLinkDataType readData(IUsbUps ups) throws DeviceClosedException, UnsupportedUsageException
	{
		IMicroLinkDataType response = null;
		
		if (isUSBUsageDiscovered)
			response = super.readData(ups);
		else
			for (int i = 0; !isUSBUsageDiscovered && i < allUSBUsages.length; i++) {
				// The inherited read uses theUSBUsage, so it must be set first; after a hit it
				// stays on the winning usage.
				theUSBUsage = allUSBUsages[i];
				
				logger.debug("Checking usage {}: {}", i, allUSBUsages[i]);
				
				response = super.readData(ups);
				
				if (response != null) {
					logger.debug("Found usage, won't need to search again");
					isUSBUsageDiscovered = true;
				}
			}
		
		
		// Reached with null when the array is empty, no candidate answered, or a found usage stops
		// returning data; the message names the last usage tried.
		if (response == null)
			throw new UnsupportedUsageException ("Unsupported Command:" + theUSBUsage);
		
		return response;
	}
}
