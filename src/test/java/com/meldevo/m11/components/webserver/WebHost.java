package com.meldevo.m11.components.webserver;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.powersource.Communication;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import java.net.CookieManager;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import nmcstandin.NmcStandIn;

/**
 * The host of the run folder with the web server over HTTPS on a free port and the power source
 * proxy against the card stand-in; the user, password and phrase are set over the data bus as the
 * configuration wizard's account step sets them, and the wizard's connect registers with the card.
 */
final class WebHost
{
    static final String kUser = "apc";
    static final String kPassword = "Web-pass-0001";
    /**
     * Static because the host builds EventPort from its class name, and it can read only static
     * state.
     */
    static int theEventPort;

    /** Listed first: gives the power source its free event port at init. */
    public static class EventPort implements IM11Component
    {
        public String getComponentVersion() { return "1"; }
        public ComponentID getComponentID() { return new ComponentID("EventPort"); }
        public String getComponentName() { return "Event port"; }
        public void init(IPermanentStorage aStorage) throws com.meldevo.m11.arch.component.ComponentFailureException
        {
            // Written under StdPowerSource's storage id, so it must happen before that component's
            // init. That is why EventPort is listed first.
            try { aStorage.writeData(new ComponentID("StdPowerSource"), "EventReceiverPort", Integer.valueOf(theEventPort)); }
            catch (Exception e) { throw new com.meldevo.m11.arch.component.ComponentFailureException(e.toString()); }
        }
        public void start() {}
        public void stop() {}
        public Object getInterface(ObjectId anOid) throws com.meldevo.m11.arch.InvalidObjectIdException
        {
            if (anOid.equals(M11Component.kOid)) return this;
            throw new com.meldevo.m11.arch.InvalidObjectIdException();
        }
    }

    final HostProbe probe;
    final NmcStandIn card;
    final String base;
    /**
     * Each WebHost has its own client and cookie jar, so sessions of two hosts do not mix.
     */
    final HttpClient client = client();

