/*
 * Fires the aggregate CommunicationLostOnBattery event when isEventOccur finds that sources on
 * battery have lost communication. isEventOccur decides this from the per-source flags and the
 * last reported comm state in theState. calculate then withdraws the active event for state 1, 2
 * or 3 and records state 4. Every branch of isEventOccur excludes state 4, so the event fires once
 * until another state is recorded.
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

public class CommLostWhileOnBatteryFiringLogicRule extends PSAggregatorRule implements IRule {

	private static final ObjectId kCommEstablishedOid = Communication.CommunicationEstablished.getObjectId();
	private static final ObjectId kCommLostOid = Communication.CommunicationLost.getObjectId();
	private static final String kCommLostWhileOnBatteryMsg = "CommunicationLostWhileOnBattFlexEvent";
	private static final ObjectId kCommLostWhileOnBatteryOid = Communication.CommunicationLostOnBattery.getObjectId();
	private static final ObjectId kNetCommLostOid = Communication.NetCommunicationLost.getObjectId();
	private static final Logger logger = LogManager.getLogger(CommLostWhileOnBatteryFiringLogicRule.class);
	
	public CommLostWhileOnBatteryFiringLogicRule() {
		super();
	}

	public void calculate() {
		if( isEventOccur() ) {
			
			logger.info("CommLostWhileOnBatteryFiringLogicRule.calculate(): firing CommLost event ");
			
			// Last reported comm state: 1 = established, 2 = comm lost, 3 = network comm lost
			if(theState.getLastReportedCommState() == 1) {
				// The previous state's event is dispatched inactive before the on-battery event
				// goes active.
				theManager.dispatchEvent(new Event(kCommEstablishedOid, false));
			}else if(theState.getLastReportedCommState() == 2) {
				theManager.dispatchEvent(new Event(kCommLostOid, false));
			} else if(theState.getLastReportedCommState() == 3) {
				theManager.dispatchEvent(new Event(kNetCommLostOid, false));
			}
			
			theManager.dispatchEvent(new DetailedEvent(kCommLostWhileOnBatteryOid, true, 
					new EventMessageFormatter(kCommLostWhileOnBatteryMsg), false, 
					Communication.CommunicationLostOnBattery.getEventId()));
			theState.setLastReportedCommState(4);
		} 
	
	}
	
	private boolean isEventOccur(){
		boolean isNextStateValueTrue = false;
		// Per-source negations: true where a source is not communicating, or where its network is
		// not communicating.
		boolean[] is_comm_lost = AggregatorState.not(theState.getCommEstablished());
		boolean[] is_network_comm_lost = AggregatorState.not(theState.getNetCommEstablished());
		// Branch one: more than one source is on battery and not communicating, every network flag
		// is set and every source has reported. States 2 and 4 block it. Example: two sources,
		// both on battery and not communicating, give a count of 2 and fire from state 1.
		if( 
				(AggregatorState.find_matches(AggregatorState.and(is_comm_lost,theState.getOnBattery()), true) > 1) && 
				(AggregatorState.all(theState.getNetCommEstablished(), true)) && 
				(AggregatorState.all(theState.getPowerSourceReported(), true)) &&
				(theState.getLastReportedCommState() != 2) &&
				(theState.getLastReportedCommState() != 4)){
			isNextStateValueTrue = true;
		}else if((AggregatorState.find_matches(AggregatorState.and(is_network_comm_lost,theState.getOnBattery()), true) > 1) && 
				(theState.getLastReportedCommState() != 3) &&
				(theState.getLastReportedCommState() != 4)){		
			// Branch two: more than one on-battery source has lost its network. Only states 3 and
			// 4 block it, so it can fire from state 2.
			isNextStateValueTrue = true;
		}else if(
				(AggregatorState.find_matches(AggregatorState.and(is_network_comm_lost,theState.getOnBattery()), true) >= 1) &&
				(AggregatorState.find_matches(AggregatorState.and(is_comm_lost,theState.getOnBattery()), true) > 1) &&
				(theState.getLastReportedCommState() != 2) &&
				(theState.getLastReportedCommState() != 3) &&
				(theState.getLastReportedCommState() != 4)){
			// Branch three: at least one on-battery network loss plus more than one on-battery
			// communication loss, firing only from state 0, 1 or another unlisted value.
			isNextStateValueTrue = true;
		}
		return isNextStateValueTrue;
	}
}
