/*
 * Handles the ShutdownOnBattery event by running ShutdownEventHandler's processing in its
 * on-battery mode, and reports that event's object id as its trigger.
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownOnBattery;

public class ShutdownOnBatteryEventHandler extends ShutdownEventHandler
{
    /**
     * Shadows the base class field, which still holds ShutdownStarting; the overriding getter
     * returns this one.
     */
    private ObjectId theTriggerObjectId;

    ShutdownOnBatteryEventHandler(PowerSourceComponent thePowerSourceComponent,
                                  DataConsumerAdapter theDataConsumerAdapter)
    {
        super(thePowerSourceComponent, theDataConsumerAdapter);
        theTriggerObjectId = ShutdownOnBattery.kOid;
    }

    public void execute()
    {
        M11Debug.log("ShutdownOnBattery starting event received");
        // Passes true into the shared processing, so a new turn-off is requested through
        // PowerSourceTurnOffOnBattery.
        super.executeShutdownOnBattery();
    }

    public ObjectId getTriggerObjectId()
    {
        return theTriggerObjectId;
    }

}
