package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.internalevents.powersource.OperationalEvents;

/**
 Fire off the new power source data
 */
public class NewDataFiringLogicRule extends PSAggregatorRule
										  implements IRule {

	private static final ObjectId kNewDataOid = OperationalEvents.NewPowerSourceData.getObjectId();
	
	/**
	 * Constructor for rule that evaluates when to fire a new data event 
	 */
	public NewDataFiringLogicRule(){
		super();

	}

	/**
	 * This method is called periodically and fires the
	 * new power source data event.
	 */
	public void calculate() {

    	        // A NewPowerSourceData event is dispatched on every periodic call, with no
    	        // condition attached.
    	        theManager.dispatchEvent(new Event(kNewDataOid));

	}
}
