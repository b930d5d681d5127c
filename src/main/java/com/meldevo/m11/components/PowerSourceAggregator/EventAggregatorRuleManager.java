/*
 * Routes incoming events through a configurable set of rules that share one AggregatorState, and
 * lets those rules read and write power source data and send events out. The constructor picks the
 * input event and firing logic rules from the install type string, then gives each rule this
 * manager and the shared state. For each event that carries an ObjectId, aggregateEvent passes the
 * event to the input rules that consume it. It then runs every state update rule, and then every
 * firing logic rule while holding a lock on the shared state. setM11Side and setDataBusAggregator
 * must be called before dispatchEvent, dataBusGet, dataBusSet or getM11DataSource, which
 * dereference those fields without a null check.
 */
package com.meldevo.m11.components.PowerSourceAggregator;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.BatteryChargeInRangeFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.BatteryChargeInRangeInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.BatteryCountInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.BatteryDischargedFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.BatteryDischargedInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.BatteryNeedsReplacingFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.BatteryNeedsReplacingInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.BatteryReplacedFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.BatteryReplacedInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.BypassFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.BypassInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.BypassSwitchFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.BypassSwitchInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.CommEstablishedFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.CommEstablishedInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.CommLostFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.CommLostInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.CommLostWhileOnBatteryFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.CommLostWhileOnBatteryInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.EnvironmentMonitorInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.FanFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.FanInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.InternalTempFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.InternalTempInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.LowBatteryFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.LowBatteryInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.MinLoadCapFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.MinLoadCapInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.MinRedundancyFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.MinRedundancyInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.MonitoringStartedFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.MonitoringStartedInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.MultipleCriticalEventFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.NetCommLostFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.NetCommLostInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.OnSmartBoostFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.OnSmartBoostInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.OnSmartTrimFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.OnSmartTrimInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.OverloadFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.OverloadInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.OverloadSolvedFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.OverloadSolvedInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.PowerFailedFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.PowerFailedInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.PowerModuleCountInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.PowerModuleFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.PowerModuleInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.PowerOffFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.PowerOffInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.PowerRestoredFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.PowerRestoredInputEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.SinglePowerFailedFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.SinglePowerRestoredFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.TurnOffInitiatedFiringLogicRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.TurnOffInitiatedInputEventRule;

import java.util.Iterator;
import java.util.Vector;

/*
    EventAggregatorRuleManager drives the Event Aggregation.  It is also
    responsible for creating the various input and firing logic rules that will be applied
    to incoming events.  It must be configured based on the type of UPS
    that is being modeled.  It ties into the DataBusAggregator to obtain
    data read requests, and it ties into the EventBusAggregator to receive
    events and to pipe out aggregated events.
*/

