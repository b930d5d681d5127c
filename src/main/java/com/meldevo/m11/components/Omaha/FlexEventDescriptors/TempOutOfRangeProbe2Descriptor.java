/*
 * Describes the TempOutOfRangeProbe2 flex event through IFlexEventDescriptor. It supplies the
 * object id, formatters and HTML id keyed by the event name, under the "Environment" group.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe2;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class TempOutOfRangeProbe2Descriptor implements IFlexEventDescriptor {

	public TempOutOfRangeProbe2Descriptor() {
	}
	
	/***************************************************************************
	 * Implement IFlexEventDescriptor
	 **************************************************************************/
	public ObjectId getObjectId() {
		return new ObjectId(TempOutOfRangeProbe2.kOid);
	}

	public IFormatter getNameFormatter() {
		return new EventNameFormatter("TempOutOfRangeProbe2");
	}

	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter("TempOutOfRangeProbe2");
	}

	public String getGroup() {
		return "Environment";
	}

	public String getHTMLId() {
		return "TempOutOfRangeProbe2";
	}

	/**
	 * Any action may be attached, Shutdown included, in contrast with TempInRangeProbe2Descriptor.
	 * The argument is never dereferenced.
	 */
	public boolean isFlexEventActionAllowed(final ObjectId oid) {
		return true;
	}

}
