/*
 * Copies each power source's UPSOutletTurnOffInitiated event into the shared per-source turn-off
 * flags, which OutletTurnOffInitiatedFiringLogicRule counts.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OutletTurnOffInitiatedInputEventRule extends PSAggregatorRule implements IEventRule
{
	private static final Logger logger = LogManager.getLogger(OutletTurnOffInitiatedInputEventRule.class);

	public Iterator<ObjectId> getConsumedEvents ()
	{
		Vector<ObjectId> oids = new Vector<ObjectId>();
		oids.add(ShutdownEvents.UPSOutletTurnOffInitiated.getObjectId());
		return(oids.iterator());
	}

	public void update(Event theEvent, int ps_id)
	{
		logger.debug("Got an update from PS " + ps_id + ", event is active: " + theEvent.isActive());
		if (theEvent.isActive())
		{
			theState.setOutletTurnOffInitiated(ps_id, true);
		}
		else
		{
			// Unlike the other input rules, this one also acts on inactive events. The flag is
			// cleared and checkOffInitiatedbyPCNS re-runs, which setting the flag does not
			// trigger.
			theState.setOutletTurnOffInitiated(ps_id, false);
			theState.checkOffInitiatedbyPCNS();
		}
	}  //update
}
