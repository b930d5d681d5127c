/*
 * Builds the concrete rule set for this subclass of EventAggregatorRuleManager. The constructor
 * hands the ServiceManager to the base class, and initRules fills two inherited collections:
 * theInputEventRules gets 25 new input event rule objects and theFiringLogicRules gets 24 new
 * firing logic rule objects. Every rule is created fresh inside initRules, so two managers never
 * share a rule object. Only CommEstablishedFiringLogicRule receives a constructor argument, the
 * inherited services field; all other rules are built with no arguments.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.components.psaggregator.rules.redundant.BatteryChargeInRangeFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.BatteryChargeInRangeInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.BatteryDischargedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.BatteryDischargedInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.BypassFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.BypassInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.BypassManualFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.BypassManualInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.BypassSwitchFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.BypassSwitchInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.CommEstablishedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.CommEstablishedInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.CommLostFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.CommLostInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.CommLostWhileOnBatteryFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.CommLostWhileOnBatteryInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.EnvironmentMonitorInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.InternalTempFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.InternalTempInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.LowBatteryFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.LowBatteryInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.MinLoadCapFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.MinLoadCapInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.MinRedundancyFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.MinRedundancyInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.MonitoringStartedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.MonitoringStartedInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.MultipleCriticalEventRedundantFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.NetCommLostFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.NetCommLostInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.OutletOffInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.OutletOnInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.OutletTurnOffInitiatedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.OutletTurnOffInitiatedInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.OverloadFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.OverloadInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.OverloadSolvedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.OverloadSolvedInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.PowerFailedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.PowerFailedInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.PowerOffInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.PowerRestoredFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.PowerRestoredInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.ReturnFromLowBatteryFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.ReturnFromLowBatteryInputEventRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.SinglePowerFailedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.SinglePowerRestoredFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.TurnOffInitiatedFiringLogicRule;
import com.meldevo.m11.components.psaggregator.rules.redundant.TurnOffInitiatedInputEventRule;
import com.meldevo.pcns.ServiceManager;

/**
 * Adds only a constructor and initRules to its base, so an instance can be passed wherever
 * EventBusAggregator expects an EventAggregatorRuleManager; EventBusAggregator then wires it to
 * the M11 side of the event bus and, through setDataBusAggregator, to a DataBusAggregator.
 */
public class EventAggregatorRuleManagerRedundant extends EventAggregatorRuleManager
{
    public EventAggregatorRuleManagerRedundant(ServiceManager theServices)
    {
        // Nothing is stored in this class; initRules later reads the inherited services field
        // instead of a copy kept here.
        super(theServices);
    }

