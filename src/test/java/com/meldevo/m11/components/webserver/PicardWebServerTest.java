package com.meldevo.m11.components.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IBypassSystem;
import com.meldevo.datamodel.IInputSystem;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.datamodel.IUPSSystem;
import com.meldevo.datamodel.IUserInterfaceSystem;
import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.arch.storage.XmlPermanentStorage;
import com.meldevo.m11.components.DataLogger.DataLogger;
import com.meldevo.m11.components.http.WebServer;
import com.meldevo.util.SecurityProvider;
import java.lang.reflect.Proxy;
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
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The agent's web server (components.http), started by the agent host from a copy of run-picard on
 * a free port, with the user admin configured in m11.cfg: pages need a session, a wrong password
 * is refused, the configured one logs in.
 */
class PicardWebServerTest
{
    /**
     * theBase and theClient are static so the other page test class can use this class's get, post
     * and login; tests there swap theClient themselves.
     */
    static String theBase;
    static HttpClient theClient;

    @BeforeAll
    static void startAgentWithWebServer() throws Exception
    {
        // The run folder, the model proxies and comps.m11 are all in place before startHost, which
        // comes last.
        int port = prepareRunFolder();
        // the settings and status models the UPS link registers, with no UPS behind them (empty answers)
        for (Class<?> model : new Class<?>[] {IPCBESettings.class, IUPSStatus.class, IUserInterfaceSystem.class, IUPSCapabilities.class,
                IOutletSystem.class, IOutputSystem.class, IInputSystem.class, IBypassSystem.class, IBatterySystem.class, IOSShutdown.class, IManufacturerData.class, IUPSSystem.class})
            DataModelRegistry.addDataModel(model, Proxy.newProxyInstance(PicardWebServerTest.class.getClassLoader(), new Class<?>[] {model},
                (proxy, method, args) -> emptyAnswer(method)));
        // the web server with the data logger, whose settings the log settings page shows and changes
        Files.writeString(Paths.get("comps.m11"), WebServer.class.getName() + "\n" + DataLogger.class.getName() + "\n");

        startHost(port);
    }