public class EventAggregatorRuleManager
{
    /**
     * Builds the rule lists for one install type, which must be non-null because equals is called
     * on it. A string matching neither constant leaves every vector empty, so later events pass
     * through aggregateEvent without reaching any rule.
     */
    public EventAggregatorRuleManager(String theInstallType)
    {
        super();

        // The vectors are created before any rule is added. One AggregatorState instance is
        // created here and handed to every rule below, so all rules read and write the same state.
        theInputEventRules = new Vector();
        theStateUpdateRules = new Vector();
        theFiringLogicRules = new Vector();
        theAggregatorState = new AggregatorState();

        // Add rules to the vectors based on the PSIS InstallType.
        if (theInstallType.equals(EventAggregatorRuleManager.kMultiSmartUpsInstallType))
        {
            // InputEventRules
            theInputEventRules.add(new CommEstablishedInputEventRule());
            // The order of adds is the order in which aggregateEvent offers an event to the input
            // rules.
            theInputEventRules.add(new CommLostInputEventRule());
            theInputEventRules.add(new CommLostWhileOnBatteryInputEventRule());
            theInputEventRules.add(new NetCommLostInputEventRule());
            theInputEventRules.add(new BatteryChargeInRangeInputEventRule());
            theInputEventRules.add(new BatteryDischargedInputEventRule());
            theInputEventRules.add(new LowBatteryInputEventRule());
            theInputEventRules.add(new OverloadInputEventRule());
            theInputEventRules.add(new OverloadSolvedInputEventRule());
            theInputEventRules.add(new PowerFailedInputEventRule());
            theInputEventRules.add(new PowerRestoredInputEventRule());
            theInputEventRules.add(new EnvironmentMonitorInputEventRule());
            theInputEventRules.add(new MonitoringStartedInputEventRule());
            theInputEventRules.add(new BatteryNeedsReplacingInputEventRule());
            theInputEventRules.add(new BatteryReplacedInputEventRule());
            theInputEventRules.add(new OnSmartTrimInputEventRule());
            theInputEventRules.add(new OnSmartBoostInputEventRule());
            theInputEventRules.add(new TurnOffInitiatedInputEventRule());
            theInputEventRules.add(new PowerOffInputEventRule());

            // FiringLogicRules
            theFiringLogicRules.add(new CommEstablishedFiringLogicRule());
            // Firing logic rules are calculated in the order they are added, so moving a line here
            // changes which rule runs first on each event.
            theFiringLogicRules.add(new CommLostFiringLogicRule());
            theFiringLogicRules.add(new CommLostWhileOnBatteryFiringLogicRule());
            theFiringLogicRules.add(new NetCommLostFiringLogicRule());
            theFiringLogicRules.add(new PowerFailedFiringLogicRule());
            theFiringLogicRules.add(new PowerRestoredFiringLogicRule());
            theFiringLogicRules.add(new OverloadFiringLogicRule());
            theFiringLogicRules.add(new OverloadSolvedFiringLogicRule());
            theFiringLogicRules.add(new LowBatteryFiringLogicRule());
            theFiringLogicRules.add(new MonitoringStartedFiringLogicRule());
            theFiringLogicRules.add(new BatteryDischargedFiringLogicRule());
            theFiringLogicRules.add(new BatteryChargeInRangeFiringLogicRule());
            theFiringLogicRules.add(new BatteryNeedsReplacingFiringLogicRule());
            theFiringLogicRules.add(new BatteryReplacedFiringLogicRule());
            theFiringLogicRules.add(new OnSmartTrimFiringLogicRule());
            theFiringLogicRules.add(new OnSmartBoostFiringLogicRule());
            theFiringLogicRules.add(new TurnOffInitiatedFiringLogicRule());

            // These four are added after the single-condition firing rules, so on every pass they
            // calculate after those rules have run.
            theFiringLogicRules.add(new MultipleCriticalEventFiringLogicRule());
            theFiringLogicRules.add(new SinglePowerFailedFiringLogicRule());
            theFiringLogicRules.add(new SinglePowerRestoredFiringLogicRule());
            theFiringLogicRules.add(new PowerOffFiringLogicRule());
        }
        // PSIS InstallType == MultiSymmetra
        else if (theInstallType.equals(EventAggregatorRuleManager.kMultiSymmetraInstallType))
        {
            // InputEventRules

            // Event Rules for each child UPS
            theInputEventRules.add(new CommEstablishedInputEventRule());
            // The MultiSymmetra branch repeats the common input rules but adds no OnSmartTrim or
            // OnSmartBoost input rule.
            theInputEventRules.add(new CommLostInputEventRule());
            theInputEventRules.add(new CommLostWhileOnBatteryInputEventRule());
            theInputEventRules.add(new NetCommLostInputEventRule());
            theInputEventRules.add(new BatteryChargeInRangeInputEventRule());
            theInputEventRules.add(new BatteryDischargedInputEventRule());
            theInputEventRules.add(new LowBatteryInputEventRule());
            theInputEventRules.add(new OverloadInputEventRule());
            theInputEventRules.add(new OverloadSolvedInputEventRule());
            theInputEventRules.add(new PowerFailedInputEventRule());
            theInputEventRules.add(new PowerRestoredInputEventRule());
            theInputEventRules.add(new EnvironmentMonitorInputEventRule());
            theInputEventRules.add(new MonitoringStartedInputEventRule());
            theInputEventRules.add(new BatteryNeedsReplacingInputEventRule());
            theInputEventRules.add(new BatteryReplacedInputEventRule());

            // MultiSymmetra-specifc Rules
            theInputEventRules.add(new BatteryCountInputEventRule());
            // These counting, bypass, capacity, redundancy, fan, module and temperature input
            // rules are added only in the MultiSymmetra branch.
            theInputEventRules.add(new PowerModuleCountInputEventRule());
            theInputEventRules.add(new BypassSwitchInputEventRule());
            theInputEventRules.add(new BypassInputEventRule());
            theInputEventRules.add(new MinLoadCapInputEventRule());
            theInputEventRules.add(new MinRedundancyInputEventRule());
            theInputEventRules.add(new FanInputEventRule());
            theInputEventRules.add(new PowerModuleInputEventRule());
            theInputEventRules.add(new InternalTempInputEventRule());
            // TurnOffInitiated and PowerOff come after the Symmetra-specific input rules here, so
            // they are offered each event after those rules.
            theInputEventRules.add(new TurnOffInitiatedInputEventRule());
            theInputEventRules.add(new PowerOffInputEventRule());

            // FiringLogicRules
            theFiringLogicRules.add(new CommEstablishedFiringLogicRule());
            // This branch adds no OnSmartTrim or OnSmartBoost firing rule, so that logic is not
            // calculated for a MultiSymmetra install.
            theFiringLogicRules.add(new CommLostFiringLogicRule());
            theFiringLogicRules.add(new CommLostWhileOnBatteryFiringLogicRule());
            theFiringLogicRules.add(new NetCommLostFiringLogicRule());
            theFiringLogicRules.add(new PowerFailedFiringLogicRule());
            theFiringLogicRules.add(new PowerRestoredFiringLogicRule());
            theFiringLogicRules.add(new OverloadFiringLogicRule());
            theFiringLogicRules.add(new OverloadSolvedFiringLogicRule());
            theFiringLogicRules.add(new LowBatteryFiringLogicRule());
            theFiringLogicRules.add(new MonitoringStartedFiringLogicRule());
            theFiringLogicRules.add(new BatteryDischargedFiringLogicRule());
            theFiringLogicRules.add(new BatteryChargeInRangeFiringLogicRule());
            theFiringLogicRules.add(new BatteryNeedsReplacingFiringLogicRule());
            theFiringLogicRules.add(new BatteryReplacedFiringLogicRule());

            // firing logic rules specific to Symmetra
            theFiringLogicRules.add(new BypassSwitchFiringLogicRule());
            // The Symmetra-specific firing rules run after the battery rules and before
            // TurnOffInitiated and the combined rules at the end of the list.
            theFiringLogicRules.add(new BypassFiringLogicRule());
            theFiringLogicRules.add(new MinLoadCapFiringLogicRule());
            theFiringLogicRules.add(new MinRedundancyFiringLogicRule());
            theFiringLogicRules.add(new FanFiringLogicRule());
            theFiringLogicRules.add(new PowerModuleFiringLogicRule());
            theFiringLogicRules.add(new InternalTempFiringLogicRule());


            theFiringLogicRules.add(new TurnOffInitiatedFiringLogicRule());

            theFiringLogicRules.add(new MultipleCriticalEventFiringLogicRule());
            theFiringLogicRules.add(new SinglePowerFailedFiringLogicRule());
            theFiringLogicRules.add(new SinglePowerRestoredFiringLogicRule());
            theFiringLogicRules.add(new PowerOffFiringLogicRule());

        }

        // Give the aggregator state and the rule manager to all the rules so they can reference other rules,
        // send events, etc.

        // give the aggregator state and rule manager to all of the events rules
        {
            // Input rules are cast to IEventRule, so anything added to theInputEventRules must
            // implement it or the cast throws ClassCastException here.
            IEventRule next;
            Iterator i = theInputEventRules.iterator();
            while (i.hasNext())
            {
                next = (IEventRule)(i.next());
                // Each rule gets a reference back to this manager, which gives it access to the
                // public dispatchEvent, dataBusGet, dataBusSet and getM11DataSource methods.
                next.setEventAggregatorRuleManager(this);
                next.setAggregatorState(theAggregatorState);
            }
        }

        // give the aggregator state and rule manager to all of the state update rules
        {
            // State update rules get the same wiring as the other lists, but only need to
            // implement IRule.
            IRule next;
            Iterator i = theStateUpdateRules.iterator();
            while (i.hasNext())
            {
                next = (IRule)(i.next());
                next.setEventAggregatorRuleManager(this);
                next.setAggregatorState(theAggregatorState);
            }
        }

        // give the aggregator state and rule manager to all of the firing event rules
        {
            // The rules receive the manager before setM11Side and setDataBusAggregator can have
            // been called, so they must not use the data bus or dispatch during this wiring.
            IRule next;
            Iterator i = theFiringLogicRules.iterator();
            while (i.hasNext())
            {
                next = (IRule)(i.next());
                next.setEventAggregatorRuleManager(this);
                next.setAggregatorState(theAggregatorState);
            }
        }

    }