    /**
     * Only appends: nothing here clears the two collections first, so a second call would add
     * another full set of rule objects beside the first. The two lists are neither in the same
     * order nor one-to-one, since several rules below have no same-named partner in the other
     * list.
     */
    protected void initRules()
    {
        // Input Event Rules
        theInputEventRules.add(new BatteryChargeInRangeInputEventRule());
        // Pairs by name with BatteryDischargedFiringLogicRule, which is added fourth in the firing
        // list.
        theInputEventRules.add(new BatteryDischargedInputEventRule());
        // Bypass is added before BypassManual here, while the firing list adds
        // BypassManualFiringLogicRule before BypassFiringLogicRule.
        theInputEventRules.add(new BypassInputEventRule());
        theInputEventRules.add(new BypassManualInputEventRule());
        theInputEventRules.add(new BypassSwitchInputEventRule());
        theInputEventRules.add(new CommEstablishedInputEventRule());
        // CommLost precedes CommLostWhileOnBattery in this list; the firing list adds the two in
        // the reverse order.
        theInputEventRules.add(new CommLostInputEventRule());
        theInputEventRules.add(new CommLostWhileOnBatteryInputEventRule());
        // No EnvironmentMonitor firing logic rule is added below, so this input rule has no
        // same-named partner.
        theInputEventRules.add(new EnvironmentMonitorInputEventRule());
        theInputEventRules.add(new InternalTempInputEventRule());
        theInputEventRules.add(new LowBatteryInputEventRule());
        theInputEventRules.add(new MinLoadCapInputEventRule());
        theInputEventRules.add(new MinRedundancyInputEventRule());
        theInputEventRules.add(new MonitoringStartedInputEventRule());
        theInputEventRules.add(new NetCommLostInputEventRule());
        theInputEventRules.add(new OverloadInputEventRule());
        theInputEventRules.add(new OverloadSolvedInputEventRule());
        // PowerFailed and PowerRestored are the only power input rules with same-named firing
        // rules; the SinglePowerFailed and SinglePowerRestored firing rules have no input rule of
        // their own.
        theInputEventRules.add(new PowerFailedInputEventRule());
        // PowerOff has no firing logic rule of the same name in this class.
        theInputEventRules.add(new PowerOffInputEventRule());
        theInputEventRules.add(new PowerRestoredInputEventRule());
        theInputEventRules.add(new TurnOffInitiatedInputEventRule());
        // Of the three outlet input rules, only OutletTurnOffInitiated has a same-named firing
        // rule, added last in the firing list; OutletOff and OutletOn have none. It follows
        // TurnOffInitiated here, and the firing list keeps that same relative order.
        theInputEventRules.add(new OutletTurnOffInitiatedInputEventRule());
        theInputEventRules.add(new OutletOffInputEventRule());
        theInputEventRules.add(new OutletOnInputEventRule());
        // ReturnFromLowBattery comes last among the input rules but second among the firing rules,
        // directly after LowBatteryFiringLogicRule.
        theInputEventRules.add(new ReturnFromLowBatteryInputEventRule());

        // Firing Logic Rules
        theFiringLogicRules.add(new LowBatteryFiringLogicRule());
        theFiringLogicRules.add(new ReturnFromLowBatteryFiringLogicRule());
        theFiringLogicRules.add(new BatteryChargeInRangeFiringLogicRule());
        theFiringLogicRules.add(new BatteryDischargedFiringLogicRule());
        theFiringLogicRules.add(new BypassManualFiringLogicRule());
        theFiringLogicRules.add(new BypassFiringLogicRule());
        theFiringLogicRules.add(new BypassSwitchFiringLogicRule());
        // The only rule given a constructor argument. It receives whatever the inherited services
        // field holds at the moment initRules runs, so that field has to be assigned before this
        // method is called if the rule is to get the ServiceManager.
        theFiringLogicRules.add(new CommEstablishedFiringLogicRule(services));
        // Added before CommLostFiringLogicRule, the reverse of the order of the matching input
        // rules.
        theFiringLogicRules.add(new CommLostWhileOnBatteryFiringLogicRule());
        theFiringLogicRules.add(new CommLostFiringLogicRule());
        theFiringLogicRules.add(new InternalTempFiringLogicRule());
        theFiringLogicRules.add(new MinLoadCapFiringLogicRule());
        theFiringLogicRules.add(new MinRedundancyFiringLogicRule());
        theFiringLogicRules.add(new MonitoringStartedFiringLogicRule());
        // Has no same-named input event rule in this class, and it is the only firing rule here
        // whose name carries the Redundant suffix.
        theFiringLogicRules.add(new MultipleCriticalEventRedundantFiringLogicRule());
        theFiringLogicRules.add(new NetCommLostFiringLogicRule());
        theFiringLogicRules.add(new OverloadFiringLogicRule());
        theFiringLogicRules.add(new OverloadSolvedFiringLogicRule());
        theFiringLogicRules.add(new PowerFailedFiringLogicRule());
        theFiringLogicRules.add(new PowerRestoredFiringLogicRule());
        // SinglePowerFailed and SinglePowerRestored have no input rule of their own here, unlike
        // PowerFailed and PowerRestored just above.
        theFiringLogicRules.add(new SinglePowerFailedFiringLogicRule());
        theFiringLogicRules.add(new SinglePowerRestoredFiringLogicRule());
        theFiringLogicRules.add(new TurnOffInitiatedFiringLogicRule());
        theFiringLogicRules.add(new OutletTurnOffInitiatedFiringLogicRule());
    }
}
