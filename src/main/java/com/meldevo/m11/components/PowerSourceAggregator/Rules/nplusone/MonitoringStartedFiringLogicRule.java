/*
 * Raises one MonitoringStarted event for the whole group once every power source has reported
 * started, as flagged by MonitoringStartedInputEventRule in the shared AggregatorState. The event
 * text is the last formatted text that input rule stored. Both setters must run before calculate.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.components.PowerSourceAggregator.RawFormatter;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.MonitoringStarted;

/**
 * @file MonitoringStartedFiringLogicRule.java
 */
public class MonitoringStartedFiringLogicRule
	implements IRule
{
	private static final ObjectId kMonitoringStartedOid = MonitoringStarted.kOid;

	/* THE manager */
	private EventAggregatorRuleManager theManager;
	/* THE state */
	private AggregatorState theState;

	/**
	 * Fires MonitoringStarted once, after all power sources have started monitoring.
	 */
	public void calculate(){
		boolean[] startedFlags = theState.getMonitoringStarted();

		// Both conditions must hold: the event waits until every flag is set, and once the
		// reported flag is true later calls do nothing.
		if (theState.all(startedFlags, true) && !theState.getMonitoringStartedReportedState()) {
			DEBUG.Trace("MonitoringStartedFiringLogicRule.calculate(): firing MonitoringStarted event ");
			theManager.dispatchEvent(new Event(kMonitoringStartedOid, true, new RawFormatter(theState.getMonitoringStartedText())));
			// Nothing in calculate resets this flag, so the event fires at most once while it
			// stays true.
			theState.setMonitoringStartedReportedState(true);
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

//MonitoringStartedFiringLogicRule
