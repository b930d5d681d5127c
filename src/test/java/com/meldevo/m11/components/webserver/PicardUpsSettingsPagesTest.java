package com.meldevo.m11.components.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IBypassSystem;
import com.meldevo.datamodel.IInputSystem;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.datamodel.IUPSSystem;
import com.meldevo.datamodel.IUserInterfaceSystem;
import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.arch.storage.XmlPermanentStorage;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.AutoUpdate.AutoUpdateComponent;
import com.meldevo.m11.components.AutoUpdate.AutoUpdateEventFormatter;
import com.meldevo.m11.components.EventLogger.EventLogger;
import com.meldevo.m11.components.BusValues;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.components.SMTPMailer.SMTPMailerComponent;
import com.meldevo.m11.components.CommandFileRunner.CommandFileRunner;
import com.meldevo.m11.components.picard.FlexEventList;
import com.meldevo.m11.components.http.servlet.Configure;
import com.meldevo.m11.components.SimpleBroadcaster.SimpleBroadcaster;
import com.meldevo.m11.components.http.WebServer;
import com.meldevo.m11.ds.events.consolidatorEvents.AutoUpdate.UpdateAvailable;
import com.meldevo.m11.ds.powersource.identification.ContactPerson;
import com.meldevo.m11.ds.powersource.identification.Location;
import com.meldevo.m11.ds.services.eventLoggingGroup.RegisterEventToLog;
import com.meldevo.util.SecurityProvider;
import java.io.FileOutputStream;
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
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import updatestandin.UpdateServerStandIn;

/**
 * The agent's UPS settings pages (battery management, UPS power settings), served by the agent host's web
 * server from a copy of run-picard on a free port. The UPS link's models are stood in by a UPS that keeps
 * what is set (setX is read back by getX/isX): each page renders its values, saves a change that the next
 * load shows, and refuses a bad value. The e-mail settings do the same with the mailer's settings, and the
 * event log's rows show what the event logger logged; the event actions page lists the events by category and saves their actions.
 */
class PicardUpsSettingsPagesTest
{
    static String theBase;
    static HttpClient theClient;
    static UpdateServerStandIn theUpdateServer;
    /** The stood-in UPS's values, by the name of the model's getter (without get/is). */
    static final Map<String, Object> theUps = new HashMap<>();

