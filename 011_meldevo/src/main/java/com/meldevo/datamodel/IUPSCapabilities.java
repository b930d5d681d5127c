package com.meldevo.datamodel;

//
// Interface to the capabilities of an UPS
//
public interface IUPSCapabilities {

	public abstract boolean isGreenModeSupported();
	public abstract boolean isSiteWiringFaultSupported();
	public abstract boolean isSetNumOfBatteryPacksSupported();
	public abstract boolean isBypassSupported();
	public abstract boolean isFailureBypassSupported();

}
