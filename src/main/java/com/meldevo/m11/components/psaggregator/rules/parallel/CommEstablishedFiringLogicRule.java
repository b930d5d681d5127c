/*
 * Fires the group-level communication-established event once every power source has reported, at
 * least one unit has UPS communication, and at least one reported unit has network communication.
 * It shares the last reported comm state (1 to 4) with the other comm rules: whichever lost state
 * was last active is deactivated, the established event is dispatched, and the state becomes 1,
 * which blocks refiring until another rule changes it. The ServiceManager given to the constructor
 * must be set, because calculate queries it to decide whether to reset the off-initiated flag on
 * some virtualized hosts.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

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

/**
 * CommEstablishedFiringLogic
 * fires the communicationEstablished event
 */
public class CommEstablishedFiringLogicRule extends PSAggregatorRule implements IRule {
    private static final String kCommEstablishedMsg = "CommunicationEstablishedFlexEvent";
    private static final ObjectId kCommEstablishedOid = Communication.CommunicationEstablished.getObjectId();
    private static final ObjectId kCommLostOid = Communication.CommunicationLost.getObjectId();
    private static final ObjectId kCommLostOnBatteryOid = Communication.CommunicationLostOnBattery.getObjectId();
    private static final ObjectId kNetCommLostOid = Communication.NetCommunicationLost.getObjectId();
    private static final Logger logger = LogManager.getLogger(CommEstablishedFiringLogicRule.class);

    /**
     * Constructor.
     *
     * @param services - ServiceManager
     */
    public CommEstablishedFiringLogicRule(ServiceManager services) {
        super();
        setServices(services);

    }//end constructor

    /**
     * The calculate method applies our fire logic
     */
    public void calculate() {
        // Per-unit AND of network comm and reported; for example, net comm [T,F] with reported
        // [T,T] gives [T,F], one match. The firing test below also needs a non-empty comm array,
        // at least one unit with UPS comm, every unit reported, and a stored state other than 1.
        boolean[] reported_and_net_comm = AggregatorState.and(theState.getNetCommEstablished(), theState.getPowerSourceReported());
        // reported comm state: 1 = established, 2 = lost, 3 = net comm lost, 4 = lost while on battery
        if (theState.getCommEstablished().length != 0 &&
            AggregatorState.find_matches(theState.getCommEstablished(), true) >= 1 &&
            AggregatorState.find_matches(reported_and_net_comm, true) >= 1 &&
            AggregatorState.all(theState.getPowerSourceReported(), true) &&
            (theState.getLastReportedCommState() != 1)) {
            logger.info("CommEstablishedFiringLogicRule.calculate(): firing CommEstablished event ");
            logger.info("CommEstablishedFiringLogicRule.calculate(): netComms:" +
                        AggregatorState.toString(theState.getNetCommEstablished()));
            logger.info("CommEstablishedFiringLogicRule.calculate(): monitoring:" +
                        AggregatorState.toString(theState.getMonitoringStarted()));
            logger.info("CommEstablishedFiringLogicRule.calculate(): reported:" +
                        AggregatorState.toString(theState.getPowerSourceReported()));
            // We will disable any previous state (eg Comm Lost) in the Fault list
            if (theState.getLastReportedCommState() == 2) {
                // Only one of the three lost states can be stored, so at most one deactivation is
                // dispatched; state 1 cannot occur here because the firing test excludes it.
                theManager.dispatchEvent(new Event(kCommLostOid, false));
            } else if (theState.getLastReportedCommState() == 3) {
                theManager.dispatchEvent(new Event(kNetCommLostOid, false));
            } else if (theState.getLastReportedCommState() == 4) {
                theManager.dispatchEvent(new Event(kCommLostOnBatteryOid, false));
            }

            // A failed data bus lookup is only logged, so the established event below is still
            // dispatched and the state still set to 1.
            try {
                // The flag reset is considered only for a managed host, or for the second
                // hypervisor type when advanced shutdown mode is off.
                if (services.getVirtualConfigurationManager().isManagedHost() || (services.getVirtualConfigurationManager().isNutanixAHV() && !services.getAdvancedSetupHelper().isAdvancedShutdownMode())) {
                    // The default shutdown index is read from the data bus for the output state
                    // object; null or any value that is not an Integer skips the reset.
                    Object defaultShutdownPriority = theManager.dataBusGet(ConfigurationKeys.DEFAULTSHUTDOWNINDEX, Output.OutputState.getObjectId());
                    if (null != defaultShutdownPriority && defaultShutdownPriority instanceof Integer) {
                        int priority = ((Integer)defaultShutdownPriority).intValue();
                        boolean isPcnsRunsOnVMA = false;
                        // The install-location query runs only when this host-type check holds; on
                        // other hosts the flag stays false, so an index of 1 alone triggers the
                        // reset.
                        if (services.getVirtualConfigurationManager().isESXi()) {
                            isPcnsRunsOnVMA = services.getVirtualConfigurationManager().isPCNSInstalledOnVMA();
                        }

                        // when PCNS does not run on vMA and the default shutdown index is 1,
                        // reset the flag marking the off request as initiated by PCNS.
                        if (!isPcnsRunsOnVMA && priority == 1) {
                            theState.setOffInitiatedbyPCNS(false);
                        }

                    }
                }
            } catch (InvalidObjectIdException e) {
                logger.error(e);
            }
            // Dispatched after the deactivation above, so the fault list drops the old state
            // before the new one is added.
            theManager.dispatchEvent(new DetailedEvent(kCommEstablishedOid, true,
                                                       new EventMessageFormatter(kCommEstablishedMsg), true,
                                                       Communication.CommunicationEstablished.getEventId()));
            theState.setLastReportedCommState(1);
        }
    }//end calculate

}//end CommEstablishedFiringLogicRule.java
