/*
 * Turns the per-agent module-failed flags in AggregatorState into one aggregated PowerModuleFailed
 * or PowerModuleOk event, dispatched through the EventAggregatorRuleManager. The last reported
 * value works as a small state machine: 1 means Failed was last raised, 2 means Ok, and any other
 * value means nothing has been reported yet. calculate sends events only when that value changes,
 * so repeated calls with the same flags send nothing.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.ds.events.flexevents.powersource.PowerModule;

import org.apache.log4j.Logger;

public class PowerModuleFiringLogicRule implements IRule

{

  //********************    private object base    ********************

  private static final String kPowerModuleFailedMsg = "PowerModuleFailedFlexEvent";
  private static final ObjectId kPowerModuleFailedOid = PowerModule.PowerModuleFailed.getObjectId();

  private static final String kPowerModuleOkMsg = "PowerModuleOkFlexEvent";
  private static final ObjectId kPowerModuleOkOid = PowerModule.PowerModuleOk.getObjectId();

  private static final Logger logger = Logger.getLogger(PowerModuleFiringLogicRule.class);

  private AggregatorState theState;
  private EventAggregatorRuleManager theManager;

  public PowerModuleFiringLogicRule()
  {

  }

  //********************    Public Function base    ********************

  // Api
  @Override
  public void calculate()
  {
    // The failed branch is taken when find_matches returns more than 1. A result of 0 or 1 takes
    // the Ok branch.
    if ((AggregatorState.find_matches(theState.getUpsModuleFailed(), true) > 1))
    {
      if ((theState.getLastReportedUpsModuleState() != 1))
      {
        logger.info("PowerModuleFiringLogicRule.calculate(): firing PowerModuleFailed event ");

        // Clear the PowerModuleOk event
        if (theState.getLastReportedUpsModuleState() == 2)
        {
          theManager.dispatchEvent(new Event(kPowerModuleOkOid, false));
        }
        theManager.dispatchEvent(new Event(kPowerModuleFailedOid, true, new EventMessageFormatter(kPowerModuleFailedMsg)));
        // Recording 1 stops the same failure from being dispatched again on later calls.
        theState.setLastReportedUpsModuleState(1);
      }
    }
    else
    {
      if (theState.getLastReportedUpsModuleState() != 2)
      {
        // Ok is dispatched only when leaving the failed state. From an unset value, for example 0,
        // the state moves straight to 2 with no event, so a start with no failures sends nothing.
        if (theState.getLastReportedUpsModuleState() == 1)
        {
          logger.info("PowerModuleFiringLogicRule.calculate(): firing PowerModuleOk event ");

          // Clear the PowerModuleFailed event
          theManager.dispatchEvent(new Event(kPowerModuleFailedOid, false));
          theManager.dispatchEvent(new Event(kPowerModuleOkOid, true, new EventMessageFormatter(kPowerModuleOkMsg)));
        }

        theState.setLastReportedUpsModuleState(2);
      }
    }
  }

  // Api
  @Override
  public void setAggregatorState(AggregatorState theState)
  {
    this.theState = theState;
  }

  // Api
  @Override
  public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager)
  {
    this.theManager = theManager;
  }
}
