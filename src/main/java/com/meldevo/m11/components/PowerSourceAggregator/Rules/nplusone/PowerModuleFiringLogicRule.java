/*
 * Turns the per-source failed power module flags in AggregatorState into two aggregated events,
 * PowerModuleFailed and PowerModuleOk. Each calculate pass picks a branch from the flags and uses
 * the last reported module value to send only transitions: 1 means PowerModuleFailed was reported,
 * and 2 means the state is recorded as ok. This numbering is the reverse of the overload rules,
 * where 2 marks the raised condition.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.powerModule.PowerModuleFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.powerModule.PowerModuleOk;

/*

Power Module:
  1. When more than one ups has a failed power module and PowerModuleFailed hasn't
     been reported yet, clear a reported PowerModuleOk and generate PowerModuleFailed.
  2. Otherwise, if PowerModuleFailed was reported, clear it and generate PowerModuleOk;
     the state is then recorded as ok.

*/

public class PowerModuleFiringLogicRule implements IRule
{

  private static final String kPowerModuleFailedMsg = "PowerModuleFailedFlexEvent";
  private static final ObjectId kPowerModuleFailedOid = PowerModuleFailed.kOid;
  private static final String kPowerModuleOkMsg = "PowerModuleOkFlexEvent";
  private static final ObjectId kPowerModuleOkOid = PowerModuleOk.kOid;

  /**
   * Both are set by the setters and used by calculate, which must not run before them.
   */
  private EventAggregatorRuleManager theManager;
  private AggregatorState theState;

  public void calculate()
  {
    boolean[] UpsModuleFailed = theState.getUpsModuleFailed();
    boolean upses_failed_POWERMODULE = theState.find_matches(UpsModuleFailed, true) > 1;

    if (upses_failed_POWERMODULE)
    {
      if (theState.getLastReportedUpsModuleState() != 1)
      {
        DEBUG.Trace("PowerModuleFiringLogicRule.calculate(): firing PowerModuleFailed event ");
        // Coming from 2, the ok event is withdrawn first; from any other value, only
        // PowerModuleFailed is sent.
        if (theState.getLastReportedUpsModuleState() == 2) theManager.dispatchEvent(new Event(kPowerModuleOkOid, false));
        theManager.dispatchEvent(new Event(kPowerModuleFailedOid, true, new EventMessageFormatter(kPowerModuleFailedMsg)));
        theState.setLastReportedUpsModuleState(1);
      }
    }
    else
    {
      if (theState.getLastReportedUpsModuleState() != 2)
      {
        // Example: starting from 0 with no failed modules, no event is sent but the value becomes
        // 2. After a failure pass has set it to 1, this path sends PowerModuleFailed inactive and
        // then PowerModuleOk active.
        if (theState.getLastReportedUpsModuleState() == 1)
        {
          DEBUG.Trace("PowerModuleFiringLogicRule.calculate(): firing PowerModuleOk event ");
          theManager.dispatchEvent(new Event(kPowerModuleFailedOid, false));
          theManager.dispatchEvent(new Event(kPowerModuleOkOid, true, new EventMessageFormatter(kPowerModuleOkMsg)));
        }
        theState.setLastReportedUpsModuleState(2);
      }
    }
  }

  public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager)
  {
    this.theManager = theManager;
  }


  public void setAggregatorState (AggregatorState a_state)
  {
    theState = a_state;
  }
}
