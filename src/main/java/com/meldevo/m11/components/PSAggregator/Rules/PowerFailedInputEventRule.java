package com.meldevo.m11.components.PSAggregator.Rules;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;

import java.util.Iterator;
import java.util.Vector;

public class PowerFailedInputEventRule implements IEventRule {

	private AggregatorState theState;
	private EventAggregatorRuleManager theManager;
	
	
	/**
	 * Used to let the EventAggregatorRuleManager framework know that all
	 * incoming events relating to power failed should be routed via
	 * this rule.  
	 */
	public Iterator getConsumedEvents() {
		Vector consumedObjectIds = new Vector();
        consumedObjectIds.add(PowerFailed.kOid);
	    return consumedObjectIds.iterator();
	}
	
	/**
	 * Records in the aggregated state whether the power source at the given
	 * index is on battery.
	 */
	public void update(Event theEvent, int index){
		if(theEvent.isActive()){
			// A set event marks the source at index as on battery. PowerRestoredFiringLogicRule
			// reads these flags to decide when to post.
			DEBUG.Trace(new StringBuffer("PowerFailedInputEventRule: got an update from PS ").append(index).toString() );
			theState.setOnBattery(index, true);  
		}
		else 
		{
			DEBUG.Trace(new StringBuffer("PowerFailedInputEventRule: got a clear from PS ").append(index).toString() );
			// A clear only resets the flag. No event is dispatched here, so PowerRestored is left
			// to the firing logic rule.
			theState.setOnBattery(index, false);  
		}
	}
	
	public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager) {

		this.theManager = theManager;
	}

	public void setAggregatorState(AggregatorState theState) {

		this.theState = theState;
	}
}
