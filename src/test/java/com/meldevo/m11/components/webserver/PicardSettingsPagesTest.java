package com.meldevo.m11.components.webserver;

import static com.meldevo.m11.components.webserver.PicardWebServerTest.get;
import static com.meldevo.m11.components.webserver.PicardWebServerTest.login;
import static com.meldevo.m11.components.webserver.PicardWebServerTest.post;
import static com.meldevo.m11.components.webserver.ShutdownAndOutletPagesTest.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IBypassSystem;
import com.meldevo.datamodel.IInputSystem;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IScheduledShutdownMonitor;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.datamodel.IUPSSystem;
import com.meldevo.datamodel.IUserInterfaceSystem;
import com.meldevo.m11.application.PCBE_M11ComponentManager;
import com.meldevo.m11.components.http.WebServer;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import java.net.DatagramSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The agent's settings pages (SNMP settings, shutdown settings in and out of the shutdown wizard, load
 * shedding), served by the agent host from a copy of run-picard on a free port, with the UPS link's models
 * standing in (they keep what is set on them): each page shows its settings, saves a change that the next
 * load shows, and refuses a bad value.
 */
class PicardSettingsPagesTest
{
    /**
     * Every model below keeps its values in a static map like this one, so what a page saves stays
     * visible to later loads and later tests. A test that changes an entry puts it back in a
     * finally block.
     */
    static Map<String, Object> theStatus = new HashMap<>(Map.of("CommunicationEstablished", true));
    static Map<String, Object> theSettings = new HashMap<>();
    /**
     * The shutdown page's first load must show this 300 as its time on battery.
     */
    static Map<String, Object> theBattery = new HashMap<>(Map.of("TimeOnBatteryThreshold", 300));
    static Map<String, Object> theGroup = new HashMap<>();
    static Map<String, Object> theOutlets = new HashMap<>();

    @BeforeAll
    static void startAgentWithWebServer() throws Exception
    {
        int port = PicardWebServerTest.prepareRunFolder();
        // the agent's own settings (the SNMP section the SNMP page shows)
        Files.deleteIfExists(Paths.get("pcssconfig_backup.ini"));
        // SNMPv1 starts off so the SNMP page's first load shows its box unchecked. The backup file
        // is deleted first so only this section is there to be read.
        Files.writeString(Paths.get("pcssconfig.ini"), "[SNMP]\nSNMP_DiscoveryPort = 1161\nSNMPv1_Enabled = false\nSNMPv3_Enabled = false\n");

        // TIMED is the condition the shutdown page's first load must show checked.
        theSettings.put("PowerFailureCondition", IPCBESettings.PowerFailureCondition.TIMED);
        // The string getter is a function that reads the stored condition on each call, so it
        // follows whatever the page last saved.
        theSettings.put("getPowerFailureConditionString", (Function<Object[], Object>) args -> theSettings.get("PowerFailureCondition").toString());
        // one outlet group that can shed its load after a time on battery: the page's setting is the group's bit field
        theGroup.putAll(Map.of("OutletName", "Switched Outlets 1", "TimeOnBattery_supported", true,
            "isTimeOnBattery_enabled", (Function<Object[], Object>) args -> ((Integer) theGroup.getOrDefault("LoadShedConfigSetting_BF", 0) & ISwitchedOutletGroup.kTimeOnbattery) != 0));
        // There is one group, and "LoadShedConfigSetting_BF" is absent at first, which the
        // getOrDefault reads as 0. So time on battery starts off.
        ISwitchedOutletGroup group = model(ISwitchedOutletGroup.class, theGroup);
        // the agent's UPS state machine, which the pages' banner asks while the UPS answers: in no state
        new PCBE_M11ComponentManager(null, model(IAgentHsm.class, "isIn", false));
        // These models get no map, so every getter on them gives its empty answer.
        for (Class<?> type : new Class<?>[] {IUserInterfaceSystem.class, IUPSCapabilities.class, IOSShutdown.class, IOutputSystem.class, IInputSystem.class,
                IBypassSystem.class, IManufacturerData.class, IUPSSystem.class})
            DataModelRegistry.addDataModel(type, model(type));
        DataModelRegistry.addDataModel(IUPSStatus.class, model(IUPSStatus.class, theStatus));
        DataModelRegistry.addDataModel(IPCBESettings.class, model(IPCBESettings.class, theSettings));
        DataModelRegistry.addDataModel(IBatterySystem.class, model(IBatterySystem.class, theBattery));
        DataModelRegistry.addDataModel(IScheduledShutdownMonitor.class, model(IScheduledShutdownMonitor.class, "ScheduleShutdown", new ScheduleShutdown()));
        // The same single group is every group the pages can ask for: all groups, the PCBE group
        // and the main group. The lists are mutable.
        theOutlets.putAll(Map.of("AllOutletGroups", new ArrayList<>(List.of(group)), "PCBEOutletGroup", group, "MainOutletGroup", group, "TargetOutletGroups", new ArrayList<>()));
        DataModelRegistry.addDataModel(IOutletSystem.class, model(IOutletSystem.class, theOutlets));
        // One class name per line. Only the web server is listed.
        Files.writeString(Paths.get("comps.m11"), WebServer.class.getName() + "\n");

        // The host starts after every model is registered, so the first page served finds them
        // all.
        PicardWebServerTest.startHost(port);
    }

