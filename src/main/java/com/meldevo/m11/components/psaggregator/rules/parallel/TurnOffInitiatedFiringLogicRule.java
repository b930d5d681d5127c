package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class TurnOffInitiatedFiringLogicRule.
 */
public class TurnOffInitiatedFiringLogicRule extends PSAggregatorRule implements IRule
{
  /** The power source turn off initiated msg. */
  private static final String kPowerSourceTurnOffInitiatedMsg = "PowerSourceTurnOffInitiatedFlexEvent";
  
  /** The turn off initiated oid. */
  private static final ObjectId kTurnOffInitiatedOid = ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId();
  
  /** The logger. */
  private static final Logger logger = LogManager.getLogger(TurnOffInitiatedFiringLogicRule.class);

  /**
   * Reports TurnOffInitiated once when the available units, not counting any already turning off,
   * fall below the requirement while some reachable, reporting unit is turning off.
   */
  @Override
  public void calculate()
  {
    int required_units = theState.getUnitsRequiredForLoad();
    boolean[] available = theState.getAvailableToPowerLoad();
    boolean[] comm_established = theState.getCommEstablished();
    boolean[] net_comm_est_and_power_reported = AggregatorState.and(theState.getNetCommEstablished(),
                                                                    theState.getPowerSourceReported());
    boolean[] units_off_initiated = theState.getUpsTurnOffInitiated();
    // count available units - ready to power the load and no turn off in progress
    int available_units = 0;    
    int key, length = available.length;
    for ( key = 0; key < length; key++)
    {
      // Units already turning off are excluded so they do not count toward capacity. The loop
      // assumes both arrays have the same length.
      if (available[key] && (!units_off_initiated[key]))
        available_units++;
    }
    // A turn off flag counts only if the unit has net comm, has reported its power source and has
    // comm established.
    boolean[] units_off_initiated_and_status_ok = AggregatorState.and(units_off_initiated, net_comm_est_and_power_reported);
    boolean[] units_off_initiated_and_status_ok_and_comm_established = AggregatorState.and(units_off_initiated_and_status_ok, comm_established);
    
    // if more units are required than available and at least one unit shows turn off initiated state that's ok
    if ((required_units > available_units) && 
        (AggregatorState.any(units_off_initiated_and_status_ok_and_comm_established, true)))
    {
      // 0: no turn off reported
      if (theState.getLastReportedUpsTurnOffState() == 0)
      {
        logger.info("firing TurnOffInitiated event ");
        // fire turn off initiated event
        theManager.dispatchEvent(new Event(kTurnOffInitiatedOid, true, new EventMessageFormatter(kPowerSourceTurnOffInitiatedMsg)));
        // State 1 latches the report so later cycles under the same condition do not dispatch
        // again.
        theState.setLastReportedUpsTurnOffState(1);
      }        
    }
    else
    {
      // 1: turn off initiated reported
      if (theState.getLastReportedUpsTurnOffState() == 1)
      {
        // Only the latch is reset here; no clearing event is dispatched, so a later shortfall can
        // fire again.
        logger.info("Clear TurnOffInitiated state");
        // clear turn off initiated state
        theState.setLastReportedUpsTurnOffState(0);
      }
    }    
  }
}
