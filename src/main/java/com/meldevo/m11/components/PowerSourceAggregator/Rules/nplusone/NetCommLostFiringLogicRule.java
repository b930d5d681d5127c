/*
 * Turns per-power-source flags in the shared AggregatorState into one aggregate
 * NetCommunicationLost event, sent through the injected manager. Both setters must be called
 * before calculate, which reads the flags, retracts whichever comm event was last reported, fires
 * the new one and records state 4 so that repeated calls do not fire again.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLostWhileOnBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.NetCommunicationLost;

public class NetCommLostFiringLogicRule implements IRule {

	private static final String kNetCommLostMsg = "NetworkCommunicationLostFlexEvent";

	private static final ObjectId kCommEstablishedOid			= CommunicationEstablished.kOid;
	private static final ObjectId kCommLostOid					= CommunicationLost.kOid;
	private static final ObjectId kCommLostWhileOnBatteryOid	= CommunicationLostWhileOnBattery.kOid;
	private static final ObjectId kNetCommLostOid				= NetCommunicationLost.kOid;
	
    private EventAggregatorRuleManager theManager;
	private AggregatorState theState;

	// Reported comm state: 1 = established, 2 = lost, 4 = network communication lost
	public void calculate() {
        // Fires only when find_matches over the net-comm-established flags with false returns more
        // than 1 and all over the reported flags with true holds.
        if ( (theState.find_matches(theState.getNetCommEstablished(), false) > 1) && (theState.all(theState.getPowerSourceReported(),true)) )
		{
			// State 4 means this rule already fired, so calls while it stays 4 send nothing.
			if ( theState.getLastReportedCommState() != 4)
			{
				DEBUG.Trace("NetCommLostFiringLogicRule.calculate(): firing NetCommLost event ");
				// Example: last state 2 sends an inactive CommLost, then the active NetCommLost;
				// last state 0 or 3 sends only NetCommLost.
				if (theState.getLastReportedCommState() == 1)
					theManager.dispatchEvent(new Event(kCommEstablishedOid,false));
				else
					if (theState.getLastReportedCommState() == 2)
						theManager.dispatchEvent(new Event(kCommLostOid,false));
			
				theManager.dispatchEvent(new Event(kNetCommLostOid, true, new EventMessageFormatter(kNetCommLostMsg)));
				theState.setLastReportedCommState(4);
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
