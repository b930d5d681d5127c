package com.meldevo.m11.components.psaggregator.rules.parallel;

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

/**
 * If network communication is lost, fire appropriate events.
 */
public class NetCommLostFiringLogicRule extends PSAggregatorRule
										  implements IRule {

	private static final String kNetCommLostMsg = "NetworkCommunicationLostFlexEvent";
	private static final ObjectId kNetCommLostOid = Communication.NetCommunicationLost.getObjectId();
	private static final ObjectId kCommLostOid = Communication.CommunicationLost.getObjectId();
	private static final ObjectId kCommEstablishedOid = Communication.CommunicationEstablished.getObjectId();
	private static final Logger logger = LogManager.getLogger(NetCommLostFiringLogicRule.class);
	
	/**
	 * Constructor for rule that evaluates network communication state
	 */
	public NetCommLostFiringLogicRule() {
		super();
	}

	/**
	 * This method is called periodically and fires an event
	 * if it's time to do so based on the evaluation of the
	 * state information.
	 */
	public void calculate() {
					
		int num_total = theState.getCommEstablished().length;
		boolean[] net_and_comm_failure =  theState.getNetCommEstablished();


		// The event fires only when no unit has network communication; states 3 and 4 block firing
		// again, so it fires once until some other rule moves the state away.
		if (AggregatorState.find_matches(net_and_comm_failure, false) >= num_total && (theState.getLastReportedCommState() != 3) && (theState.getLastReportedCommState() != 4) ) {
		
		        logger.info("NetCommLostFiringLogicRule.calculate(): firing NetCommLost event ");
		        logger.info("NetCommLostFiringLogicRule.calculate(): total:" + num_total);
		        logger.info("NetCommLostFiringLogicRule.calculate(): netComms:"+ AggregatorState.toString(theState.getNetCommEstablished()));
                
                // The state may hold 1 for CommunicationEstablished or 2 for CommunicationLost;
                // that active event is cleared first so that only one communication event stays
                // active.
                if (theState.getLastReportedCommState() == 1) { // Communication Established was fired for this state, clear it before fire "NetworkCommunicationLost" event.
			 		theManager.dispatchEvent(new Event(kCommEstablishedOid, false));
		        } else if (theState.getLastReportedCommState() == 2) { // Communication Lost was fired for this state, clear it before fire "NetworkCommunicationLost" event.
			 		theManager.dispatchEvent(new Event(kCommLostOid, false));
		        }
  		 		theManager.dispatchEvent(new DetailedEvent(
  		 		    kNetCommLostOid,
      			    true,
    			    new EventMessageFormatter(kNetCommLostMsg),
    			    false,
    			    Communication.NetCommunicationLost.getEventId()));
    			// State 3 marks NetCommLost as reported and stops the next periodic call from
    			// firing it again.
    			theState.setLastReportedCommState(3);
		 	
		} 
	}

}
