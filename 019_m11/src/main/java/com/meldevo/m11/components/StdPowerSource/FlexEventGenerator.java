/*
 * Turns data-source state into events. It builds a fixed list of rules, each given the data source
 * and this generator, and checkForFlexEvents runs them in list order only while the synchronizer
 * reports state 2. Rules hold this generator, whose postEvent hands an Event to every registered
 * consumer on the calling thread. runOneTimeEvents runs a separate monitoring-started rule on
 * demand under the same state check. Consumers are added and removed through the IEventProducer
 * methods.
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.components.StdPowerSource.EventRules.BatteryChargeStatusRule;
import com.meldevo.m11.components.StdPowerSource.EventRules.BatteryCountRule;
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
import com.meldevo.m11.debug.DEBUG;

import java.util.Enumeration;
import java.util.Vector;

public class FlexEventGenerator implements IEventProducer
{
    /**
     * Assigned once here and handed to every rule in buildEventRules.
     */
    private IDataSource theDataSource;
    /**
     * Only its state is read here, to gate rule execution; this class never changes it.
     */
    private M11ComponentSynchronizer theSynchronizer;
    // List of listeners
    protected Vector theEventConsumers;
    /**
     * List of event rules
     */
    private Vector theEventRules;
    /**
     * Constructor
     *
     * @param src
     * @param theSynch
     */
    public FlexEventGenerator(IDataSource src, M11ComponentSynchronizer theSynch)
    {
        theDataSource = src;
        theSynchronizer = theSynch;
        theEventConsumers = new Vector();
        theEventRules = new Vector();
        // Must run last: each rule is built with theDataSource, and both fields must already be
        // set when the rules are constructed.
        buildEventRules();
    }
    /**
     * Runs every event rule while the synchronizer is in state 2
     */
    public void checkForFlexEvents()
    {
        DEBUG.Log("StdPowerSource", "Checking for FlexEvents() called");
        // The enumeration is taken before the state check but only walked when the state is 2, so
        // in any other state the call only logs.
        Enumeration eventRules = theEventRules.elements();
        if (theSynchronizer.getState() == 2)
        {
            while (eventRules.hasMoreElements() )
            {
                // Rules run one after another on the caller's thread; a rule that throws a runtime
                // exception ends the rest of this pass.
                IEventRule elem = (IEventRule )eventRules.nextElement();
                elem.execute();
            }
        }
    }
    /**
     *
     * @param src
     */
    public void runOneTimeEvents(IDataSource src)
    {
        if ((theSynchronizer.getState() == 2) &&
            (src != null))
        {
            // Needs both state 2 and a non-null src. The src passed in feeds the rule, not
            // theDataSource. A fresh rule is built on each call, so nothing it holds carries over
            // between calls.
            MonitoringStartedRule monitorStartedRule
                = new MonitoringStartedRule(src, this);
            if (monitorStartedRule != null)
            {
                monitorStartedRule.execute();
            }
        }
    }
    /**
     * Method registerEventConsumer
     * @param aConsumer the IEventConsumer to register
     */
    public void registerEventConsumer(IEventConsumer aConsumer)
    {
        // There is no duplicate check, so a consumer added twice gets each event twice and needs
        // two unregister calls to be removed.
        theEventConsumers.addElement(aConsumer);
    }
    /**
     * Method unRegisterEventConsumer
     * @param aConsumer the IEventConsumer to unregister
     */
    public void unRegisterEventConsumer(IEventConsumer aConsumer)
        throws RegistrationException
    {
        // remove event consumer from the list.
        // throw exception if EventConsumer object specified is not on the list.
        if (theEventConsumers.removeElement(aConsumer) == false)
        {
            // removeElement drops only the first equal entry and returns false when none is found,
            // which is reported as a RegistrationException with code 2.
            throw new RegistrationException(2);
        }
    }
    /**
     * Method postEvent Sends specified event to all registered consumers
     * @param event
     */
    public void postEvent(Event event)
    {
        // Post event to each listener.
        Enumeration listenerEnum = theEventConsumers.elements();
        DEBUG.Trace("Sending " + event);
        DEBUG.Log("StdPowerSource", "Sending " + event);
        // Delivery is synchronous and in registration order; a consumer that throws a runtime
        // exception stops delivery to the ones after it, and the exception reaches the caller.
        while (listenerEnum.hasMoreElements())
        {
            IEventConsumer ob = (IEventConsumer )listenerEnum.nextElement();
            ob.update(event);
        }
    }
    /**
     *  build list of IEventRule objects
     */
    private void buildEventRules()
    {
        // List order is run order in checkForFlexEvents, so communication status is checked first
        // and the hot-standby rule last; every rule gets this generator so it can post through
        // postEvent.
        theEventRules.addElement(new CommunicationStatusRule(theDataSource,this));
        theEventRules.addElement(new UtilityLineStatusRule(theDataSource,this));
        theEventRules.addElement(new BatteryChargeStatusRule(theDataSource,this));
        theEventRules.addElement(new BatteryCountRule(theDataSource,this));
        theEventRules.addElement(new BatteryReplacementRule(theDataSource,this));
        theEventRules.addElement(new InternalTempRule(theDataSource,this));
        theEventRules.addElement(new BypassStateRule(theDataSource,this));
        theEventRules.addElement(new BypassContactorStatusRule(theDataSource,this));
        theEventRules.addElement(new FanFailureRule(theDataSource,this));
        theEventRules.addElement(new LoadCapabilityRule(theDataSource,this));
        theEventRules.addElement(new PowerModuleCountRule(theDataSource,this));
        theEventRules.addElement(new PowerModuleStatusRule(theDataSource,this));
        theEventRules.addElement(new RedundancyRule(theDataSource,this));
        theEventRules.addElement(new PowerSourceTurnOffInitiatedRule(theDataSource,this));
        theEventRules.addElement(new EnvironmentCommunicationStatusRule(theDataSource,this));
        theEventRules.addElement(new TempProbeStateRule(theDataSource,this));
        theEventRules.addElement(new HumidityProbeStateRule(theDataSource,this));
        theEventRules.addElement(new ContactFaultsRule(theDataSource,this));
        theEventRules.addElement(new NewDataRule(theDataSource,this));
        theEventRules.addElement(new PowerSourceTurnedOffRule(theDataSource,this));
        theEventRules.addElement(new SilconHotStandbyRule(theDataSource,this));
    }
}
