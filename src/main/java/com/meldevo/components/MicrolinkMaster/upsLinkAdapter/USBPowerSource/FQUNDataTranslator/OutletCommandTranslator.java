package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils.TranslatorUtils;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;
import com.meldevo.util.UpslinkAdapterPermanentStorageFactory;
import com.meldevo.util.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Outlet Command Translator.
 * Responsible for turning off and shutting down the UPS with a delay.
 * 
 * Command Usages:
 * UPSLink
 * 	- 0x84:0x1C:0x84:0x57 -> Turn OFF with Delay - write
 * 	- 0x84:0x02:0x85:0x45 -> Is UPS Battery OK - expect True or False
 *  - 0x84:0x1C:0xFF86:0x76 -> Turn off delay setting - read
 *  - 0x84:0x1C:0x84:0x56 -> Turn on countdown - write
 *  - 0x84:0x1C:0x84:0x55 -> Shutdown - Battery Kill Delay - write
 * BackUPS
 * 	- 0xff86:0x05:0xff86:0x7C -> RemoteOff/Shutdown - write 1
 * 	- 0xff86:0x05:0x84:0x57, 0x84:0x1C:0x84:0x57, 0x84:0x24:0x84:0x57 -> Turn OFF with Delay - write
 * 
 */

public class OutletCommandTranslator extends CommandTranslator
{
	private static final Logger theLogger = LogManager.getLogger(OutletCommandTranslator.class);
	
	private static final String STAY_OFF_DELAY_KEY = "UPSLinkStayOffDelay";
	/**
	 * Added to the turn off delay to give the turn on countdown, e.g. a delay of 90 gives 94.
	 */
	private static final int FORCE_MINIMUM_RETURN_CHARGE = 4;

	// Permanent storage
	private IPermanentStorage thePermanentStorage;

	private static final int TURN_OFF_WITH_DELAY = 0x1184;			// 4484
	private static final int SHUTDOWN_WITH_DELAY = 0x11C8;			// 4552

	private static final String TURN_OFF_COMMAND = "0";
	private static final String APC_SHUTDOWN_AFTER_DELAY_COMMAND = "1";
	
	public OutletCommandTranslator(String USBUsage, String uLUsage)
	{
		super(USBUsage, uLUsage);
	}
	
