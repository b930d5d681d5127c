package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import com.meldevo.m11.ds.services.picard.CancelShutdownNow;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
import com.meldevo.m11.ds.services.picard.ShutdownNow;
import java.util.Date;
import org.junit.jupiter.api.Test;
import usbupsstandin.UsbUpsStandIn;

/**
 * The admin shutdown on the agent host of run-picard: the picard component takes ShutdownNow from
 * the data bus and hands it to the USB link's shutdown handler, which counts its delay down and then
 * starts the Shutdowner's sequence (the enabled shutdownerlets, then the OS shutdown command); one
 * cancelled while it counts down runs nothing. A one-time schedule entry of ShutdownBehavior orders it.
 */
class AgentShutdownNowTest
{
    @Test
    void aScheduledShutdownRunsTheSequenceAtItsTimeAndACancelledOneRunsNothing() throws Exception
    {
        // as the agent runs (no -ea): the picard component's and its analytics' asserts check the settings
        // data model of the MicroLink link, which the USB link does not register
        ClassLoader.getSystemClassLoader().setDefaultAssertionStatus(false);
        UsbUpsStandIn[] ups = new UsbUpsStandIn[1];
        // A 60 s threshold; this test never puts the UPS on battery, so only the admin order and
        // the schedule start a shutdown.
        HostProbe probe = AgentOnBatteryShutdownTest.startAgent(ups, 60,
            "com.meldevo.m11.components.USBPowerSource.USBPowerSource",
            "com.meldevo.m11.components.picard.PicardComponent",
            "com.meldevo.m11.components.Shutdowner.Shutdowner",
            "com.meldevo.m11.components.ShutdownBehavior.ShutdownBehavior");
        try
        {
            ShutdownNow order = new ShutdownNow(1, InverterShutoffType.kUPSRestartsAfterDelay, 360);
            // A set that fails or throws counts as not taken yet, and waitFor retries until the
            // picard component accepts the order.
            assertTrue(HostProbe.waitFor(() -> set(probe, order)), "the admin shutdown is never taken");
            // The bus gives back the very object that was set.
            assertSame(order, probe.theDataSource.get(ShutdownNow.kOid).getValue());
            assertTrue(probe.theDataSource.set(CancelShutdownNow.kOid, Boolean.TRUE).wasSuccessful());
            // Cancelling clears the order from the bus.
            assertNull(probe.theDataSource.get(ShutdownNow.kOid).getValue());
            // For nine seconds, the cancelled order must write nothing.
            Thread.sleep(9000);
            assertEquals("", AgentOnBatteryShutdownTest.commands());

            ScheduleShutdown schedule = new ScheduleShutdown();
            // A one-time entry (repeat kNever) due 3 s from now.
            schedule.addEntry(true, ScheduleShutdown.kNever, new Date(System.currentTimeMillis() + 3000), 7);
            probe.theDataSource.set(ScheduleShutdown.kOid, schedule);
            assertTrue(HostProbe.waitFor(() -> AgentOnBatteryShutdownTest.commands().contains("shutdown \n")),
                AgentOnBatteryShutdownTest.commands());
            assertEquals("appshutdown ShutdownSQL.dll\nappshutdown ShutdownExchange.dll\nshutdown \n", AgentOnBatteryShutdownTest.commands());
            assertEquals(12 * 60, ((ShutdownNow) probe.theDataSource.get(ShutdownNow.kOid).getValue()).getRestartDelay());
        }
        finally
        {
            probe.stopHost();
        }
    }

    /**
     * Maps an exception to false so that waitFor keeps trying.
     */
    static boolean set(HostProbe aProbe, ShutdownNow anOrder)
    {
        try
        {
            return aProbe.theDataSource.set(ShutdownNow.kOid, anOrder).wasSuccessful();
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