    /**
     * The run folder in the working directory: run-picard's m11.cfg with the web server on a free port
     * (returned), its etc and views, the user admin configured.
     */
    static int prepareRunFolder() throws Exception
    {
        // This falls back to the working directory when the basedir property is unset.
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        int port = WebUi.freePort();
        // Only the literal <Value>6547</Value> is replaced, every occurrence of it. If that text
        // changes in run-picard's m11.cfg, the port stays 6547 and startHost's wait times out on
        // the free port.
        Files.writeString(Paths.get("m11.cfg"), Files.readString(run.resolve("m11.cfg")).replace("<Value>6547</Value>", "<Value>" + port + "</Value>"));
        // Leftovers from an earlier run in this directory are removed before the store below is
        // opened on m11.cfg.
        for (String file : new String[] {"keystore", "m11.bak"}) Files.deleteIfExists(Paths.get(file));
        try (Stream<Path> files = Files.walk(run.resolve("etc")); Stream<Path> views = Files.walk(run.resolve("comp")))
        {
            // Casting to Iterable lets a plain for loop call Files.copy, whose checked IOException
            // a Stream.forEach lambda could not throw.
            for (Path file : (Iterable<Path>) Stream.concat(files, views)::iterator)
            {
                // Files.walk yields a directory before its entries, so each directory exists
                // before files are copied into it. Paths stay relative (etc/..., comp/...), under
                // the working directory.
                Path copy = Paths.get(run.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The store is opened on the copied m11.cfg, so the admin password goes into the copy, not
        // into run-picard.
        XmlPermanentStorage store = new XmlPermanentStorage("m11.cfg", "m11.bak");
        SecurityProvider.init(store);
        // Only the hash is stored; every login in these tests must pass this same password.
        SecurityProvider.setSealedString(store, "SecurityPasswords", "admin", SecurityProvider.getHashString("s3cret"));
        return port;
    }

    /** Starts the agent host with the components of comps.m11 and waits until the web server serves its login page. */
    static void startHost(int aPort) throws Exception
    {
        System.setProperty("picard.main.thread", "blocking");
        // main runs on its own thread so this one can go on to probe the server.
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        // As a daemon the host thread does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        // the host runs on a daemon thread until this test's JVM ends
        theBase = "https://127.0.0.1:" + aPort;
        HttpClient probe = WebHost.client();
        // Exceptions while the server is still starting, such as a refused connection, count as
        // not ready.
        assertTrue(waitFor(() -> { try { return probe.send(HttpRequest.newBuilder(URI.create(theBase + "/logon")).build(),
            HttpResponse.BodyHandlers.ofString()).statusCode() == 200; } catch (Exception e) { return false; } }));
    }

    /** What a UPS link's model answers before it has heard from the UPS: status OK, no condition, nothing else known. */
    static Object emptyAnswer(java.lang.reflect.Method aMethod)
    {
        if (aMethod.getName().equals("getTopPriorityStatus")) return "DeviceState.1";
        if (aMethod.getName().equals("getTopPriorityCondition")) return "DeviceState.NoCondition";
        Class<?> type = aMethod.getReturnType();
        // Proxy methods with a primitive return type must not answer null, or unboxing throws.
        // boolean, int and long get zeroes here; other types get null.
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == String.class) return "";
        return null;
    }

    static boolean waitFor(java.util.function.BooleanSupplier aCondition) throws InterruptedException
    {
        // This makes at most 600 checks 50 ms apart, about 30 s. The check after the loop decides,
        // so a condition that turns true during the last sleep still passes.
        for (int i = 0; i < 600 && !aCondition.getAsBoolean(); i++) Thread.sleep(50);
        return aCondition.getAsBoolean();
    }

    /** A client of its own (its own session) for each test; the server lets one logged-in client in at a time. */
    @BeforeEach
    void newClient()
    {
        theClient = WebHost.client();
    }

    @AfterEach
    void logOff() throws Exception
    {
        get("/logoff");
    }

    static HttpResponse<String> get(String aPath) throws Exception
    {
        // This uses whichever client theClient holds at call time, including one swapped in
        // mid-test.
        return theClient.send(HttpRequest.newBuilder(URI.create(theBase + aPath)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> post(String aPath, String... aPairs) throws Exception
    {
        StringBuilder form = new StringBuilder();
        // aPairs alternates name and value; an odd count throws. Only values are URL-encoded, so
        // names must already be form-safe.
        for (int i = 0; i < aPairs.length; i += 2)
            form.append(form.length() > 0 ? "&" : "").append(aPairs[i]).append('=').append(URLEncoder.encode(aPairs[i + 1], StandardCharsets.UTF_8));
        return theClient.send(HttpRequest.newBuilder(URI.create(theBase + aPath)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Logs in through the login page's form, with its form token. */
    static HttpResponse<String> login(String aUser, String aPassword) throws Exception
    {
        // The page is fetched anew each time so the posted token pair is the current one.
        String page = get("/logon").body();
        return post("/j_security_check", "j_username", aUser, "j_password", aPassword,
            "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken"));
    }

    @Test
    void pagesNeedASessionAWrongPasswordIsRefusedAndTheConfiguredUserLogsIn() throws Exception
    {
        // The asserted statuses are redirects, so the client does not follow them.
        HttpResponse<String> noSession = get("/eventlog");
        assertEquals(303, noSession.statusCode());
        assertTrue(noSession.headers().firstValue("Location").orElse("").contains("/logon"), noSession.headers().toString());

        HttpResponse<String> refused = login("admin", "wrong");
        assertTrue(refused.headers().firstValue("Location").orElse("").endsWith("/accessdenied"), refused.headers().toString());
        // A refused login leaves the client without a session.
        assertEquals(303, get("/eventlog").statusCode());

        HttpResponse<String> loggedIn = login("admin", "s3cret");
        assertEquals(303, loggedIn.statusCode());
        assertTrue(loggedIn.headers().firstValue("Location").orElse("").endsWith("/eventlog"), loggedIn.headers().toString());
        // the login page, asked again with the session, sends the logged-in user on to the home page
        assertEquals(302, get("/logon").statusCode());

        // one logged-in client at a time: another one, even with the right password, is sent back to the login page
        HttpClient first = theClient;
        // A new client carries no session cookie, so this login comes from a second client.
        theClient = WebHost.client();
        HttpResponse<String> second = login("admin", "s3cret");
        assertTrue(second.headers().firstValue("Location").orElse("").contains("/logon"), second.headers().toString());
        assertEquals(303, get("/status").statusCode());
        // The first client is restored so logOff ends its session; otherwise it would stay logged
        // in and lock out later tests.
        theClient = first;
    }

    @Test
    void logSettingsSaveTheDataLoggersSettingAndTheNextLoadShowsIt() throws Exception
    {
        assertEquals(303, login("admin", "s3cret").statusCode());
        HttpResponse<String> shown = get("/logsettings");
        String page = shown.body();
        // On first load the checkbox is not checked; the expected text ends right after
        // value="on".
        assertTrue(page.contains("name=\"new_value_dataloggingEnabledCheckBox\" value=\"on\"/>"), shown.statusCode() + " " + shown.headers() + page);

        HttpResponse<String> saved = post("/logsettings", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken"),
            "new_value_dataloggingEnabledCheckBox", "on", "new_value_eventLogSize", "1000", "old_value_eventLogSize", "1000");
        assertEquals(302, saved.statusCode());
        assertTrue(get("/logsettings").body().contains("name=\"new_value_dataloggingEnabledCheckBox\" value=\"on\" checked/>"));

        // a form without the page's token is refused (401, shown as the error page), and changes nothing
        HttpResponse<String> refused = post("/logsettings", "old_value_dataloggingEnabledCheckBox", "on");
        // This compares the whole Location, not a suffix, so it must be exactly /error.
        assertEquals("/error", refused.headers().firstValue("Location").orElse(""));
        assertTrue(get("/logsettings").body().contains("name=\"new_value_dataloggingEnabledCheckBox\" value=\"on\" checked/>"));
    }

    @Test
    void statusDataLogAndAboutPagesRender() throws Exception
    {
        assertEquals(303, login("admin", "s3cret").statusCode());
        // no UPS behind the models: the status page shows the UPS state, its label and state from the agent's bundle
        HttpResponse<String> status = get("/status");
        assertEquals(200, status.statusCode());
        assertTrue(status.body().contains("<h1>Status</h1>") && status.body().contains("<td>Device Status</td>")
            && status.body().contains(">On Line</span>"), status.body());
        assertTrue(get("/datalog").body().contains("<h1>Data Log</h1>"));
        // the about page shows the agent's settings and the Java version it runs on
        HttpResponse<String> about = get("/helpabout");
        // The host runs in this test's JVM, so its Java version is this one.
        assertTrue(about.body().contains("Jre Version") && about.body().contains(System.getProperty("java.version")), about.headers() + about.body());
    }
}
