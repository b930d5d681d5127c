/*
 * Fills the base manager's rule lists with the advanced rule set: input event rules, which the
 * base manager calls as matching events arrive, and firing logic rules, which it runs in the order
 * added here on each FlexRulesCompleteOnPacket event. No state update rules are added, so on that
 * packet event the state update loop runs nothing and the firing rules are the only work done
 * under the AggregatorState lock. The base constructor calls initRules and then gives every listed
 * rule the same manager and the same shared state.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.components.psaggregator.rules.advanced.BatteryChargeInRangeFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.BatteryChargeInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.BatteryDischargedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.BypassFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.BypassInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.BypassManualFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.BypassManualInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.BypassSwitchFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.BypassSwitchInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.CommEstablishedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.CommEstablishedInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.CommLostFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.CommLostInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.CommLostWhileOnBatteryFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.CommLostWhileOnBatteryInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.EnvironmentMonitorInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.InternalTempFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.InternalTempInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.LowBatteryFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.LowBatteryInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.MinLoadCapFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.MinLoadCapInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.MinRedundancyFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.MinRedundancyInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.MonitoringStartedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.MonitoringStartedInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.MultipleCriticalEventAdvancedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.NetCommLostFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.NetCommLostInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.OutletOffInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.OutletOnInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.OutletTurnOffInitiatedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.OutletTurnOffInitiatedInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.OverloadFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.OverloadInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.OverloadSolvedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.PowerFailedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.PowerFailedInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.PowerOffInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.PowerRestoredFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.PowerRestoredInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.ReturnFromLowBatteryFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.TurnOffInitiatedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.advanced.TurnOffInitiatedInputEventRule;
import com.meldevo.pcns.ServiceManager;

/**
 * Differs from the parallel manager only in which rule classes it lists and in their order; event
 * dispatch, locking and data bus access are all inherited.
 */
public class EventAggregatorRuleManagerAdvanced extends EventAggregatorRuleManager
{
	/**
	 * All rule setup happens inside this super call: the base constructor stores services, creates
	 * the empty lists and the AggregatorState, calls initRules, and only then wires the rules. Any
	 * field declared in this class would still hold its default value while initRules runs, so
	 * initRules must not depend on one.
	 */
	public EventAggregatorRuleManagerAdvanced(ServiceManager services) {
		super(services);
	}

	/**
	 * Called once from the base constructor, after it has assigned services, so the rules built
	 * here can take it as a constructor argument.
	 */
	protected void initRules() {

		// Each event that is not the packet event and has an id is offered to every input rule in
		// this list order, and update is called once for each consumed id that equals the event id
		// or is a prefix of it, so one event can reach several rules. A rule's constructor runs
		// before its manager and state are set, so it cannot use either.
		theInputEventRules.add(new BatteryChargeInputEventRule());
		theInputEventRules.add(new BypassInputEventRule());
		theInputEventRules.add(new BypassManualInputEventRule());
		theInputEventRules.add(new BypassSwitchInputEventRule());
		theInputEventRules.add(new CommEstablishedInputEventRule());
		theInputEventRules.add(new CommLostInputEventRule());
		theInputEventRules.add(new CommLostWhileOnBatteryInputEventRule());
		theInputEventRules.add(new EnvironmentMonitorInputEventRule());
        theInputEventRules.add(new InternalTempInputEventRule());
        theInputEventRules.add(new LowBatteryInputEventRule());
        theInputEventRules.add(new MinLoadCapInputEventRule());
        theInputEventRules.add(new MinRedundancyInputEventRule());
		theInputEventRules.add(new MonitoringStartedInputEventRule());
		theInputEventRules.add(new NetCommLostInputEventRule());
		// These three outlet rules and the power failed rule below are the only input rules in
		// this set that receive the service manager.
		theInputEventRules.add(new OutletTurnOffInitiatedInputEventRule(services));
		theInputEventRules.add(new OutletOffInputEventRule(services));
		theInputEventRules.add(new OutletOnInputEventRule(services));
		theInputEventRules.add(new OverloadInputEventRule());
		theInputEventRules.add(new PowerFailedInputEventRule(services));
		theInputEventRules.add(new PowerOffInputEventRule());
		theInputEventRules.add(new PowerRestoredInputEventRule());
		theInputEventRules.add(new TurnOffInitiatedInputEventRule());

		// Firing rules run in this order under the state lock on each packet event. If a rule
		// dispatches an event through the manager, dispatchEvent records that event's active flag
		// in the shared state before the next rule runs, so a rule placed later, such as the
		// return from low battery rule after the low battery rule, can see it on the same packet.
		theFiringLogicRules.add(new LowBatteryFiringLogicRule());
		theFiringLogicRules.add(new ReturnFromLowBatteryFiringLogicRule());
		theFiringLogicRules.add(new BatteryChargeInRangeFiringLogicRule());
		theFiringLogicRules.add(new BatteryDischargedFiringLogicRule());
		theFiringLogicRules.add(new BypassManualFiringLogicRule());
		theFiringLogicRules.add(new BypassFiringLogicRule());
		theFiringLogicRules.add(new BypassSwitchFiringLogicRule());
		theFiringLogicRules.add(new CommEstablishedFiringLogicRule(services));
		theFiringLogicRules.add(new CommLostWhileOnBatteryFiringLogicRule());
		theFiringLogicRules.add(new CommLostFiringLogicRule());
		theFiringLogicRules.add(new InternalTempFiringLogicRule());
		theFiringLogicRules.add(new MinLoadCapFiringLogicRule());
		theFiringLogicRules.add(new MinRedundancyFiringLogicRule());
		theFiringLogicRules.add(new MonitoringStartedFiringLogicRule());
		theFiringLogicRules.add(new NetCommLostFiringLogicRule());
		theFiringLogicRules.add(new OverloadFiringLogicRule());
		theFiringLogicRules.add(new OverloadSolvedFiringLogicRule());
		theFiringLogicRules.add(new PowerFailedFiringLogicRule(services));
		theFiringLogicRules.add(new PowerRestoredFiringLogicRule(services));
		theFiringLogicRules.add(new TurnOffInitiatedFiringLogicRule());
		theFiringLogicRules.add(new OutletTurnOffInitiatedFiringLogicRule());
		// Last in the list, so on each packet it runs after every other firing rule and after any
		// state they changed.
		theFiringLogicRules.add(new MultipleCriticalEventAdvancedFiringLogicRule());
	}

}
