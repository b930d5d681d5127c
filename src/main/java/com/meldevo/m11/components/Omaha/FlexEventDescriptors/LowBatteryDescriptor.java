/*
 * Describes the LowBattery flex event through IFlexEventDescriptor. It pairs the event's object id
 * with name and description formatters keyed by "LowBattery", the "Battery" group and a matching
 * HTML id. Instances hold no fields, so the no-argument constructor is all that is needed.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class LowBatteryDescriptor implements IFlexEventDescriptor {

	/***************************************************************************
	 * Constructor
	 **************************************************************************/
	public LowBatteryDescriptor() {
	}

	/***************************************************************************
	 * Implement IFlexEventDescriptor
	 **************************************************************************/

	public ObjectId getObjectId() {
		return new ObjectId(LowBattery.kOid);
	}

	public IFormatter getNameFormatter() {
		return new EventNameFormatter("LowBattery");
	}

	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter("LowBattery");
	}

	public String getGroup() {
		return "Battery";
	}

	public String getHTMLId() {
		return "LowBattery";
	}

	/**
	 * Accepts every action, Shutdown included. The id is never read, so null is accepted as well.
	 */
	public boolean isFlexEventActionAllowed(final ObjectId oid) {
		return true;
	}
}
