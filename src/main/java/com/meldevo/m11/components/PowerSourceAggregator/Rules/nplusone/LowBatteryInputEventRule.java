package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;

import java.util.Iterator;
import java.util.Vector;

/**
 * Whenever a Power Source Component reports that its Battery is LowBattery=true, mark its
 * state var. accordingly 
 */
public class LowBatteryInputEventRule implements IEventRule {

	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;
	
	/**
	 * Define all input events processed by the Power Source Aggregator Component
	 */
	public Iterator getConsumedEvents() {
        Vector v = new Vector();
        v.add(LowBattery.kOid);
        return v.iterator();
    }
	
	/**
	 * Get notified by the Event Arbitration Service that one of the consumed events
	 * has been updated
	 */
	public void update(Event event, int psIdx) {
		// Unlike the fan and temperature inputs, the inactive event is handled here and clears the
		// flag.
		if (event.isActive() == true) {
			if (M11Debug.Development)
				M11Debug.log("got an update true from PS " + psIdx);
			// Low battery and discharged are always set together in both branches, so they cannot
			// differ for a source through this rule.
			theState.setLowBattery(psIdx, true);
            // the discharged flag follows the low battery flag
            theState.setDischarged(psIdx, true); 
		} else {
			if (M11Debug.Development)
				M11Debug.log("got an update false from PS " + psIdx);
			theState.setLowBattery(psIdx, false);
			theState.setDischarged(psIdx, false);
		}
	}
	
	public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager) {
		this.theManager = theManager;
	}
	public void setAggregatorState(AggregatorState theState) {
		this.theState = theState;
	}
}
