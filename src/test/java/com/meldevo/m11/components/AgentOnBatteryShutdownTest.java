package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.ds.powersource.battery.BatteryCapacity;
import com.meldevo.m11.ds.services.ShutdownBehavior.ShutdownCondition;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.Exchange;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.OSshutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.DelayBeforeExecuting;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import usbupsstandin.UsbUpsStandIn;

/**
 * The agent host on a copy of run-picard (its m11.cfg, shutdownerlets.m11 and recording commands)
 * with the USB power source on the UPS stand-in, the Shutdowner and ShutdownBehavior: on battery
 * past the time-on-battery threshold the Shutdowner runs the enabled shutdownerlets in the order of
 * their delays, then the OS shutdown command; power back before the threshold runs nothing.
 */
class AgentOnBatteryShutdownTest
{
    /**
     * Written by the copied bin/shutdown and bin/appshutdown, one line per command run.
     */
    static final Path kCommands = Paths.get("commands.log");

    /** Starts the agent host on run-picard's settings (time on battery threshold in seconds) with these components and the probe. */
    static HostProbe startAgent(UsbUpsStandIn[] aUps, int aThreshold, String... aComponents) throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        Properties state = new Properties();
        // Parses the state file by hand: only lines with '=' after their first character and not
        // starting with '#'; key and value are trimmed.
        for (String line : Files.readAllLines(run.resolve("usb/ups-state.properties")))
        {
            int eq = line.indexOf('=');
            if (eq > 0 && !line.startsWith("#")) state.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        aUps[0] = UsbUpsStandIn.install(state);
        // the agent's first-start defaults are taken as set (they make the OS shutdown wait 60 s)
        Files.writeString(Paths.get("m11.cfg"), Files.readString(run.resolve("m11.cfg"))
            .replace("<Name>TimeOnBatteryThreshold</Name>\n    <Value>60</Value>", "<Name>TimeOnBatteryThreshold</Name>\n    <Value>" + aThreshold + "</Value>")
            .replace("</M11Cfg>", "<PicardComponent>\n  <Boolean>\n    <Name>DefaultValuesSetFlag</Name>\n    <Value>true</Value>\n  </Boolean>\n</PicardComponent>\n</M11Cfg>"));
        Files.createDirectories(Paths.get("etc"));
        Files.createDirectories(Paths.get("bin"));
        for (String file : new String[] {"etc/log4j.properties", "shutdownerlets.m11", "bin/shutdown", "bin/appshutdown"})
            Files.copy(run.resolve(file), Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
        // commands() must see only this run's commands.
        Files.deleteIfExists(kCommands);
        Files.writeString(Paths.get("comps.m11"), String.join("\n", aComponents) + "\n" + HostProbe.class.getName() + "\n");
        System.setProperty("picard.main.thread", "blocking");
        // Cleared so the wait below can't pick up a probe left by an earlier test in this JVM.
        HostProbe.theInstance = null;
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        host.setDaemon(true);
        host.start();
        assertTrue(HostProbe.waitFor(() -> HostProbe.theInstance != null));
        assertTrue(HostProbe.waitFor(PicardApplication::isStartupComplete));
        HostProbe probe = HostProbe.theInstance;
        // the USB power source has found the UPS and read its status
        assertTrue(HostProbe.waitFor(() -> {
            try
            {
                // The get can throw until the USB source has found the UPS; that counts as not
                // ready yet.
                return probe.theDataSource.get(BatteryCapacity.kOid).getValue() != null;
            }
            catch (Exception e)
            {
                return false;
            }
        }));
        // shorter waits than the settings' (the agent's own defaults set these the same way)
        probe.theDataSource.set(DelayBeforeExecuting.kOid, new VariableBinding(Exchange.kOid, 1));
        probe.theDataSource.set(DelayBeforeExecuting.kOid, new VariableBinding(OSshutdown.kOid, 2));
        return probe;
    }

    /**
     * Both status entries always change together, each set opposite to the other.
     */
    static void onBattery(UsbUpsStandIn aUps, boolean anOnBattery)
    {
        aUps.put("0x84:0x02:0x85:0xD0", anOnBattery ? "0" : "1");
        aUps.put("0x84:0x02:0x85:0x45", anOnBattery ? "1" : "0");
    }

    /**
     * A missing or unreadable log reads as "", the same as no command run.
     */
    static String commands()
    {
        try
        {
            return Files.exists(kCommands) ? Files.readString(kCommands) : "";
        }
        catch (Exception e)
        {
            return "";
        }
    }

    @Test
    void onBatteryPastTheThresholdRunsTheSequenceAndPowerBackFirstRunsNothing() throws Exception
    {
        UsbUpsStandIn[] ups = new UsbUpsStandIn[1];
        HostProbe probe = startAgent(ups, 4,
            "com.meldevo.m11.components.USBPowerSource.USBPowerSource",
            "com.meldevo.m11.components.Shutdowner.Shutdowner",
            "com.meldevo.m11.components.ShutdownBehavior.ShutdownBehavior");
        try
        {
            // the condition ShutdownBehavior reads from the Shutdowner's triggers of run-picard's m11.cfg
            assertEquals("timed", probe.theDataSource.get(ShutdownCondition.kOid).getValue());

            // power back within the threshold: no shutdown (one would have run its first command
            // 1 s past the threshold plus the runner's 5 s margin)
            onBattery(ups[0], true);
            // With a 4 s threshold, a shutdown would have run its first command at 4 + 1 + 5 = 10
            // s; 2 s on battery plus 12 s of waiting, 14 s in all, is past that.
            Thread.sleep(2000);
            onBattery(ups[0], false);
            Thread.sleep(12000);
            assertEquals("", commands());

            // on battery past it: SQL (no delay), Exchange, then the OS
            onBattery(ups[0], true);
            // The OS shutdown comes last, so once its line is there the whole sequence is written.
            assertTrue(HostProbe.waitFor(() -> commands().contains("shutdown \n")), commands());
            // Order follows the delays: SQL 0 s, Exchange 1 s, OS 2 s.
            assertEquals("appshutdown ShutdownSQL.dll\nappshutdown ShutdownExchange.dll\nshutdown \n", commands());
        }
        finally
        {
            probe.stopHost();
        }
    }
}
