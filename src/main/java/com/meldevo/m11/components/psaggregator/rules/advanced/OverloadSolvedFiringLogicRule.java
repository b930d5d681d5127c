/*
 * Fires the group-level OverloadSolved event once the number of overloaded UPSs falls to the
 * redundancy level or below, but only after an Overload was reported. It is the counterpart of
 * OverloadFiringLogicRule. Both read the same per-UPS overload flags and hand off through
 * lastReportedOverloadState, which this rule moves from 2 to 1.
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
 * This class takes care of creating an OverloadSolved Event from multiple OverloadSolved inputs 
 * from the underlying UPSs
 * The event is a "First dispatch" event.
*/
public class OverloadSolvedFiringLogicRule extends PSAggregatorRule implements IRule {

	private static final Logger logger = LogManager.getLogger(OverloadSolvedFiringLogicRule.class);
	
	private static final ObjectId kOverloadOid = UtilityLineStatus.Overload.getObjectId();
	private static final ObjectId kOverloadSolvedOid = UtilityLineStatus.OverloadSolved.getObjectId();
	private static final String kOverloadSolvedMsg    = "OverloadSolvedFlexEvent";
	
 
    /* (non-Javadoc)
     * @see com.meldevo.m11.components.psaggregator.IRule#calculate()
     */
    public void calculate() 
    {
            
        boolean[] overload = theState.getOverload();

        // Example: with a redundancy count of 1, going from 2 overloaded UPSs to 1 gives 1 <= 1
        // and fires. Requiring state 2 stops it firing when no Overload is outstanding, or twice
        // in a row.
        if ((AggregatorState.find_matches( overload, true ) <= theState.getTotalRedundantUps()) 
        		     && (theState.getLastReportedOverloadState() == 2))
        {
            logger.info("OverloadSolvedFiringLogicRule.calculate(): firing " + "OverloadSolved" +" event ");

            // The outstanding Overload event is withdrawn first, then OverloadSolved is fired as
            // active.
            AdvancedGroupEvent eo =  new AdvancedGroupEvent(kOverloadOid, false, theState.getAggregatorIdx(),
    	                            theState.getAdvancedGroupName());
    	    theManager.dispatchEvent(eo);
        	EventMessageFormatter formatter =  new EventMessageFormatter(kOverloadSolvedMsg);

        	AdvancedGroupEvent e =  new AdvancedGroupEvent(kOverloadSolvedOid, 
		                            true, formatter,
		                            theState.getAggregatorIdx(),
		                            theState.getAdvancedGroupName(), 
		                            true,
		                            UtilityLineStatus.OverloadSolved.getEventId());
        	theManager.dispatchEvent(e);
            // State 1 stops this rule repeating and tells OverloadFiringLogicRule to withdraw this
            // OverloadSolved if overload returns.
            theState.setLastReportedOverloadState(1);
        }
    }
}
