package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rule to set the monitoringStarted state when
 * an input event of this type is received.
 */
public class MonitoringStartedInputEventRule extends PSAggregatorRule
										 implements IEventRule {

	public MonitoringStartedInputEventRule() {
	}

	private static final Logger logger = LogManager.getLogger(MonitoringStartedInputEventRule.class);

  /**
   * This method is called at framework initialization time and
   * is used to specify the input events that cause this rule to be fired.
   *
   * @return Iterator<ObjectId> - An iterator containing the list of event object ids
   * that fire this rule.
   */
  public Iterator<ObjectId> getConsumedEvents(){
    Vector<ObjectId> list = new Vector<ObjectId>();
    list.add(Communication.MonitoringStarted.getObjectId());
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

		// An inactive event never clears the started flag for a unit.
		if (event.isActive()) {
			logger.info("MonitoringStartedInputEventRule: got an update from PS " + key);
            theState.setMonitoringStarted(key, true);
            try {
                // A formatting failure is swallowed, so the unit still counts as started but the
                // stored text may stay null, which holds back the aggregate event.
                theState.setMonitoringStartedText(event.getFormatter().format(event));
            } catch (Exception e) {}
		}
	}

}
