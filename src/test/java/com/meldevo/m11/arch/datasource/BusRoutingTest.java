/*
 * Exercises the data bus and the event bus with small sources and consumers defined here. Source
 * keeps values keyed by the id text minus its first character, so a set made through the bus can
 * be checked in the source's own table; Consumer records every event delivered to it. The tests
 * cover routing by registered id, ids below a registered prefix, a validator that rejects a value
 * before any source sees it, and unregistering.
 */
package com.meldevo.m11.arch.datasource;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.EventBus;
import com.meldevo.m11.arch.event.EventProducerAdapter;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** The data bus routes a get or set to the source that registered the id; the event bus delivers to consumers of that event only. */
class BusRoutingTest
{
    /** A data source that keeps values for the ids it registers. */
    static class Source implements IDataSource
    {
        /**
         * These are the ids the source offers through getSupportedOids, which the bus uses to
         * route to it.
         */
        final Vector theOids = new Vector();
        final Hashtable theValues = new Hashtable();

        Source(String... anOids) { for (String oid : anOids) theOids.add(new ObjectId(oid)); }

        public GetResult get(ObjectId anOid)
        {
            GetResult result = new GetResult();
            // An id never set reads as "none" rather than null.
            result.setValue(theValues.getOrDefault(anOid.toString().substring(1), "none"));
            return result;
        }
        public GetResult get(ObjectId anOid, int aType) { return get(anOid); }
        public GetResult get(ObjectId anOid, Object aValue) { return get(anOid); }
        public Enumeration getSupportedOids() { return theOids.elements(); }
        /**
         * Every set is stored and reported successful; the source does no checking of its own.
         */
        public SetResult set(ObjectId anOid, Object aValue)
        {
            theValues.put(anOid.toString().substring(1), aValue);
            SetResult result = new SetResult();
            result.setSuccessful(true);
            return result;
        }
    }

    /** An event consumer that records what it receives. */
    static class Consumer implements IEventConsumer
    {
        final ObjectId theEvent;
        final Vector<Event> theReceived = new Vector<>();

        Consumer(String anEvent) { theEvent = new ObjectId(anEvent); }

        /**
         * Each consumer consumes exactly one event id.
         */
        public Enumeration getConsumedEvents() { Vector v = new Vector(); v.add(theEvent); return v.elements(); }
        public void registerEventProducer(IEventProducer aProducer) {}
        public void unRegisterEventProducer(IEventProducer aProducer) {}
        public void update(Event anEvent) { theReceived.add(anEvent); }
    }

    @Test
    void dataBusRoutesToRegisteringSourceAndValidates() throws Exception
    {
        DataBus bus = new DataBus();
        Source power = new Source("1.2.1");
        // services registers only 1.3, yet the set of 1.3.7 below reaches it, so a source also
        // receives the ids below the one it registered.
        Source services = new Source("1.3");
        bus.registerDataSource(power);
        bus.registerDataSource(services);

        assertTrue(bus.set(new ObjectId("1.2.1"), "on line").wasSuccessful());
        assertTrue(bus.set(new ObjectId("1.3.7"), Integer.valueOf(5)).wasSuccessful());
        assertEquals("on line", power.theValues.get("1.2.1"));
        assertEquals(Integer.valueOf(5), services.theValues.get("1.3.7"));
        // power did not get 1.3.7, so a set reaches one source only.
        assertFalse(power.theValues.containsKey("1.3.7"));
        assertEquals("on line", bus.get(new ObjectId("1.2.1")).getValue());
        // 1.4 lies under no registered id, so get throws rather than returning an empty result.
        assertThrows(InvalidObjectIdException.class, () -> bus.get(new ObjectId("1.4")));

        // This validator covers 1.2.1 and accepts only strings.
        bus.registerDataValidator(new IDataValidator() {
            public Enumeration getValidatedOids() { Vector v = new Vector(); v.add(new ObjectId("1.2.1")); return v.elements(); }
            public boolean validate(ObjectId anId, Object aValue) { return aValue instanceof String; }
        });
        // The rejected integer throws and leaves "on line" untouched, so validation happens before
        // the value reaches the source.
        assertThrows(InvalidValueException.class, () -> bus.set(new ObjectId("1.2.1"), Integer.valueOf(1)));
        assertEquals("on line", bus.get(new ObjectId("1.2.1")).getValue());

        // Once power is unregistered, its id has no source left and get throws.
        bus.unRegisterDataSource(power);
        assertThrows(InvalidObjectIdException.class, () -> bus.get(new ObjectId("1.2.1")));
    }

    @Test
    void eventBusDeliversOnlyToConsumersOfTheEvent() throws Exception
    {
        EventBus bus = new EventBus();
        Consumer onBattery = new Consumer("3.1.1");
        // everyPowerEvent consumes 3.1, so it receives both 3.1.1 and 3.1.2, while onBattery gets
        // only its exact id and shutdown at 3.5 gets neither.
        Consumer everyPowerEvent = new Consumer("3.1");
        Consumer shutdown = new Consumer("3.5");
        bus.registerEventConsumer(onBattery);
        bus.registerEventConsumer(everyPowerEvent);
        bus.registerEventConsumer(shutdown);

        bus.update(new Event(new ObjectId("3.1.1")));
        bus.update(new Event(new ObjectId("3.1.2")));

        assertEquals(1, onBattery.theReceived.size());
        assertEquals(2, everyPowerEvent.theReceived.size());
        assertEquals(0, shutdown.theReceived.size());

        // After this, everyPowerEvent stays at two while onBattery still receives, so removing one
        // consumer leaves the others registered.
        bus.unRegisterEventConsumer(everyPowerEvent);
        bus.update(new Event(new ObjectId("3.1.1")));
        assertEquals(2, onBattery.theReceived.size());
        assertEquals(2, everyPowerEvent.theReceived.size());
    }

    @Test
    void producerKeepsTheConsumerOfAnIdWhenAnotherConsumerOfItUnregisters() throws Exception
    {
        // The anonymous subclass reads the theEventConsumers tree to see which consumer is stored
        // for an id.
        var producer = new EventProducerAdapter() {
            Object consumerOf(String anEvent) { return theEventConsumers.findNode(new ObjectId(anEvent)); }
        };
        Consumer first = new Consumer("3.1.1");
        Consumer second = new Consumer("3.1.1");
        producer.registerEventConsumer(first);
        producer.registerEventConsumer(second);
        // Both consumers registered the same id; removing the first must leave the second as the
        // one found for 3.1.1.
        producer.unRegisterEventConsumer(first);
        assertSame(second, producer.consumerOf("3.1.1"));
    }
}
