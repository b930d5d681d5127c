package com.meldevo.m11.components.PowerSourceAggregator;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.application.Application;
import com.meldevo.m11.arch.storage.XmlPermanentStorage;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.AuthHelper;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/**
 * The older power source aggregator, listed in comps.m11, runs the main version's power source
 * (its psaggregator.m11) on a new run folder: the key and the card's user that the power source
 * keeps through the shared credentials helper stand where the configuration (the silent
 * configuration, opening m11.cfg for itself) reads them.
 */
class OlderAggregatorCredentialsTest
{
    @Test
    void theCardUserKeptUnderTheAggregatorIsTheOneTheConfigurationReads() throws Exception
    {
        int port;
        // Takes a free port by binding port 0 and closing the socket again; the aggregator then
        // listens on that number.
        try (DatagramSocket free = new DatagramSocket(0)) { port = free.getLocalPort(); }
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run").resolve("group1");
        String settings = "<PowerSourceAggregator><Integer><Name>AggregateEventPort</Name><Value>" + port
            + "</Value></Integer></PowerSourceAggregator>\n"
            + "<Omaha><String><Name>InstallType</Name><Value>MultiSmartUps</Value></String></Omaha>\n</M11Cfg>";
        // The group1 configuration, with the group's event port and the MultiSmartUps install
        // spliced in just before its closing tag.
        Files.writeString(Paths.get("m11.cfg"), Files.readString(run.resolve("m11.cfg")).replace("</M11Cfg>", settings));
        Files.deleteIfExists(Paths.get("m11.bak"));
        // Here the aggregator's list names the real power source, so the credentials go through
        // its helper.
        Files.writeString(Paths.get("psaggregator.m11"), PowerSourceComponent.class.getName() + "\n");
        Files.writeString(Paths.get("comps.m11"), PowerSourceAggregator.class.getName() + "\n"
            + PowerSourceAggregatorHostTest.Listener.class.getName() + "\n");
        Thread host = new Thread(() -> Application.main(new String[] {"xml"}), "host");
        host.setDaemon(true);
        host.start();
        // The Listener is listed after the aggregator, so its start means the aggregator has
        // started too.
        assertTrue(PowerSourceAggregatorHostTest.Listener.theStarted.await(30, TimeUnit.SECONDS), "host did not start");

        // the card's user, as the wizard's card page keeps it through the power source's helper
        ServiceManager.getInstance().getAuthHelper().setPowerChuteUsername("apc");

        // A separate helper on its own storage reads m11.cfg from disk, so this passes only if the
        // user was written to the file and not just held in memory.
        AuthHelper configuration = new AuthHelper();
        configuration.setPermanentStorage(new XmlPermanentStorage("m11.cfg"));
        assertEquals("apc", configuration.getPowerChuteUsername());
    }
}
