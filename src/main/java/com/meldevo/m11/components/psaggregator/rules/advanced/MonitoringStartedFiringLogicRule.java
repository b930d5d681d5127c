package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.components.psaggregator.RawFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MonitoringStartedFiringLogicRule 
	extends PSAggregatorRule 
	implements IRule 
{
	private static final ObjectId kMonitoringStartedOid = Communication.MonitoringStarted.getObjectId();
	private static final Logger logger = LogManager.getLogger(MonitoringStartedFiringLogicRule.class);

    /**
     * Decide if we need to produce a MonitoringStarted event in the domain of interest of this rules to take into accounts
     */
	@Override
	public void calculate() 
	{
		// An empty group never fires, because all() over an empty array could otherwise pass
		// vacuously.
		if (theState.getMonitoringStarted().length > 0							// there is at least one in the group
				&& AggregatorState.all(theState.getMonitoringStarted(), true)	// All of them (only minimum should actually be needed)...
				&& theState.getMonitoringStartedReportedState() == false)		// ... have reported they're ok
		{
			logger.info("MonitoringStartedFiringLogicRule.calculate(): firing MonitoringStarted event ");
			
			/*
			 * This event can have been received from: another PSA, several PPCs or PCNS
			 * So it has many possible formats. This is why the event message shall be simply reported
			 * but if there is none then ignore the event
			 */
			String txt = theState.getMonitoringStartedText();
			// When no PS supplied readable text the event is not fired and the reported flag stays
			// false, so the check repeats on every later calculate.
			if (txt != null) 
			{
				theManager.dispatchEvent( 
						new AdvancedGroupEvent(
								kMonitoringStartedOid,
								true,
								new RawFormatter(txt),
								theState.getAggregatorIdx(),
								theState.getAdvancedGroupName(),
								true,
								Communication.MonitoringStarted.getEventId()
												));
						// Set only after dispatch so MonitoringStarted fires once per group until
						// something resets this flag.
						theState.setMonitoringStartedReportedState(true);
			}
		}
	}
}
