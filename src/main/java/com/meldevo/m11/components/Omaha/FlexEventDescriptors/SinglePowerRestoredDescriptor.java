/*
 * Describes the SinglePowerRestored flex event through IFlexEventDescriptor. It supplies the
 * object id, formatters and HTML id keyed by the event name, and the "MultipleEvent" group. Unlike
 * the other members of that group, it refuses the Shutdown action.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.SinglePowerRestored;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class SinglePowerRestoredDescriptor implements IFlexEventDescriptor {

	/***************************************************************************
	 * Constructor.
	 **************************************************************************/
	public SinglePowerRestoredDescriptor() {
	}


	/***************************************************************************
	 * Implement IFlexEventDescriptor
	 **************************************************************************/
	public ObjectId getObjectId() {
		return new ObjectId(SinglePowerRestored.kOid);
	}

	public IFormatter getNameFormatter() {
		return new EventNameFormatter("SinglePowerRestored");
	}

	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter("SinglePowerRestored");
	}

	public String getGroup() {
		return "MultipleEvent";
	}

	public String getHTMLId() {
		return "SinglePowerRestored";
	}

	/**
	 * Refuses Shutdown unconditionally, whereas NetCommunicationLost refuses it only when shutdown
	 * is unsupported. Any other id yields true. Because equals is called on actionOid itself, a
	 * null argument throws NullPointerException.
	 */
	public boolean isFlexEventActionAllowed(final ObjectId actionOid) {
		boolean rtnvalue = true;
		if (actionOid.equals(Shutdown.kOid)) {
			rtnvalue = false;
		}
		return rtnvalue;
	}
}
