/*
 * Describes the power-module-added flex event through the descriptor interface. It pairs the
 * event's ObjectId with name and description formatters built from the same FlexEventNames key,
 * and adds a group string, an HTML id and a rule for which flex actions may respond to the event.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.powersource.PowerModule;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class PowerModuleAddedDescriptor implements IFlexEventDescriptor{

	@Override
	public ObjectId getObjectId() {
		return PowerModule.PowerModuleAdded.getObjectId();
	}

	@Override
	public IFormatter getNameFormatter() {
		// A new formatter instance is built on each call instead of being cached.
		return new EventNameFormatter(FlexEventNames.kPowerModuleAdded);
	}

	@Override
	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter(FlexEventNames.kPowerModuleAdded);
	}

	@Override
	public String getGroup() {
		return "PowerModule";
	}

	@Override
	public String getHTMLId() {
		return FlexEventHtmlIds.kPowerModuleAdded;
	}

	@Override
	public boolean isFlexEventActionAllowed(ObjectId inFlexEventAction) {
		// Every action except Shutdown is allowed. Because equals is called on the argument, a
		// null action throws NullPointerException.
		boolean allowed = true;
		if (inFlexEventAction.equals(FlexActions.Shutdown.getObjectId())) {
			allowed = false;
		}
		
		return allowed;	}

}
