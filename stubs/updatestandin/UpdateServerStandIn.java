package updatestandin;

/*
 * STAND-IN for the software-update server, a server that is not here.
 *
 * It serves on loopback, over HTTPS with a self-signed certificate (getCertificate() gives it to
 * whoever must trust it), the update check that the update checker posts: a form of
 * ProductName=..&ProductVersion=..&... fields. It compares the posted ProductVersion with the
 * latest version that a test or a run sets: when that one is newer it answers
 * URL=<base64>&DESC=<base64>&VER=<base64>, else "OK"; a request without a product version gets
 * "Malformed Request". It records each request. The port is a setting of the constructor (0 picks
 * a free one); nothing here is a fixed address. Run by hand (main) it also writes its certificate
 * into a trust store file, which the host's JVM can be told to trust.
 * The server's check for an agent (the push update: its form names Component=Agent) is answered in
 * one line, the download address itself or "No Update Available"; a GET is answered with the bytes
 * of the update that a test or a run sets (404 when none is set).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class UpdateServerStandIn
{
    /** The latest version, its download address and description; set by a test or a run. */
    public volatile String theLatestVersion = "0";
    public volatile String theDownloadUrl = "https://127.0.0.1/download";
    public volatile String theDescription = "";
    /** The update file served to a GET (the push update downloads it); null when none. */
    public volatile byte[] theUpdateFile;

    /** The fields of each request received, in order. */
    public final List<Map<String, String>> theRequests = Collections.synchronizedList(new Vector<>());

    private final HttpsServer theServer;
    private final X509Certificate theCertificate;

    public UpdateServerStandIn(int aPort) throws Exception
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
        char[] thePassword = "standin".toCharArray();
        KeyStore theStore = KeyStore.getInstance("PKCS12");
        theStore.load(null, null);
        theStore.setKeyEntry("update", theKeys.getPrivate(), thePassword, new X509Certificate[] {theCertificate});
        KeyManagerFactory theKeyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        theKeyManagers.init(theStore, thePassword);
        SSLContext theContext = SSLContext.getInstance("TLS");
        theContext.init(theKeyManagers.getKeyManagers(), null, null);

        theServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
        theServer.setHttpsConfigurator(new HttpsConfigurator(theContext));
        theServer.createContext("/", this::answer);
        theServer.start();
    }

    /**
     * Runs the server for a run of the host: UpdateServerStandIn port latestVersion trustStoreFile;
     * the trust store file (PKCS12, password standin) gets the server's certificate. Then reads
     * commands on stdin: latest V, desc TEXT, file PATH (the update that a GET downloads), quit; each
     * request received is printed.
     */
    public static void main(String[] args) throws Exception
    {
        UpdateServerStandIn theServer = new UpdateServerStandIn(Integer.parseInt(args[0]));
        theServer.theLatestVersion = args[1];
        KeyStore theTrust = KeyStore.getInstance("PKCS12");
        theTrust.load(null, null);
        theTrust.setCertificateEntry("update", theServer.getCertificate());
        try (OutputStream theOut = new java.io.FileOutputStream(args[2]))
        {
            theTrust.store(theOut, "standin".toCharArray());
        }
        System.out.println("update server stand-in on " + theServer.getUrl());
        java.io.BufferedReader theIn = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String theLine = theIn.readLine(); theLine != null && !theLine.trim().equals("quit"); theLine = theIn.readLine())
        {
            String[] theWords = theLine.trim().split("\\s+", 2);
            if (theWords[0].equals("latest") && theWords.length > 1)
                theServer.theLatestVersion = theWords[1];
            else if (theWords[0].equals("desc") && theWords.length > 1)
                theServer.theDescription = theWords[1];
            else if (theWords[0].equals("file") && theWords.length > 1)
            {
                java.nio.file.Path theFile = java.nio.file.Paths.get(theWords[1]);
                theServer.theUpdateFile = java.nio.file.Files.readAllBytes(theFile);
                theServer.theDownloadUrl = theServer.getUrl().replace("/update", "/download/" + theFile.getFileName());
            }
            System.out.println("requests " + theServer.theRequests);
        }
        theServer.stop();
    }

    public X509Certificate getCertificate() { return theCertificate; }

    public String getUrl() { return "https://localhost:" + theServer.getAddress().getPort() + "/update"; }

    public void stop() { theServer.stop(0); }

    private void answer(HttpExchange anExchange) throws IOException
    {
        if (anExchange.getRequestMethod().equals("GET"))
        {
            byte[] theFile = theUpdateFile;
            anExchange.sendResponseHeaders(theFile == null ? 404 : 200, theFile == null ? -1 : theFile.length);
            try (OutputStream theOut = anExchange.getResponseBody())
            {
                if (theFile != null) theOut.write(theFile);
            }
            return;
        }
        Map<String, String> theFields = new LinkedHashMap<>();
        String theBody = new String(anExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        for (String thePair : theBody.split("&"))
        {
            int i = thePair.indexOf('=');
            if (i > 0)
                theFields.put(thePair.substring(0, i), URLDecoder.decode(thePair.substring(i + 1), StandardCharsets.UTF_8));
        }
        theRequests.add(theFields);

        String theAnswer;
        String theVersion = theFields.get("ProductVersion");
        if (theVersion == null || theVersion.isEmpty())
            theAnswer = "Malformed Request";
        else if ("Agent".equals(theFields.get("Component")))
            theAnswer = compare(theLatestVersion, theVersion) > 0 ? theDownloadUrl : "No Update Available";
        else if (compare(theLatestVersion, theVersion) > 0)
            theAnswer = "URL=" + encode(theDownloadUrl) + "&DESC=" + encode(theDescription) + "&VER=" + encode(theLatestVersion);
        else
            theAnswer = "OK";
        byte[] theBytes = (theAnswer + "\n").getBytes(StandardCharsets.UTF_8);
        anExchange.sendResponseHeaders(200, theBytes.length);
        try (OutputStream theOut = anExchange.getResponseBody())
        {
            theOut.write(theBytes);
        }
    }

    private static String encode(String aText)
    {
        return Base64.getEncoder().encodeToString(aText.getBytes(StandardCharsets.UTF_8));
    }

    /** Compares dotted versions part by part as numbers, e.g. 4.10.0 is newer than 4.3.1. */
    static int compare(String aLeft, String aRight)
    {
        String[] theLeft = aLeft.split("\\.");
        String[] theRight = aRight.split("\\.");
        for (int i = 0; i < Math.max(theLeft.length, theRight.length); i++)
        {
            int l = i < theLeft.length ? Integer.parseInt(theLeft[i].replaceAll("\\D", "0")) : 0;
            int r = i < theRight.length ? Integer.parseInt(theRight[i].replaceAll("\\D", "0")) : 0;
            if (l != r)
                return Integer.compare(l, r);
        }
        return 0;
    }
}
