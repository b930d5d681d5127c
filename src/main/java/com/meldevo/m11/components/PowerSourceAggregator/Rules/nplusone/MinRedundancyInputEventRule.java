package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.redundancy.MinimumRedundancyLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.redundancy.MinimumRedundancyRegained;

import java.util.Iterator;
import java.util.Vector;

/**
 * @file MinRedundancyInputEventRule.java
 */
public class MinRedundancyInputEventRule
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
		// Only these ids reach update, and its two-way split relies on that.
		Vector v = new Vector();
		v.add(MinimumRedundancyLost.kOid);
		v.add(MinimumRedundancyRegained.kOid);
		return v.iterator();
	}

	/**
	 * Handler for events
	 * @param pEvent input event.
	 * @param powerSourceIndex the index of the power source event came from
	 */
	public void update(Event pEvent, int powerSourceIndex) {
		// Inactive events leave the flag unchanged; a source flag changes only on an active lost
		// or regained event.
		if (pEvent.isActive()) {
			// Every event other than regained is taken as lost, which depends on getConsumedEvents
			// listing only these two ids.
			if (pEvent.getObjectId().equals(MinimumRedundancyRegained.kOid)) {
				DEBUG.Trace("MinimumRedundancyRegained: got an update from PS " + powerSourceIndex );
				theState.setMinRedundancyLost(powerSourceIndex, false);
			} else {
				DEBUG.Trace("MinimumRedundancyLost: got an update from PS " + powerSourceIndex );
				theState.setMinRedundancyLost(powerSourceIndex, true);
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

//MinRedundancyInputEventRule
