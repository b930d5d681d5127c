package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fires the group-level bypass events from the per-UPS bypass flags. The last reported state
 * stored in the aggregator (1 = failed, 2 = ok, anything else = nothing reported yet) keeps each
 * event from being fired twice in a row.
 */
public class BypassSwitchFiringLogicRule extends PSAggregatorRule implements IRule {
	private static final String kBypassSwitchFailedMsg = "BypassContactorFailedFlexEvent";
	private static final ObjectId kBypassSwitchFailedOid = Bypass.BypassContactorFailed.getObjectId();
	private static final String kBypassSwitchOkMsg = "BypassContactorOkFlexEvent";
	private static final ObjectId kBypassSwitchOkOid = Bypass.BypassContactorOk.getObjectId();
	private static final Logger logger = LogManager.getLogger(BypassSwitchFiringLogicRule.class);

	/**
	 * calculate fires the appropriate events based on the bypass switch
	 * state. Whenever bypass switch state changes from bypass switch ok to
	 * bypass switch failed, bypass switch ok event and bypass switch failed
	 * events are sent. Similarly, whenever the bypass switch state changes from
	 * bypass switch failed to bypass switch ok, bypass switch failed event and
	 * bypass switch ok events are sent out. The last reported bypass switch state
	 * is saved.  The last reported bypass switch state is set according to the 
	 * new state. 
	 */
	@Override
	public void calculate() {
		// last reported bypass switch state: 1 = failed, 2 = ok
		if (AggregatorState.find_matches(theState.getBypassSwitchFailed(), true) > theState
				.getTotalRedundantUps()) {
			// The failed event fires only on a transition. Repeated calculate calls while the
			// state is already 1 dispatch nothing.
			if (theState.getLastReportedBypassSwitchState() != 1){
				logger.info("BypassSwitchFiringLogicRule.calculate(): firing BypassSwitchFailed event ");
				// The ok event is cleared only if it was reported earlier. From the initial state,
				// only the failed event is raised.
				if(theState.getLastReportedBypassSwitchState() == 2) {
					theManager.dispatchEvent(new AdvancedGroupEvent(kBypassSwitchOkOid, false,
						theState.getAggregatorIdx(),
						theState.getAdvancedGroupName()));
				}
				theManager.dispatchEvent(new AdvancedGroupEvent(kBypassSwitchFailedOid,true, 
						new EventMessageFormatter(kBypassSwitchFailedMsg), theState.getAggregatorIdx(),
						theState.getAdvancedGroupName(), false, Bypass.BypassContactorFailed.getEventId())); 
				// This is recorded after dispatching, so a later call sees the failed state and
				// stays silent.
				theState.setLastReportedBypassSwitchState( 1 );
			}
		}else {
			// With no earlier report, the state moves to 2 without firing anything. Startup with
			// all switches healthy therefore raises no ok event.
			if (theState.getLastReportedBypassSwitchState() != 2){
				if(theState.getLastReportedBypassSwitchState() == 1) {
					logger.info("BypassSwitchFiringLogicRule.calculate(): firing BypassSwitchOk event ");
					theManager.dispatchEvent(new AdvancedGroupEvent(kBypassSwitchFailedOid, false,
							theState.getAggregatorIdx(),
							theState.getAdvancedGroupName()));
					// The ok event is raised only when it follows a reported failure, after the
					// failed event has been cleared. The two events are never active together.
					theManager.dispatchEvent(new AdvancedGroupEvent(kBypassSwitchOkOid,true, 
								new EventMessageFormatter(kBypassSwitchOkMsg), theState.getAggregatorIdx(),
								theState.getAdvancedGroupName(), true, Bypass.BypassContactorOk.getEventId())); 
				}
				theState.setLastReportedBypassSwitchState( 2 );
			}
		}
	}
}
