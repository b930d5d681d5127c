package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.psaggregator.AdvancedGroupFormatter;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupOutletEvent;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.powersource.OperatingStatus;
import com.meldevo.m11.ds.powersource.Output;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * AdvancedGroupOutletStatusRule is raising Shutdown (sog shutdown) events to upstream consumers
 * when outlets become offline
 */
public class AdvancedGroupOutletStatusRule implements IEventRule {

	private static final Logger logger = LogManager.getLogger(AdvancedGroupOutletStatusRule.class);

	/*
	 * Message to be displayed for SOG Flex Event Shutdown events
	 */
	private static final String kSOGPowerOffMsg = "PowerOffSOGFlexEvent";
	private static final String kSOGPowerOnMsg = "PowerOnSOGFlexEvent";

	protected IDataSource theDataSource;
	protected FlexEventGenerator theFlexEventGenerator;
	private PowerSourceComponent thePowerSourceComponent;
	/**
	 * Per outlet: true once an off event has been posted and not yet cleared, false after it was
	 * cleared. A missing key means nothing was ever sent for that outlet.
	 */
	private Map<Integer, Boolean> theOutletOffSentMap = new HashMap<>();

	/**
	 * This object provides event management for the power source component. It
	 * receives information from the Power Source Data Source and uses that
	 * information to transmit Flex Events to the clients of the Power Source
	 * Component.
	 * 
	 * @param aPowerSourceComponent An object representing the PowerSourceComponent
	 *                              which is currently executing
	 * @param aDataSource           An object representing the data source from
	 *                              which the component can get information about
	 *                              the running UPS (IUPSDataSource)
	 * @param aFlexEventGenerator   An object to which the class will send events.
	 *                              The component uses this to send PowerSource FE
	 *                              Events to the system
	 */
	public AdvancedGroupOutletStatusRule(PowerSourceComponent aPowerSourceComponent, IDataSource aDataSource,
			FlexEventGenerator aFlexEventGenerator) {

		this.theDataSource = aDataSource;
		this.theFlexEventGenerator = aFlexEventGenerator;
		this.thePowerSourceComponent = aPowerSourceComponent;
	}

	@Override
	public synchronized void execute() {

		try {

			GetResult isUPSOutletAware = this.theDataSource
					.get(OperatingStatus.IsUPSOutletAware.getObjectId());

			// The rule returns when this value is true, and goes on to process outlets only when
			// it is false.
			if ((Boolean) isUPSOutletAware.getValue()) {
				// not an outlet aware UPS
				logger.trace("non-outlet aware UPS");
				return;
			}

			GetResult outputState = this.theDataSource.get(Output.OutputState.getObjectId());
			if (outputState.getValue() instanceof Integer) {
				int outputStatevalue = ((Integer) outputState.getValue()).intValue();
				// Output states 5 and 8 stop all outlet processing for this pass, so no outlet
				// events are raised or cleared while the output is in either state.
				switch (outputStatevalue) {
				case 5:
				case 8:
					return;
				}

			}

			GetResult outletState = this.theDataSource
					.get(OperatingStatus.OutletStateForMultipleOutlets.getObjectId());

			GetResult outletName = this.theDataSource
					.get(OperatingStatus.OutletNameForMultipleOutlets.getObjectId());

			if (outletState.isReady() && !outletState.hasError()) {
				if (outletState.getValue() instanceof Map) {

					// The outlet maps are copied before iterating, so the loop runs over a
					// snapshot taken in this pass.
					Map<Integer, Integer> theUPSOutletStateMap = new HashMap<Integer, Integer>();
					Map<Integer, String> theUPSOutletNameMap = new HashMap<Integer, String>();
					theUPSOutletStateMap.putAll((Map<Integer, Integer>) outletState.getValue());
					// A null name map or a name value that is not a Map throws here, and neither
					// exception is caught by this method.
					theUPSOutletNameMap.putAll((Map<Integer, String>) outletName.getValue());

					/* process each member of the group */
					for (Integer outletId : theUPSOutletStateMap.keySet()) {
						Integer value = theUPSOutletStateMap.get(outletId);
						if (value.equals(0)) {

							// Has power off event already been sent? Yes - ignore
							// here
							if (theOutletOffSentMap.get(outletId) != null && theOutletOffSentMap.get(outletId)) {
								// power off event already sent
								continue;
							}
							// Even the first off event came as .. power on event
							// Handle that
							else if (null != theOutletOffSentMap.get(outletId)) {
								// The outlet had been cleared earlier (entry is false), so its on
								// event is cleared before the new off event is raised.
								AdvancedGroupOutletEvent outletPowerOnEvent = new AdvancedGroupOutletEvent(
										UtilityLineStatus.OutletOn.getObjectId(), false,
										new AdvancedGroupFormatter(kSOGPowerOnMsg),
										thePowerSourceComponent.getAdvancedUpsSetupIndex(),
										thePowerSourceComponent.getAdvancedUpsSetupName(), outletId,
										theUPSOutletNameMap.get(outletId));
								// An outlet seen off for the first time has no entry, so only the
								// off event below is posted.
								theFlexEventGenerator.postEvent(outletPowerOnEvent);
							}

							// raise power off event for the outlet
							AdvancedGroupOutletEvent outletPowerOffEvent = new AdvancedGroupOutletEvent(
									UtilityLineStatus.OutletOff.getObjectId(), true,
									new AdvancedGroupFormatter(kSOGPowerOffMsg),
									thePowerSourceComponent.getAdvancedUpsSetupIndex(),
									thePowerSourceComponent.getAdvancedUpsSetupName(), outletId,
									theUPSOutletNameMap.get(outletId));
							theFlexEventGenerator.postEvent(outletPowerOffEvent);

							// register the event, so that do not notify multiple times for the same event.
							theOutletOffSentMap.put(outletId, true);
						} else if (value.equals(1)) {

							// outlet is back online
							if (theOutletOffSentMap.get(outletId) != null && theOutletOffSentMap.get(outletId)) {
								// power off event already sent, clear it
								AdvancedGroupOutletEvent outletPowerOffEvent = new AdvancedGroupOutletEvent(
										UtilityLineStatus.OutletOff.getObjectId(), false,
										new AdvancedGroupFormatter(kSOGPowerOffMsg),
										thePowerSourceComponent.getAdvancedUpsSetupIndex(),
										thePowerSourceComponent.getAdvancedUpsSetupName(), outletId,
										theUPSOutletNameMap.get(outletId));
								// The clear of the off event is posted before the on event, so
								// consumers never see both active at once.
								theFlexEventGenerator.postEvent(outletPowerOffEvent);

								// send outlet power on event
								AdvancedGroupOutletEvent outletPowerOnEvent = new AdvancedGroupOutletEvent(
										UtilityLineStatus.OutletOn.getObjectId(), true,
										new AdvancedGroupFormatter(kSOGPowerOnMsg),
										thePowerSourceComponent.getAdvancedUpsSetupIndex(),
										thePowerSourceComponent.getAdvancedUpsSetupName(), outletId,
										theUPSOutletNameMap.get(outletId), true);

								theFlexEventGenerator.postEvent(outletPowerOnEvent);

								// register the last outlet state
								theOutletOffSentMap.put(outletId, false);
							}

						}
					}

				}
			}

		} catch (CommunicationException anException) {
			logger.debug(anException);
		} catch (InvalidObjectIdException anException) {
			logger.error(anException);
		}

	}
}
