package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import aaolstandin.AaolStandIn;
import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.ds.services.AAOL.AAOLBaseURL;
import com.meldevo.m11.ds.services.AAOL.AAOLContextID;
import com.meldevo.m11.ds.services.AAOL.AAOLPCNetworkShutdownURL;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

/**
 * The AAOL component, started by the agent host on a copy of run-picard with the AAOL server's base URL in
 * m11.cfg, answers the online help URL on the data bus; the AAOL server (the loopback stand-in) takes its
 * packet (size and CRC-16 checked) and reads the components the host lists; a context id set on the bus
 * goes into the next packet.
 */
class AAOLHelpLinkTest
{
    /**
     * A new client is made for each call, and the body is read as a string.
     */
    static HttpResponse<String> fetch(String aUrl) throws Exception
    {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(aUrl)).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void theHelpLinkCarriesAPacketTheServerReads() throws Exception
    {
        AaolStandIn server = new AaolStandIn(0);
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        String cfg = Files.readString(run.resolve("m11.cfg")).replaceAll("(?s)<AAOL>.*</AAOL>\\s*", "")
            .replace("</M11Cfg>", "<AAOL><String><Name>BaseURL</Name><Value>" + server.getBaseURL()
                + "</Value></String></AAOL>\n</M11Cfg>");
        Files.writeString(Paths.get("m11.cfg"), cfg);
        Files.writeString(Paths.get("comps.m11"), "com.meldevo.m11.components.AAOL.AAOLComponent\n"
            + HostProbe.class.getName() + "\n");
        System.setProperty("picard.main.thread", "blocking");
        // Cleared so that waiting does not pick up an instance left by an earlier test in the same
        // JVM.
        HostProbe.theInstance = null;
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        // A daemon thread cannot keep the JVM alive if the host does not stop.
        host.setDaemon(true);
        host.start();
        // Waits until the probe exists and its start() has run.
        assertTrue(HostProbe.waitFor(() -> HostProbe.theInstance != null && HostProbe.theInstance.theStarted.getCount() == 0));
        HostProbe probe = HostProbe.theInstance;
        try
        {
            // The bus returns the base URL as a URL, not a string.
            assertEquals(new URL(server.getBaseURL()), probe.theDataSource.get(AAOLBaseURL.kOid).getValue());
            String link = (String) probe.theDataSource.get(AAOLPCNetworkShutdownURL.kOid).getValue();
            assertTrue(link.startsWith(server.getBaseURL() + "Version=1.0&Action=help&Data="), link);
            HttpResponse<String> answer = fetch(link);
            assertEquals(200, answer.statusCode(), answer.body());
            assertTrue(answer.body().contains("Component=AAOL 1.0.0\n"), answer.body());
            assertTrue(answer.body().contains("Component=Host probe 1.0.0\n"), answer.body());
            // The context is 0 until one is set.
            assertTrue(answer.body().contains("Context=0\n"), answer.body());

            // The link is read from the bus again after the set, and the fresh packet carries the
            // new context.
            probe.theDataSource.set(AAOLContextID.kOid, Long.valueOf(4711));
            answer = fetch((String) probe.theDataSource.get(AAOLPCNetworkShutdownURL.kOid).getValue());
            assertTrue(answer.body().contains("Context=4711\n"), answer.body());
        }
        finally
        {
            probe.stopHost();
            server.stop();
        }
    }
}
