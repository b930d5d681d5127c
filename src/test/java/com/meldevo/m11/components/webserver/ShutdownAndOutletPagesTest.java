package com.meldevo.m11.components.webserver;

import static com.meldevo.m11.components.webserver.PicardWebServerTest.get;
import static com.meldevo.m11.components.webserver.PicardWebServerTest.login;
import static com.meldevo.m11.components.webserver.PicardWebServerTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IBypassSystem;
import com.meldevo.datamodel.IInputSystem;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletCommandValidator;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IScheduledShutdownMonitor;
import com.meldevo.datamodel.IShutdownHandler;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.ISwitchedOutletGroup.OutletGroupCommand;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.datamodel.IUPSSystem;
import com.meldevo.datamodel.IUserInterfaceSystem;
import com.meldevo.m11.application.PCBE_M11ComponentManager;
import com.meldevo.m11.components.USBPowerSource.DataModels.USBShutdownHandler;
import com.meldevo.m11.components.http.WebServer;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
import com.meldevo.m11.ds.services.picard.ShutdownNow;
import com.meldevo.util.OutletCommandData;
import java.lang.invoke.MethodType;
import java.lang.reflect.Proxy;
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
 * The shutdown pages of the agent's web UI (shutdown now, outlet sequence, outlet control), served by
 * the agent host from a copy of run-picard on a free port. The UPS link's models stand in with no UPS
 * behind them: they keep what is set on them and answer it back; the shutdown now page hands its
 * request to the USB link's shutdown handler.
 */
class ShutdownAndOutletPagesTest
{
    /**
     * These collections are static and live across all tests. theCommands is never cleared, so
     * only the outlet control test may add to it. SelfTests is counted only by the diagnostics
     * test.
     */
    static List<ISwitchedOutletGroup> theGroups = new ArrayList<>();
    static List<OutletCommandData> theCommands = new ArrayList<>();
    static Map<String, Object> theBattery = new HashMap<>();

    @BeforeAll
    static void startAgentWithWebServer() throws Exception
    {
        int port = PicardWebServerTest.prepareRunFolder();

        // the agent's UPS state machine, as the agent host's component manager holds it: in no state
        new PCBE_M11ComponentManager(null, model(IAgentHsm.class, "isIn", false));
        for (Class<?> type : new Class<?>[] {IPCBESettings.class, IUserInterfaceSystem.class, IOutputSystem.class, IInputSystem.class,
                IBypassSystem.class, IManufacturerData.class, IUPSSystem.class, IOSShutdown.class})
            DataModelRegistry.addDataModel(type, model(type));
        // This answers getCommunicationEstablished or isCommunicationEstablished where the
        // getter's type takes a Boolean.
        DataModelRegistry.addDataModel(IUPSStatus.class, model(IUPSStatus.class, "CommunicationEstablished", true));
        DataModelRegistry.addDataModel(IUPSCapabilities.class, model(IUPSCapabilities.class));
        // the battery's self-test: no result yet, a test every two weeks; a started test is counted
        theBattery.putAll(Map.of("StateOfChargePct", 100.0, "ReplaceBatteryTestStatusString", new ArrayList<String>(),
            "RunTimeCalibrationStatusString", new ArrayList<String>(), "BatteryTestIntervalSettingSupported", true,
            "BatteryTestIntervalSettingValues", new ArrayList<>(List.of("Never", "Every2Weeks", "Every4Weeks")), "BatteryTestIntervalSettingValueName", "Every2Weeks",
            "setBatteryTestIntervalSettingByValueName", (Function<Object[], Object>) args -> theBattery.put("BatteryTestIntervalSettingValueName", args[0]),
            "startReplaceBatteryTest", (Function<Object[], Object>) args -> theBattery.merge("SelfTests", 1, (a, b) -> (Integer) a + (Integer) b) != null));
        // theBattery is passed as-is, not copied, so SelfTests and the chosen interval can be read
        // here after the page changes them.
        DataModelRegistry.addDataModel(IBatterySystem.class, model(IBatterySystem.class, theBattery));
        DataModelRegistry.addDataModel(IScheduledShutdownMonitor.class, model(IScheduledShutdownMonitor.class, "ScheduleShutdown", new ScheduleShutdown()));
        // a main outlet group and one switched group; the validator lets each be turned off or rebooted with its delay
        theGroups.add(model(ISwitchedOutletGroup.class, "OutletName", "Main Outlets", "OutletGroupIndex", 0, "OutletGroup", ISwitchedOutletGroup.OutletGroup.MOG,
            "MainOutlet", true, "TargetOutlet", true, "DescribedOutletStatus", new String[] {"On"}));
        // MainOutlet and TargetOutlet are not given, so this group answers false to both.
        theGroups.add(model(ISwitchedOutletGroup.class, "OutletName", "Switched Outlets 1", "OutletGroupIndex", 1, "OutletGroup", ISwitchedOutletGroup.OutletGroup.SOG1,
            "DescribedOutletStatus", new String[] {"On"}));
        // isMainOutletGroup, keyed by method name, answers true for every call. MainOutletGroup
        // answers the group only through the typed getter check.
        DataModelRegistry.addDataModel(IOutletSystem.class, model(IOutletSystem.class, "AllOutletGroups", new ArrayList<>(theGroups),
            "MainOutletGroup", theGroups.get(0), "TargetOutlets", new ArrayList<>(List.of(0)), "AllOutletGroupIndices", new ArrayList<>(List.of(0, 1)), "isMainOutletGroup", true,
            "OutletCommandValidator", model(IOutletCommandValidator.class, "getAllowedOutletCommands", new OutletGroupCommand[] {OutletGroupCommand.OFF_DELAY, OutletGroupCommand.REBOOT_DELAY})));
        // Only the web server runs here; there is no data logger.
        Files.writeString(Paths.get("comps.m11"), WebServer.class.getName() + "\n");

        PicardWebServerTest.startHost(port);
    }

