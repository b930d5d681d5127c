package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.MonitoringStarted;

import java.util.Iterator;
import java.util.Vector;

/**
 * @file MonitoringStartedInputEventRule.java
 */
public class MonitoringStartedInputEventRule
	implements IEventRule
{
	/* THE manager */
	private EventAggregatorRuleManager theManager;
	/* THE state */
	private AggregatorState theState;

	/**
	 * @return the object ids of the events consumed by this rule
	 */
	public Iterator getConsumedEvents() {
		Vector v = new Vector();
		v.add(MonitoringStarted.kOid);
		return v.iterator();
	}

	/**
	 * Handler for events
	 * @param pEvent input event.
	 * @param powerSourceIndex the index of the power source event came from
	 */
	public void update(Event pEvent, int powerSourceIndex) {
		// Inactive events are ignored, so a source once marked started stays marked.
		if (pEvent.isActive()) {
			DEBUG.Trace("MonitoringStartedInputEventRule: got an update from PS " + powerSourceIndex );
			// The started flag is set before formatting, so a formatter failure still counts the
			// source as started.
			theState.setMonitoringStarted(powerSourceIndex, true);
			try {
				// This overwrites the shared text, so the last active event to format wins. If
				// getFormatter returns null, the catch keeps the earlier text.
				theState.setMonitoringStartedText(pEvent.getFormatter().format(pEvent));
			} catch (Exception ex){   // keep the previous text if formatting fails
			}
		}

	}

	/**
	 * @param theManager the manager of IRules
	 */
	public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager){
		this.theManager = theManager;
	}

	/**
	 * @param theState set the aggregator state
	 */
	public void setAggregatorState(AggregatorState theState){
		this.theState = theState;
	}

}

//MonitoringStartedInputEventRule
