package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDisconnected;

import java.util.Iterator;
import java.util.Vector;

/**
 * This rule handles the BatteryDisconnected kind of event produced by all the
 * power sources.
 */
public class BatteryDisconnectedInputEventRule implements IEventRule {

    private EventAggregatorRuleManager theManager;

    private AggregatorState theState;

    /**
     * Return an Iterator over the elements of this rule's associated
     * ObjectId(s).
     */
    public Iterator getConsumedEvents() {
        Vector theOids = new Vector();

        theOids.add(BatteryDisconnected.kOid);

        return theOids.iterator();
    }

    /**
     * Handle an event from a PowerSource.  If the event is active,
     * set this power source's state to "battery disconnected".
     */
    public void update(Event theEvent, int thePowerSource) {
        // Only active events are handled, and nothing here clears the flag back to false.
        if (theEvent.isActive()) {
            if (M11Debug.Development) {
                M11Debug.log("BatteryDisconnectedInputEventRule: got an update from PS "
                + thePowerSource);
            }
            // The power source number is used as an index into the shared disconnected array.
            theState.setBatteryDisconnected(thePowerSource, true);
        }
    }

    /**
     * Set the EventAggregatorRuleManager for this rule.
     */
    public void setEventAggregatorRuleManager(EventAggregatorRuleManager manager) {
        theManager = manager;
    }

    /**
     * Set the AggregatorState for this rule.
     */
    public void setAggregatorState(AggregatorState state) {
        theState = state;
    }

}