    /**
     * A UPS link's model with no UPS behind it: what is set is answered back (setX, getX/isX), the
     * values given name the answers (by property or by method name; a function of the call's
     * arguments answers for its method), the rest answers empty.
     */
    static <T> T model(Class<T> aType, Object... aState)
    {
        Map<String, Object> state = new HashMap<>();
        // Keys are cast to String; an odd count throws.
        for (int i = 0; i < aState.length; i += 2) state.put((String) aState[i], aState[i + 1]);
        return model(aType, state);
    }

    @SuppressWarnings("unchecked")
    static <T> T model(Class<T> aType, Map<String, Object> aState)
    {
        // The caller's map is used, not copied, so whatever the pages set shows up in it.
        Map<String, Object> state = aState;
        return aType.cast(Proxy.newProxyInstance(aType.getClassLoader(), new Class<?>[] {aType}, (proxy, method, args) -> {
            String name = method.getName();
            String property = name.replaceFirst("^(get|is|set)", "");
            // Functions are looked up first, by full method name, so they win over the setter
            // rule.
            if (state.get(name) instanceof Function) return ((Function<Object[], Object>) state.get(name)).apply(args);
            // setX with one argument stores under X, which getX and isX then answer; the setter
            // itself gets the empty answer.
            if (name.startsWith("set") && args != null && args.length == 1)
            {
                state.put(property, args[0]);
                return PicardWebServerTest.emptyAnswer(method);
            }
            // A value keyed by full method name answers every call, whatever its arguments and
            // without a type check.
            if (state.containsKey(name)) return state.get(name);
            // a value answers the getter of its property only where it is of the getter's type (isMainOutletGroup is no MainOutletGroup)
            if (args == null && state.containsKey(property)
                && MethodType.methodType(method.getReturnType()).wrap().returnType().isInstance(state.get(property))) return state.get(property);
            return PicardWebServerTest.emptyAnswer(method);
        }));
    }

    @BeforeEach
    void logIn() throws Exception
    {
        // The previous test's session ended in logOff; a fresh client is needed because one
        // logged-in client is let in at a time.
        PicardWebServerTest.theClient = WebHost.client();
        assertEquals(303, login("admin", "s3cret").statusCode());
    }

    @AfterEach
    void logOff() throws Exception
    {
        get("/logoff");
    }

