/*
 * Raises the BatteryDischarged aggregate event when find_matches reports more than one power
 * source with its discharged flag set, but only from last-reported state 0 or 1. Both this rule
 * and BatteryChargeInRangeFiringLogicRule read and write that state in theState, and this rule
 * moves it to 2. For example, flags [true, true, false] with state 0 fire BatteryDischarged and
 * set 2, and a later drop to one discharged source lets the other rule fire.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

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
 * This rule calculates the BatteryDischarged redundant event
 */
public class BatteryDischargedFiringLogicRule extends PSAggregatorRule implements IRule
{
  private static final ObjectId kBatteryChargeInRangeOid = Battery.BatteryChargeInRange.getObjectId();

  private static final String kBatteryDischargedMsg = "BatteryDischargedFlexEvent";
  private static final ObjectId kBatteryDischargedOid = Battery.BatteryDischarged.getObjectId();

  private static final Logger logger = LogManager.getLogger( BatteryDischargedFiringLogicRule.class );

  /**
   * Calculate the BatteryDischarged redundant event.
   */
  @Override
  public void calculate()
  {
      /*
       * This needs to set BatteryDischarged if more than one power source is discharged, AND: 
       * 1) we haven't reported anything yet (0), or
       * 2) we've last reported BatteryChargeInRange (1).
       */
      if (AggregatorState.find_matches( theState.getDischarged(), true) > 1
              && (theState.getLastReportedDischargeState() == 0 || theState.getLastReportedDischargeState() == 1))
      {
        logger.debug( "BatteryDischargedFiringLogicRule.calculate(): firing BatteryDischarged event " );
        // From state 0 nothing was reported, so there is no ChargeInRange event to clear.
        if (theState.getLastReportedDischargeState() == 1)
          theManager.dispatchEvent( new Event( kBatteryChargeInRangeOid, false ) );
        theManager.dispatchEvent(
            new DetailedEvent( kBatteryDischargedOid, true, new EventMessageFormatter( kBatteryDischargedMsg ), false,
                Battery.BatteryDischarged.getEventId() ) );
        // State 2 stops this rule from firing again until ChargeInRange resets the state to 1.
        theState.setLastReportedDischargeState( 2 );
      }
  }
}
