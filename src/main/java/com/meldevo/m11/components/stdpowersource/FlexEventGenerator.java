/*
 * Builds an ordered list of event rules once, at construction, and gives each rule the data source
 * and this generator so that the rule can post events back through postEvent. checkForFlexEvents
 * runs every rule in list order, but only while the synchronizer is in its running state. It then
 * posts a completion event that marks the end of the pass. runOneTimeEvents runs a
 * monitoring-started rule under the same state check. postEvent hands each event to every
 * registered consumer in registration order.
 */
package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.components.stdpowersource.eventrules.AdvancedGroupOutletStatusRule;
import com.meldevo.m11.components.stdpowersource.eventrules.AdvancedGroupOutletTurnOffInitiatedRule;
import com.meldevo.m11.components.stdpowersource.eventrules.BatteryChargeStatusRule;
import com.meldevo.m11.components.stdpowersource.eventrules.BypassContactorStatusRule;
import com.meldevo.m11.components.stdpowersource.eventrules.BypassStateRule;
import com.meldevo.m11.components.stdpowersource.eventrules.CommunicationStatusRule;
import com.meldevo.m11.components.stdpowersource.eventrules.ContactFaultsRule;
import com.meldevo.m11.components.stdpowersource.eventrules.EnvironmentCommunicationStatusRule;
import com.meldevo.m11.components.stdpowersource.eventrules.HumidityProbeStateRule;
import com.meldevo.m11.components.stdpowersource.eventrules.InternalTempRule;
import com.meldevo.m11.components.stdpowersource.eventrules.LoadCapabilityRule;
import com.meldevo.m11.components.stdpowersource.eventrules.LowBatteryStatusRule;
import com.meldevo.m11.components.stdpowersource.eventrules.ManualBypassStateRule;
import com.meldevo.m11.components.stdpowersource.eventrules.MonitoringStartedRule;
import com.meldevo.m11.components.stdpowersource.eventrules.NewDataRule;
import com.meldevo.m11.components.stdpowersource.eventrules.OutletStatusRule;
import com.meldevo.m11.components.stdpowersource.eventrules.OutletTurnOffInitiatedRule;
import com.meldevo.m11.components.stdpowersource.eventrules.OverloadStatusRule;
import com.meldevo.m11.components.stdpowersource.eventrules.ParallelRedundancyRule;
import com.meldevo.m11.components.stdpowersource.eventrules.PowerSourceTurnOffInitiatedRule;
import com.meldevo.m11.components.stdpowersource.eventrules.PowerSourceTurnedOffRule;
import com.meldevo.m11.components.stdpowersource.eventrules.RedundancyRule;
import com.meldevo.m11.components.stdpowersource.eventrules.SilconHotStandbyRule;
import com.meldevo.m11.components.stdpowersource.eventrules.TempProbeStateRule;
import com.meldevo.m11.components.stdpowersource.eventrules.UtilityLineStatusRule;
import com.meldevo.m11.ds.events.internalevents.powersource.OperationalEvents;
import com.meldevo.pcns.ServiceManager;

import java.util.Enumeration;
import java.util.Vector;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the event rules against the data source and posts the resulting events to the registered consumers.
 *
 */
public class FlexEventGenerator implements IEventProducer {

	/** class specific logger. */
	private static final Logger logger = LogManager.getLogger(FlexEventGenerator.class);

	/** IDataSource instance from which event conditions should be pulled. */
	private IDataSource theDataSource;

	/** Local list of registered IEventConsumer instances. */
	private Vector<IEventConsumer> theEventConsumers;

	/** List of events to check for. */
	private Vector<IEventRule> theEventRules;

	/** Rules are only run while the synchronizer is in the running state. */
	private M11ComponentSynchronizer theSynchronizer;

	/** powersource component **/
	private PowerSourceComponent thePowerSourceComponent;
	
