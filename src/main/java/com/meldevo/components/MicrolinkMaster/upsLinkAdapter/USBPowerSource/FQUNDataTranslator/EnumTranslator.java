/*
 * Reads an integer USB usage from the UPS and wraps it in a MicroLinkEnum of theSize. The low and
 * high bounds from theMinMaxArr become the enum's range. It returns null when
 * TranslatorUtils.initMinMax fails, when the reply is not an Integer, or when the enum cannot be
 * built.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkEnum;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IUPSLinkConstants;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils.TranslatorUtils;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An EnumTranslator converts USBUsage data to a MicroLinkEnum
 */
public class EnumTranslator extends AbstractNumericTranslator {
	static private final Logger	theLogger = LogManager.getLogger(EnumTranslator.class);
	/**
	 * Makes defineAllowedValues run only on the first successful read of each instance.
	 */
	protected boolean			isAllowedValuesDefined = false;
	
	public EnumTranslator() {
	}
	
	public EnumTranslator(String usbUsage, String ulUsage)
	{
		super(usbUsage, ulUsage);
		theLogger.traceEntry(ulUsage);
	}

	@Override
	public IMicroLinkDataType readData(IUsbUps ups) throws DeviceClosedException, UnsupportedUsageException
	{
		theLogger.debug("-- Translating read data from UPSLink Power summary usage ({}) to MicroLink usage ({})",
							theUSBUsage, theuLUsage);
		
		MicroLinkEnum uLEnum = null;
		
		// Nothing is read from the UPS unless this succeeds; theMinMaxArr, passed in here,
		// supplies the range bounds below.
		if (TranslatorUtils.initMinMax(ups, theUSBUsage, theMinMaxArr)) {
			if (!isAllowedValuesDefined)
				defineAllowedValues();
			
			Object response = ups.get(theUSBUsage, 1);
			theLogger.debug("Raw data from UPS for " + theUSBUsage + ": " + response);
			
			if (response instanceof Integer) {
				String theDecimal = null;
				
				// This sentinel reply is mapped to the decimal "-1" instead of its own number.
				if (IUPSLinkConstants.COUNTDOWN_NOT_IN_PROGRESS.equals((Integer)response)) {
					theDecimal = "-1";
				}
				else {
					theDecimal = ((Integer)response).toString();
				}
				
				try {
					// Any failure while building, ranging or setting the enum is logged and leaves
					// uLEnum null.
					uLEnum = new MicroLinkEnum(theSize);
					uLEnum.addEnumRangeInfo(theMinMaxArr[0].toString(),
											theMinMaxArr[1].toString(),
											"EnumTranslator for " + theUSBUsage);
					uLEnum.setEnumFromDecimalString(theDecimal);
				} catch (Exception e) {
					theLogger.error("Problem creating microlink datatype for {}, returning null.", theUSBUsage, e);
				}
			}
		}
		
		// Null here is turned into UnsupportedUsageException by the discovering subclass.
		return uLEnum;
	}

	/**
	 * Given that a MicroLinkEnum has legal values, they are defined by calling
	 * addEnumRange() on the enum base class. If there are legal values defined,
	 * then this method should be overridden in the subclasses. If there are no 
	 * legal values, do nothing.
	 */
	protected void defineAllowedValues() {
		theLogger.traceEntry("default implementation");
		
		// Overrides that add legal values must also set this flag, or they run again on every
		// read.
		isAllowedValuesDefined = true;
		
		return;
	}
}
