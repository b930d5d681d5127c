/*
 * Describes the TurnOffUpsStarting flex event through IFlexEventDescriptor. It supplies the object
 * id, formatters and HTML id keyed by the event name, and the "Shutdown" group it shares with
 * PowerSourceTurnOffInitiated. Unlike that event, it refuses the Shutdown action.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.events.flexEvents.shutdown.TurnOffUpsStarting;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class TurnOffUpsStartingDescriptor implements IFlexEventDescriptor {

	public TurnOffUpsStartingDescriptor() {
	}
	
	/***************************************************************************
	 * Implement IFlexEventDescriptor
	 **************************************************************************/
	public ObjectId getObjectId() {
		return new ObjectId(TurnOffUpsStarting.kOid);
	}

	public IFormatter getNameFormatter() {
		return new EventNameFormatter("TurnOffUpsStarting");
	}

	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter("TurnOffUpsStarting");
	}

	public String getGroup() {
		return "Shutdown";
	}

	public String getHTMLId() {
		return "TurnOffUpsStarting";
	}

	/**
	 * Shutdown is refused regardless of OmahaComponent's shutdown support, and every other action
	 * id returns true. Calling equals on actionOid means a null id throws NullPointerException.
	 */
	public boolean isFlexEventActionAllowed(final ObjectId actionOid) {
		boolean rtnvalue = true;
		if (actionOid.equals(Shutdown.kOid)) {
			rtnvalue = false;
		}
		return rtnvalue;
	}
}
