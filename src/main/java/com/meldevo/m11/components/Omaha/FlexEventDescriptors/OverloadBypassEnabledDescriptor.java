/*
 * Describes the OverloadBypassEnabled flex event through IFlexEventDescriptor. It supplies the
 * object id, name and description formatters, and an HTML id, all keyed by
 * "OverloadBypassEnabled". It files the event under "Bypass" next to ManualBypassEnabled.
 * Instances carry no state.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.OverloadBypassEnabled;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class OverloadBypassEnabledDescriptor implements IFlexEventDescriptor {

	/***************************************************************************
	 * Constructor
	 **************************************************************************/
	public OverloadBypassEnabledDescriptor() {
	}


	/***************************************************************************
	 * Implement IFlexEventDescriptor
	 **************************************************************************/
	public ObjectId getObjectId() {
		// Each call wraps kOid in a new ObjectId, so callers comparing descriptor ids need equals
		// rather than ==.
		return new ObjectId(OverloadBypassEnabled.kOid);
	}

	public IFormatter getNameFormatter() {
		return new EventNameFormatter("OverloadBypassEnabled");
	}

	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter("OverloadBypassEnabled");
	}

	public String getGroup() {
		return "Bypass";
	}

	public String getHTMLId() {
		return "OverloadBypassEnabled";
	}

	/**
	 * Returns true for any action id, null included, since the argument is not read.
	 */
	public boolean isFlexEventActionAllowed(final ObjectId oid) {
		return true;
	}

}
