/*
 * Starts a host with AutoUpdateComponent and BusValues after the update settings, credentials
 * storage and trust store are prepared. Reading CheckForUpdate through HostProbe's data source
 * runs a check against a local update server; the code, version, download address and status are
 * then read back. Identification values go in through BusValues' static map and come out in the
 * request the server records. The second test points the server and proxy at a closed port and
 * inspects the default Authenticator the check leaves behind.
 */
package com.meldevo.m11.components.autoupdate;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.storage.XmlPermanentStorage;
import com.meldevo.m11.components.BusValues;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.ds.powersource.Identification;
import com.meldevo.m11.ds.services.softwareupdate.SoftwareUpdateGroup;
import com.meldevo.pcns.ServiceManager;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.URL;
import org.junit.jupiter.api.Test;
import updatestandin.UpdateServerStandIn;

/**
 * The update check, asked on the data bus, posts this version to the update server (its address a
 * setting) and reports whether the server knows a newer one; a server that can't be reached is
 * reported in the status, not thrown.
 */
class AutoUpdateComponentTest
{
    @Test
    void updateCheckAsksTheServerAndReportsNewerNotNewerAndUnreachable() throws Exception
    {
        // Port 0 lets the server take a free port; getUrl gives the address configured next.
        UpdateServerStandIn server = new UpdateServerStandIn(0);
        ServiceManager services = ServiceManager.getInstance();
        services.getConfigurationManager().setProperty("SoftwareUpdate", "updateServerURL", server.getUrl());
        // These reach the server's request, checked below as UPSFWRev.
        BusValues.theValues.put(Identification.FirmwareRevision.getObjectId(), "601.3.I");
        BusValues.theValues.put(Identification.ModelName.getObjectId(), "Smart-UPS 1500");
        // the host's shutdowner or web server, started before, hands its storage to the credentials helper
        services.getAuthHelper().setPermanentStorage(new XmlPermanentStorage("update-test-m11.cfg", "update-test-m11.bak"));
        // and the web server's init makes the trust store anew where it can not open the one left there
        services.getTrustStoreManager().initKeystore();
        HostProbe probe = HostProbe.startHost(AutoUpdateComponent.class.getName(), BusValues.class.getName());
        try
        {
            // The server's certificate is added to the trust store only after the host has
            // started.
            services.getTrustStoreManager().addCertificateToKeystore(server.getCertificate());

            server.theLatestVersion = "4.3.0";   // the version this program is
            // The get itself runs the check; an equal version returns 1 and no download address.
            assertEquals(1, probe.theDataSource.get(SoftwareUpdateGroup.CheckForUpdate.getObjectId()).getValue());
            assertNull(probe.theDataSource.get(SoftwareUpdateGroup.IsUpdateAvailable.getObjectId()).getValue());
            // The first recorded request carries this program's version and the firmware revision
            // given to BusValues.
            assertEquals("4.3.0", server.theRequests.get(0).get("ProductVersion"));
            assertEquals("601.3.I", server.theRequests.get(0).get("UPSFWRev"));

            // The numbers are compared part by part: 10 > 3 makes 4.10.0 newer, although as plain
            // text "4.10.0" sorts before "4.3.0".
            server.theLatestVersion = "4.10.0";
            server.theDescription = "Fixes";
            assertEquals(4, probe.theDataSource.get(SoftwareUpdateGroup.CheckForUpdate.getObjectId()).getValue());
            assertEquals("4.10.0", probe.theDataSource.get(SoftwareUpdateGroup.UpdateVersion.getObjectId()).getValue());
            // When a newer version is known, IsUpdateAvailable holds the server's download
            // address.
            assertEquals(server.theDownloadUrl, probe.theDataSource.get(SoftwareUpdateGroup.IsUpdateAvailable.getObjectId()).getValue());

            server.stop();
            // With the server stopped, the check returns a code and sets UpdateStatus instead of
            // throwing.
            assertEquals(1, probe.theDataSource.get(SoftwareUpdateGroup.CheckForUpdate.getObjectId()).getValue());
            assertEquals(3, probe.theDataSource.get(SoftwareUpdateGroup.UpdateStatus.getObjectId()).getValue());
        }
        finally
        {
            probe.stopHost();
            // Also stops the server when an assertion failed before the earlier stop; the normal
            // path stops it a second time.
            server.stop();
        }
    }

    @Test
    void proxyCredentialsGoOnlyToTheProxy() throws Exception
    {
        int port;
        // The socket is closed at once, so nothing listens on this free port.
        try (ServerSocket closed = new ServerSocket(0)) { port = closed.getLocalPort(); }
        ServiceManager services = ServiceManager.getInstance();
        services.getConfigurationManager().setProperty("SoftwareUpdate", "updateServerURL", "https://127.0.0.1:" + port + "/update");
        services.getConfigurationManager().setProperty("SoftwareUpdate", "updateProxy", "127.0.0.1");
        services.getConfigurationManager().setProperty("SoftwareUpdate", "updateProxyPort", port);
        BusValues.theValues.put(Identification.FirmwareRevision.getObjectId(), "601.3.I");
        // a proxy user and no password
        services.getConfigurationManager().setProperty("SoftwareUpdate", "username", "proxyuser");
        services.getAuthHelper().setPermanentStorage(new XmlPermanentStorage("update-test-m11.cfg", "update-test-m11.bak"));
        services.getTrustStoreManager().initKeystore();
        HostProbe probe = HostProbe.startHost(AutoUpdateComponent.class.getName(), BusValues.class.getName());
        try
        {
            // The result is not read; the check is run for the default Authenticator it sets.
            probe.theDataSource.get(SoftwareUpdateGroup.CheckForUpdate.getObjectId());
            URL url = new URL("https://127.0.0.1:" + port + "/update");
            // A request typed SERVER gets no credentials.
            assertNull(Authenticator.requestPasswordAuthentication("127.0.0.1", null, port, "https", "", "basic", url,
                Authenticator.RequestorType.SERVER));
            // The same host and port asked as PROXY get the configured user name.
            PasswordAuthentication proxy = Authenticator.requestPasswordAuthentication("127.0.0.1", null, port, "https", "",
                "basic", url, Authenticator.RequestorType.PROXY);
            assertEquals("proxyuser", proxy.getUserName());
        }
        finally
        {
            // Clears the JVM-wide Authenticator and the proxy setting so that later tests in the
            // same JVM are not affected.
            Authenticator.setDefault(null);
            services.getConfigurationManager().setProperty("SoftwareUpdate", "updateProxy", "");
            probe.stopHost();
        }
    }
}
