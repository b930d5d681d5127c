package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureInRange;

/**
 * Fire an InternalTempExceeded event only if more than 1 power source is reporting that its
 * internal temperature is not OK
 */
public class InternalTempFiringLogicRule implements IRule {

	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;
	
	private static final ObjectId kInternalTempInRangeOid = InternalTemperatureInRange.kOid;
	private static final ObjectId kInternalTempExceededOid = InternalTemperatureExceeded.kOid;
	private static final String kInternalTempInRangeMsg = "InternalTempInRangeFlexEvent";
	private static final String kInternalTempExceededMsg = "InternalTempExceededFlexEvent";
	
	// last reported internal temperature state: 1 = in range, 2 = exceeded
	public void calculate() {
		// The OK flags are inverted so that true marks a source out of range, and the same
		// true-count used by the fan rule can be applied.
		boolean arr[] = theState.not(theState.getInternalTempOK());
		int numNotOK = theState.find_matches(arr, true);
		// More than one source must be out of range; one hot source in an n+1 set does not raise
		// the event.
		if (numNotOK > 1) {
			// if we haven't reported the exceeded temperature yet, report it now 
			if (theState.getLastReportedInternalTempState() != 2) {
				DEBUG.Trace("InternalTempFiringLogicRule.calculate(): firing InternalTempExceeded event ");
				// if we've previously reported that the temperature is in range
				if (theState.getLastReportedInternalTempState() == 1) {
					// first report that the temperature is no longer in range
			        theManager.dispatchEvent(new Event(kInternalTempInRangeOid, false));
				}
		        theManager.dispatchEvent(new Event(kInternalTempExceededOid, true,
		        		new EventMessageFormatter(kInternalTempExceededMsg)));
		        theState.setLastReportedInternalTempState(2);
			}
		} else {
			// no more than 1 power source reports an exceeded internal temperature
			// if we previously reported that it is exceeded, cancel that 
			if (theState.getLastReportedInternalTempState() != 1) {
				if (theState.getLastReportedInternalTempState() == 2) {
					DEBUG.Trace("InternalTempFiringLogicRule.calculate(): firing InternalTempInRange event ");
			        theManager.dispatchEvent(new Event(kInternalTempExceededOid, false));
			        theManager.dispatchEvent(new Event(kInternalTempInRangeOid, true,
			        		new EventMessageFormatter(kInternalTempInRangeMsg)));
				}
				theState.setLastReportedInternalTempState(1);
			}
		}		
	}

    public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager) {
        this.theManager = theManager;
    }
	public void setAggregatorState(AggregatorState theState) {
		this.theState = theState;
	}
}
