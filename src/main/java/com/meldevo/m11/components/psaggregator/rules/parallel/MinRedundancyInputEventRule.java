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

/**
 * Rule to set the minRedundancyLost state when
 * an input event of this type is received.
 *
 * A MinRedundancyRegained event clears the state,
 * any other consumed event sets it.
 */
public class MinRedundancyInputEventRule extends PSAggregatorRule
										 implements IEventRule {

	public MinRedundancyInputEventRule() {
	}

	private static final Logger logger = LogManager.getLogger(MinRedundancyInputEventRule.class);

  /**
   * This method is called at framework initialization time and
   * is used to specify the input events that cause this rule to be fired.
   *
   * @return Iterator<ObjectId> - An iterator containing the list of event object ids
   * that fire this rule.
   */
  public Iterator<ObjectId> getConsumedEvents(){
    Vector<ObjectId> list = new Vector<ObjectId>();
    // Both ids must stay registered, because update tells lost from regained only by comparing the
    // object id.
    list.add(Redundancy.MinRedundancyLost.getObjectId());
    list.add(Redundancy.MinRedundancyRegained.getObjectId());
    return list.iterator();
  }

  /**
   * This method is called when one of the requested input events specified in
   * getConsumedEvents is "fired."
   *
   * @param event Event - The event that occurred
   * @param key int - The key (Power Source identifier)
   * for the event.
   */
	public void update(Event event, int key) {
		// Inactive events are ignored, so clearing a unit's flag relies on an active
		// MinRedundancyRegained event, not on the deactivation of MinRedundancyLost.
		if (event.isActive()) {
	        // Only the Regained id clears the flag; any other consumed id sets it, so a newly
	        // added consumed event would count as a loss.
	        if (event.getObjectId().equals(Redundancy.MinRedundancyRegained.getObjectId())) {
				logger.info("MinimumRedundancyRegained: got an update from PS " + key);
                theState.setMinRedundancyLost(key, false);
	        }
	        else {
	            logger.info("MinimumRedundancyLost: got an update from PS " + key);
                theState.setMinRedundancyLost(key, true);
	        }
		}
	}

}
