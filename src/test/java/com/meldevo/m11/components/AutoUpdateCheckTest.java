package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.ConsolidatorApplication;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.ds.services.AutoUpdate.CheckForUpdate;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import org.junit.jupiter.api.Test;
import updatestandin.UpdateServerStandIn;

/**
 * The server's update check (027's AutoUpdate with the Ali component that answers the product's name and
 * version), started by the server host on a run folder whose m11.cfg points the check at the update
 * stand-in on loopback; the stand-in's certificate is in the trust store the checker names (apccert).
 */
class AutoUpdateCheckTest
{
    @Test
    void theCheckAsksTheUpdateServerAndReportsANewerVersionOrNone() throws Exception
    {
        UpdateServerStandIn server = new UpdateServerStandIn(0);
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("update", server.getCertificate());
        try (FileOutputStream out = new FileOutputStream("apccert")) { trust.store(out, "changeit".toCharArray()); }

        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-consolidator");
        // ServerUpdateCheckPath is added inside M11Cfg, just before its closing tag.
        Files.writeString(Paths.get("m11.cfg"), Files.readString(run.resolve("m11.cfg")).replace("</M11Cfg>",
            "<AutoUpdate>\n  <String>\n    <Name>ServerUpdateCheckPath</Name>\n    <Value>" + server.getUrl()
            + "</Value>\n  </String>\n</AutoUpdate>\n</M11Cfg>"));
        Files.writeString(Paths.get("comps.m11"), "com.meldevo.m11.components.Ali.AliComponent\n"
            + "com.meldevo.m11.components.AutoUpdate.AutoUpdateComponent\n" + HostProbe.class.getName() + "\n");
        System.setProperty("picard.main.thread", "blocking");
        Thread host = new Thread(() -> ConsolidatorApplication.main(new String[] {"xml"}), "server");
        host.setDaemon(true);
        host.start();
        assertTrue(HostProbe.waitFor(() -> HostProbe.theInstance != null && HostProbe.theInstance.theDataSource != null));
        HostProbe probe = HostProbe.theInstance;
        try
        {
            // none newer: 1
            server.theLatestVersion = "0";
            // The set returns only after the request, so the request count can be checked right
            // away.
            SetResult none = probe.theDataSource.set(CheckForUpdate.kOid, Boolean.TRUE);
            assertEquals(1, server.theRequests.size());
            assertEquals(Integer.valueOf(1), none.getExtendedInfo());

            // a newer version with a description: 4, and the download address is stored
            server.theLatestVersion = "99.0";
            server.theDownloadUrl = "https://127.0.0.1/server_update.jar";
            server.theDescription = "Fixes";
            SetResult newer = probe.theDataSource.set(CheckForUpdate.kOid, Boolean.TRUE);
            assertEquals(2, server.theRequests.size());
            // The second check names its component "Server".
            assertEquals("Server", server.theRequests.get(1).get("Component"));
            assertEquals(Integer.valueOf(4), newer.getExtendedInfo());
            // The download address is persisted to the running folder's m11.cfg.
            assertTrue(Files.readString(Paths.get("m11.cfg")).contains("https://127.0.0.1/server_update.jar"));
        }
        finally
        {
            // The host stops before the update server does.
            probe.stopHost();
            server.stop();
        }
    }
}
