package com.meldevo.pcns;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.HashPermanentStorage;
import com.meldevo.m11.components.shutdowner.vmware.VCenterPluginAndAlarmUninstall;
import com.meldevo.pcns.configservice.validation.ValidationSettings;
import com.meldevo.pcns.configservice.validation.ValidationUtil;
import com.meldevo.pcns.m11cfginit.M11cfgInit;
import com.meldevo.pcns.silentconfig.CheckPort;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line tools that run on their own files: M11cfgInit, CheckPort, StartURL and the vCenter uninstaller. */
class CommandLineToolsTest
{
    @TempDir Path theDir;

    @Test
    void m11cfgInitSetsEntriesOfAHashStore() throws Exception
    {
        String cfg = theDir.resolve("m11.cfg").toString();
        // Seeds an existing entry, so the tool is shown to overwrite it.
        new HashPermanentStorage(cfg, theDir.resolve("m11.bak").toString())
            .writeData(new ComponentID("host"), "ApplicationDirectory", "/old");

        // Returns 0 although two entries are not taken: one with no '=' and one with two.
        assertEquals(0, M11cfgInit.setValues(new String[] {cfg, "host.ApplicationDirectory = /opt/ups", "not a pair", "Application.Name=x=y"}));
        HashPermanentStorage reread = new HashPermanentStorage(cfg, theDir.resolve("m11.bak").toString());
        assertEquals("/opt/ups", reread.readData(new ComponentID("host"), "ApplicationDirectory"));
        assertNull(reread.dumpData().get("Application.Name"));

        // A store that does not exist returns 1 and is not created.
        assertEquals(1, M11cfgInit.setValues(new String[] {theDir.resolve("missing.cfg").toString(), "a=b"}));
        assertFalse(Files.exists(theDir.resolve("missing.cfg")));
    }

    @Test
    void checkPortTellsFreeUsedAndBadPorts() throws Exception
    {
        // -2 for a port that is not a number, -3 for one outside the port range.
        assertEquals(-2, CheckPort.checkPort("http"));
        assertEquals(-3, CheckPort.checkPort("0"));
        assertEquals(-3, CheckPort.checkPort("65536"));
        // The check is for UDP: a bound datagram port gives 1, and after closing it the same port
        // gives 100.
        try (DatagramSocket used = new DatagramSocket(0))
        {
            assertEquals(1, CheckPort.checkPort(Integer.toString(used.getLocalPort())));
            int port = used.getLocalPort();
            // Closed early so the port is free; the close by try-with-resources then does nothing.
            used.close();
            assertEquals(100, CheckPort.checkPort(Integer.toString(port)));
        }
    }

    @Test
    void startUrlPrintsTheAddressFromTheIniWithNoDesktop() throws Exception
    {
        // The ini goes under group1 in the working folder, named by the iniFile property.
        Files.createDirectories(Paths.get("group1"));
        Files.writeString(Paths.get("group1", "starturl-test.ini"),
            "[NetworkConfig]\nNetworkConfig=IPV4\nprotocol=http\nhttpPort=3052\nhttpsPort=6547\n");
        System.setProperty("iniFile", "starturl-test.ini");
        // Unlike iniFile, this property is not cleared afterwards.
        System.setProperty("java.awt.headless", "true");   // no desktop, even where a display is set
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(out, true));
        try
        {
            StartURL.main(new String[0]);
        }
        finally
        {
            System.setOut(saved);
            System.clearProperty("iniFile");
        }
        // protocol=http, so the address uses the HTTP port, 3052, and the local canonical host
        // name.
        assertEquals("http://" + InetAddress.getLocalHost().getCanonicalHostName() + ":3052", out.toString().trim());
    }

    @Test
    void vCenterUninstallReadsTheSettingsAndReportsAnUnreachableVCenter() throws Exception
    {
        Path group = Files.createDirectories(theDir.resolve("group1"));
        HashPermanentStorage m11 = new HashPermanentStorage(group.resolve("m11.cfg").toString(), group.resolve("m11.bak").toString());
        ComponentID shared = new ComponentID("StdPowerSourceShared");
        // Validation is encrypted with ValidationUtil; the user and serial with ValidationSettings
        // keyed by the same phrase.
        m11.writeData(shared, "Validation", new ValidationUtil().encrypt("base key"));
        m11.writeData(shared, "vCenterTurnOffPoint", new ValidationSettings("base key").encrypt("admin"));
        m11.writeData(shared, "vCenterSerialNumber", new ValidationSettings("base key").encrypt("secret"));
        // a vCenter address that takes the connection and closes it: the tool gets as far as connecting
        ServerSocket vcenter = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        int port = vcenter.getLocalPort();
        java.util.concurrent.atomic.AtomicBoolean reached = new java.util.concurrent.atomic.AtomicBoolean();
        // The loop ends when the socket is closed and accept throws.
        Thread accept = new Thread(() -> { try { while (true) { vcenter.accept().close(); reached.set(true); } } catch (java.io.IOException e) { } });
        accept.setDaemon(true);
        accept.start();
        String ini = "[HostDetails]\nServer = 127.0.0.1\nServer_Protocol = https\nServer_PORT = " + port + "\n";
        Files.writeString(group.resolve("pcnsconfig.ini"), ini);
        Files.writeString(group.resolve("pcnsconfig_backup.ini"), ini);

        // A separate JVM working in group1; applicationDirectory ".." points at theDir.
        Process tool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "-DapplicationDirectory=..", VCenterPluginAndAlarmUninstall.class.getName())
            .directory(group.toFile()).redirectErrorStream(true).redirectOutput(theDir.resolve("out.txt").toFile()).start();
        // destroyForcibly does nothing once the tool has ended. If it did not end, the assertTrue
        // below fails before exitValue is read.
        boolean ended = tool.waitFor(60, TimeUnit.SECONDS);
        tool.destroyForcibly();
        String out = Files.readString(theDir.resolve("out.txt"));
        assertTrue(ended, out);
        assertEquals(0, tool.exitValue(), out);
        assertTrue(out.contains("failed connecting to vCenter: 127.0.0.1"), out);
        // Shows that the tool really opened a connection to the given address and port.
        assertTrue(reached.get(), out);
        vcenter.close();
    }
}
