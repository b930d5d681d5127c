/*
 * Mirrors each power source's PowerFailed event into a per-unit on-battery flag in theState: an
 * active event sets it and an inactive one clears it. The firing logic rules count these flags
 * through getOnBattery to decide the aggregated PowerFailed and PowerRestored events.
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

public class PowerFailedInputEventRule extends PSAggregatorRule implements IEventRule {
  private static final Logger logger = LogManager.getLogger(PowerFailedInputEventRule.class); 

  @Override
  @SuppressWarnings("unchecked")
  public Iterator<ObjectId> getConsumedEvents() {
    Vector kv = new Vector();
    kv.add(UtilityLineStatus.PowerFailed.getObjectId());
    return kv.iterator();
  }

  @Override
  public void update(Event evt, int ups_index) {
    if (evt.isActive()){
      logger.info("PowerFailedInputEventRule: got an update from PS " + ups_index);
      theState.setOnBattery(ups_index, true);
    }
    else{
      logger.info("PowerFailedInputEventRule: got a clear from PS " + ups_index);
      theState.setOnBattery(ups_index, false);
    }
  }
}
