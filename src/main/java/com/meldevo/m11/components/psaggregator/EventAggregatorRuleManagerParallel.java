/*
 * Fills the base manager's rule lists with the parallel rule set, in three groups. Input event
 * rules are called by the base manager as matching events arrive. On each
 * FlexRulesCompleteOnPacket event the three state update rules run first and then the firing logic
 * rules, each group in the order added here and all under the AggregatorState lock. The base
 * constructor calls initRules and then gives every listed rule the same manager and the same
 * shared state, the objects through which the groups reach one another.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.components.psaggregator.rules.parallel.AvailableUnitsStateUpdateRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.BatteryChargeInRangeFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.BatteryChargeInRangeInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.BatteryDischargedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.BatteryDischargedInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.BypassDisabledFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.BypassDisabledInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.BypassEnabledFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.BypassEnabledInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.BypassManualDisabledFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.BypassManualDisabledInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.BypassManualEnabledFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.BypassManualEnabledInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.BypassSwitchFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.BypassSwitchInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.CommEstablishedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.CommEstablishedInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.CommLostFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.CommLostInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.CommLostWhileOnBatteryFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.CommLostWhileOnBatteryInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.EnterHotStandbyInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.EnvironmentMonitorInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.InternalTempFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.InternalTempInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.LeaveHotStandbyInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.LowBatteryFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.LowBatteryInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.MinLoadCapFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.MinLoadCapInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.MinRedundancyFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.MinRedundancyInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.MonitoringStartedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.MonitoringStartedInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.MultipleCriticalEventParallelFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.NetCommLostFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.NetCommLostInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.NewDataFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.NewPowerSourceDataInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.OutletTurnOffInitiatedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.OutletTurnOffInitiatedInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.OverloadFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.OverloadInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.OverloadSolvedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.OverloadSolvedInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.ParallelRedundancyInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.ParallelRedundancyLostFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.ParallelSilconNotSupportedInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.ParallelSilconSupportedInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.PowerFailedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.PowerFailedInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.PowerOffInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.PowerRestoredFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.PowerRestoredInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.PowerSourceTurnedOffInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.PowerSourceTurnedOnInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.RequiredUnitsStateUpdateRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.ReturnFromLowBatteryFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.ReturnFromLowBatteryInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.SystemRedundancyStateUpdateRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.TurnOffInitiatedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.parallel.TurnOffInitiatedInputEventRule;
import com.meldevo.pcns.ServiceManager;

/**
 * Unlike the advanced manager, this one fills the state update list, so each packet event does
 * work before any firing rule runs.
 */
public class EventAggregatorRuleManagerParallel extends EventAggregatorRuleManager
{
	/**
	 * initRules runs inside this super call, before this constructor's body and before any field
	 * of this class would be initialized. The rules are wired to the manager and state only after
	 * initRules returns, so no rule constructor can use them.
	 */
	public EventAggregatorRuleManagerParallel(ServiceManager services) {
		super(services);
	}

