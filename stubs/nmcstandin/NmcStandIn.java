/*
 * STAND-IN for the UPS network management card, a device that is not here.
 *
 * It serves on loopback what the power source reads and posts: the control page
 * /macontrol.htm (challenge, card address, uptime, signed with MD5 over the page and the
 * card's username and authentication phrase) over HTTP or HTTPS, and the form posts to
 * /Forms/macontrol1 (registration of a client, outlet group and turn-off requests), whose
 * signature it checks and which it records. Once a client has registered, it sends the UPS
 * status as a signed UDP datagram to that client's event port, now and whenever the UPS state
 * that a test or a run sets changes; the datagram also carries the UPS's settings and identity
 * that the code reads from a card (low-battery runtime, shutdown delay, firmware, serial number,
 * event selector), and a turn-off delay that a client posts becomes the UPS's shutdown delay. It also answers the card's REST cluster-shutdown request
 * (/PCNS/v1/cluster_shutdown, basic authentication). Address, ports and credentials are
 * settings of the constructor; nothing here is a fixed address.
 */

package nmcstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class NmcStandIn
{
    /** The UPS state the card reports; set by a test or a run. */
    public static class UpsState
    {
        public boolean onBattery = false;
        public boolean lowBattery = false;
        public boolean upsCommunicating = true;
        public int runtimeMinutes = 45;
        public int capacityPercent = 100;
        public int loadPercent = 20;
        public String model = "Stand-in UPS";
        public boolean clusterShutdownSupported = true;
        public int lowBatteryRuntimeMinutes = 2;
        public int shutdownDelayMinutes = 0;
        public String firmware = "UPS 09.3";
        public String serialNumber = "SI0000000001";
        /** Hex event selector: power failed, runtime, battery discharged, communication, overload. */
        public String eventMask = "8F0F";
        /** The control page reports the challenge in use by another client (CI=1). */
        public boolean challengeInUse = false;
    }

    private final InetAddress theAddress;
    private final int theHttpPort;
    private final boolean theHttps;
    private final String theUsername;
    private final String theAuthPhrase;
    private final UpsState theState = new UpsState();
    private final List<String> thePosts = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Integer> theClients = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
    private final long theStartTime = System.currentTimeMillis();
    private final SecureRandom theRandom = new SecureRandom();
    private int theEventPort;
    private String theChallenge;
    private HttpServer theServer;
    private DatagramSocket theSocket;
    private X509Certificate theCertificate;

    /**
     * @param anAddress   the loopback address the card answers on and names in its data (PC=)
     * @param anHttpPort  the port of its web server, 0 for any free one
     * @param https       serve HTTPS with a self-signed certificate instead of HTTP
     * @param anEventPort the UDP port of the clients the card sends its datagrams to
     */
    public NmcStandIn(InetAddress anAddress, int anHttpPort, boolean https, int anEventPort,
                      String aUsername, String anAuthPhrase)
    {
        theAddress = anAddress;
        theHttpPort = anHttpPort;
        theHttps = https;
        theEventPort = anEventPort;
        theUsername = aUsername;
        theAuthPhrase = anAuthPhrase;
    }

    /**
     * Runs the card for a run of the host:
     * NmcStandIn address httpPort http|https eventPort username authPhrase;
     * then reads commands on stdin: battery, line, low, normal, upslost, upsback, runtime N,
     * lowruntime N, charge N, load N, send, quit. Each state change is sent to the registered clients.
     */
    public static void main(String[] args) throws Exception
    {
        NmcStandIn theCard = new NmcStandIn(InetAddress.getByName(args[0]), Integer.parseInt(args[1]),
            "https".equals(args[2]), Integer.parseInt(args[3]), args[4], args[5]);
        theCard.start();
        System.out.println("card stand-in on " + args[2] + "://" + args[0] + ":" + theCard.getHttpPort());
        // a card repeats its status now and then, which keeps its clients' link alive
        java.util.Timer theRepeat = new java.util.Timer(true);
        theRepeat.schedule(new java.util.TimerTask() {
            public void run()
            {
                try { theCard.sendStatus(); } catch (IOException e) { System.out.println(e); }
            }
        }, 30000, 30000);
        java.io.BufferedReader theIn = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String theLine = theIn.readLine(); theLine != null && !theLine.trim().equals("quit"); theLine = theIn.readLine())
        {
            String[] theWords = theLine.trim().split("\\s+");
            UpsState theState = theCard.getState();
            switch (theWords[0])
            {
                case "battery": theState.onBattery = true; break;
                case "line": theState.onBattery = false; theState.lowBattery = false; break;
                case "low": theState.lowBattery = true; break;
                case "normal": theState.lowBattery = false; break;
                case "upslost": theState.upsCommunicating = false; break;
                case "upsback": theState.upsCommunicating = true; break;
                case "runtime": theState.runtimeMinutes = Integer.parseInt(theWords[1]); break;
                case "lowruntime": theState.lowBatteryRuntimeMinutes = Integer.parseInt(theWords[1]); break;
                case "charge": theState.capacityPercent = Integer.parseInt(theWords[1]); break;
                case "load": theState.loadPercent = Integer.parseInt(theWords[1]); break;
                default: break;
            }
            theCard.sendStatus();
            System.out.println("posts " + theCard.getPosts() + " clients " + theCard.getClients());
        }
        theCard.stop();
    }

    public void start() throws Exception
    {
        InetSocketAddress theBind = new InetSocketAddress(theAddress, theHttpPort);
        if (theHttps)
        {
            HttpsServer theHttpsServer = HttpsServer.create(theBind, 0);
            theHttpsServer.setHttpsConfigurator(new HttpsConfigurator(makeSelfSignedContext()));
            theServer = theHttpsServer;
        }
        else
        {
            theServer = HttpServer.create(theBind, 0);
        }
        theServer.createContext("/macontrol.htm", this::serveControlPage);
        theServer.createContext("/Forms/macontrol1", this::receivePost);
        theServer.createContext("/PCNS/v1/cluster_shutdown", this::clusterShutdown);
        theServer.start();
        theSocket = new DatagramSocket(0, theAddress);
    }

    public void stop()
    {
        if (theServer != null)
        {
            theServer.stop(0);
        }
        if (theSocket != null)
        {
            theSocket.close();
        }
    }

    public int getHttpPort()
    {
        return theServer.getAddress().getPort();
    }

    /** The card's self-signed certificate when it serves HTTPS. */
    public X509Certificate getCertificate()
    {
        return theCertificate;
    }

    public UpsState getState()
    {
        return theState;
    }

    /** The form posts received, decoded, in order. */
    public List<String> getPosts()
    {
        return new ArrayList<String>(thePosts);
    }

    /** The clients registered with the card, by address. */
    public Map<String, Integer> getClients()
    {
        return new LinkedHashMap<String, Integer>(theClients);
    }

    /** Sends the current UPS state to every registered client, as the card does on a change. */
    public void sendStatus() throws IOException
    {
        for (String theClient : getClients().keySet())
        {
            byte[] theData = signedPage("mastatus", statusLines(theClient)).getBytes(StandardCharsets.ISO_8859_1);
            theSocket.send(new DatagramPacket(theData, theData.length, InetAddress.getByName(theClient), theClients.get(theClient)));
        }
    }

    private String statusLines(String aTarget)
    {
        // Q register: bit 3 on line, bit 4 on battery, bit 6 battery low
        int theQ = theState.onBattery ? 0x10 : 0x08;
        if (theState.lowBattery)
        {
            theQ |= 0x40;
        }
        StringBuilder theLines = new StringBuilder();
        theLines.append("PC=").append(theAddress.getHostAddress()).append('\n');
        theLines.append("TA=").append(aTarget).append('\n');
        theLines.append(uptimeLines());
        theLines.append("UC=").append(theState.upsCommunicating ? "1" : "0").append('\n');
        theLines.append("01=").append(theState.model).append('\n');
        theLines.append("51=").append(Integer.toHexString(theQ).toUpperCase()).append('\n');
        theLines.append("47=").append(theState.onBattery ? "L" : "R").append('\n');
        theLines.append("6A=").append(String.format("%04d", theState.runtimeMinutes)).append('\n');
        theLines.append("66=").append(theState.capacityPercent).append(".0\n");
        theLines.append("0B=").append(theState.loadPercent).append(',').append(theState.loadPercent).append('\n');
        theLines.append("4C=230.0\n");
        theLines.append("4F=230.0\n");
        theLines.append("71=").append(theState.lowBatteryRuntimeMinutes).append('\n');
        theLines.append("SM=").append(theState.shutdownDelayMinutes).append('\n');
        theLines.append("62=").append(theState.firmware).append('\n');
        theLines.append("6E=").append(theState.serialNumber).append('\n');
        theLines.append("EM=").append(theState.eventMask).append('\n');
        return theLines.toString();
    }

    private String uptimeLines()
    {
        long theUptime = (System.currentTimeMillis() - theStartTime) / 1000;
        return "SU=" + Long.toHexString(theUptime) + "\nSR=1\nMV=v1.0\n";
    }

    /** A page of name=value lines under its title (the status datagram is the card's mastatus page), signed as the card signs it. */
    private String signedPage(String theTitle, String theLines)
    {
        String thePage = "<HTML><HEAD><TITLE>" + theTitle + "</TITLE></HEAD><BODY>\n" + theLines;
        return thePage + "MD=" + md5(thePage + theUsername + theAuthPhrase) + "\n</BODY></HTML>\n";
    }

    private synchronized void serveControlPage(HttpExchange anExchange) throws IOException
    {
        theChallenge = new BigInteger(64, theRandom).toString(16);
        String theLines = "CI=" + (theState.challengeInUse ? 1 : 0) + "\nCS=" + theChallenge + "\nPC=" + theAddress.getHostAddress() + "\n" + uptimeLines();
        reply(anExchange, 200, signedPage("macontrol", theLines));
    }

    /**
     * A post is name=urlencoded(value,) followed by the 32 hex digits of
     * MD5(name=value, + challenge + username + phrase).
     */
    private void receivePost(HttpExchange anExchange) throws IOException
    {
        String theBody;
        try (InputStream theIn = anExchange.getRequestBody())
        {
            theBody = new String(theIn.readAllBytes(), StandardCharsets.ISO_8859_1).trim();
        }
        int theEquals = theBody.indexOf('=');
        if (theEquals < 0 || theBody.length() < theEquals + 33)
        {
            reply(anExchange, 400, "bad request");
            return;
        }
        String theRequest = theBody.substring(0, theEquals + 1);
        String theValue = URLDecoder.decode(theBody.substring(theEquals + 1, theBody.length() - 32), StandardCharsets.UTF_8);
        String theHash = theBody.substring(theBody.length() - 32);
        String theExpected;
        synchronized (this)
        {
            theExpected = md5(theRequest + theValue + theChallenge + theUsername + theAuthPhrase);
        }
        if (!theExpected.equals(theHash))
        {
            reply(anExchange, 403, "bad signature");
            return;
        }
        thePosts.add(theRequest + theValue);
        if (theRequest.equals("macontrol1_maxctrl_shutdown_1="))
        {
            // the UPS's turn-off delay, posted in hex minutes
            theState.shutdownDelayMinutes = Integer.parseInt(theValue.trim(), 16);
        }
        if (theRequest.equals("macontrol1_config_client_1=") || theRequest.equals("macontrol1_client_registersog="))
        {
            theClients.put(theValue.split(",")[0], theEventPort);
            reply(anExchange, 200, "OK");
            sendStatus();
            return;
        }
        reply(anExchange, 200, "OK");
    }

    /**
     * The card's REST answer for a cluster shutdown, behind basic authentication with the
     * card's username and authentication phrase: GET tells whether it is supported, PUT asks
     * for it and is recorded.
     */
    private void clusterShutdown(HttpExchange anExchange) throws IOException
    {
        String theBody;
        try (InputStream theIn = anExchange.getRequestBody())
        {
            theBody = new String(theIn.readAllBytes(), StandardCharsets.UTF_8);
        }
        String theAuthorization = "Basic " + java.util.Base64.getEncoder().encodeToString(
            (theUsername + ":" + theAuthPhrase).getBytes(StandardCharsets.UTF_8));
        if (!theAuthorization.equals(anExchange.getRequestHeaders().getFirst("Authorization")))
        {
            reply(anExchange, 401, "unauthorized");
        }
        else if (!theState.clusterShutdownSupported)
        {
            reply(anExchange, 404, "not supported");
        }
        else if ("PUT".equals(anExchange.getRequestMethod()))
        {
            thePosts.add("cluster_shutdown " + theBody);
            reply(anExchange, 201, "{}");
        }
        else
        {
            reply(anExchange, 200, "{}");
        }
    }

    private static void reply(HttpExchange anExchange, int aCode, String aBody) throws IOException
    {
        byte[] theBytes = aBody.getBytes(StandardCharsets.ISO_8859_1);
        anExchange.getResponseHeaders().add("Content-Type", "text/html");
        anExchange.sendResponseHeaders(aCode, theBytes.length);
        try (OutputStream theOut = anExchange.getResponseBody())
        {
            theOut.write(theBytes);
        }
    }

    private static String md5(String aText)
    {
        try
        {
            byte[] theHash = MessageDigest.getInstance("MD5").digest(aText.getBytes(StandardCharsets.ISO_8859_1));
            return String.format("%032x", new BigInteger(1, theHash));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private SSLContext makeSelfSignedContext() throws Exception
    {
        KeyPairGenerator theGenerator = KeyPairGenerator.getInstance("RSA");
        theGenerator.initialize(2048);
        KeyPair theKeys = theGenerator.generateKeyPair();
        X500Name theName = new X500Name("CN=localhost");
        Date theNow = new Date();
        theCertificate = new JcaX509CertificateConverter().getCertificate(
            new JcaX509v3CertificateBuilder(theName, BigInteger.valueOf(theNow.getTime()), theNow,
                new Date(theNow.getTime() + 86400000L), theName, theKeys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(theKeys.getPrivate())));
        KeyStore theStore = KeyStore.getInstance("PKCS12");
        theStore.load(null, null);
        char[] thePassword = "standin".toCharArray();
        theStore.setKeyEntry("card", theKeys.getPrivate(), thePassword, new X509Certificate[] {theCertificate});
        KeyManagerFactory theFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        theFactory.init(theStore, thePassword);
        SSLContext theContext = SSLContext.getInstance("TLS");
        theContext.init(theFactory.getKeyManagers(), null, null);
        return theContext;
    }
}
