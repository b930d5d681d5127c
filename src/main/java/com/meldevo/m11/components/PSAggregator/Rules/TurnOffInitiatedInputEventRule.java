package com.meldevo.m11.components.PSAggregator.Rules;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.shutdown.PowerSourceTurnOffInitiated;

import java.util.Iterator;
import java.util.Vector;

/**
 * Records each power source's turn-off flag in the aggregated state.
 * TurnOffInitiatedFiringLogicRule decides whether to post.
 */
public class TurnOffInitiatedInputEventRule implements IEventRule {

	private AggregatorState theState;
	private EventAggregatorRuleManager theManager;
	
	
	/**
	 * Used to let the EventAggregatorRuleManager framework know that all
	 * incoming events relating to powersource turnoff should be routed via
	 * this rule.  
	 */
	public Iterator getConsumedEvents() {
		Vector consumedObjectIds = new Vector();
        consumedObjectIds.add(PowerSourceTurnOffInitiated.kOid);
	    return consumedObjectIds.iterator();
	}
	
	/**
	 * Update the aggregated turn off state of the power source at the given
	 * index.  This update is based on the received event.
	 */
	public void update(Event theEvent, int index){
		if(theEvent.isActive()){
			if(M11Debug.Development) 
				M11Debug.log(new StringBuffer("got an update from PS ").append(index).toString());
	        // index selects the power source slot in the state arrays and must be within their
	        // bounds. theState must be set first.
	        theState.setUpsTurnOffInitiated(index, true);
		}
		else 
		{
			// The log text is the same for a clear as for an update, so the log alone cannot tell
			// the two apart.
			if(M11Debug.Development) 
				M11Debug.log(new StringBuffer("got an update from PS ").append(index).toString());
			theState.setUpsTurnOffInitiated(index, false);
		}
	}
	
	public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager) {

		this.theManager = theManager;
	}

	public void setAggregatorState(AggregatorState theState) {

		this.theState = theState;
	}
}
