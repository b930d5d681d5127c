package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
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
//Verification Remark: The rule is used to fire bypass event based on power source bypass status.
public class BypassFiringLogicRule  extends PSAggregatorRule implements	IRule {

	private static final String kBypassDisabledMsg = "BypassDisabledFlexEvent";
	private static final ObjectId kBypassDisabledOid = Bypass.BypassDisabled.getObjectId();

	private static final String kMaintBypassEnabledMsg = "MaintenanceBypassEnabledFlexEvent";
	private static final ObjectId kBypassEnabledOid = Bypass.BypassEnabled.getObjectId();

	private static final String kFaultBypassEnabledMsg = "FaultBypassEnabledFlexEvent";
	private static final ObjectId kFaultBypassEnabledOid = Bypass.FaultBypassEnabled.getObjectId();

	private static final Logger logger = LogManager.getLogger(BypassFiringLogicRule.class);

	/**
	 * Compares the bypass state before and after the updates, so BypassDisabled fires only on the
	 * transition out of bypass.
	 */
	public void calculate() {

		boolean wasInBypass = theState.isEventActive(kBypassEnabledOid) || theState.isEventActive(kFaultBypassEnabledOid);
		logger.info("BypassFiringLogicRule: wasInBypass:"+wasInBypass+" Enabled:"+theState.isEventActive(kBypassEnabledOid)+" Fault:"+theState.isEventActive(kFaultBypassEnabledOid));
		
		//FaultBypass (bypass reason 1)
		doEventReason(1, kFaultBypassEnabledOid, kFaultBypassEnabledMsg, Bypass.FaultBypassEnabled.getEventId());

		// This read happens after doEventReason dispatched. It assumes that dispatchEvent updates
		// the state that isEventActive reads.
		if (!theState.isEventActive(kFaultBypassEnabledOid)) {
			//MaintBypass
			doEventIgnoreReason();
		}

		boolean isInBypass = theState.isEventActive(kBypassEnabledOid) || theState.isEventActive(kFaultBypassEnabledOid);
		logger.info("BypassFiringLogicRule: isInBypass:"+isInBypass+" Enabled:"+theState.isEventActive(kBypassEnabledOid)+" Fault:"+theState.isEventActive(kFaultBypassEnabledOid));

		//If we were in bypass and are now no longer in bypass
		if (wasInBypass && !isInBypass) {
			logger.info("BypassFiringLogicRule: firing BypassDisabledEvent");
			theManager.dispatchEvent( new AdvancedGroupEvent(kBypassDisabledOid, true, 
					new EventMessageFormatter(kBypassDisabledMsg), 
					theState.getAggregatorIdx(), 
					theState.getAdvancedGroupName(), true, 
					Bypass.BypassDisabled.getEventId() ));   
		}
		//If disabled is on but we are actually in bypass then deactivate disabled
		if (theState.isEventActive(kBypassDisabledOid) && isInBypass) {
			theManager.dispatchEvent( new AdvancedGroupEvent(kBypassDisabledOid, false, 
					new EventMessageFormatter(kBypassDisabledMsg), 
					theState.getAggregatorIdx(), 
					theState.getAdvancedGroupName() ));   
		}
	}

	/**
	 * Counts every source on bypass, whatever its reason, against the redundancy. Maintenance and
	 * fault sources are counted together here.
	 */
	private void doEventIgnoreReason() {
		boolean[] onBypass = theState.getOnBypass();

		int bypasses = 0;
		for (boolean b:onBypass) {
			if (b) {
				++bypasses;
			}
		}

		//if num bypasss is > redundancy then we enter bypass.
		if (bypasses > theState.getTotalRedundantUps()) {
			// The active check keeps the enable event from being dispatched again on every
			// calculation.
			if (!theState.isEventActive(kBypassEnabledOid)) {
				theManager.dispatchEvent( new AdvancedGroupEvent(kBypassEnabledOid, true, 
						new EventMessageFormatter(kMaintBypassEnabledMsg), 
						theState.getAggregatorIdx(), 
						theState.getAdvancedGroupName(), false, 
						Bypass.BypassEnabled.getEventId() ));   
			}
		}
		//otherwise not on bypass so fire the appropriate event
		else {
			//If the bypass event is currently active but now there no longer a bypass condition, we need to disable the bypass event
			if (theState.isEventActive(kBypassEnabledOid)) {
				theManager.dispatchEvent( new AdvancedGroupEvent(kBypassEnabledOid, false, 
						new EventMessageFormatter(kMaintBypassEnabledMsg), 
						theState.getAggregatorIdx(), 
						theState.getAdvancedGroupName() ));   
			}
		}
	}

	/**
	 * Counts only the sources on bypass that have the given reason code, and raises or clears
	 * theEvent when that count crosses the redundancy.
	 */
	private void doEventReason(int theReason,
			ObjectId theEvent,
			String theMsg,
			String theEventId) {
		
		int[] onBypassReason = theState.getOnBypassReason();
		boolean[] onBypass = theState.getOnBypass();

		int bypasses = 0;
		for (int i = 0; i < onBypass.length; ++i) {
			// Both arrays are indexed by source, so onBypassReason must be at least as long as
			// onBypass.
			if (onBypass[i] && onBypassReason[i] == theReason) {
				++bypasses;
			}
		}

		//if num bypasss is > redundancy then we enter bypass.
		if (bypasses > theState.getTotalRedundantUps()) {
			if (!theState.isEventActive(theEvent)) {
				theManager.dispatchEvent( new AdvancedGroupEvent(theEvent, true, 
						new EventMessageFormatter(theMsg), 
						theState.getAggregatorIdx(), 
						theState.getAdvancedGroupName(), false, 
						theEventId ));  
			}
		}
		//otherwise not on bypass so fire the appropriate event
		else {
			//If the bypass event is currently active but now there is no longer a bypass condition, we need to disable the bypass event
			if (theState.isEventActive(theEvent)) {
				theManager.dispatchEvent( new AdvancedGroupEvent(theEvent, false, 
						new EventMessageFormatter(theMsg), 
						theState.getAggregatorIdx(), 
						theState.getAdvancedGroupName() ));  
			}
		}
	}
}
