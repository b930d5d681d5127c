/*
 * Describes the battery charge-in-range flex event by linking the event's ObjectId from Battery to
 * name and description formatters and an HTML id, which all use the same "BatteryChargeInRange"
 * key. The event is filed under the "Battery" group, and the descriptor vetoes one action.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class BatteryChargeInRangeDescriptor implements IFlexEventDescriptor {

	@Override
	public ObjectId getObjectId() {
		return Battery.BatteryChargeInRange.getObjectId();
	}

	@Override
	public IFormatter getNameFormatter() {
		// Each call builds a new formatter instead of returning a shared one.
		return new EventNameFormatter("BatteryChargeInRange");
	}

	@Override
	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter("BatteryChargeInRange");
	}

	@Override
	public String getGroup() {
		return "Battery";
	}

	@Override
	public String getHTMLId() {
		return "BatteryChargeInRange";
	}

	@Override
	public boolean isFlexEventActionAllowed(ObjectId action) {
		// Only the Shutdown action's id is refused, so a Shutdown id gives false and any other id
		// gives true; a null action throws NullPointerException from equals.
		return action.equals(FlexActions.Shutdown.getObjectId()) ? (false) : (true);
	}

}
