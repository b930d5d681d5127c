package com.meldevo.m11.components.shutdowner.hosts;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.components.eventlogger.EventLogger;
import com.meldevo.m11.components.shutdowner.Shutdowner;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.services.ShutdownGroup;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Shutdowner started by the host with virtualization set up on this machine's loopback
 * address, where no vCenter or ESXi host answers: the shutdown sequence picks the host class of
 * the platform and runs its steps in order, as the event log shows; on the licensed tier (a
 * vCenter-managed setup) the refusing licence server stops it before any host class runs.
 */
class VirtualizationShutdownTest
{
    static HostProbe theProbe;
    static ConfigurationManager theConfig;

    @BeforeAll
    static void startHost() throws Exception
    {
        // The basedir property names the module folder when the build sets it; without it the
        // working directory is used.
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run/group1");
        // Copied into the working directory before the host starts. REPLACE_EXISTING overwrites a
        // copy left by an earlier run.
        Files.copy(run.resolve("shutdownerlets.m11"), Paths.get("shutdownerlets.m11"), StandardCopyOption.REPLACE_EXISTING);
        // Deleted so the log holds only this class's lines. Both tests share it, so each one still
        // counts the lines already there.
        Files.deleteIfExists(Paths.get("EventLog.txt"));
        theProbe = HostProbe.startHost(EventLogger.class.getName(), Shutdowner.class.getName());
        theConfig = ServiceManager.getInstance().getConfigurationManager();
        theConfig.setProperty("Networking", "VirtualInstall", "VMWare");
        theConfig.setProperty("HostDetails", "Server", "127.0.0.1");
        theConfig.setProperty("HostDetails", "Server_Protocol", "https");
        // Registers PowerFailed as a shutdown trigger. If this fails, no published PowerFailed
        // event can reach the shutdown sequence.
        assertTrue(theProbe.theDataSource.set(ShutdownGroup.AddShutdownTrigger.getObjectId(),
            new VariableBinding(UtilityLineStatus.PowerFailed.getObjectId(), 0)).wasSuccessful());
    }

    @AfterAll
    static void stopHost() throws Exception
    {
        // The trigger is removed through the data source while the host still runs.
        theProbe.theDataSource.set(ShutdownGroup.RemoveShutdownTrigger.getObjectId(),
            new VariableBinding(UtilityLineStatus.PowerFailed.getObjectId(), 0));
        theProbe.stopHost();
        // the settings file is shared with the next test classes
        theConfig.setProperty("Networking", "VirtualInstall", "");
        // These are cleared key by key because the tests also set ConfigurationMode and
        // Server_PORT.
        for (String key : new String[] {"ConfigurationMode", "Server", "Server_PORT", "Server_Protocol"})
            theConfig.clearProperty("HostDetails", key);
        theConfig.clearProperty("HostConfigSettings", "hostlist");
    }

    @Test
    void unmanagedEsxiHostIsShutDownBeforeThisMachine() throws Exception
    {
        int closedPort;
        // Binding to port 0 picks a free port, and closing the socket leaves nothing listening
        // there, so the connection to the host is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { closedPort = socket.getLocalPort(); }
        theConfig.setProperty("HostDetails", "ConfigurationMode", "Unmanaged");
        theConfig.setProperty("HostDetails", "Server_PORT", closedPort);
        ServiceManager.getInstance().getAuthHelper().setEsxCredentials("root", "secret");
        // The line count before publishing marks where this test's events start.
        int before = events().size();

        theProbe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), true));
        assertTrue(HostProbe.waitFor(() -> events().contains("Physical Machine Shutdown")), events().toString());
        List<String> log = events().subList(before, events().size());
        // The cleared event is published after the log is captured. It ends the power failure
        // before the other test publishes its own.
        theProbe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), false));
        // the standalone host's steps: its critical host named, the host shut down through its
        // ESXi connection (offline here), then this machine
        int critical = log.indexOf("Critical Host With Event: Power failed (127.0.0.1)");
        int host = log.indexOf("ESXi Host Offline");
        assertTrue(critical >= 0 && critical < host && host < log.indexOf("Physical Machine Shutdown"), log.toString());
    }

    @Test
    void licensedTierWithoutLicenceRunsNoHostClass() throws Exception
    {
        // A listener is open here, so any connection from a host class would be queued for accept
        // at the end.
        try (ServerSocket vCenter = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            theConfig.setProperty("HostDetails", "ConfigurationMode", "Managed");
            theConfig.setProperty("HostDetails", "Server_PORT", vCenter.getLocalPort());
            theConfig.setProperty("HostConfigSettings", "hostlist", "127.0.0.1");
            // The refusal text comes from the web server's bundle for the default locale, not from
            // a literal.
            String refused = Utils.getResourceString(Utils.getWebServerResourceBundle(Locale.getDefault()), "Licensing.CantShutDown");
            int before = events().size();

            theProbe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), true));
            // the critical event, then the refusal
            assertTrue(HostProbe.waitFor(() -> events().size() >= before + 2));
            // Waits one more second so a line logged after the refusal is caught by the last-line
            // check.
            Thread.sleep(1000);
            List<String> log = events().subList(before, events().size());
            assertEquals(refused, log.get(log.size() - 1), log.toString());
            assertFalse(log.stream().anyMatch(line -> line.startsWith("Critical Host") || line.equals("Physical Machine Shutdown")), log.toString());
            // With a 1 ms timeout, accept returns only a connection already queued; otherwise it
            // throws SocketTimeoutException.
            vCenter.setSoTimeout(1);
            assertThrows(SocketTimeoutException.class, vCenter::accept, "no host class reached the vCenter");
        }
        // the cleared event ends the refused critical event before the next one
        int logged = events().size();
        // By this point the listener is closed.
        theProbe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), false));
        assertTrue(HostProbe.waitFor(() -> events().size() > logged));
        Thread.sleep(2000);
    }

    /** The texts of the event log's lines. */
    private static List<String> events()
    {
        try
        {
            // The text is the third tab-separated field. A missing file, or any line with fewer
            // than three fields, makes the whole result empty instead of failing.
            return Files.readAllLines(Paths.get("EventLog.txt")).stream().map(line -> line.split("\t")[2]).toList();
        }
        catch (Exception e)
        {
            return List.of();
        }
    }
}
