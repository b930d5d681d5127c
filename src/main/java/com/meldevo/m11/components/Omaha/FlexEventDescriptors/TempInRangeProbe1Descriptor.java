/*
 * Describes the TempInRangeProbe1 flex event through IFlexEventDescriptor. It gives the object id,
 * formatters and HTML id keyed by the event name, and the "Environment" group. Its action filter
 * refuses Shutdown, while the matching out-of-range descriptor accepts it.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.events.flexEvents.environment.TempInRangeProbe1;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class TempInRangeProbe1Descriptor implements IFlexEventDescriptor {

	public TempInRangeProbe1Descriptor() {
	}
	
	/***************************************************************************
	 * Implement IFlexEventDescriptor
	 **************************************************************************/
	public ObjectId getObjectId() {
		return new ObjectId(TempInRangeProbe1.kOid);
	}

	public IFormatter getNameFormatter() {
		return new EventNameFormatter("TempInRangeProbe1");
	}

	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter("TempInRangeProbe1");
	}

	public String getGroup() {
		return "Environment";
	}

	public String getHTMLId() {
		return "TempInRangeProbe1";
	}

	/**
	 * Returns false only when actionOid equals Shutdown.kOid, so every other action may be
	 * attached. A null actionOid throws, because equals is invoked on it.
	 */
	public boolean isFlexEventActionAllowed(final ObjectId actionOid) {
		boolean rtnvalue = true;
		if (actionOid.equals(Shutdown.kOid)) {
			rtnvalue = false;
		}
		return rtnvalue;
	}

}
