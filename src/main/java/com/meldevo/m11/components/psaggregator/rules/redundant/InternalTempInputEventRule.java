/*
 * Records per-source internal temperature reports in theState for InternalTempFiringLogicRule to
 * count. It subscribes to the exceeded and in-range ids and, for each active event, stores an OK
 * flag at the reporting source's index. The firing rule reads these flags back through
 * getInternalTempOK.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Temperature;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InternalTempInputEventRule extends PSAggregatorRule implements IEventRule
{
	private static final Logger logger = LogManager.getLogger( InternalTempInputEventRule.class );

	// ***
	// *** Implementation of the IEventRule interface.
	// ***

	public Iterator<ObjectId> getConsumedEvents()
	{
		Vector<ObjectId> evm = new Vector<ObjectId>();

		evm.add( com.meldevo.m11.ds.events.flexevents.powersource.Temperature.MaxInternalTempExceeded.getObjectId() );
		evm.add( com.meldevo.m11.ds.events.flexevents.powersource.Temperature.MaxInternalTempInRange.getObjectId() );
		return evm.iterator();
	}

	// ***
	// *** Implementation of the EventRule abstract base class.
	// ***

	public void update(Event event, int psIndex)
	{
		// Inactive events are ignored, so a flag changes only when the opposite event arrives
		// active.
		if ( event.isActive() )
		{
			if (event.getObjectId().equals(com.meldevo.m11.ds.events.flexevents.powersource.Temperature.MaxInternalTempInRange.getObjectId()))
			{
				logger.info("InternalTemperatureInRange: got an update from PS " + psIndex);
				theState.setInternalTempOK(psIndex, true);
			}
			else
			{
				// Any active id other than MaxInternalTempInRange lands here, which among the two
				// subscribed ids means MaxInternalTempExceeded.
				logger.info("InternalTemperatureExceeded: got an update from PS " + psIndex);
				theState.setInternalTempOK(psIndex, false);
			}
		}
		return;
	}
}
