package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkEnum;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IUPSLinkConstants;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils.TranslatorUtils;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;
import com.meldevo.util.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StayOffDelayCountdownTranslator extends AbstractNumericTranslator {
	private final static Logger theLogger = LogManager.getLogger(StayOffDelayCountdownTranslator.class);
	private final static int DEFAULT_VALUE = -1;
	private final static int WRITE_RESPONSE_TOLERANCE = 5;
	
	//in event UPS returns wrong value, use this as back-up to return something meaningful
	// and only when we've done a write recently
	private Integer theLastWrittenValue = DEFAULT_VALUE;
	
	public StayOffDelayCountdownTranslator(String uLUsage, String usbUsage) {
		super(uLUsage, usbUsage);
		theLogger.traceEntry(usbUsage);
	}
	
	/**
	 * This method overrides the abstract class implementation of readData.
	 * A reading equal to the "stay off not in progress" value is reported
	 * to the UPSLink client as (-1). A reading slightly below the last
	 * written value is reported as the last written value. All other
	 * readings are pushed as is to the client.
	 */
	@Override
	public IMicroLinkDataType readData(IUsbUps anUPS) throws DeviceClosedException, UnsupportedUsageException {		
		theLogger.debug("-- Translating read data from UPSLink Power summary usage ({}) to MicroLink usage ({})", theUSBUsage, theuLUsage);
		
		MicroLinkEnum microLinkEnum = null;
		
		// Fills theMinMaxArr; if the UPS cannot give a range, nothing is read and the method
		// throws.
		boolean ok = TranslatorUtils.initMinMax(anUPS, theUSBUsage, theMinMaxArr);
		if (ok) {
			Object x = anUPS.get(theUSBUsage, 1);
			theLogger.debug("Raw data from UPS for " + theUSBUsage + ": " + x);				
			if (x instanceof Integer) {
				int resultInt = (int) x;
				String theCheckValue = null;
				
				if (IUPSLinkConstants.STAY_OFF_NOT_IN_PROGRESS.equals(resultInt)) {
					//stay off delay is not pending according to the UPS
					theCheckValue = "-1";
				}
				//countdown is running and UPS is slightly behind the last written value
				else if (resultInt > 0 && 
						theLastWrittenValue > 0 && 
						theLastWrittenValue - resultInt > 0 &&
						theLastWrittenValue - resultInt < WRITE_RESPONSE_TOLERANCE) {
					//UPS not quite there yet, so return what was written
					theCheckValue = theLastWrittenValue.toString();
				} else {
					theCheckValue = ((Integer)resultInt).toString();
				}
				
				//is the result transferable to MicroLink? If yes, return it
				if (null != theCheckValue) {
					try {
						microLinkEnum = new MicroLinkEnum(this.theSize);
						microLinkEnum.addEnumRangeInfo(theMinMaxArr[0].toString(), theMinMaxArr[1].toString(), "EnumTranslator for " + theUSBUsage);
						// The range from initMinMax bounds the enum; a value outside it throws,
						// which ends in UnsupportedUsageException.
						microLinkEnum.setEnumFromDecimalString(theCheckValue);
					} catch (Exception e) {
						theLogger.error("Problem creating microlink datatype for {}, returning null.", theUSBUsage, e);
						microLinkEnum = null;
					}
				}
			}
		}
		
		// Null here covers a range failure, a non-Integer reply and an enum creation failure
		// alike.
		if (null == microLinkEnum) {
			// We could be here because USB UPS didn't give us a usable result,
			// or init wasn't ok, so throw exception so caller knows which FQUN
			// not supported
			throw new UnsupportedUsageException("Unsupported Command:" + theUSBUsage);
		}
		
		return microLinkEnum;
	}

	@Override
	public boolean writeData(IUsbUps anUPS, char[] thePayload) {
		theLogger.traceEntry(theUSBUsage);
		boolean result = false;

		Integer theDecimalValue = Utils.convertCharArrayToInteger(thePayload);
		theLogger.debug("uL value: " + theDecimalValue);
		

		//check the run time calibration status. If RTC is running, cancel it
		IBatterySystem batterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);
		if(batterySystem!=null)
		{
			int rtcStatus = batterySystem.getRunTimeCalibrationStatusBFValue();
			theLogger.debug("rtcStatus: " + rtcStatus);
			// bit 1: Run Time Calibration Running // bit 2: Run Time Calibration Waiting
			boolean isRTCRunning = Utils.isBitSet(rtcStatus, 1) || Utils.isBitSet(rtcStatus, 2);		
			//if RTC running, cancel it
			if(isRTCRunning){
				theLogger.debug("Cancelling ongoing RTC");
				// no test
				result = anUPS.set("0x84:0x12:0x84:0x58", String.valueOf(0), 1);
				theLogger.trace("cancel - no test command result: " + result);
				if (result) {
					// abort test
					result = anUPS.set("0x84:0x12:0x84:0x58", String.valueOf(3), 1);
					theLogger.trace("cancel - abort test command result: " + result);
				}
			}
		}

		// the decimal value is what we want to set, so set it absolutely
		if(null != theDecimalValue) {
			try {
				result = anUPS.set(theUSBUsage, theDecimalValue.toString(), 1);
				if(result) {
					theLogger.info("Data write succeeded");
					// Only a successful write updates the value used for read smoothing.
					this.theLastWrittenValue = theDecimalValue;
				}
			} catch(Exception e) {
				theLogger.error("Problem writing data: " + e);
			}
		}

		return result;
	}
	
}
