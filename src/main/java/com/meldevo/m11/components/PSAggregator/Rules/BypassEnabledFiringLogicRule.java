/*
 * Raises the bypass-enabled event from per-unit flags read from a shared AggregatorState, so both
 * setters must have run before calculate, which dereferences the manager and state fields.
 * calculate ANDs three flag arrays element-wise, and when any unit qualifies and the recorded
 * bypass state is not 1, it may clear the disabled event, dispatches the enabled event through the
 * rule manager, and stores state 1. That stored state blocks re-firing and is what the disabled
 * rule checks before firing.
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

/**
 * Fires BypassEnabled as soon as any one unit is on bypass with both comm flags set.
 */
public class BypassEnabledFiringLogicRule implements IRule {

	private static final String kBypassEnabledMsg = "BypassEnabledFlexEvent"; 
	private static final ObjectId kBypassEnabledOid  = BypassEnabled.kOid;
	private static final ObjectId kBypassDisabledOid = BypassDisabled.kOid;
	
	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;
	
	public BypassEnabledFiringLogicRule() {
	}

	public void calculate() {
		boolean []byPass   = theState.getOnBypass();
		boolean []pwrLost  = theState.getCommEstablished();
		boolean []netLost  = theState.getNetCommEstablished();
		
		// Element-wise AND: a unit with bypass true but net comm false gives false, so it alone
		// cannot fire the event.
		boolean []avl = theState.and(theState.and(byPass, netLost), pwrLost);

		if( theState.any(avl, true) ) {
			// 1: enabled, 2: disabled
			if( theState.getLastReportedBypassState() != 1) {
				DEBUG.Trace(
					"BypassEnabledFiringLogicRule.calculate(): firing BypassEnabled event ");

				// Only clear BypassDisabled when it was actually raised; from state 0 there is
				// nothing to clear.
				if( theState.getLastReportedBypassState() == 2) {
					theManager.dispatchEvent(new Event(kBypassDisabledOid, false));
				}
				// The clear is dispatched before this raise, the same order the disabled rule
				// uses.
				theManager.dispatchEvent(
					new Event(
						kBypassEnabledOid, 
						true, 
						new EventMessageFormatter(
							kBypassEnabledMsg)
						)
					);
				// Stored after dispatch; a second call with the same flags sees 1 and sends
				// nothing.
				theState.setLastReportedBypassState(1);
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
