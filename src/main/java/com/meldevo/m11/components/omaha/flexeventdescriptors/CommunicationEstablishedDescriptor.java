/*
 * Describes the communication-established flex event by tying
 * Communication.CommunicationEstablished's ObjectId to formatters and an HTML id keyed by
 * "CommunicationEstablished". Its group string is "Communications", plural, while the event key is
 * singular. Shutdown is the only action it rejects.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class CommunicationEstablishedDescriptor implements IFlexEventDescriptor {

	@Override
	public ObjectId getObjectId() {
		return Communication.CommunicationEstablished.getObjectId();
	}

	@Override
	public IFormatter getNameFormatter() {
		// A new name formatter is built on every call rather than cached.
		return new EventNameFormatter("CommunicationEstablished");
	}

	@Override
	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter("CommunicationEstablished");
	}

	@Override
	public String getGroup() {
		return "Communications";
	}

	@Override
	public String getHTMLId() {
		return "CommunicationEstablished";
	}

	@Override
	public boolean isFlexEventActionAllowed(ObjectId action) {
		// A Shutdown action id gives false and any other action id gives true; a null action
		// throws NullPointerException since equals is invoked on it.
		return action.equals(FlexActions.Shutdown.getObjectId()) ? (false) : (true);
	}

}
