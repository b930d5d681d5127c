/*
 * Decides when the power sources, taken together, count as communicating again, and then reports
 * it. calculate asks isEventOccur, which reads the per-source flags and the last reported comm
 * state held in the shared theState. If isEventOccur agrees, calculate withdraws whichever
 * lost-type event was last active, may clear the off-initiated-by-PCNS flag, dispatches an active
 * CommunicationEstablished event and records state 1. Because state 1 is recorded, later calls do
 * not fire again until the state is changed. The services used in calculate come from the
 * ServiceManager passed to the constructor.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.powersource.Output;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommEstablishedFiringLogicRule extends PSAggregatorRule implements IRule {

	private static final String kCommEstablishedMsg = "CommunicationEstablishedFlexEvent";
	private static final ObjectId kCommEstablishedOid = Communication.CommunicationEstablished.getObjectId();
	private static final ObjectId kCommLostOid = Communication.CommunicationLost.getObjectId();
	private static final ObjectId kCommLostWhileOnBatteryOid = Communication.CommunicationLostOnBattery.getObjectId();
	private static final ObjectId kNetCommLostOid = Communication.NetCommunicationLost.getObjectId();
	private static final Logger logger = LogManager.getLogger(CommEstablishedFiringLogicRule.class);
	
	/**
	 * Stores the ServiceManager that calculate queries for virtual configuration and shutdown
	 * mode, so it must be supplied before calculate runs.
	 */
	public CommEstablishedFiringLogicRule(ServiceManager sManager){
		super();
		setServices(sManager);
	}

	public void calculate() {
		if( isEventOccur() ) {
			logger.info("CommEstablishedFiringLogicRule.calculate(): firing CommEstablished event ");
			
			// Last reported comm state: 2 = comm lost, 4 = comm lost on battery, 3 = network comm lost
			if(theState.getLastReportedCommState() == 2) {
				// The previous event is dispatched inactive before the established one goes
				// active. A last state of 0 or 1 matches no branch, so nothing is withdrawn.
				theManager.dispatchEvent(new Event(kCommLostOid, false));
			}else if(theState.getLastReportedCommState() == 4) {
				theManager.dispatchEvent(new Event(kCommLostWhileOnBatteryOid, false));
			} else if(theState.getLastReportedCommState() == 3) {
				theManager.dispatchEvent(new Event(kNetCommLostOid, false));
			}
			
			try {
				// The shutdown index is checked only when isManagedHost is true, or when
				// isNutanixAHV is true and advanced shutdown mode is off. Otherwise the
				// off-initiated flag is left as it is.
				if (services.getVirtualConfigurationManager().isManagedHost()||
					(services.getVirtualConfigurationManager().isNutanixAHV() && !services.getAdvancedSetupHelper().isAdvancedShutdownMode())){
					Object obj = theManager.dataBusGet(ConfigurationKeys.DEFAULTSHUTDOWNINDEX, Output.OutputState.getObjectId());
					if(obj == null || !(obj instanceof Integer)){
						// 	If Default shutdown index is unavailable, leave the value of PSAggregator.theState.isOffInitiatedbyPcns unchanged.
					}else{
						int defaultShutdownIndex = (int)obj;
						// Reset the off-initiated-by-PCNS flag when the default shutdown index is 1,
						// unless PCNS is installed on vMA of an ESXi host.
						boolean isPCNSinstalledOnVMA = false;
						// isPCNSInstalledOnVMA is consulted only when isESXi is true, so on any
						// other host the flag is reset whenever the index is 1.
						if(services.getVirtualConfigurationManager().isESXi()){
							isPCNSinstalledOnVMA = services.getVirtualConfigurationManager().isPCNSInstalledOnVMA();	
						}
						if(!isPCNSinstalledOnVMA && defaultShutdownIndex == 1){
							theState.setOffInitiatedbyPCNS(false);
						}
					}
				}
			} catch (InvalidObjectIdException e) {
    			// An invalid object id skips the flag reset, but the established event below is
    			// still dispatched.
    			logger.error(e);
			}
			
			theManager.dispatchEvent(new DetailedEvent(kCommEstablishedOid, true, 
					new EventMessageFormatter(kCommEstablishedMsg), true, 
					Communication.CommunicationEstablished.getEventId()));
			// Recording 1 makes isEventOccur return false on the next pass, so the event fires
			// once per transition.
			theState.setLastReportedCommState(1);
		}
	}
	
	private boolean isEventOccur(){
		boolean isNextStateValueTrue = false;
		// Threshold used after a loss: 2 when more than two sources are tracked, else 1. With two
		// sources it is 1, so both must be communicating (count > 1). With four sources it is 2,
		// so three must be.
		final int powerSourcesCount = (theState.getCommEstablished().length > 2) ? 2 : 1;
		logger.info("isEventOccur  CommEstablished length:" + theState.getCommEstablished().length);
		// With no sources tracked, nothing is reported.
		if(theState.getCommEstablished().length == 0){
			isNextStateValueTrue = false;
		}else if(theState.getLastReportedCommState() == 0){
			// From the initial state 0, every source must be communicating on both flags and must
			// have reported before the first established event.
			if(AggregatorState.all(theState.getCommEstablished(), true) && 
			AggregatorState.all(theState.getNetCommEstablished(),true) && 
			AggregatorState.all(theState.getPowerSourceReported(), true)){
				isNextStateValueTrue = true;
			}
		}else if(theState.getLastReportedCommState() != 0 && theState.getLastReportedCommState() != 1){			
			// This threshold test applies to states 2, 3, 4 or any value other than 0 and 1. The
			// reported count only needs to reach the threshold, not exceed it. A last state of 1
			// never fires.
			if(AggregatorState.find_matches(theState.getCommEstablished(), true)>powerSourcesCount && 
			AggregatorState.find_matches(theState.getNetCommEstablished(),true) > powerSourcesCount &&
			AggregatorState.find_matches(theState.getPowerSourceReported(), true)>=powerSourcesCount){				
					isNextStateValueTrue = true;
					logger.info(" true: "+ powerSourcesCount + 
							", " + AggregatorState.find_matches(theState.getCommEstablished(), true)+ 
							", " + AggregatorState.find_matches(theState.getNetCommEstablished(),true) +
							", " + AggregatorState.find_matches(theState.getPowerSourceReported(), true));	
			}
		}		
		return isNextStateValueTrue;
	}

	
}
