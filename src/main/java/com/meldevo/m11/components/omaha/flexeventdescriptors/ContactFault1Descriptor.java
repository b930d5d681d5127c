/*
 * Describes the first contact-fault flex event by binding EnvironmentalEvents.ContactFault1's
 * ObjectId to formatters and an HTML id keyed by "ContactFault1", under the "Environment" group.
 * All actions are allowed.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class ContactFault1Descriptor implements IFlexEventDescriptor {

	@Override
	public ObjectId getObjectId() {
		return EnvironmentalEvents.ContactFault1.getObjectId();
	}

	@Override
	public IFormatter getNameFormatter() {
		return new EventNameFormatter("ContactFault1");
	}

	@Override
	public IFormatter getDescriptionFormatter() {
		// A new description formatter is built per call, keyed identically to the name formatter.
		return new EventDescriptionFormatter("ContactFault1");
	}

	@Override
	public String getGroup() {
		return "Environment";
	}

	@Override
	public String getHTMLId() {
		return "ContactFault1";
	}

	@Override
	public boolean isFlexEventActionAllowed(ObjectId action) {
		// Returns true for every action, Shutdown included, without reading the argument, so null
		// passes as well.
		return true;
	}

}
