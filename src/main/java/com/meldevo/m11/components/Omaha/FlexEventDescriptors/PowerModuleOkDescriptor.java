/*
 * Describes the power module ok event: its event id, name and description formatters built from
 * one name constant, the PowerModule group label and HTML id, plus an action check that refuses
 * Shutdown. No state is kept between calls.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.powersource.PowerModule;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/**
 * Describes the power module ok event in the PowerModule group.
 */
public class PowerModuleOkDescriptor implements IFlexEventDescriptor{

	@Override
	public ObjectId getObjectId() {
		return PowerModule.PowerModuleOk.getObjectId();
	}

	@Override
	public IFormatter getNameFormatter() {
		// Each call returns a new formatter, so no instance is shared between callers.
		return new EventNameFormatter(FlexEventNames.kPowerModuleOk);
	}

	@Override
	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter(FlexEventNames.kPowerModuleOk);
	}

	@Override
	public String getGroup() {
		return "PowerModule";
	}

	@Override
	public String getHTMLId() {
		return FlexEventHtmlIds.kPowerModuleOk;
	}

	@Override
	public boolean isFlexEventActionAllowed(ObjectId inFlexEventAction) {
		// The check calls equals on the argument, so a null action id throws NullPointerException
		// rather than being refused.
		boolean allowed = true;
		// Shutdown is refused here, as for the added event; every other action id is allowed.
		if (inFlexEventAction.equals(FlexActions.Shutdown.getObjectId())) {
			allowed = false;
		}
		
		return allowed;	}


}
