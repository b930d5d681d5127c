package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces;

import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParameters;

/**
 * Interface for translator runner objects to implement. Creates a generic contract
 * for accessing the translator detector's capabilities.
 */
public interface IDeviceDetectorRunner extends IBaseRunner {

    /**
     Set the comm parameters for the detector caller.
     */
    public void setCommParameters(final ICommParameters commParamsObj, final String devSAddress);

    /**
     For calling threads that need detection.
     */
    public void stopProcessing();
}
