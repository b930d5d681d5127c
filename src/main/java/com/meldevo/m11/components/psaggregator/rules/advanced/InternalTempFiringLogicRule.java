/*
 * Turns the per-source internal temperature flags into a group-level exceeded/in-range event pair.
 * calculate compares how many sources are not OK against theState's redundant UPS count. It uses
 * the last reported state (2 means exceeded, 1 means in range) so that each transition dispatches
 * its events only once.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Temperature;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InternalTempFiringLogicRule extends PSAggregatorRule implements IRule {
	
	private static final Logger logger =
		LogManager.getLogger(InternalTempFiringLogicRule.class);
	
	private static final String kInternalTempExceededMsg = "InternalTempExceededFlexEvent";	
	private static final ObjectId kInternalTempExceededOid = Temperature.MaxInternalTempExceeded.getObjectId();

	private static final String kInternalTempInRangeMsg = "InternalTempInRangeFlexEvent";
	private static final ObjectId kInternalTempInRangeOid = Temperature.MaxInternalTempInRange.getObjectId();

	@Override
	public void calculate() {
		// not() flips the OK flags so that find_matches counts sources over temperature. With 1
		// redundant UPS, two sources over temperature gives 2 > 1 and the exceeded path runs,
		// while one such source takes the in-range path.
		if (AggregatorState.find_matches(AggregatorState.not(theState.getInternalTempOK()), true) > theState
				.getTotalRedundantUps()) {
			if (theState.getLastReportedInternalTempState() != 2) {
				logger.info("InternalTempFiringLogicRule.calculate(): firing InternalTempExceeded event ");
			
				// Clears an active in-range event before raising exceeded, so the group does not
				// show both at once.
				if (theState.getLastReportedInternalTempState() == 1) {
					theManager.dispatchEvent(
							new AdvancedGroupEvent(kInternalTempInRangeOid, false, theState.getAggregatorIdx(), theState.getAdvancedGroupName()));
				}

				
				// The exceeded event goes out with info false and the Temperature constant's own
				// event ID.
				theManager.dispatchEvent(new AdvancedGroupEvent(kInternalTempExceededOid, true, new EventMessageFormatter(kInternalTempExceededMsg), theState.getAggregatorIdx(),theState.getAdvancedGroupName(),
						false,Temperature.MaxInternalTempExceeded.getEventId()));	
							
				theState.setLastReportedInternalTempState(2);

			}
		} else {
			if (theState.getLastReportedInternalTempState() != 1) {
				// Only a previously reported exceeded state produces events here. From any other
				// state except 1, the in-range condition is recorded without dispatching anything.
				if (theState.getLastReportedInternalTempState() == 2 ) {
					logger.info("InternalTempFiringLogicRule.calculate(): firing InternalTempInRange event ");
				
					theManager.dispatchEvent(
							new AdvancedGroupEvent(kInternalTempExceededOid, false, theState.getAggregatorIdx(), theState.getAdvancedGroupName()));	
					
					theManager.dispatchEvent(new AdvancedGroupEvent(kInternalTempInRangeOid, true, new EventMessageFormatter(kInternalTempInRangeMsg), 
							theState.getAggregatorIdx(),theState.getAdvancedGroupName(),true,Temperature.MaxInternalTempInRange.getEventId()));
				}
				
				theState.setLastReportedInternalTempState(1);

			}
		}
	}
}
