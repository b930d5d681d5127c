package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDisconnected;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReconnected;

/**
 * Counterpart to a disconnected-battery rule. It fires only after state 2 was recorded, so it
 * cannot fire before any disconnect was reported.
 */
public class BatteryReconnectedFiringLogicRule implements IRule {

	private AggregatorState theState;
	private EventAggregatorRuleManager theManager;
	
	/**
	 * Event Messages.  
	 */
	private final static String kBatteryReconnectedMsg = "BatteryReconnectedFlexEvent";

	/**
	 * Event OIDs.  This rule has no input OIDs.
	 */
	private final static ObjectId kBatteryDisconnectedOid = (BatteryDisconnected.kOid);
	private final static ObjectId kBatteryReconnectedOid = (BatteryReconnected.kOid);
    
    
	/**
	 * BatteryReconnectedFiringLogicRule -
	 * Fires BatteryReconnected once no more than one power source reports a
	 * disconnected battery after BatteryDisconnected was reported.
	 */
	public void calculate () {
		//FIRING LOGIC ONLY!!!!!
		boolean[] outputvalues = theState.getBatteryDisconnected();   //just for readability
		//count the power sources that report a disconnected battery
		if (!(theState.find_matches(outputvalues,true) > 1)) {
			//we're in a state where this thing needs to be changed to TRUE
			// last reported state: 2 = disconnected, 1 = reconnected
			if (theState.getLastReportedBatteryDisconnectedState() == 2) {
				// Building the log string costs work, so it is done only in development builds.
				if (M11Debug.Development) {
					M11Debug.log("BatteryReconnectedFiringLogicRule.calculate(): firing BatteryReconnected event ");
				}
				// The disconnected event is cleared before the reconnected event is raised, so
				// listeners never see both active at once.
				theManager.dispatchEvent(new Event(kBatteryDisconnectedOid, false));
				theManager.dispatchEvent(new Event(kBatteryReconnectedOid, true, new EventMessageFormatter(kBatteryReconnectedMsg)));
                // Recording 1 makes the rule one-shot until state 2 is recorded again.
                theState.setLastReportedBatteryDisconnectedState(1);
            }
		}
	}

	/**
	 * set EventAggregatorRuleManager
	 */
	public void setEventAggregatorRuleManager(EventAggregatorRuleManager in_theManager) {
		theManager = in_theManager;		
	}

	/**
	 * Store the PSAggregator object references.
	 */
	public void setAggregatorState(AggregatorState thePSAgg_List){
		theState = thePSAgg_List;
	}



}