    /*
    This method processes the incoming event by giving it to the
    appropriate rules to handle it.
    */

    void aggregateEvent(Event p_Event, int p_Type)
    {
        // Processes one event in three stages: matching input rules, then all state update rules,
        // then all firing logic rules.
        ObjectId incomingOID = null;
        Iterator i;

        // if it has an objectId, send it off to the approprite rules
        // for processing.

        incomingOID = p_Event.getObjectId();

        // An event whose getObjectId returns null is dropped. No rule of any kind runs for it.
        if (incomingOID != null)
        {
            IEventRule nextEventRule;

            for (i = theInputEventRules.iterator(); i.hasNext();)
            {
                // Every input rule is checked, so one event can reach several rules.
                nextEventRule = (IEventRule)(i.next());
                // Check if the event (p_Event) matches one of the OIDs the rule consumes
                for (Iterator j = nextEventRule.getConsumedEvents(); j.hasNext();)
                {
                    ObjectId next1 = (ObjectId)(j.next());

                    // A consumed OID matches when it equals the incoming OID or is a prefix of it.
                    // Equality is tested first, so exact matches do not depend on how isPrefixOf
                    // treats equal OIDs. The inner loop does not stop after a match: if a rule
                    // lists two consumed OIDs that both match, update is called twice for the same
                    // event.
                    if (next1.equals(incomingOID) || next1.isPrefixOf(incomingOID))
                    {
                        // Its an input event, so it has to be processed
                        nextEventRule.update(p_Event, p_Type);
                    }
                }
            }

            IRule nextStateUpdateRule;
            // State update rules run for every event that has an OID, even when no input rule
            // matched it.
            for (i = theStateUpdateRules.iterator(); i.hasNext();)
            {
				nextStateUpdateRule = (IRule)(i.next());
				// calculate takes no event argument, so these rules work from the shared state.
				nextStateUpdateRule.calculate();
            }

            IRule nextFiringLogicRule;

            // The lock covers the whole firing pass. Another thread that synchronizes on
            // theAggregatorState cannot interleave with it, but the input rule updates above run
            // outside this lock.
            synchronized (theAggregatorState)
            {
                for (i = theFiringLogicRules.iterator(); i.hasNext();)
                {
                	// Each firing rule recalculates on every event, whatever the event was, in the
                	// order fixed by the constructor.
                	nextFiringLogicRule = (IRule)(i.next());
                	nextFiringLogicRule.calculate();
                }
            }
        } //end if
    }


