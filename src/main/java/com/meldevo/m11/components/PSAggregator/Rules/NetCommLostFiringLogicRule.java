/*
 * Raises NetworkCommunicationLost when any unit's net flag is false and every
 * power-source-reported flag is true. It reads both arrays and the last reported comm state from
 * the shared AggregatorState. It shares that state with CommLostFiringLogicRule, and each rule
 * withdraws the other's event before raising its own. Both setters must be called before
 * calculate.
 */
package com.meldevo.m11.components.PSAggregator.Rules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.NetCommunicationLost;

/**
 * Fires NetworkCommunicationLost when any unit's net link is down once all units have reported a
 * power source.
 */
public class NetCommLostFiringLogicRule implements IRule {
	private static final String kNetCommLostMsg = "NetworkCommunicationLostFlexEvent"; 
	private static final ObjectId kCommEstablishedOid = CommunicationEstablished.kOid;
	private static final ObjectId kCommLostOid        = CommunicationLost.kOid;
	private static final ObjectId kNetCommLostOid     = NetCommunicationLost.kOid;

	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;
	
	public NetCommLostFiringLogicRule() {
	}

	public void calculate() {		

		boolean []netCommEstablished = theState.getNetCommEstablished();
		boolean []PSReported         = theState.getPowerSourceReported();
		
		// Does not look at the comm flag, so it also takes over the case where both links are
		// down.
		if( theState.any(netCommEstablished, false) && theState.all(PSReported, true) ) {
			// 1: established, 2: lost, 3: net comm lost
			if( theState.getLastReportedCommState() != 3) {
				DEBUG.Trace(
					"NetCommLostFiringLogicRule.calculate(): firing NetCommLost event ");
				
				// Example: the state is 2 because CommunicationLost was raised, and then a net
				// link drops. CommunicationLost is dispatched as false, NetworkCommunicationLost
				// as true, and the state becomes 3. From state 0, nothing is withdrawn.
				if(theState.getLastReportedCommState() == 1) {
					theManager.dispatchEvent(new Event(kCommEstablishedOid, false));
				} else if( theState.getLastReportedCommState() == 2) {
					theManager.dispatchEvent(new Event(kCommLostOid, false));
				}
				
				theManager.dispatchEvent(
					new Event(
						kNetCommLostOid, 
						true, 
						new EventMessageFormatter(
							kNetCommLostMsg)
						)
					);
				// State 3 blocks repeats until the CommLost rule records 2.
				theState.setLastReportedCommState(3);
			}	
		}
	}

	public void setEventAggregatorRuleManager(EventAggregatorRuleManager t) {
		theManager = t;
	}

	public void setAggregatorState(AggregatorState t) {
		theState = t;
	}
}
