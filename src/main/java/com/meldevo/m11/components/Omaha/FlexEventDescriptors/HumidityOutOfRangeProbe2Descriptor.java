/*
 * Describes the HumidityOutOfRangeProbe2 flex event through IFlexEventDescriptor, with an object
 * id from that event's kOid, formatters keyed by one FlexEventNames constant, the "Environment"
 * group and a matching HTML id. Unlike the in-range descriptor, it accepts every action.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityOutOfRangeProbe2;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/**
 * Descriptor for HumidityOutOfRangeProbe2 peripehral flex event.
 * 
 */
public class HumidityOutOfRangeProbe2Descriptor implements IFlexEventDescriptor {

	public ObjectId getObjectId() {
		return new ObjectId(HumidityOutOfRangeProbe2.kOid);
	}

	public IFormatter getNameFormatter() {
		return new EventNameFormatter(FlexEventNames.kHumidityOutOfRangeProbe2);
	}

	public IFormatter getDescriptionFormatter() {
		// Reuses the name formatter's key, so the name and the description both start from
		// "HumidityOutOfRangeProbe2".
		return new EventDescriptionFormatter(FlexEventNames.kHumidityOutOfRangeProbe2);
	}

	public String getGroup() {
		return "Environment";
	}

	/**
	 * @see com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor#getHTMLId()
	 */
	public String getHTMLId() {
		return FlexEventHtmlIds.kHumidityOutOfRangeProbe2;
	}

	/**
	 * The argument is ignored, so Shutdown and null both give true.
	 */
	public boolean isFlexEventActionAllowed(ObjectId actionId) {
		return true;
	}
}
