package com.meldevo.m11.components.omaha;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.powersource.Identification;
import com.meldevo.m11.ds.services.RuntimeVerificationGroup;
import com.meldevo.m11.ds.services.ShutdownGroup;
import com.meldevo.m11.ds.services.eventlogginggroup.EventLoggingGroup;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AddRule;
import com.meldevo.m11.arch.application.Application;
import com.meldevo.m11.ds.events.internalEvents.shutdown.FinalShutdown;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Listed in comps.m11 beside the Omaha component in the tests: it answers the UPS identification
 * ids, records what is set on the shutdown, run time, notifier and event log ids, reaches the data
 * bus as a data consumer and publishes events on the event bus.
 */
public class OmahaBusProbe implements IM11Component, IDataSource, IDataConsumer, IEventConsumer, IEventProducer
{
    /**
     * The host creates the probe from comps.m11, and the constructor records it here so that
     * startHost can find it. startHost resets it to null first, so a probe from an earlier run is
     * never picked up.
     */
    static volatile OmahaBusProbe theInstance;
    /**
     * Static and never cleared here, so values put by one test stay for later starts and tests.
     * theRefused is cleared by the tests that fill it.
     */
    static final Hashtable<ObjectId, Object> theValues = new Hashtable<>();
    /** Set when the real services run beside it: then it answers the UPS identification alone. */
    static volatile boolean theUpsOnly;
    /**
     * Every set, refused ones included, is kept with its id and value in arrival order.
     */
    final Vector<Object[]> theSets = new Vector<>();
    /** Ids whose sets it refuses with an unsuccessful result. */
    static final Vector<ObjectId> theRefused = new Vector<>();
    /**
     * Counted down by AllComponentsStarted; startHost waits on it.
     */
    final CountDownLatch theAllStarted = new CountDownLatch(1);
    final Vector<IEventConsumer> theConsumers = new Vector<>();
    IDataSource theBus;
    Thread theHost;

    public OmahaBusProbe() { theInstance = this; }

    public String getComponentVersion() { return "1"; }
    public ComponentID getComponentID() { return new ComponentID("OmahaBusProbe"); }
    public String getComponentName() { return "Omaha bus probe"; }
    public void init(IPermanentStorage aStorage) {}
    public void start() {}
    public void stop() {}

    public Object getInterface(ObjectId anOid) throws InvalidObjectIdException
    {
        // One object serves all five interfaces; any other id throws.
        if (anOid.equals(M11Component.kOid) || anOid.equals(EventConsumer.kOid) || anOid.equals(EventProducer.kOid)
                || anOid.equals(DataSource.kOid) || anOid.equals(DataConsumer.kOid))
            return this;
        throw new InvalidObjectIdException();
    }

    public GetResult get(ObjectId anOid) throws InvalidObjectIdException
    {
        // Only ids put in theValues are answered. Other ids throw, even ones listed as supported.
        if (!theValues.containsKey(anOid)) throw new InvalidObjectIdException();
        GetResult result = new GetResult();
        result.setValue(theValues.get(anOid));
        return result;
    }
    /**
     * The type and value arguments are ignored.
     */
    public GetResult get(ObjectId anOid, int aType) throws InvalidObjectIdException { return get(anOid); }
    public GetResult get(ObjectId anOid, Object aValue) throws InvalidObjectIdException { return get(anOid); }

    public Enumeration getSupportedOids()
    {
        Vector<ObjectId> oids = new Vector<>();
        oids.add(Identification.ModelName.getObjectId());
        oids.add(Identification.EventSelector.getObjectId());
        oids.add(Identification.FirmwareRevision.getObjectId());
        // With theUpsOnly set, only the identification ids are listed, as the field's note says:
        // the real services take the service ids.
        if (theUpsOnly) return oids.elements();
        oids.add(ShutdownGroup.AddShutdownTrigger.getObjectId());
        oids.add(RuntimeVerificationGroup.VerificationFrequency.getObjectId());
        oids.add(AddRule.kOid);
        oids.add(EventLoggingGroup.RegisterEventToLog.getObjectId());
        return oids.elements();
    }

    public SetResult set(ObjectId anOid, Object aValue)
    {
        theSets.add(new Object[] {anOid, aValue});
        SetResult result = new SetResult();
        // The set is recorded either way; it fails only for ids in theRefused.
        result.setSuccessful(!theRefused.contains(anOid));
        return result;
    }

    /** The values set on one id, in order. */
    Vector<Object> setsOn(ObjectId anOid)
    {
        Vector<Object> values = new Vector<>();
        for (Object[] set : theSets) if (set[0].equals(anOid)) values.add(set[1]);
        return values;
    }

    public void setDataSource(IDataSource aSource) { theBus = aSource; }
    public IDataSource getDataSource() { return theBus; }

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

    void publish(Event anEvent)
    {
        // Delivery is synchronous on the caller's thread, so the consumers have handled the event
        // when this returns. Tests read the sets right after publishing for that reason.
        for (IEventConsumer consumer : theConsumers) consumer.update(anEvent);
    }

    /** Starts the host on the working folder's m11.cfg with these components and the probe, as the tests' run folder. */
    static OmahaBusProbe startHost(String... aComponentClass) throws Exception
    {
        // comps.m11 is rewritten at each start: the given components, then the probe, one per
        // line.
        Files.writeString(Paths.get("comps.m11"), String.join("\n", aComponentClass) + "\n" + OmahaBusProbe.class.getName() + "\n");
        theInstance = null;
        // The host runs on its own thread because the tests must go on while it runs.
        Thread host = new Thread(() -> Application.main(new String[] {"hash"}), "host");
        host.start();
        // Waits up to 15 s for the probe to be created, then up to 20 s for AllComponentsStarted.
        if (!waitFor(() -> theInstance != null) || !theInstance.theAllStarted.await(20, TimeUnit.SECONDS))
            throw new IllegalStateException("host did not start");
        theInstance.theHost = host;
        return theInstance;
    }

    /** Ends the host as FinalShutdown does. */
    void stopHost() throws Exception
    {
        // Waits, within waitFor's limit, for the host thread to be waiting before publishing
        // FinalShutdown. It then allows 10 s for the thread to end.
        waitFor(() -> theHost.getState() == Thread.State.WAITING);
        publish(new Event(FinalShutdown.kOid));
        theHost.join(10000);
        if (theHost.isAlive()) throw new IllegalStateException("host did not stop");
    }

    static boolean waitFor(BooleanSupplier aCondition) throws InterruptedException
    {
        // At most 300 polls 50 ms apart, about 15 s. The condition is checked once more
        // afterwards, so the result reflects the final state.
        for (int i = 0; i < 300 && !aCondition.getAsBoolean(); i++) Thread.sleep(50);
        return aCondition.getAsBoolean();
    }
}
