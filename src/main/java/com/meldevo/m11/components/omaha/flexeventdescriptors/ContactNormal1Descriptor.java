/*
 * Describes the first contact-normal flex event by linking EnvironmentalEvents.ContactNormal1's
 * ObjectId to formatters and an HTML id keyed by "ContactNormal1", under the "Environment" group.
 * Unlike the contact-fault descriptors, it refuses the Shutdown action.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class ContactNormal1Descriptor implements IFlexEventDescriptor {

	@Override
	public ObjectId getObjectId() {
		return EnvironmentalEvents.ContactNormal1.getObjectId();
	}

	@Override
	public IFormatter getNameFormatter() {
		return new EventNameFormatter("ContactNormal1");
	}

	@Override
	public IFormatter getDescriptionFormatter() {
		// Each call builds a new description formatter from the same key as the name formatter.
		return new EventDescriptionFormatter("ContactNormal1");
	}

	@Override
	public String getGroup() {
		return "Environment";
	}

	@Override
	public String getHTMLId() {
		return "ContactNormal1";
	}

	@Override
	public boolean isFlexEventActionAllowed(ObjectId action) {
		// Only the Shutdown action's id gives false, and any other id gives true; a null action
		// throws NullPointerException from equals.
		return action.equals(FlexActions.Shutdown.getObjectId()) ? (false) : (true);
	}

}
