/*
 * Describes the CommunicationLostWhileOnBattery event in the "Communications" group. Its formatter
 * key and HTML id are "CommunicationLostOnBattery", which differs from the event class name, so
 * the key cannot be derived from that name.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.components.Omaha.OmahaComponent;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLostWhileOnBattery;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class CommunicationLostOnBatteryDescriptor implements IFlexEventDescriptor {
	public ObjectId getObjectId() { return new ObjectId(CommunicationLostWhileOnBattery.kOid); }
	public IFormatter getNameFormatter() {
        return new EventNameFormatter("CommunicationLostOnBattery"); }
	public IFormatter getDescriptionFormatter() {
        return new EventDescriptionFormatter("CommunicationLostOnBattery"); }

	public String getGroup() { return "Communications"; }

	public String getHTMLId() { return "CommunicationLostOnBattery"; }
    /**
     * Same rule as CommunicationLostDescriptor: with OmahaComponent.isShutdownSupported() true,
     * any id is accepted unread; with it false, only Shutdown.kOid gives false.
     */
    public boolean isFlexEventActionAllowed(ObjectId id) {
        return (OmahaComponent.isShutdownSupported() ? true : !id.equals(Shutdown.kOid));
    }
}
