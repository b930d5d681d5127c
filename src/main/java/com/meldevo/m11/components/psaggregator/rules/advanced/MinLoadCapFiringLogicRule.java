/*
 * Raises or clears the group minimum-load-capability event from the per-source lost flags.
 * calculate compares the number of sources reporting lost against theState's redundant UPS count.
 * The last reported state is 1 after lost and 2 after regained, which is the reverse of the
 * internal temperature rule's numbering.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.LoadCapability;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinLoadCapFiringLogicRule extends PSAggregatorRule implements IRule {
	private static final Logger logger =
		LogManager.getLogger(MinLoadCapFiringLogicRule.class);

	private static final String kMinLoadCapLostMsg = "MinLoadCapabilityLostFlexEvent";
	private static final ObjectId kMinLoadCapLostOid = LoadCapability.MinLoadCapabilityLost.getObjectId();

	private static final String kMinLoadCapRegainedMsg = "MinLoadCapabilityRegainedFlexEvent";
	private static final ObjectId kMinLoadCapRegainedOid = LoadCapability.MinLoadCapabilityRegained.getObjectId();

	

	@Override
	public void calculate() {
		// With 2 redundant UPSs, three sources lost gives 3 > 2 and the lost path runs; two lost
		// sources take the regained path.
		if (AggregatorState.find_matches(theState.getMinLoadCapabilityLost(), true) > theState.getTotalRedundantUps()) {
			if(theState.getLastReportedMinLoadCapabilityState() != 1 ) {
				logger.info("MinLoadCapFiringLogicRule.calculate(): firing MinimumLoadCapabilityLost event ");
				// Regained is cleared first only if it was the last state reported.
				if (theState.getLastReportedMinLoadCapabilityState() == 2) {
					theManager.dispatchEvent(
							new AdvancedGroupEvent(kMinLoadCapRegainedOid, false, theState.getAggregatorIdx(), theState.getAdvancedGroupName()));
				}

				theManager.dispatchEvent(new AdvancedGroupEvent(kMinLoadCapLostOid, true, new EventMessageFormatter(kMinLoadCapLostMsg), theState.getAggregatorIdx(), theState.getAdvancedGroupName(),
							false,LoadCapability.MinLoadCapabilityLost.getEventId()));
					// Storing 1 stops repeat dispatches while the count stays above the threshold.
					theState.setLastReportedMinLoadCapabilityState(1);
				
				
			}
		} else {
			if(theState.getLastReportedMinLoadCapabilityState() != 2 ) {
				// Regained is announced only after a prior lost. From any other state, 2 is stored
				// without dispatching, so a healthy start stays silent.
				if(theState.getLastReportedMinLoadCapabilityState()==1 ) {
					logger.info("MinLoadCapFiringLogicRule.calculate(): firing MinimumLoadCapabilityRegained event ");
				
					theManager.dispatchEvent(
							new AdvancedGroupEvent(kMinLoadCapLostOid, false,
									theState.getAggregatorIdx(),theState.getAdvancedGroupName()	));
						theManager.dispatchEvent(
								new AdvancedGroupEvent(kMinLoadCapRegainedOid,true,new EventMessageFormatter(kMinLoadCapRegainedMsg), theState.getAggregatorIdx(), 
							theState.getAdvancedGroupName(),true,LoadCapability.MinLoadCapabilityRegained.getEventId()));
				
				}
				theState.setLastReportedMinLoadCapabilityState(2);
			}
		}
	}

}
