package com.meldevo.datamodel;

import java.util.ArrayList;
import java.util.Map;

/**
 * The events that are set to act (shut down, send e-mail, run a command file), by event name,
 * as the event configurator gathers them.
 */
public interface IEventsConfigured
{
    /**
     * Keyed by event name, as is the command file map.
     */
    public void setShutdownEvents(Map<String, Integer> someShutdownEvents);

    /**
     * E-mail events are names only, with no value per event.
     */
    public void setEmailEvents(ArrayList<String> someEmailEvents);

    public void setCommandFileEvents(Map<String, Integer> someCommandFileEvents);
}
