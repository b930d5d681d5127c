/*
 * Fires NetCommunicationLost when more than one power source lacks established network
 * communication. Before firing, it dispatches whichever communication event was last reported as
 * inactive. It then records state 3, so the event is not repeated on later passes.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetCommLostFiringLogicRule extends PSAggregatorRule implements IRule
{
	private static final ObjectId kCommEstablishedOid =
			Communication.CommunicationEstablished.getObjectId();

	private static final ObjectId kCommLostOid =
			Communication.CommunicationLost.getObjectId();

	private static final ObjectId kNetCommLostOid =
			Communication.NetCommunicationLost.getObjectId();

	private static final String kNetCommLostMsg =
			"NetworkCommunicationLostFlexEvent";

	private static final Logger logger = LogManager.getLogger(NetCommLostFiringLogicRule.class);

	public void calculate()
	 {
		//If more than one PS has no net communication established, fire the net
		//communication lost event.
		int estCount = AggregatorState.find_matches(theState.getNetCommEstablished(), false);

		// This rule sets state 3 after firing, so the check against 3 stops repeats. State 4
		// suppresses firing as well.
		if (estCount > 1 &&
			theState.getLastReportedCommState() != 3 &&
			theState.getLastReportedCommState() != 4)
		{
			logger.info("NetCommLostFiringLogicRule.calculate(): " +
						"firing NetCommLost event state=" + theState.getLastReportedCommState());

			// Before the new event goes out, the previously reported event is dispatched as
			// inactive. State 1 clears CommunicationEstablished, state 2 clears CommunicationLost,
			// and any other state clears nothing.
			if (theState.getLastReportedCommState() == 1)
			{
				//Net Comm Est state. Need to reset the state.
				theManager.dispatchEvent(new Event(kCommEstablishedOid, false));
			}
			else if (theState.getLastReportedCommState() == 2)
			{
				theManager.dispatchEvent(new Event(kCommLostOid, false));
			}

			theManager.dispatchEvent(new DetailedEvent(kNetCommLostOid,
					true,
				   	new EventMessageFormatter(kNetCommLostMsg),
					false, Communication.NetCommunicationLost.getEventId()));
			// Storing 3 after the dispatch is what makes the next calculate pass skip this whole
			// block.
			theState.setLastReportedCommState(3);
		}
	 }

}
