/*
 * Processes incoming events in three passes over rule lists that share one AggregatorState. First,
 * every input event rule whose consumed oid equals or prefixes the event's oid is updated with the
 * event and its source id. Then the state-update rules and the firing-logic rules recalculate, in
 * list order, under a lock on that state. setM11Side and setDataBusAggregator must be called
 * before use, because dispatchEvent sends through the M11 side and dataBusGet polls the data bus.
 * setDataBusAggregator also hands the shared state to the data side, so its runtime verifier rule
 * reads the same state.
 */
package com.meldevo.m11.components.PSAggregator;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.AvailableUnitsStateUpdateRule;
import com.meldevo.m11.components.PSAggregator.Rules.BatteryChargeInRangeFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.BatteryChargeInRangeInputEventRule;
import com.meldevo.m11.components.PSAggregator.Rules.BatteryDischargedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.BatteryDischargedInputEventRule;
import com.meldevo.m11.components.PSAggregator.Rules.BypassDisabledFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.BypassDisabledInputEventRule;
import com.meldevo.m11.components.PSAggregator.Rules.BypassEnabledFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.BypassEnabledInputEventRule;
import com.meldevo.m11.components.PSAggregator.Rules.CommEstablishedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.CommEstablishedInputEventRule;
import com.meldevo.m11.components.PSAggregator.Rules.CommLostFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.CommLostInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.CommLostWhileOnBatteryInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.EnterHotStandbyInputEventRule;
import com.meldevo.m11.components.PSAggregator.Rules.EnvironmentMonitorInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.LeaveHotStandbyInputEventRule;
import com.meldevo.m11.components.PSAggregator.Rules.LowBatteryFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.LowBatteryInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.MonitoringStartedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.MonitoringStartedInputEventRule;
import com.meldevo.m11.components.PSAggregator.Rules.NetCommLostFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.NetCommLostInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.NewDataFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.NewPowerSourceDataInputEventRule;
import com.meldevo.m11.components.PSAggregator.Rules.OverloadFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.OverloadInputEventRule;
import com.meldevo.m11.components.PSAggregator.Rules.OverloadSolvedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.OverloadSolvedInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.ParallelSilconNotSupportedInputEventRule;
import com.meldevo.m11.components.PSAggregator.Rules.PowerFailedFiringLogicRule;
import com.meldevo.m11.components.PSAggregator.Rules.PowerFailedInputEventRule;
import com.meldevo.m11.components.PSAggregator.Rules.PowerRestoredFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.PowerRestoredInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.PowerSourceTurnedOffInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.PowerSourceTurnedOnInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.RequiredUnitsStateUpdateRule;
import com.meldevo.m11.components.PSAggregator.Rules.SystemRedundancyStateUpdateRule;

import com.meldevo.pcns.ServiceManager;

import java.util.Iterator;
import java.util.Vector;

public class EventAggregatorRuleManager extends com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager
{

	public EventAggregatorRuleManager() {
		// The three rule lists are built and wired here instead of in initRules, which is left
		// empty.
		super(ServiceManager.getInstance());

		// event aggregator rules
		theInputEventRules = new Vector();
			

		// state/attribute update rules
		theStateUpdateRules = new Vector();

		// firing logic rules
		theFiringLogicRules = new Vector();

		// The single state object shared by every rule. It is also the lock object for the
		// state-update and firing-logic passes.
		theAggregatorState = new AggregatorState();

		// event aggregator rules
		theInputEventRules.add(new CommEstablishedInputEventRule());
		// Unlike the data rules, every matching input rule receives the event, not just the first
		// one. When several rules match, they are updated in this list order.
		theInputEventRules.add(new CommLostInputEventRule());
		theInputEventRules.add(new NetCommLostInputEventRule());
		theInputEventRules.add(new BatteryChargeInRangeInputEventRule());
		theInputEventRules.add(new BatteryDischargedInputEventRule());
		theInputEventRules.add(new BypassEnabledInputEventRule());
		theInputEventRules.add(new BypassDisabledInputEventRule());
		theInputEventRules.add(new CommLostWhileOnBatteryInputEventRule());
		theInputEventRules.add(new LowBatteryInputEventRule());
		theInputEventRules.add(new NewPowerSourceDataInputEventRule());
		theInputEventRules.add(new OverloadInputEventRule());
		theInputEventRules.add(new OverloadSolvedInputEventRule());
		theInputEventRules.add(new PowerFailedInputEventRule());
		theInputEventRules.add(new PowerRestoredInputEventRule());
		theInputEventRules.add(new EnvironmentMonitorInputEventRule());
		theInputEventRules.add(new MonitoringStartedInputEventRule());
		theInputEventRules.add(new PowerSourceTurnedOffInputEventRule());
		theInputEventRules.add(new PowerSourceTurnedOnInputEventRule());
		theInputEventRules.add(new EnterHotStandbyInputEventRule());
		theInputEventRules.add(new LeaveHotStandbyInputEventRule());
		theInputEventRules.add(new ParallelSilconNotSupportedInputEventRule());
	

		// state/attribute update rules
		theStateUpdateRules.add(new RequiredUnitsStateUpdateRule());
		// State-update rules run in this order after all input rules on each event. Anything an
		// earlier rule writes to the shared state is visible to the rules after it in the same
		// pass.
		theStateUpdateRules.add(new AvailableUnitsStateUpdateRule());
		theStateUpdateRules.add(new SystemRedundancyStateUpdateRule());

		
		// firing logic rules
		theFiringLogicRules.add(new CommEstablishedFiringLogicRule());
		// Firing-logic rules run after every state-update rule, so they calculate on state already
		// refreshed for the current event.
		theFiringLogicRules.add(new CommLostFiringLogicRule());
		theFiringLogicRules.add(new NetCommLostFiringLogicRule());
		theFiringLogicRules.add(new PowerFailedFiringLogicRule());
		theFiringLogicRules.add(new PowerRestoredFiringLogicRule());
		theFiringLogicRules.add(new OverloadFiringLogicRule());
		theFiringLogicRules.add(new OverloadSolvedFiringLogicRule());
		theFiringLogicRules.add(new LowBatteryFiringLogicRule());
		theFiringLogicRules.add(new BypassEnabledFiringLogicRule());
		theFiringLogicRules.add(new BypassDisabledFiringLogicRule());
		theFiringLogicRules.add(new NewDataFiringLogicRule());
		theFiringLogicRules.add(new MonitoringStartedFiringLogicRule());
		theFiringLogicRules.add(new BatteryDischargedFiringLogicRule());
		theFiringLogicRules.add(new BatteryChargeInRangeFiringLogicRule());

		// Each rule in the three lists gets this manager and the same state object. A rule added
		// to a list after the constructor would be left unwired.
		Iterator it = theInputEventRules.iterator();
		while (it.hasNext()) {
			IEventRule rule = (IEventRule)(it.next());
			rule.setEventAggregatorRuleManager(this); 
			rule.setAggregatorState(theAggregatorState);
		}
		
		it = theStateUpdateRules.iterator();
		while(it.hasNext()) {
			IRule rule = (IRule)(it.next());
			rule.setEventAggregatorRuleManager(this);
			rule.setAggregatorState(theAggregatorState);

		}
		
		it = theFiringLogicRules.iterator();
		while(it.hasNext()) {
			IRule rule = (IRule)(it.next());
			rule.setEventAggregatorRuleManager(this);
			rule.setAggregatorState(theAggregatorState);
		}
	}

