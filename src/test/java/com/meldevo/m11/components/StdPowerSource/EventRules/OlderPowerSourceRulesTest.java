package com.meldevo.m11.components.StdPowerSource.EventRules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.ds.environment.contacts.ContactFault1;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLostWhileOnBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.NetCommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.TemperatureNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.UpperAmbientTemperatureExceeded;
import com.meldevo.m11.ds.powersource.communication.CommunicationStatus;
import com.meldevo.m11.ds.powersource.output.OutputState;

import java.lang.reflect.Proxy;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** The older power source's event rules, polled as its event generator polls them, on a stand-in data source. */
class OlderPowerSourceRulesTest
{
    /**
     * A copy-on-write list lets update() add while last() or a stream walks the list without a
     * ConcurrentModificationException.
     */
    private final List<Event> theEvents = new CopyOnWriteArrayList<Event>();

    /** The last state posted for the event, or null if never posted. */
    private Boolean last(ObjectId anEvent)
    {
        // Null, not false, marks an event that was never posted; the last match wins, so a later
        // post overrides an earlier one.
        Boolean theState = null;
        for (Event e : theEvents)
            if (anEvent.equals(e.getObjectId()))
                theState = Boolean.valueOf(e.isActive());
        return theState;
    }

    /** A generator on the data source whose events the test records. */
    private FlexEventGenerator generator(IDataSource aSource)
    {
        FlexEventGenerator theGenerator = new FlexEventGenerator(aSource, null);
        // The consumer is registered before any rule runs, so the first execute's posts are
        // recorded too.
        theGenerator.registerEventConsumer(new IEventConsumer()
        {
            public Enumeration getConsumedEvents() { return null; }
            public void registerEventProducer(IEventProducer aProducer) {}
            public void unRegisterEventProducer(IEventProducer aProducer) {}
            public void update(Event anEvent) { theEvents.add(anEvent); }
        });
        return theGenerator;
    }

    /** A data source that answers every read with the value, or fails when it is null. */
    private static IDataSource source(java.util.function.Function<ObjectId, Object> aValue)
    {
        // Every IDataSource method lands in this handler, and a[0] is cast to ObjectId, so only
        // calls whose first argument is an id can be made on it.
        return (IDataSource) Proxy.newProxyInstance(IDataSource.class.getClassLoader(), new Class[] {IDataSource.class}, (p, m, a) -> {
            Object theValue = aValue.apply((ObjectId) a[0]);
            // A null answer makes the read throw, so the rule sees a failed read rather than a
            // value.
            if (theValue == null)
                throw new CommunicationException(1);
            GetResult theResult = new GetResult();
            theResult.setValue(theValue);
            return theResult;
        });
    }

    @Test
    void theLossEventsRaisedOnBatteryAreClearedWhenCommunicationReturns() throws Exception
    {
        // communication status 2 lost, 1 established, 0 the card cannot be read; output state 2 on battery
        int[] theStatus = {2};
        // While theStatus is 0 every read fails; otherwise the status oid answers theStatus and
        // every other oid answers 2, which puts the output state on battery.
        IDataSource theSource = source(oid -> theStatus[0] == 0 ? null : Integer.valueOf(oid.equals(CommunicationStatus.kOid) ? theStatus[0] : 2));
        CommunicationStatusRule theRule = new CommunicationStatusRule(theSource, generator(theSource));

        theRule.execute();
        // From here the card cannot be read, and the loss events raised on battery must still be
        // active after this poll.
        theStatus[0] = 0;
        theRule.execute();
        assertEquals(Boolean.TRUE, last(CommunicationLostWhileOnBattery.kOid));
        assertEquals(Boolean.TRUE, last(CommunicationLost.kOid));
        assertEquals(Boolean.TRUE, last(NetCommunicationLost.kOid));

        // With status 1 the rule posts established and posts each loss event inactive; a loss
        // event never posted would read null and fail too.
        theStatus[0] = 1;
        theRule.execute();
        assertEquals(Boolean.TRUE, last(CommunicationEstablished.kOid));
        assertEquals(Boolean.FALSE, last(CommunicationLostWhileOnBattery.kOid));
        assertEquals(Boolean.FALSE, last(CommunicationLost.kOid));
        assertEquals(Boolean.FALSE, last(NetCommunicationLost.kOid));
    }

    @Test
    void theFirstProbesAlarmFieldIsReadWhole() throws Exception
    {
        // probe one "80": upper temperature exceeded; probe two "00": normal
        IDataSource theSource = source(oid -> "80,00");
        new AmbientTemperatureHumidityRule(theSource, generator(theSource)).execute();
        assertEquals(Boolean.TRUE, last(UpperAmbientTemperatureExceeded.kOid));
        // Only one active normal is counted, so probe one, whose field is "80", must not also be
        // reported normal.
        assertEquals(1, theEvents.stream().filter(e -> e.isActive() && TemperatureNormal.kOid.equals(e.getObjectId())).count());
    }

    @Test
    void aContactFaultIsClearedWhenTheOutputStateBecomesFive() throws Exception
    {
        // contact 1 in fault, the others normal; output state 2, then 5
        int[] theState = {2};
        // The output state oid answers theState; every other oid answers whether it is
        // ContactFault1, so only contact 1 reads in fault.
        IDataSource theSource = source(oid -> oid.equals(OutputState.kOid) ? (Object) Integer.valueOf(theState[0]) : Boolean.valueOf(oid.equals(ContactFault1.kOid)));
        ContactFaultsRule theRule = new ContactFaultsRule(theSource, generator(theSource));

        theRule.execute();
        // The event shares its simple name with the contact object imported above, hence the full
        // name.
        assertEquals(Boolean.TRUE, last(com.meldevo.m11.ds.events.flexEvents.environment.ContactFault1.kOid));
        // The contact readings stay as they were; only the output state change may clear the
        // fault.
        theState[0] = 5;
        theRule.execute();
        assertEquals(Boolean.FALSE, last(com.meldevo.m11.ds.events.flexEvents.environment.ContactFault1.kOid));
    }
}
