/*
 * Receives device presence events and connects newly detected devices to the power source. start
 * must run first to supply the power source and data source. Until then, deviceDetected only
 * reports at critical debug level that the power source is missing. Once started, each detection
 * builds transient data objects from the data source through the data object creator, hands them
 * to the power source, then signals the detection. Loss of communication is only logged.
 */
package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataObjectCreator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceDetector;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.debug.M11Debug;

import org.apache.log4j.Logger;

public class DeviceDetector implements IDeviceDetector {

	private static final Logger theLogger = Logger.getLogger(DeviceDetector.class);

	private IDeviceTranslator theDeviceTranslator;
	private IDataObjectCreator theDataObjectCreator;
	private IPowerSourceDataSource thePowerSourceDS;
	private IIndependentPowerSource theIPowerSource;

	public DeviceDetector() {
	}

	public DeviceDetector(IDeviceTranslator aDeviceTranslator, IDataObjectCreator aDataObjectCreator) {
		setDeviceTranslator(aDeviceTranslator);
		setDataObjectCreator(aDataObjectCreator);
	}

	public void setDataObjectCreator(IDataObjectCreator aDataObjectCreator) {
		theDataObjectCreator = aDataObjectCreator;
	}

	public void setDeviceTranslator(IDeviceTranslator aDeviceTranslator) {
		theDeviceTranslator = aDeviceTranslator;
	}

	/**
	 * Both references are kept for later detections. stop leaves them in place, so a detection
	 * after stop still reaches this power source.
	 */
	public void start(IIndependentPowerSource aIPowerSource, IPowerSourceDataSource aPowerSourceDS) {
		theIPowerSource = aIPowerSource;
		thePowerSourceDS = aPowerSourceDS;
	}

	public void stop() {

	}

	public void deviceDetected(String aDeviceID, String aFriendlyName, boolean aEventGenFlag) {
		theLogger.warn(String.format("deviceDetected(%s,%s,%b) - called", aDeviceID, aFriendlyName, aEventGenFlag));
		if (null != theIPowerSource)
		{
			theLogger.info("Adding Data Objects");
			// The data objects are added before deviceDetected is called, so the power source
			// already holds them when it is told of the device.
			theIPowerSource.addDataObjects(theDataObjectCreator.createTransientDataObjects(thePowerSourceDS));
			theIPowerSource.deviceDetected();
		}
		else if (M11Debug.Critical) {
			M11Debug.log("PowerSource is null");
		}
	}

	public void deviceCommsLost(String aDeviceID, String aFriendlyName) {
		theLogger.warn(String.format("deviceCommsLost(%s,%s) - called", aDeviceID, aFriendlyName));
	}
}
