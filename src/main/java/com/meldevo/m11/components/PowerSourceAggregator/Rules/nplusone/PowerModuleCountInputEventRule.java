/*
 * Forwards PowerModuleAdded and PowerModuleRemoved events from any power source through the rule
 * manager, without reading or changing AggregatorState.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.powerModule.PowerModuleAdded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.powerModule.PowerModuleRemoved;

import java.util.Iterator;
import java.util.Vector;

// Create a rule which passes PowerModuleAdded and PowerModuleRemoved straight on
public class PowerModuleCountInputEventRule implements IEventRule
{
  /**
   * setEventAggregatorRuleManager must run before update, which dispatches through theManager.
   */
  private EventAggregatorRuleManager theManager;
  private AggregatorState theState;

  public Iterator getConsumedEvents()
  {
    Vector events = new Vector();
    events.add(PowerModuleAdded.kOid);
    events.add(PowerModuleRemoved.kOid);
    return events.iterator();
  }

  /**
   * The received Event is dispatched as is, whether active or inactive, and nothing is combined
   * across sources, so each source's add or remove appears once in the output.
   */
  public void update(final Event a_event, int a_current_index)
  {
    DEBUG.Trace("PowerModuleCountInputEventRule: Passing on event: " + a_event.getObjectId());
    theManager.dispatchEvent(a_event);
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
