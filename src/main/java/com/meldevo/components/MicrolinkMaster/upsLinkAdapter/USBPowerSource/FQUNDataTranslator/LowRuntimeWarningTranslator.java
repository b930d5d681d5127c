package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBinaryPointInteger;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils.TranslatorUtils;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;
import com.meldevo.util.UpslinkAdapterPermanentStorageFactory;
import com.meldevo.util.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A translator for low runtime warning that overrides functions when connected
 * to Back-UPS where the low runtime warning is stored in the m11 permanent
 * storage.
 * 
 * The stored value is cached once it has been read from (or the default written
 * to) the permanent storage.  When a shutdown has been instructed through the
 * Share-UPS / IE Card while on battery, a faked low runtime warning based on the
 * total application and OS shutdown duration is returned.
 */

public class LowRuntimeWarningTranslator extends AllowedValuesTranslator
{
	private static final Logger theLogger = LogManager.getLogger(LowRuntimeWarningTranslator.class);
	private IPermanentStorage thePermanentStorage = null;
	
	/**
	 * Stays false until a stored value has been read, or the default written, so a failed storage
	 * access is retried on the next read.
	 */
	private boolean isInitialised = false;
	
	// Cached Low Runtime Warning for BackUPS
	private Integer cachedBackUPSLowRuntimeWarning = null;
	
	public LowRuntimeWarningTranslator(String USBUsage, String uLUsage)
	{
		super(USBUsage, uLUsage);
	}
	
	@Override
	public IMicroLinkDataType readData(IUsbUps upsLink) throws DeviceClosedException, UnsupportedUsageException
	{
		theLogger.traceEntry(theUSBUsage);
		
		MicroLinkBinaryPointInteger returnValue = null;

		// Fake runtime for passing back to PowerChute Applications
		// This is used when there is a shutdown being initiated
		IUPSStatus upsStatus = DataModelRegistry.getDataModel(IUPSStatus.class);
		if (null != upsStatus)
		{
			// Get the SHARE-UPS communication status
			Object rawData = upsLink.get("0x84:0x1A:0xFF86:0x52", 1);
			theLogger.debug("Raw data from UPS for 0x84:0x1A:0xFF86:0x52: " + rawData);
			
			// The faked warning applies only while the agent is in the power fail state and the
			// Share-UPS status reads exactly the Integer 10; any other type or value falls through
			// to the normal paths.
			if (upsStatus.getAgentHsmStatus().equals("UPS_POWER_FAIL_STATE") && rawData instanceof Integer && ((Integer) rawData).intValue() == 10)
			{
				theLogger.info("Detected PowerChute Agent in a Simple Signalling Configuration " +
						"and IE Card/Share-UPS has instructed UPS/PowerChute Agent to Shutdown.");
				returnValue = fakeLowRuntimeWarning();
			}
		}
		
		IMicroLinkDataType result;
		// A faked value takes priority; Back-UPS reads never reach the superclass and are served
		// from the cache instead.
		if (returnValue == null && TranslatorUtils.isBackUPS())
		{
			if (!isInitialised)
			{
				initBackUPS();
			}
			// If initialisation could not reach storage, this still returns the default of 180 set
			// in initBackUPS.
			result = createBPI(cachedBackUPSLowRuntimeWarning);
		}
		else if (null != returnValue)
		{
			result = returnValue;
		}
		else
		{
			result = super.readData(upsLink);
		}
		
		return result;
	}
	
	@Override
	public boolean writeData(IUsbUps upsLink, char[] data)
	{
		theLogger.traceEntry(theUSBUsage);
		boolean isSuccess = false;
		
		if (TranslatorUtils.isBackUPS())
		{
			//	Store the low runtime warning in permanent storage
			Integer backUPSLowRuntimeWarning = Utils.convertCharArrayToInteger(data);
			theLogger.debug("About to write BackUPS Low Runtime Warning: " + backUPSLowRuntimeWarning);
			
			// If thePermanentStorage is null, try to get it
			if (null == thePermanentStorage)
			{
				theLogger.error("Getting permanent storage");
				// The factory may return null, in which case the write below throws and is caught,
				// leaving the cache unchanged.
				thePermanentStorage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();
			}
			
			// If it is still null, can't write to permanent storage
			try
			{
				thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, "BackUPSLowRuntimeWarning", backUPSLowRuntimeWarning);
				// The cache is updated only after the storage write succeeds, so cache and storage
				// stay in step.
				cachedBackUPSLowRuntimeWarning = backUPSLowRuntimeWarning;
				isSuccess = true;
			}
			catch (Exception e)
			{
				theLogger.info("Could not write to the permanent storage: ", e);
			}
		}
		else
		{
			theLogger.debug("UPSLink UPS, writing to UPS");
			isSuccess = super.writeData(upsLink, data);
		}
		
