package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataObjectCreator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceDetector;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.debug.M11Debug;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns detection callbacks into data object creation on the power source. start() must be called
 * before deviceDetected has any effect.
 */
public class DeviceDetector implements IDeviceDetector {
	private static final Logger theLogger = LogManager.getLogger(DeviceDetector.class);

	private IDeviceTranslator theDeviceTranslator;
	private IDataObjectCreator theDataObjectCreator;
	private IPowerSourceDataSource thePowerSourceDS;
	private IIndependentPowerSource theIPowerSource;

	public DeviceDetector() {
	}

	public DeviceDetector(IDeviceTranslator deviceTranslator, IDataObjectCreator dataObjectCreator) {
		this.setDeviceTranslator(deviceTranslator);
		this.setDataObjectCreator(dataObjectCreator);
	}

	@Override
	public void setDataObjectCreator(IDataObjectCreator theDataObjectCreator) {
		this.theDataObjectCreator = theDataObjectCreator;
	}

	@Override
	public void setDeviceTranslator(IDeviceTranslator deviceTranslator) {
		this.theDeviceTranslator = deviceTranslator;
	}

	@Override
	public void start(IIndependentPowerSource powerSource, IPowerSourceDataSource dataSource) {
		this.theIPowerSource = powerSource;
		this.thePowerSourceDS = dataSource;
	}

	@Override
	public void stop() {
	}

	/**
	 * When a device is detected, create the data objects and
	 * send out a device detected event to the independent object.
	 * 
	 * @param fromPort
	 *            The port address that the UPS was detected on.
	 * @param deviceAddr
	 *            The device address string that was read from the UPS.
	 */
	@Override
	public void deviceDetected(String fromPort, String deviceAddr, boolean doFailover) {
		theLogger.warn(String.format("deviceDetected(%s,%s,%b) - called", fromPort, deviceAddr, doFailover));

		// Before start(), a detection only logs; no data objects are created.
		if (null != theIPowerSource) {

			theLogger.info("Adding Data Objects");
			// Data objects must be added before deviceDetected() is signalled, so that listeners
			// see them when the event arrives.
			theIPowerSource.addDataObjects(theDataObjectCreator.createTransientDataObjects(thePowerSourceDS));
			theIPowerSource.deviceDetected();
		} else {
			if (M11Debug.Critical) {
				M11Debug.log("PowerSource is null");
			}
		}
	}

	/**
	 * Called when communications with a device were lost; only logs the event.
	 * 
	 * @param fromPort
	 *            The device port.
	 * @param deviceAddr
	 *            The device address.
	 */
	public void deviceCommsLost(String fromPort, String deviceAddr) {
		theLogger.warn(String.format("deviceCommsLost(%s,%s) - called", fromPort, deviceAddr));
	}
}
