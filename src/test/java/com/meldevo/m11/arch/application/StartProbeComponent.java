package com.meldevo.m11.arch.application;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/** A component that comps.m11 names in the start test: it records its life and can publish events. */
public class StartProbeComponent implements IM11Component, IEventConsumer, IEventProducer
{
    /**
     * Set by the constructor when the host creates the class named in comps.m11. volatile lets the
     * test thread see the host thread's write.
     */
    static volatile StartProbeComponent theInstance;
    /**
     * Counted down by start, by AllComponentsStarted and by stop. The test waits on each with a
     * timeout.
     */
    final CountDownLatch theStarted = new CountDownLatch(1);
    final CountDownLatch theAllStarted = new CountDownLatch(1);
    final CountDownLatch theStopped = new CountDownLatch(1);
    /**
     * Consumers are registered by the host and read in publish from the test thread.
     */
    final Vector<IEventConsumer> theConsumers = new Vector<>();

    public StartProbeComponent() { theInstance = this; }

    public String getComponentVersion() { return "1"; }
    public ComponentID getComponentID() { return new ComponentID("StartProbe"); }
    public String getComponentName() { return "Start probe"; }
    public void init(IPermanentStorage aStorage) {}
    public void start() { theStarted.countDown(); }
    public void stop() { theStopped.countDown(); }

    public Object getInterface(ObjectId anOid) throws InvalidObjectIdException
    {
        // Only the component, consumer and producer ids are answered. Any other id throws
        // InvalidObjectIdException.
        if (anOid.equals(M11Component.kOid) || anOid.equals(EventConsumer.kOid) || anOid.equals(EventProducer.kOid))
            return this;
        throw new InvalidObjectIdException();
    }

    /**
     * Only AllComponentsStarted is subscribed, and update ignores every other event.
     */
    public Enumeration getConsumedEvents()
    {
        Vector events = new Vector();
        events.add(AllComponentsStarted.kOid);
        return events.elements();
    }

    public void registerEventProducer(IEventProducer aProducer) {}
    public void unRegisterEventProducer(IEventProducer aProducer) {}
    public void update(Event anEvent)
    {
        if (anEvent.getObjectId().equals(AllComponentsStarted.kOid)) theAllStarted.countDown();
    }

    public void registerEventConsumer(IEventConsumer aConsumer) { theConsumers.add(aConsumer); }
    public void unRegisterEventConsumer(IEventConsumer aConsumer) { theConsumers.remove(aConsumer); }

    /**
     * Delivers on the caller's thread to every consumer registered so far.
     */
    void publish(Event anEvent)
    {
        for (IEventConsumer consumer : theConsumers) consumer.update(anEvent);
    }
}
