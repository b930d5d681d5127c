/*
 * Describes the flex event for the maximum internal temperature being in range: its object id,
 * name and description formatters built from one shared key, its group and HTML id, and which flex
 * actions may be attached to it.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.powersource.Temperature;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class InternalTempInRangeDescriptor implements IFlexEventDescriptor {
	
	@Override
	public ObjectId getObjectId() {
		// The id is taken from the Temperature event constant, so this descriptor follows that
		// event's identity.
		return Temperature.MaxInternalTempInRange.getObjectId();
	}
	

	@Override
	public IFormatter getNameFormatter() {
		// Uses the same key as getHTMLId and the description formatter.
		return new EventNameFormatter("MaxInternalTempInRange");
	}
	

	@Override
	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter("MaxInternalTempInRange");
	}
	

	@Override
	public String getGroup() {
		return "Temperature";
	}
	

	@Override
	public String getHTMLId() {
		return "MaxInternalTempInRange";
	}
	

	@Override
	public boolean isFlexEventActionAllowed(ObjectId flexEvent) {
		// Every action except Shutdown is allowed; a null flexEvent throws NullPointerException
		// here.
		return !flexEvent.equals(FlexActions.Shutdown.getObjectId());
	}
}
