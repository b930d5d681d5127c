/*
 * Decides when the aggregated communication state should switch to comm lost while on battery, and
 * announces the switch. calculate asks isEventOccur, which combines the comm, net comm, on-battery
 * and reported arrays with the last reported comm state from the shared AggregatorState. On a yes,
 * calculate withdraws the state event raised last, dispatches an active
 * CommunicationLostWhileOnBattery event and records state 3. Both setters must run before
 * calculate.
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

public class CommLostWhileOnBatteryFiringLogicRule implements IRule {
	private static final String kCommLostWhileOnBatteryMsg = "CommunicationLostWhileOnBattFlexEvent";
	private static final ObjectId kCommEstablishedOid = CommunicationEstablished.kOid;
	private static final ObjectId kCommLostOid = CommunicationLost.kOid;
	private static final ObjectId kCommLostWhileOnBatteryOid = CommunicationLostWhileOnBattery.kOid;
	private static final ObjectId kNetCommLostOid = NetCommunicationLost.kOid;

	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;

	public CommLostWhileOnBatteryFiringLogicRule() {
	}

	// Reported comm states: 1 comm established, 2 comm lost,
	// 3 comm lost while on battery, 4 net comm lost
	public void calculate() {
		if (isEventOccur()) {
			DEBUG.Trace("CommLostWhileOnBatteryFiringLogicRule.calculate(): firing CommLost event ");
			// States 1, 2 and 4 are withdrawn with an inactive event of their own oid. State 0 has
			// nothing to withdraw, and state 3 cannot reach here because every branch of
			// isEventOccur rejects it.
			if (theState.getLastReportedCommState() == 1)
				theManager.dispatchEvent(new Event(kCommEstablishedOid, false));
			else if (theState.getLastReportedCommState() == 2)
				theManager.dispatchEvent(new Event(kCommLostOid, false));
			else if (theState.getLastReportedCommState() == 4)
				theManager.dispatchEvent(new Event(kNetCommLostOid, false));

			theManager.dispatchEvent(new Event(kCommLostWhileOnBatteryOid, true,
					new EventMessageFormatter(kCommLostWhileOnBatteryMsg)));
			theState.setLastReportedCommState(3);
		}
	}


	private boolean isEventOccur() {
		boolean rv = false;
		boolean[] weDontHaveComm;
		boolean[] weDontHaveNetComm;

		weDontHaveComm = theState.not(theState.getCommEstablished());
		weDontHaveNetComm = theState.not(theState.getNetCommEstablished());

		// Comm-loss branch: the find_matches result for sources lacking comm while on battery must
		// exceed 1, every net comm and reported flag must be true, and states 2 and 3 block it.
		// For example, a result of 2 with last state 1 fires, and calculate then clears
		// CommEstablished.
		if (theState.find_matches(theState.and(weDontHaveComm, theState.getOnBattery()), true) > 1 && theState.all(
				theState.getNetCommEstablished(), true) && theState.all(theState.getPowerSourceReported(),
				true) && theState.getLastReportedCommState() != 2
				&& theState.getLastReportedCommState() != 3) {
			rv = true;
		} else if (theState.find_matches(theState.and(weDontHaveNetComm, theState.getOnBattery()), true) > 1 && theState
				.getLastReportedCommState() != 4 && theState
				.getLastReportedCommState() != 3) {
			// Net-comm branch: a result above 1 for on-battery sources lacking net comm is enough,
			// with no reported check. It may fire from state 2, in which case calculate clears
			// CommLost.
			rv = true;
		} else if (theState.find_matches(theState.and(weDontHaveNetComm, theState.getOnBattery()), true) >= 1 && theState
				.find_matches(theState.and(weDontHaveComm, theState.getOnBattery()), true) > 1 && theState
				.getLastReportedCommState() != 2 && theState
				.getLastReportedCommState() != 4 && theState
				.getLastReportedCommState() != 3) {
			rv = true;
		}

		return rv;
	}

	// Property Implementation

	public void setEventAggregatorRuleManager(EventAggregatorRuleManager m) {
		theManager = m;
	}

	public void setAggregatorState(AggregatorState aState) {
		theState = aState;
	}

}
