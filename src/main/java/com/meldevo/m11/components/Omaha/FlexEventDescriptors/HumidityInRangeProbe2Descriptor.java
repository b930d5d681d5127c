/*
 * Describes the HumidityInRangeProbe2 flex event through IFlexEventDescriptor. It returns an
 * object id from that event's kOid, name and description formatters built on one FlexEventNames
 * key, the "Environment" group and the matching HTML id, and it refuses the Shutdown action.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityInRangeProbe2;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/**
 * Descriptor for HumidityInRangeProbe2 peripehral flex event.
 * 
 */
public class HumidityInRangeProbe2Descriptor implements IFlexEventDescriptor {

	public ObjectId getObjectId() {
		return new ObjectId(HumidityInRangeProbe2.kOid);
	}

	public IFormatter getNameFormatter() {
		return new EventNameFormatter(FlexEventNames.kHumidityInRangeProbe2);
	}

	public IFormatter getDescriptionFormatter() {
		// The same key as the name formatter, "HumidityInRangeProbe2", also feeds the description
		// formatter.
		return new EventDescriptionFormatter(FlexEventNames.kHumidityInRangeProbe2);
	}

	public String getGroup() {
		return "Environment";
	}

	/**
	 * @see com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor#getHTMLId()
	 */
	public String getHTMLId() {
		return FlexEventHtmlIds.kHumidityInRangeProbe2;
	}

	/**
	 * Shutdown.kOid gives false and every other id gives true; a null actionId throws
	 * NullPointerException on the equals call.
	 */
	public boolean isFlexEventActionAllowed(ObjectId actionId) {
		return !actionId.equals(Shutdown.kOid);
	}
}