    /**
    dispatchEvent passes the event off to the M11Side for injection into the eventbus
    */
    public void dispatchEvent(Event p_Event) {
        // Sends the event through the M11Side set by setM11Side. It throws NullPointerException if
        // setM11Side has not been called.
        theM11Side.sendEventToM11(p_Event);
    }

    void setM11Side(EventBusAggregator.M11Side p_M11Side)
    {
        // Required before any event can be dispatched. Calling it again replaces the previous
        // side.
        theM11Side = p_M11Side;
    }

    void setDataBusAggregator(DataBusAggregator p_DataBus)
    {
        // Required before dataBusGet, dataBusSet or getM11DataSource are used.
        theDataBus = p_DataBus;
    }

    void initializeState(int numPss)
    {
        // Passes the number of power sources to the shared state that every rule was given in the
        // constructor.
        theAggregatorState.initializeState(numPss);
    }

    // Returns the response of the given power source to a data bus get of the OID.
    public Object dataBusGet(int p_PSId, ObjectId p_OID)
        throws InvalidObjectIdException
    {
            // Asks the data bus for every power source's response to the OID and returns the one
            // at index p_PSId. A stored null element is returned as null.
            Object temp = null;

            // Exceptions thrown by gatherPSResponses itself occur outside the try and propagate
            // unchanged.
            Vector tempVec = theDataBus.gatherPSResponses(p_OID);

            try
            {
                // Any exception here becomes InvalidObjectIdException. For example, with three
                // responses and p_PSId 3, elementAt throws ArrayIndexOutOfBoundsException, which
                // is reported as InvalidObjectIdException. A null vector fails the same way.
                temp = tempVec.elementAt(p_PSId);
            }
            catch(Exception e)
            {
                throw new InvalidObjectIdException();
            }
            return temp;
    }

