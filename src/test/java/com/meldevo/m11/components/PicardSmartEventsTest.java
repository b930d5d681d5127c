package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.ConsolidatorApplication;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.SmartEventHandler.SmartEventComponent;
import com.meldevo.m11.ds.Consolidator.Servers.ServerAddress;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostEnabled;
import com.meldevo.m11.ds.events.smartEvents.FrequentUndervoltage;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * The server host with the SmartEventHandler that its comps.m11 lists: the boosts an agent reports (the agent link names
 * the agent) turn into the frequent undervoltage smart event on the fifth within a day (its default), once.
 */
class PicardSmartEventsTest
{
    /** Listed in comps.m11: keeps the smart events the bus hands it. */
    public static class SmartEventWatcher implements IM11Component, IEventConsumer
    {
        /**
         * Static, so the watcher the host builds from comps.m11 and the test read the same list. A
         * Vector, because the bus adds to it on another thread while the test reads it.
         */
        static final Vector<Event> theEvents = new Vector<>();
        public String getComponentVersion() { return "1"; }
        public ComponentID getComponentID() { return new ComponentID("SmartEventWatcher"); }
        public String getComponentName() { return "Smart event watcher"; }
        public void init(IPermanentStorage aStorage) {}
        public void start() {}
        public void stop() {}
        public Object getInterface(ObjectId anOid) throws InvalidObjectIdException
        {
            if (anOid.equals(M11Component.kOid) || anOid.equals(EventConsumer.kOid)) return this;
            throw new InvalidObjectIdException();
        }
        /**
         * Only the smart event is consumed, so the boosts the test publishes never land in
         * theEvents.
         */
        public Enumeration getConsumedEvents() { Vector v = new Vector(); v.add(FrequentUndervoltage.kOid); return v.elements(); }
        public void update(Event anEvent) { theEvents.add(anEvent); }
        public void registerEventProducer(IEventProducer aProducer) {}
        public void unRegisterEventProducer(IEventProducer aProducer) {}
    }

    @Test
    void fiveBoostsInADayMakeOneFrequentUndervoltage() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-consolidator");
        // The test writes its own comps.m11 below, so this first checks that the shipped list
        // still names the handler under test.
        assertTrue(Files.readString(run.resolve("comps.m11")).contains(SmartEventComponent.class.getName()));
        Files.copy(run.resolve("m11.cfg"), Paths.get("m11.cfg"), StandardCopyOption.REPLACE_EXISTING);
        // The watcher and the probe are listed after the handler; a comps.m11 left from another
        // test in the working directory is overwritten.
        Files.writeString(Paths.get("comps.m11"), SmartEventComponent.class.getName() + "\n" + SmartEventWatcher.class.getName() + "\n" + HostProbe.class.getName() + "\n");

        System.setProperty("picard.main.thread", "blocking");
        Thread host = new Thread(() -> ConsolidatorApplication.main(new String[] {"xml"}), "server");
        // Daemon, so the host thread cannot keep the JVM alive if stopHost leaves it running.
        host.setDaemon(true);
        host.start();
        // Nothing is published until the probe has its data source and startup is complete, so no
        // boost can go out before the handler subscribes.
        assertTrue(HostProbe.waitFor(() -> HostProbe.theInstance != null && HostProbe.theInstance.theDataSource != null));
        assertTrue(HostProbe.waitFor(ConsolidatorApplication::isStartupComplete));
        HostProbe probe = HostProbe.theInstance;

        InetAddress agent = InetAddress.getByName("127.0.0.1");
        // Four boosts, one short of the default five. An absence can only be shown by waiting a
        // fixed time, hence the sleep before the empty check.
        for (int i = 0; i < 4; i++) probe.publish(boost(agent));
        Thread.sleep(300);
        assertTrue(SmartEventWatcher.theEvents.isEmpty());

        // The fifth boost within the day crosses the threshold.
        probe.publish(boost(agent));
        assertTrue(HostProbe.waitFor(() -> !SmartEventWatcher.theEvents.isEmpty()));
        Event smart = SmartEventWatcher.theEvents.get(0);
        assertTrue(smart.isActive());
        // The smart event's first binding is the agent the boosts named.
        assertEquals(agent, ((VariableBinding) smart.getVariableBindings().nextElement()).getValue());
        assertEquals("Frequent undervoltage on agent " + agent.getHostName(), smart.getFormatter().format(smart));

        // A sixth boost must not raise the event again: the list still holds exactly one after the
        // same fixed wait.
        probe.publish(boost(agent));
        Thread.sleep(300);
        assertEquals(1, SmartEventWatcher.theEvents.size());
        probe.stopHost();
    }

    /**
     * An active boost, with the agent's address bound under ServerAddress; that binding names the
     * agent the boost counts against.
     */
    static Event boost(InetAddress anAgent)
    {
        Event event = new Event(SmartBoostEnabled.kOid, true);
        event.addVariableBinding(new VariableBinding(ServerAddress.kOid, anAgent));
        return event;
    }
}
