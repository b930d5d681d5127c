package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rule to set or clear the outlet turn off initiated state
 * of a power source when an input event of this type is received.
 */
public class OutletTurnOffInitiatedInputEventRule extends PSAggregatorRule
										                 implements IEventRule {

	private static final Logger logger = LogManager.getLogger(OutletTurnOffInitiatedInputEventRule.class);

	public OutletTurnOffInitiatedInputEventRule() {
	}

	/**
	 * This method is called at framework initialization time and
	 * is used to specify the input events that cause this rule to be fired.
	 *
	 * @return Iterator<ObjectId> - An iterator containing the list of event object ids
	 * that fire this rule.
	 */
	public Iterator<ObjectId> getConsumedEvents(){
		Vector<ObjectId> list = new Vector<ObjectId>();
		list.add(ShutdownEvents.UPSOutletTurnOffInitiated.getObjectId());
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

		// Unlike most input rules, an inactive event clears the unit's flag, so the state follows
		// the source event both ways.
		if (event.isActive()) {
		    logger.info("got an update from PS " + key);
            theState.setOutletTurnOffInitiated(key, true);
		} else {
		    logger.info("got an update from PS " + key);
            theState.setOutletTurnOffInitiated(key, false);
        }
	}

}
