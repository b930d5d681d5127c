/*
 * Raises the aggregated Overload event from the per-source overload flags in AggregatorState. It
 * pairs with OverloadSolvedFiringLogicRule through the shared last reported overload value: this
 * rule moves that value to 2, and the solved rule moves it back to 1.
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

/*

Overload:
  When more than one ups reports overload and the Overload event hasn't been
  fired yet, clear a previously reported OverloadSolved and generate Overload.

*/

public class OverloadFiringLogicRule implements IRule
{
  private static final String kOverloadMsg = "OverloadFlexEvent";
  private static final ObjectId kOverloadOid = Overload.kOid;
  private static final ObjectId kOverloadSolvedOid = OverloadSolved.kOid;

  /**
   * Injected through the setters; calculate dereferences both, so they must be set before it runs.
   */
  private EventAggregatorRuleManager theManager;
  private AggregatorState theState;

  public void calculate()
  {
    boolean[] overload = theState.getOverload();

    boolean overload_count_ok = theState.find_matches(overload, true) > 1;
    // Any value other than 2 passes, including an initial 0, so the first pass with enough
    // overloaded sources fires.
    boolean overloading = theState.getLastReportedOverloadState() != 2;
    if (overload_count_ok && overloading)
    {
      DEBUG.Trace("OverloadFiringLogicRule.calculate(): firing Overload event ");
      // Only after a previous OverloadSolved (value 1) is that event withdrawn first; from any
      // other value, only Overload is sent.
      if (theState.getLastReportedOverloadState() == 1) theManager.dispatchEvent(new Event(kOverloadSolvedOid, false));
      theManager.dispatchEvent(new Event(kOverloadOid, true, new EventMessageFormatter(kOverloadMsg)));
      theState.setLastReportedOverloadState(2);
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
