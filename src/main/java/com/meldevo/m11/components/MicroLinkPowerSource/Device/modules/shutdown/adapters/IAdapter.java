/*
 * Operations every shutdown adapter offers on the device outlet: cancel, turn off, turn on, shut
 * down and reboot. Each takes the option flags that fit it plus extraBits, which the
 * implementation merges into the command it writes. writesDelaysWithCommand reports how an adapter
 * handles delays.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters;

import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;

public interface IAdapter 
{
	void cancelCommand( int extraBits ) throws MicroLinkWriteException, CommunicationException, TimeoutException;

    void turnOff( boolean useOffDelay, int extraBits ) throws MicroLinkWriteException, CommunicationException, TimeoutException;
    
    void turnOn( boolean useOnDelay, boolean coldBootAllowed, int extraBits ) throws MicroLinkWriteException, CommunicationException, TimeoutException;
    
    void shutdown( boolean useOffDelay, boolean useOnDelay, int extraBits ) throws MicroLinkWriteException, CommunicationException, TimeoutException;
    
    void reboot( boolean useOffDelay, boolean useOnDelay, boolean coldBootAllowed, int extraBits ) throws MicroLinkWriteException, CommunicationException, TimeoutException;
    
    /**
     * CadillacAdapter returns false here, as its commands carry only delay-use flags and never
     * delay values.
     */
    boolean writesDelaysWithCommand();
}
