package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IScheduledShutdownMonitor;
import com.meldevo.datamodel.IWebServerLifeCycleListener;
import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.ScheduledShutdownMonitorThread;
import com.meldevo.m11.components.MicroLinkPowerSource.MicroLinkPowerSource;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.powersource.battery.BatteryCapacity;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.PerformSelfTest;
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;
import com.meldevo.m11.ds.powersource.output.OutputLineVoltage;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import usbupsstandin.UsbUpsStandIn;

/**
 * The MicroLink power source that run-picard's comps.m11 lists, started by the agent host from
 * run-picard's m11.cfg with the USB UPS stand-in as the UPS: the host's MicroLink slave reaches it
 * through the master engine and the USB adapter, the agent's data models are registered and the
 * UPS is identified through them (model, serial number, firmware), its output voltage and load
 * read through the bus, and the UPS going on battery, its runtime falling below the low runtime
 * warning, its return on line and its leaving and coming back become power failed, low battery,
 * power restored and communication lost and established on the bus; the event log's text of an
 * event is its formatter's, from the UPS links' event bundle.
 */
class MicroLinkPowerSourceTest
{
    /** Starts the agent host with the power source from run-picard's files on the USB UPS stand-in, which it returns. */
    static UsbUpsStandIn startAgentOnTheStandIn() throws Exception
    {
        // the agent runs as its start command runs it, without assertions
        MicroLinkPowerSourceTest.class.getClassLoader().setDefaultAssertionStatus(false);
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        Properties state = new Properties();
        // Parsed by hand rather than with Properties.load, which would also split a key at its
        // first ':' and would cut keys like 0x84:0x02:0x85:0xD0.
        for (String line : Files.readAllLines(run.resolve("usb/ups-state.properties")))
        {
            int eq = line.indexOf('=');
            // eq > 0 skips lines without '=' and lines that start with it. A value keeps any later
            // '='.
            if (eq > 0 && !line.startsWith("#")) state.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        UsbUpsStandIn ups = UsbUpsStandIn.install(state);
        // Copied over whatever an earlier test class left in the working directory.
        for (String file : new String[] { "m11.cfg", "pcssconfig.ini", "ulDictMaster-63.xml", "ulDictFactorySeries18-9.xml", "ulFactorySeries1201-1.xml" })
        {
            Files.copy(run.resolve(file), Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.createDirectories(Paths.get("etc"));
        Files.copy(run.resolve("etc/log4j.properties"), Paths.get("etc/log4j.properties"), StandardCopyOption.REPLACE_EXISTING);
        // BusListener records the bus events, then comes the power source, and the probe goes last
        // as HostProbe requires.
        Files.writeString(Paths.get("comps.m11"), UsbPowerSourceTest.BusListener.class.getName() + "\n"
            + MicroLinkPowerSource.class.getName() + "\n" + HostProbe.class.getName() + "\n");
        // the power source holds its first event until the agent's web server has started
        DataModelRegistry.addDataModel(IWebServerLifeCycleListener.class, (IWebServerLifeCycleListener) () -> true);
        System.setProperty("picard.main.thread", "blocking");
        // Cleared so the wait below sees this agent's probe, not one from an earlier test.
        HostProbe.theInstance = null;
        // A daemon thread, so the agent does not keep the JVM alive after the tests.
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        host.setDaemon(true);
        host.start();
        // Unlike startHost, this waits for the settings model instead of the probe's start.
        assertTrue(HostProbe.waitFor(() -> HostProbe.theInstance != null));
        assertTrue(HostProbe.waitFor(() -> DataModelRegistry.getDataModel(IPCBESettings.class) != null), "the settings data model is registered");
        return ups;
    }

    @Test
    void identifiesTheUpsAndReportsItsChangesOnTheBus() throws Exception
    {
        UsbUpsStandIn ups = startAgentOnTheStandIn();
        HostProbe probe = HostProbe.theInstance;
        try
        {
            IManufacturerData maker = DataModelRegistry.getDataModel(IManufacturerData.class);
            // The model name stays null until the UPS has been identified over the link.
            assertTrue(HostProbe.waitFor(() -> maker.getModelName() != null), "the UPS is never identified");
            assertEquals("Back-UPS XS 1500", maker.getModelName());
            assertEquals("AS1234567890", maker.getSerialNumber());
            assertEquals("652.13.I", maker.getFirmwareRevision());
            // the battery charge is read through the bus from the series' usage
            assertTrue(HostProbe.waitFor(() -> UsbPowerSourceTest.get(probe, BatteryCapacity.kOid) != null), "no battery charge on the bus");
            assertEquals(100.0f, ((Number) UsbPowerSourceTest.get(probe, BatteryCapacity.kOid)).floatValue(), 0.01f);
            assertTrue(HostProbe.waitFor(() -> UsbPowerSourceTest.get(probe, OutputLineLoad.kOid) != null
                && UsbPowerSourceTest.get(probe, OutputLineVoltage.kOid) != null), "no load or output voltage on the bus");
            assertEquals(23.0f, ((Number) UsbPowerSourceTest.get(probe, OutputLineLoad.kOid)).floatValue(), 0.01f);
            assertEquals(230.0f, ((Number) UsbPowerSourceTest.get(probe, OutputLineVoltage.kOid)).floatValue(), 0.01f);

            commandsReachTheUps(probe, ups);

            // a disabled one-time entry does not hold back the enabled daily entry it overlaps on the same outlet group
            ScheduleShutdown schedule = new ScheduleShutdown();
            // Started a minute ago, so both entries are already due when checked against the
            // current time.
            Date start = new Date(System.currentTimeMillis() - 60000);
            schedule.addEntry(true, 0, start, 60, "daily", new ArrayList<>(List.of(0)));
            schedule.addEntry(false, 2, start, 60, "once", new ArrayList<>(List.of(0)));
            ScheduledShutdownMonitorThread monitor = (ScheduledShutdownMonitorThread) DataModelRegistry.getDataModel(IScheduledShutdownMonitor.class);
            // Only the daily entry is run, even though the disabled one shares its start and
            // outlet group 0.
            assertEquals(List.of("daily"), monitor.getEntriesToBeRun(schedule, new Date()).stream().map(ScheduleShutdown.ScheduleEntry::getName).toList());

            // the utility fails: no AC, discharging
            ups.put("0x84:0x02:0x85:0xD0", "0");
            ups.put("0x84:0x02:0x85:0x45", "1");
            assertTrue(HostProbe.waitFor(() -> seen(PowerFailed.kOid)), "power failed on the bus");
            // The wait above means a PowerFailed event is in the list, so get() finds one.
            Event failed = UsbPowerSourceTest.BusListener.theEvents.stream().filter(e -> e.getObjectId().equals(PowerFailed.kOid)).findFirst().get();
            assertEquals("The utility power failed: the UPS is on battery", failed.getFormatter().format(failed, Locale.ENGLISH));
            // the runtime falls below the UPS's low runtime warning (120 s)
            ups.put("0x84:0x12:0x85:0x68", "60");
            assertTrue(HostProbe.waitFor(() -> seen(LowBattery.kOid)), "low battery on the bus");
            ups.put("0x84:0x02:0x85:0xD0", "1");
            ups.put("0x84:0x02:0x85:0x45", "0");
            assertTrue(HostProbe.waitFor(() -> seen(PowerRestored.kOid)), "power restored on the bus");
            ups.put("present", "false");
            assertTrue(HostProbe.waitFor(() -> seen(CommunicationLost.kOid)), "communication lost on the bus");
            // Cleared before the UPS returns, so seen can only match a CommunicationEstablished
            // from this return, not the one from the start.
            UsbPowerSourceTest.BusListener.theEvents.clear();
            ups.put("present", "true");
            assertTrue(HostProbe.waitFor(() -> seen(CommunicationEstablished.kOid)), "communication established on the bus");
        }
        finally
        {
            probe.stopHost();
        }
    }

    /**
     * Commands: the power source's self-test, set on the bus, writes the UPS's test command; the
     * high transfer voltage, set through the output system (the configuration page's path), is
     * set on the UPS and read back; a value outside the usage's limits (253 to 265 V in the
     * series) is refused and leaves the UPS as it was.
     */
    private static void commandsReachTheUps(HostProbe probe, UsbUpsStandIn ups) throws Exception
    {
        // set returns at once. isDone is polled before wasSuccessful is read.
        SetResult test = probe.theDataSource.set(PerformSelfTest.kOid, "1");
        assertTrue(HostProbe.waitFor(test::isDone) && test.wasSuccessful(), "self-test not taken");
        // There is no wait: the write must be recorded by the time the set is done.
        assertTrue(ups.getWrites().contains("0x84:0x12:0x84:0x58=1"), "no test command on the UPS");

        IOutputSystem output = DataModelRegistry.getDataModel(IOutputSystem.class);
        // 253 is the starting value, the lower end of the 253 to 265 V range.
        assertTrue(HostProbe.waitFor(() -> Integer.valueOf(253).equals(output.getUpperAcceptableVoltage())), "no high transfer voltage");
        output.setUpperAcceptableVoltage(260);
        assertTrue(HostProbe.waitFor(() -> ups.getWrites().contains("0x84:0x1C:0x84:0x54=260")), "setting not on the UPS");
        assertTrue(HostProbe.waitFor(() -> Integer.valueOf(260).equals(output.getUpperAcceptableVoltage())), "not read back");
        // 280 is above 265, so the model refuses it, and nothing reaches the UPS.
        assertThrows(DataModelException.class, () -> output.setUpperAcceptableVoltage(280));
        assertFalse(ups.getWrites().contains("0x84:0x1C:0x84:0x54=280"), "a value out of range taken");
    }

    private static boolean seen(ObjectId anEvent)
    {
        // Only active events count, so an inactive event with the same id does not match.
        return UsbPowerSourceTest.BusListener.theEvents.stream().anyMatch(e -> e.isActive() && e.getObjectId().equals(anEvent));
    }
}
