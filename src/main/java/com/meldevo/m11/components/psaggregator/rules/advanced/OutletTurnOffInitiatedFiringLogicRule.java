package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OutletTurnOffInitiatedFiringLogicRule 
extends PSAggregatorRule 
implements IRule 
{
	private static final String kOutletTurnOffInitiatedMsg = "OutletTurnOffInitiatedFlexEvent";
	private static final ObjectId kOutletTurnOffInitiatedOid = ShutdownEvents.UPSOutletTurnOffInitiated.getObjectId();
	private static final Logger logger = LogManager.getLogger(OutletTurnOffInitiatedFiringLogicRule.class);
	
	/**
	 * Notify rules when outlet turn off initiated event is fired/cleared
	 */
	@Override
	public void calculate() 
	{
		//if the # of UPSs that initiated outlet turn off > the # of redundant UPSs
		boolean[] outletTurnOffInit = theState.getOutletTurnOffInitiated();
		int numInitiated = AggregatorState.find_matches(outletTurnOffInit, true);
		// Strictly greater than the redundant count; with 1 redundant UPS, 2 initiating UPS fire
		// the event.
		if (numInitiated > theState.getTotalRedundantUps()) 
		{
			// State 0 means not reported; the event fires at most once until all initiations
			// clear.
			if (theState.getLastReportedOutletTurnOffState() == 0) 
			{
				logger.info("firing OutletTurnOffInitiated event for: " + theState.getAdvancedGroupName());
				logger.debug("outletTurnOffInit: "+Arrays.toString(outletTurnOffInit));
				logger.debug("lastReportedState: "+theState.getLastReportedOutletTurnOffState());
				
				
				//if only 1 turn off initiated event, and the event was fired based on input event rules, don't re fire
				//event.  This happens only when classifying a ups to a same group.  The GUI will fire multiple events
				//on the same ups.
				if(AggregatorState.find_matches(outletTurnOffInit, true) == 1)
				{
					logger.debug("Turn Off event fired by input event rule");
				}
				else
				{
					theManager.dispatchEvent( 
							new AdvancedGroupEvent(
									kOutletTurnOffInitiatedOid,
									true,
									new EventMessageFormatter(kOutletTurnOffInitiatedMsg),
														theState.getAggregatorIdx(),
														theState.getAdvancedGroupName()	
													));
				}
				
				theState.setLastReportedOutletTurnOffState(1);
			}				
		} 
		//if no turn off initiated events remain, clear the event
		else if (numInitiated == 0) 
		{
			if(theState.getLastReportedOutletTurnOffState() == 1)
			{
				logger.info("Clear OutletTurnOffInitiated state for: " + theState.getAdvancedGroupName());
				
				theManager.dispatchEvent( 
				new AdvancedGroupEvent(
							kOutletTurnOffInitiatedOid,
							false,
							theState.getAggregatorIdx(),
							theState.getAdvancedGroupName()
											));
				theState.setLastReportedOutletTurnOffState(0);
			}
		}
	}
}
