/*
 * Builds a fresh event bus aggregator before each test, with two power source side consumers
 * standing for two parallel units and a recorder on the M11 side that keeps every event the
 * aggregator posts. The tests send events into single units and count the active events that were
 * posted, so each count shows whether a unit's event changed the aggregated view. Both units first
 * report communication established, so every test starts with one CommunicationEstablished already
 * posted. The last test captures the aggregator's state through a DataBusAggregator subclass and
 * holds that state's lock while another thread sends an event.
 */
package com.meldevo.m11.components.PSAggregator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.NetCommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.events.flexevents.powersource.Group;
import com.meldevo.m11.ds.events.internalevents.powersource.OperationalEvents;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The older PSAggregator's event rules over two parallel units, as its event bus feeds them: one
 * PowerFailed while any communicating unit outside hot standby is on battery, PowerRestored only
 * once none is, and CommunicationLost while any unit has lost its link.
 */
class OlderPSAggregatorRulesTest
{
    /**
     * The list is copy-on-write because update may add to it from another thread, as in the last
     * test, while the test thread streams over it.
     */
    private final List<Event> theEvents = new CopyOnWriteArrayList<Event>();
    private IEventConsumer[] theUnits;
    private AggregatorState theState;

    /**
     * The recorder declares Group.kOid as the one id it consumes, and records every event it
     * receives without filtering.
     */
    private final IEventConsumer theRecorder = new IEventConsumer()
    {
        public Enumeration getConsumedEvents()
        {
            Vector<ObjectId> theIds = new Vector<ObjectId>();
            theIds.add(Group.kOid);
            return theIds.elements();
        }
        // Registration calls are ignored, since the recorder only needs update.
        public void registerEventProducer(IEventProducer aProducer) {}
        public void unRegisterEventProducer(IEventProducer aProducer) {}
        public void update(Event anEvent) { theEvents.add(anEvent); }
    };

    @BeforeEach
    void twoCommunicatingUnits() throws Exception
    {
        // The index is static and would carry over from the previous test's bus, so it is reset to
        // 0 before a new bus is built.
        EventBusAggregator.theStaticPSIndex = 0;
        EventBusAggregator theBus = new EventBusAggregator();
        theBus.setDataBusAggregator(new DataBusAggregator()
        {
            // setAggregatorState is overridden to keep the state for the last test, and it still
            // calls super so the aggregator works as usual.
            void setAggregatorState(AggregatorState aState) { theState = aState; super.setAggregatorState(aState); }
        });
        // Each call returns another power source side consumer of the same bus; index 0 and 1
        // below refer to these two units.
        theUnits = new IEventConsumer[] {theBus.getPSSideEventConsumer(), theBus.getPSSideEventConsumer()};
        // The recorder is registered before start, so it also sees the events posted by the setup
        // sends.
        theBus.getM11SideEventProducer().registerEventConsumer(theRecorder);
        theBus.start();
        send(0, CommunicationEstablished.kOid, true);
        send(1, CommunicationEstablished.kOid, true);
    }

    private void send(int aUnit, ObjectId anEvent, boolean isActive)
    {
        theUnits[aUnit].update(new Event(anEvent, isActive));
    }

    /** How often the aggregator has posted the event, active. */
    private long posted(ObjectId anEvent)
    {
        // Inactive events are not counted, so a cleared event never adds to a count.
        return theEvents.stream().filter(e -> e.isActive() && e.getObjectId().equals(anEvent)).count();
    }

    @Test
    void powerFailsOnceAndIsRestoredOnlyWhenNoUnitIsOnBattery()
    {
        assertEquals(1, posted(CommunicationEstablished.kOid));
        send(0, PowerFailed.kOid, true);
        // Unit 0 on battery: 1 PowerFailed. Unit 1 joining adds none, unit 0 alone recovering
        // posts no PowerRestored, unit 1 recovering posts it, and a new failure raises the count
        // to 2.
        assertEquals(1, posted(PowerFailed.kOid));
        send(1, PowerFailed.kOid, true);
        assertEquals(1, posted(PowerFailed.kOid));
        send(0, PowerRestored.kOid, true);
        assertEquals(0, posted(PowerRestored.kOid));
        send(1, PowerRestored.kOid, true);
        assertEquals(1, posted(PowerRestored.kOid));
        send(1, PowerFailed.kOid, true);
        assertEquals(2, posted(PowerFailed.kOid));
    }

    @Test
    void aUnitInHotStandbyOnBatteryFailsNoPower()
    {
        send(1, OperationalEvents.SilconSwitchedIntoStandby.getObjectId(), true);
        send(1, PowerFailed.kOid, true);
        // Unit 1 is in standby when it goes on battery, so nothing is posted; only unit 0 failing
        // posts one.
        assertEquals(0, posted(PowerFailed.kOid));
        send(0, PowerFailed.kOid, true);
        assertEquals(1, posted(PowerFailed.kOid));
    }

    @Test
    void oneUnitLosingItsLinkLosesCommunicationUntilEveryUnitHasItAgain()
    {
        send(0, CommunicationLost.kOid, true);
        // The first loss is posted, the second is not; unit 0 coming back posts nothing, so the
        // count stays at the setup's 1 until unit 1 also returns and makes it 2.
        assertEquals(1, posted(CommunicationLost.kOid));
        send(1, CommunicationLost.kOid, true);
        assertEquals(1, posted(CommunicationLost.kOid));
        send(0, CommunicationEstablished.kOid, true);
        assertEquals(1, posted(CommunicationEstablished.kOid));
        send(1, CommunicationEstablished.kOid, true);
        assertEquals(2, posted(CommunicationEstablished.kOid));
    }

    @Test
    void aUnitWhoseNetworkIsBackButNotItsUpsLinkLosesCommunicationInsteadOfTheNetwork()
    {
        send(0, NetCommunicationLost.kOid, true);
        assertEquals(1, posted(NetCommunicationLost.kOid));
        // The list is cleared so the counts below cover only what follows the network loss.
        theEvents.clear();
        send(0, CommunicationLost.kOid, true);
        assertEquals(1, posted(CommunicationLost.kOid));
        // The network loss is posted again as inactive, cleared in favour of the UPS link loss.
        assertEquals(1, theEvents.stream().filter(e -> !e.isActive() && e.getObjectId().equals(NetCommunicationLost.kOid)).count());
    }

    @Test
    void theStateRulesWaitForTheStateThatAnotherUnitsEventHolds() throws Exception
    {
        // With the load set for unit 0, units required reads 1 until unit 1's PowerFailed has been
        // handled, after which it reads 3.
        theState.setLoad(0, 250);
        Thread theOther = new Thread(() -> send(1, PowerFailed.kOid, true));
        synchronized (theState)
        {
            theOther.start();
            // The loop waits up to about 2 s for the other thread to be BLOCKED on a monitor, here
            // the state's lock held by this thread.
            for (int i = 0; i < 200 && theOther.getState() != Thread.State.BLOCKED; i++)
                Thread.sleep(10);
            // While the lock is held the value is still 1, so the other unit's event has not yet
            // been applied.
            assertEquals(1, theState.getUnitsRequiredForLoad());
        }
        theOther.join(5000);
        // After the lock is released and the thread has finished, the value is 3, showing that the
        // rule waited for the lock.
        assertEquals(3, theState.getUnitsRequiredForLoad());
    }
}
