package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils.TranslatorUtils;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * InputStatusTranslator is a subclass for the inputStatus so
 * that we can read the ACPresent and roundtrip to adding that info
 * to the uLBitfield.  In addition, if not a Back-UPS, we will read
 * some data from the UPS (operating voltage, input voltage, upper and
 * lower bound of the input voltage) to determine the boost and trim bits.
 * For Back-UPS, the boost and trim bits are taken from the UPS status
 * value; if that is not available, they are masked out as unsupported.
 */
public class InputStatusTranslator extends BitFieldTranslator {
	static private final Logger	theLogger = LogManager.getLogger(InputStatusTranslator.class);
	// If only the 2 least significant bits are set, the mask
	// indicate that AVR and Boost are not supported.
	private static final String	AVR_NOT_SUPPORTED_MASK = "0011";
	/**
	 * Hysteresis margin in volts. With an upper threshold of 127, trim turns on at 127 or more and
	 * off only at 123 or less.
	 */
	private static final float	kStateReturnOffset = 4.0f;
	/**
	 * Trim and boost persist between reads because of the hysteresis in updateTrimBoost.
	 */
	private boolean				trim = false;
	private boolean				boost = false;

	public InputStatusTranslator (String usbUsage, String ulUsage)
	{
		super(usbUsage, ulUsage);
	}
	
	@Override
	public void setULBits(IUsbUps ups) throws Exception
	{
		theLogger.traceEntry(theUSBUsage);
		Object response = null;
		
		response = ups.get(theUSBUsage, 2);
		theLogger.debug("Result from UPS for ACPresent: " + response);
	
		// Unboxing assumes a Boolean; a null or non-Boolean response throws here.
		if ((Boolean)response) {
			theLogger.debug("Setting uL bit 0");
			uLBitfield.setBit(0);
		}
		else {
			theLogger.debug("Setting uL bit 4");
			uLBitfield.setBit(4);
		}
		
		if (TranslatorUtils.isBackUPS()) {// Back UPS has an odd UPSLink implementation that requires use of different calls
			theLogger.debug("Back-UPS detected; not using UPSLink boost/trim detection mechanism");
			response = ups.get("0x84:0x24:0xFF86:0x60", 1);	// APC UPS status
			
			if (response != null && response instanceof Integer) {
				int rawStatus = ((Integer)response).intValue();
				theLogger.debug("USBUsage.APC_UPS_STATUS={}", rawStatus);
				
				//	Set boost/trim bits from the UPS status code
				if ((rawStatus & 0xA) == 0xA)// bits 1 and 3 both set means trim
					uLBitfield.setBit(6);
				else
					uLBitfield.clearBit(6);
				
				// Requires both bits: a status of 0xC or 0xE sets boost, so 0xE sets boost and
				// trim together.
				if ((rawStatus & 0xC) == 0xC)// bits 2 and 3 both set means boost
					uLBitfield.setBit(5);
				else
					uLBitfield.clearBit(5);
			}
			else
				if (!AVR_NOT_SUPPORTED_MASK.equals(uLBitfield.getMaskHexStr())) {
					theLogger.info("AVR Boost and Trim not supported on UPS; updating InputStatus bitfield");
					setMask(AVR_NOT_SUPPORTED_MASK);
					uLBitfield.setMaskHex(AVR_NOT_SUPPORTED_MASK);
				}
		}
		else {// Non-Back-UPS, so full UPSLink boost/trim detection handling applies
			Object operatingVoltage = null;
			Object inputVoltage = null;
			Object avrUpVoltage = null;
			Object avrDownVoltage = null;
			
			//	Get the output voltage for operatingVoltage
			operatingVoltage = ups.get ("0x84:0x1A:0x84:0x30", 1);
			//	Get the input voltage for inputVoltage
			inputVoltage = ups.get ("0x84:0x1C:0x84:0x30", 1);
			//	Get the lower and upper limits for detecting boost/trim
			avrUpVoltage = ups.get ("0x84:0x1C:0x84:0x54", 1);
			avrDownVoltage = ups.get ("0x84:0x1C:0x84:0x53", 1);
			
			// If any reading is missing, bits 5 and 6 keep their previous values.
			if (operatingVoltage != null && inputVoltage != null && avrUpVoltage != null && avrDownVoltage != null) {
				// Output and input readings are in tenths of a volt, while the thresholds are used
				// as whole volts.
				float dOperatingVoltage = ((Integer)operatingVoltage).intValue() / 10.0f;
				float dInputVoltage = ((Integer)inputVoltage).intValue() / 10.0f;
				float dAvrUpVoltage = ((Integer)avrUpVoltage).intValue();
				float dAvrDownVoltage = ((Integer)avrDownVoltage).intValue();
				
				updateTrimBoost (dOperatingVoltage, dInputVoltage, dAvrUpVoltage, dAvrDownVoltage);
	
				if (boost)
					uLBitfield.setBit(5);
				else
					uLBitfield.clearBit(5);
				
				if (trim)
					uLBitfield.setBit(6);
				else
					uLBitfield.clearBit(6);
			}
		}
	}
	
	/** Use thresholds returned from the UPS to identify if
	 *  Boost or Trim is active based in incoming input voltage.
	 * 
	 * @param operatingVoltage
	 * @param inputVoltage
	 * @param AVRUpVoltage
	 * @param AVRDownVoltage
	 */
	public void updateTrimBoost(float operatingVoltage, float inputVoltage, float AVRUpVoltage, float AVRDownVoltage)
	{
		// Don't consider Boost/Trim bits if the input voltage is bad,
		// e.g. is below the lower or above the upper threshold
		if (inputVoltage < AVRDownVoltage || inputVoltage > AVRUpVoltage)
			return;
		
		// Don't consider Boost/Trim bits if the output is off
		if (operatingVoltage < 10.0f) {
			trim = false;
			boost = false;
			
			return;
		}
		
		// Hysteresis: a state is only left once the voltage moves kStateReturnOffset past its threshold
		if (operatingVoltage >= AVRUpVoltage)
			trim = true;
		if(operatingVoltage <= AVRUpVoltage - kStateReturnOffset)
			trim = false;
		if (operatingVoltage <= AVRDownVoltage)
			boost = true;
		if(operatingVoltage >= AVRDownVoltage + kStateReturnOffset)
			boost = false;
	}
}