    @BeforeAll
    static void startAgentWithWebServer() throws Exception
    {
        // "basedir" falls back to the working directory when it is not set.
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        int port = WebUi.freePort();
        // the update check asks the update server stand-in on loopback, whose certificate is in the trust store the checker names
        theUpdateServer = new UpdateServerStandIn(0);
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("update", theUpdateServer.getCertificate());
        try (FileOutputStream out = new FileOutputStream("apccert")) { trust.store(out, "changeit".toCharArray()); }
        // The replacements are literal. If the copied file lacks either text, it stays as it was
        // and the agent serves on the copied port or asks the copied address.
        Files.writeString(Paths.get("m11.cfg"), Files.readString(run.resolve("m11.cfg")).replace("<Value>6547</Value>", "<Value>" + port + "</Value>")
            .replace("https://localhost:8443/update", theUpdateServer.getUrl()));
        // Files from an earlier run are removed. In particular the event log must start empty for
        // the logged-line counts below.
        for (String file : new String[] {"keystore", "m11.bak", "EventLog.txt"}) Files.deleteIfExists(Paths.get(file));
        // Files.walk lists a folder before its contents, so each folder is created before files
        // are copied into it.
        try (Stream<Path> files = Files.walk(run.resolve("etc")); Stream<Path> views = Files.walk(run.resolve("comp")))
        {
            for (Path file : (Iterable<Path>) Stream.concat(files, views)::iterator)
            {
                // For example, run-picard/etc/x becomes etc/x under the working directory.
                Path copy = Paths.get(run.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        XmlPermanentStorage store = new XmlPermanentStorage("m11.cfg", "m11.bak");
        SecurityProvider.init(store);
        // This is the admin password that each test's login uses.
        SecurityProvider.setSealedString(store, "SecurityPasswords", "admin", SecurityProvider.getHashString("s3cret"));

        theUps.put("CommunicationEstablished", true);
        theUps.put("ProtocolId", 0);
        // GregorianCalendar months count from 0. So (2021, 4, 14) is 14 May 2021, which the
        // battery page shows as month 5 and year 2021.
        theUps.put("ManufactureDate", new GregorianCalendar(2020, 0, 14).getTime());
        theUps.put("MaxBatteryInstallationDate", new GregorianCalendar(2030, 11, 14).getTime());
        theUps.put("TopLevelInstallationDate", new GregorianCalendar(2021, 4, 14).getTime());
        theUps.put("BatteryModules", new ArrayList<>());
        theUps.put("StateOfChargePct", 87.0);
        // With no decimal places, 87.0 shows as ">87<".
        theUps.put("StateOfChargePctDecPointLocation", 0);
        theUps.put("UPSNameSupported", true);
        theUps.put("Name", "UPS-One");
        // Both "UPS-One" (7) and the saved "Rack-2" (6) fit within 8.
        theUps.put("NameMax", 8);
        // 253 lies within 240 to 268.
        theUps.put("UpperAcceptableVoltage", 253);
        theUps.put("UpperAcceptableVoltageMin", 240.0);
        theUps.put("UpperAcceptableVoltageMax", 268.0);
        theUps.put("UpperAcceptableVoltageUnits", "Volts");
        // All twelve models answer from the one map. A getter of that name on any model gives the
        // same value.
        for (Class<?> model : new Class<?>[] {IPCBESettings.class, IUPSStatus.class, IUserInterfaceSystem.class, IUPSCapabilities.class,
                IOutletSystem.class, IOutputSystem.class, IInputSystem.class, IBypassSystem.class, IBatterySystem.class, IOSShutdown.class, IManufacturerData.class, IUPSSystem.class})
            DataModelRegistry.addDataModel(model, Proxy.newProxyInstance(PicardUpsSettingsPagesTest.class.getClassLoader(), new Class<?>[] {model},
                (proxy, method, args) -> ups(method, args)));
        // the UPS's contact and location, which the e-mail settings show, from the bus (the UPS link's data objects in run-picard)
        BusValues.theValues.put(ContactPerson.kOid, "Ann");
        BusValues.theValues.put(Location.kOid, "Rack room");
        // the events the event actions page lists: the table the UPS link's event list builds (for a UPS of no known model)
        BusValues.theValues.put(com.meldevo.m11.ds.services.picard.FlexEventList.kOid, new FlexEventList(null).getValue(null));
        Files.writeString(Paths.get("comps.m11"), BusValues.class.getName() + "\n" + WebServer.class.getName() + "\n" + EventLogger.class.getName() + "\n" + HostProbe.class.getName() + "\n"
            + AutoUpdateComponent.class.getName() + "\n" + SMTPMailerComponent.class.getName() + "\n"
            + SimpleBroadcaster.class.getName() + "\n" + CommandFileRunner.class.getName() + "\n");

        System.setProperty("picard.main.thread", "blocking");
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        // A daemon thread does not keep the JVM alive after the tests end.
        host.setDaemon(true);
        host.start();
        theBase = "https://127.0.0.1:" + port;
        HttpClient probe = WebHost.client();
        // The agent counts as up once the logon page answers 200. A refused or failed connection
        // counts as not yet.
        assertTrue(PicardWebServerTest.waitFor(() -> { try { return probe.send(HttpRequest.newBuilder(URI.create(theBase + "/logon")).build(),
            HttpResponse.BodyHandlers.ofString()).statusCode() == 200; } catch (Exception e) { return false; } }));
    }

    /** The stood-in UPS: a setter keeps its value (the battery date set is the date the UPS reports), a getter answers it. */
    static Object ups(java.lang.reflect.Method aMethod, Object[] anArgs)
    {
        String name = aMethod.getName();
        // Only a one-argument set... call is taken as a setter.
        if (name.startsWith("set") && anArgs != null && anArgs.length == 1)
        {
            // For example, setName stores under "Name". The battery date set is stored where the
            // installation date is read, so the page shows back what it saved.
            theUps.put(name.equals("setLastBatteryReplacementDate") ? "TopLevelInstallationDate" : name.substring(3), anArgs[0]);
            return null;
        }
        // Only a leading get or is is dropped. For example, isUPSNameSupported reads
        // "UPSNameSupported".
        String key = name.replaceFirst("^(get|is)", "");
        // containsKey makes a stored null come back as null rather than as the empty answer.
        return theUps.containsKey(key) ? theUps.get(key) : PicardWebServerTest.emptyAnswer(aMethod);
    }

    @BeforeEach
    void logIn() throws Exception
    {
        theClient = WebHost.client();
        String page = get("/logon").body();
        // The login posts the logon page's own token pair and answers 303.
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
        return theClient.send(HttpRequest.newBuilder(URI.create(theBase + aPath)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> post(String aPath, String... aPairs) throws Exception
    {
        StringBuilder form = new StringBuilder();
        // Names are sent as they are, and values are URL-encoded as UTF-8, so "2 min" goes as
        // "2+min". An odd count of pairs ends in an index error.
        for (int i = 0; i < aPairs.length; i += 2)
            form.append(form.length() > 0 ? "&" : "").append(aPairs[i]).append('=').append(URLEncoder.encode(aPairs[i + 1], StandardCharsets.UTF_8));
        return theClient.send(HttpRequest.newBuilder(URI.create(theBase + aPath)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Posts the page's form with its token and its shown (old_) values, and the given new_ values. */
    static HttpResponse<String> apply(String aPath, String aPage, String... aNewValues) throws Exception
    {
        // Each name/value takes four slots: new_ name, new value, old_ name, shown old value. One
        // pair gives 4 + 2 * 2 = 8.
        String[] pairs = new String[4 + aNewValues.length * 2];
        pairs[0] = "formtokenid"; pairs[1] = WebHost.hidden(aPage, "formtokenid");
        pairs[2] = "formtoken"; pairs[3] = WebHost.hidden(aPage, "formtoken");
        for (int i = 0; i < aNewValues.length; i += 2)
        {
            // For i = 0 the slots are 4 to 7, and for i = 2 they are 8 to 11.
            pairs[4 + i * 2] = "new_" + aNewValues[i];
            pairs[5 + i * 2] = aNewValues[i + 1];
            pairs[6 + i * 2] = "old_" + aNewValues[i];
            // The old value is the page's own hidden value, so the server sees what the page
            // showed.
            pairs[7 + i * 2] = WebHost.hidden(aPage, "old_" + aNewValues[i]);
        }
        return post(aPath, pairs);
    }

    @Test
    void batteryManagementShowsTheBatteryAndSavesItsInstallationDate() throws Exception
    {
        String page = get("/batterymanagement").body();
        assertTrue(page.contains("<h1>Battery Management</h1>") && page.contains(">87<"), page);
        assertEquals("5", WebHost.hidden(page, "old_value_BatteryInstallationMonth"));
        assertEquals("2021", WebHost.hidden(page, "old_value_BatteryInstallationYear"));

        HttpResponse<String> saved = apply("/batterymanagement", page, "value_BatteryInstallationMonth", "8", "value_BatteryInstallationYear", "2024");
        assertEquals(302, saved.statusCode(), saved.body());
        page = get("/batterymanagement").body();
        assertEquals("8", WebHost.hidden(page, "old_value_BatteryInstallationMonth"));
        assertEquals("2024", WebHost.hidden(page, "old_value_BatteryInstallationYear"));

        // a month that is no number is refused (the error page) and the UPS keeps its date
        HttpResponse<String> refused = apply("/batterymanagement", page, "value_BatteryInstallationMonth", "May");
        assertEquals("/error", refused.headers().firstValue("Location").orElse(""), refused.statusCode() + refused.body());
        assertEquals("8", WebHost.hidden(get("/batterymanagement").body(), "old_value_BatteryInstallationMonth"));
    }

    @Test
    void pagesAndPostsGoThroughWhereTheUpsLeavesAValueUnansweredOrTheLogSizeIsNoNumber() throws Exception
    {
        // the audible alarm is on while the UPS gives no user interface status: the page's banner keeps the green speaker
        theUps.put("SelectedAudibleAlarmSetting", 1);
        // The finally block removes the value so the other tests see none.
        try
        {
            HttpResponse<String> shown = get("/batterymanagement");
            assertTrue(shown.statusCode() == 200 && shown.body().contains("<h1>Battery Management</h1>"), shown.statusCode() + shown.body());
        }
        finally
        {
            theUps.remove("SelectedAudibleAlarmSetting");
        }
        // the alarm acknowledged while the page already showed it acknowledged (its old_ value posted too) saves
        String page = get("/batterymanagement").body();
        HttpResponse<String> acked = post("/batterymanagement", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken"),
            "new_value_AcknowledgeAlarm", "on", "old_value_AcknowledgeAlarm", "on");
        assertEquals("/batterymanagement", acked.headers().firstValue("Location").orElse(""), acked.statusCode() + acked.body());
        // an event log size that is no number is left out and the rest of the log settings post goes through
        page = get("/logsettings").body();
        HttpResponse<String> sized = post("/logsettings", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken"),
            "new_value_eventLogSize", "big", "old_value_eventLogSize", "1000");
        assertEquals("/logsettings", sized.headers().firstValue("Location").orElse(""), sized.statusCode() + sized.body());
    }

    @Test
    void upsPowerSettingsShowTheUpsAndSaveItsName() throws Exception
    {
        // the load threshold and temperature ranges come from the bundle as numbers: no parse error is logged
        ArrayList<String> errors = new ArrayList<>();
        // This collects every message the Configure logger writes while the page below renders.
        AbstractAppender appender = new AbstractAppender("errors", null, null, true, Property.EMPTY_ARRAY) { public void append(LogEvent anEvent) { errors.add(anEvent.getMessage().getFormattedMessage()); } };
        appender.start();
        ((org.apache.logging.log4j.core.Logger) LogManager.getLogger(Configure.class)).addAppender(appender);
        theUps.put("RealPowerPctSupported", true);
        theUps.put("BatteryTemperatureSupported", true);
        // The key must match the getter's name exactly, as spelled here, to be answered.
        theUps.put("UpsOutputLoadThreshhold", 40);
        theUps.put("InternalTempExceededThreshold", 45f);
        theUps.put("InternalTempWarningThreshold", 40f);
        String page = get("/upspowersettings").body();
        assertTrue(page.contains("UPS-One") && page.contains("value=\"253\"") && page.contains("<option value=\"25\">25</option>"), page);
        // "[]" means nothing was logged.
        assertEquals("[]", errors.toString());

        HttpResponse<String> saved = apply("/upspowersettings", page, "value_ModelName", "Rack-2");
        assertEquals(302, saved.statusCode(), saved.body());
        page = get("/upspowersettings").body();
        assertEquals("Rack-2", WebHost.hidden(page, "old_value_ModelName"));

        // a transfer voltage that is no number is refused (the error page) and the UPS keeps its setting
        HttpResponse<String> refused = apply("/upspowersettings", page, "value_HighTransferVoltage", "high");
        assertEquals("/error", refused.headers().firstValue("Location").orElse(""), refused.statusCode() + refused.body());
        assertEquals(253, theUps.get("UpperAcceptableVoltage"));
        assertEquals("253", WebHost.hidden(get("/upspowersettings").body(), "old_value_HighTransferVoltage"));
    }

    @Test
    void theEventLogPageRendersItsRowsAndTheLogSettingsTurnTheEventLogOff() throws Exception
    {
        // The probe and its data source exist only once the host has started its components.
        assertTrue(PicardWebServerTest.waitFor(() -> HostProbe.theInstance != null && HostProbe.theInstance.theDataSource != null));
        HostProbe probe = HostProbe.theInstance;
        assertTrue(probe.theDataSource.set(RegisterEventToLog.kOid, new VariableBinding(UpdateAvailable.kOid, Integer.valueOf(0))).wasSuccessful());
        probe.publish(new Event(UpdateAvailable.kOid, true, AutoUpdateEventFormatter.getEventFormatter()));
        // The log started empty, so one line is the one event just published.
        assertTrue(PicardWebServerTest.waitFor(() -> logged() == 1));
        String page = get("/eventlog").body();
        assertTrue(page.contains("<h1>Event Log</h1>"), page);
        // its rows (posted for by the page's table) show the logged event: date, time and text, as the logger keeps it
        String[] line = Files.readAllLines(Paths.get("EventLog.txt")).get(0).split("\t");
        String rows = post("/eventlogupdate", "sEcho", "1", "iDisplayStart", "0", "iDisplayLength", "10").body();
        // The date and text are expected JSON-escaped and the time as written.
        assertTrue(rows.contains("\"iTotalRecords\":1") && rows.contains("{\"date\":\"" + JSONValue.escape(line[0]) + "\",\"time\":\"" + line[1]
            + "\",\"event\":\"" + JSONValue.escape(line[2]) + "\"}"), rows);
        // the export copies the log to EventLog.txt of the agent's folder and answers where it is
        HttpResponse<String> export = post("/eventlogexport", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken"));
        assertTrue(export.body().contains("\"exportDir\":") && export.body().contains("EventLog.txt"), export.statusCode() + export.body());

        // logging off in the log settings: the page shows it off, and the next event is not logged
        String settings = get("/logsettings").body();
        assertTrue(settings.contains("name=\"new_value_eventloggingEnabledCheckBox\" value=\"on\" checked/>"), settings);
        // No new_ value is posted, which is what an unchecked box sends. Old "on" with no new
        // value turns logging off.
        assertEquals(302, post("/logsettings", "formtokenid", WebHost.hidden(settings, "formtokenid"), "formtoken", WebHost.hidden(settings, "formtoken"),
            "old_value_eventloggingEnabledCheckBox", "on").statusCode());
        assertTrue(get("/logsettings").body().contains("name=\"new_value_eventloggingEnabledCheckBox\" value=\"on\"/>"));
        probe.publish(new Event(UpdateAvailable.kOid, true, AutoUpdateEventFormatter.getEventFormatter()));
        // There is no event to wait for when nothing should be logged, so a fixed pause gives the
        // logger time to have logged it.
        Thread.sleep(1500);
        assertEquals(1, logged());
    }

    @Test
    void theEmailSettingsShowTheMailersSettingsSaveAChangeAndRefuseAPortThatIsNoNumber() throws Exception
    {
        String page = get("/emailsettings").body();
        assertTrue(page.contains("<h1>Email Settings</h1>") && WebHost.hidden(page, "old_value_SystemLocation").equals("Rack room"), page);
        assertEquals("25", WebHost.hidden(page, "old_value_SmtpPort"));

        HttpResponse<String> saved = apply("/emailsettings", page, "value_SmtpServerHostname", "127.0.0.1",
            "value_AddEmailRecipient", "admin@example.com", "value_SmtpCheckServerIdentityCheckBox0", "0");
        assertEquals(302, saved.statusCode(), saved.body());
        page = get("/emailsettings").body();
        assertEquals("127.0.0.1", WebHost.hidden(page, "old_value_SmtpServerHostname"));
        // The page shows "true" after "0" was posted for this box.
        assertEquals("true", WebHost.hidden(page, "old_value_SmtpCheckServerIdentityCheckBox0"));
        assertTrue(page.contains("<td>admin@example.com</td>"), page);

        // a port that is no number is refused (the error page) and the mailer keeps its port
        HttpResponse<String> refused = apply("/emailsettings", page, "value_SmtpPort", "abc");
        assertEquals("/error", refused.headers().firstValue("Location").orElse(""), refused.statusCode() + refused.body());
        assertEquals("25", WebHost.hidden(get("/emailsettings").body(), "old_value_SmtpPort"));
    }

    @Test
    void theBroadcastRecipientsListTheBroadcastersRecipientsAndAddAndDeleteOne() throws Exception
    {
        // the new recipient page refuses a name with a space or beyond ASCII in its script, with its message
        String add = get("/newbroadcastrecipient").body();
        assertTrue(add.contains("alert('The name may not contain spaces or characters beyond ASCII.')"), add);
        assertEquals("/eventsrecipients", post("/newbroadcastrecipient", "new.Address", "alice").headers().firstValue("Location").orElse(""));
        String list = get("/eventsrecipients").body();
        assertTrue(list.contains("Broadcast Recipients") && list.contains(">alice</td>"), list);

        // "DeleteBroadcast" as the address type removes the named recipient.
        assertEquals(302, post("/eventsrecipients", "address", "alice", "address_type", "DeleteBroadcast").statusCode());
        assertFalse(get("/eventsrecipients").body().contains(">alice</td>"));
    }

    @Test
    void theEventActionsPageListsTheEventsByCategoryAndSavesTheirActions() throws Exception
    {
        // The old_ fields for this event appear only while its action is on. They are absent
        // before the save and present after it.
        String logged = "name=\"old_value_logging_.3.5.1.5.4.1\"", mailed = "name=\"old_value_email_.3.5.1.5.4.1\"";
        String page = get("/eventactionscfg").body();
        assertTrue(page.contains("<th colspan=\"5\">Critical</th>") && page.contains(">Power Failed</td>") && !page.contains(logged) && !page.contains(mailed), page);

        // power failed logged and mailed: the save goes back to the page, which shows both
        HttpResponse<String> saved = post("/seteventactionscfg", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken"),
            "new_value_logging_.3.5.1.5.4.1", "on", "new_value_email_.3.5.1.5.4.1", "on", "apply", "Apply");
        assertTrue(saved.headers().firstValue("Location").orElse("").endsWith("/eventactionscfg"), saved.statusCode() + saved.body());
        page = get("/eventactionscfg").body();
        assertTrue(page.contains(logged) && page.contains(mailed), page);
    }

    /** The lines of the event log file (the logger writes one a logged event). */
    static long logged()
    {
        // Blank lines are not counted. A missing or unreadable file gives -1, so a wait for 1 goes
        // on waiting.
        try (Stream<String> lines = Files.lines(Paths.get("EventLog.txt"))) { return lines.filter(line -> !line.isBlank()).count(); }
        catch (Exception e) { return -1; }
    }

    @Test
    void theUpdateCheckReportsANewerVersionWithItsAddressOrNone() throws Exception
    {
        // the check posts the agent's version, which its settings model holds
        theUps.put("ProductVersion", "9.1.1.000");
        theUpdateServer.theLatestVersion = "99.0";
        theUpdateServer.theDownloadUrl = "https://127.0.0.1/agent_update.jar";
        HttpResponse<String> newer = post("/updateJRE");
        assertEquals(200, newer.statusCode(), newer.body());
        // The quotes around the address are escaped in the JSON body.
        assertTrue(newer.body().contains("New Update Available <a href=\\\"https://127.0.0.1/agent_update.jar\\\""), newer.body());

        theUpdateServer.theLatestVersion = "1.0";
        HttpResponse<String> none = post("/updateJRE");
        assertEquals("{\"updateAvailable\":\"No Updates Available\"}", none.body().trim());
        assertEquals("9.1.1.000", theUpdateServer.theRequests.get(theUpdateServer.theRequests.size() - 1).get("ProductVersion"));
    }
}
