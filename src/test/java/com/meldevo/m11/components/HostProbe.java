package com.meldevo.m11.components;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.application.Application;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.internalEvents.shutdown.FinalShutdown;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A component listed last in comps.m11 by the tests: once the host has started the components
 * before it, it reaches them through the data chain and publishes events to them.
 */
public class HostProbe implements IM11Component, IEventProducer, IDataConsumer
{
    /**
     * Set by the constructor when the host makes the probe from comps.m11; this is how a test
     * reaches it.
     */
    public static volatile HostProbe theInstance;
    final CountDownLatch theStarted = new CountDownLatch(1);
    final CountDownLatch theStopped = new CountDownLatch(1);
    /**
     * The list is synchronized, and publish iterates a copy of it.
     */
    final Vector<IEventConsumer> theConsumers = new Vector<>();
    public IDataSource theDataSource;

    public HostProbe() { theInstance = this; }
    public String getComponentVersion() { return "1"; }
    public ComponentID getComponentID() { return new ComponentID("HostProbe"); }
    public String getComponentName() { return "Host probe"; }
    public void init(IPermanentStorage aStorage) {}
    public void start() { theStarted.countDown(); }
    public void stop() { theStopped.countDown(); }
    public void setDataSource(IDataSource aDataSource) { theDataSource = aDataSource; }
    public Object getInterface(ObjectId anOid) throws InvalidObjectIdException
    {
        // Only the three interfaces the probe implements are offered; any other id gets
        // InvalidObjectIdException.
        if (anOid.equals(M11Component.kOid) || anOid.equals(EventProducer.kOid) || anOid.equals(DataConsumer.kOid))
            return this;
        throw new InvalidObjectIdException();
    }
    public void registerEventConsumer(IEventConsumer aConsumer) { theConsumers.add(aConsumer); }
    public void unRegisterEventConsumer(IEventConsumer aConsumer) { theConsumers.remove(aConsumer); }
    public void publish(Event anEvent)
    {
        // Iterating a copy means a consumer that registers or unregisters inside update causes no
        // ConcurrentModificationException.
        for (IEventConsumer consumer : new Vector<>(theConsumers)) consumer.update(anEvent);
    }

    /** Starts the host in the working directory on a copy of the run folder, with these components and the probe. */
    public static HostProbe startHost(String... aComponentClass) throws Exception
    {
        // Without the basedir property, the run folder is looked up under the working directory.
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run/group1");
        Files.copy(run.resolve("m11.cfg"), Paths.get("m11.cfg"), StandardCopyOption.REPLACE_EXISTING);
        // the fresh m11.cfg holds no keystore passwords: the keystores made under an earlier one go, as in a new run folder
        for (String store : new String[] {"keystore", "PowerChute-keystore"}) Files.deleteIfExists(Paths.get(store));
        Files.createDirectories(Paths.get("bin"));
        for (String command : new String[] {"notifier", "shutdown"})
            Files.copy(run.resolve("bin").resolve(command), Paths.get("bin", command), StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(Paths.get("commands.log"));
        // The probe always goes last, so by the time its start() runs, the components listed
        // before it have started.
        Files.writeString(Paths.get("comps.m11"), String.join("\n", aComponentClass) + "\n" + HostProbe.class.getName() + "\n");
        // Cleared so the wait below sees the new host's probe, not one left from an earlier run.
        theInstance = null;
        // A daemon thread, so a host whose main never returns does not keep the JVM alive after
        // the tests.
        Thread host = new Thread(() -> Application.main(new String[] {"xml"}), "host");
        host.setDaemon(true);
        host.start();
        // Up to about 30 s (waitFor) for the host to make the probe, then up to 20 s more for its
        // start.
        if (!waitFor(() -> theInstance != null) || !theInstance.theStarted.await(20, TimeUnit.SECONDS))
            throw new IllegalStateException("host did not start");
        return theInstance;
    }

    public void stopHost() throws InterruptedException
    {
        publish(new Event(FinalShutdown.kOid));
        // The await result is ignored: a host that takes longer than 10 s to stop does not fail
        // the caller.
        theStopped.await(10, TimeUnit.SECONDS);
    }

    public static boolean waitFor(BooleanSupplier aCondition) throws InterruptedException
    {
        // Polls every 50 ms, at most 600 times, so about 30 s in all.
        for (int i = 0; i < 600 && !aCondition.getAsBoolean(); i++) Thread.sleep(50);
        // Checked once more after the loop, so a condition that turns true during the last sleep
        // still counts.
        return aCondition.getAsBoolean();
    }
}
