/*
 * Decides whether the group as a whole should announce that battery charge is back in range, using
 * the discharged, status-ok and availability arrays from shared state. It fires only when the last
 * reported discharge state is 2 and the last reported battery state is 0 or 1. It first clears the
 * BatteryDischarged event, then raises BatteryChargeInRange, then records discharge state 1. That
 * state stops it firing again until BatteryDischargedFiringLogicRule moves the state back to 2.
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

public class BatteryChargeInRangeFiringLogicRule
	extends PSAggregatorRule
	implements IRule
{
	private static final Logger logger = LogManager.getLogger(BatteryChargeInRangeFiringLogicRule.class);
	private final static String kBatteryChargeInRangeMsg =
			"BatteryChargeInRangeFlexEvent";
	private final static ObjectId kBatteryChargeInRangeOid =
		Battery.BatteryChargeInRange.getObjectId();
	private final static ObjectId kBatteryDischargedOid =
		Battery.BatteryDischarged.getObjectId();

	public BatteryChargeInRangeFiringLogicRule()
	{
	}

	public void calculate()
	{
		int units_required = theState.getUnitsRequiredForLoad();
		
		boolean[] available = theState.getAvailableToPowerLoad();
		boolean[] discharged = theState.getDischarged();
		boolean[] ok = theState.getStatusOK();
		boolean[] discharged_and_ok = AggregatorState.and(discharged,ok);
		boolean[] discharged_and_comm = AggregatorState.and(AggregatorState.not(discharged_and_ok),available);
		int discharged_not_ok_ps = AggregatorState.find_matches(discharged_and_comm,true);
		logger.info("calculate(): "+discharged_not_ok_ps+","+units_required);
		
		
		// Counts the units that are discharged, ok and available to power the load at the same
		// time.
		int discharged_ps = AggregatorState.find_matches(AggregatorState.and(discharged_and_ok,available),true);
		logger.info("calculate(): "+discharged_ps+","+units_required);
		// Spare units are the ok units beyond those the load needs, floored at zero. For example,
		// 5 ok units with 3 required give 2 spares, while 2 ok units with 3 required give 0 rather
		// than -1.
		int spare_ps = AggregatorState.find_matches(ok,true)-units_required;
		if(spare_ps<0) {spare_ps = 0;}
		// discharge state 2 is set once BatteryDischarged has been reported
		if(((spare_ps>=discharged_ps)||
			AggregatorState.all(discharged_and_ok,false))
			&& (theState.getLastReportedDischargeState()==2)
			&& ( (theState.getLastReportedBatteryState()==1)
				||
					(theState.getLastReportedBatteryState()==0)
				)){
			// Reached when discharged units no longer outnumber the spares, or when no unit is
			// both discharged and ok. For example, with 2 spares, 2 discharged available units
			// fire the event and 3 do not.
			logger.info("BatteryChargeInRangeFiringLogicRule.calculate(): "
				+"firing BatteryChargeInRange event ");
			// The inactive BatteryDischarged event is dispatched before the active
			// BatteryChargeInRange event, so the clear always precedes the new report.
			theManager.dispatchEvent(
				new Event(kBatteryDischargedOid,false)//inactive
			);
			theManager.dispatchEvent(
				new DetailedEvent(
					kBatteryChargeInRangeOid,
					true,//active event
					new EventMessageFormatter(kBatteryChargeInRangeMsg),
					true,
					Battery.BatteryChargeInRange.getEventId()
				)
			);
			// State 1 stops this rule repeating and is one of the states from which
			// BatteryDischargedFiringLogicRule may fire again.
			theState.setLastReportedDischargeState(1);
		
		}
	}


}
