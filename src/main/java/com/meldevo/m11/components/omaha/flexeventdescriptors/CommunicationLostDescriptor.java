/*
 * Describes the communication-lost flex event by pairing Communication.CommunicationLost's
 * ObjectId with formatters and an HTML id keyed by "CommunicationLost", under the "Communications"
 * group. Every action is permitted.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class CommunicationLostDescriptor implements IFlexEventDescriptor {

	@Override
	public ObjectId getObjectId() {
		return Communication.CommunicationLost.getObjectId();
	}

	@Override
	public IFormatter getNameFormatter() {
		return new EventNameFormatter("CommunicationLost");
	}

	@Override
	public IFormatter getDescriptionFormatter() {
		// The description formatter is created anew on each call from the same key the HTML id
		// returns.
		return new EventDescriptionFormatter("CommunicationLost");
	}

	@Override
	public String getGroup() {
		return "Communications";
	}

	@Override
	public String getHTMLId() {
		return "CommunicationLost";
	}

	@Override
	public boolean isFlexEventActionAllowed(ObjectId action) {
		// True for every action, Shutdown included; the parameter is never read, so null is
		// accepted.
		return true;
	}

}
