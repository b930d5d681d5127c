package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.loadCapability.MinimumLoadCapabilityLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.loadCapability.MinimumLoadCapabilityRegained;

import java.util.Iterator;
import java.util.Vector;

/**
 * @file MinLoadCapInputEventRule.java
 */
public class MinLoadCapInputEventRule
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
		// These are the only event ids this rule takes, and update relies on that to split them
		// into two cases.
		Vector v = new Vector();
		v.add(MinimumLoadCapabilityLost.kOid);
		v.add(MinimumLoadCapabilityRegained.kOid);
		return v.iterator();
	}

	/**
	 * Handler for events
	 * @param pEvent input event.
	 * @param powerSourceIndex the index of the power source event came from
	 */
	public void update(Event pEvent, int powerSourceIndex) {
		// Inactive events are ignored, so clearing either event at the source leaves the stored
		// flag as it was; only an active lost or regained event changes it.
		if (pEvent.isActive()) {
			// Any consumed event that is not regained is treated as lost, which holds because only
			// the two object ids are returned by getConsumedEvents.
			if (pEvent.getObjectId().equals(MinimumLoadCapabilityRegained.kOid)) {
				DEBUG.Trace("MinimumLoadCapabilityRegained: got an update from PS " + powerSourceIndex );
				// powerSourceIndex is passed as given; its range is whatever AggregatorState
				// accepts.
				theState.setMinLoadCapabilityLost(powerSourceIndex, false);
			} else {
				DEBUG.Trace("MinimumLoadCapabilityLost: got an update from PS " + powerSourceIndex );
				theState.setMinLoadCapabilityLost(powerSourceIndex, true);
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

//MinLoadCapInputEventRule
