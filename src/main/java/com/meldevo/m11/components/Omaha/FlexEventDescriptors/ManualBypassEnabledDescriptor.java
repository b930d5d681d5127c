/*
 * Describes the ManualBypassEnabled flex event through IFlexEventDescriptor. It gives the object
 * id, formatters and HTML id keyed by the event name, and files the event under "Bypass".
 * OverloadBypassEnabledDescriptor uses the same group, so the two events are grouped together.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.ManualBypassEnabled;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class ManualBypassEnabledDescriptor implements IFlexEventDescriptor {

	public ManualBypassEnabledDescriptor() {
	}
	
	/***************************************************************************
	 * Implement IFlexEventDescriptor
	 **************************************************************************/
	public ObjectId getObjectId() {
		return new ObjectId(ManualBypassEnabled.kOid);
	}

	public IFormatter getNameFormatter() {
		return new EventNameFormatter("ManualBypassEnabled");
	}

	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter("ManualBypassEnabled");
	}

	public String getGroup() {
		return "Bypass";
	}

	public String getHTMLId() {
		return "ManualBypassEnabled";
	}

	/**
	 * Every action id is allowed, Shutdown included, and the argument is never dereferenced.
	 */
	public boolean isFlexEventActionAllowed(final ObjectId oid) {
		return true;
	}

}
