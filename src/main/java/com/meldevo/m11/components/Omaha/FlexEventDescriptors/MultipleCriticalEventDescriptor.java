/*
 * Describes the MultipleCriticalEvent flex event through IFlexEventDescriptor. It supplies the
 * object id, formatters and HTML id keyed by the event name, and the "MultipleEvent" group.
 * SinglePowerFailed and SinglePowerRestored use the same group.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.MultipleCriticalEvent;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class MultipleCriticalEventDescriptor implements IFlexEventDescriptor {

	public MultipleCriticalEventDescriptor() {
	}
	
	/***************************************************************************
	 * Implement IFlexEventDescriptor
	 **************************************************************************/
	public ObjectId getObjectId() {
		return new ObjectId(MultipleCriticalEvent.kOid);
	}

	public IFormatter getNameFormatter() {
		return new EventNameFormatter("MultipleCriticalEvent");
	}

	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter("MultipleCriticalEvent");
	}

	public String getGroup() {
		return "MultipleEvent";
	}

	public String getHTMLId() {
		return "MultipleCriticalEvent";
	}

	/**
	 * No action is filtered here. Shutdown is accepted, unlike for SinglePowerRestored, which is
	 * in the same group.
	 */
	public boolean isFlexEventActionAllowed(final ObjectId oid) {
		return true;
	}
}
