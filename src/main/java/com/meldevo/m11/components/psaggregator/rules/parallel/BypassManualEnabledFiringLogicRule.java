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

/**
 * BypassManualEnabledFiringLogicRule
 * fires BypassManualEnabled event based on state of hot standby, status ok and manual bypass objects. <p>
 * ie when the number of status ok UPSs that have manual bypass enabled and hot standby disabled is greater than the number of spare units <p>
 * It cancels out the BypassManualDisabled event if its firing <p>
 */
public class BypassManualEnabledFiringLogicRule extends PSAggregatorRule implements IRule
{
	private static final ObjectId kBypassManualDisabledOid = Bypass.BypassDisabled.getObjectId();
	private static final String kBypassManualEnabledMsg = "ManualBypassEnabledFlexEvent";
	private static final ObjectId kBypassManualEnabledOid = Bypass.BypassManualEnabled.getObjectId();
	private static final Logger logger = LogManager.getLogger(BypassManualEnabledFiringLogicRule.class);


	/**
	 * constructor
	 */
	public BypassManualEnabledFiringLogicRule()
	{
		super();
	}

	/**
	 * calculate
	 * performs the bypass manual enabled algorithm
	 *
	 */
	public void calculate()
	{
		// Reads every input from the shared AggregatorState on each call; the arrays are indexed
		// by power source, so the and() combinations below pair entries for the same unit.
		int required_units = theState.getUnitsRequiredForLoad();
		boolean[] bypass_enabled = theState.getOnManualBypass();
		boolean[] hot_standby = theState.getHotStandby();
		boolean[] status_ok = theState.getStatusOK();
		// A unit counts only if manual bypass is on, hot standby is off and status is OK. Example:
		// bypass [T,T,F], hot standby [F,T,F], ok [T,T,T] gives [T,F,F], so count is 1.
		boolean[] bypass_enabled_and_not_hot_standby = AggregatorState.and(AggregatorState.and(bypass_enabled, AggregatorState.not(hot_standby)), status_ok);
		int count = AggregatorState.find_matches(bypass_enabled_and_not_hot_standby, true);
		// Spare units are the OK units beyond those the load needs; 4 OK units with 3 required
		// leaves 1 spare, so the event fires once 2 qualifying units are on bypass.
		int spare_units = AggregatorState.find_matches(status_ok, true) - required_units;
		// Clamped at zero so that too few OK units never yields a negative threshold; with no
		// spares, any single qualifying unit is enough to fire.
		if (spare_units < 0)
			spare_units = 0;

		logger.info("calculate: spare_units:" + spare_units);
		logger.info("calculate: required_units:" + required_units);
		logger.info("calculate: bypass_enabled:" + AggregatorState.toString(bypass_enabled));
		logger.info("calculate: status_ok:" + AggregatorState.toString(status_ok));
		logger.info("calculate: bypass_enabled_and_not_hot_standby:" + AggregatorState.toString(bypass_enabled_and_not_hot_standby));
		// reported manual bypass state: 1 = enabled, 2 = disabled
		if (count > spare_units && theState.getLastReportedManualBypassState() != 1)
			{
				// The != 1 check keeps the event from being dispatched again on every calculate
				// while the condition holds.
				logger.info("BypassManualEnabledFiringLogicRule.calculate(): firing BypassManualEnabled event");
                // We will disable previous disable msg in the Fault list
                if(theState.getLastReportedManualBypassState() == 2)
                {
                    // Clears the earlier BypassDisabled entry first, so both states are never
                    // shown as active at the same time.
                    theManager.dispatchEvent(new Event(kBypassManualDisabledOid,false));
                }
				theManager.dispatchEvent(new DetailedEvent(kBypassManualEnabledOid, true, new EventMessageFormatter(kBypassManualEnabledMsg),false, Bypass.BypassManualEnabled.getEventId()));
				// Recorded after the dispatch so the next calculate sees state 1 and stays quiet.
				theState.setLastReportedManualBypassState(1);
			}
	}

}
