package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureInRange;

import java.util.Iterator;
import java.util.Vector;

/**
 * Whenever a Power Source Component reports that its internal temperature is in range or
 * exceeded, mark its state var. accordingly 
 */
public class InternalTempInputEventRule implements IEventRule {

	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;
	
	/**
	 * Define all input events processed by the Power Source Aggregator Component
	 */
	public Iterator getConsumedEvents() {
        Vector v = new Vector();
        v.add(InternalTemperatureExceeded.kOid);
        v.add(InternalTemperatureInRange.kOid);
        return v.iterator();
    }
	
	/**
	 * Get notified by the Event Arbitration Service that one of the consumed events
	 * has been updated
	 */
	public void update(Event event, int psIdx) {
        // Only active events change the state, so a deactivated in-range or exceeded event leaves
        // the last value in place.
        if (event.isActive()) {
            // Every oid other than InRange counts as exceeded, so a new consumed oid would need
            // its own branch here.
            if (event.getObjectId().equals(InternalTemperatureInRange.kOid)) {
				DEBUG.Trace("InternalTemperatureInRange: got an update from PS " + psIdx);
				theState.setInternalTempOK(psIdx, true);
        	}
            else {
    			DEBUG.Trace("InternalTemperatureExceeded: got an update from PS " + psIdx);
    			theState.setInternalTempOK(psIdx, false);
            }
        }		
	}
	
	public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager) {
		this.theManager = theManager;
	}
	public void setAggregatorState(AggregatorState theState) {
		this.theState = theState;
	}
}