	/**
	 * Supplies the product version to runOneTimeEvents and the virtual configuration manager to
	 * the advanced-mode check, and is passed on to two of the rules.
	 */
	private ServiceManager services;

	/**
	 * Constructor
	 *
	 * @param theDataSource IDataSource instance from which event conditions should be pulled.
	 * @param theSynchronizer component state synchronizer
	 */
	public FlexEventGenerator(PowerSourceComponent thePowerSourceComponent, IDataSource theDataSource,
			M11ComponentSynchronizer theSynchronizer, @NonNull ServiceManager services) {

		// The check runs before buildEventRules, which hands services to rules and may call into
		// it, so a null manager fails here and not partway through building the rules.
		if (services == null) {
			throw new IllegalArgumentException("sm is marked non-null but is null");
		}

		this.services = services;

		this.thePowerSourceComponent = thePowerSourceComponent;

		this.theDataSource = theDataSource;

		this.theSynchronizer = theSynchronizer;

		// Both vectors must exist before buildEventRules runs, because it fills theEventRules and
		// the rules it builds hold a reference to this generator.
		this.theEventConsumers = new Vector<IEventConsumer>();
		this.theEventRules = new Vector<IEventRule>();

		// Rules are built only here, so the advanced-mode rules reflect the component's mode and
		// the manager check at construction time only.
		buildEventRules();
	}

	/**
	 * Cycles through the known event rules to dispatch components that have data changes.
	 */
	public synchronized void checkForFlexEvents() {

		logger.trace("Checking for FlexEvents() called");

		// The method is synchronized, so two calls never run the rules at the same time.
		Enumeration rules = theEventRules.elements();

		// state 2: synchronizer running
		if (this.theSynchronizer.getState() == M11ComponentSynchronizer.kRunningState) {

			// When the synchronizer is in any other state, no rule runs and no completion event is
			// posted.
			while (rules.hasMoreElements()) {

				IEventRule rule = (IEventRule) rules.nextElement();

				logger.debug("running rule:" + rule.getClass());

				try {
					// Rules post their own events through postEvent while they run, so consumers
					// receive those events before the completion event that follows the loop.
					rule.execute();

				} catch (Exception e) {

					// Only the exception message is logged, and the loop goes on, so one failing
					// rule skips neither the later rules nor the completion event.
					logger.error("Exception in rule: " + rule.getClass() + ", message: " + e.getMessage());
				}
			}

			// Send new packet flag event
			postEvent(new Event(OperationalEvents.FlexRulesCompleteOnPacket.getObjectId(), true));
		}
	}

