package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This rule class is responsible for firing the appropriate bypass events based on the current
 * bypass state for the MO Group.
 */
//Verification Remark: This rule is used for to check the power source is on manual bypass or not.
public class BypassManualFiringLogicRule extends PSAggregatorRule implements	IRule {

	private static final Logger logger = LogManager.getLogger(BypassManualFiringLogicRule.class);
	private static final String kBypassManualDisabledMsg = "BypassManualDisabledFlexEvent";
	private static final ObjectId kBypassDisabledOid = Bypass.BypassDisabled.getObjectId();
	private static final String kManualBypassEnabledMsg = "ManualBypassEnabledFlexEvent";
	private static final ObjectId kBypassManualEnabledOid = Bypass.BypassManualEnabled.getObjectId();

	/**
	 * This method performs all the required calculations and decides whether
	 * to fire (or refire) an event or not.
	 */
	public void calculate() {

		// State 0 (nothing reported yet) counts as neither on nor off, so the first calculation
		// always sets state 1 or 2.
		int currentValue = AggregatorState.find_matches(theState.getOnManualBypass(), true);

		// last reported manual bypass state: 1 = on, 2 = off
		if (currentValue > theState.getTotalRedundantUps())  {

			//If it is not already set to bypass
			if (theState.getLastReportedManualBypassState() != 1) {
				logger.info("BypassManualFiringLogicRule.calculate(): firing BypassManualEnabled event ");
				// BypassDisabled is cleared only if this rule reported it before, meaning the
				// state was 2.
				if (theState.getLastReportedManualBypassState() == 2) {
					theManager.dispatchEvent( new AdvancedGroupEvent(kBypassDisabledOid, false, theState.getAggregatorIdx(), theState.getAdvancedGroupName()));
				}
				theManager.dispatchEvent( new AdvancedGroupEvent(kBypassManualEnabledOid, true, 
						new EventMessageFormatter(kManualBypassEnabledMsg), 
						theState.getAggregatorIdx(), 
						theState.getAdvancedGroupName(),false, 
						Bypass.BypassManualEnabled.getEventId() ));   
				theState.setLastReportedManualBypassState(1);
			}
		} 

		else {
			// Going from 0 to 2 fires nothing and only records the state. Events are dispatched
			// only for a real transition out of state 1.
			if (theState.getLastReportedManualBypassState() != 2) {
				//do we need to fire bypass manual inactive first?
				if (theState.getLastReportedManualBypassState() == 1) {
					logger.info("BypassManualFiringLogicRule.calculate(): firing BypassDisabled event ");

					// The manual enable event is deactivated before BypassDisabled is raised, so
					// the two are never active together.
					theManager.dispatchEvent( new AdvancedGroupEvent(kBypassManualEnabledOid, false, theState.getAggregatorIdx(), theState.getAdvancedGroupName()));
					theManager.dispatchEvent( new AdvancedGroupEvent(kBypassDisabledOid, true, 
							new EventMessageFormatter(kBypassManualDisabledMsg), 
							theState.getAggregatorIdx(),
							theState.getAdvancedGroupName(), true, 
							Bypass.BypassDisabled.getEventId() ));   
				}
				theState.setLastReportedManualBypassState(2);
			}
		}
	}
}
