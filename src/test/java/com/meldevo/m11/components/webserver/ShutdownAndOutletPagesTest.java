package com.meldevo.m11.components.webserver;

import static com.meldevo.m11.components.webserver.PicardWebServerTest.get;
import static com.meldevo.m11.components.webserver.PicardWebServerTest.login;
import static com.meldevo.m11.components.webserver.PicardWebServerTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.arch.storage.XmlPermanentStorage;
import com.meldevo.m11.components.USBPowerSource.DataModels.USBShutdownHandler;
import com.meldevo.m11.components.http.WebServer;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
import com.meldevo.m11.ds.services.picard.ShutdownNow;
import com.meldevo.util.OutletCommandData;
import com.meldevo.util.SecurityProvider;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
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
    static List<ISwitchedOutletGroup> theGroups = new ArrayList<>();
    static List<OutletCommandData> theCommands = new ArrayList<>();

    @BeforeAll
    static void startAgentWithWebServer() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        int port = WebUi.freePort();
        Files.writeString(Paths.get("m11.cfg"), Files.readString(run.resolve("m11.cfg")).replace("<Value>6547</Value>", "<Value>" + port + "</Value>"));
        for (String file : new String[] {"keystore", "m11.bak"}) Files.deleteIfExists(Paths.get(file));
        try (Stream<Path> files = Files.walk(run.resolve("etc")); Stream<Path> views = Files.walk(run.resolve("comp")))
        {
            for (Path file : (Iterable<Path>) Stream.concat(files, views)::iterator)
            {
                Path copy = Paths.get(run.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        XmlPermanentStorage store = new XmlPermanentStorage("m11.cfg", "m11.bak");
        SecurityProvider.init(store);
        SecurityProvider.setSealedString(store, "SecurityPasswords", "admin", SecurityProvider.getHashString("s3cret"));

        for (Class<?> type : new Class<?>[] {IPCBESettings.class, IUserInterfaceSystem.class, IOutputSystem.class, IInputSystem.class,
                IBypassSystem.class, IBatterySystem.class, IManufacturerData.class, IUPSSystem.class, IOSShutdown.class})
            DataModelRegistry.addDataModel(type, model(type));
        DataModelRegistry.addDataModel(IUPSStatus.class, model(IUPSStatus.class, "CommunicationEstablished", true));
        DataModelRegistry.addDataModel(IUPSCapabilities.class, model(IUPSCapabilities.class));
        DataModelRegistry.addDataModel(IScheduledShutdownMonitor.class, model(IScheduledShutdownMonitor.class, "ScheduleShutdown", new ScheduleShutdown()));
        // a main outlet group and one switched group; the validator lets each be turned off or rebooted with its delay
        theGroups.add(model(ISwitchedOutletGroup.class, "OutletName", "Main Outlets", "OutletGroupIndex", 0, "OutletGroup", ISwitchedOutletGroup.OutletGroup.MOG,
            "MainOutlet", true, "TargetOutlet", true, "DescribedOutletStatus", new String[] {"On"}));
        theGroups.add(model(ISwitchedOutletGroup.class, "OutletName", "Switched Outlets 1", "OutletGroupIndex", 1, "OutletGroup", ISwitchedOutletGroup.OutletGroup.SOG1,
            "DescribedOutletStatus", new String[] {"On"}));
        DataModelRegistry.addDataModel(IOutletSystem.class, model(IOutletSystem.class, "AllOutletGroups", new ArrayList<>(theGroups),
            "MainOutletGroup", theGroups.get(0), "TargetOutlets", new ArrayList<>(List.of(0)),
            "OutletCommandValidator", model(IOutletCommandValidator.class, "getAllowedOutletCommands", new OutletGroupCommand[] {OutletGroupCommand.OFF_DELAY, OutletGroupCommand.REBOOT_DELAY})));
        Files.writeString(Paths.get("comps.m11"), WebServer.class.getName() + "\n");

        System.setProperty("picard.main.thread", "blocking");
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        host.setDaemon(true);
        host.start();
        PicardWebServerTest.theBase = "https://127.0.0.1:" + port;
        PicardWebServerTest.theClient = WebHost.client();
        assertTrue(PicardWebServerTest.waitFor(() -> { try { return get("/logon").statusCode() == 200; } catch (Exception e) { return false; } }));
    }

    /**
     * A UPS link's model with no UPS behind it: what is set is answered back (setX, getX/isX), the
     * values given name the answers (by property or by method name), the rest answers empty.
     */
    static <T> T model(Class<T> aType, Object... aState)
    {
        Map<String, Object> state = new HashMap<>();
        for (int i = 0; i < aState.length; i += 2) state.put((String) aState[i], aState[i + 1]);
        return aType.cast(Proxy.newProxyInstance(aType.getClassLoader(), new Class<?>[] {aType}, (proxy, method, args) -> {
            String name = method.getName();
            String property = name.replaceFirst("^(get|is|set)", "");
            if (name.startsWith("set") && args != null && args.length == 1)
            {
                state.put(property, args[0]);
                return null;
            }
            if (state.containsKey(name)) return state.get(name);
            if (args == null && state.containsKey(property)) return state.get(property);
            return PicardWebServerTest.emptyAnswer(method);
        }));
    }

    @BeforeEach
    void logIn() throws Exception
    {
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
        USBShutdownHandler handler = new USBShutdownHandler(null);
        DataModelRegistry.addDataModel(IShutdownHandler.class, handler);
        HttpResponse<String> shown = get("/shutdownnow");
        String page = shown.body();
        assertTrue(page.contains("<h1>Shutdown System Now</h1>") && page.contains("<option value=\"5\" selected>5</option>"), shown.statusCode() + page);

        assertEquals(302, post("/shutdownnow", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken"),
            "upsturnoff", "TurnOnType.manual", "startMinutes", "10", "startSeconds", "30").statusCode());
        ShutdownNow pending = handler.getShutdownNow();
        // the page's own five seconds come on top of the chosen 10:30
        assertEquals(635, pending.getShutdownDelay());
        assertEquals(InverterShutoffType.kUPSRemainsOff, pending.getShutoffType());
        page = get("/shutdownnow").body();
        assertTrue(page.contains("Pending Shutdown Time") && page.contains("value=\"Cancel Shutdown\""), page);

        // the form without the turn-off choice cancels it; the next load offers a new one
        assertEquals(302, post("/shutdownnow", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken")).statusCode());
        assertNull(handler.getShutdownNow());
        assertTrue(get("/shutdownnow").body().contains("name=\"new_startMinutes\""));
    }

    @Test
    void outletSequenceSavesEachGroupsSettingsAndTheNextLoadShowsThem() throws Exception
    {
        String page = get("/outletcfg").body();
        assertTrue(page.contains("Switched Outlets 1") && page.contains("name=\"turnOffCountdownSetting1\" value=\"0\""), page);

        assertEquals(302, post("/setoutletcfg", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken"),
            "target1", "on", "turnOffCountdownSetting0", "120", "turnOffCountdownSetting1", "60", "manualTurnOn", "on",
            "stayOffCountdownSetting1", "30", "turnOnCountdownSetting1", "15", "minimumReturnRuntimeSetting1", "0").statusCode());
        assertEquals(60, theGroups.get(1).getTurnOffCountdownSetting());
        assertEquals(15, theGroups.get(1).getTurnOnCountdownSetting());
        page = get("/outletcfg").body();
        assertTrue(page.contains("name=\"turnOffCountdownSetting0\" value=\"120\"") && page.contains("name=\"target1\" value=\"on\" checked")
            && page.contains("name=\"stayOffCountdownSetting1\" value=\"30\""), page);
    }

    @Test
    void outletControlRefusesACommandTheGroupCanNotTakeAndSendsAConfirmedOne() throws Exception
    {
        IShutdownHandler recorder = (IShutdownHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IShutdownHandler.class},
            (proxy, method, args) -> method.getName().equals("handleCommandedShutdownSet") && theCommands.add((OutletCommandData) args[0]) ? null
                : PicardWebServerTest.emptyAnswer(method));
        DataModelRegistry.addDataModel(IShutdownHandler.class, recorder);
        String page = get("/manualshutdown").body();
        assertTrue(page.contains("<h1>Outlet Control</h1>") && page.matches("(?s).*<select name=\"outletcmd1\">\\s*<option value=\"OFF_DELAY\">.*"), page);

        page = post("/outletcmd", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken"),
            "outletcmd1", "ON_IMMEDIATELY", "submit1", "Apply").body();
        assertTrue(page.contains("This command is not allowed now: ON_IMMEDIATELY"), page);
        assertTrue(theCommands.isEmpty());

        // an allowed command is asked to be confirmed, then sent to the group
        page = post("/outletcmd", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken"),
            "outletcmd1", "OFF_DELAY", "submit1", "Apply").body();
        assertTrue(page.contains("action=\"/setoutletcmd\""), page);
        HttpResponse<String> sent = post("/setoutletcmd", "formtokenid", WebHost.hidden(page, "formtokenid"), "formtoken", WebHost.hidden(page, "formtoken"),
            "outletcmd1", "OFF_DELAY", "submit1", "on", "apply", "Yes");
        assertEquals(302, sent.statusCode(), sent.body());
        assertEquals(1, theCommands.size());
        assertEquals(OutletGroupCommand.OFF_DELAY, theCommands.get(0).getCommand());
        assertEquals(List.of(1), theCommands.get(0).getTargetedOutlets());
    }
}
