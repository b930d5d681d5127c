package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Redundancy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * This class calculates the aggregated 'Parallel Redundancy Lost' status and dispatches
 * the ParallelRedundancyLost or ParallelRedundancyRegained event depending on that status.
 * 1)	Calculate UPS[status_ok] = ( UPS[comm_established] && UPS[net_comm_established] && UPS[reported] && !UPS[turned_off] )
 * 2)	Calculate spare_units = find_matches(status_ok,true) - unitsRequiredForLoad (at least 0)
 * 3)	Calculate num_lost_parallel_redundancy = find_matches(status_ok AND parallelRedundancyLost, true)
 * 4)	If ( num_lost_parallel_redundancy > spare_units ) and lost was not yet reported
 * 4.1)			Dispatch ParallelRedundancyLost event and remember it as reported (1)
 * 5)	Otherwise, if regained was not yet reported
 * 5.1)			If lost was reported, clear it and dispatch ParallelRedundancyRegained event
 * 5.2)			Remember regained as reported (2)
 */
public class ParallelRedundancyLostFiringLogicRule extends PSAggregatorRule implements IRule {
  /**
   * Firing rule for the aggregated parallel redundancy state. The last reported state is 1 after
   * Lost was fired and 2 after Regained was recorded. Any other value means nothing has been
   * reported yet.
   */
  private static final ObjectId kParallelRedundancyLostOid = Redundancy.ParallelRedundancyLost.getObjectId();
  private static final String kParallelRedundancyLostMsg = "ParallelRedundancyLostFlexEvent";
  private static final ObjectId kParallelRedundancyRegainedOid = Redundancy.ParallelRedundancyRegained.getObjectId();
  private static final String kParallelRedundancyRegainedMsg = "ParallelRedundancyRegainedFlexEvent";
  private static final Logger logger = LogManager.getLogger(ParallelRedundancyLostFiringLogicRule.class);  

  @Override
  public void calculate() {

    boolean[] con_est = theState.getCommEstablished();
    boolean[] net_con_est_and_rep = AggregatorState.and(theState.getNetCommEstablished(), theState.getPowerSourceReported());
    boolean[] turned_off = theState.getPowerSourceOff();
    boolean[] status_ok = AggregatorState.and(con_est, AggregatorState.and(net_con_est_and_rep,AggregatorState.not(turned_off)));
    int unitsRequiredForLoad = theState.getUnitsRequiredForLoad(); 
    // Example: 4 units with status_ok and 3 required for load gives 1 spare. A count below zero is
    // clamped to 0, so any loss fires once no spare exists.
    int spareUnits = AggregatorState.find_matches(status_ok, true)-unitsRequiredForLoad ;
    if (spareUnits < 0) spareUnits = 0; 
    logger.info("ParallelRedundancyLostFiringLogicRule.calculate(): com_est:" + AggregatorState.toString(con_est));
    logger.info("ParallelRedundancyLostFiringLogicRule.calculate(): net_com_est:" + AggregatorState.toString(net_con_est_and_rep));
    logger.info("ParallelRedundancyLostFiringLogicRule.calculate(): turnedOff:" + AggregatorState.toString(turned_off));
    logger.info("ParallelRedundancyLostFiringLogicRule.calculate(): status_ok:" + AggregatorState.toString(status_ok));
    // Units without status_ok are left out, so a unit that is off or out of contact cannot count
    // as having lost redundancy.
    boolean[] redundancyLost = AggregatorState.and(theState.getParallelRedundancyLost(), status_ok);
    logger.debug("Number Lost Redundancy:"+AggregatorState.find_matches(redundancyLost, true));
    // Strictly greater: with 1 spare, one unit losing redundancy is tolerated and two fire Lost.
    if (AggregatorState.find_matches(redundancyLost, true) > spareUnits) {
//      The following conditional logic determines whether a ParallelRedundancyLost event should be dispatched.
//      If the last_reported_redundancy state is not equal to lost (1), then we should dispatch a
//      Parallel Redundancy Lost event.
//
			if (theState.getLastReportedParallelRedundancyState() != 1) {
				logger.info("ParallelRedundancyLostFiringLogicRule.calculate(): firing ParallelRedundancyLost event ");
      // The previously raised Regained event is cleared first so that Lost and Regained are never
      // both active.
      if (theState.getLastReportedParallelRedundancyState() == 2) {
        // Parallel redundancy was previously regained, so clear the parallel redundancy regained flag & event first
        theManager.dispatchEvent(new Event(kParallelRedundancyRegainedOid,false) );          
      }

      theManager.dispatchEvent( 
					new DetailedEvent(kParallelRedundancyLostOid,true, new EventMessageFormatter(kParallelRedundancyLostMsg),false,
						Redundancy.ParallelRedundancyLost.getEventId()));  
      // Recording 1 stops Lost from being dispatched again on every later calculate() while the
      // condition holds.
      theState.setLastReportedParallelRedundancyState(1);
			}
    } else {
      if (theState.getLastReportedParallelRedundancyState() != 2) {
        // On the first healthy pass, from state 0, no Regained event is dispatched; the state only
        // moves to 2. This means Regained is announced only after an earlier Lost.
        if (theState.getLastReportedParallelRedundancyState() == 1) {
          // Parallel redundancy was previously lost, so clear the parallel redundancy lost flag & event first
          logger.info("ParallelRedundancyLostFiringLogicRule.calculate(): firing ParallelRedundancyRegained event ");
          theManager.dispatchEvent(new Event(kParallelRedundancyLostOid,false) );          
          theManager.dispatchEvent( 
              new DetailedEvent(kParallelRedundancyRegainedOid,true, new EventMessageFormatter(kParallelRedundancyRegainedMsg),true,
                  Redundancy.ParallelRedundancyRegained.getEventId()));  
        }
        theState.setLastReportedParallelRedundancyState(2);
      }
    }
  }
}
