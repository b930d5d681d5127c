/*
 * Decides when the aggregated communication state should switch to established, and announces the
 * switch. calculate asks isEventOccur, which reads the per-source comm, net comm and reported
 * flags and the last reported comm state from the shared AggregatorState. On a yes, calculate
 * withdraws whichever lost event was last raised, dispatches an active CommunicationEstablished
 * event through the manager and records state 1. Both setters must run before calculate, since
 * both fields are dereferenced there.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLostWhileOnBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.NetCommunicationLost;

public class CommEstablishedFiringLogicRule implements IRule {
	private static final String kCommEstablishedMsg = "CommunicationEstablishedFlexEvent";
	private static final ObjectId kCommEstablishedOid = CommunicationEstablished.kOid;

	private static final ObjectId kCommLostOid = CommunicationLost.kOid;
	private static final ObjectId kCommLostWhileOnBatteryOid = CommunicationLostWhileOnBattery.kOid;
	private static final ObjectId kNetCommLostOid = NetCommunicationLost.kOid;

	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;

	public CommEstablishedFiringLogicRule() {
	}

	// Reported comm states: 0 nothing reported yet, 1 comm established, 2 comm lost,
	// 3 comm lost while on battery, 4 net comm lost
	public void calculate() {
		if (isEventOccur()) {
			if (M11Debug.Development)
				M11Debug.log("CommEstablishedFiringLogicRule.calculate(): firing CommEstablished event ");
			// The lost event raised last is sent again as inactive, so it is cleared before the
			// established event goes out; from state 0 there is nothing to clear.
			if (theState.getLastReportedCommState() == 2)
				theManager.dispatchEvent(new Event(kCommLostOid, false));
			else if (theState.getLastReportedCommState() == 3)
				theManager.dispatchEvent(new Event(kCommLostWhileOnBatteryOid, false));
			else if (theState.getLastReportedCommState() == 4)
				theManager.dispatchEvent(new Event(kNetCommLostOid, false));

			theManager.dispatchEvent(new Event(kCommEstablishedOid, true,
					new EventMessageFormatter(kCommEstablishedMsg)));
			// Recording 1 stops isEventOccur from firing again until another rule moves the state
			// away from 1.
			theState.setLastReportedCommState(1);

		}
	}

	private boolean isEventOccur() {
		boolean rv = false;
		int threshold;

		// The threshold scales with the array size: three or more entries give 2, fewer give 1.
		// With three sources, the recovery branch needs find_matches results of at least 3 for
		// comm and net comm, and at least 2 for reported.
		if (theState.getCommEstablished().length > 2)
			threshold = 2;
		else
			threshold = 1;

		// On the first report (state 0), every source must show comm, net comm and reported; after
		// a lost state (2, 3 or 4), the threshold test applies instead.
		if (theState.getLastReportedCommState() == 0
				&& theState.all(theState.getCommEstablished(), true) && theState.all(theState.getNetCommEstablished(),
				true) && theState.all(theState.getPowerSourceReported(), true)) {
			rv = true;
		} else if (theState.getLastReportedCommState() != 0
				&& theState.getLastReportedCommState() != 1
				&& theState.find_matches(theState.getCommEstablished(), true) > threshold
				&& theState.find_matches(theState.getNetCommEstablished(), true) > threshold
				&& theState.find_matches(theState.getPowerSourceReported(), true) >= threshold) {
			rv = true;
			if (M11Debug.Development)
				M11Debug.log(" true: " + threshold + ", " + theState.find_matches(theState.getCommEstablished(), true)
						+ ", " + theState.find_matches(theState.getNetCommEstablished(), true) + ", "
						+ theState.find_matches(theState.getPowerSourceReported(), true));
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
