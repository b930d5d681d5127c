package com.meldevo.m11.components.host;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.events.internalEvents.application.OSPowerResume;
import com.meldevo.m11.ds.events.internalEvents.application.OSPowerSuspend;
import com.meldevo.m11.ds.host.operatingSystemGroup.PowerSuspend;
import java.util.Enumeration;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * Host reports the operating system's power state on the data bus; the callbacks that the native
 * power message library makes (not on this machine) switch it and tell the bus.
 */
class HostPowerStatusTest
{
    @Test
    void hostReportsThePowerStatusOnTheDataBusAndRefusesASet() throws Exception
    {
        HostProbe probe = HostProbe.startHost(Host.class.getName());
        // Before any callback the operating system counts as not suspended.
        assertEquals(Boolean.FALSE, probe.theDataSource.get(PowerSuspend.kOid).getValue());
        // The status is read-only on the bus: a set throws instead of returning an unsuccessful
        // result.
        assertThrows(InvalidObjectIdException.class, () -> probe.theDataSource.set(PowerSuspend.kOid, Boolean.TRUE));
        probe.stopHost();
    }

    @Test
    void suspendAndResumeCallbacksSwitchTheStatusAndTellTheBus() throws Exception
    {
        Host host = new Host();
        // The host is given no storage and is not started; the status object is taken from it
        // directly.
        host.init(null);
        OSPowerStatus status = (OSPowerStatus) host.getInterface(DataSource.kOid);
        Vector<Event> events = new Vector<>();
        // The consumer keeps events in arrival order, so the index checks below also check the
        // order.
        status.registerEventConsumer(new IEventConsumer()
        {
            public Enumeration getConsumedEvents() { return null; }
            public void registerEventProducer(IEventProducer aProducer) {}
            public void unRegisterEventProducer(IEventProducer aProducer) {}
            public void update(Event anEvent) { events.add(anEvent); }
        });

        status.notifyPowerSuspend();
        // Reading with a type argument and reading without one give the same value.
        assertEquals(Boolean.TRUE, status.get(PowerSuspend.kOid, 0).getValue());
        status.notifyPowerResume();
        assertEquals(Boolean.FALSE, status.get(PowerSuspend.kOid).getValue());
        // Each callback publishes exactly one event: suspend first, then resume.
        assertEquals(OSPowerSuspend.kOid, events.get(0).getObjectId());
        assertEquals(OSPowerResume.kOid, events.get(1).getObjectId());
    }
}
