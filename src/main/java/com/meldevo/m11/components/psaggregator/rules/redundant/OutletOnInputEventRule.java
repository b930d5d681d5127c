/*
 * The mirror of OutletOffInputEventRule. An active OutletOn event from a source recorded as off
 * clears SingleOutletOff and fires SingleOutletRestored with that source's address. It then marks
 * the outlet as on again.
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

public class OutletOnInputEventRule extends PSAggregatorRule implements IEventRule
{
	private static final Logger logger = LogManager.getLogger(OutletOnInputEventRule.class);

	private static final String kSingleOutletRestoredMsg =
			"SingleOutletRestoredFlexEvent";
	private static final ObjectId kSingleOutletOffOid =
			MultipleEvent.SingleOutletOff.getObjectId();

	private static final ObjectId kSingleOutletRestoredOid =
			MultipleEvent.SingleOutletRestored.getObjectId();


	public Iterator<ObjectId> getConsumedEvents ()
	{
		Vector<ObjectId> oids = new Vector<ObjectId>();
		oids.add(UtilityLineStatus.OutletOn.getObjectId());
		return(oids.iterator());
	}

	public void update(Event theEvent, int ps_id)
	{
		if (theEvent.isActive())
		{
			logger.trace("OutletOffInputEventRule: got an update from PS " + ps_id);
			// Only the off-to-on transition acts. A source that is already on, or was never seen
			// off, dispatches nothing. ps_id must be a valid index into the outlet-off array.
			if (theState.getOutletOff()[ps_id] == true)
			{
				// SingleOutletOff is dispatched as inactive before SingleOutletRestored goes out,
				// so the two are not both active at once.
				theManager.dispatchEvent(new Event(kSingleOutletOffOid, false));
				theManager.dispatchEvent(new DetailedEvent(kSingleOutletRestoredOid,
														   true,
														   new SinglePowerFormatter(kSingleOutletRestoredMsg,
						PSAggregatorUtils.getAddress(ps_id, theManager)),
														   true,
														   MultipleEvent.SingleOutletRestored.getEventId()));
				// Clearing the flag lets the next OutletOff from this source fire again. The
				// turn-off-initiated flag is left unchanged here.
				theState.setOutletOff(ps_id, false);
			}
		}
	}  //update
}