    // Sets the value on the power sources through the databus.
    public SetResult dataBusSet(ObjectId oid, Object data)
            throws InvalidValueException, InvalidObjectIdException, CommunicationException
    {
        // Stays null only if setPSData throws, and in that case the method exits by the exception
        // instead of returning.
        SetResult result = null;

        // Each catch rethrows the same exception object, and unchecked exceptions are not caught,
        // so callers see exactly what setPSData throws.
        try
        {
        result = (theDataBus.setPSData(oid,data));
        }
        catch (InvalidValueException ive)
        {
            throw ive;
        }
        catch (InvalidObjectIdException ioe)
        {
            throw ioe;
        }
        catch (CommunicationException ce)
        {
            throw ce;
        }
        return result;
    }

    public IDataSource getM11DataSource()
    {
        // Forwards to the data bus and fails with NullPointerException if setDataBusAggregator has
        // not been called.
        return theDataBus.getM11DataSource();
    }



    //---------------------------------Members--------------------------------------------
    EventBusAggregator.M11Side 		theM11Side = null;
    /**
     * Set through setDataBusAggregator. The fields are package-private, so same-package code can
     * also read or replace them directly.
     */
    DataBusAggregator				theDataBus = null;
    /**
     * Created once in the constructor and shared by reference with every rule. It is also the lock
     * for the firing logic pass.
     */
    AggregatorState					theAggregatorState = null;

    /*
    These three vectors list all of the rules that need to be applied to
    their respective events.
    */

    // Vectors containing rules
    Vector theInputEventRules = null;
    /**
     * Populated by neither install branch in the constructor, so its contents depend on other code
     * in the package.
     */
    Vector theStateUpdateRules = null;
    /**
     * Order of elements is the order of calculation in aggregateEvent.
     */
    Vector theFiringLogicRules = null;

    // PSIS install type values
    private static final String kMultiSmartUpsInstallType = "MultiSmartUps";
    /**
     * Compared with equals against the constructor argument, so the match is case-sensitive and
     * exact.
     */
    private static final String kMultiSymmetraInstallType = "MultiSymmetra";


}
