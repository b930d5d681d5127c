/*
 * Describes the EnvironmentCommunicationEstablished flex event through IFlexEventDescriptor. It
 * builds an object id from that event's kOid and formatters keyed by one FlexEventNames constant,
 * and returns the "Environment" group and a matching HTML id. It refuses the Shutdown action.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationEstablished;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/**
 * Descriptor for EnvironmentCommunicationEstablished peripehral flex event.
 * 
 */
public class EnvironmentCommunicationEstablishedDescriptor implements
		IFlexEventDescriptor {

	public ObjectId getObjectId() {
		return new ObjectId(EnvironmentCommunicationEstablished.kOid);
	}

	public IFormatter getNameFormatter() {
		return new EventNameFormatter(
				FlexEventNames.kEnvironmentCommunicationEstablished);
	}

	public IFormatter getDescriptionFormatter() {
		// Uses the same key as the name formatter, so the name and the description both start from
		// "EnvironmentCommunicationEstablished".
		return new EventDescriptionFormatter(
				FlexEventNames.kEnvironmentCommunicationEstablished);
	}

	public String getGroup() {
		return "Environment";
	}

	/**
	 * @see com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor#getHTMLId()
	 */
	public String getHTMLId() {
		return FlexEventHtmlIds.kEnvironmentCommunicationEstablished;
	}

	/**
	 * Calling equals on actionId means a null argument throws NullPointerException; a Shutdown id
	 * gives false and any other id gives true.
	 */
	public boolean isFlexEventActionAllowed(ObjectId actionId) {
		return !actionId.equals(Shutdown.kOid);
	}
}
