package com.meldevo.m11.components.psaggregator.rules.advanced;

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
 * MonitoringStartedInputEventRule is the policy that _consumes_ the MonitoringStarted
 * input events reported by each PS
 */
public class MonitoringStartedInputEventRule 
	extends PSAggregatorRule 
	implements IEventRule 
{
	private static final Logger logger = LogManager.getLogger(MonitoringStartedInputEventRule.class);
	
	public MonitoringStartedInputEventRule() {}
	
	/**
	 * This rule subscribe to "MonitoringStarted"
	 */
	public Iterator<ObjectId> getConsumedEvents() {
		Vector<ObjectId> consumedEvents = new Vector<ObjectId>();
		consumedEvents.add(Communication.MonitoringStarted.getObjectId());
		
		return consumedEvents.iterator(); 
	}
	
	/**
	 * Records that the given PS has started monitoring, keeping the event message text
	 */
	public void update (Event event, int psNumber) {
		if(event.isActive()) {
			logger.info("MonitoringStarted: got an update from PS " + psNumber);

			/*
			 * This event can have been received from: another PSA, several PPCs or PCNS
			 * So it has many possible formats. This is why the event message shall be simply reported
			 * and formatting failures are ignored
			 */
			try
			{
				// Each PS overwrites the stored text, so the group event carries the message of
				// the last PS that reported.
				theState.setMonitoringStartedText(event.getFormatter().format(event));
			}
			catch(Exception e)
			{
			}
			// The PS is marked started even when formatting fails, leaving the previous text, or
			// null, in place.
			theState.setMonitoringStarted(psNumber, true);
		}	
	}
}
