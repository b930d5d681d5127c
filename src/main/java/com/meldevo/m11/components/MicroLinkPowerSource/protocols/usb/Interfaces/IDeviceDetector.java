package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces;

import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParameters;
import com.meldevo.components.MicrolinkSlave.protocols.usb.USBDeviceIdentity;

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
