/*
 * Announces that the group has left manual bypass once the ok, non-hot-standby units on manual
 * bypass no longer outnumber the spare ok units. It reads the manual bypass flags rather than the
 * general bypass flags and acts only when the last reported manual bypass state is 1. It then
 * clears BypassManualEnabled, raises BypassDisabled with the manual-disabled message as a warning,
 * and sets state 2.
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

public class BypassManualDisabledFiringLogicRule
	extends PSAggregatorRule
	implements IRule
{
	private static final Logger logger = LogManager.getLogger(BypassManualDisabledFiringLogicRule.class);
	private final static String kBypassManualDisabledMsg =
			"BypassManualDisabledFlexEvent";
	private final static ObjectId kBypassDisabledOid =
		Bypass.BypassDisabled.getObjectId();
	private final static ObjectId kBypassManualEnabledOid =
		Bypass.BypassManualEnabled.getObjectId();

	public BypassManualDisabledFiringLogicRule()
	{
	}

	public void calculate()
	{
		int units_required = theState.getUnitsRequiredForLoad();

		// This manual bypass array is cleared per unit by BypassManualDisabledInputEventRule.
		boolean[] bypass_enabled = theState.getOnManualBypass();
		boolean[] hot_standby =  theState.getHotStandby();
		boolean[] ok = theState.getStatusOK();

		boolean[] bypass_enabled_and_not_hot_standby = AggregatorState.and(bypass_enabled,AggregatorState.not(hot_standby));//analagous to bypass_enabled_and_on_line
		boolean[] bypass_enabled_and_not_hot_standby_and_ok = AggregatorState.and(bypass_enabled_and_not_hot_standby,ok);
		int ps_on_bypass = AggregatorState.find_matches(bypass_enabled_and_not_hot_standby_and_ok,true);
		// For example, 3 ok units with 3 required give 0 spares, so the event fires only when no
		// online ok unit remains on manual bypass.
		int spare_ps = AggregatorState.find_matches(ok,true)-units_required;
		if(spare_ps<0) { spare_ps = 0; }
		logger.debug("calculate: spare_units:"+spare_ps);
		logger.debug("calculate: required_units:"+units_required);
		logger.debug("calculate: bypass_enabled:"+AggregatorState.toString(bypass_enabled));
		logger.debug("calculate: status_ok:"+AggregatorState.toString(ok));
		logger.debug("calculate: bypass_enabled_and_not_hot_standby:"+AggregatorState.toString(bypass_enabled_and_not_hot_standby_and_ok));
		// manual bypass state 1 is set once manual bypass has been reported enabled
		if((ps_on_bypass<=spare_ps)
				&& (theState.getLastReportedManualBypassState()==1)){
			logger.info("BypassManualDisabledFiringLogicRule.calculate(): "
				+"firing BypassDisabled event ");
			// Manual enabled is cleared before the disabled event is raised.
			theManager.dispatchEvent(
				new Event(kBypassManualEnabledOid,false)
			);
			theManager.dispatchEvent(
				new DetailedEvent(
					kBypassDisabledOid,
					true,//active event
					new EventMessageFormatter(kBypassManualDisabledMsg),
					true
				)
			);
			// State 2 prevents a repeat until the state is set back to 1.
			theState.setLastReportedManualBypassState(2);
		}
	}
}
