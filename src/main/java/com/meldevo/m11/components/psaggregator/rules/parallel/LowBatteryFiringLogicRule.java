/*
 * Raises a system-wide low-battery event when more status-OK units report low battery than there
 * are spare units beyond those the load requires. LowBatteryInputEventRule supplies the per-unit
 * low-battery flags through theState. calculate combines those flags with the status-OK flags,
 * counts the result and checks the last reported low-battery state in theState, so the event fires
 * once per transition from state 0 or 2 to state 1.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LowBatteryFiringLogicRule extends PSAggregatorRule implements IRule 
{
	private static final Logger logger = LogManager.getLogger(LowBatteryFiringLogicRule.class);
    private static final ObjectId kLowBatteryOid = Battery.LowBattery.getObjectId();
    private static final ObjectId kReturnFromLowBatteryOid = Battery.ReturnFromLowBattery.getObjectId();

    private static final String kLowBatteryMsg = "LowBatteryFlexEvent";

    public LowBatteryFiringLogicRule() 
    {
        super();
    }

    @Override
	public void calculate() 
    {
        int units_required = theState.getUnitsRequiredForLoad();
        boolean[] low_battery = theState.getLowBattery();
        boolean[] status_ok = theState.getStatusOK();
        boolean[] low_battery_and_status = AggregatorState.and(low_battery, status_ok);

        int low_battery_units = AggregatorState.find_matches(low_battery_and_status, true);
        // With 4 status-OK units and 3 required, spare_units is 1, so two low-battery units (a
        // count of 2) fire the event. With 2 OK and 3 required, the clamp to 0 makes a single
        // low-battery unit enough.
        int spare_units = AggregatorState.find_matches(status_ok, true) - units_required;
        if (spare_units < 0) spare_units = 0;
        logger.debug("spare_units="+ spare_units);
        logger.debug("low_battery_units=" + low_battery_units);
        logger.debug("last reported low battery state ="+ theState.getLastReportedLowBatteryState());

        // last reported low battery state: 0 = never set, 1 = low battery, 2 = returned
        if (low_battery_units > spare_units
        && AggregatorState.any(low_battery_and_status, true)
        && ((theState.getLastReportedLowBatteryState() == 0 )
            || theState.getLastReportedLowBatteryState() == 2)) {
                logger.info ("LowBatteryFiringLogicRule.calculate(): firing LowBattery event ");
                // Coming from state 2, the earlier return-from-low-battery event is first
                // withdrawn by dispatching it inactive; from state 0 there is nothing to withdraw.
                if (theState.getLastReportedLowBatteryState() == 2)
                    theManager.dispatchEvent(new Event(kReturnFromLowBatteryOid, false));
                theManager.dispatchEvent(new Event(kLowBatteryOid, true, new EventMessageFormatter(kLowBatteryMsg)));
                theState.setLastReportedLowBatteryState(1);
        }
        return;
    }
}