    @BeforeEach
    void logIn() throws Exception
    {
        // Each test gets a new client and logs in again.
        PicardWebServerTest.theClient = WebHost.client();
        // 303 is the redirect after a successful login.
        assertEquals(303, login("admin", "s3cret").statusCode());
    }

    @AfterEach
    void logOff() throws Exception
    {
        get("/logoff");
    }

    /** Posts the form of the page at aPage (its form token) with the given fields to anAction. */
    static HttpResponse<String> submit(String aPage, String anAction, String... aFields) throws Exception
    {
        // The page is loaded first so the post carries the token pair that page was just given.
        String page = get(aPage).body();
        // Four slots hold the two token name/value pairs. For example, 2 fields give an array of
        // 6. aFields must hold name/value pairs in turn.
        String[] pairs = new String[aFields.length + 4];
        pairs[0] = "formtokenid"; pairs[1] = WebHost.hidden(page, "formtokenid");
        pairs[2] = "formtoken"; pairs[3] = WebHost.hidden(page, "formtoken");
        System.arraycopy(aFields, 0, pairs, 4, aFields.length);
        return post(anAction, pairs);
    }

    @Test
    void snmpSettingsSaveTheAgentsSnmpSectionAndAPortInUseOrOutOfRangeIsRefused() throws Exception
    {
        String shown = get("/snmpsettings").body();
        assertTrue(shown.contains("name=\"SNMPV1Enabled\" value=\"on\"/>"), shown);
        // A save answers 302.
        assertEquals(302, submit("/snmpsettings", "/snmpsettings", "SNMPV1Enabled", "on", "SNMPPort", "16161",
            "LostCommsEvents_Enabled", "true", "LostCommsEvents_Delay", "10").statusCode());
        String page = get("/snmpsettings").body();
        assertTrue(page.contains("name=\"SNMPV1Enabled\" value=\"on\" checked/>") && page.contains("name=\"SNMPPort\" value=\"16161\"")
            && page.contains("name=\"LostCommsEvents_Enabled\" value=\"true\" checked/>") && page.contains("name=\"LostCommsEvents_Delay\" value=\"10\""), page);

        // the page checks a port before it is saved: a free one passes, one out of range or in use does not
        try (DatagramSocket used = new DatagramSocket(0))
        {
            int free;
            // The probe socket is closed at once, so its port is free when it is checked.
            try (DatagramSocket probe = new DatagramSocket(0)) { free = probe.getLocalPort(); }
            assertEquals("true", submit("/snmpsettings", "/checkPort", "SNMPPort", String.valueOf(free)).body().trim());
            // 99999 is above 65535, the highest UDP port.
            assertEquals("false", submit("/snmpsettings", "/checkPort", "SNMPPort", "99999").body().trim());
            // "used" stays open for the whole try block, so its port is in use for this check.
            assertEquals("false", submit("/snmpsettings", "/checkPort", "SNMPPort", String.valueOf(used.getLocalPort())).body().trim());
        }
    }