	/**
	 * Called once from the base constructor, after services has been assigned; in this set only
	 * the comm established firing rule receives it.
	 */
	protected void initRules() {

		// Each event that is not the packet event and has a non-null id is offered to every input
		// rule in this order. A rule's update runs once for each of its consumed ids that equals
		// the event id or is a prefix of it, so a single event can reach several rules, and rules
		// earlier in this list see it first.
		theInputEventRules.add(new NewPowerSourceDataInputEventRule());
		theInputEventRules.add(new CommEstablishedInputEventRule());
		theInputEventRules.add(new CommLostInputEventRule());
		theInputEventRules.add(new NetCommLostInputEventRule());
		theInputEventRules.add(new CommLostWhileOnBatteryInputEventRule());
		theInputEventRules.add(new ReturnFromLowBatteryInputEventRule());
		theInputEventRules.add(new BatteryChargeInRangeInputEventRule());
		theInputEventRules.add(new BatteryDischargedInputEventRule());
		theInputEventRules.add(new BypassSwitchInputEventRule());
		theInputEventRules.add(new BypassEnabledInputEventRule());
		theInputEventRules.add(new BypassManualEnabledInputEventRule());
		theInputEventRules.add(new BypassDisabledInputEventRule());
		theInputEventRules.add(new BypassManualDisabledInputEventRule());
		theInputEventRules.add(new LowBatteryInputEventRule());
		theInputEventRules.add(new OverloadInputEventRule());
		theInputEventRules.add(new OverloadSolvedInputEventRule());
		theInputEventRules.add(new PowerFailedInputEventRule());
		theInputEventRules.add(new PowerOffInputEventRule());
		theInputEventRules.add(new PowerRestoredInputEventRule());
		theInputEventRules.add(new EnvironmentMonitorInputEventRule());
		theInputEventRules.add(new MonitoringStartedInputEventRule());
		theInputEventRules.add(new PowerSourceTurnedOffInputEventRule());
		theInputEventRules.add(new PowerSourceTurnedOnInputEventRule());
		theInputEventRules.add(new EnterHotStandbyInputEventRule());
		theInputEventRules.add(new LeaveHotStandbyInputEventRule());
		theInputEventRules.add(new ParallelSilconNotSupportedInputEventRule());
		theInputEventRules.add(new ParallelSilconSupportedInputEventRule());
		theInputEventRules.add(new TurnOffInitiatedInputEventRule());
		theInputEventRules.add(new InternalTempInputEventRule());
		theInputEventRules.add(new MinRedundancyInputEventRule());
		theInputEventRules.add(new MinLoadCapInputEventRule());
		theInputEventRules.add(new ParallelRedundancyInputEventRule());
		theInputEventRules.add(new OutletTurnOffInitiatedInputEventRule());

		// State update rules run on every packet event in this order, holding the state lock and
		// before any firing rule. Because they run one after another under that single lock,
		// anything one of them stores in the shared state is already there when the rules after
		// it, and every firing rule, run on the same packet; moving one changes what the others
		// see.
		theStateUpdateRules.add(new RequiredUnitsStateUpdateRule());
		theStateUpdateRules.add(new AvailableUnitsStateUpdateRule());
		// Last of the state update rules, so on every packet it runs after both unit rules and
		// before the first firing rule.
		theStateUpdateRules.add(new SystemRedundancyStateUpdateRule());
		
		// Firing rules follow the state update rules, in this order. If one dispatches through the
		// manager, dispatchEvent records that event's active flag in the shared state before the
		// next rule runs, so a rule's place in this list decides which later rules can react to it
		// on the same packet.
		theFiringLogicRules.add(new CommEstablishedFiringLogicRule(services));
		theFiringLogicRules.add(new CommLostWhileOnBatteryFiringLogicRule());
		theFiringLogicRules.add(new CommLostFiringLogicRule());
		theFiringLogicRules.add(new NetCommLostFiringLogicRule());
		theFiringLogicRules.add(new PowerFailedFiringLogicRule());
		// Runs right after the power failed rule on each packet, just as overload solved runs
		// right after overload below.
		theFiringLogicRules.add(new PowerRestoredFiringLogicRule());
		theFiringLogicRules.add(new OverloadFiringLogicRule());
		theFiringLogicRules.add(new OverloadSolvedFiringLogicRule());
		theFiringLogicRules.add(new LowBatteryFiringLogicRule());
		theFiringLogicRules.add(new ReturnFromLowBatteryFiringLogicRule());
		theFiringLogicRules.add(new BypassManualEnabledFiringLogicRule());
		theFiringLogicRules.add(new BypassEnabledFiringLogicRule());
		theFiringLogicRules.add(new BypassDisabledFiringLogicRule());
		theFiringLogicRules.add(new BypassManualDisabledFiringLogicRule());
		theFiringLogicRules.add(new BypassSwitchFiringLogicRule());
		theFiringLogicRules.add(new NewDataFiringLogicRule());
		theFiringLogicRules.add(new MonitoringStartedFiringLogicRule());
		// Unlike in the advanced set, this rule is not last: the eight rules after it run later on
		// each packet, so any state they change on a packet is not yet there when this rule runs
		// on that packet.
		theFiringLogicRules.add(new MultipleCriticalEventParallelFiringLogicRule());
		theFiringLogicRules.add(new BatteryDischargedFiringLogicRule());
		theFiringLogicRules.add(new BatteryChargeInRangeFiringLogicRule());
		theFiringLogicRules.add(new TurnOffInitiatedFiringLogicRule());
		theFiringLogicRules.add(new InternalTempFiringLogicRule());
		theFiringLogicRules.add(new MinRedundancyFiringLogicRule());
		theFiringLogicRules.add(new ParallelRedundancyLostFiringLogicRule());
		theFiringLogicRules.add(new MinLoadCapFiringLogicRule());
		// Last firing rule, so on each packet it runs after all the others and after every state
		// update rule.
		theFiringLogicRules.add(new OutletTurnOffInitiatedFiringLogicRule());
	}
}
