/*
 * Handles an active OutletOff event from one power source. If that outlet was not already recorded
 * as off, it clears SingleOutletRestored and fires SingleOutletOff with the source's address. It
 * then updates the per-source outlet-off and turn-off-initiated flags in the shared state.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorUtils;
import com.meldevo.m11.components.psaggregator.SinglePowerFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OutletOffInputEventRule extends PSAggregatorRule implements IEventRule
{
	private static final Logger logger = LogManager.getLogger(OutletOffInputEventRule.class);

	private static final String kSingleOutletOffMsg =
			"SingleOutletOffFlexEvent";
	private static final ObjectId kSingleOutletOffOid =
			MultipleEvent.SingleOutletOff.getObjectId();

	private static final ObjectId kSingleOutletRestoredOid =
			MultipleEvent.SingleOutletRestored.getObjectId();


	public Iterator<ObjectId> getConsumedEvents ()
	{
		Vector<ObjectId> oids = new Vector<ObjectId>();
		oids.add(UtilityLineStatus.OutletOff.getObjectId());
		return(oids.iterator());
	}

	public void update(Event theEvent, int ps_id)
	{
		if (theEvent.isActive())
		{
			logger.trace("OutletOffInputEventRule: got an update from PS " + ps_id);

			// Only the on-to-off transition acts, so repeated OutletOff events from the same
			// source dispatch nothing. ps_id must be a valid index into the outlet-off array.
			if (theState.getOutletOff()[ps_id] == false)
			{
				// SingleOutletRestored is sent as inactive first, so it and SingleOutletOff are
				// not both active at once. OutletOnInputEventRule performs the mirror step.
				theManager.dispatchEvent(new Event(kSingleOutletRestoredOid, false));
				theManager.dispatchEvent(new DetailedEvent(kSingleOutletOffOid,
														   true,
														   new SinglePowerFormatter(kSingleOutletOffMsg,
						PSAggregatorUtils.getAddress(ps_id, theManager)),
														   false,
														   MultipleEvent.SingleOutletOff.getEventId()));
				theState.setOutletOff(ps_id, true);
				// The turn-off-initiated flag is cleared once the outlet is actually off.
				// checkOffInitiatedbyPCNS then re-evaluates the shared state, so both setters must
				// run before that call.
				theState.setOutletTurnOffInitiated(ps_id, false);
				theState.checkOffInitiatedbyPCNS();
			}
		}
	}  //update
}
