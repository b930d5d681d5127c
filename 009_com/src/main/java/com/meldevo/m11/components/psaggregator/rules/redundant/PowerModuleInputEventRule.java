/*
 * Records, for each power-source agent, whether it reports a failed power module, and writes the
 * flag into the shared AggregatorState that PowerModuleFiringLogicRule later counts. The rule
 * manager routes both PowerModuleFailed and PowerModuleOk events here and calls update with the
 * sending agent's index. setAggregatorState must be called before update.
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

public class PowerModuleInputEventRule implements IEventRule
{

  public PowerModuleInputEventRule()
  {
  }

  //********************    Public Function base    ********************

  // Api
  @Override
  public Iterator<ObjectId> getConsumedEvents()
  {
    Vector events = new Vector();

    events.add(PowerModule.PowerModuleFailed.getObjectId());
    events.add(PowerModule.PowerModuleOk.getObjectId());

    return events.iterator();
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
    // do nothing
  }

  // Api
  @Override
  public void update(Event inputEvent, int agentIndex)
  {
    // Only active events change the flag. An inactive Ok or Failed event is ignored, so the agent
    // keeps its last recorded value.
    if (inputEvent.isActive())
    {
      if (inputEvent.getObjectId().equals(PowerModule.PowerModuleOk.getObjectId()))
      {
        logger.info("PowerModuleOk: got an update from PS " + agentIndex);
        theState.setUpsModuleFailed(agentIndex, false);
      }
      else
      {
        // Any active event other than PowerModuleOk counts as a failure. That covers
        // PowerModuleFailed, the only other consumed id.
        logger.info("PowerModuleFailed: got an update from PS " + agentIndex);
        theState.setUpsModuleFailed(agentIndex, true);
      }
    }
  }

  //********************    private object base    ********************

  private AggregatorState theState;

  private static final Logger logger = Logger.getLogger(PowerModuleInputEventRule.class);

}