	@Override
	public boolean translateAndWrite(IUsbUps upsLink, Integer command) throws Exception
	{
		/* 	
		 *  Cancel an ongoing RTC test before commanding the UPS.
		 */
		IBatterySystem battery = DataModelRegistry.getDataModel(IBatterySystem.class);
		if (null != battery)
		{
			// Find out if BFValue 1 or 2 are set
			int rtcStatus = battery.getRunTimeCalibrationStatusBFValue();
			theLogger.debug("rtcStatus: " + rtcStatus);
			// Bits 1 and 2 of the calibration status mean running and aborted; either one triggers
			// the cancel.
			boolean runTimeCalibrationRunning = Utils.isBitSet(rtcStatus, 1);
			boolean runTimeCalibrationAborted = Utils.isBitSet(rtcStatus, 2);
			if (runTimeCalibrationRunning || runTimeCalibrationAborted)
			{
				theLogger.debug("Cancelling ongoing RTC");
				// Send command to abort the ongoing RTC test
				boolean result = upsLink.set("0x84:0x12:0x84:0x58", String.valueOf(0), 1);
				theLogger.trace("cancel - no test command result: " + result);
				
				if (result)
				{
					// The abort value 3 is sent only after the value 0 is accepted; the outcome of
					// this cancel does not affect the command below.
					result = upsLink.set("0x84:0x12:0x84:0x58", String.valueOf(3), 1);
					theLogger.trace("cancel - abort test command result: " + result);
				}
			}
		}

		boolean retVal = false;
		
		switch (command)
		{
		case TURN_OFF_WITH_DELAY:
			if (TranslatorUtils.isBackUPS())
			{
				String turnOffCountdown = getBackUPSTOffD();
				// First try IOS
				retVal = setFirstSupportedUsage(upsLink,
						new String[] {"0xff86:0x05:0x84:0x57", "0x84:0x1C:0x84:0x57", "0x84:0x24:0x84:0x57"}, turnOffCountdown);
			}
			else
			{
				theLogger.debug("UPSLink turn off required, issuing command to 0x84:0x1C:0x84:0x57");
				retVal = upsLink.set("0x84:0x1C:0x84:0x57", TURN_OFF_COMMAND, 1);
			}
			break;
		case SHUTDOWN_WITH_DELAY:
			if (TranslatorUtils.isBackUPS())
			{
				// Shut down regardless of battery OK
				String turnOffCountdown = getBackUPSTOffD();

				String shutDownUsage = TranslatorUtils.getBackUPSShutDownUsage(upsLink);
				if (null != shutDownUsage)
				{
					theLogger.info("Commanding UPS shutdown using {} with {} seconds delay",
							shutDownUsage, turnOffCountdown);

					// This usage takes a command value instead of a delay
					if ("0xff86:0x05:0xff86:0x7C".equals(shutDownUsage))
					{
						// This usage takes a command value, so the delay is replaced by "1".
						turnOffCountdown = APC_SHUTDOWN_AFTER_DELAY_COMMAND;
					}

					retVal = upsLink.set(shutDownUsage, turnOffCountdown, 1);
				}
				else
				{
					theLogger.error("No shutdown usage found - Back-UPS will not shut down");
				}
			}
			else
			{
				// Only for UPSLink
				Integer backupCapacity = FORCE_MINIMUM_RETURN_CHARGE;
				Object rawData = upsLink.get("0x84:0x02:0x85:0x45", 2);
				theLogger.debug("Raw data from UPS for 0x84:0x02:0x85:0x45: " + rawData);

				if (rawData instanceof Boolean)
				{
					Boolean batteryValid = (Boolean) rawData;
					
					if (batteryValid.booleanValue() == true)
					{
						// A non-Integer response here would throw ClassCastException out of
						// translateAndWrite.
						Integer turnOffDelaySetting = (Integer) upsLink.get("0x84:0x1C:0xFF86:0x76", 1);
						if (turnOffDelaySetting != null)
						{
							Integer turnOnCountdown = turnOffDelaySetting + backupCapacity;
	
							theLogger.info("Commanding shutdown on UPSLink, turnOffDelaySetting: " + turnOffDelaySetting + 
									", turnOnCountdown: " + turnOnCountdown);
							
							// The turn on countdown is set before the turn off delay, and the turn
							// off is sent only if the countdown was accepted.
							retVal = upsLink.set("0x84:0x1C:0x84:0x56", turnOnCountdown.toString(), 1);
							if (retVal)
							{
								retVal = upsLink.set("0x84:0x1C:0x84:0x57", turnOffDelaySetting.toString(), 1);
							}
						}
					}
					else
					{
						// Battery not OK, command shutdown with the stored stay off delay
						if (null == thePermanentStorage)
						{
							theLogger.info("Getting permanent storage");
							thePermanentStorage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();
						}
	
		    			// Assumes the stay off delay has been stored; a missing value makes
		    			// toString below throw.
		    			Integer stayOffDelay = (Integer) thePermanentStorage.readData(MICROLINKPOWERSOURCE_COMPONENT_ID, STAY_OFF_DELAY_KEY);
		    			theLogger.info("UPSLink - Retrieved Stay Off Delay from permanent storage: " + stayOffDelay + ", issuing command to 0x84:0x1C:0x84:0x55");
	
		    			retVal = upsLink.set("0x84:0x1C:0x84:0x55", stayOffDelay.toString(), 1);
					}
				}
				else
				{
					theLogger.error("Unexpected response type from UPS");
				}
			}
			break;
		default:
			theLogger.warn("Unsupported command: " + command);
		}
		
		theLogger.info("isSuccess: " + retVal);
		return retVal;
	}
	
	private String getBackUPSTOffD()
	{
		// Default turn off delay
		String backUPSTOffD = Integer.toString(120);
		Object theTOffDRaw = null;
		// Attempt to get turn off delay from permanent storage
		if (null == thePermanentStorage)
		{
			theLogger.info("Getting permanent storage");
			thePermanentStorage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();
		}
		try
		{
			theTOffDRaw = thePermanentStorage.readData(MICROLINKPOWERSOURCE_COMPONENT_ID, "BackUPSTurnOffDelay");
			theLogger.debug("BackUPS Turn Off Delay from m11: " + theTOffDRaw);
			if (theTOffDRaw instanceof Integer)
			{
				backUPSTOffD = Integer.toString(((Integer)theTOffDRaw).intValue());
			}
		}
		catch (Exception e)
		{
			theLogger.error("Problem getting BackUPS turn off delay from storage, using default: " + e);
		}
		
		return backUPSTOffD;
	}
	
	/**
	 * Try setting the first supported usage from the usages list
	 * @param upsLink the UPS to command
	 * @param usageIDs list of USB Device Usage IDs to try
	 * @param turnOnCountdown command value
	 * @return whether or not the command succeeded
	 */
	private boolean setFirstSupportedUsage (IUsbUps upsLink, String[] usageIDs, String turnOnCountdown)
	{
		boolean retVal = false;
		
		for (String usageID : usageIDs)
		{
			theLogger.info("Commanding UPS using {}", usageID);
			if (usageID.equals("0xff86:0x05:0xff86:0x7C"))
			{
				// Once this usage is reached, the command value replaces the delay for it and for
				// any usage tried after it.
				turnOnCountdown = APC_SHUTDOWN_AFTER_DELAY_COMMAND;
			}
			retVal = upsLink.set(usageID, turnOnCountdown, 1);
			if (retVal)
			{
				theLogger.info("Command Succeeded!");
				break;
			}
		}
		return retVal;
	}
}