	/**
	 * The rule lists of this manager are built and wired by its own constructor above.
	 */
	protected void initRules() {
	}

	


	// Feeds the event to every input rule consuming its oid, then
	// recalculates the state rules and the firing logic rules.

	public void aggregateEvent(Event theEvent, int sourceId) {
		ObjectId location = theEvent.getObjectId();
		// An event without an oid is dropped entirely; neither the input rules nor the
		// recalculation passes run for it.
		if (location != null) {
	
			Iterator it = theInputEventRules.iterator();

			while (it.hasNext())
			{
				IEventRule er = (IEventRule)(it.next());
				Iterator eventIter = er.getConsumedEvents();
			
				while(eventIter.hasNext()) {
					ObjectId oid = (ObjectId)(eventIter.next());

					// The inner loop does not stop at a match. A rule consuming both A and A.B
					// receives an event at A.B.C twice.
					if (oid.equals(location) || oid.isPrefixOf(location)) {
						er.update(theEvent, sourceId);
					}
				}
			}

			// we lock as we read-calculate-write
			synchronized(theAggregatorState) {
				// The state-update rules run after all input rules, so they see every update from this
				// event. They run under the lock on theAggregatorState, as the firing rules do.
				it = theStateUpdateRules.iterator();
				while(it.hasNext()) {
					((IRule)(it.next())).calculate();
				}
				it = theFiringLogicRules.iterator();
				while(it.hasNext()) {
					((IRule)(it.next())).calculate();
				}
			}
		}
	}

	

    //*************************************************************************
	// Public Methods

	public void dispatchEvent(Event theEvent) {
		// Throws a NullPointerException unless setM11Side was called first.
		theM11Side.sendEventToM11(theEvent);
	}


	//*************************************************************************
	// Package Protected Methods


	void setM11Side(EventBusAggregator.M11Side _theM11Side) {
		theM11Side = _theM11Side;
	}
	

	void setDataBusAggregator(DataBusAggregator _theDataBus) {
		theDataBus = _theDataBus;
		// Each call makes the data side append another runtime verifier rule built on this state.
		_theDataBus.setAggregatorState(theAggregatorState);
	}
	

	void initializeState(int containSansUnitVal) {

		// Resets the shared state first, then sets up one PS entry per index. A value of 3 calls
		// initialisePS with 0, 1 and 2; zero or a negative value only resets.
		theAggregatorState.initializeState();
		for (int i = 0; i < containSansUnitVal; i++) {
			theAggregatorState.initialisePS(i);
		}

	}


	public Object dataBusGet(int PSToRespond, ObjectId oid) throws InvalidObjectIdException{
		// Every registered source is polled on each call, even though only one entry is returned.
		// The returned entry can be an Exception object handed back as a value rather than thrown.
		Vector result = theDataBus.gatherPSResponses(oid);
		try {
			return result.elementAt(PSToRespond);
		} catch(Exception e) {
			// An out-of-range index, such as 3 when three sources are registered, surfaces as
			// InvalidObjectIdException.
			throw new InvalidObjectIdException();
		}
	}


	//*************************************************************************
	// Instance Data
	EventBusAggregator.M11Side theM11Side = null;
	DataBusAggregator theDataBus = null;
	AggregatorState theAggregatorState = null;

    /**
     * The order of each list is the order in which its rules run for every event.
     */
    Vector theInputEventRules = null;
	Vector theStateUpdateRules = null;
    Vector theFiringLogicRules = null;

}
