/*
 * Describes the SinglePowerFailed flex event through IFlexEventDescriptor. It gives its object id
 * and name and description formatters keyed by "SinglePowerFailed", and an HTML id with the same
 * text. The class is stateless and each getter builds or returns fresh values per call.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.SinglePowerFailed;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class SinglePowerFailedDescriptor implements IFlexEventDescriptor {

	/***************************************************************************
	 * Constructor.
	 **************************************************************************/
	public SinglePowerFailedDescriptor() {
	}


	/***************************************************************************
	 * Implement IFlexEventDescriptor
	 **************************************************************************/
	public ObjectId getObjectId() {
		return new ObjectId(SinglePowerFailed.kOid);
	}

	public IFormatter getNameFormatter() {
		return new EventNameFormatter("SinglePowerFailed");
	}

	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter("SinglePowerFailed");
	}

	/**
	 * This group label is shared by MultipleCriticalEvent and SinglePowerRestored, so the three
	 * events appear together.
	 */
	public String getGroup() {
		return "MultipleEvent";
	}

	public String getHTMLId() {
		return "SinglePowerFailed";
	}

	/**
	 * Every action is allowed. Its paired restore event, SinglePowerRestored, refuses Shutdown
	 * instead.
	 */
	public boolean isFlexEventActionAllowed(final ObjectId oid) {
		return true;
	}
}
