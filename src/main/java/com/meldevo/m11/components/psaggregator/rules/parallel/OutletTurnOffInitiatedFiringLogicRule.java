package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Evaluates whether outlet turn off initiated event should be fired
 */
public class OutletTurnOffInitiatedFiringLogicRule extends PSAggregatorRule
										               implements IRule {

	private static final ObjectId kOutletTurnOffInitiatedOid = ShutdownEvents.UPSOutletTurnOffInitiated.getObjectId();
	private static final String kOutletTurnOffInitiatedMsg   = "OutletTurnOffInitiatedFlexEvent";
	private static final Logger logger = LogManager.getLogger(OutletTurnOffInitiatedFiringLogicRule.class);

	/**
	 * Constructor for rule that evaluates when to fire an outlet turn off initiated event
	 */
	public OutletTurnOffInitiatedFiringLogicRule() {
		super();
	}
	
	/**
	 * This method is called periodically and fires an event
	 * if it's time to do so based on the evaluation of the
	 * state information.
	 */
	public void calculate() {

		// The units required are compared with the available units that are not turning off their
		// outlets.
		int num_power_required = theState.getUnitsRequiredForLoad();
		boolean[] avail_power = theState.getAvailableToPowerLoad();
		boolean[] rep_errors = theState.getCommEstablished();
		boolean[] net_and_comm_established = AggregatorState.and(theState.getNetCommEstablished(), theState.getPowerSourceReported());
		boolean[] halt_units = theState.getOutletTurnOffInitiated();
		boolean[] err_avail_power = null;
		int num_possible_tolerable_failures = 0;

		// Count units available to power the load that are not turning off their outlets
		for (int i = 0; i < avail_power.length; i++) {
			if (avail_power[i] && (!halt_units[i])) {
				num_possible_tolerable_failures += 1;
			}
		}

		// Only units that are turning off, have network communication, have reported and have
		// established communication can trigger the event.
		err_avail_power = AggregatorState.and(AggregatorState.and(halt_units, net_and_comm_established), rep_errors);

		// For example, with 3 required, 2 available and not halting, and one communicating unit
		// halting, the event fires.
		if (num_power_required > num_possible_tolerable_failures 
				&& AggregatorState.any(err_avail_power, true)) {
			// State 0 means the event is not reported and state 1 means it is active, so the event
			// fires only once and is cleared only once.
			if(theState.getLastReportedOutletTurnOffState() == 0) {
				
			    logger.info("firing OutletTurnOffInitiated event ");
			    
                theManager.dispatchEvent(new Event(
                    kOutletTurnOffInitiatedOid,
                    true,
                    new EventMessageFormatter(kOutletTurnOffInitiatedMsg)));
    		    theState.setLastReportedOutletTurnOffState(1);
    		}
		} else {
			if(theState.getLastReportedOutletTurnOffState() == 1) {
				// clear event and reset flag 
	    		theManager.dispatchEvent(new Event(kOutletTurnOffInitiatedOid, false));
			    logger.info("Clear OutletTurnOffInitiated state");
	    		theState.setLastReportedOutletTurnOffState(0);
    		}
		}
	}
	
}
