package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.ds.Consolidator.Servers.ServerAddress;
import com.meldevo.m11.ds.events.consolidatorEvents.Communications.NetworkCommStatusChanged;
import com.meldevo.m11.ds.services.AutoUpdate.AutoUpdateEnabled;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import updatestandin.UpdateServerStandIn;

/**
 * The server's push update over the agent link, both ends in one host on loopback (the run folders' stores, as
 * AgentLinkTest): once the link to an agent is up, the server reads the agent's version through it and asks the update
 * server stand-in for an agent update; none is reported while the agent is up to date, and when the stand-in has a
 * newer one the server downloads it and pushes it to the agent, whose update component writes it to upsmanupdate.jar.
 */
class PushUpdateTest
{
    @Test
    void aNewerAgentUpdateIsDownloadedAndPushedToTheAgent() throws Exception
    {
        UpdateServerStandIn server = new UpdateServerStandIn(0);
        server.theLatestVersion = "9.1.0";
        // The download URL is derived from the check URL, e.g. ".../update" becomes
        // ".../download/agentupdate.jar".
        server.theDownloadUrl = server.getUrl().replace("/update", "/download/agentupdate.jar");
        server.theUpdateFile = "an agent update".getBytes();
        // A trust store holding only the update server's certificate, made the JVM's trust store
        // before the host starts, so the server's HTTPS requests accept it.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("update", server.getCertificate());
        try (FileOutputStream out = new FileOutputStream("updatetrust.p12")) { trust.store(out, "standin".toCharArray()); }
        System.setProperty("javax.net.ssl.trustStore", "updatetrust.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");

        int port;
        // One free port for both the listener and the agent connection, so the server end reaches
        // the agent end in the same host.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // Leftovers from earlier runs are removed, so the existence checks below see only files
        // from this run.
        for (String f : new String[] {"data.dat", "upsmanupdate.jar", "ProductUpdates/agentupdate.jar"}) Files.deleteIfExists(Paths.get(f));
        // The downloaded update lands in ProductUpdates, which the last assertion reads.
        Files.createDirectories(Paths.get("ProductUpdates"));
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        // The key comes from the agent's run folder and the certificate from the server's, since
        // both ends run in this one host.
        Files.copy(run.resolve("commkey"), Paths.get("commkey"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(run.resolveSibling("run-consolidator").resolve("commcert"), Paths.get("commcert"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(Paths.get("m11.cfg"), Files.readString(run.resolve("m11.cfg")).replace("</M11Cfg>",
            "<AliCommunication><Integer><Name>ListenerPort</Name><Value>" + port + "</Value></Integer></AliCommunication>"
            + "<AgentCommunication><Integer><Name>CommunicationPort</Name><Value>" + port + "</Value></Integer></AgentCommunication>"
            + "<PushUpdate><String><Name>AgentUpdateCheckPath</Name><Value>" + server.getUrl() + "</Value></String></PushUpdate></M11Cfg>"));
        Files.writeString(Paths.get("pcssconfig.ini"), "[Security]\nPassword = s3cret\n");
        Files.writeString(Paths.get("comps.m11"), BusValues.class.getName() + "\ncom.meldevo.m11.components.Security.Security\n"
            + "com.meldevo.m11.components.AliCommunication.Ali\n"
            + "com.meldevo.m11.components.AgentCommunication.AgentCommunicationComponent\n"
            + "com.meldevo.m11.components.PushUpdate.PushUpdateComponent\n"
            + "com.meldevo.m11.components.UPSManagerAutoUpdate.AutoUpdateComponent\n" + HostProbe.class.getName() + "\n");
        // the server's version (its ALI component, not started here) and the agent's (its picard component), the
        // agent's system, and the server's automatic update setting
        BusValues.theValues.put(com.meldevo.m11.ds.Consolidator.ProductVersion.kOid, "9.2.0");
        // The agent reports 9.1.0, equal to the update server's first latest version, so the first
        // check finds nothing newer.
        BusValues.theValues.put(com.meldevo.m11.ds.services.picard.ProductVersion.kOid, "9.1.0");
        BusValues.theValues.put(com.meldevo.m11.ds.services.picard.OSName.kOid, "Linux");
        BusValues.theValues.put(com.meldevo.m11.ds.services.picard.OSVersion.kOid, "6.1");
        BusValues.theValues.put(AutoUpdateEnabled.kOid, Boolean.TRUE);
        BusValues.theValues.put(com.meldevo.m11.ds.Consolidator.PowerProfile.Control.ApplyProfileQuietly.kOid, "");
        System.setProperty("picard.main.thread", "blocking");
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        host.setDaemon(true);
        host.start();
        assertTrue(HostProbe.waitFor(() -> HostProbe.theInstance != null && HostProbe.theInstance.theDataSource != null));
        HostProbe probe = HostProbe.theInstance;
        try
        {
            Thread.sleep(1000);
            // Adding loopback as a managed server brings up the link to the agent end in this
            // host, which triggers the first check.
            probe.theDataSource.set(com.meldevo.m11.ds.Consolidator.Servers.Config.AddManagedServer.kOid, "127.0.0.1");
            // the link is up: the server asks for the agent's update, and none is newer
            assertTrue(HostProbe.waitFor(() -> !server.theRequests.isEmpty()), "no update check");
            assertEquals("Agent", server.theRequests.get(0).get("Component"));
            assertEquals("9.1.0", server.theRequests.get(0).get("ProductVersion"));
            assertEquals("Linux", server.theRequests.get(0).get("OSName"));
            // No file after a fixed wait shows that nothing was pushed.
            Thread.sleep(500);
            assertFalse(Files.exists(Paths.get("upsmanupdate.jar")));

            // a newer one on the update server: the next check (as the link reports the agent again) pushes it
            server.theLatestVersion = "9.2.0";
            // The update server now reports 9.2.0, newer than the agent's 9.1.0. This link event,
            // naming the agent, prompts the next check.
            Event established = new Event(NetworkCommStatusChanged.kOid);
            established.addVariableBinding(new VariableBinding(NetworkCommStatusChanged.kOid, Integer.valueOf(1)));
            established.addVariableBinding(new VariableBinding(ServerAddress.kOid, InetAddress.getByName("127.0.0.1")));
            probe.publish(established);
            assertTrue(HostProbe.waitFor(() -> Files.exists(Paths.get("upsmanupdate.jar"))), "nothing pushed");
            // The file can exist before it is fully written, so the wait is on its content.
            assertTrue(HostProbe.waitFor(() -> {
                try { return Arrays.equals(server.theUpdateFile, Files.readAllBytes(Paths.get("upsmanupdate.jar"))); }
                catch (Exception e) { return false; } }));
            assertArrayEquals(server.theUpdateFile, Files.readAllBytes(Paths.get("ProductUpdates", "agentupdate.jar")));
        }
        finally
        {
            // Stopped in finally, so a failed assertion does not leave the host or the server
            // running.
            probe.stopHost();
            server.stop();
        }
    }
}
