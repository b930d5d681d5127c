/*
 * Describes the power module failed event to the event service: its event id, name and description
 * formatters built from one name constant, the PowerModule group label and its HTML id. Getters
 * hold no state, and each formatter call builds a new instance.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.PowerModule;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/**
 * Describes the power module failed event in the PowerModule group.
 */
public class PowerModuleFailedDescriptor implements IFlexEventDescriptor{
	@Override
	public ObjectId getObjectId() {
		return PowerModule.PowerModuleFailed.getObjectId();
	}

	@Override
	public IFormatter getNameFormatter() {
		return new EventNameFormatter(FlexEventNames.kPowerModuleFailed);
	}

	@Override
	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter(FlexEventNames.kPowerModuleFailed);
	}

	@Override
	public String getGroup() {
		return "PowerModule";
	}

	@Override
	public String getHTMLId() {
		return FlexEventHtmlIds.kPowerModuleFailed;
	}

	@Override
	public boolean isFlexEventActionAllowed(ObjectId inFlexEventAction) {
		// Any action id passes, Shutdown included, and a null argument also returns true since it
		// is never dereferenced.
		return true;
	}

}
