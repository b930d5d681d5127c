/*
 * Describes the SmartBoost-enabled utility-line event. It links the event's ObjectId to name and
 * description formatters built from FlexEventNames.kSmartBoostEnabled, the "UtilityLineStatus"
 * group and its HTML id, and it accepts every flex action except Shutdown.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class SmartBoostEnabledDescriptor implements IFlexEventDescriptor{

	@Override
	public ObjectId getObjectId() {
		return UtilityLineStatus.SmartBoostEnabled.getObjectId();
	}

	@Override
	public IFormatter getNameFormatter() {
		return new EventNameFormatter(FlexEventNames.kSmartBoostEnabled);
	}

	@Override
	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter(FlexEventNames.kSmartBoostEnabled);
	}

	@Override
	public String getGroup() {
		// This group string matches the SmartTrim descriptor's, so the two events fall under one
		// group.
		return "UtilityLineStatus";
	}

	@Override
	public String getHTMLId() {
		return FlexEventHtmlIds.kSmartBoostEnabled;
	}

	@Override
	public boolean isFlexEventActionAllowed(ObjectId inFlexEventAction) {
		// The default is true, and only an action equal to Shutdown's ObjectId is refused. A null
		// argument throws NullPointerException before the comparison is made.
		boolean allowed = true;
		if (inFlexEventAction.equals(FlexActions.Shutdown.getObjectId())) {
			allowed = false;
		}
		
		return allowed;
	}

}
