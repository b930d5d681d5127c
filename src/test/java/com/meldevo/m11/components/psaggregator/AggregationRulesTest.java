/*
 * Feeds per-UPS events into an Aggregator built from a mode name and a unit count, and checks the
 * group events it sends. send takes a unit index, an event id and an active flag. count tallies
 * the group events sent with that id and flag, and text returns a sent event's message. Counts are
 * cumulative, so each assertion reflects every send made earlier in the same test. Every test is
 * skipped while Aggregator.available() is false.
 */
package com.meldevo.m11.components.psaggregator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.m11.ds.events.flexevents.powersource.Redundancy;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.events.internalevents.powersource.OperationalEvents;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each aggregation mode turns the events of its UPSs into the events of the group, by its rules.
 */
class AggregationRulesTest
{
    /**
     * Ids of the on-battery and back-on-line events, which most tests drive.
     */
    static final ObjectId kPowerFailed = UtilityLineStatus.PowerFailed.getObjectId();
    static final ObjectId kPowerRestored = UtilityLineStatus.PowerRestored.getObjectId();

    @BeforeEach
    void inTheBuild()
    {
        // A failed assumption marks the test skipped rather than failed.
        assumeTrue(Aggregator.available(), "the aggregator is not in the build yet");
    }

    @Test
    void redundantGroupIsOnBatteryOnlyWhenMoreThanOneUpsIs() throws Exception
    {
        // With three redundant units, one UPS on battery is covered by the others; the group goes
        // on battery only at the second.
        Aggregator g = new Aggregator("Redundant", 3);
        g.send(0, kPowerFailed, true);
        assertEquals(0, g.count(kPowerFailed, true), "one UPS on battery leaves the group on line");

        g.send(1, kPowerFailed, true);
        assertEquals(1, g.count(kPowerFailed, true));
        assertEquals("UPS on battery: input power failed.", g.text(kPowerFailed));
        g.send(2, kPowerFailed, true);
        // A third UPS on battery sends no second group event.
        assertEquals(1, g.count(kPowerFailed, true), "the group event is sent once");

        g.send(2, kPowerRestored, true);
        // Restoring unit 2 still leaves units 0 and 1 on battery, more than one, so the group is
        // not restored yet.
        assertEquals(0, g.count(kPowerRestored, true), "two UPSs still on battery");
        // Unit 1 restored leaves only unit 0 on battery. The group sends power failed as inactive,
        // to clear it, and then power restored.
        g.send(1, kPowerRestored, true);
        assertEquals(1, g.count(kPowerFailed, false), "power failed is cleared");
        assertEquals(1, g.count(kPowerRestored, true));
    }

    @Test
    void redundantGroupTurnedOffIsClearedWhenPowerIsRestored() throws Exception
    {
        Aggregator g = new Aggregator("Redundant", 2);
        ObjectId off = UtilityLineStatus.PowerOff.getObjectId();
        ObjectId turnOff = ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId();
        g.send(0, kPowerFailed, true);
        g.send(1, kPowerFailed, true);
        g.send(0, off, true);
        g.send(1, off, true);
        // With both UPSs on battery and then off, one active group turn-off event is sent.
        assertEquals(1, g.count(turnOff, true));

        // A restore from a single unit is enough to clear the group's turn-off.
        g.send(1, kPowerRestored, true);
        assertEquals(1, g.count(turnOff, false), "the group's turn-off is cleared with the restore");
    }

    @Test
    void parallelGroupIsOnBatteryWhenMoreUnitsThanAreSpareAreOnBattery() throws Exception
    {
        // no load reported: one unit carries it, so two of three are spare
        Aggregator g = new Aggregator("Parallel", 3);
        g.send(0, kPowerFailed, true);
        g.send(1, kPowerFailed, true);
        // Two units on battery are not more than the two spare ones.
        assertEquals(0, g.count(kPowerFailed, true));
        g.send(2, kPowerFailed, true);
        // Three units on battery exceed the two spare ones.
        assertEquals(1, g.count(kPowerFailed, true));

        // Back to two on battery, equal to the spare count, so power failed clears.
        g.send(2, kPowerRestored, true);
        assertEquals(1, g.count(kPowerFailed, false), "no more units on battery than are spare");
        assertEquals(1, g.count(kPowerRestored, true));
    }

