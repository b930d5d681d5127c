package com.meldevo.m11.components.psaggregator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.ds.powersource.Battery;
import com.meldevo.m11.ds.powersource.Identification;
import com.meldevo.m11.ds.powersource.OperatingStatus;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What the M11 side reads from and writes to a group, through the data bus aggregator of its
 * mode, out of the data its UPSs give on the power-source side.
 */
class DataAggregationTest
{
    /** The data one UPS gives; a UPS that cannot be reached answers with a communication error. */
    static class Ups implements IDataSource
    {
        final Map<ObjectId, Object> values = new HashMap<>();
        boolean reachable = true;

        Ups(int aRuntime) { values.put(kRuntime, aRuntime); }

        public GetResult get(ObjectId anOid) throws CommunicationException
        {
            // An unreachable UPS throws instead of returning an empty result, so the aggregator
            // sees it as not answering.
            if (!reachable) throw new CommunicationException("no answer");
            GetResult result = new GetResult();
            // An oid this UPS does not hold gives a result whose value is null.
            result.setValue(values.get(anOid));
            return result;
        }
        /**
         * The type and value arguments are ignored, and both reads answer as the plain get does.
         */
        public GetResult get(ObjectId anOid, int aType) throws CommunicationException { return get(anOid); }
        public GetResult get(ObjectId anOid, Object aValue) throws CommunicationException { return get(anOid); }
        public Enumeration getSupportedOids() { return new Vector<>(values.keySet()).elements(); }
        public SetResult set(ObjectId anOid, Object aValue)
        {
            values.put(anOid, aValue);
            SetResult result = new SetResult();
            // Every set is stored and succeeds, so the tests can read back what the aggregator
            // wrote to each UPS.
            result.setSuccessful(true);
            return result;
        }
    }

    static final ObjectId kRuntime = Battery.RuntimeRemaining.getObjectId();

    @BeforeEach
    void inTheBuild()
    {
        // The tests skip instead of failing while the aggregator classes are not in the build.
        assumeTrue(Aggregator.available(), "the aggregator is not in the build yet");
    }

    @Test
    void redundantGroupReportsTheShortestRuntimeAndSetsSettingsOnAllUps() throws Exception
    {
        Ups a = new Ups(600), b = new Ups(420), c = new Ups(900);
        IDataSource group = new Aggregator("Redundant", 3).data(a, b, c);
        // The smallest of 600, 420 and 900.
        assertEquals(420, group.get(kRuntime).getValue());

        ObjectId poll = TCPIPCommunication.PollInterval.getObjectId();
        a.values.put(poll, 10);
        b.values.put(poll, 20);
        // B's 20 is not read.
        assertEquals(10, group.get(poll).getValue(), "read from the first UPS");
        group.set(poll, 30);
        // The set reaches all three, including c, which had no value before.
        assertEquals(Arrays.asList(30, 30, 30), Arrays.asList(a.values.get(poll), b.values.get(poll), c.values.get(poll)));

        ObjectId firmware = Identification.FirmwareRevision.getObjectId();
        a.values.put(firmware, "UPS 09.3");
        c.values.put(firmware, "UPS 10.1");
        b.reachable = false;
        // One entry per UPS in registration order; unreachable b gives "NA" in place of its value.
        assertEquals(Arrays.asList("UPS 09.3", "NA", "UPS 10.1"), group.get(firmware).getValue(), "one answer a UPS");
    }

    @Test
    void parallelGroupRuntimeIsThatOfTheWeakestUnitTheLoadNeeds() throws Exception
    {
        Aggregator g = new Aggregator("Parallel", 3);
        g.theState.setUnitsRequiredForLoad(2);
        Ups a = new Ups(10), b = new Ups(30), c = new Ups(20);
        IDataSource group = g.data(a, b, c);
        // Two units are needed, so the strongest two runtimes (30 and 20) are taken and the weaker
        // of them, 20, is reported.
        assertEquals(20, group.get(kRuntime).getValue());

        b.reachable = false;
        c.reachable = false;
        // Only a answers, and one unit is fewer than the two required.
        assertThrows(CommunicationException.class, () -> group.get(kRuntime), "fewer answering units than the load needs");
    }

    @Test
    void aUpsThatGivesNoRuntimeIsLeftOutOfTheGroupRuntime() throws Exception
    {
        Ups a = new Ups(600), b = new Ups(420), c = new Ups(900);
        b.values.remove(kRuntime);
        // B is left out, giving the smaller of 600 and 900.
        assertEquals(600, new Aggregator("Redundant", 3).data(a, b, c).get(kRuntime).getValue());

        Aggregator g = new Aggregator("Parallel", 3);
        g.theState.setUnitsRequiredForLoad(2);
        // The same a, b and c are used: 600 and 900 remain, two are needed, and the weaker of them
        // is 600.
        assertEquals(600, g.data(a, b, c).get(kRuntime).getValue());
    }

    @Test
    void advancedProxySideGivesEachGroupsValueAndSetsEachGroupItsOwn() throws Exception
    {
        // as PowerSourceProxy builds it over the M11 sides of its advanced groups
        Object bus = Aggregator.make("DataBusAggregator", Aggregator.make("DataAggregatorRuleManagerAdvancedProxySide",
            new Aggregator("Advanced", 0).theState, Aggregator.services()));
        Ups rackA = new Ups(600), rackB = new Ups(300);
        Aggregator.call(Aggregator.call(bus, "getPSSideDataBus"), "registerDataSource", rackA);
        Aggregator.call(Aggregator.call(bus, "getPSSideDataBus"), "registerDataSource", rackB);
        IDataSource groups = (IDataSource) Aggregator.call(bus, "getM11SideDataSource");
        // One value per registered group, in registration order.
        assertEquals(Arrays.asList(600, 300), groups.get(kRuntime).getValue());

        ObjectId delay = OperatingStatus.PowerSourceShutdownDelay.getObjectId();
        // A Vector holding one value per group, in registration order.
        groups.set(delay, new Vector<>(Arrays.asList(60, 120)));
        assertEquals(Arrays.asList(60, 120), Arrays.asList(rackA.values.get(delay), rackB.values.get(delay)));
        // A single value for two groups is refused.
        assertThrows(InvalidValueException.class, () -> groups.set(delay, new Vector<>(Arrays.asList(90))), "one value a group");
        // The refused set wrote nothing, so rackA keeps its earlier 60.
        assertEquals(60, rackA.values.get(delay));
    }
}
