/*
 * Records low battery reports per power source in theState, setting the low battery flag at
 * psIndex when an active LowBattery event arrives. LowBatteryFiringLogicRule counts these flags
 * through getLowBattery.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LowBatteryInputEventRule extends PSAggregatorRule implements IEventRule
{
	private static final Logger logger = LogManager.getLogger( LowBatteryInputEventRule.class );

	// ***
	// *** Implementation of the IEventRule interface.
	// ***

	public Iterator<ObjectId> getConsumedEvents()
	{
		Vector<ObjectId> evm = new Vector<ObjectId>();

		// Only LowBattery is subscribed, and nothing here sets the flag back to false, so an
		// inactive event leaves it as it was.
		evm.add( com.meldevo.m11.ds.events.flexevents.powersource.Battery.LowBattery.getObjectId() );
		return evm.iterator();
	}

	// ***
	// *** Implementation of the EventRule abstract base class.
	// ***

	public void update(Event event, int psIndex)
	{
		if ( event.isActive() )
		{
			logger.debug( "got an update true from PS " + psIndex );
			theState.setLowBattery( psIndex, true );
		}
		return;
	}
}
