package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.components.psaggregator.RawFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Calculate rule determines if monitoring started state should be set
 */
public class MonitoringStartedFiringLogicRule extends PSAggregatorRule
										  implements IRule {

	private static final ObjectId kMonitoringStartedOid = Communication.MonitoringStarted.getObjectId();
	private static final Logger logger = LogManager.getLogger(MonitoringStartedFiringLogicRule.class);

	/**
	 * Constructor for rule that evaluates if monitoring has started
	 */
	public MonitoringStartedFiringLogicRule() {
		super();
	}
	
	/**
	 * This method is called periodically and fires an event
	 * if it's time to do so based on the evaluation of the
	 * state information.
	 */
	public void calculate() {

        // Fire MonitoringStarted event if monitoring has started on all PowerSources and it has not been reported yet
        if (AggregatorState.all(theState.getMonitoringStarted(),true) && !theState.getMonitoringStartedReportedState()) {
	        // The event fires only once all power sources report monitoring started, and the
	        // reported flag keeps it from firing again on later periodic calls.
	        logger.info("MonitoringStartedFiringLogicRule.calculate(): firing MonitoringStarted event ");

    		// The text is whatever the last unit's formatter produced; if it is still null,
    		// nothing is fired and the reported flag stays false, so a later call retries.
    		String msgText = theState.getMonitoringStartedText();
            if (msgText != null) {
                theManager.dispatchEvent(new DetailedEvent(
    			    kMonitoringStartedOid,
    			    true,
    			    new RawFormatter(msgText),
    			    true,
    			    Communication.MonitoringStarted.getEventId()));
	    		
                // The flag is set only after a dispatch, and nothing shown here ever resets it.
                theState.setMonitoringStartedReportedState(true);
	    	}
        }
	}

}
