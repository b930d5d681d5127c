package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;

public class LowBatteryFiringLogicRule implements IRule {

	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;
	
	private static final ObjectId kLowBatteryOid = LowBattery.kOid;
	private static final String kLowBatteryMsg = "LowBatteryFlexEvent";
	
	
	/**
	 * The event fires when the reported state goes from 0 to 1; PowerRestoredFiringLogicRule, which
	 * runs first, sends the inactive LowBattery on a recovery and resets the reported state to 0.
	 */
	public void calculate() {
		boolean arr[] = theState.getLowBattery();
		int numLowBattery = theState.find_matches(arr, true);
		// fire only when more than 1 power source has a low battery and nothing was reported yet
		if (numLowBattery > 1 && theState.getLastReportedLowBatteryState() == 0) {
	        DEBUG.Trace("LowBatteryFiringLogicRule.calculate(): firing LowBattery event ");
	        theManager.dispatchEvent(new Event(kLowBatteryOid, true,
	        		new EventMessageFormatter(kLowBatteryMsg)));
	        theState.setLastReportedLowBatteryState(1);
		}

	}

    public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager) {
        this.theManager = theManager;
    }
	public void setAggregatorState(AggregatorState theState) {
		this.theState = theState;
	}
}
