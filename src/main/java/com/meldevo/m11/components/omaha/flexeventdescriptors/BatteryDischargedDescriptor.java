/*
 * Describes the battery-discharged flex event by pairing Battery.BatteryDischarged's ObjectId with
 * formatters and an HTML id keyed by "BatteryDischarged", under the "Battery" group. Unlike the
 * charge-in-range descriptor, it places no limit on actions.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class BatteryDischargedDescriptor implements IFlexEventDescriptor {

	@Override
	public ObjectId getObjectId() {
		return Battery.BatteryDischarged.getObjectId();
	}

	@Override
	public IFormatter getNameFormatter() {
		// Each call builds a fresh name formatter from the same key the HTML id returns.
		return new EventNameFormatter("BatteryDischarged");
	}

	@Override
	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter("BatteryDischarged");
	}

	@Override
	public String getGroup() {
		return "Battery";
	}

	@Override
	public String getHTMLId() {
		return "BatteryDischarged";
	}

	@Override
	public boolean isFlexEventActionAllowed(ObjectId action) {
		// Returns true for every action, Shutdown included, and never reads the argument, so even
		// null is accepted.
		return true;
	}

}
