/*
 * Describes the communication-lost-on-battery flex event by tying
 * Communication.CommunicationLostOnBattery's ObjectId to formatters and an HTML id keyed by
 * "CommunicationLostOnBattery", under the "Communications" group. No action is refused.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class CommunicationLostOnBatteryDescriptor implements IFlexEventDescriptor {

	@Override
	public ObjectId getObjectId() {
		return Communication.CommunicationLostOnBattery.getObjectId();
	}

	@Override
	public IFormatter getNameFormatter() {
		// Each call builds a fresh name formatter from the shared key literal.
		return new EventNameFormatter("CommunicationLostOnBattery");
	}

	@Override
	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter("CommunicationLostOnBattery");
	}

	@Override
	public String getGroup() {
		return "Communications";
	}

	@Override
	public String getHTMLId() {
		return "CommunicationLostOnBattery";
	}

	@Override
	public boolean isFlexEventActionAllowed(ObjectId action) {
		// Every action passes, Shutdown included, and the argument is not examined, so a null
		// value is also accepted.
		return true;
	}

}
