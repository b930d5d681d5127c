package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces;

import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParameters;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.USBDeviceIdentity;

/**
 * Interface for translator objects to implement. Creates a generic contract
 * for accessing the translator's detection capabilities.
 */
public interface IDeviceDetector {

	/**
	 * The translator's detect interface.
	 */
	public USBDeviceIdentity detect(final ICommParameters commParams, final String devSAddress);
}
