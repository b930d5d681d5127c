/*
 * Describes the shutdown-canceled flex event. It links the event's ObjectId to formatters keyed by
 * FlexEventNames.kShutdownCanceled, the "Shutdown" group and its HTML id, and it limits which flex
 * actions may respond.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class ShutdownCanceledDescriptor implements IFlexEventDescriptor{

	@Override
	public ObjectId getObjectId() {
		return ShutdownEvents.ShutdownCanceled.getObjectId();
	}

	@Override
	public IFormatter getNameFormatter() {
		return new EventNameFormatter(FlexEventNames.kShutdownCanceled);
	}

	@Override
	public IFormatter getDescriptionFormatter() {
		// The name formatter and the description formatter share one key, so renaming the constant
		// changes both.
		return new EventDescriptionFormatter(FlexEventNames.kShutdownCanceled);
	}

	@Override
	public String getGroup() {
		return "Shutdown";
	}

	@Override
	public String getHTMLId() {
		return FlexEventHtmlIds.kShutdownCanceled;
	}

	@Override
	public boolean isFlexEventActionAllowed(ObjectId inFlexEventAction) {
		// This is an allow-list rather than the deny-Shutdown rule of the other descriptors: only
		// Log and SendNotification return true, and every other action, Shutdown included, returns
		// false. A null argument throws NullPointerException.
		boolean allowed = false;
		if (inFlexEventAction.equals(FlexActions.Log.getObjectId()) ||
				inFlexEventAction.equals(FlexActions.SendNotification.getObjectId())) {
			allowed = true;
		}
		
		return allowed;	}

}
