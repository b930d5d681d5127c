/*
 * Describes the CommunicationLost event in the "Communications" group, with one
 * "CommunicationLost" key shared by both formatters and the HTML id. Whether Shutdown may be
 * attached is not fixed here; it is read from OmahaComponent on each call.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.components.Omaha.OmahaComponent;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class CommunicationLostDescriptor implements IFlexEventDescriptor {
	public ObjectId getObjectId() { return new ObjectId(CommunicationLost.kOid); }
	public IFormatter getNameFormatter() {
        return new EventNameFormatter("CommunicationLost");
    }
	public IFormatter getDescriptionFormatter() {
        return new EventDescriptionFormatter("CommunicationLost");
    }

	public String getGroup() { return "Communications"; }

	public String getHTMLId() { return "CommunicationLost"; }
    /**
     * When shutdown is supported, every id, even null, yields true without being read; otherwise
     * only Shutdown.kOid is refused.
     */
    public boolean isFlexEventActionAllowed(ObjectId id) {
        return (OmahaComponent.isShutdownSupported() ? true : !id.equals(Shutdown.kOid));
    }
}
