/*
 * Describes the bypass-disabled flex event by binding Bypass.BypassDisabled's ObjectId to
 * formatters and an HTML id that share the "BypassDisabled" key, under the "Bypass" group. The
 * Shutdown action is excluded.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class BypassDisabledDescriptor implements IFlexEventDescriptor {

	@Override
	public ObjectId getObjectId() {
		return Bypass.BypassDisabled.getObjectId();
	}

	@Override
	public IFormatter getNameFormatter() {
		return new EventNameFormatter("BypassDisabled");
	}

	@Override
	public IFormatter getDescriptionFormatter() {
		// A fresh description formatter is returned on each call, keyed the same as the name
		// formatter and HTML id.
		return new EventDescriptionFormatter("BypassDisabled");
	}

	@Override
	public String getGroup() {
		return "Bypass";
	}

	@Override
	public String getHTMLId() {
		return "BypassDisabled";
	}

	@Override
	public boolean isFlexEventActionAllowed(ObjectId action) {
		// Only an id equal to the Shutdown action's id yields false, and all others yield true; a
		// null action fails with NullPointerException at equals.
		return action.equals(FlexActions.Shutdown.getObjectId()) ? (false) : (true);
	}

}
