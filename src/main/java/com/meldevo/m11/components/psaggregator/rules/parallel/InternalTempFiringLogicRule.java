/*
 * Decides whether to report a system-wide internal temperature problem, using the per-unit flags
 * that InternalTempInputEventRule writes into theState. calculate counts the status-OK units whose
 * internal temperature is not OK and compares that count with the spare units beyond those the
 * load requires. When the count exceeds the spare units it raises the exceeded event, and
 * otherwise the in-range event. The last reported state kept in theState (1 in range, 2 exceeded)
 * makes each transition fire once: the opposite event is dispatched inactive first, then the new
 * one active, then the state is recorded.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Temperature;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InternalTempFiringLogicRule extends PSAggregatorRule implements IRule 
{
	private static final Logger logger = LogManager.getLogger(InternalTempFiringLogicRule.class);
    
    private static final ObjectId kInternalTempExceededOid = Temperature.MaxInternalTempExceeded.getObjectId();
    private static final ObjectId kInternalTempInRangeOid = Temperature.MaxInternalTempInRange.getObjectId();

    private static final String kInternalTempExceededMsg = "InternalTempExceeded";
    private static final String kInternalTempInRangeMsg = "InternalTempInRange";
    
    public InternalTempFiringLogicRule() 
    {
        super();
    }

    @Override
	public void calculate() {

        boolean[] status_ok = theState.getStatusOK();
        boolean[] int_temp_exceeded = AggregatorState.and( AggregatorState.not(theState.getInternalTempOK()) , status_ok);

        int units_required = theState.getUnitsRequiredForLoad();
        // If find_matches returns 5 status-OK units and 3 are required, spare_units is 2. A
        // negative result, such as 2 OK with 3 required, is clamped to 0, so then any overheating
        // OK unit exceeds it.
        int spare_units = AggregatorState.find_matches(status_ok, true) - units_required;
        if (spare_units < 0) spare_units = 0;
        logger.info("InternalTempFiringLogicRule.calculate(): Calculating " );
        // last reported internal temp state: 1 = in range, 2 = exceeded
        if ( AggregatorState.find_matches(int_temp_exceeded, true) > spare_units) {
            // Skipped when 2 is already recorded, so repeated calculations do not resend the
            // exceeded event. The inactive in-range event is sent only if 1 was reported, not from
            // the initial state.
            if ( theState.getLastReportedInternalTempState() != 2 ) {
                logger.info("InternalTempFiringLogicRule.calculate(): firing temp Exceeded event " );
                if  ( theState.getLastReportedInternalTempState() == 1)
                    theManager.dispatchEvent(new Event(kInternalTempInRangeOid, false));

                theManager.dispatchEvent(new DetailedEvent(kInternalTempExceededOid, true, new EventMessageFormatter(kInternalTempExceededMsg), false, Temperature.MaxInternalTempExceeded.getEventId()));
                theState.setLastReportedInternalTempState(2);
            }
        }
        else if ( AggregatorState.find_matches(int_temp_exceeded, true) <= spare_units) {
            if ( theState.getLastReportedInternalTempState() == 2 ) {
                logger.info("InternalTempFiringLogicRule.calculate(): firing temp OK event " );
                theManager.dispatchEvent(new Event(kInternalTempExceededOid, false));
                theManager.dispatchEvent(new DetailedEvent(kInternalTempInRangeOid, true,
                																					 new EventMessageFormatter(kInternalTempInRangeMsg), true, Temperature.MaxInternalTempInRange.getEventId()));
                theState.setLastReportedInternalTempState(1);
            }
        }
    }
}
