package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.FanFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.FanNormal;

import java.util.Iterator;
import java.util.Vector;

/**
 * Whenever a Power Source Component reports that its fan has failed or is normal, mark its
 * state var. accordingly 
 */
public class FanInputEventRule implements IEventRule {

	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;
	
	/**
	 * Define all input events processed by the Power Source Aggregator Component
	 */
	public Iterator getConsumedEvents() {
        Vector v = new Vector();
        v.add(FanFailure.kOid);
        v.add(FanNormal.kOid);
        return v.iterator();
    }
	
	/**
	 * Get notified by the Event Arbitration Service that one of the consumed events
	 * has been updated
	 */
	public void update(Event event, int psIdx) {
        // Inactive updates are ignored, so a source keeps its last flag until the opposite event
        // arrives active.
        if (event.isActive()) {
            // Any consumed oid other than FanNormal is treated as a failure, which is only correct
            // while the consumed list holds just these two events.
            if (event.getObjectId().equals(FanNormal.kOid)) {
				DEBUG.Trace("FanNormal: got an update from PS " + psIdx);
				theState.setFanFailed(psIdx, false);
        	}
            else {
    			DEBUG.Trace("FanFailure: got an update from PS " + psIdx);
    			theState.setFanFailed(psIdx, true);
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
