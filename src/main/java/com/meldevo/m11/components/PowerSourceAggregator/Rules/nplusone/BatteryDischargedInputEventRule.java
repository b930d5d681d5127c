package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDischarged;

import java.util.Iterator;
import java.util.Vector;

/**
 * This rule handles the BatteryDischarged kind of event produced by all the
 * power sources.
 */
public class BatteryDischargedInputEventRule implements IEventRule {

    private EventAggregatorRuleManager theManager;

    private AggregatorState theState;

    /**
     * Return an Iterator over the elements of this rule's associated
     * ObjectId(s).
     */
    public Iterator getConsumedEvents() {
        Vector theOids = new Vector();

        theOids.add(BatteryDischarged.kOid);

        return theOids.iterator();
    }

    /**
     * Handle an event from a PowerSource.  If the event is active,
     * set this power source's state to "discharged".
     */
    public void update(Event theEvent, int thePowerSource) {
        // Inactive events are ignored; clearing is done only by
        // BatteryChargeInRangeInputEventRule.
        if (theEvent.isActive()) {
            DEBUG.Trace("BatteryDischargedInputEventRule: got an update from PS "
                + thePowerSource);
            // The power source number is used as an index into the shared discharged array.
            theState.setDischarged(thePowerSource, true);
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
