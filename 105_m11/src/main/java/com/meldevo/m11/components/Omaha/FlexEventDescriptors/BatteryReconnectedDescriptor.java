/*
 * Describes the BatteryReconnected event under the "Battery" group. The "BatteryReconnected" key
 * is reused for both formatters and the HTML id, and every getter returns a new instance.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.Omaha.Formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.Omaha.Formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReconnected;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class BatteryReconnectedDescriptor implements IFlexEventDescriptor {
	public ObjectId getObjectId() { return new ObjectId(BatteryReconnected.kOid); }
	public IFormatter getNameFormatter() {
        return new EventNameFormatter("BatteryReconnected"); }
	public IFormatter getDescriptionFormatter() {
        return new EventDescriptionFormatter("BatteryReconnected"); }

	public String getGroup() { return "Battery"; }

	public String getHTMLId() { return "BatteryReconnected"; }
    /**
     * Unlike the disconnect descriptor, this one refuses Shutdown: the result is false only when
     * id equals Shutdown.kOid, and a null id throws NullPointerException.
     */
    public boolean isFlexEventActionAllowed(ObjectId id) {
        return !id.equals(Shutdown.kOid);
    }
}