    /** Starts the host with these components (the web server and the proxy are added), the card registered. */
    WebHost(String... aComponents) throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run");
        int port = WebUi.freePort();
        // The socket is closed again, and the card and EventPort both get this port, so the card's
        // events reach the power source.
        try (DatagramSocket free = new DatagramSocket(0)) { theEventPort = free.getLocalPort(); }
        // The user and phrase must match those set over the data bus below.
        card = new NmcStandIn(InetAddress.getLoopbackAddress(), 0, false, theEventPort, kUser, "authPhrase1");
        card.start();
        // replaceFirst puts the card's HTTP port on the first "port = 80" line of the file.
        // LockoutFailCount = 2 heads [Networking] for the lock-out test.
        String ini = Files.readString(run.resolve("group1/pcnsconfig.ini"))
            .replaceFirst("(\\[Networking\\][^\\[]*?)protocol = http\n", "$1protocol = https\n")
            .replace("httpsPort = 6547", "httpsPort = " + port)
            .replaceFirst("port = 80\n", "port = " + card.getHttpPort() + "\n")
            .replace("enrolWithNMC = true", "enrolWithNMC = false")
            .replace("[Networking]\n", "[Networking]\nLockoutFailCount = 2\n");
        Files.writeString(Paths.get("pcnsconfig.ini"), ini);
        Files.writeString(Paths.get("pcnsconfig_backup.ini"), ini);
        for (String file : new String[] {"keystore", "PowerChute-keystore", "m11.bak"}) Files.deleteIfExists(Paths.get(file));
        // EventPort first, the proxy second, the caller's components next, and WebServer last.
        String[] all = new String[aComponents.length + 3];
        all[0] = EventPort.class.getName();
        all[1] = "com.meldevo.m11.components.powersourceproxy.PowerSourceProxy";
        System.arraycopy(aComponents, 0, all, 2, aComponents.length);
        all[all.length - 1] = WebServer.class.getName();
        probe = HostProbe.startHost(all);
        base = "https://127.0.0.1:" + port;
        // the wizard's account step, then its connect
        assertTrue(probe.theDataSource.set(TCPIPCommunication.AuthUserName.getObjectId(), kUser).wasSuccessful());
        assertTrue(probe.theDataSource.set(TCPIPCommunication.AuthKey.getObjectId(), kPassword).wasSuccessful());
        assertTrue(probe.theDataSource.set(TCPIPCommunication.PasswordPhrase.getObjectId(), "authPhrase1").wasSuccessful());
        // The connect's result is not checked; the card's client list below shows that
        // registration happened.
        probe.theDataSource.set(Communication.CommunicationConnect.getObjectId(), Integer.valueOf(1));
        assertTrue(HostProbe.waitFor(() -> !card.getClients().isEmpty()), "registered with the card");
        assertTrue(HostProbe.waitFor(() -> status(get("/login")) == 200));
    }

    void stop() throws Exception
    {
        // The host stops before the card, then the shipped ini and backup are put back.
        probe.stopHost();
        card.stop();
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run");
        Files.copy(run.resolve("group1/pcnsconfig.ini"), Paths.get("pcnsconfig.ini"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(run.resolve("group1/pcnsconfig.ini"), Paths.get("pcnsconfig_backup.ini"), StandardCopyOption.REPLACE_EXISTING);
    }

    HttpResponse<String> get(String aPath)
    {
        // Null on any failure; status() turns that into -1.
        try { return client.send(HttpRequest.newBuilder(URI.create(base + aPath)).build(), HttpResponse.BodyHandlers.ofString()); }
        catch (Exception e) { return null; }
    }

    /** Posts the form with the form token of the page it came from. */
    HttpResponse<String> post(String aPath, String aPage, String aForm) throws Exception
    {
        String form = aForm + "&formtoken=" + hidden(aPage, "formtoken") + "&formtokenid=" + hidden(aPage, "formtokenid");
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + aPath))
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
        // sent once more when the server had closed the kept connection (as it does after an error answer)
        try { return client.send(request, HttpResponse.BodyHandlers.ofString()); }
        catch (java.io.IOException e) { return client.send(request, HttpResponse.BodyHandlers.ofString()); }
    }

    /** Logs in from the login page; answers where the server sends the browser. */
    String login(String aUser, String aPassword) throws Exception
    {
        // Each call fetches a fresh login page for its token. The server answers 302 on success
        // and refusal alike, so callers read the Location.
        HttpResponse<String> response = post("/login", get("/login").body(), "user=" + aUser + "&pass=" + aPassword);
        assertEquals(302, response.statusCode());
        return response.headers().firstValue("Location").orElse("");
    }

    static String hidden(String aPage, String aName)
    {
        // Matches name and value in either attribute order. Only the first match counts, and the
        // value sits in group 1 or 2 by which order matched.
        Matcher m = Pattern.compile("name=\"" + aName + "\"[^>]*value=\"([^\"]*)\"|value=\"([^\"]*)\"[^>]*name=\"" + aName + "\"").matcher(aPage);
        assertTrue(m.find(), aPage);
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    static int status(HttpResponse<String> aResponse)
    {
        return aResponse == null ? -1 : aResponse.statusCode();
    }

    /** A client that keeps the session cookie as a browser does and takes the self-signed certificate the server made. */
    static HttpClient client()
    {
        try
        {
            // the certificate names the host's own name, not 127.0.0.1
            System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) {}
                public void checkServerTrusted(X509Certificate[] c, String a) {}
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            // Each connect is bounded to 10 s.
            return HttpClient.newBuilder().connectTimeout(java.time.Duration.ofSeconds(10)).sslContext(ssl).cookieHandler(new CookieManager(null,
                // as a browser: a "__Host-" cookie is kept only when it is Secure
                (u, c) -> !c.getName().startsWith("__Host-") || c.getSecure())).build();
        }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
}
