/*
 * Describes the NetCommunicationLost flex event through IFlexEventDescriptor. It supplies the
 * event's object id, name and description formatters keyed by "NetCommunicationLost", the
 * "Communications" group and a matching HTML id. It also filters which flex actions may be
 * attached to the event. The getters keep no state and build new objects on each call.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.Omaha.Formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.Omaha.Formatters.EventNameFormatter;
import com.meldevo.m11.components.Omaha.OmahaComponent;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.NetCommunicationLost;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class NetCommunicationLostDescriptor implements IFlexEventDescriptor {

	/***************************************************************************
	 * Constructor
	 **************************************************************************/
	public NetCommunicationLostDescriptor() {
	}

	/***************************************************************************
	 * Implement IFlexEventDescriptor
	 **************************************************************************/
	public ObjectId getObjectId() {
		return new ObjectId(NetCommunicationLost.kOid);
	}

	public IFormatter getNameFormatter() {
		return new EventNameFormatter("NetCommunicationLost");
	}

	public IFormatter getDescriptionFormatter() {
		return new EventDescriptionFormatter("NetCommunicationLost");
	}

	public String getGroup() {
		return "Communications";
	}

	public String getHTMLId() {
		return "NetCommunicationLost";
	}

	/**
	 * Refuses only the Shutdown action, and only while OmahaComponent reports shutdown as
	 * unsupported. Because && short-circuits, actionOid is not read when shutdown is supported, so
	 * a null id returns true there but throws NullPointerException otherwise.
	 */
	public boolean isFlexEventActionAllowed(final ObjectId actionOid) {
		boolean rtnvalue = true;
		if (!OmahaComponent.isShutdownSupported() && actionOid.equals(Shutdown.kOid)) {
			rtnvalue = false;
		}
		return rtnvalue;
	}
}
