/*
 * Describes the EnvironmentCommunicationLost flex event through IFlexEventDescriptor, with an
 * object id from that event's kOid, formatters keyed by one FlexEventNames constant, the
 * "Environment" group and a matching HTML id. Unlike the established descriptor, it places no
 * limit on actions.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationLost;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/**
 * Descriptor for EnvironmentCommunicationLost peripehral flex event.
 * 
 */
public class EnvironmentCommunicationLostDescriptor implements
		IFlexEventDescriptor {

	public ObjectId getObjectId() {
		return new ObjectId(EnvironmentCommunicationLost.kOid);
	}

	public IFormatter getNameFormatter() {
		return new EventNameFormatter(
				FlexEventNames.kEnvironmentCommunicationLost);
	}

	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter(
				FlexEventNames.kEnvironmentCommunicationLost);
	}

	public String getGroup() {
		return "Environment";
	}

	/**
	 * @see com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor#getHTMLId()
	 */
	public String getHTMLId() {
		return FlexEventHtmlIds.kEnvironmentCommunicationLost;
	}

	/**
	 * Never reads actionId, so it returns true for every argument, Shutdown and null included.
	 */
	public boolean isFlexEventActionAllowed(ObjectId actionId) {
		return true;
	}
}
