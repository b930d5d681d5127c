/*
 * Raises BypassDisabled and clears BypassEnabled once theState.all finds nothing set in the array
 * combined from the bypass, net and comm flags. It acts only when the last reported bypass state
 * is 1, and then stores 2. After that, repeated calls dispatch nothing further until the state
 * becomes 1 again. theState and theManager must be set before calculate.
 */
package com.meldevo.m11.components.PSAggregator.Rules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassDisabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassEnabled;

public class BypassDisabledFiringLogicRule implements IRule {

	private static final String kBypassDisabledMsg = "BypassDisabledFlexEvent"; 
	private static final ObjectId kBypassEnabledOid  = BypassEnabled.kOid;
	private static final ObjectId kBypassDisabledOid = BypassDisabled.kOid;
	
	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;
	
	public BypassDisabledFiringLogicRule() {
	}

	public void calculate() {
		boolean []byPass   = theState.getOnBypass();
		boolean []pwrLost  = theState.getCommEstablished();
		boolean []netLost  = theState.getNetCommEstablished();
		
		// Here avl holds the combined flags, not availability as it does in the battery rules.
		boolean []avl = theState.and(theState.and(byPass, netLost), pwrLost);

		if( theState.all(avl, false) ) {
			// 1: bypass enabled was reported last
			if( theState.getLastReportedBypassState() == 1) {
				DEBUG.Trace(
					"BypassDisabledFiringLogicRule.calculate(): firing BypassDisabled event ");

				theManager.dispatchEvent(new Event(kBypassEnabledOid, false));
				theManager.dispatchEvent(
					new Event(
						kBypassDisabledOid, 
						true, 
						new EventMessageFormatter(
							kBypassDisabledMsg)
						)
					);
				// Recording 2 is what stops the next calculate from dispatching the pair again.
				theState.setLastReportedBypassState(2);
			}
		}	
	}

	public void setEventAggregatorRuleManager(EventAggregatorRuleManager t) {
		theManager = t;
	}

	public void setAggregatorState(AggregatorState t) {
		theState = t;
	}

}
