/*
 * Handles the OverloadSolved utility-line event from one power source. When the event arrives
 * active, it logs the unit index and clears that unit's overload flag in theState. Inactive events
 * are ignored, and nothing here ever sets the flag to true.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OverloadSolvedInputEventRule extends PSAggregatorRule implements IEventRule {
  private static final Logger logger = LogManager.getLogger(OverloadSolvedInputEventRule.class); 

  @Override
  @SuppressWarnings("unchecked")
  public Iterator<ObjectId> getConsumedEvents() {
    // A fresh raw Vector is built on each call, which is why the unchecked warning is suppressed.
    // The iterator yields only the OverloadSolved object id.
    Vector kv = new Vector();
    kv.add(UtilityLineStatus.OverloadSolved.getObjectId());
    return kv.iterator();
  }

  @Override
  public void update(Event evt, int ups_index) {
    if (evt.isActive()){
      logger.info("OverloadSolvedInputEventRule: got an update from PS " + ups_index);
      theState.setOverload(ups_index, false);
    }
  }
}
