package com.meldevo.m11.components.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.datamodel.IUserInterfaceSystem;
import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.arch.storage.XmlPermanentStorage;
import com.meldevo.m11.components.EnergyUsage.EnergyUsage;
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
import java.util.GregorianCalendar;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The energy page (EnergyMgtServlet) of the agent's web server, with EnergyUsage on a day of logged UPS
 * load (1200 W and 600 W in turn, at 0.5 a kWh from the start of 2025): the report shows the energy, cost
 * and CO2 of the reporting period that its form sets, a period ending before its start is refused with
 * its message, and the settings form stores the CO2 rate and units that the next report uses.
 */
class EnergyPageTest
{
    /**
     * Time origin of the energy log: seconds since 1 January 2010, local time; month 0 is January.
     */
    static final long kYear2010 = new GregorianCalendar(2010, 0, 1, 0, 0, 0).getTimeInMillis();
    static String theBase;
    static HttpClient theClient;

    @BeforeAll
    static void startAgentWithEnergyUsage() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        int port = WebUi.freePort();
        // Replaces port 6547 with a free port and appends the EnergyUsage settings before the
        // section closes. "2025;0;1" is 1 January 2025.
        Files.writeString(Paths.get("m11.cfg"), Files.readString(run.resolve("m11.cfg")).replace("<Value>6547</Value>", "<Value>" + port + "</Value>")
            .replace("</EnergyUsage>", energyUsageSetting("Country", "US") + energyUsageSetting("WeightMeasurement", "Metric") + energyUsageSetting("UserData", "false")
                + energyUsageSetting("PCBEAgentInstallDate", "2025;0;1") + energyUsageSetting("WebServiceContactDate", "2025;0;1")
                + energyUsageSetting("ReportingStartDate", "2025;0;1") + energyUsageSetting("ReportingEndDate", "null") + "</EnergyUsage>"));
        // Files from an earlier test are removed. m11.bak is the backup file given to the storage
        // below.
        for (String file : new String[] {"keystore", "m11.bak"}) Files.deleteIfExists(Paths.get(file));
        try (Stream<Path> files = Files.walk(run.resolve("etc")); Stream<Path> views = Files.walk(run.resolve("comp")))
        {
            // Files.walk lists each directory before its contents, so directories are created
            // before files are copied into them.
            for (Path file : (Iterable<Path>) Stream.concat(files, views)::iterator)
            {
                Path copy = Paths.get(run.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        for (String file : new String[] {"PCBE-EnergyUsageCountries.properties", "PCBE-EnergyUsageCostCO2.properties"})
            Files.copy(run.resolve(file), Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
        // The cost is 0.5 a kWh from 1 January 2025, in force for the whole logged day.
        Files.writeString(Paths.get("PCBE-EnergyUsageCostHistory.txt"), "2025;0;1=0.5\n");
        StringBuilder log = new StringBuilder("# $month=2025-03\n# $interval=300\n#\n");
        // Month 2 is March, so this is 10 March 2025, 00:00 local time.
        long start = new GregorianCalendar(2025, 2, 10).getTimeInMillis();
        for (int i = 0; i < 288; i++)
            log.append((start + i * 300000L - kYear2010) / 1000).append(i % 2 == 0 ? ";1200.0;80.0;1100.0\n" : ";600.0;40.0;600.0\n");
        // This record falls at 11 March 00:00. If the period included it, 5000 W for 5 min would
        // add about 0.42 kWh.
        log.append((start + 288 * 300000L - kYear2010) / 1000).append(";5000.0;100.0;5000.0\n");   // the next day
        Files.writeString(Files.createDirectories(Paths.get("energylog")).resolve("2025-03.log"), log);

        XmlPermanentStorage store = new XmlPermanentStorage("m11.cfg", "m11.bak");
        SecurityProvider.init(store);
        // Only the hash of "s3cret" is stored, and logIn posts "s3cret" itself.
        SecurityProvider.setSealedString(store, "SecurityPasswords", "admin", SecurityProvider.getHashString("s3cret"));
        // the models of the UPS link that the web server and its banner read, with no UPS behind them
        for (Class<?> model : new Class<?>[] {IPCBESettings.class, IUPSStatus.class, IUserInterfaceSystem.class})
            DataModelRegistry.addDataModel(model, Proxy.newProxyInstance(EnergyPageTest.class.getClassLoader(), new Class<?>[] {model},
                (proxy, method, args) -> PicardWebServerTest.emptyAnswer(method)));
        Files.writeString(Paths.get("comps.m11"), WebServer.class.getName() + "\n" + EnergyUsage.class.getName() + "\n");

        System.setProperty("picard.main.thread", "blocking");
        // The agent's main runs on its own daemon thread so the JVM can still exit when the tests
        // end.
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        host.setDaemon(true);
        host.start();
        theBase = "https://127.0.0.1:" + port;
        HttpClient probe = WebHost.client();
        // The agent counts as up once /logon answers 200. Connection errors count as not yet up.
        assertTrue(PicardWebServerTest.waitFor(() -> { try { return probe.send(HttpRequest.newBuilder(URI.create(theBase + "/logon")).build(),
            HttpResponse.BodyHandlers.ofString()).statusCode() == 200; } catch (Exception e) { return false; } }));
    }

    /** An agent installed at the start of 2025 (months count from 0, as the component stores them). */
    static String energyUsageSetting(String aName, String aValue)
    {
        return "  <String><Name>" + aName + "</Name><Value>" + aValue + "</Value></String>\n";
    }

    @BeforeEach
    void logIn() throws Exception
    {
        theClient = WebHost.client();
        String page = get("/logon").body();
        // The form tokens from the logon page must be sent back. 303 means the login was accepted.
        assertEquals(303, post("/j_security_check", "j_username", "admin", "j_password", "s3cret",
            "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken")).statusCode());
    }

    @AfterEach
    void logOff() throws Exception
    {
        get("/logoff");
    }

    static HttpResponse<String> get(String aPath) throws Exception
    {
        return theClient.send(HttpRequest.newBuilder(URI.create(theBase + aPath)).header("Accept-Language", "en-US").build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> post(String aPath, String... aPairs) throws Exception
    {
        StringBuilder form = new StringBuilder();
        // The arguments come in name, value pairs; an odd count throws. Only the values are
        // URL-encoded.
        for (int i = 0; i < aPairs.length; i += 2)
            form.append(form.length() > 0 ? "&" : "").append(aPairs[i]).append('=').append(URLEncoder.encode(aPairs[i + 1], StandardCharsets.UTF_8));
        return theClient.send(HttpRequest.newBuilder(URI.create(theBase + aPath)).header("Accept-Language", "en-US")
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    static String span(String aPage, String anId)
    {
        int at = aPage.indexOf("<span id=\"" + anId + "\">");
        // Returns the whole page when the span is missing, so a failed assertEquals shows the
        // page.
        return at < 0 ? aPage : aPage.substring(aPage.indexOf('>', at) + 1, aPage.indexOf("</span>", at));
    }

    @Test
    void reportShowsTheEnergyCostAndCo2OfThePeriodItsFormSets() throws Exception
    {
        HttpResponse<String> set = post("/setenergyperiod", "apply", "Apply", "startdate", "03/10/2025", "useEndDate", "on", "enddate", "03/10/2025");
        assertEquals(302, set.statusCode(), set.body());
        assertTrue(set.headers().firstValue("Location").orElse("").endsWith("/energymgt"), set.headers().toString());

        HttpResponse<String> report = get("/energymgt");
        assertEquals(200, report.statusCode(), report.body());
        // 144 records of 1200 W and 144 of 600 W, 5 minutes each: 21.6 kWh, at 0.5 a kWh; the next day's record is left out
        assertEquals("21.60", span(report.body(), "energytotal"));
        assertEquals("$10.80", span(report.body(), "costtotal"), report.body());
        assertEquals("03/10/2025", span(report.body(), "startdate"));
        assertTrue(get("/energyperiod").body().contains("name=\"enddate\" value=\"03/10/2025\""));
    }

    @Test
    void aPeriodEndingBeforeItsStartIsRefusedWithItsMessage() throws Exception
    {
        post("/setenergyperiod", "apply", "Apply", "startdate", "03/10/2025", "useEndDate", "on", "enddate", "03/10/2025");
        // A refused period gives 200 with the form shown again, not a 302. The stored start stays
        // 10 March.
        HttpResponse<String> refused = post("/setenergyperiod", "apply", "Apply", "startdate", "03/12/2025", "useEndDate", "on", "enddate", "03/11/2025");
        assertEquals(200, refused.statusCode());
        assertTrue(refused.body().contains("The end date is before the start date"), refused.body());
        assertEquals("03/10/2025", span(get("/energymgt").body(), "startdate"));
    }

    @Test
    void settingsStoreTheCo2RateAndUnitsThatTheReportUses() throws Exception
    {
        post("/setenergyperiod", "apply", "Apply", "startdate", "03/10/2025", "useEndDate", "on", "enddate", "03/10/2025");
        HttpResponse<String> set = post("/setenergycfg", "apply", "Apply", "country", "US", "manualCheck", "on", "costkwh", "0.5", "co2kwh", "2", "massunit", "lb");
        assertEquals(302, set.statusCode(), set.body());
        String settings = get("/energycfg").body();
        // The stored rate is shown as "2.0", and the lb unit comes back checked.
        assertTrue(settings.contains("name=\"co2kwh\" value=\"2.0\"") && settings.contains("value=\"lb\" checked"), settings);
        // 21.6 kWh at 2 lb (0.907 kg) a kWh
        String report = get("/energymgt").body();
        // 21.6 kWh × 2 = 43.20.
        assertEquals("43.20", span(report, "co2total"));
        assertTrue(report.contains("lb"), report);
    }
}
