/*
 * Describes the web server account lock-out event through the descriptor interface. It pairs the
 * event's object id with name and description formatters keyed by "AccountLockOut", places it in
 * the "WebServer" group, reuses that key as its HTML id, and refuses the shutdown flex action.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.WebServerEvents;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class AccountLockOutDescriptor implements IFlexEventDescriptor
{
    public AccountLockOutDescriptor()
    {
        super();
    }

    public ObjectId getObjectId()
    {
        return WebServerEvents.AccountLockOut.getObjectId();
    }

    public IFormatter getNameFormatter()
    {
        return new EventNameFormatter("AccountLockOut");
    }

    public IFormatter getDescriptionFormatter()
    {
        return new EventDescriptionFormatter("AccountLockOut");
    }

    public String getGroup()
    {
        return "WebServer";
    }

    public String getHTMLId()
    {
        return "AccountLockOut";
    }

    /**
     * Checks with equals against the shutdown action's id, so every other action is allowed,
     * including ones this class does not know; a null action throws NullPointerException.
     */
    public boolean isFlexEventActionAllowed(ObjectId action)
    {
        return !action.equals(FlexActions.Shutdown.getObjectId());
    }
}
