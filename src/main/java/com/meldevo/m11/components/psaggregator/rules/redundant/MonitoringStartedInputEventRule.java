/*
 * Records, for each power source, that an active MonitoringStarted event arrived from it. It also
 * keeps the event's formatted text in the shared state for MonitoringStartedFiringLogicRule to
 * reuse.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MonitoringStartedInputEventRule extends PSAggregatorRule implements IEventRule
{
	private static final Logger logger = LogManager.getLogger(MonitoringStartedInputEventRule.class);

	public Iterator<ObjectId> getConsumedEvents()
	{
		Vector<ObjectId> oids = new Vector<ObjectId>();
		oids.add(Communication.MonitoringStarted.getObjectId());
		return(oids.iterator());
	}

	/**
	 * Inactive events are ignored, so once a source's started flag is set, this rule never clears
	 * it.
	 */
	public void update(Event theEvent, int ps_id)
	{
		if (theEvent.isActive())
		{
			logger.info("MonitoringStartedInputEventRule: got an update from PS " + ps_id);
			// A formatting failure is swallowed, so the source is still marked started below and
			// the previously stored text stays. The text from the last source that formats
			// successfully overwrites earlier ones.
			try {
				String theTextFromEvent = theEvent.getFormatter().format(theEvent);
				theState.setMonitoringStartedText(theTextFromEvent);
			}
			catch (Exception e) {}
			theState.setMonitoringStarted(ps_id, true);
		}
	}

}
