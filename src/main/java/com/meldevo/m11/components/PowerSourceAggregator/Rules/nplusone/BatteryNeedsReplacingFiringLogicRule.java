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
 * Turns the per-slot needs-replacing flags into one aggregate event. A single slot reporting is
 * not enough; at least two must report before anything fires.
 */
public class BatteryNeedsReplacingFiringLogicRule implements IRule {

	private AggregatorState theState;
	private EventAggregatorRuleManager theManager;

	/**
	 * Event Messages.  
	 */
	private final static String kBatteryNeedsReplacingMsg = "BatteryNeedsReplacingFlexEvent";

	/**
	 * Event OIDs.  This rule has no input OIDs.
	 */
	private final static ObjectId kBatteryNeedsReplacingOid = (BatteryNeedsReplacing.kOid);
	private final static ObjectId kBatteryReplacedOid = (BatteryReplaced.kOid);

	/**
	 * Fires BatteryNeedsReplacing once more than one power source reports
	 * that its battery needs replacing, clearing a reported BatteryReplaced first.
	 */
	public void calculate () {
		//FIRING LOGIC ONLY!!!!!
		boolean[] outputvalues = theState.getBatteryNeedsReplacing();   //just for readability
		// find_matches counts the true entries. With flags {true, false, true} the count is 2 and
		// the event fires; with only one true it does not.
		if (theState.find_matches(outputvalues,true) > 1) {
			//we're in a state where this thing needs to be changed to TRUE
			// last reported state: 2 = needs replacing, 1 = replaced
			if (theState.getLastReportedBatteryNeedsReplacingState() != 2) {
				DEBUG.Trace("BatteryNeedsReplacingFiringLogicRule.calculate(): firing BatteryNeedsReplacing event ");
				// A BatteryReplaced reported earlier is cleared first, so the two opposite events
				// are never both active. State 0 or any other value skips this step.
				if (theState.getLastReportedBatteryNeedsReplacingState() == 1)
					theManager.dispatchEvent(new Event(kBatteryReplacedOid, false));
				theManager.dispatchEvent(new Event(kBatteryNeedsReplacingOid, true, new EventMessageFormatter(kBatteryNeedsReplacingMsg)));
				// Recording 2 stops later passes from firing again while the count stays above
				// one.
				theState.setLastReportedBatteryNeedsReplacingState(2);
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