    @Test
    void shutdownSettingsSaveTheConditionAndTimeOnBatteryAndANonNumberIsRefused() throws Exception
    {
        String page = get("/shutdownsettings").body();
        assertTrue(page.contains("value=\"timed\" checked/>") && page.contains("name=\"value_TimeOnBatteryThreshold\" value=\"300\""), page);
        assertEquals(302, submit("/shutdownsettings", "/shutdownsettings", "value_shutdownSettingsRadioButtonGroup", "never",
            "value_TimeOnBatteryThreshold", "120").statusCode());
        page = get("/shutdownsettings").body();
        assertTrue(page.contains("value=\"never\" checked/>") && page.contains("name=\"value_TimeOnBatteryThreshold\" value=\"120\""), page);

        // a time that is no number: the error page, and nothing changes
        HttpResponse<String> refused = submit("/shutdownsettings", "/shutdownsettings", "value_shutdownSettingsRadioButtonGroup", "immediately",
            "value_TimeOnBatteryThreshold", "2 min");
        assertEquals("/error", refused.headers().firstValue("Location").orElse(""), refused.headers().toString());
        // The condition is still NEVER from the save above, not the IMMEDIATELY of the refused
        // post.
        assertEquals(IPCBESettings.PowerFailureCondition.NEVER, theSettings.get("PowerFailureCondition"));

        // a UPS with no PCBE outlet group: the settings still save
        Object pcbeGroup = theOutlets.remove("PCBEOutletGroup");
        // The finally block puts the group back so later checks and tests find it.
        try
        {
            // Only the condition is posted.
            HttpResponse<String> saved = submit("/shutdownsettings", "/shutdownsettings", "value_shutdownSettingsRadioButtonGroup", "never");
            assertEquals("/shutdownsettings", saved.headers().firstValue("Location").orElse(""), saved.headers().toString());
        }
        finally
        {
            theOutlets.put("PCBEOutletGroup", pcbeGroup);
        }

        // in the shutdown wizard the same page saves and its next button goes on to the wizard's next page
        String wizardPage = get("/config?page=2").body();
        assertTrue(wizardPage.contains("<h1>Shutdown Wizard - Shutdown Settings</h1>") && wizardPage.contains("name=\"next\""), wizardPage);
        // "wizard", "wizardPageDirty" and "next" together turn the save into a step to page 3.
        HttpResponse<String> next = submit("/config?page=2", "/shutdownsettings", "wizard", "true", "wizardPageDirty", "1",
            "value_shutdownSettingsRadioButtonGroup", "immediately", "next", "Next");
        assertTrue(next.headers().firstValue("Location").orElse("").endsWith("/config?page=3"), next.headers().toString());
        assertEquals(IPCBESettings.PowerFailureCondition.IMMEDIATELY, theSettings.get("PowerFailureCondition"));
        // the wizard's next page, the outlet sequence, posts within the wizard
        assertTrue(get("/config?page=3").body().contains("name=\"wizard\" value=\"true\""));
    }

    @Test
    void loadSheddingSavesAGroupsSettingAndIsRefusedWhileTheUpsDoesNotAnswer() throws Exception
    {
        String shown = get("/loadshed").body();
        // Unchecked at first, because the bit field defaults to 0.
        assertTrue(shown.contains("name=\"timeOnBatteryCheck0\" value=\"on\"/>"), shown);
        // Index 0 is the only group.
        assertEquals(302, submit("/loadshed", "/setloadshed", "timeOnBatteryCheck0", "on", "timeOnBattery0", "90").statusCode());
        String page = get("/loadshed").body();
        assertTrue(page.contains("name=\"timeOnBatteryCheck0\" value=\"on\" checked/>") && page.contains("name=\"timeOnBattery0\" value=\"90\""), page);

        // with no communication with the UPS the form goes to the error page and the group keeps its setting
        String form = get("/loadshed").body();
        // The form and its token are taken while the UPS still answers.
        theStatus.put("CommunicationEstablished", false);
        try
        {
            // The post is made directly, not through submit, which would load the page again with
            // communication lost.
            String refused = post("/setloadshed", "formtokenid", WebHost.hidden(form, "formtokenid"), "formtoken", WebHost.hidden(form, "formtoken"),
                "useStayOff0", "on").body();
            assertTrue(refused.contains("<h1>Error Page</h1>") && refused.contains("communication with the UPS is lost"), refused);
            // The bit field is still just the time-on-battery bit from the save above. The refused
            // "useStayOff0" changed nothing.
            assertEquals(ISwitchedOutletGroup.kTimeOnbattery, theGroup.get("LoadShedConfigSetting_BF"));
        }
        finally
        {
            theStatus.put("CommunicationEstablished", true);
        }
    }
}
