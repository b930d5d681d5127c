package com.meldevo.m11.components.LegacyConsoleCommunication;

import com.meldevo.m11.arch.event.Event;

/**
 * Receives events to be posted.
 */
public interface IEventPostCallback
{
    /**
     * Posts an event.
     * 
     * @param e -
     *            The event to be posted
     */
    public void postEvent(Event e);
}
