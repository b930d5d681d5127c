/*
 * Raises the communication-established event once every unit has comm, net comm and a reported
 * power source, reading these flag arrays from a shared AggregatorState supplied through a setter.
 * calculate tests each array with all(), and on a move from any state other than 1 it clears one
 * lost event, dispatches the established event through the rule manager, and stores state 1. That
 * stored state alone stops re-firing, so while all flags stay true, later calls dispatch nothing.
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
 * Fires CommunicationEstablished only when every unit has both links up and has reported a power
 * source.
 */
public class CommEstablishedFiringLogicRule implements IRule {

	private static final String kCommEstablishedMsg = "CommunicationEstablishedFlexEvent"; 
	private static final ObjectId kCommEstablishedOid    = CommunicationEstablished.kOid;
	private static final ObjectId kCommLostOid           = CommunicationLost.kOid;
	private static final ObjectId kNetCommLostOid        = NetCommunicationLost.kOid;
	
	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;
	
	public CommEstablishedFiringLogicRule() {
	}

	/**
	 * With any flag false this method does nothing; it never raises a lost event itself.
	 */
	public void calculate() {		

		boolean []commEstablished    = theState.getCommEstablished();
		boolean []netCommEstablished = theState.getNetCommEstablished();
		boolean []PSReported         = theState.getPowerSourceReported();
		
		// all() over every unit means one unit short on any of the three flags keeps this rule
		// silent.
		if( theState.all(commEstablished, true) && 
			theState.all(netCommEstablished, true) && 
			theState.all(PSReported, true)) {
			
			// 1: established, 2: lost
			if( theState.getLastReportedCommState() != 1) {			
				DEBUG.Trace(
					"CommEstablishedFiringLogicRule.calculate(): firing CommEstablished event ");
				
				// State 2 clears CommLost; any other state, including 0, clears NetCommLost
				// instead.
				if( theState.getLastReportedCommState() == 2) {
					theManager.dispatchEvent(new Event(kCommLostOid, false));
				}				
				else if( theState.getLastReportedCommState() != 2) {
					// This condition always holds when reached, so the branch acts as a plain
					// else.
					theManager.dispatchEvent(new Event(kNetCommLostOid, false));
				}
				
				// Raised after the clear, so from this rule's own dispatches a lost event and the
				// established event are not both left active.
				theManager.dispatchEvent(
					new Event(
						kCommEstablishedOid, 
						true, 
						new EventMessageFormatter(
							kCommEstablishedMsg)
						)
					);
				// Stored last, so a repeat call with unchanged flags finds 1 and skips every
				// dispatch.
				theState.setLastReportedCommState(1);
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