    @Test
    void parallelUnitWithoutCommunicationIsNotCounted() throws Exception
    {
        Aggregator g = new Aggregator("Parallel", 3);
        // With unit 2 unreachable, two units are counted, so the first failure falls on the spare.
        g.send(2, Communication.CommunicationLost.getObjectId(), true);
        g.send(0, kPowerFailed, true);
        assertEquals(0, g.count(kPowerFailed, true), "one of two reachable units is spare");
        g.send(1, kPowerFailed, true);
        assertEquals(1, g.count(kPowerFailed, true));
    }

    @Test
    void redundantLowBatteryNeedsTwoUps() throws Exception
    {
        Aggregator g = new Aggregator("Redundant", 2);
        ObjectId low = Battery.LowBattery.getObjectId();
        g.send(0, low, true);
        assertEquals(0, g.count(low, true));
        g.send(1, low, true);
        assertEquals(1, g.count(low, true));
        // The state is read directly to confirm that low battery is held active, not merely sent.
        assertTrue(g.theState.isEventActive(low));
        // One unit returning leaves one low UPS, which redundancy covers.
        g.send(0, Battery.ReturnFromLowBattery.getObjectId(), true);
        assertEquals(1, g.count(low, false), "one UPS low is covered again");
        assertEquals(1, g.count(Battery.ReturnFromLowBattery.getObjectId(), true));
    }

    @Test
    void redundantSinglePowerFailedGivesWayToTheGroupAndIsRestoredWhenNoUpsIsOnBattery() throws Exception
    {
        Aggregator g = new Aggregator("Redundant", 2);
        ObjectId single = MultipleEvent.SinglePowerFailed.getObjectId();
        ObjectId singleRestored = MultipleEvent.SinglePowerRestored.getObjectId();
        g.send(0, kPowerFailed, true);
        // One UPS on battery shows as the single power failed event.
        assertEquals(1, g.count(single, true));
        g.send(1, kPowerFailed, true);
        // When the group itself goes on battery, the single event is cleared.
        assertEquals(1, g.count(single, false), "the group's power failed takes its place");
        assertEquals(0, g.count(singleRestored, true), "not restored while the group is on battery");
        g.send(1, kPowerRestored, true);
        // The count is cumulative: this second active single event comes once unit 1 is back, with
        // unit 0 still on battery.
        assertEquals(2, g.count(single, true), "one UPS on battery again");
        g.send(0, kPowerRestored, true);
        // Single power restored is sent only once no unit is on battery.
        assertEquals(1, g.count(singleRestored, true));
    }

    @Test
    void redundantCommunicationLostOnBatteryNeedsTwoUpsOnBattery() throws Exception
    {
        Aggregator g = new Aggregator("Redundant", 3);
        ObjectId lostOnBattery = Communication.CommunicationLostOnBattery.getObjectId();
        g.send(0, kPowerFailed, true);
        // Unit 0 loses communication while on battery; alone, it is covered.
        g.send(0, lostOnBattery, true);
        assertEquals(0, g.count(lostOnBattery, true), "one UPS on battery is covered");
        g.send(1, kPowerFailed, true);
        g.send(1, lostOnBattery, true);
        assertEquals(1, g.count(lostOnBattery, true));
        // The group clears communication established and does not also send the plain
        // communication lost event.
        assertEquals(1, g.count(Communication.CommunicationEstablished.getObjectId(), false));
        assertEquals(0, g.count(Communication.CommunicationLost.getObjectId(), true), "not also as plain communication lost");
    }

    @Test
    void parallelUnitsInHotStandbyAreNotCountedOnBatteryAndLowBatteryNeedsMoreThanTheSpareUnits() throws Exception
    {
        Aggregator g = new Aggregator("Parallel", 2);
        // A unit in hot standby is left out of the on-battery count, so the two failures count as
        // one, and the single spare absorbs it.
        g.send(0, OperationalEvents.SilconSwitchedIntoStandby.getObjectId(), true);
        g.send(0, kPowerFailed, true);
        g.send(1, kPowerFailed, true);
        assertEquals(0, g.count(kPowerFailed, true), "the unit in hot standby is not carrying the load on battery");
        g.send(0, OperationalEvents.SilconSwitchedOffStandby.getObjectId(), true);
        // After leaving standby, unit 0 fails again and now counts: two on battery exceed one
        // spare.
        g.send(0, kPowerFailed, true);
        assertEquals(1, g.count(kPowerFailed, true));

        ObjectId low = Battery.LowBattery.getObjectId();
        // Low battery follows the same spare count: one of two is absorbed, and two are not.
        g.send(0, low, true);
        assertEquals(0, g.count(low, true), "one of two units is spare");
        g.send(1, low, true);
        assertEquals(1, g.count(low, true));
    }

