/*
 * Drives both reset-to-defaults objects against a recording bus probe and checks what they write.
 * Each reset receives its bus through a supplier lambda, is fired by setValue and reports through
 * a SetResult. The probe's setsOn returns the values set on one object id, in order. Two tests
 * subclass the probe so that set throws, to see which failures a reset absorbs and which it
 * reports.
 */
package com.meldevo.m11.components.omaha;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.services.RuntimeVerificationGroup;
import com.meldevo.m11.ds.services.ShutdownGroup;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AddRule;
import com.meldevo.m11.ds.services.messageBroadcastGroup.RuleObject;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * ResetApplicationToDefaults and ResetEnvironmentToDefaults write the default actions: the shutdown
 * triggers with their delays, the run time check frequency and the notifier's clearing rules.
 */
class ResetToDefaultsTest
{
    /**
     * JUnit makes one instance of this class per test method, so each test starts with an empty
     * probe.
     */
    private final OmahaBusProbe theServices = new OmahaBusProbe();

    @Test
    void applicationResetWritesTheDefaultTriggersAndRules() throws Exception
    {
        SetResult result = new SetResult();
        // The value passed is null; the test looks only at the result and the recorded writes.
        new ResetApplicationToDefaults(() -> theServices).setValue(null, result);
        assertTrue(result.wasSuccessful());

        Vector<Object> triggers = theServices.setsOn(ShutdownGroup.AddShutdownTrigger.getObjectId());
        ObjectId[] events = {ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId(), Battery.LowBattery.getObjectId(),
            MultipleEvent.MultipleCriticalEvent.getObjectId(), MultipleEvent.CriticalEvent.getObjectId(),
            ShutdownEvents.UPSMainOutletTurnOffInitiated.getObjectId(), ShutdownEvents.UPSOutletTurnOffInitiated.getObjectId()};
        // Delays pair with events by index: the multiple critical and critical triggers wait 10,
        // the other four 0. The triggers must be written in exactly this order, since get(i) is
        // matched by position.
        int[] delays = {0, 0, 10, 10, 0, 0};
        assertEquals(events.length, triggers.size());
        for (int i = 0; i < events.length; i++)
        {
            assertTrue(events[i].equals(((VariableBinding) triggers.get(i)).getObjectId()), "trigger " + i);
            assertEquals(Integer.valueOf(delays[i]), ((VariableBinding) triggers.get(i)).getValue(), "delay " + i);
        }
        // The run time check frequency is expected as the first value written to its id, 30.
        assertEquals(Integer.valueOf(30), theServices.setsOn(RuntimeVerificationGroup.VerificationFrequency.getObjectId()).get(0));
        Vector<Object> rules = theServices.setsOn(AddRule.kOid);
        // Eight clearing rules are written, and only the first is checked: power restored is the
        // affected event and power failed is the rule event.
        assertEquals(8, rules.size());
        RuleObject first = (RuleObject) rules.get(0);
        assertTrue(first.getAffectedEvent().equals(UtilityLineStatus.PowerRestored.getObjectId()));
        assertTrue(first.getRuleEvent().equals(UtilityLineStatus.PowerFailed.getObjectId()));
    }

    @Test
    void environmentResetPairsEachProbeAndContactWithItsClearingEvent() throws Exception
    {
        SetResult result = new SetResult();
        new ResetEnvironmentToDefaults(() -> theServices).setValue(null, result);
        assertTrue(result.wasSuccessful());

        Vector<Object> rules = theServices.setsOn(AddRule.kOid);
        // The eighth and last rule pairs humidity in range on probe 2, as the affected event, with
        // humidity out of range on probe 2.
        assertEquals(8, rules.size());
        RuleObject last = (RuleObject) rules.get(7);
        assertTrue(last.getAffectedEvent().equals(EnvironmentalEvents.HumidityInRangeProbe2.getObjectId()));
        assertTrue(last.getRuleEvent().equals(EnvironmentalEvents.HumidityOutOfRangeProbe2.getObjectId()));
    }

    @Test
    void aRefusedShutdownTriggerLeavesTheOtherDefaultsInPlace() throws Exception
    {
        OmahaBusProbe refusing = new OmahaBusProbe()
        {
            @Override
            public SetResult set(ObjectId anOid, Object aValue)
            {
                // Only shutdown trigger writes throw; every other id still reaches the recording
                // set, so the remaining defaults can be counted.
                if (anOid.equals(ShutdownGroup.AddShutdownTrigger.getObjectId()))
                    throw new IllegalStateException("no shutdowner");
                return super.set(anOid, aValue);
            }
        };
        SetResult result = new SetResult();
        new ResetApplicationToDefaults(() -> refusing).setValue(null, result);

        // Success despite six thrown trigger writes means each failure is caught, and the reset
        // still goes on to the frequency and the eight rules.
        assertTrue(result.wasSuccessful());
        assertEquals(1, refusing.setsOn(RuntimeVerificationGroup.VerificationFrequency.getObjectId()).size());
        assertEquals(8, refusing.setsOn(AddRule.kOid).size());
    }

    @Test
    void anEnvironmentResetWhoseRulesAreRefusedFails() throws Exception
    {
        OmahaBusProbe lost = new OmahaBusProbe()
        {
            @Override
            public SetResult set(ObjectId anOid, Object aValue)
            {
                // Every write throws here, unlike the probe above, so no rule can be stored.
                throw new IllegalStateException("device lost");
            }
        };
        SetResult result = new SetResult();
        new ResetEnvironmentToDefaults(() -> lost).setValue(null, result);
        // A reset that could write no rule reports failure in the result instead of throwing out
        // of setValue, since a throw would fail this test.
        assertFalse(result.wasSuccessful());
    }
}