    @Test
    void shutdownNowHandsTheRequestToTheShutdownHandlerShowsItPendingAndCancelsIt() throws Exception
    {
        // Each test that needs a shutdown handler registers its own, replacing the one before.
        USBShutdownHandler handler = new USBShutdownHandler(null);
        DataModelRegistry.addDataModel(IShutdownHandler.class, handler);
        HttpResponse<String> shown = get("/shutdownnow");
        String page = shown.body();
        // the page's inputs go by the names the servlet reads
        assertTrue(page.contains("<h1>Shutdown System Now</h1>") && page.contains("name=\"startMinutes\"><option value=\"0\">")
            && page.contains("<option value=\"5\" selected>5</option>") && page.contains("name=\"upsturnoff\""), shown.statusCode() + page);

        assertEquals(302, post("/shutdownnow", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken"),
            "upsturnoff", "TurnOnType.manual", "startMinutes", "10", "startSeconds", "30").statusCode());
        // 10 minutes 30 seconds is 630 s; with the page's five seconds the delay is 635.
        ShutdownNow pending = handler.getShutdownNow();
        // the page's own five seconds come on top of the chosen 10:30
        assertEquals(635, pending.getShutdownDelay());
        assertEquals(InverterShutoffType.kUPSRemainsOff, pending.getShutoffType());
        page = get("/shutdownnow").body();
        assertTrue(page.contains("Pending Shutdown Time") && page.contains("value=\"Cancel Shutdown\""), page);

        // the form without the turn-off choice cancels it; the next load offers a new one
        assertEquals(302, post("/shutdownnow", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken")).statusCode());
        assertNull(handler.getShutdownNow());
        assertTrue(get("/shutdownnow").body().contains("name=\"startMinutes\""));
    }

    @Test
    void outletSequenceSavesEachGroupsSettingsAndTheNextLoadShowsThem() throws Exception
    {
        String page = get("/outletcfg").body();
        // Group 1's countdown shows 0 because nothing set it yet and int answers empty as 0.
        assertTrue(page.contains("Switched Outlets 1") && page.contains("name=\"turnOffCountdownSetting1\" value=\"0\""), page);

        assertEquals(302, post("/setoutletcfg", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken"),
            "target1", "on", "turnOffCountdownSetting0", "120", "turnOffCountdownSetting1", "60", "manualTurnOn", "on",
            "stayOffCountdownSetting1", "30", "turnOnCountdownSetting1", "15", "minimumReturnRuntimeSetting1", "0").statusCode());
        // The page's setter stored 60 under TurnOffCountdownSetting, and the int getter answers it
        // back through the proxy.
        assertEquals(60, theGroups.get(1).getTurnOffCountdownSetting());
        assertEquals(15, theGroups.get(1).getTurnOnCountdownSetting());
        page = get("/outletcfg").body();
        assertTrue(page.contains("name=\"turnOffCountdownSetting0\" value=\"120\"") && page.contains("name=\"target1\" value=\"on\" checked")
            && page.contains("name=\"stayOffCountdownSetting1\" value=\"30\""), page);
    }

    @Test
    void outletControlRefusesACommandTheGroupCanNotTakeAndSendsAConfirmedOne() throws Exception
    {
        // add always returns true, so handleCommandedShutdownSet records its argument and answers
        // null; any other method gets the empty answer.
        IShutdownHandler recorder = (IShutdownHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IShutdownHandler.class},
            (proxy, method, args) -> method.getName().equals("handleCommandedShutdownSet") && theCommands.add((OutletCommandData) args[0]) ? null
                : PicardWebServerTest.emptyAnswer(method));
        DataModelRegistry.addDataModel(IShutdownHandler.class, recorder);
        String page = get("/manualshutdown").body();
        // (?s) lets .* span lines; OFF_DELAY comes first because it is first in the validator's
        // allowed commands.
        assertTrue(page.contains("<h1>Outlet Control</h1>") && page.matches("(?s).*<select name=\"outletcmd1\">\\s*<option value=\"OFF_DELAY\">.*"), page);

        page = post("/outletcmd", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken"),
            "outletcmd1", "ON_IMMEDIATELY", "submit1", "Apply").body();
        assertTrue(page.contains("This command is not allowed now: ON_IMMEDIATELY"), page);
        assertTrue(theCommands.isEmpty());

        // an allowed command is asked to be confirmed, then sent to the group
        page = post("/outletcmd", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken"),
            "outletcmd1", "OFF_DELAY", "submit1", "Apply").body();
        assertTrue(page.contains("action=\"/setoutletcmd\""), page);
        // The token pair comes from the confirmation page, not the first one.
        HttpResponse<String> sent = post("/setoutletcmd", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken"),
            "outletcmd1", "OFF_DELAY", "submit1", "on", "apply", "Yes");
        assertEquals(302, sent.statusCode(), sent.body());
        assertEquals(1, theCommands.size());
        assertEquals(OutletGroupCommand.OFF_DELAY, theCommands.get(0).getCommand());
        // The target is group 1, taken from the 1 in outletcmd1 and submit1.
        assertEquals(List.of(1), theCommands.get(0).getTargetedOutlets());
    }

    @Test
    void diagnosticsShowTheSelfTestAndSaveItsScheduleAndStartATest() throws Exception
    {
        String page = get("/diagnostics").body();
        assertTrue(page.contains("Unknown Test Result") && page.contains("<option value=\"Every2Weeks\" selected>")
            && page.contains("name=\"new_diagnostics_schedule\"") && page.contains("name=\"new_Diagnostic_name\""), page);

        assertEquals(302, post("/diagnostics", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken"),
            "new_diagnostics_schedule", "Every4Weeks", "old_diagnostics_schedule", "Every2Weeks",
            "new_Diagnostic_name", "Diagnostic.value.selftest", "old_Diagnostic_name", "Diagnostic.value.none").statusCode());
        // merge starts the count at 1 on the first started test; a second start would make it 2.
        assertEquals(1, theBattery.get("SelfTests"));
        assertTrue(get("/diagnostics").body().contains("<option value=\"Every4Weeks\" selected>"));
    }

    @Test
    void scheduledShutdownSavesAScheduleTheNextLoadShowsItAndABadOneIsRefused() throws Exception
    {
        String page = get("/scheduledshutdown").body();
        // The fields are separated by |; the page is expected to show the value exactly as posted.
        String weekly = "1|12/19/2026 22:00:00|12/20/2026 06:00:00|Weekend|1|0";
        HttpResponse<String> saved = post("/scheduledshutdown", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken"),
            "S-_-Weekend", weekly, "cancelledSchedule", "0");
        assertEquals(302, saved.statusCode(), saved.body());
        page = get("/scheduledshutdown").body();
        assertTrue(page.contains("name=\"S-_-Weekend\" value=\"" + weekly + "\""), page);

        HttpResponse<String> refused = post("/scheduledshutdown", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken"),
            "S-_-Broken", "1|12/19/2026 22:00:00");
        // a schedule without its end, name and targets: the error page, and the saved schedule stays
        assertEquals("/error", refused.headers().firstValue("Location").orElse(""), refused.headers().toString());
        assertTrue(get("/scheduledshutdown").body().contains("name=\"S-_-Weekend\" value=\"" + weekly + "\""));
    }

    @Test
    void scheduledShutdownWithNoTargetsIsSavedWithNoTargets() throws Exception
    {
        // a schedule with an empty target list, posted back as the page shows it, targets no outlet group
        DataModelRegistry.addDataModel(IShutdownHandler.class, new USBShutdownHandler(null));
        String page = get("/scheduledshutdown").body();
        // The fifth field, between the two adjacent bars, is empty.
        String none = "1|12/19/2026 22:00:00|12/20/2026 06:00:00|Nobody||0";
        assertEquals(302, post("/scheduledshutdown", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken"),
            "S-_-Nobody", none, "cancelledSchedule", "0").statusCode());
        page = get("/scheduledshutdown").body();
        assertTrue(page.contains("name=\"S-_-Nobody\" value=\"" + none + "\""), page);
    }

    @Test
    void summaryShowsThePendingShutdown() throws Exception
    {
        USBShutdownHandler handler = new USBShutdownHandler(null);
        DataModelRegistry.addDataModel(IShutdownHandler.class, handler);
        handler.handleShutdownNowSet(new ShutdownNow(600, InverterShutoffType.kUPSRemainsOff, 0));
        String page = get("/summary").body();
        // The shutdown is cancelled before the asserts so it is undone even when they fail.
        handler.handleCancelShutdownNowSet();
        assertTrue(page.contains("<h1>PCSS Summary</h1>") && page.contains("ShutdownNow: SDdelay=600") && page.contains("ShutOffType=1")
            && page.contains("targetedOGIndices=[0]"), page);
    }
}
