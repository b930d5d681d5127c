/*
 * Clears the overload flag of a power source in AggregatorState when that source reports an active
 * OverloadSolved event.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OverloadSolved;

import java.util.Iterator;
import java.util.Vector;

// Create a rule which listens to the OverloadSolved input event(s)
public class OverloadSolvedInputEventRule implements IEventRule
{
  /**
   * Set through the setters; update needs theState to be set first.
   */
  private EventAggregatorRuleManager theManager;
  private AggregatorState theState;

  public Iterator getConsumedEvents()
  {
    Vector events = new Vector();
    events.add(OverloadSolved.kOid);
    return events.iterator();
  }

  /**
   * Inactive OverloadSolved events are ignored. Example: sources 0 and 1 are flagged and source 1
   * sends an active OverloadSolved. Flag 1 becomes false, leaving one overloaded source, and the
   * next calculate lets OverloadSolvedFiringLogicRule fire if Overload was the last report.
   */
  public void update(final Event a_event, int a_current_index)
  {
    if (a_event.isActive())
    {
      DEBUG.Trace("OverloadSolvedInputEventRule: got an update from PS " + a_current_index);
      theState.setOverload(a_current_index, false);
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
