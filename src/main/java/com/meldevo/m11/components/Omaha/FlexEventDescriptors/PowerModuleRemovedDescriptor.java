/*
 * Describes the power module removed event: its event id, name and description formatters built
 * from one name constant, the PowerModule group label and HTML id. It holds no state, and every
 * getter returns a fixed value or a fresh formatter.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.PowerModule;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/**
 * Describes the power module removed event in the PowerModule group.
 */
public class PowerModuleRemovedDescriptor implements IFlexEventDescriptor{

	@Override
	public ObjectId getObjectId() {
		return PowerModule.PowerModuleRemoved.getObjectId();
	}

	@Override
	public IFormatter getNameFormatter() {
		return new EventNameFormatter(FlexEventNames.kPowerModuleRemoved);
	}

	@Override
	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter(FlexEventNames.kPowerModuleRemoved);
	}

	@Override
	public String getGroup() {
		return "PowerModule";
	}

	@Override
	public String getHTMLId() {
		return FlexEventHtmlIds.kPowerModuleRemoved;
	}

	@Override
	public boolean isFlexEventActionAllowed(ObjectId inFlexEventAction) {
		// Unlike the added and ok descriptors, Shutdown is not refused here, and every action id,
		// null included, returns true.
		return true;
	}

}
