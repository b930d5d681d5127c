/*
 * Decides whether the group should announce a battery-discharged condition by comparing
 * discharged, ok, available units with the ok units left spare beyond what the load requires. It
 * fires only from discharge state 0 or 1 with battery state 0 or 1. It raises BatteryDischarged,
 * clearing BatteryChargeInRange first if that was the last report, and records state 2, which
 * BatteryChargeInRangeFiringLogicRule requires before it can fire.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BatteryDischargedFiringLogicRule
	extends PSAggregatorRule
	implements IRule
{
	private static final Logger logger = LogManager.getLogger(BatteryDischargedFiringLogicRule.class);
	private final static String kBatteryDischargedMsg =
			"BatteryDischargedFlexEvent";
	private final static ObjectId kBatteryChargeInRangeOid =
		Battery.BatteryChargeInRange.getObjectId();
	private final static ObjectId kBatteryDischargedOid =
		Battery.BatteryDischarged.getObjectId();

	public BatteryDischargedFiringLogicRule()
	{
	}

	public void calculate()
	{
		int units_required = theState.getUnitsRequiredForLoad();
		boolean[] available = theState.getAvailableToPowerLoad();
		boolean[] discharged = theState.getDischarged();
		boolean[] ok = theState.getStatusOK();
		boolean[] discharged_and_ok = AggregatorState.and(discharged,ok);
		logger.info("calculate(): "+AggregatorState.toString(discharged_and_ok));
		boolean[] discharged_and_comm = AggregatorState.and(discharged_and_ok,available);
		int discharged_ps = 
			AggregatorState.find_matches(discharged_and_comm,true);
		// Spares are ok units minus the units the load requires, floored at zero so a shortfall
		// never turns negative.
		int spare_ps = AggregatorState.find_matches(ok,true)-units_required;
		if(spare_ps<0) { spare_ps = 0; }
		logger.info("calculate(): "+"ok:" + AggregatorState.toString(ok));
		logger.info("calculate(): "+"discharged_and_comm:" + AggregatorState.toString(discharged_and_ok));
		logger.info("calculate(): "+discharged_ps+","+units_required+","+spare_ps);
		// Fires when discharged available units exceed the spares and at least one unit is both
		// discharged and ok. For example, 4 ok units with 3 required leave 1 spare, so 2
		// discharged units fire and 1 does not.
		if(
			(discharged_ps>spare_ps)
			&&
			AggregatorState.any(discharged_and_ok,true)
			&&
			((theState.getLastReportedDischargeState()==0)
				||(theState.getLastReportedDischargeState()==1)
			)
			&&
			( (theState.getLastReportedBatteryState()==1)
				||
				(theState.getLastReportedBatteryState()==0)
			)
		){
			logger.info("BatteryDischargedFiringLogicRule.calculate(): "
				+"firing BatteryDischarged event ");
			// discharge state 1 is set once BatteryChargeInRange has been reported
			if(theState.getLastReportedDischargeState()==1
			){
				// Only a last report of state 1 dispatches this clearing event; from state 0 it is
				// skipped.
				theManager.dispatchEvent(
					new Event(kBatteryChargeInRangeOid,false)
				);
			}
			theManager.dispatchEvent(
				new DetailedEvent(
					kBatteryDischargedOid,
					true,//active event
					new EventMessageFormatter(kBatteryDischargedMsg),
					false,
					Battery.BatteryDischarged.getEventId()
				)
			);
			// State 2 keeps this rule from firing again, since it fires only from state 0 or 1,
			// until the charge-in-range rule sets state 1.
			theState.setLastReportedDischargeState(2);
		}
	}


}
