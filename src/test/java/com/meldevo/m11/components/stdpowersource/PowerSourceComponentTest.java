/*
 * Loads the power source component by class name against a card server started on loopback. It
 * checks that the component registers with the card, reads UPS status, works over HTTPS and gives
 * up on a challenge the card keeps in use. startAgainstCard picks a free datagram port for card
 * events and configures the service manager reflectively for a single card. It then prepares the
 * credentials helper and a new trust store, writes the event port and starts the component. stop
 * tears the component and the card down after each test, and the last test drives the outlet
 * status rule directly with a fake data source.
 */
package com.meldevo.m11.components.stdpowersource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.factory.ComponentFactory;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.storage.XmlPermanentStorage;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.stdpowersource.eventrules.AdvancedGroupOutletStatusRule;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.powersource.Battery;
import com.meldevo.m11.ds.powersource.OperatingStatus;
import com.meldevo.m11.ds.powersource.Output;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import nmcstandin.NmcStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The power source, loaded by name as the power source list loads it, against the card
 * stand-in on loopback: it connects, logs in with the card's challenge, registers this machine,
 * reads the UPS status from the card's datagrams (the changes it turns into events are followed
 * to the host's event bus in CardEventsOnTheHostBusTest). The power source joins the build together with the services it uses; until then the tests
 * are skipped.
 */
class PowerSourceComponentTest
{
    /**
     * Loaded by name, as the power source list loads it; a null load skips the test.
     */
    private static final String kPowerSource = "com.meldevo.m11.components.stdpowersource.PowerSourceComponent";

    /**
     * JUnit supplies a fresh temporary directory for each test, holding its m11.cfg.
     */
    @TempDir
    Path theDir;

    private NmcStandIn theCard;
    private IM11Component theSource;
    private IDataSource theData;

    private void startAgainstCard(boolean https) throws Exception
    {
        startAgainstCard(https, false);
    }

    private void startAgainstCard(boolean https, boolean aChallengeInUse) throws Exception
    {
        IM11Component theLoaded = new ComponentFactory().load(kPowerSource);
        assumeTrue(theLoaded != null, "the power source is not in the build yet");
        int theEventPort;
        // Binding to port 0 and closing at once yields a free port number for the card's event
        // datagrams.
        try (DatagramSocket theFree = new DatagramSocket(0))
        {
            theEventPort = theFree.getLocalPort();
        }
        // The card gets the same user name and authentication phrase given to the credentials
        // helper below, plus the port to send its datagrams to.
        theCard = new NmcStandIn(InetAddress.getLoopbackAddress(), 0, https, theEventPort, "apc", "authPhrase1");
        // When true, the card keeps reporting its login challenge as in use.
        theCard.getState().challengeInUse = aChallengeInUse;
        theCard.start();
        // The service manager and its configuration manager are reached by reflection. The
        // settings below point the component at the single card on loopback and at its HTTP port.
        Object theServices = Class.forName("com.meldevo.pcns.ServiceManager").getMethod("getInstance").invoke(null);
        ConfigurationManager theConfig = (ConfigurationManager) theServices.getClass().getMethod("getConfigurationManager").invoke(theServices);
        theConfig.setProperty("NetworkManagementCard", "mode", "single");
        theConfig.setProperty("NetworkManagementCard", "IP_1", "127.0.0.1");
        theConfig.setProperty("NetworkManagementCard", "port", theCard.getHttpPort());
        theConfig.setProperty("NetworkManagementCard", "protocol", https ? "https" : "http");
        // Certificates are accepted, and enrolment with the card is on, which leads to the client
        // registration post checked below.
        theConfig.setProperty("NetworkManagementCard", "acceptCerts", true);
        theConfig.setProperty("NetworkManagementCard", "enrolWithNMC", true);
        theConfig.setProperty("Networking", "localHostAddress", "127.0.0.1");
        XmlPermanentStorage theStorage = new XmlPermanentStorage(theDir.resolve("m11.cfg").toString());
        // the host's web server hands the storage to the credentials helper at init, then opens
        // the trust store with the password that storage holds (a store it cannot open is made anew)
        Object theAuth = theServices.getClass().getMethod("getAuthHelper").invoke(theServices);
        theAuth.getClass().getMethod("setPermanentStorage", com.meldevo.m11.arch.storage.IPermanentStorage.class).invoke(theAuth, theStorage);
        theAuth.getClass().getMethod("setPowerChuteUsername", String.class).invoke(theAuth, "apc");
        theAuth.getClass().getMethod("setAuthenticationPhrase", String.class).invoke(theAuth, "authPhrase1");
        // the fresh m11.cfg holds no keystore password: a trust store left by an earlier test goes, as in a new run folder
        java.nio.file.Files.deleteIfExists(java.nio.file.Paths.get("PowerChute-keystore"));
        Object theTrustStore = theServices.getClass().getMethod("getTrustStoreManager").invoke(theServices);
        // initKeystore runs after the delete, so it starts from a missing store.
        theTrustStore.getClass().getMethod("initKeystore").invoke(theTrustStore);
        if (https)
        {
            // the card's self-signed certificate is accepted into the trust store, as a user does
            assertTrue((Boolean) theTrustStore.getClass().getMethod("addCertificateToKeystore", X509Certificate.class).invoke(theTrustStore, theCard.getCertificate()));
        }

        // The event port is written under the component's own id before init, so it listens on the
        // port the card sends to.
        theStorage.writeData(new ComponentID("StdPowerSource"), "EventReceiverPort", Integer.valueOf(theEventPort));
        theSource = theLoaded;
        theSource.init(theStorage);
        // The data source is taken before start; onLine reads through it.
        theData = (IDataSource) theSource.getInterface(DataSource.kOid);
        theSource.start();
    }

