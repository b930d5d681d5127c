/*
 * Announces that the group has left bypass once the count of ok, non-hot-standby units on bypass
 * no longer exceeds the spare ok units. It acts only when the last reported bypass state is 1: it
 * clears BypassEnabled, raises BypassDisabled as a warning, and sets state 2 so it does not repeat
 * while the state stays 2.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BypassDisabledFiringLogicRule
	extends PSAggregatorRule
	implements IRule
{
	private static final Logger logger = LogManager.getLogger(BypassDisabledFiringLogicRule.class);
	private final static String kBypassDisabledMsg =
			"BypassDisabledFlexEvent";
	private final static ObjectId kBypassDisabledOid =
		Bypass.BypassDisabled.getObjectId();
	private final static ObjectId kBypassEnabledOid =
		Bypass.BypassEnabled.getObjectId();

	public BypassDisabledFiringLogicRule()
	{
	}

	public void calculate()
	{
		int units_required = theState.getUnitsRequiredForLoad();

		boolean[] bypass_enabled = theState.getOnBypass();

		boolean[] hot_standby =  theState.getHotStandby();
		
		boolean[] ok = theState.getStatusOK();
		boolean[] bypass_enabled_and_ok = AggregatorState.and(bypass_enabled,ok);
		// Hot-standby units are excluded, so a standby unit sitting on bypass does not count
		// against the group.
		boolean[] bypass_enabled_and_not_hot_standby_and_ok = AggregatorState.and(bypass_enabled_and_ok,AggregatorState.not(hot_standby));
		int ps_on_bypass = AggregatorState.find_matches(bypass_enabled_and_not_hot_standby_and_ok,true);
		// For example, 4 ok units with 2 required give 2 spares. With 2 online units on bypass the
		// event fires; with 3 it does not.
		int spare_ps = AggregatorState.find_matches(ok,true)-units_required;
		if(spare_ps<0) { spare_ps = 0; }
		// bypass state 1 is set once bypass has been reported enabled
		if((ps_on_bypass<=spare_ps)
			&& (theState.getLastReportedBypassState()==1)){
			
			logger.info("BypassDisabledFiringLogicRule.calculate(): "
				+"firing BypassDisabled event ");
			// The enabled event is cleared before the disabled event is raised, keeping that order
			// for receivers.
			theManager.dispatchEvent(
				new Event(kBypassEnabledOid,false)
			);
			theManager.dispatchEvent(
				new DetailedEvent(
					kBypassDisabledOid,
					true,//active event
					new EventMessageFormatter(kBypassDisabledMsg),
					true,
					Bypass.BypassDisabled.getEventId()
				)
			);
			theState.setLastReportedBypassState(2);
		}
	}


}
