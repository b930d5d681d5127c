/*
 * Raises or clears the bypass contactor fault for a parallel group by comparing how many units
 * report a failed bypass switch with how many spare units the group has. The per-unit failed
 * flags, status-OK flags and required unit count are read from the shared AggregatorState, where
 * the input rules keep them up to date. The last reported switch state (1 = failed, 2 = ok) is
 * stored back in that state, so each transition dispatches events once, and the opposite event is
 * always deactivated before the new one is dispatched.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * BypassSwitchFiringLogicRule
 * Fires BypassSwitchFailed depending on status ok and bypass switch failed and required unit values in the AggregatorState
 *
 */
public class BypassSwitchFiringLogicRule extends PSAggregatorRule implements IRule
{
	private static final String kBypassSwitchFailedMsg = "BypassContactorFailedFlexEvent";
	private static final ObjectId kBypassSwitchFailedOid = Bypass.BypassContactorFailed.getObjectId();
	private static final String kBypassSwitchOkMsg = "BypassContactorOkFlexEvent";
	private static final ObjectId kBypassSwitchOkOid = Bypass.BypassContactorOk.getObjectId();

	/**
	 * Constructor
	 */
	public BypassSwitchFiringLogicRule()
	{
		super();
	}//end constructor

	/**
	 * calculate
	 * the calc function
	 */
	public void calculate()
	{
		boolean[] bypass_switch_failed = theState.getBypassSwitchFailed();
		boolean[] status_ok = theState.getStatusOK();
		int required_units = theState.getUnitsRequiredForLoad();
		// Spare units are status-OK units minus units required for load; for example, 4 OK units
		// with 3 required gives 1 spare, and 2 OK units with 3 required gives -1, which the next
		// step floors to 0.
		int spare_units = AggregatorState.find_matches(status_ok, true) - required_units;

		if (spare_units < 0)
			spare_units = 0;
		// Failed flags are counted across every unit, including units that are not status OK; for
		// example, 2 failed switches with 1 spare raises the fault, while 1 failed switch with 1
		// spare does not.
		if (AggregatorState.find_matches(bypass_switch_failed, true) > spare_units) //ie spare unit count < switch failed count
		{
			//ie we're in error; reported bypass switch state: 1 = failed, 2 = ok
			if(theState.getLastReportedBypassSwitchState()!= 1)
			{
				logger.info("BypassSwitchFiringLogicRule.calculate(): firing BypassSwitchFailed event ");
				// We will disable previous ok msg in the Fault list
                if(theState.getLastReportedBypassSwitchState() == 2)
				{
                   // Deactivating the Ok event first keeps the fault list from holding both the Ok
                   // and Failed entries at once.
                   theManager.dispatchEvent(new Event(kBypassSwitchOkOid, false));
                }
                theManager.dispatchEvent(new DetailedEvent(kBypassSwitchFailedOid, true, new EventMessageFormatter(kBypassSwitchFailedMsg), false, Bypass.BypassContactorFailed.getEventId()));			
				theState.setLastReportedBypassSwitchState(1);

			}
		}
		else
		{
			// Any stored state other than 2 enters this branch, but events are dispatched only
			// when the state was 1; from any other value the state silently becomes 2, so no Ok
			// event appears unless a failure was reported earlier.
			if(theState.getLastReportedBypassSwitchState() != 2)
			{
				if(theState.getLastReportedBypassSwitchState()==1)
				{
					logger.info("BypassSwitchFiringLogicRule.calculate(): firing BypassSwitchOk event ");
						theManager.dispatchEvent(new Event(kBypassSwitchFailedOid, false));
                        theManager.dispatchEvent(new DetailedEvent(kBypassSwitchOkOid, true, new EventMessageFormatter(kBypassSwitchOkMsg), true,Bypass.BypassContactorOk.getEventId()));
				}
				theState.setLastReportedBypassSwitchState(2);
			}	
		}
	}//end calculate

    private static final Logger logger = LogManager.getLogger(BypassSwitchFiringLogicRule.class);

}//end BypassSwitchFiringLogicRule.java
