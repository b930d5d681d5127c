package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.Overload;

import java.util.Iterator;
import java.util.Vector;

// Create a rule which listens to Overload
public class OverloadInputEventRule implements IEventRule
{
  private EventAggregatorRuleManager theManager;
  private AggregatorState theState;

  public Iterator getConsumedEvents()
  {
    Vector events = new Vector();
    events.add(Overload.kOid);
    return events.iterator();
  }

  /**
   * Only active events are used; an inactive Overload leaves the flag set, and only an active
   * OverloadSolved clears it.
   */
  public void update(final Event a_event, int a_current_index)
  {
    if (a_event.isActive())
    {
      DEBUG.Trace("OverloadInputEventRule: got an update from PS " + a_current_index);
      theState.setOverload(a_current_index, true);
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
