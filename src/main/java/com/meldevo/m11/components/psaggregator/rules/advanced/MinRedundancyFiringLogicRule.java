/*
 * Raises or clears the group minimum-redundancy event from the per-source lost flags in theState.
 * The flag array is read once per call and its count compared against the redundant UPS count. The
 * last reported state (1 after lost, 2 after regained) makes each transition dispatch only once,
 * and the opposite event is cleared before the new one is raised.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Redundancy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinRedundancyFiringLogicRule extends PSAggregatorRule implements
		IRule {
	private static final Logger logger = LogManager.getLogger(MinRedundancyFiringLogicRule.class);

	private static final String kMinRedundancyLostMsg = "MinRedundancyLostFlexEvent";
	private static final ObjectId kMinRedundancyLostOid = Redundancy.MinRedundancyLost.getObjectId();

	private static final String kMinRedundancyRegainedMsg = "MinRedundancyRegainedFlexEvent";
	private static final ObjectId kMinRedundancyRegainedOid = Redundancy.MinRedundancyRegained.getObjectId();

	
	public MinRedundancyFiringLogicRule() {

	}

	public void calculate() {
		// Read once, so the logged count and the compared count come from the same array.
		boolean[] lostRedundancyArray=theState.getMinRedundancyLost();
		logger.debug("Number Lost Redundancy:"+AggregatorState.find_matches(lostRedundancyArray,true));
		// With 1 redundant UPS and flags [true, false, true], the count is 2 > 1 and the lost path
		// runs.
		if (AggregatorState.find_matches(lostRedundancyArray, true) > theState
				.getTotalRedundantUps()) {
			if (theState.getLastReportedMinRedundancyState() != 1) {
				logger.info("MinRedundancyFiringLogicRule.calculate(): firing MinimumRedundancyLost event ");
				// If regained was the last state reported, it is sent inactive before lost is
				// raised with info false.
				if (theState.getLastReportedMinRedundancyState() == 2) {
					theManager.dispatchEvent(
							new AdvancedGroupEvent(kMinRedundancyRegainedOid, false, theState.getAggregatorIdx(),theState.getAdvancedGroupName()));
				}

				theManager.dispatchEvent(new AdvancedGroupEvent(kMinRedundancyLostOid, true, new EventMessageFormatter(kMinRedundancyLostMsg), theState.getAggregatorIdx(), theState.getAdvancedGroupName(),false,Redundancy.MinRedundancyLost.getEventId()));
				theState.setLastReportedMinRedundancyState(1);
			}
		} else {
			if (theState.getLastReportedMinRedundancyState() != 2) {
				// Lost is sent inactive and regained is raised with info true only after a prior
				// lost. Otherwise state 2 is stored without dispatching anything.
				if(theState.getLastReportedMinRedundancyState() == 1)
				{
				   logger.info("MinRedundancyFiringLogicRule.calculate(): firing MinimumRedundancyRegained event ");
				   theManager.dispatchEvent(
						new AdvancedGroupEvent( kMinRedundancyLostOid, false, theState.getAggregatorIdx(),theState.getAdvancedGroupName()));
				   
				   theManager.dispatchEvent(new AdvancedGroupEvent(kMinRedundancyRegainedOid, true, new EventMessageFormatter(kMinRedundancyRegainedMsg), 
						   theState.getAggregatorIdx(), theState.getAdvancedGroupName(),true,Redundancy.MinRedundancyRegained.getEventId()));
				}
				theState.setLastReportedMinRedundancyState(2);
			}
		}
	}
}
