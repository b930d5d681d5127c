package com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses;

import com.meldevo.datamodel.IEventsConfigured;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores the information on which Actions Database State Changes map to an action and also Shutdown if the
 * Powersource state changes.
 *
 */
public class EventsConfigured implements IEventsConfigured
{
    // Command _file_to_configuration_state
    private Map<String, Integer> commandFileEvents;

    // Indicates that email should be sent if contained in State
    private ArrayList<String> emailEvents;

    // Shutdown on_configuration_state
    // Used to keep track of which events that we're configured to Shutdown on, and the shutdown period
    private Map<String, Integer> shutdownEvents;

    /**
     * Constructor
     */
    public EventsConfigured()
    {
        // All three collections start empty rather than null, so callers can read them before any
        // setter runs.
        commandFileEvents = new HashMap<String, Integer>();
        emailEvents = new ArrayList<String>();
        shutdownEvents = new HashMap<String, Integer>();
    }

    /**
     * Getter
     *
     * @return - the state to command map
     */

    public Map<String, Integer> getCommandFileEvents()
    {
        // Returns the live map, not a copy; changes made by the caller are seen by this object.
        return commandFileEvents;
    }

    /**
     * Setter
     *
     * @param commandFileEvents - command file event
     */
    @Override
    public void setCommandFileEvents(Map<String, Integer> commandFileEvents)
    {
        // Stores the reference as given; a later change to the caller's map shows up here, and
        // null is accepted.
        this.commandFileEvents = commandFileEvents;
    }

    /**
     * Getter
     * @return - the email events
     */
    public ArrayList<String> getEmailEvents()
    {
        return emailEvents;
    }

    /**
     * Setter
     * @param emailEvents
     */
    @Override
    public void setEmailEvents(ArrayList<String> emailEvents)
    {
        // Keeps the caller's list itself, so later changes to that list are seen here.
        this.emailEvents = emailEvents;
    }

    /**
     * Getter
     * @return - state only to shutdown configuration
     */
    public Map<String, Integer> getShutdownEvents()
    {
        return shutdownEvents;
    }

    /**
     * Setter
     * @param shutdownEvents
     */
    @Override
    public void setShutdownEvents(Map<String, Integer> shutdownEvents)
    {
        // Keeps the caller's map as passed; values are the shutdown period for each state key.
        this.shutdownEvents = shutdownEvents;
    }
}
