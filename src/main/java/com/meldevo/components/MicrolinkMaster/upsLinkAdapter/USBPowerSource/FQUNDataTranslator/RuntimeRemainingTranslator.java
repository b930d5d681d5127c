package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBinaryPointInteger;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuntimeRemainingTranslator extends FloatTranslator {
	private final static Logger theLogger = LogManager.getLogger(RuntimeRemainingTranslator.class);

	public RuntimeRemainingTranslator(String uLUsage, String USBUsage) {
		super(uLUsage, USBUsage);
	}

	/**
	 * This class overrides the readData method to allow us to feed back fake
	 * runtime remaining values to our microlink clients. If the agent status
	 * is "UPS_POWER_FAIL_STATE" and the usage 0x84:0x1A:0xFF86:0x52 reads 10,
	 * a fake runtime remaining value is sent. Otherwise send the actual value.
	 */
	@Override
	public IMicroLinkDataType readData(IUsbUps anUPS) throws DeviceClosedException, UnsupportedUsageException {
		theLogger.traceEntry(theUSBUsage);
		IUPSStatus upsstatus = DataModelRegistry.getDataModel(IUPSStatus.class);
		if(upsstatus!=null){
			Object x = anUPS.get("0x84:0x1A:0xFF86:0x52", 1);
			theLogger.debug("Raw data from UPS for "+ "0x84:0x1A:0xFF86:0x52" + ": " + x);
			// Both checks must hold; with no status model, or any other reading, the real UPS
			// value is returned.
			if (upsstatus.getAgentHsmStatus().equals("UPS_POWER_FAIL_STATE") &&  x instanceof Integer && (int)x == 10) {
				theLogger.info("Detected PowerChute Agent in a Simple Signalling Configuration and IE Card/Share-UPS has instructed UPS/PowerChute Agent to Shutdown.");
				return fakeRuntimeRemaining();
			}
		}
		return super.readData(anUPS);
	}

	/**
	 * Helper method which fakes up the RUNTIME REMAINING value as the total
	 * application and OS shutdown duration plus 5 seconds.
	 * 
	 * @return A MicroLinkBinaryPointInteger with the faked RUNTIME REMAINING
	 *         value, or null if it could not be created.
	 */
	private MicroLinkBinaryPointInteger fakeRuntimeRemaining() {
		theLogger.traceEntry();
		MicroLinkBinaryPointInteger returnThis = null;

		String ms = null;
		try {
			IOSShutdown shut = DataModelRegistry.getDataModel(IOSShutdown.class);
			if(shut!=null){
				// Example: a total shutdown duration of 120 gives a reported runtime of 125.
				int shutdownmins = shut.getTotalAppAndOSShutdownDuration();
				int runtime = shutdownmins + 5;
				ms = Integer.valueOf(runtime).toString();
				// Built as 4 bytes, unsigned, with binary point and decimal point at 0, so the
				// value is a plain integer.
				returnThis = new MicroLinkBinaryPointInteger(4, false);
				returnThis.setBinaryPointInformation(0, 0);
				returnThis.setBPIFromDecimalString(ms);
				theLogger.debug("Faking FQUID.RUNTIME_REMAINING: FQUID = 02:04.05.9F. Returning " + ms + " Seconds.");
			}
		} catch (Exception e) {
			theLogger.error("RUNTIME REMAINING: MicroLinkBinaryPointInteger manipulation occurred: " + e.getMessage());
			// On any failure null is returned instead of falling back to the real runtime.
			returnThis = null;
		}

		return theLogger.traceExit(returnThis);
	}

}