    private static void await(BooleanSupplier aCondition) throws InterruptedException
    {
        // Polls up to 300 times at 100 ms, about 30 seconds, then asserts once more so that a
        // timeout fails the test.
        for (int i = 0; i < 300 && !aCondition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(aCondition.getAsBoolean());
    }

    private boolean onLine()
    {
        try
        {
            // Output state 1 counts as on line. Any other value, or a read that throws, counts as
            // not yet.
            return Integer.valueOf(1).equals(theData.get(Output.OutputState.getObjectId()).getValue());
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @AfterEach
    void stop()
    {
        // Either may be null when the test was skipped or failed before starting it.
        if (theSource != null)
        {
            theSource.stop();
        }
        if (theCard != null)
        {
            theCard.stop();
        }
    }

    @Test
    void registersAndReadsTheUps() throws Exception
    {
        startAgainstCard(false);
        await(this::onLine);
        assertTrue(theCard.getPosts().get(0).startsWith("macontrol1_config_client_1=127.0.0.1,FFFF"));
        // These values come from the card's datagrams: run time 45, capacity 100 as a float, and
        // 20 percent load on phase 1.
        assertEquals(45, theData.get(Battery.RuntimeRemaining.getObjectId()).getValue());
        assertEquals(100.0f, theData.get(Battery.BatteryCapacity.getObjectId()).getValue());
        assertEquals(20, theData.get(Output.OutputLineLoadPctPhase1.getObjectId()).getValue());
    }

    @Test
    void registersOverHttps() throws Exception
    {
        startAgainstCard(true);
        await(this::onLine);
        // The HTTPS registration leaves exactly one client on the card.
        assertEquals(1, theCard.getClients().size());
    }

    @Test
    void failsWhenTheCardKeepsItsChallengeInUse() throws Exception
    {
        startAgainstCard(false, true);
        // the registration gives up as a connect failure instead of asking the card forever
        await(() -> ((PowerSourceComponent) theSource).getCommunicationStatusLogStatus(false).intValue() != 0);
        // The status settles on 2, and the card never receives a registration post.
        assertEquals(2, ((PowerSourceComponent) theSource).getCommunicationStatusLogStatus(false).intValue());
        assertTrue(theCard.getPosts().isEmpty());
    }

    @Test
    void anOutletBackOnIsPostedAsInformation() throws Exception
    {
        // Outlet 1 starts in state 0; the map is mutable so the second execute sees state 1.
        Map<Integer, Integer> theStates = new HashMap<Integer, Integer>(Map.of(1, 0));
        IDataSource theOutlets = new IDataSource()
        {
            public GetResult get(ObjectId anId)
            {
                GetResult theResult = new GetResult();
                // Only three ids answer: outlet awareness is false, and the state and name maps
                // cover outlet 1. Any other id gives a null value.
                theResult.setValue(anId.equals(OperatingStatus.IsUPSOutletAware.getObjectId()) ? Boolean.FALSE
                    : anId.equals(OperatingStatus.OutletStateForMultipleOutlets.getObjectId()) ? theStates
                    : anId.equals(OperatingStatus.OutletNameForMultipleOutlets.getObjectId()) ? Map.of(1, "Rack") : null);
                return theResult;
            }
            public GetResult get(ObjectId anId, int aType) { return get(anId); }
            public GetResult get(ObjectId anId, Object aValue) { return get(anId); }
            public com.meldevo.m11.arch.datasource.SetResult set(ObjectId anId, Object aValue) { return null; }
            public Enumeration getSupportedOids() { return null; }
        };
        // Advanced mode is forced off for the rule under test.
        PowerSourceComponent theUps = new PowerSourceComponent() { public boolean isAdvancedMode() { return false; } };
        List<Event> theSent = new ArrayList<Event>();
        AdvancedGroupOutletStatusRule theRule = new AdvancedGroupOutletStatusRule(theUps, theOutlets,
            new FlexEventGenerator(theUps, theOutlets, null, ServiceManager.getInstance()) { public void postEvent(Event anEvent) { theSent.add(anEvent); } });
        // The first run sees state 0, and the run after the change to 1 yields the outlet-on
        // event.
        theRule.execute();
        theStates.put(1, 1);
        theRule.execute();
        // The last captured event is checked: it is OutletOn, flagged as information.
        DetailedEvent theOn = (DetailedEvent) theSent.get(theSent.size() - 1);
        assertEquals(UtilityLineStatus.OutletOn.getObjectId(), theOn.getObjectId());
        assertTrue(theOn.isInfoEvent());
    }
}
