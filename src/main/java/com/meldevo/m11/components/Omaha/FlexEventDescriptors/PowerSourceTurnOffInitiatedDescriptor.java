/*
 * Describes the PowerSourceTurnOffInitiated flex event through IFlexEventDescriptor. It supplies
 * the object id, formatters and HTML id keyed by the event name, under the "Shutdown" group.
 * TurnOffUpsStarting is in the same group.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexEvents.shutdown.PowerSourceTurnOffInitiated;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class PowerSourceTurnOffInitiatedDescriptor implements IFlexEventDescriptor {

	public PowerSourceTurnOffInitiatedDescriptor() {
	}
	
	/***************************************************************************
	 * Implement IFlexEventDescriptor
	 **************************************************************************/
	public ObjectId getObjectId() {
		return new ObjectId(PowerSourceTurnOffInitiated.kOid);
	}

	public IFormatter getNameFormatter() {
		return new EventNameFormatter("PowerSourceTurnOffInitiated");
	}

	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter("PowerSourceTurnOffInitiated");
	}

	public String getGroup() {
		return "Shutdown";
	}

	public String getHTMLId() {
		return "PowerSourceTurnOffInitiated";
	}

	/**
	 * Accepts every action, Shutdown included. This differs from TurnOffUpsStartingDescriptor,
	 * which refuses Shutdown although it shares this event's group.
	 */
	public boolean isFlexEventActionAllowed(final ObjectId oid) {
		return true;
	}
}
