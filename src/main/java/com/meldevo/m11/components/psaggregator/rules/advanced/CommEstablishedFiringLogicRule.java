package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.powersource.Output;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The CommEstablishedFiringLogicRule class, extends PSAggregatorRule and
 * implements IRule. Its purpose is to determine what events to fire
 * based on what is currently in the PSAggregatorState.
 */
public class CommEstablishedFiringLogicRule extends PSAggregatorRule implements
		IRule {
	/**
	 * Raises the group's CommunicationEstablished event. It first clears whichever loss event
	 * (lost, net lost, or lost while on battery) was last reported.
	 */
	private static final String kCommEstablishedMsg = "CommunicationEstablishedFlexEvent";
	private static final ObjectId kCommEstablishedOid = Communication.CommunicationEstablished.getObjectId();
	private static final ObjectId kCommLostOid = Communication.CommunicationLost.getObjectId();
	private static final ObjectId kCommLostWhileOnBatteryOid = Communication.CommunicationLostOnBattery.getObjectId();
	private static final ObjectId kNetCommLostOid = Communication.NetCommunicationLost.getObjectId();
	private static final Logger logger = LogManager.getLogger(CommEstablishedFiringLogicRule.class);

	public CommEstablishedFiringLogicRule(ServiceManager service) {
		setServices(service);
	}
	/**
	 * calculate fires the appropriate events based on the communication
	 * established state. Whenever communication established state changes from
	 * state other than comm established to comm established, comm established events are sent out
	 * corresponding state lost events are also sent out 
	 * The last reported communication state is saved.  The last reported communication 
	 * state is set according to the new state. 
	 */
	@Override
	public void calculate() {
		// last reported comm state: 1 = established, 2 = lost, 3 = net comm lost, 4 = lost while on battery
		if (isEventOccur()) {
			logger.info("CommEstablishedFiringLogicRule.calculate(): firing CommEstablished event ");
			// Only the one previously reported loss event is cleared. From state 0 (nothing
			// reported), nothing is cleared.
			if (theState.getLastReportedCommState() == 2){
				theManager.dispatchEvent(new AdvancedGroupEvent(kCommLostOid, false,
							theState.getAggregatorIdx(),
							theState.getAdvancedGroupName()));
			}else if(theState.getLastReportedCommState() == 4){
				theManager.dispatchEvent(new AdvancedGroupEvent(kCommLostWhileOnBatteryOid, false,
						theState.getAggregatorIdx(),
						theState.getAdvancedGroupName()));
			}else if(theState.getLastReportedCommState() == 3){
				theManager.dispatchEvent(new AdvancedGroupEvent(kNetCommLostOid, false,
						theState.getAggregatorIdx(),
						theState.getAdvancedGroupName())); 
			}
		    
			try {
			// On managed or AHV hosts outside advanced shutdown mode, the PCNS-initiated-off flag
			// is reset when the output state reads 1. On ESXi with PCNS on the vMA, the flag is
			// left as it is.
			if ((services.getVirtualConfigurationManager().isManagedHost() || services.getVirtualConfigurationManager().isNutanixAHV()) && !services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
				Object obj = theManager.dataBusGet(ConfigurationKeys.DEFAULTSHUTDOWNINDEX,
						Output.OutputState.getObjectId());
				// The instanceof test also rejects null, so a missing or non-Integer data bus
				// value skips the reset.
				if (obj != null && obj instanceof Integer) {
					int outputState = ((Integer) obj).intValue();
					boolean PCNSOnVMSupport=false;
					if (services.getVirtualConfigurationManager().isESXi()) {
						PCNSOnVMSupport = services.getVirtualConfigurationManager().isPCNSInstalledOnVMA();
					}
					if (!PCNSOnVMSupport&& (outputState == 1)) {
						theState.setOffInitiatedbyPCNS(false);
					}
				}
			}} catch (InvalidObjectIdException e) {
				logger.error(e);
			}
		    theManager.dispatchEvent(new AdvancedGroupEvent(kCommEstablishedOid,true, 
								new EventMessageFormatter(kCommEstablishedMsg), theState.getAggregatorIdx(),
								theState.getAdvancedGroupName(), true, Communication.CommunicationEstablished.getEventId())); 
		    // Setting state 1 makes isEventOccur return false until a loss rule changes the state.
		    theState.setLastReportedCommState( 1 );
			}  
	}
	
	/**
	 * Checks whether a CommunicationEstablished event has to be generated:
	 * either no state was reported yet and all UPSs report communication
	 * established, network communication established and have reported, or
	 * a state other than comm established was reported and at least the
	 * number of UPSs required for the load (one more if shutdown on
	 * redundancy lost is enabled) report all three.
	 * @return TRUE if one of the above conditions is TRUE
	 * false otherwise
	 */
	private boolean isEventOccur() {
		int upsRequired;
		boolean result = false;
		logger.info("isEventOccur  CommEstablished length:"+theState.getCommEstablished().length);
		// With an empty aggregation there is nothing to judge. Without this check, all() on empty
		// arrays could be true and report established.
		if(theState.getCommEstablished().length==0)
			return false;
		// The threshold includes one spare unit when shutdown on redundancy lost is enabled. For
		// example, with a load needing 2 units, 3 must report.
		if(services.getAdvancedSetupHelper().isShutdownOnRedundancyLostEnabled(theState.getAggregatorIdx())) {
			upsRequired = theState.getUnitsRequiredForLoad() + 1;
		}else {
			upsRequired = theState.getUnitsRequiredForLoad();
		}
		// 0 = no state reported yet, 1 = comm established
		if (theState.getLastReportedCommState() == 0 && 
				  AggregatorState.all(theState.getCommEstablished(), true) && AggregatorState.all(theState.getNetCommEstablished(), true) &&
				                AggregatorState.all(theState.getPowerSourceReported(), true))
	 		result = true;
		else if((theState.getLastReportedCommState() != 0) && 
			       (theState.getLastReportedCommState() != 1) &&
			       (AggregatorState.find_matches(theState.getCommEstablished(), true) >= upsRequired) &&
	                       (AggregatorState.find_matches(theState.getNetCommEstablished(), true) >= upsRequired) && 
	                       (AggregatorState.find_matches(theState.getPowerSourceReported(), true) >= upsRequired)){
			result = true;
			logger.info(" true: "+theState.getTotalRedundantUps()+", "+AggregatorState.find_matches(theState.getCommEstablished(), true) + ", "
                                                + AggregatorState.find_matches(theState.getNetCommEstablished(), true) + ", "
                                                + AggregatorState.find_matches(theState.getPowerSourceReported(), true));
		}
		return result;
	}
}
