package com.meldevo.pcns;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.HashPermanentStorage;
import com.meldevo.pcns.m11cfginit.M11cfgInit;
import com.meldevo.pcns.silentconfig.CheckPort;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line tools that run on their own files: M11cfgInit, CheckPort and StartURL. */
class CommandLineToolsTest
{
    @TempDir Path theDir;

    @Test
    void m11cfgInitSetsEntriesOfAHashStore() throws Exception
    {
        String cfg = theDir.resolve("m11.cfg").toString();
        new HashPermanentStorage(cfg, theDir.resolve("m11.bak").toString())
            .writeData(new ComponentID("host"), "ApplicationDirectory", "/old");

        assertEquals(0, M11cfgInit.setValues(new String[] {cfg, "host.ApplicationDirectory = /opt/ups", "not a pair", "Application.Name=x=y"}));
        HashPermanentStorage reread = new HashPermanentStorage(cfg, theDir.resolve("m11.bak").toString());
        assertEquals("/opt/ups", reread.readData(new ComponentID("host"), "ApplicationDirectory"));
        assertNull(reread.dumpData().get("Application.Name"));

        assertEquals(1, M11cfgInit.setValues(new String[] {theDir.resolve("missing.cfg").toString(), "a=b"}));
        assertFalse(Files.exists(theDir.resolve("missing.cfg")));
    }

    @Test
    void checkPortTellsFreeUsedAndBadPorts() throws Exception
    {
        assertEquals(-2, CheckPort.checkPort("http"));
        assertEquals(-3, CheckPort.checkPort("0"));
        assertEquals(-3, CheckPort.checkPort("65536"));
        try (DatagramSocket used = new DatagramSocket(0))
        {
            assertEquals(1, CheckPort.checkPort(Integer.toString(used.getLocalPort())));
            int port = used.getLocalPort();
            used.close();
            assertEquals(100, CheckPort.checkPort(Integer.toString(port)));
        }
    }

    @Test
    void startUrlPrintsTheAddressFromTheIniWithNoDesktop() throws Exception
    {
        Files.createDirectories(Paths.get("group1"));
        Files.writeString(Paths.get("group1", "starturl-test.ini"),
            "[NetworkConfig]\nNetworkConfig=IPV4\nprotocol=http\nhttpPort=3052\nhttpsPort=6547\n");
        System.setProperty("iniFile", "starturl-test.ini");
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
        assertEquals("http://" + InetAddress.getLocalHost().getCanonicalHostName() + ":3052", out.toString().trim());
    }
}
