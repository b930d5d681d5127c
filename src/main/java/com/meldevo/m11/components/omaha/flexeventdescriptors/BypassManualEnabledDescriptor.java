/*
 * Describes the manual-bypass-enabled flex event by linking Bypass.BypassManualEnabled's ObjectId
 * to formatters and an HTML id keyed by "BypassManualEnabled", grouped under "Bypass". Any action
 * may be attached to it.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class BypassManualEnabledDescriptor implements IFlexEventDescriptor {

	@Override
	public ObjectId getObjectId() {
		return Bypass.BypassManualEnabled.getObjectId();
	}

	@Override
	public IFormatter getNameFormatter() {
		return new EventNameFormatter("BypassManualEnabled");
	}

	@Override
	public IFormatter getDescriptionFormatter() {
		// Each call returns a newly built description formatter using the same key as the name
		// formatter.
		return new EventDescriptionFormatter("BypassManualEnabled");
	}

	@Override
	public String getGroup() {
		return "Bypass";
	}

	@Override
	public String getHTMLId() {
		return "BypassManualEnabled";
	}

	@Override
	public boolean isFlexEventActionAllowed(ObjectId action) {
		// Returns true for any action, Shutdown included; the argument is ignored, so null causes
		// no exception.
		return true;
	}

}
