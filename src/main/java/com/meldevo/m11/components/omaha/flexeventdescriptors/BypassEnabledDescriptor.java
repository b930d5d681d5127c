/*
 * Describes the bypass-enabled flex event by mapping Bypass.BypassEnabled's ObjectId to formatters
 * and an HTML id keyed by "BypassEnabled", in the "Bypass" group. It imposes no action
 * restriction.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class BypassEnabledDescriptor implements IFlexEventDescriptor {

	@Override
	public ObjectId getObjectId() {
		return Bypass.BypassEnabled.getObjectId();
	}

	@Override
	public IFormatter getNameFormatter() {
		// Builds a new name formatter per call from the shared "BypassEnabled" key.
		return new EventNameFormatter("BypassEnabled");
	}

	@Override
	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter("BypassEnabled");
	}

	@Override
	public String getGroup() {
		return "Bypass";
	}

	@Override
	public String getHTMLId() {
		return "BypassEnabled";
	}

	@Override
	public boolean isFlexEventActionAllowed(ObjectId action) {
		// Accepts every action, Shutdown included, without inspecting the argument, so null is
		// accepted as well.
		return true;
	}

}
