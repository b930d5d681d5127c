/*
 * Describes the BatteryDisconnected event under the "Battery" group. Each call returns a fresh
 * ObjectId or formatter; both formatters and the HTML id share the "BatteryDisconnected" key.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.Omaha.Formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.Omaha.Formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDisconnected;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class BatteryDisconnectedDescriptor implements IFlexEventDescriptor {
	public ObjectId getObjectId() { return new ObjectId(BatteryDisconnected.kOid); }
	public IFormatter getNameFormatter() {
        return new EventNameFormatter("BatteryDisconnected"); }
	public IFormatter getDescriptionFormatter() {
        return new EventDescriptionFormatter("BatteryDisconnected"); }

	public String getGroup() { return "Battery"; }

	public String getHTMLId() { return "BatteryDisconnected"; }
    /**
     * Every action is allowed, Shutdown included, and id is never read, so even null returns true.
     */
    public boolean isFlexEventActionAllowed(ObjectId id) { return true; }
}
