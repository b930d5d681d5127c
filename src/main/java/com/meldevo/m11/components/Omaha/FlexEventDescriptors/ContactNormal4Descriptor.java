/*
 * Describes the ContactNormal4 environment flex event through IFlexEventDescriptor: its object id,
 * name and description formatters, group, HTML id and the actions it accepts. The class keeps no
 * state, and each getter builds or returns its value anew.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal4;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/**
 * Descriptor for ContactNormal4 enviromental peripehral flex event.
 * 
 */
public class ContactNormal4Descriptor implements IFlexEventDescriptor {

	public ObjectId getObjectId() {
		return new ObjectId(ContactNormal4.kOid);
	}

	public IFormatter getNameFormatter() {
		return new EventNameFormatter(FlexEventNames.kContactNormal4);
	}

	public IFormatter getDescriptionFormatter() {
		// Passes the same FlexEventNames key as the name formatter, so both formatters receive
		// "ContactNormal4".
		return new EventDescriptionFormatter(FlexEventNames.kContactNormal4);
	}

	public String getGroup() {
		return "Environment";
	}

	/**
	 * @see com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor#getHTMLId()
	 */
	public String getHTMLId() {
		return FlexEventHtmlIds.kContactNormal4;
	}

	/**
	 * Returns false only when actionId equals Shutdown.kOid, and true for any other action; a null
	 * actionId throws NullPointerException.
	 */
	public boolean isFlexEventActionAllowed(ObjectId actionId) {
		return !actionId.equals(Shutdown.kOid);
	}
}
