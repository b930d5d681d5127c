/*
 * Describes the TempOutOfRangeProbe1 flex event through IFlexEventDescriptor. It gives the object
 * id, formatters and HTML id keyed by the event name, under "Environment".
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe1;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class TempOutOfRangeProbe1Descriptor implements IFlexEventDescriptor {

	public TempOutOfRangeProbe1Descriptor() {
	}
	
	/***************************************************************************
	 * Implement IFlexEventDescriptor
	 **************************************************************************/
	public ObjectId getObjectId() {
		return new ObjectId(TempOutOfRangeProbe1.kOid);
	}

	public IFormatter getNameFormatter() {
		return new EventNameFormatter("TempOutOfRangeProbe1");
	}

	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter("TempOutOfRangeProbe1");
	}

	public String getGroup() {
		return "Environment";
	}

	public String getHTMLId() {
		return "TempOutOfRangeProbe1";
	}

	/**
	 * Accepts all actions, Shutdown included. This is the opposite of
	 * TempInRangeProbe1Descriptor's filter, and null is accepted because the id is not read.
	 */
	public boolean isFlexEventActionAllowed(final ObjectId oid) {
		return true;
	}

}
