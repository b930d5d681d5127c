/*
 * Withdraws the aggregated Overload event and raises OverloadSolved once at most one source is
 * overloaded, but only when Overload was the last thing reported (value 2).
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.Overload;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OverloadSolved;

public class OverloadSolvedFiringLogicRule implements IRule
{

  private static final String kOverloadSolvedMsg = "OverloadSolvedFlexEvent";
  private static final ObjectId kOverloadOid = Overload.kOid;
  private static final ObjectId kOverloadSolvedOid = OverloadSolved.kOid;

  private EventAggregatorRuleManager theManager;
  private AggregatorState theState;

  public void calculate()
  {
    boolean[] overload = theState.getOverload();
    // The boundary mirrors OverloadFiringLogicRule: above 1 fires Overload there, and 1 or less
    // qualifies here, so the two rules never both fire on the same flags.
    boolean overload_count_ok = theState.find_matches(overload, true) <= 1;
    // Values 0 and 1 do not qualify, so with no prior Overload nothing is sent even when no source
    // is overloaded.
    boolean overloaded = theState.getLastReportedOverloadState() == 2;

    if (overload_count_ok && overloaded)
    {
      DEBUG.Trace("OverloadSolvedFiringLogicRule.calculate(): firing OverloadSolved event ");
      theManager.dispatchEvent(new Event(kOverloadOid, false));
      theManager.dispatchEvent(new Event(kOverloadSolvedOid, true, new EventMessageFormatter(kOverloadSolvedMsg)));
      // Setting 1 lets OverloadFiringLogicRule withdraw this OverloadSolved before it raises
      // Overload again.
      theState.setLastReportedOverloadState(1);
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
