/*
 * Raises the CommunicationLost event when at least one unit's comm flag is false while every net
 * flag and every power-source-reported flag is true. It reads those arrays and the last reported
 * comm state from the shared AggregatorState. It then withdraws whichever comm event was raised
 * before, dispatches CommunicationLost through the manager and records state 2. Both setters must
 * be called before calculate, or it throws a NullPointerException.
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
 * Fires CommunicationLost when some unit's comm flag is off while all net flags and power-source
 * reports are set.
 */
public class CommLostFiringLogicRule implements IRule {
	
	private static final String kCommLostMsg=   "CommunicationLostFlexEvent"; 
	private static final ObjectId kCommEstablishedOid = CommunicationEstablished.kOid;
	private static final ObjectId kCommLostOid        = CommunicationLost.kOid;
	private static final ObjectId kNetCommLostOid     = NetCommunicationLost.kOid;
	
	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;
	
	public CommLostFiringLogicRule() {
	}

	public void calculate() {		

		boolean []commEstablished    = theState.getCommEstablished();
		boolean []netCommEstablished = theState.getNetCommEstablished();
		boolean []PSReported         = theState.getPowerSourceReported();

		// Requiring all net links up keeps this from overlapping NetCommLost, which covers the
		// case of a net link down.
		if(theState.any(commEstablished, false) && 
			theState.all(netCommEstablished, true) &&
			theState.all(PSReported, true) ){
	
			// 1: established, 2: lost, 3: net comm lost
			if( theState.getLastReportedCommState() != 2) {			
				DEBUG.Trace(
					"CommLostFiringLogicRule.calculate(): firing CommLost event ");

				// Only a previously raised event is withdrawn. From state 0, nothing has been
				// reported yet, so only CommunicationLost is dispatched.
				if( theState.getLastReportedCommState() == 1) {
					theManager.dispatchEvent(new Event(kCommEstablishedOid, false));
				}				
				else if( theState.getLastReportedCommState() == 3) {
					theManager.dispatchEvent(new Event(kNetCommLostOid, false));
				}
				
				// Dispatched after the withdrawal, so at most one of the three comm events stays
				// active at a time.
				theManager.dispatchEvent(
					new Event(
						kCommLostOid, 
						true, 
						new EventMessageFormatter(
							kCommLostMsg)
						)
					);
				// State 2 stops this rule from firing again while the condition holds. Once
				// NetCommLostFiringLogicRule records 3, this rule may fire again.
				theState.setLastReportedCommState(2);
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
