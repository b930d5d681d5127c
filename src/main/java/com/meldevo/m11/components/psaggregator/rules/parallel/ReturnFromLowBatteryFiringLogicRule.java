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

/**
 * The Class ReturnFromLowBatteryFiringLogicRule.
 */
public class ReturnFromLowBatteryFiringLogicRule extends PSAggregatorRule implements IRule
{
  /** The return from low battery msg. */
  private static final String kReturnFromLowBatteryMsg = "ReturnFromLowBatteryFlexEvent";
  
  /** The return from low battery oid. */
  private static final ObjectId kReturnFromLowBatteryOid = Battery.ReturnFromLowBattery.getObjectId();
  
  /** The low battery oid. */
  private static final ObjectId kLowBatteryOid = Battery.LowBattery.getObjectId();
  
  /** The Logger. */
  private static final Logger logger = LogManager.getLogger(ReturnFromLowBatteryFiringLogicRule.class);

  /**
   * Fires ReturnFromLowBattery only when spare healthy units can cover every healthy unit on low
   * battery, and only after a low battery state was reported.
   */
  @Override
  public void calculate()
  {
    // calculate spare units available
    // spare units available = units with status ok - required units
    int required_units = theState.getUnitsRequiredForLoad();
    // check units with battery low alarm  
    boolean[] low_battery_ups = theState.getLowBattery();
    boolean[] status_ok = theState.getStatusOK();    
    // Only units that are both low battery and status OK are counted; low battery on a faulted
    // unit does not block recovery.
    boolean[] units_low_battery_and_status_ok = AggregatorState.and(low_battery_ups, status_ok);
    int low_battery_units = AggregatorState.find_matches(units_low_battery_and_status_ok, true);

    // Example: 4 OK units with 3 required leaves 1 spare. Negative values are clamped to 0, so
    // with no spare capacity recovery needs zero low-battery units.
    int spare_units = AggregatorState.find_matches(status_ok, true) - required_units;
    if (spare_units < 0)
      spare_units = 0;
    logger.debug("spare_units=" + spare_units);
    logger.debug("low_battery_units=" + low_battery_units);
    logger.debug("last reported low battery state =" + theState.getLastReportedLowBatteryState());

    // if the spare units available is larger or equal to low battery units   
    // AND at least one unit is not both on low battery and ok
    // AND the last state fired was low battery
    if ( (spare_units >= low_battery_units) &&
         (AggregatorState.any(units_low_battery_and_status_ok, false)) &&
         (theState.getLastReportedLowBatteryState() == 1) )
    {
      logger.info("ReturnFromLowBatteryFiringLogicRule.calculate(): firing ReturnFromLowBattery event ");
      // fire return from low battery event and clear the low battery event
      theManager.dispatchEvent(new DetailedEvent(kReturnFromLowBatteryOid, true, new EventMessageFormatter(kReturnFromLowBatteryMsg), true));
      // Clearing LowBattery together with firing the return event keeps the two outputs
      // consistent. State 2 then blocks a repeat until state goes back to 1.
      theManager.dispatchEvent(new Event(kLowBatteryOid, false));
      theState.setLastReportedLowBatteryState(2);
    }     
        
  }
}