    @Test
    void redundantMinimumRedundancyLostAndRegained() throws Exception
    {
        Aggregator g = new Aggregator("Redundant", 2);
        ObjectId lost = Redundancy.MinRedundancyLost.getObjectId();
        ObjectId regained = Redundancy.MinRedundancyRegained.getObjectId();
        // Minimum redundancy lost on one of two UPSs is covered, and lost on both sends the group
        // event. A regain on one unit clears it.
        g.send(0, lost, true);
        assertEquals(0, g.count(lost, true));
        g.send(1, lost, true);
        assertEquals(1, g.count(lost, true));
        g.send(0, regained, true);
        assertEquals(1, g.count(lost, false));
        assertEquals(1, g.count(regained, true));
    }

    @Test
    void parallelRedundancyLostWhenMoreUnitsLoseItThanAreSpare() throws Exception
    {
        Aggregator g = new Aggregator("Parallel", 2);
        ObjectId lost = Redundancy.ParallelRedundancyLost.getObjectId();
        ObjectId regained = Redundancy.ParallelRedundancyRegained.getObjectId();
        // Parallel redundancy lost on one of two units is absorbed by the spare. Both send the
        // group event, and one regain clears it.
        g.send(0, lost, true);
        assertEquals(0, g.count(lost, true), "one of two units is spare");
        g.send(1, lost, true);
        assertEquals(1, g.count(lost, true));
        g.send(1, regained, true);
        assertEquals(1, g.count(lost, false));
        assertEquals(1, g.count(regained, true));
    }

    @Test
    void redundantCommunicationLostWhenTwoUpsOnLineAreUnreachable() throws Exception
    {
        Aggregator g = new Aggregator("Redundant", 2);
        ObjectId lost = Communication.CommunicationLost.getObjectId();
        g.send(0, lost, true);
        // One unreachable UPS of two leaves the group's communication lost inactive.
        assertFalse(g.theState.isEventActive(lost));
        g.send(1, lost, true);
        assertEquals(1, g.count(lost, true));
    }

    @Test
    void advancedGroupIsOnBatteryWhenMoreUpsThanItsRedundantOnesAreAndSaysWhichGroup() throws Exception
    {
        Aggregator g = new Aggregator("Advanced", 3);
        // as PowerSourceManager.configUpdate sets them for a group of three UPSs that needs two
        g.theState.setAggregatorIdx(4);
        g.theState.setAdvancedGroupName("Rack A");
        g.theState.setTotalRedundantUps(1);

        // One UPS on battery is not more than the one redundant UPS. The group stays on line but
        // sends single power failed.
        g.send(0, kPowerFailed, true);
        assertEquals(0, g.count(kPowerFailed, true));
        assertEquals(1, g.count(MultipleEvent.SinglePowerFailed.getObjectId(), true), "one UPS of the group on battery");
        g.send(1, kPowerFailed, true);
        assertEquals(1, g.count(kPowerFailed, true));
        Event failed = g.theSent.stream().filter(e -> e.getObjectId().equals(kPowerFailed)).findFirst().get();
        // The group power failed event carries the aggregator index set above.
        assertEquals(4, Aggregator.call(failed, "getGroup"));
        // In advanced mode, the message starts with the group name and a colon.
        assertEquals("Rack A: UPS on battery: input power failed.", g.text(kPowerFailed));

        g.send(1, kPowerRestored, true);
        // Back to one on battery, equal to the redundant count, so power failed clears.
        assertEquals(1, g.count(kPowerFailed, false), "back to as many on battery as are redundant");
        // Only the active restore event is taken, and it carries the same group index.
        Event restored = g.theSent.stream().filter(e -> e.getObjectId().equals(kPowerRestored) && e.isActive()).findFirst().get();
        assertEquals(4, Aggregator.call(restored, "getGroup"));
    }

    @Test
    void aMessageWithoutAPlaceholderKeepsItsText() throws Exception
    {
        // The formatter reads its message from the bundle named here, so the name must be set
        // before format is called.
        PSAggregator.setResourceBundleName("com.meldevo.m11.components.psaggregator.i18n.PSAggregatorMultiple");
        // When the message has no placeholder, format with a null argument returns the text
        // unchanged.
        assertEquals("Battery discharged.", new MultipleCriticalEventFormatter("BatteryDischargedFlexEvent", "Low Battery").format(null));
    }
}
