package com.meldevo.m11.application;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;

/**
 * What the agent's main program asks of the component manager: start the M11 components, send
 * them an event, and tell it that the UPS link has reached the UPS.
 */
public interface IPCBE_M11ComponentManager
{
   public void begin();

   /**
    * PCBE_M11ComponentManager drops events sent before begin() has started the components; they
    * are not queued.
    */
   public void sendEvent( Event anEvent );

   public void setCommsEstablishedFlag( boolean aFlag );

   public void setMicrolinkSlaveComponent( IMicroLinkSlave aMicrolinkSlaveComponent );
}
