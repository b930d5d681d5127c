/*
 * Turns the battery-disconnected data point into flex events: a value of 2 raises the disconnected
 * flex event and 1 raises BatteryReconnected, while other values and non-Integer reads change
 * nothing. A change posts the previous event as cleared and then the new one as raised, and
 * theLastEvent remembers what was raised between calls.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReconnected;
import com.meldevo.m11.ds.powersource.battery.BatteryDisconnected;

/**
 *     Battery failure events.
 */
public class BatteryFailureRule implements IEventRule {

    private static final String kBatteryDisconnectedMsg = "BatteryDisconnectedFlexEvent";
    private static final String kBatteryReconnectedMsg = "BatteryReconnectedFlexEvent";
    
    protected IDataSource theDataSource;
    protected FlexEventGenerator theFlexEventGenerator;
    /**
     * Starts as BatteryReconnected, so a first reading of 1 posts nothing and a first reading of 2
     * clears BatteryReconnected before raising the disconnected event.
     */
    private ObjectId theLastEvent;
    
    public void execute() {

        try {
            Object getVal = theDataSource.get(BatteryDisconnected.kOid).getValue();
            if (getVal instanceof Integer) {
                int val = ((Integer)getVal).intValue();
                ObjectId newEvent = null;
                String flexEventMsg = null;
                if (val == 2) {
                    // Fully qualified because the imported BatteryDisconnected is the data point
                    // read above, not this flex event of the same simple name.
                    newEvent = com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDisconnected.kOid;
                    flexEventMsg = kBatteryDisconnectedMsg;
                } else if (val == 1) {
                    newEvent = BatteryReconnected.kOid;
                    flexEventMsg = kBatteryReconnectedMsg;
                }
                if ((newEvent != null) && (! theLastEvent.equals(newEvent))) {
                    theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
                    theFlexEventGenerator.postEvent(new Event(newEvent, true, new EventMessageFormatter(flexEventMsg)));
                    theLastEvent = newEvent;
                }
            }
        } catch (Exception e) {
            // Exceptions are logged only when M11Debug.Development is set; otherwise they are
            // dropped, and in both cases theLastEvent stays as it was.
            if (M11Debug.Development) {
                M11Debug.log(e.toString());
            }
        }
    }

    public BatteryFailureRule(IDataSource theDataSource, FlexEventGenerator theFlexEventGenerator) {

        this.theDataSource = theDataSource;
        this.theFlexEventGenerator = theFlexEventGenerator;
        this.theLastEvent = BatteryReconnected.kOid;
    }
}
