package com.meldevo.components.MicrolinkMaster;

/**
 * Told by a UPS link adapter (IAdapterPowerSource) when it has found its device.
 * The MicrolinkMasterEngine is the listener: it then builds the blob from the
 * device's series and starts polling.
 */
public interface IDeviceListener
{
	/** Called by the adapter once its device is detected. */
	public void deviceDetected();
}
