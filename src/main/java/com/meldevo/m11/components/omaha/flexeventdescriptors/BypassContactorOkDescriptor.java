/*
 * Describes the bypass-contactor-ok flex event by tying Bypass.BypassContactorOk's ObjectId to
 * formatters and an HTML id keyed by "BypassContactorOk", under the "Bypass" group. Shutdown is
 * the one action it refuses.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class BypassContactorOkDescriptor implements IFlexEventDescriptor {

	@Override
	public ObjectId getObjectId() {
		return Bypass.BypassContactorOk.getObjectId();
	}

	@Override
	public IFormatter getNameFormatter() {
		// Each call constructs a new formatter; no instance is cached here.
		return new EventNameFormatter("BypassContactorOk");
	}

	@Override
	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter("BypassContactorOk");
	}

	@Override
	public String getGroup() {
		return "Bypass";
	}

	@Override
	public String getHTMLId() {
		return "BypassContactorOk";
	}

	@Override
	public boolean isFlexEventActionAllowed(ObjectId action) {
		// Example: passing FlexActions.Shutdown's id gives false, while any other action id gives
		// true; a null action throws NullPointerException because equals is called on it.
		return action.equals(FlexActions.Shutdown.getObjectId()) ? (false) : (true);
	}

}
