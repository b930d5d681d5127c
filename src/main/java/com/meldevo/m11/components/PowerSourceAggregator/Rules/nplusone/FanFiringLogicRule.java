package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.FanFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.FanNormal;

/**
 * Fire a FanFailure event only if more than 1 power source is reporting that its fan
 * has failed
 */
public class FanFiringLogicRule implements IRule {

	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;
	
	private static final ObjectId kFanNormalOid = FanNormal.kOid;
	private static final ObjectId kFanFailureOid = FanFailure.kOid;
	private static final String kFanNormalMsg = "FanNormalFlexEvent";
	private static final String kFanFailureMsg = "FanFailureFlexEvent";
	
	// last reported fan state: 1 = failed, 2 = normal
	public void calculate() {
		// The failure count is taken fresh on each calculate from the per-source flags, so only
		// the last-reported state carries between calls.
		boolean arr[] = theState.getFanFailed();
		int numFailed = theState.find_matches(arr, true);
		// The threshold is more than one, so a single failed fan in an n+1 set stays quiet; for
		// example, flags {true,false,false} give 1 and no failure is fired.
		if (numFailed > 1) {
			// if we haven't reported a fan failure yet, report it now
			if (theState.getLastReportedFanState() != 1) {
				DEBUG.Trace("FanFiringLogicRule.calculate(): firing FanFailure event ");
				// if we've previously reported that the fan is normal
				if (theState.getLastReportedFanState() == 2) {
					// first report that the fan is no longer normal
			        theManager.dispatchEvent(new Event(kFanNormalOid, false));
				}
		        theManager.dispatchEvent(new Event(kFanFailureOid, true,
		        		new EventMessageFormatter(kFanFailureMsg)));
		        theState.setLastReportedFanState(1);
			}
		} else {
			// no more than 1 power source reports a failed fan
			// if we previously reported a failure, cancel that 
			if (theState.getLastReportedFanState() != 2) {
				if (theState.getLastReportedFanState() == 1) {
					DEBUG.Trace("FanFiringLogicRule.calculate(): firing FanNormal event ");
			        theManager.dispatchEvent(new Event(kFanFailureOid, false));
			        theManager.dispatchEvent(new Event(kFanNormalOid, true,
			        		new EventMessageFormatter(kFanNormalMsg)));
				}
				theState.setLastReportedFanState(2);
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
