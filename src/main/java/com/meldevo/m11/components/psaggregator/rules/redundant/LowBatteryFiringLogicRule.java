package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Raises the aggregate low-battery event once more than one power source reports low battery. The
 * last reported state is 0 for none, 1 for low, and 2 for returned from low.
 */
public class LowBatteryFiringLogicRule extends PSAggregatorRule implements IRule
{
	private static final String kLowBatteryMsg   = "LowBatteryFlexEvent";
	private static final ObjectId kLowBatteryOid = com.meldevo.m11.ds.events.flexevents.powersource.Battery.LowBattery.getObjectId();
	private static final ObjectId kReturnFromLowBatteryOid =
		com.meldevo.m11.ds.events.flexevents.powersource.Battery.ReturnFromLowBattery.getObjectId();

	private static final Logger logger = LogManager.getLogger( LowBatteryFiringLogicRule.class );

	// ***
	// *** Implementation of the Rule interface.
	// ***

	public void calculate()
	{
		// If the lowBatteries array has a TRUE in at least two slots and the
		// last reported state is 0 or "return from low battery" (2) then
		// - Fire the event.
		if ( AggregatorState.find_matches( theState.getLowBattery(),
						true ) > 1)
	 	{
			// There is no else branch here, so this rule never sets state 2 or clears the
			// low-battery event.
			if ( (theState.getLastReportedLowBatteryState() == 0)
					|| ( theState.getLastReportedLowBatteryState() == 2) )
			{
				logger.debug( "LowBatteryFiringLogicRule.calculate(): firing LowBattery event " );

				// Clears an earlier return-from-low event before raising low battery again.
				if ( theState.getLastReportedLowBatteryState() == 2 )
				{
					theManager.dispatchEvent( new Event( kReturnFromLowBatteryOid, false ) );
				}
				// dispatchEvent is declared in the base class, PSAggregatorRule
				theManager.dispatchEvent( new Event( kLowBatteryOid, true, new EventMessageFormatter( kLowBatteryMsg ) ) );
				theState.setLastReportedLowBatteryState( 1 );
			}
		}

		return;
	}
}
