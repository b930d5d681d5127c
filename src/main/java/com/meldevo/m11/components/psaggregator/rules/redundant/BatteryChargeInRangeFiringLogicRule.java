/*
 * Raises the BatteryChargeInRange aggregate event once the discharged condition across power
 * sources clears after BatteryDischarged was reported. It shares the last-reported discharge state
 * in theState with BatteryDischargedFiringLogicRule: 0 means nothing reported, 2 means discharged
 * and 1 means charge in range. Because the two rules pass that state back and forth, each event
 * fires once per transition.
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
 * A rule to handle the firing of the BatteryChargeInRange redundant event
 */
public class BatteryChargeInRangeFiringLogicRule extends PSAggregatorRule implements IRule
{
  private static final String kBatteryChargeInRangeMsg = "BatteryChargeInRangeFlexEvent";
  private static final ObjectId kBatteryChargeInRangeOid = Battery.BatteryChargeInRange.getObjectId();

  /**
   * Only used to send BatteryDischarged as inactive.
   */
  private static final ObjectId kBatteryDischargedOid = Battery.BatteryDischarged.getObjectId();

  private static final Logger logger = LogManager.getLogger( BatteryChargeInRangeFiringLogicRule.class );

  /**
   * Calculate the BatteryChargeInRange redundant event
   */
  @Override
  public void calculate()
  {
      // edge trigger once at most one power source is still discharged and discharged (2) was last reported
      if ((AggregatorState.find_matches( theState.getDischarged(), true ) <= 1) &&
              theState.getLastReportedDischargeState() == 2)
      {
        logger.debug( "BatteryChargeInRangeFiringLogicRule.calculate(): firing BatteryChargeInRange event " );
        // BatteryDischarged is cleared before ChargeInRange is raised, so the two are not left
        // active together.
        theManager.dispatchEvent( new Event( kBatteryDischargedOid, false ) );
        theManager.dispatchEvent(
            new DetailedEvent( kBatteryChargeInRangeOid, true, new EventMessageFormatter( kBatteryChargeInRangeMsg ),
                true, Battery.BatteryChargeInRange.getEventId() ) );
        // Moving to 1 makes the check fail on later calls until the discharged rule sets 2 again,
        // and state 0 never fires this rule.
        theState.setLastReportedDischargeState( 1 );
      }
  }
}
