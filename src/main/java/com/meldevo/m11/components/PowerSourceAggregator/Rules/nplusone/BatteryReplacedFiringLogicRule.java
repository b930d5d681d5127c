package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryNeedsReplacing;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReplaced;

/**
 * Reverses BatteryNeedsReplacingFiringLogicRule over the same flags and the same last-reported
 * state. The two rules must agree that 2 means needs replacing and 1 means replaced.
 */
public class BatteryReplacedFiringLogicRule implements IRule {

	private AggregatorState    theState;
	private EventAggregatorRuleManager theManager;
	
	/**
	 * Event Messages.  
	 */
	private final static String kBatteryReplacedMsg = "BatteryReplacedFlexEvent";

	/**
	 * Event OIDs.  This rule has no input OIDs.
	 */
	private final static ObjectId kBatteryNeedsReplacingOid = (BatteryNeedsReplacing.kOid);
	private final static ObjectId kBatteryReplacedOid = (BatteryReplaced.kOid);
    
    
	/**
	 * BatteryReplacedFiringLogicRule -
	 * Fires BatteryReplaced once no more than one power source reports a
	 * battery that needs replacing after BatteryNeedsReplacing was reported.
	 */
	public void calculate () {
		//FIRING LOGIC ONLY!!!!!
		boolean[] outputvalues = theState.getBatteryNeedsReplacing();   //just for readability
		//count the power sources that report a battery needing replacement
		if (!(theState.find_matches(outputvalues,true) > 1)) {
			//we're in a state where this thing needs to be changed to TRUE
			// last reported state: 2 = needs replacing, 1 = replaced
			if (theState.getLastReportedBatteryNeedsReplacingState() == 2) {
				DEBUG.Trace("BatteryReplacedFiringLogicRule.calculate(): firing BatteryReplaced event ");
				// The opposite event is cleared before BatteryReplaced is raised, so the two are
				// never active together.
				theManager.dispatchEvent(new Event(kBatteryNeedsReplacingOid, false));
				theManager.dispatchEvent(new Event(kBatteryReplacedOid, true, new EventMessageFormatter(kBatteryReplacedMsg)));
                // Setting 1 lets the needs-replacing rule clear BatteryReplaced when it next
                // fires.
                theState.setLastReportedBatteryNeedsReplacingState(1);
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
	public void setAggregatorState(AggregatorState aState){
		theState = aState;
	}



}
