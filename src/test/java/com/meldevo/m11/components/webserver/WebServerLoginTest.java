package com.meldevo.m11.components.webserver;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.components.HostProbe;
import com.meldevo.pcns.ServiceManager;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.junit.jupiter.api.Test;

/**
 * The web server listed in comps.m11 starts with the host on the HTTPS port of the ini, with the
 * keystore it makes itself; a login with the stored user and password opens a session that the
 * home page needs, and a wrong password is refused.
 */
class WebServerLoginTest
{
    @Test
    void loginOverHttpsOpensSessionAndWrongPasswordIsRefused() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run");
        int port = freePort();
        String ini = Files.readString(run.resolve("group1/pcnsconfig.ini"))
            .replaceFirst("(\\[Networking\\][^\\[]*?)protocol = http\n", "$1protocol = https\n")
            .replace("httpsPort = 6547", "httpsPort = " + port);
        Files.writeString(Paths.get("pcnsconfig.ini"), ini);
        Files.writeString(Paths.get("pcnsconfig_backup.ini"), ini);
        for (String file : new String[] {"keystore", "PowerChute-keystore", "m11.bak"}) Files.deleteIfExists(Paths.get(file));

        HostProbe probe = HostProbe.startHost(WebServer.class.getName());
        try
        {
            // the user and password the configuration wizard stores
            ServiceManager.getInstance().getAuthHelper().setPowerChuteUsername("webuser");
            ServiceManager.getInstance().getAuthHelper().setPowerChutePassword("Web-pass1");
            String base = "https://127.0.0.1:" + port;
            HttpClient user = client();
            assertTrue(HostProbe.waitFor(() -> status(user, base + "/login") == 200));
            assertTrue(Files.exists(Paths.get("keystore")));

            // without a session the home page sends to the login page
            HttpResponse<String> home = user.send(HttpRequest.newBuilder(URI.create(base + "/index.html")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(302, home.statusCode());
            assertTrue(home.headers().firstValue("Location").orElse("").contains("/login"));

            assertTrue(login(user, base, "Web-pass1").headers().firstValue("Location").orElse("").endsWith("/index.html"));
            home = user.send(HttpRequest.newBuilder(URI.create(base + "/index.html")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, home.statusCode());
            assertTrue(home.body().contains("<html"), home.body());

            HttpClient intruder = client();
            assertTrue(login(intruder, base, "wrong-pass").headers().firstValue("Location").orElse("").contains("/login"));
            assertEquals(302, status(intruder, base + "/index.html"));
        }
        finally
        {
            probe.stopHost();
            Files.copy(run.resolve("group1/pcnsconfig.ini"), Paths.get("pcnsconfig.ini"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            Files.copy(run.resolve("group1/pcnsconfig.ini"), Paths.get("pcnsconfig_backup.ini"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Gets the login page for its form token, then posts the user and the password with it. */
    private static HttpResponse<String> login(HttpClient aClient, String aBase, String aPassword) throws Exception
    {
        String page = aClient.send(HttpRequest.newBuilder(URI.create(aBase + "/login")).build(), HttpResponse.BodyHandlers.ofString()).body();
        String form = "user=webuser&pass=" + aPassword + "&formtoken=" + hidden(page, "formtoken") + "&formtokenid=" + hidden(page, "formtokenid");
        HttpResponse<String> response = aClient.send(HttpRequest.newBuilder(URI.create(aBase + "/login"))
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals(302, response.statusCode());
        return response;
    }

    private static String hidden(String aPage, String aName)
    {
        Matcher m = Pattern.compile("name=\"" + aName + "\"[^>]*value=\"([^\"]*)\"|value=\"([^\"]*)\"[^>]*name=\"" + aName + "\"").matcher(aPage);
        assertTrue(m.find(), aPage);
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    /** A free port in the range the HTTPS port setting takes (5000 to 32768). */
    private static int freePort()
    {
        for (int port = 20000 + new java.util.Random().nextInt(12000); ; port++)
        {
            try (ServerSocket socket = new ServerSocket(port)) { return port; }
            catch (java.io.IOException e) { }
        }
    }

    private static int status(HttpClient aClient, String aUrl)
    {
        try { return aClient.send(HttpRequest.newBuilder(URI.create(aUrl)).build(), HttpResponse.BodyHandlers.discarding()).statusCode(); }
        catch (Exception e) { return -1; }
    }

    /** A client that keeps the session cookie and takes the self-signed certificate the server made. */
    private static HttpClient client() throws Exception
    {
        // the certificate names the host's own name, not 127.0.0.1
        System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        return HttpClient.newBuilder().connectTimeout(java.time.Duration.ofSeconds(10)).sslContext(ssl).cookieHandler(new CookieManager()).build();
    }
}