		theLogger.debug("Write isSuccessful: {}", isSuccess);
		
		return isSuccess;
	}

	/*
	 * Called from readData when the application is shutting down or shutdown has been initiated.
	 * The duration returned will be the application specified shutdown duration plus some extra seconds.
	 */
	private MicroLinkBinaryPointInteger fakeLowRuntimeWarning()
	{
		theLogger.traceEntry();
		
		MicroLinkBinaryPointInteger returnVal = null;
		
		IOSShutdown ossData = DataModelRegistry.getDataModel(IOSShutdown.class);
		if (null != ossData)
		{
			// Ten seconds are added to the total shutdown duration, e.g. 170 seconds of
			// application and OS shutdown gives a warning of 180.
			Integer runTimeDuration = ossData.getTotalAppAndOSShutdownDuration() + 10;
			returnVal = createBPI(runTimeDuration);
			if (returnVal != null)
			{
				theLogger.debug("Faking FQUID.LOW_RUNTIME_WARNING: FQUID = 02:04.05.31. Returning " + runTimeDuration + " Seconds.");
			}
		}
		
		return theLogger.traceExit(returnVal);
	}
	
	/* Creates a MicroLinkBinaryPointInteger object from the given value,
	 * or returns null if it cannot be created.
	 */
	private MicroLinkBinaryPointInteger createBPI(Integer value)
	{
		theLogger.traceEntry();
		
		// Any failure, including a null value, is caught and yields null rather than an exception.
		Object returnValue = null;
		try
		{
			// Create the object
			MicroLinkBinaryPointInteger biv = new MicroLinkBinaryPointInteger(theSize, theSigned);

			// Set the binary point info
			biv.setBinaryPointInformation(theBPlocation, theDDPlocation);
			
			// Set the value
			biv.setBPIFromDecimalString(value.toString());
			returnValue = biv;
		}
		catch (Exception e)
		{
			theLogger.error("Problem creating microlink datatype, returning null: " + e);
		}
		
		return (MicroLinkBinaryPointInteger) theLogger.traceExit(returnValue);
	}
	
	private void initBackUPS()
	{
		// Initialise the cached low runtime warning to the default value and minMaxArr
		cachedBackUPSLowRuntimeWarning = 180;
		theMinMaxArr[0] = 120; // 2 minutes minimum low runtime warning
		theMinMaxArr[1] = 480; // 8 minutes default maximum low runtime warning
		if (TranslatorUtils.isBackUPSLongRun())
		{
			theLogger.info("Long runtime BackUPS, adjusting max low runtime warning");
			// Long-run Back-UPS units allow up to 7200 seconds, that is two hours, instead of 480.
			theMinMaxArr[1] = 7200;
		}
		
		// Attempt to get low runtime warning from permanent storage
		if (null == thePermanentStorage)
		{
			theLogger.info("Getting permanent storage");
			thePermanentStorage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();
		}
		if (null != thePermanentStorage)
		{
			Object backUPSLowRuntimeWarning = null;
			try
			{
				backUPSLowRuntimeWarning = thePermanentStorage.readData(MICROLINKPOWERSOURCE_COMPONENT_ID, "BackUPSLowRuntimeWarning");
				theLogger.debug("BackUPS Low Runtime Warning from m11: " + backUPSLowRuntimeWarning);
			}
			catch (Exception e)
			{
				theLogger.info("No BackUPS Low Runtime Warning in m11: " + e);
			}
			// A missing value, a read failure or a non-Integer value are all treated alike, and
			// the default 180 is written over them.
			if (!(backUPSLowRuntimeWarning instanceof Integer))
			{
				// No stored value, save the default
				try
				{
					thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, "BackUPSLowRuntimeWarning", 180);
					theLogger.debug("Default BackUPS Low Runtime Warning saved to m11");
					isInitialised = true;
				}
				catch (Exception e)
				{
					theLogger.warn("Unable to write BackUPS Default Low Runtime Warning to m11: " + e);
				}
			}
			else
			{
				cachedBackUPSLowRuntimeWarning = (Integer) backUPSLowRuntimeWarning;
				theLogger.info("Cached BackUPS Low Runtime Warning from m11.");
				isInitialised = true;
			}
		}
	}
}
