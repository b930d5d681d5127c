package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimEnabled;

import java.util.Iterator;
import java.util.Vector;

// Create a rule which listens to SmartTrimEnabled
public class OnSmartTrimInputEventRule implements IEventRule
{
  private EventAggregatorRuleManager theManager;
  private AggregatorState theState;

  /**
   * Only SmartTrimEnabled events are routed to update.
   */
  public Iterator getConsumedEvents()
  {
    Vector events = new Vector();
    events.add(SmartTrimEnabled.kOid);
    return events.iterator();
  }

  // A power source on smart trim is neither on battery nor on low battery,
  // so those state variables are cleared when smart trim becomes active.
  public void update(final Event a_event, int a_current_index)
  {
    if(M11Debug.Development) M11Debug.log(">> OnSmartTrimInputEventRule: got an update from PS " + a_current_index);
    // An inactive event clears smart trim for this source only and leaves the battery flags
    // unchanged.
    if (a_event.isActive())
    {
      theState.setOnSmartTrim(a_current_index, true);
      theState.setOnBattery(a_current_index, false);
      theState.setLowBattery(a_current_index, false);
    }
    else theState.setOnSmartTrim(a_current_index, false);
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
