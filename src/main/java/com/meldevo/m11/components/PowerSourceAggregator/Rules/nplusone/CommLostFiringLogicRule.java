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

public class CommLostFiringLogicRule implements IRule {
	private static final String kCommLostMsg = "CommunicationLostFlexEvent";
	private static final ObjectId kCommEstablishedOid = CommunicationEstablished.kOid;
	private static final ObjectId kCommLostOid = CommunicationLost.kOid;
	private static final ObjectId kCommLostWhileOnBatteryOid = CommunicationLostWhileOnBattery.kOid;
	private static final ObjectId kNetCommLostOid = NetCommunicationLost.kOid;

	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;

	public CommLostFiringLogicRule() {
	}

	public void calculate() {

		// A comm lost event is fired if
		//
		// 1) all of the power sources are reporting
		// 2) all of the net interfaces are reporting
		// 3) more than 1 power source that is not on battery has lost
		//    communication with the UPS
		// 4) last reported state (2) is not CommLost
		//
		// If firing the Comm Lost event, undo the previously reported comm
		// state, if needed


		boolean[] commLost = theState.not(theState.getCommEstablished());
		// This holds "not on battery", despite its name; ANDing it with commLost counts the
		// sources that lost UPS comm while on line power.
		boolean[] onBattery = theState.not(theState.getOnBattery());

		// Needs two or more such sources, full network comm and a report from every source. The
		// state 2 check keeps this from refiring while CommLost is already active.
		if (theState.find_matches(theState.and(commLost, onBattery), true) > 1 && theState.all(
				theState.getNetCommEstablished(), true) && theState.all(theState.getPowerSourceReported(),
				true) && (theState.getLastReportedCommState() != 2)) {
			DEBUG.Trace("CommLostFiringLogicRule.calculate(): firing CommLost event ");
			// The previously active comm event is cleared first so that only one comm state event
			// is active at a time.
			if (theState.getLastReportedCommState() == 1)
				theManager.dispatchEvent(new Event(kCommEstablishedOid, false));
			else if (theState.getLastReportedCommState() == 3)
				theManager.dispatchEvent(new Event(kCommLostWhileOnBatteryOid, false));
			else if (theState.getLastReportedCommState() == 4)
				theManager.dispatchEvent(new Event(kNetCommLostOid, false));

			theManager.dispatchEvent(new Event(kCommLostOid, true, new EventMessageFormatter(kCommLostMsg)));
			// Recording state 2 makes later calculations skip firing until another rule changes
			// the state.
			theState.setLastReportedCommState(2);
		}
	}

	// Property Implementation

	public void setEventAggregatorRuleManager(EventAggregatorRuleManager m) {
		theManager = m;
	}

	public void setAggregatorState(AggregatorState aState) {
		theState = aState;
	}
}
