package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetCommLostFiringLogicRule 
	extends PSAggregatorRule 
	implements IRule 
{
	private static final ObjectId kCommEstablishedOid = Communication.CommunicationEstablished.getObjectId();
	private static final ObjectId kCommLostOid = Communication.CommunicationLost.getObjectId();
	private static final String kNetCommLostMsg = "NetworkCommunicationLostFlexEvent";
	private static final ObjectId kNetCommLostOid = Communication.NetCommunicationLost.getObjectId();
	private static final Logger logger = LogManager.getLogger(NetCommLostFiringLogicRule.class);

    /**
     * Calculate the firing logic of the rule NetCommLostFiringLogicRule
     * Fires NetCommunicationLost flex event if the number of PS without
     * network communication is greater than the redundancy count */
	@Override
	public void calculate() {
		// Strictly greater: with 2 redundant UPS, 3 PS without network communication are needed to
		// fire.
		if (AggregatorState.find_matches(theState.getNetCommEstablished(), false) > theState.getTotalRedundantUps()) 
		{
			// Only send the new state (states 3 and 4 are not re-reported)
			if (theState.getLastReportedCommState() != 3 
				&& theState.getLastReportedCommState() != 4) 				
			{
				logger.info("NetCommLostFiringLogicRule.calculate(): firing NetCommLost event state=" 
							+ theState.getLastReportedCommState());

				// Clear the previously reported communication event before reporting the new one
				if(theState.getLastReportedCommState() == 1 ) 
				{
					theManager.dispatchEvent( 
						new AdvancedGroupEvent(
								kCommEstablishedOid,
								false, 
								theState.getAggregatorIdx(),
								theState.getAdvancedGroupName()
												));
				}
				else if (theState.getLastReportedCommState() == 2)
				{
					theManager.dispatchEvent( 
							new AdvancedGroupEvent(
									kCommLostOid,
									false, 
									theState.getAggregatorIdx(),
									theState.getAdvancedGroupName()
													));					
				}
					
				theManager.dispatchEvent( 
					new AdvancedGroupEvent(
								kNetCommLostOid,
								true,
								new EventMessageFormatter(kNetCommLostMsg),
								theState.getAggregatorIdx(),
								theState.getAdvancedGroupName(),
								false,
								Communication.NetCommunicationLost.getEventId()
												));

				/* update last reported state */
				theState.setLastReportedCommState(3);
			}
		}
	}
}
