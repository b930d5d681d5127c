package com.meldevo.m11.components.webserver;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.components.eventlogger.EventLogger;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.snmp.PcnsSNMPData;
import com.meldevo.pcns.snmp.PcnsTrapGenerator;
import java.net.CookieManager;
import java.net.DatagramSocket;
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.CounterSupport;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The SNMP agent as the host starts it with the web server: on the port and with the community of
 * the ini's [SNMP] section; the SNMP settings page restarts it with the new settings; /testTrap
 * sends the test trap to a receiver on loopback; /checkPort tells a free port from one in use.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SnmpFromWebServerTest
{
    /**
     * The tab-separated form that V3ProfilesReturn takes: user, auth protocol, auth pass, priv
     * protocol, priv pass, access. It matches v3User().
     */
    static final String kV3User = "pcnsv3\tSHA1\tauthpass1\tAES128\tprivpass1\tREADWRITE";
    static HostProbe probe;
    static String base;
    static int agentPort;
    static int trapPort;
    static HttpClient user;
    static String token;
    static String tokenId;

    @BeforeAll
    static void startHost() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run");
        int httpsPort = freeTcpPort();
        agentPort = freeUdpPort();
        trapPort = freeUdpPort();
        // [^\[]*? stops at the next section header, so only the protocol line inside [Networking]
        // turns to https. The [SNMP] section is appended at the end with the free agent and trap
        // ports.
        String ini = Files.readString(run.resolve("group1/pcnsconfig.ini"))
            .replaceFirst("(\\[Networking\\][^\\[]*?)protocol = http\n", "$1protocol = https\n")
            .replace("httpsPort = 6547", "httpsPort = " + httpsPort)
            + "\n[SNMP]\nSNMP_DiscoveryPort = " + agentPort + "\nSNMPv1_Enabled = true\nSNMPv1_Name_Profile_1 = pcnsro\n"
            + "SNMPv1_AccessType_Profile_1 = READONLY\nSNMPv1_NMS_Profile_1 = \nSNMPv3_Enabled = false\n"
            + "TrapReceiver_1_Enabled = true\nTrapReceiver_1_NMS = 127.0.0.1\nTrapReceiver_1_Port = " + trapPort
            + "\nTrapReceiver_1_Type = V1\nTrapReceiver_1_ProfileName = pcnsro\n";
        Files.writeString(Paths.get("pcnsconfig.ini"), ini);
        Files.writeString(Paths.get("pcnsconfig_backup.ini"), ini);
        // With these files removed, the web server starts without a keystore left by an earlier
        // host and makes its own.
        for (String file : new String[] {"keystore", "PowerChute-keystore", "m11.bak"}) Files.deleteIfExists(Paths.get(file));
        probe = HostProbe.startHost(WebServer.class.getName(), EventLogger.class.getName());
        ServiceManager.getInstance().getAuthHelper().setPowerChuteUsername("webuser");
        ServiceManager.getInstance().getAuthHelper().setPowerChutePassword("Web-pass1");
        base = "https://127.0.0.1:" + httpsPort;
        user = WebHost.client();
        // status gives -1 while nothing listens, so this polls until the login page answers.
        assertTrue(HostProbe.waitFor(() -> status(base + "/login") == 200));
        login();
    }

    @AfterAll
    static void stopHost() throws Exception
    {
        probe.stopHost();
        // Puts back the run folder's ini and backup, so later test classes start from the shipped
        // settings.
        Path ini = Paths.get(System.getProperty("basedir", ".")).resolve("run/group1/pcnsconfig.ini");
        Files.copy(ini, Paths.get("pcnsconfig.ini"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(ini, Paths.get("pcnsconfig_backup.ini"), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    @Order(1)
    void agentStartsWithTheWebServerOnTheIniPortAndCommunity() throws Exception
    {
        // The agent starts after the host returns, so the first GETs may go unanswered.
        assertTrue(HostProbe.waitFor(() -> javaVersion(community("pcnsro", agentPort)) != null));
        // The agent runs in this JVM, so it reports the test's own Java version.
        assertTrue(javaVersion(community("pcnsro", agentPort)).startsWith(System.getProperty("java.version")));
    }

    @Test
    @Order(2)
    void theSettingsPageRestartsTheAgentWithTheNewSettings() throws Exception
    {
        int oldPort = agentPort;
        // agentPort is static and v3Target reads it at call time. From here on every test targets
        // the new port.
        agentPort = freeUdpPort();
        settingsPage();
        HttpResponse<String> saved = post("/configuresnmpsettings", "SNMPDiscoveryPort=" + agentPort
            + "&SNMPV1Enabled=true&V1ProfilesReturn=" + encode("pcnsnew\t\tREADONLY")
            + "&SNMPV3Enabled=true&V3ProfilesReturn=" + encode(kV3User) + "&LostCommsEvents_Enabled=true");
        assertEquals(302, saved.statusCode());

        assertTrue(HostProbe.waitFor(() -> javaVersion(community("pcnsnew", agentPort)) != null));
        // Silence on the old port and from the old community shows the settings were replaced, not
        // added.
        assertNull(javaVersion(community("pcnsnew", oldPort)));
        assertNull(javaVersion(community("pcnsro", agentPort)));
        USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
        usm.addUser(new OctetString("pcnsv3"), v3User());
        Snmp manager = session(usm, "127.0.0.1/0");
        try { assertNotNull(javaVersion(manager, v3Target())); }
        finally { manager.close(); }
    }

    @Test
    @Order(3)
    void testTrapAndAnEventsTrapReachTheReceivers() throws Exception
    {
        USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
        // For a v3 trap the sending agent is the authoritative engine, so the receiver's user is
        // keyed to the agent's engine ID.
        usm.addUser(new OctetString("pcnsv3"), PcnsTrapGenerator.getSnmpAgent().getEngineID(), v3User());
        Snmp receiver = session(usm, "127.0.0.1/" + trapPort);
        try
        {
            BlockingQueue<PDU> traps = new LinkedBlockingQueue<>();
            // The responder runs on the SNMP listener thread; the queue hands the traps to this
            // thread.
            receiver.addCommandResponder(event -> traps.add(event.getPDU()));
            settingsPage();
            String nms = "enable=true&nms=127.0.0.1&port=" + trapPort;
            // In a v1 trap the specific-trap number carries the last arc of the trap OID.
            assertEquals("true", post("/testTrap", nms + "&type=V1&profile=pcnsro").body().trim());
            // poll returns null after 15 s with no trap, and the instanceof check then fails with
            // "null".
            PDU v1 = traps.poll(15, TimeUnit.SECONDS);
            assertTrue(v1 instanceof PDUv1, String.valueOf(v1));
            assertEquals(PcnsTrapGenerator.pcnsTestTrap.last(), ((PDUv1) v1).getSpecificTrap());

            // a v3 receiver posted without passphrases takes the stored v3 user of that name
            assertEquals("true", post("/testTrap", nms + "&type=V3&profile=pcnsv3&UserName=pcnsv3"
                + "&authProtocol=SHA1&authPass=&privProtocol=AES128&privPass=").body().trim());
            PDU v3 = traps.poll(15, TimeUnit.SECONDS);
            assertTrue(v3 instanceof ScopedPDU, String.valueOf(v3));
            assertEquals(PcnsTrapGenerator.pcnsTestTrap, v3.getVariable(SnmpConstants.snmpTrapOID));

            // an event that the event logger logs: its trap goes to the configured receiver
            traps.clear();
            probe.publish(new Event(Communication.CommunicationLost.getObjectId()));
            PDU lost = traps.poll(15, TimeUnit.SECONDS);
            assertTrue(lost instanceof PDUv1, String.valueOf(lost));
            assertEquals(PcnsTrapGenerator.pcnsNMCComsLost.last(), ((PDUv1) lost).getSpecificTrap());
            assertEquals("The network management card lost communication with the UPS.",
                lost.getVariable(new org.snmp4j.smi.OID(".1.3.6.1.4.1.318.2.3.3")).toString());
        }
        finally { receiver.close(); }
    }

    @Test
    @Order(4)
    void aBadPortLeavesAutoSaveOn() throws Exception
    {
        settingsPage();
        // "abc" does not parse as a port. The failed save must still leave auto-save on.
        post("/configuresnmpsettings", "SNMPDiscoveryPort=abc");
        assertTrue(ServiceManager.getInstance().getConfigurationManager().isAutoSave());
    }

    @Test
    @Order(5)
    void thePortCheckTellsAFreePortFromOneInUse() throws Exception
    {
        settingsPage();
        try (DatagramSocket taken = new DatagramSocket(0))
        {
            String check = "param_name=port&port=";
            // /checkPort answers "true" for a port in use and "false" for a free one.
            assertEquals("true", post("/checkPort", check + taken.getLocalPort()).body().trim());
            // freeUdpPort closes its socket before returning, so that port is free again.
            assertEquals("false", post("/checkPort", check + freeUdpPort()).body().trim());
        }
    }

    static UsmUser v3User()
    {
        return new UsmUser(new OctetString("pcnsv3"), AuthSHA.ID, new OctetString("authpass1"), PrivAES128.ID, new OctetString("privpass1"));
    }

    static UserTarget v3Target()
    {
        UserTarget target = new UserTarget();
        target.setAddress(new UdpAddress("127.0.0.1/" + agentPort));
        target.setVersion(SnmpConstants.version3);
        target.setSecurityName(new OctetString("pcnsv3"));
        target.setSecurityLevel(SecurityLevel.AUTH_PRIV);
        // Longer than the v2c timeout, as v3 first discovers the agent's engine before the GET is
        // answered.
        target.setTimeout(3000);
        return target;
    }

    static CommunityTarget community(String aName, int aPort)
    {
        CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + aPort), new OctetString(aName));
        target.setVersion(SnmpConstants.version2c);
        // Short timeout and no retries: a silent port or a refused community gives null within
        // about 500 ms, so polling stays quick.
        target.setTimeout(500);
        target.setRetries(0);
        return target;
    }

    /** The agent's Java version through one GET, or null without an answer. */
    static String javaVersion(Target aTarget)
    {
        Snmp manager = null;
        // Any failure yields null so that callers can poll. The session is closed either way.
        try { manager = session(null, "127.0.0.1/0"); return javaVersion(manager, aTarget); }
        catch (Exception e) { return null; }
        finally { try { if (manager != null) manager.close(); } catch (Exception e) { } }
    }

    static String javaVersion(Snmp aManager, Target aTarget) throws Exception
    {
        // v3 targets need a scoped PDU; v1 and v2c take a plain one.
        PDU pdu = aTarget instanceof UserTarget ? new ScopedPDU() : new PDU();
        pdu.add(new VariableBinding(PcnsSNMPData.javaVersionOID));
        ResponseEvent response = aManager.send(pdu, aTarget);
        // Null when the GET times out or the answer is not a RESPONSE (for instance a v3 report).
        return response.getResponse() == null || response.getResponse().getType() != PDU.RESPONSE ? null
            : response.getResponse().get(0).getVariable().toString();
    }

    /** A manager session with its own security models, so the agent's USM stays its own. */
    static Snmp session(USM aUsm, String anAddress) throws Exception
    {
        USM usm = aUsm != null ? aUsm : new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv3(usm.getLocalEngineID().getValue(), null, SecurityProtocols.getInstance(),
            SecurityModels.getCollection(new SecurityModel[] {usm}), CounterSupport.getInstance()));
        Snmp snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress(anAddress)));
        // Needed before sending, so replies, and traps on the receiver's port, are read.
        snmp.listen();
        return snmp;
    }

    static int freeUdpPort() throws Exception
    {
        try (DatagramSocket socket = new DatagramSocket(0)) { return socket.getLocalPort(); }
    }

    /** A free port in the range the HTTPS port setting takes (5000 to 32768). */
    static int freeTcpPort()
    {
        // Starts at a random port from 20000 to 31999 and walks upward until one binds.
        for (int port = 20000 + new java.util.Random().nextInt(12000); ; port++)
        {
            try (ServerSocket socket = new ServerSocket(port)) { return port; }
            catch (java.io.IOException e) { }
        }
    }

    static String encode(String aValue)
    {
        return URLEncoder.encode(aValue, StandardCharsets.UTF_8);
    }

    /** Opens the SNMP settings page for the form token that its form and /testTrap post. */
    static void settingsPage() throws Exception
    {
        String page = user.send(HttpRequest.newBuilder(URI.create(base + "/configuresnmpsettings")).build(), HttpResponse.BodyHandlers.ofString()).body();
        // Kept in the statics that post() appends, so every post needs settingsPage() or login()
        // first.
        token = WebHost.hidden(page, "formtoken");
        tokenId = WebHost.hidden(page, "formtokenid");
    }

    static HttpResponse<String> post(String aPath, String aForm) throws Exception
    {
        return user.send(HttpRequest.newBuilder(URI.create(base + aPath)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(aForm + "&formtoken=" + encode(token) + "&formtokenid=" + encode(tokenId))).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    static void login() throws Exception
    {
        String page = user.send(HttpRequest.newBuilder(URI.create(base + "/login")).build(), HttpResponse.BodyHandlers.ofString()).body();
        token = WebHost.hidden(page, "formtoken");
        tokenId = WebHost.hidden(page, "formtokenid");
        // HttpClient does not follow redirects by default, so the login's Location header can be
        // read.
        assertTrue(post("/login", "user=webuser&pass=Web-pass1").headers().firstValue("Location").orElse("").endsWith("/index.html"));
    }

    static int status(String aUrl)
    {
        try { return user.send(HttpRequest.newBuilder(URI.create(aUrl)).build(), HttpResponse.BodyHandlers.discarding()).statusCode(); }
        catch (Exception e) { return -1; }
    }
}
