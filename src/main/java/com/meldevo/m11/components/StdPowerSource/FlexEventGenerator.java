package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.components.StdPowerSource.EventRules.BatteryChargeStatusRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.BatteryCountRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.BatteryFailureRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.BatteryReplacementRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.BypassContactorStatusRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.BypassStateRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.CommunicationStatusRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.ContactFaultsRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.EnvironmentCommunicationStatusRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.FanFailureRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.HumidityProbeStateRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.InternalTempRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.LoadCapabilityRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.MonitoringStartedRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.NewDataRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.PowerModuleCountRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.PowerModuleStatusRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.PowerSourceTurnOffInitiatedRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.PowerSourceTurnedOffRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.RedundancyRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.SilconHotStandbyRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.TempProbeStateRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.UtilityLineStatusRule;
import com.meldevo.m11.debug.M11Debug;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Call checkForFlexEvents() at any time to have the FlexEventGenerator look
 * for automatically generated events.  Events of any type that are found  will
 * be passed on to any registered listeners.
 */
public class FlexEventGenerator implements IEventProducer
{
  private IDataSource              theDataSource;
  private M11ComponentSynchronizer theSynchronizer;

  // EventConsumers
  protected Vector theEventConsumers;

  // Ordered collection in which event rules are executed to produce resulting
  // events
  private Vector theEventRules;

  /**
   * Create a new FlexEventGenerator using the given data source and
   * synchronizer.
   * @param theDataSource the data source the event rules read from.
   */
  public FlexEventGenerator(IDataSource theDataSource, M11ComponentSynchronizer theSynchronizer)
  {
    this.theDataSource   = theDataSource;
    this.theSynchronizer = theSynchronizer;
    theEventConsumers    = new Vector();

    // Creates an ordered collection
    theEventRules        = new Vector();

    // Rules are built once here and cannot be added later, so the set of rules is fixed when the
    // generator is created.
    buildEventRules();
  }

  /**
   * Check for any flex events and pass them on to any registered listeners
   * (subscribers).
   */
  public void checkForFlexEvents()
  {
    if (M11Debug.Invocations) M11Debug.log("Checking for FlexEvents() called");

    // The enumeration is taken before the state check, but it is only walked when the state is 2;
    // in any other state no rule runs and nothing is posted.
    Enumeration anEnum = theEventRules.elements();

    // Execute rules only when the synchronizer state is 2.
    if (theSynchronizer.getState()==M11ComponentSynchronizer.kRunningState)
    {
      while (anEnum.hasMoreElements())
        ((IEventRule)anEnum.nextElement()).execute();
    }
  }

  /**
   * Run the monitoring started rule once for the given data source.
   */
  public void runOneTimeEvents(IDataSource theDataSource)
  {
    if (theSynchronizer.getState() == M11ComponentSynchronizer.kRunningState)
    {
      if (theDataSource != null)
      {
        MonitoringStartedRule aMonitoringStartedRule =
                       new MonitoringStartedRule(theDataSource, this);
        if (aMonitoringStartedRule != null)  aMonitoringStartedRule.execute();
      }
    }
  }


  /**
   * No duplicate check is made, so a consumer added twice receives each event twice.
   */
  public void registerEventConsumer(IEventConsumer theEventConsumer)
  {
    theEventConsumers.addElement(theEventConsumer);
  }

  /**
   * Throws RegistrationException(2) when the consumer was not registered; only one registration is
   * removed per call.
   */
  public void unRegisterEventConsumer(IEventConsumer theEventConsumer) throws RegistrationException
  {
    if (!theEventConsumers.removeElement(theEventConsumer))
    {
      throw new RegistrationException(2);
    }
  }

  /**
   * Consumers are called in registration order on the caller's thread, and an exception from one
   * stops delivery to the ones after it.
   */
  public void postEvent(Event theEvent)
  {
    // Send the event to all of our listeners
    Enumeration anEnum = theEventConsumers.elements();

    if (M11Debug.Development) M11Debug.log("Sending " + theEvent);

    while (anEnum.hasMoreElements())
    {
      IEventConsumer anEventConsumer = (IEventConsumer) anEnum.nextElement();
      anEventConsumer.update(theEvent);
    }
  }


  /**
   * Order matters: CommunicationStatusRule runs first in each pass and BatteryFailureRule runs
   * last.
   */
  private void buildEventRules()
  {
    // Create the event rules that will be run when checkForFlexEvents() is
    // called.

    // Communication Status Rule
    theEventRules.addElement(new CommunicationStatusRule(theDataSource, this));

    // Utility Line Status Rule
    theEventRules.addElement(new UtilityLineStatusRule(theDataSource, this));

    // Battery Charge Status Rule
    theEventRules.addElement(new BatteryChargeStatusRule(theDataSource, this));

    // Battery Count Rule
    theEventRules.addElement(new BatteryCountRule(theDataSource, this));

    // Battery Replacement Rule
    theEventRules.addElement(new BatteryReplacementRule(theDataSource, this));

    // Internal Temperature Rule
    theEventRules.addElement(new InternalTempRule(theDataSource, this));

    // Bypass State Rule
    theEventRules.addElement(new BypassStateRule(theDataSource, this));

    // Bypass Contactor Status Rule
    theEventRules.addElement(new BypassContactorStatusRule(theDataSource, this));

    // Fan Failure Rule
    theEventRules.addElement(new FanFailureRule(theDataSource, this));

    // Load Capability Rule
    theEventRules.addElement(new LoadCapabilityRule(theDataSource, this));

    // Power Module Count Rule
    theEventRules.addElement(new PowerModuleCountRule(theDataSource, this));

    // Power Module Status Rule
    theEventRules.addElement(new PowerModuleStatusRule(theDataSource, this));

    // Redundancy Rule
    theEventRules.addElement(new RedundancyRule(theDataSource, this));

    // Power Source Turn Off Initiated Rule
    theEventRules.addElement(new PowerSourceTurnOffInitiatedRule(theDataSource, this));

    // Environment Communication Status Rule
    theEventRules.addElement(new EnvironmentCommunicationStatusRule(theDataSource, this));

    // Temperature Probe State Rule
    theEventRules.addElement(new TempProbeStateRule(theDataSource, this));

    // Humidity Probe State
    theEventRules.addElement(new HumidityProbeStateRule(theDataSource, this));

    // Contact Faults Rule
    theEventRules.addElement(new ContactFaultsRule(theDataSource, this));

    // New Data
    theEventRules.addElement(new NewDataRule(theDataSource, this));

    // Rule for power source turned off
    theEventRules.addElement(new PowerSourceTurnedOffRule(theDataSource, this));

    // Silcon Hot Standby State
    theEventRules.addElement(new SilconHotStandbyRule(theDataSource, this));

    // Battery Failure
    theEventRules.addElement(new BatteryFailureRule(theDataSource, this));
  }

}
