package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.psaggregator.AdvancedGroupFormatter;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupOutletEvent;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.powersource.OperatingStatus;
import com.meldevo.pcns.ServiceManager;

import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdvancedGroupOutletTurnOffInitiatedRule implements IEventRule {
	
	private static final Logger logger = LogManager.getLogger(AdvancedGroupOutletTurnOffInitiatedRule.class);
	
	/*
	 * Message to be displayed for SOG Flex Event TurnOffInitiated events
	 */
	private static final String kSOGTurnOffInitiatedMsg = "SOGTurnOffInitiatedFlexEvent";

	protected IDataSource theDataSource;
	protected FlexEventGenerator theFlexEventGenerator;
	private PowerSourceComponent thePowerSourceComponent;
	/**
	 * Per outlet: true while a turn-off-initiated event is active, false after it was cleared, no
	 * entry if none was ever sent.
	 */
	private Map<Integer, Boolean> theOutletTurnOffSentMap = new HashMap<>();
	private ServiceManager services;
	
	public AdvancedGroupOutletTurnOffInitiatedRule(PowerSourceComponent aPowerSourceComponent, IDataSource aDataSource,
			FlexEventGenerator aFlexEventGenerator,@NonNull ServiceManager sm) {
		// Repeats the null check that the annotation asks for, so a null manager fails here and
		// not on the first execute.
		if (sm==null) {
			throw new IllegalArgumentException("sm is marked non-null but is null");
		}

		this.services=sm;
		this.theDataSource = aDataSource;
		this.theFlexEventGenerator = aFlexEventGenerator;
		this.thePowerSourceComponent = aPowerSourceComponent;
	}

	@Override
	public void execute() {
		try {
			logger.trace("execute()");

			// raise the SOG Turn off initiated event only if managed host support
			// and advanced shutdown mode are enabled
			if (!services.getAdvancedSetupHelper().isAdvancedShutdownMode()
					|| !services.getVirtualConfigurationManager().isManagedHostOrNutanixAHV()) {
				logger.trace("not advanced shutdown mode with virtualization support enabled");
				return;
			}

			// if the UPS is unaware of outlets then do nothing

			GetResult isUPSOutletAware = theDataSource.get(OperatingStatus.IsUPSOutletAware.getObjectId());

			// The rule returns when this value is true, and goes on only when it is false.
			if ((Boolean) isUPSOutletAware.getValue()) {
				// not an outlet aware UPS
				logger.trace("non-outlet aware UPS");
				return;
			}
			
			GetResult turnOffPendingResult = theDataSource.get(OperatingStatus.OutletTurnOffPendingForMultipleOutlets.getObjectId());
			Map<Integer, Boolean> outletTurnOffPendingMap = new HashMap<Integer, Boolean>();
			// A null or non-Map value throws here and is logged by the general catch below, so the
			// whole pass is skipped.
			outletTurnOffPendingMap.putAll((Map<Integer, Boolean>) turnOffPendingResult.getValue());
			
			GetResult outletNameResult = theDataSource.get(OperatingStatus.OutletNameForMultipleOutlets.getObjectId());
			Map<Integer, String> outletNameMap = new HashMap<Integer, String>();
			outletNameMap.putAll((Map<Integer, String>) outletNameResult.getValue());
			
			GetResult outletStateResult = theDataSource.get(OperatingStatus.OutletStateForMultipleOutlets.getObjectId());
			Map<Integer, Integer> outletStateMap = new HashMap<Integer, Integer>();
			outletStateMap.putAll((Map<Integer, Integer>) outletStateResult.getValue());
			
			logger.trace("Handle Outlets Turn Off");
			Boolean outletTurnOfInitiated;
			AdvancedGroupOutletEvent outletPowerOffEvent;
			// Only outlets in the pending map are visited; outlets missing from it never get a
			// raise or a clear.
			for (Integer outlet : outletTurnOffPendingMap.keySet()) {
				outletTurnOfInitiated = outletTurnOffPendingMap.get(outlet);
				logger.trace("Consider Outlet:"+outlet+" turningOff:"+outletTurnOfInitiated);
				// A null pending flag throws on unboxing and ends the pass for the remaining
				// outlets too.
				if (outletTurnOfInitiated) {
					// Turn Off initiated for this outlet
					// Handle only if the Turn Off event is not yet sent
					if (null ==theOutletTurnOffSentMap.get(outlet) || !theOutletTurnOffSentMap.get(outlet)) {
						// raise msg for Turn Off initiated for this outlet
						outletPowerOffEvent = new AdvancedGroupOutletEvent(
								ShutdownEvents.UPSOutletTurnOffInitiated.getObjectId(),
								true,
								new AdvancedGroupFormatter(kSOGTurnOffInitiatedMsg, outletNameMap.get(outlet)),
								thePowerSourceComponent.getAdvancedUpsSetupIndex(),
								thePowerSourceComponent.getAdvancedUpsSetupName(), outlet, outletNameMap.get(outlet),
								false, ShutdownEvents.UPSOutletTurnOffInitiated.getEventId());
						theFlexEventGenerator.postEvent(outletPowerOffEvent);

						// register the event, so that do not notify multiple times for the same event.
						theOutletTurnOffSentMap.put(outlet, true);
					}
				} else {
					// Turn Off is no longer pending

					// Handle if the outlet is on and a Turn Off event was sent
					if (outletStateMap.get(outlet).equals(1) && null != theOutletTurnOffSentMap.get(outlet)
							&& theOutletTurnOffSentMap.get(outlet)) {
						// clear the Turn Off initiated event for this outlet
						outletPowerOffEvent = new AdvancedGroupOutletEvent(
								ShutdownEvents.UPSOutletTurnOffInitiated.getObjectId(), false,
								new AdvancedGroupFormatter(kSOGTurnOffInitiatedMsg),
								thePowerSourceComponent.getAdvancedUpsSetupIndex(),
								thePowerSourceComponent.getAdvancedUpsSetupName(), outlet, outletNameMap.get(outlet));
						theFlexEventGenerator.postEvent(outletPowerOffEvent);

						// register the last outlet state
						theOutletTurnOffSentMap.put(outlet, false);
					}
				}
			}
			
			
		} catch (CommunicationException e) {
			// Loss of communication is expected and only traced; every other failure is logged as
			// an error.
			logger.trace(" coms not established ");
		} catch (Exception e) {
			logger.error(e);
		}
	}

}
