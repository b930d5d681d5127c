package com.meldevo.m11.components.webserver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.m11.components.HostProbe;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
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

/**
 * Test helper: starts the host with the web server over HTTPS (or HTTP, when an edit sets it back) on
 * a free port (as WebServerLoginTest does) and speaks to its pages with one browser-like session.
 */
public class WebUi
{
    public final HostProbe theProbe;
    public final String theBase;
    public final HttpClient theClient;

    /** Starts the host on the run folder's ini, changed by the given pairs of (regex, replacement). */
    public WebUi(String[] anIniEdits, String... aComponents) throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run");
        int port = freePort();
        // Switches the Networking section to https and puts both port settings on the same free
        // port, so whichever protocol an edit leaves on, the host listens on this port.
        String ini = Files.readString(run.resolve("group1/pcnsconfig.ini"))
            .replaceFirst("(\\[Networking\\][^\\[]*?)protocol = http\n", "$1protocol = https\n")
            .replace("httpsPort = 6547", "httpsPort = " + port).replace("httpPort = 3052", "httpPort = " + port);
        // The edits run after the https switch, in (regex, replacement) pairs, each replacing only
        // its first match; an odd count throws an index error.
        for (int i = 0; i < anIniEdits.length; i += 2) ini = ini.replaceFirst(anIniEdits[i], anIniEdits[i + 1]);
        // The ini and its backup get the same edited text.
        Files.writeString(Paths.get("pcnsconfig.ini"), ini);
        Files.writeString(Paths.get("pcnsconfig_backup.ini"), ini);
        // Each host starts without keystores or a storage backup left by an earlier one.
        for (String file : new String[] {"keystore", "PowerChute-keystore", "m11.bak"}) Files.deleteIfExists(Paths.get(file));
        String[] comps = new String[aComponents.length + 1];
        System.arraycopy(aComponents, 0, comps, 0, aComponents.length);
        // The web server is always appended last, after the given components.
        comps[aComponents.length] = WebServer.class.getName();
        theProbe = HostProbe.startHost(comps);
        // The scheme follows the edited ini, so an edit that sets protocol back to http gives an
        // http base.
        theBase = (ini.contains("protocol = https\n") ? "https" : "http") + "://127.0.0.1:" + port;
        theClient = client();
        // Any status from /login means the server is up; an exception while it starts counts as
        // not ready.
        assertTrue(HostProbe.waitFor(() -> { try { return get("/login").statusCode() > 0; } catch (Exception e) { return false; } }));
    }

    public void stop() throws Exception
    {
        theProbe.stopHost();
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run");
        // Puts the run folder's ini back over both files, so the next host starts from the
        // unedited settings.
        Files.copy(run.resolve("group1/pcnsconfig.ini"), Paths.get("pcnsconfig.ini"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(run.resolve("group1/pcnsconfig.ini"), Paths.get("pcnsconfig_backup.ini"), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Logs in through the login page with its form token. */
    public HttpResponse<String> login(String aUser, String aPassword) throws Exception
    {
        String page = get("/login").body();
        return post("/login", "user", aUser, "pass", aPassword, "formtoken", hidden(page, "formtoken"), "formtokenid", hidden(page, "formtokenid"));
    }

    public HttpResponse<String> get(String aPath) throws Exception
    {
        return send(HttpRequest.newBuilder(URI.create(theBase + aPath)).build());
    }

    /** Sends once more when the server had closed the kept connection (as it does after an error answer). */
    public HttpResponse<String> send(HttpRequest aRequest) throws Exception
    {
        // Only one retry: a second IOException is thrown to the caller.
        try { return theClient.send(aRequest, HttpResponse.BodyHandlers.ofString()); }
        catch (java.io.IOException e) { return theClient.send(aRequest, HttpResponse.BodyHandlers.ofString()); }
    }

    /** Posts the pairs of names and values as a form. */
    public HttpResponse<String> post(String aPath, String... aPairs) throws Exception
    {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < aPairs.length; i += 2)
            form.append(form.length() > 0 ? "&" : "").append(aPairs[i]).append('=').append(URLEncoder.encode(aPairs[i + 1], StandardCharsets.UTF_8));
        return send(HttpRequest.newBuilder(URI.create(theBase + aPath)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build());
    }

    /** The value of the page's hidden field of that name. */
    public static String hidden(String aPage, String aName)
    {
        return WebHost.hidden(aPage, aName);
    }

    /** A free port in the range the HTTPS port setting takes (5000 to 32768). */
    public static int freePort()
    {
        // Starts at a random port from 20000 to 31999 and counts up until one binds. The port is
        // free only when it is checked and can be taken before the host binds it.
        for (int port = 20000 + new java.util.Random().nextInt(12000); ; port++)
        {
            // Closing the socket frees the port again for the host.
            try (ServerSocket socket = new ServerSocket(port)) { return port; }
            catch (java.io.IOException e) { }
        }
    }

    private static HttpClient client()
    {
        return WebHost.client();
    }
}