	/**
	 * Unlike checkForFlexEvents, this method is not synchronized. The dataSource argument is only
	 * tested for null and is not handed to the rule. Each call that passes both checks builds and
	 * runs a new MonitoringStartedRule.
	 */
	public void runOneTimeEvents(IDataSource dataSource) {
		logger.debug("runOneTimeEvents");
		
		if (this.theSynchronizer.getState() == M11ComponentSynchronizer.kRunningState) {

			if (dataSource != null) {
				new MonitoringStartedRule(this, services.getProductVersion()).execute();
			}
		} else {
			logger.debug("synchyronizer not running:" + this.theSynchronizer.getState());
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// IEventProducer Implementation
	// ////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void registerEventConsumer(IEventConsumer eventConsumer) {

		// No duplicate check is made, so a consumer registered twice receives each posted event
		// twice.
		this.theEventConsumers.addElement(eventConsumer);
	}

	@Override
	public void unRegisterEventConsumer(IEventConsumer source) throws RegistrationException {

		// removeElement drops only the first matching entry and returns false when the consumer is
		// not registered, which is reported as a RegistrationException.
		if (!this.theEventConsumers.removeElement(source)) {

			throw new RegistrationException(2);
		}
	}

	public void postEvent(Event theEvent) {

		// An event whose object id is null is dropped with a warning before any consumer sees it.
		if (theEvent.getObjectId() == null) {
			logger.warn("Attempted to send a null event");
			return;
		}

		IEventConsumer eventConsumer = null;

		Enumeration eventConsumers = this.theEventConsumers.elements();

		logger.info("Sending " + theEvent);

		while (eventConsumers.hasMoreElements()) {

			eventConsumer = (IEventConsumer) eventConsumers.nextElement();

			try {
				// Consumers are called one after another on this thread, so each update runs to
				// completion before the next consumer is called.
				eventConsumer.update(theEvent);
			} catch (Exception e) {
				// A consumer's exception is logged with its class and message, and delivery
				// continues with the remaining consumers.
				logger.error("Error handling event in component {} error {}", eventConsumer.getClass(),
						e.getLocalizedMessage());
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// Non-public Methods
	// ////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Builds event list.
	 */
	private void buildEventRules() {

		// Rules are added in the order that checkForFlexEvents runs them on each pass: this rule
		// first, SilconHotStandbyRule last. Only this rule is also handed the service manager.
		this.theEventRules.addElement(new CommunicationStatusRule(thePowerSourceComponent, theDataSource, this, services));
		this.theEventRules.addElement(new UtilityLineStatusRule(thePowerSourceComponent, theDataSource, this));

		this.theEventRules.addElement(new OverloadStatusRule(theDataSource, this));

		this.theEventRules.addElement(new LowBatteryStatusRule(theDataSource, this));
		this.theEventRules.addElement(new BatteryChargeStatusRule(theDataSource, this));

		this.theEventRules.addElement(new InternalTempRule(theDataSource, this));

		this.theEventRules.addElement(new ManualBypassStateRule(theDataSource, this));
		this.theEventRules.addElement(new BypassStateRule(theDataSource, this));
		this.theEventRules.addElement(new BypassContactorStatusRule(theDataSource, this));

		this.theEventRules.addElement(new LoadCapabilityRule(theDataSource, this));

		this.theEventRules.addElement(new RedundancyRule(theDataSource, this));
		this.theEventRules.addElement(new ParallelRedundancyRule(theDataSource, this));

		// The three turn-off and outlet rules below are also handed the power source component.
		this.theEventRules
				.addElement(new PowerSourceTurnOffInitiatedRule(this.thePowerSourceComponent, this.theDataSource, this));
		this.theEventRules
				.addElement(new OutletTurnOffInitiatedRule(this.thePowerSourceComponent, this.theDataSource, this));
		this.theEventRules.addElement(new OutletStatusRule(this.thePowerSourceComponent, this.theDataSource, this));
		// add rules for advanced mode
		if (thePowerSourceComponent.isAdvancedMode()
				&& services.getVirtualConfigurationManager().isManagedHostOrNutanixAHV()) {
			// These two rules join the list only when the component is in advanced mode and the
			// virtual configuration manager's check is true. The manager is not consulted at all
			// when advanced mode is off.
			this.theEventRules.addElement(new AdvancedGroupOutletTurnOffInitiatedRule(this.thePowerSourceComponent,
					this.theDataSource, this, services));
			this.theEventRules
					.addElement(new AdvancedGroupOutletStatusRule(this.thePowerSourceComponent, this.theDataSource,
							this));
		}

		// These rules, like the ones above the advanced-mode block, are built with only the data
		// source and this generator.
		this.theEventRules.addElement(new EnvironmentCommunicationStatusRule(theDataSource, this));
		this.theEventRules.addElement(new TempProbeStateRule(theDataSource, this));
		this.theEventRules.addElement(new HumidityProbeStateRule(theDataSource, this));
		this.theEventRules.addElement(new ContactFaultsRule(theDataSource, this));
		this.theEventRules.addElement(new NewDataRule(theDataSource, this));
		this.theEventRules.addElement(new PowerSourceTurnedOffRule(theDataSource, this));

		this.theEventRules.addElement(new SilconHotStandbyRule(theDataSource, this));
	}

}
