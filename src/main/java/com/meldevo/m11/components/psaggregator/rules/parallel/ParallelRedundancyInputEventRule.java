/*
 * Turns each power source's ParallelRedundancyLost and ParallelRedundancyRegained events into a
 * per-unit redundancy-lost flag in theState. ParallelRedundancyLostFiringLogicRule reads that flag
 * through getParallelRedundancyLost to decide the aggregated event. Only active events change the
 * flag.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Redundancy;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ParallelRedundancyInputEventRule extends PSAggregatorRule implements IEventRule {
  private static final Logger logger = LogManager.getLogger(ParallelRedundancyInputEventRule.class);

  @Override
  @SuppressWarnings("unchecked")
  public Iterator<ObjectId> getConsumedEvents() {
    Vector kv = new Vector();
    kv.add(Redundancy.ParallelRedundancyLost.getObjectId());
    kv.add(Redundancy.ParallelRedundancyRegained.getObjectId());
    return kv.iterator();
  }

  @Override
  public void update(Event evt, int ups_index) {
    if (evt.isActive()){
      // Any active event that is not Regained is treated as Lost. Since getConsumedEvents lists
      // only these two ids, the else branch covers ParallelRedundancyLost.
      if (evt.getObjectId().equals(Redundancy.ParallelRedundancyRegained.getObjectId())){
        logger.info("ParallelRedundancyRegained: got an update from PS " + ups_index);
        theState.setParallelRedundancyLost(ups_index, false);
      }
      else {
        logger.info("ParallelRedundancyLost: got an update from PS " + ups_index);
        theState.setParallelRedundancyLost(ups_index, true);
      }
    }
  }
}
