/*
 * Fires the group-level Overload event when more UPSs report overload than the group's redundancy
 * allows. It reads the per-UPS overload flags that OverloadInputEventRule keeps in the shared
 * state. It uses lastReportedOverloadState to fire only once: 2 marks Overload as reported. A
 * value of 1, set by OverloadSolvedFiringLogicRule, makes this rule first withdraw that
 * OverloadSolved event.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/***
 * This class takes care of creating an Overload Event from multiple Overload inputs 
 * from the underlying UPSs
 * The event is a "First dispatch" event
*/
public class OverloadFiringLogicRule extends PSAggregatorRule implements IRule {

	private static final ObjectId kOverloadOid = UtilityLineStatus.Overload.getObjectId();
	private static final ObjectId kOverloadSolvedOid = UtilityLineStatus.OverloadSolved.getObjectId();
	private static final String kOverloadMsg     =  "OverloadFlexEvent";

	private static final Logger logger = LogManager.getLogger(OverloadFiringLogicRule.class);
	    
 
    /* (non-Javadoc)
     * @see com.meldevo.m11.components.psaggregator.IRule#calculate()
     */
    public void calculate() 
    {
            
        boolean[] overload = theState.getOverload();

		// Example: with a redundancy count of 1 and find_matches returning 2, 2 > 1 and the rule
		// fires; with a count of 1 nothing fires. The state check stops it firing again while the
		// state is already 2.
		if ((AggregatorState.find_matches( overload, true ) > theState.getTotalRedundantUps()) 
        		    && (theState.getLastReportedOverloadState() != 2)){

            logger.info("OverloadFiringLogicRule.calculate(): firing " + "Overload" +" event ");

            // A previously reported OverloadSolved is dispatched as inactive, withdrawing it
            // before the new Overload is reported.
            if (theState.getLastReportedOverloadState() == 1) {
            	AdvancedGroupEvent e =  new AdvancedGroupEvent(kOverloadSolvedOid, 
		                            false,
		                            theState.getAggregatorIdx(),
		                            theState.getAdvancedGroupName());
            	theManager.dispatchEvent(e);
            }

        	EventMessageFormatter formatter =  new EventMessageFormatter(kOverloadMsg);

        	AdvancedGroupEvent e =  new AdvancedGroupEvent(kOverloadOid, 
	                            true, formatter,
	                            theState.getAggregatorIdx(),
	                            theState.getAdvancedGroupName(), 
	                            false,
	                            UtilityLineStatus.Overload.getEventId());
        	theManager.dispatchEvent(e);
            // Recording 2 blocks this rule on later calls and is the state
            // OverloadSolvedFiringLogicRule waits for.
            theState.setLastReportedOverloadState(2);
        }
        
    }
    
}
