/*
 * Describes the AccountLockOut event for the Omaha flex-event list. It supplies the event
 * identifier, name and description formatters and the HTML id, all keyed by the one
 * "AccountLockOut" string, under the "WebServer" group; each getter builds a new object per call.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.Omaha.Formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.Omaha.Formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.events.flexEvents.webServer.AccountLockOut;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class AccountLockOutDescriptor implements IFlexEventDescriptor {
	public ObjectId getObjectId() { return new ObjectId(AccountLockOut.kOid); }
	public IFormatter getNameFormatter() { return new EventNameFormatter("AccountLockOut"); }
	public IFormatter getDescriptionFormatter() { return new EventDescriptionFormatter("AccountLockOut"); }

	public String getGroup() { return "WebServer"; }

	public String getHTMLId() { return "AccountLockOut"; }
    /**
     * Every action except Shutdown is permitted. A null id throws NullPointerException, since
     * equals is called on it.
     */
    public boolean isFlexEventActionAllowed(ObjectId id) { return !id.equals(Shutdown.kOid); }
}
