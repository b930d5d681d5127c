package com.meldevo.m11.components.runtimeverifier;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.components.eventlogger.EventLogger;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.powersource.Battery;
import com.meldevo.m11.ds.powersource.Configuration;
import com.meldevo.m11.ds.services.RuntimeVerificationGroup;
import com.meldevo.m11.ds.services.ShutdownGroup;
import com.meldevo.pcns.ServiceManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** Runtime remaining below the configured threshold, on battery, raises its event (read back from the event log). */
class RunTimeVerifierTest
{
    /** The UPS's run time and low-battery run time on the data bus, in minutes, and no shutdown triggers. */
    public static class Ups implements IM11Component, IDataSource
    {
        static final Hashtable<ObjectId, Object> theValues = new Hashtable<>(Map.of(Battery.RuntimeRemaining.getObjectId(), 20,
            Configuration.LowBatteryRuntime.getObjectId(), 10, ShutdownGroup.ShutdownTriggers.getObjectId(), new Vector<>()));
        public String getComponentVersion() { return "1"; }
        public ComponentID getComponentID() { return new ComponentID("Ups"); }
        public String getComponentName() { return "UPS"; }
        public void init(IPermanentStorage aStorage) {}
        public void start() {}
        public void stop() {}
        public Object getInterface(ObjectId anOid) throws InvalidObjectIdException
        {
            if (anOid.equals(M11Component.kOid) || anOid.equals(DataSource.kOid)) return this;
            throw new InvalidObjectIdException();
        }
        public GetResult get(ObjectId anOid) throws InvalidObjectIdException
        {
            if (!theValues.containsKey(anOid)) throw new InvalidObjectIdException();
            GetResult result = new GetResult();
            result.setValue(theValues.get(anOid));
            return result;
        }
        public GetResult get(ObjectId anOid, int aType) throws InvalidObjectIdException { return get(anOid); }
        public GetResult get(ObjectId anOid, Object aValue) throws InvalidObjectIdException { return get(anOid); }
        public SetResult set(ObjectId anOid, Object aValue) throws InvalidObjectIdException { throw new InvalidObjectIdException(); }
        public Enumeration getSupportedOids()
        {
            return theValues.keys();
        }
    }

    @Test
    void runtimeBelowThresholdOnBatteryRaisesItsEvent() throws Exception
    {
        Path eventLog = Paths.get("EventLog.txt");
        Files.deleteIfExists(eventLog);
        ServiceManager.getInstance().getConfigurationManager().setProperty("Shutdown", "runtimeRemainingThreshold", 600);
        HostProbe probe = HostProbe.startHost(EventLogger.class.getName(), RunTimeVerifier.class.getName(), Ups.class.getName());
        try
        {
            assertTrue(probe.theDataSource.set(RuntimeVerificationGroup.VerificationFrequency.getObjectId(), 1).wasSuccessful());
            probe.publish(new Event(Communication.CommunicationEstablished.getObjectId()));
            probe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), true));
            Thread.sleep(2500);   // 20 minutes left, above 600 s: nothing raised
            assertFalse(read(eventLog).contains("below the configured threshold"), read(eventLog));

            Ups.theValues.put(Battery.RuntimeRemaining.getObjectId(), 5);
            assertTrue(HostProbe.waitFor(() -> read(eventLog).contains("below the configured threshold")), read(eventLog));
        }
        finally
        {
            probe.stopHost();
        }
    }

    private static String read(Path aFile)
    {
        try { return Files.readString(aFile); } catch (Exception e) { return ""; }
    }
}
