/*
 * Tests registration with a remote monitoring service against an in-process HTTP server on
 * loopback. The server records each call in theCalls as its path name plus request body. It
 * answers with a fixed key=value body and status 200, or with theRefusal text and status 409 while
 * that field is set. start points the client at the server through a system property and builds a
 * fresh file-backed store. registration wires an AssetManager and a Registration to that store and
 * records each event id the Registration emits. Two tests instead boot the component alone or the
 * whole server application.
 */
package com.meldevo.m11.components.rms;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.ConsolidatorApplication;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.storage.HashPermanentStorage;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.ds.Consolidator.GUID;
import com.meldevo.m11.ds.rms.IsActive;
import com.meldevo.m11.ds.rms.RegistrationData;
import com.meldevo.m11.ds.events.internalEvents.rms.RegistrationStop;
import com.meldevo.m11.ds.rms.RMSDataLogin;
import com.meldevo.m11.ds.rms.RMSDataRegister;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Registration with the remote-monitoring stand-in (com.apc.rms): a loopback server accepts or refuses. */
class RmsRegistrationTest
{
    private HttpServer theServer;
    private final List<String> theCalls = new Vector<>();
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile String theRefusal;

    private Registration start(String aName) throws Exception {
        // Port 0 lets the system choose a free port, which is read back below for the property.
        theServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        theServer.createContext("/", x -> {
            // The operation name is the path without its leading slash: /registerProfile gives
            // registerProfile.
            String op = x.getRequestURI().getPath().substring(1);
            theCalls.add(op + "?" + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String refusal = theRefusal;
            byte[] body = (refusal != null ? refusal
                : "companyGuid=C1\nlocationGuid=L1\ncontactGuid=P1\nloginGuid=G1\nguid=" + op + "-1\n").getBytes(StandardCharsets.UTF_8);
            // The field is read once into refusal, so the status and the body of one reply always
            // agree.
            x.sendResponseHeaders(refusal != null ? 409 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        theServer.start();
        System.setProperty("com.apc.rms.api.server", "http://127.0.0.1:" + theServer.getAddress().getPort());
        File dir = new File("target/test-run/rms");
        dir.mkdirs();
        File cfg = new File(dir, aName + ".cfg");
        // Deleting both files gives each run an empty store.
        cfg.delete();
        new File(dir, aName + ".bak").delete();
        // a backup of its own: the default m11.bak is shared by every storage in the folder
        theStore = new RegistrationStore(new HashPermanentStorage(cfg.getPath(), dir + "/" + aName + ".bak"));
        return registration();
    }

    private Registration registration() {
        theAssets = new AssetManager(theStore);
        Registration reg = new Registration(theStore, theAssets);
        reg.registerEventConsumer(new IEventConsumer() {
            public void registerEventProducer(IEventProducer aProducer) {}
            public void unRegisterEventProducer(IEventProducer aProducer) {}
            // No consumed events are declared; update still records each event the registration
            // pushes.
            public java.util.Enumeration getConsumedEvents() { return new Vector<>().elements(); }
            public void update(Event anEvent) { theEvents.add(anEvent.getObjectId()); }
        });
        return reg;
    }

    private RegistrationStore theStore;
    private AssetManager theAssets;
    private final List<Object> theEvents = new Vector<>();

    private static RMSDataRegister form() {
        RMSDataRegister d = new RMSDataRegister();
        d.setCompanyName("Acme"); d.setCompanyPhone("555-0100"); d.setCompanyLocation("Main office");
        d.setCompanyCity("Springfield"); d.setCompanyCountry("US"); d.setTimeZone("America/New_York");
        d.setContactEmail("ops@example.org"); d.setPassword("secret"); d.setHint("usual");
        d.setContactFirstName("Ada"); d.setContactLastName("Byron"); d.setContactPhone("555-0101"); d.setContactPhoneType("Office");
        return d;
    }

    @AfterEach
    void stop() {
        System.clearProperty("com.apc.rms.api.server");
        if (theServer != null) theServer.stop(0);
    }

    @Test
    void anAcceptedRegistrationIsStoredAndARefusalIsReported() throws Exception {
        Registration reg = start("accept");
        reg.register(form());
        // The first call registers the profile with the email form-encoded (@ as %40), and the
        // third call submits it.
        assertTrue(theCalls.get(0).startsWith("registerProfile?"), theCalls.toString());
        assertTrue(theCalls.get(0).contains("email=ops%40example.org"), theCalls.get(0));
        assertTrue(theCalls.get(2).startsWith("submitProfile?"), theCalls.toString());
        RMSDataRegister kept = theStore.getLocalRegistrationData();
        assertEquals("ops@example.org", kept.getContactEmail());
        // G1 is the loginGuid from the server's reply.
        assertEquals("G1", theStore.getLoginGUID());
        assertEquals("addContactPhone-1", kept.getPhoneGuid());
        assertTrue(theEvents.contains(RegistrationStop.kOid));

        // From here on every reply is a 409 with this text. The store is replaced with an empty
        // one, so the refused registration is judged on its own.
        theRefusal = "DuplicateLogin: the login ops@example.org is taken";
        new File("target/test-run/rms/refused.cfg").delete();
        new File("target/test-run/rms/refused.bak").delete();
        theStore = new RegistrationStore(new HashPermanentStorage("target/test-run/rms/refused.cfg", "target/test-run/rms/refused.bak"));
        reg = registration();
        reg.register(form());
        // The cached message is the refusal text without its leading code and the colon and space
        // after it.
        assertEquals("the login ops@example.org is taken", RMSErrorCache.getMessage());
        // A refused registration stores no username.
        assertNull(theStore.getUsername());
    }

    @Test
    void aRefusedLoginAfterAnAcceptedOneIsNotValid() throws Exception {
        Registration reg = start("login");
        reg.login(new RMSDataLogin("ops@example.org", "secret"));
        assertTrue(reg.wasLoginValid());
        // Once set, the refusal makes the next login fail, even after an earlier valid one.
        theRefusal = "InvalidLogin: wrong password";
        reg.login(new RMSDataLogin("ops@example.org", "wrong"));
        assertFalse(reg.wasLoginValid());
    }

    @Test
    void aRegistrationSavedBeforeAnyDeviceIsRegisteredIsKeptAfterARestart() throws Exception
    {
        start("restart").register(form());
        // A new store over the same two files reads the registration back, password included, as a
        // restart would.
        RMSDataRegister kept = new RegistrationStore(new HashPermanentStorage("target/test-run/rms/restart.cfg", "target/test-run/rms/restart.bak"))
            .getLocalRegistrationData();
        assertNotNull(kept);
        assertEquals("ops@example.org", kept.getContactEmail());
        assertEquals("secret", kept.getPassword());
    }

    @Test
    void anAgentsEventGoesToTheServerUnderItsNameInTheEventTable() throws Exception
    {
        start("events").register(form());
        InetAddress agent = InetAddress.getLoopbackAddress();
        // The agent is known by serial SN1, which becomes the identifier of its events.
        theAssets.addAgent(agent, "SN1", "Back-UPS XS 1500");
        theAssets.sendEvent(agent, PowerFailed.kOid, true);
        // The call is form-encoded, with spaces as + and the colon as %3A; the event goes out as
        // UPS.OnBattery with severity 4.
        assertTrue(theCalls.contains("addDeviceEvent?identifier=SN1&name=UPS.OnBattery&description="
            + "The+utility+power+failed%3A+the+UPS+is+on+battery&severity=4"), theCalls.toString());
    }

    @Test
    void outsideNorthAmericaAReadOfTheRegistrationFailsAsAnError() throws Exception
    {
        // no worker runs outside the North American time zones
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        new File("target/test-run/rms").mkdirs();
        RMSComponent rms = new RMSComponent();
        rms.init(new HashPermanentStorage("target/test-run/rms/away.cfg"));
        // Both reads are expected to end in CommunicationException rather than a value.
        assertThrows(CommunicationException.class, () -> rms.get(RegistrationData.kOid).getValue());
        assertThrows(CommunicationException.class, () -> rms.get(IsActive.kOid).getValue());
    }

    @Test
    void aRegistrationOnTheServerRegistersItUnderTheServersUniqueId() throws Exception
    {
        // the server's run folder lists the component; it works in a US locale and time zone
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-consolidator");
        // The run folder's component list must name RMSComponent.
        assertTrue(Files.readString(run.resolve("comps.m11")).contains(RMSComponent.class.getName()));
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // The loopback server is started first, so the application's calls are recorded in
        // theCalls.
        start("server");
        // The configuration and a three-entry component list, including RMSComponent and
        // HostProbe, are written to the working directory before the application starts.
        Files.copy(run.resolve("m11.cfg"), Paths.get("m11.cfg"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(Paths.get("comps.m11"), "com.meldevo.m11.components.Ali.AliComponent\n" + RMSComponent.class.getName() + "\n"
            + HostProbe.class.getName() + "\n");
        System.setProperty("picard.main.thread", "blocking");
        Thread host = new Thread(() -> ConsolidatorApplication.main(new String[] {"xml"}), "server");
        // A daemon thread cannot keep the JVM alive if the host is left running.
        host.setDaemon(true);
        host.start();
        // The test proceeds only once the host reports that its startup is complete.
        assertTrue(HostProbe.waitFor(ConsolidatorApplication::isStartupComplete));
        HostProbe probe = HostProbe.theInstance;
        try
        {
            // Setting the registration data through the host's data source triggers registration;
            // the test then waits for an addAsset call.
            probe.theDataSource.set(RegistrationData.kOid, form());
            assertTrue(HostProbe.waitFor(() -> theCalls.stream().anyMatch(c -> c.startsWith("addAsset?"))), theCalls.toString());
            String id = (String) probe.theDataSource.get(GUID.kOid).getValue();
            assertNotNull(id);
            // The asset is added with the host's GUID as its identifier.
            assertTrue(theCalls.stream().anyMatch(c -> c.startsWith("addAsset?") && c.contains("identifier=" + id)), theCalls.toString());
        }
        finally
        {
            // The host is stopped even when an assertion fails.
            probe.stopHost();
        }
    }
}
