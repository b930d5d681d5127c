/*
 * Relays PowerModuleAdded and PowerModuleRemoved events unchanged through the
 * EventAggregatorRuleManager, without keeping any aggregated state. The manager routes those ids
 * here through getConsumedEvents. It must hand itself over through setEventAggregatorRuleManager
 * before update is called, because update dispatches through theManager.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.ds.events.flexevents.powersource.PowerModule;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PowerModuleCountInputEventRule implements IEventRule
{

  public PowerModuleCountInputEventRule()
  {
  }

  //********************    Public Function base    ********************

  // Api
  @Override
  public Iterator<ObjectId> getConsumedEvents()
  {
    Vector events = new Vector();

    events.add(PowerModule.PowerModuleAdded.getObjectId());
    events.add(PowerModule.PowerModuleRemoved.getObjectId());

    return events.iterator();
  }

  // Api
  @Override
  public void setAggregatorState(AggregatorState theState)
  {
    // nothing to do
  }

  // Api
  @Override
  public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager)
  {
    this.theManager = theManager;
  }

  // Api
  @Override
  public void update(Event inputEvent, int agentIndex)
  {
    logger.info("PowerModuleCountInputEventRule: Passing on event: " + inputEvent.getObjectId());
    // The same Event object is sent back out, so its id and active flag pass on as received.
    // agentIndex is not used, so events from every agent are forwarded one for one, repeats
    // included.
    theManager.dispatchEvent(inputEvent);
  }
  
  //********************    private object base    ********************

  private static final Logger logger = Logger.getLogger(PowerModuleCountInputEventRule.class);
  
  //
  // required to dispatch input events as output events
  //
  private EventAggregatorRuleManager theManager;

}
