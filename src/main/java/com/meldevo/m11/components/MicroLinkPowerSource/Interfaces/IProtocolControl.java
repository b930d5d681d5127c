package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

/**
 * Interface for additional control APIs to PS' protocol translator (APIs no
 * exposed by the regular IProtocolTranslator interface)
 */
public interface IProtocolControl
{
    /**
     * Turn PS protocol translators off; protocol errors will not be tracked
     *
     * @pre protocol translator must be turned monitoring on
     * @post monitoring had been turned off and protocol errors (during updateData)
     * will not cause device to be considered in comm lost state
     */
    public void pauseMonitoring();


    /**
     * Turn PS protocol translators on; protocol errors will be treated as comm
     * errors causing device/PS comm lost/restored signals
     *
     * @return boolean Returned indication if monitoring was sucessfully resumed
     *
     * @pre monitoring must be turned off
     * @post monitoring had been turned on and protocol errors (during
     * updateData() return true) cause device to be considered in comm lost
     * state
     */
    public boolean resumeMonitoring();

}
