/*
 * Fires the aggregate CommunicationLost event when more than one power source has lost
 * communication while not on battery, all sources have reported, and state 2 is not already the
 * last reported state. Before firing, it withdraws an active established or network-lost event. It
 * then records state 2, so repeated calls do not fire again.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommLostFiringLogicRule extends PSAggregatorRule implements IRule {

	private static final ObjectId kCommEstablishedOid = Communication.CommunicationEstablished.getObjectId();
	private static final String kCommLostMsg = "CommunicationLostFlexEvent";
	private static final ObjectId kCommLostOid = Communication.CommunicationLost.getObjectId();
	private static final ObjectId kNetCommLostOid = Communication.NetCommunicationLost.getObjectId();
	private static final Logger logger = LogManager.getLogger(CommLostFiringLogicRule.class);
	
	public CommLostFiringLogicRule() {
		super();
	}

	/**
	 * Example: with two sources, both off battery and both not communicating, the combined count
	 * is 2 and the rule fires. If only one has lost communication, the count is 1 and it does not
	 * fire.
	 */
	public void calculate() {
		
		// Comm state 2 = comm lost
		if( (AggregatorState.find_matches(
					AggregatorState.and(
							AggregatorState.not(theState.getCommEstablished()),
							AggregatorState.not(theState.getOnBattery())), true) > 1) && (AggregatorState.all(theState.getPowerSourceReported(), true)) && 
							(theState.getLastReportedCommState() != 2)
		  )
		{
			logger.info("CommLostFiringLogicRule.calculate(): firing CommLost event ");
			
			// Only states 1 and 3 are withdrawn here, each by dispatching its event as inactive.
			if(theState.getLastReportedCommState() == 1) {
				theManager.dispatchEvent(new Event(kCommEstablishedOid, false));
			} else if(theState.getLastReportedCommState() == 3) {
				theManager.dispatchEvent(new Event(kNetCommLostOid, false));
			}
			
			
			theManager.dispatchEvent(new DetailedEvent(kCommLostOid, true, 
					new EventMessageFormatter(kCommLostMsg), false, 
					Communication.CommunicationLost.getEventId()));
			// Recording 2 makes the last condition above false on later passes.
			theState.setLastReportedCommState(2);
			
			
		}
		
	}
}
