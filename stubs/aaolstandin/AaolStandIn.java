package aaolstandin;

/*
 * STAND-IN for the AAOL server (the maker's online help service), a server that is not here.
 *
 * The agent's AAOL component answers on its data bus the online help URL: the server's base URL
 * followed by Version=..&Action=..&Data=<base64 packet>. This stand-in serves that URL over HTTP on
 * loopback. It reads the packet as the adapter builds it (total size, "01.0", the CRC-16 of the MPA
 * block, the MPA header, the product data and the component records), checks the size and the
 * CRC-16 (the plain one: polynomial 0xA001 bit-reversed, seed 0), and answers a plain text page
 * naming the action, the product version, the context id and each component with its version.
 * A packet that fails a check gets 400 with the reason. The port is a setting (0 picks a free
 * one); the base URL to give the agent is getBaseURL().
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class AaolStandIn
{
    private final HttpServer theServer;

    public AaolStandIn(int aPort) throws IOException
    {
        theServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
        theServer.createContext("/cgi-apps/ce.exe", this::handle);
        theServer.start();
    }

    public String getBaseURL()
    {
        return "http://127.0.0.1:" + theServer.getAddress().getPort() + "/cgi-apps/ce.exe?";
    }

    public void stop()
    {
        theServer.stop(0);
    }

    private void handle(HttpExchange anExchange) throws IOException
    {
        int status = 200;
        String text;
        try
        {
            Map<String, String> query = new LinkedHashMap<>();
            String raw = anExchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            if (!query.containsKey("Data")) throw new IllegalArgumentException("no Data");
            text = "Version=" + query.get("Version") + "\nAction=" + query.get("Action") + "\n"
                + readPacket(Base64.getDecoder().decode(query.get("Data").replace(' ', '+')));
        }
        catch (RuntimeException e)
        {
            status = 400;
            text = "Bad packet: " + e.getMessage() + "\n";
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        anExchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        anExchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = anExchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** Checks the packet and gives its fields as name=value lines. */
    static String readPacket(byte[] p)
    {
        if (p.length < 12) throw new IllegalArgumentException("too short");
        long total = ((long) u(p, 0) << 24) | (u(p, 1) << 16) | (u(p, 2) << 8) | u(p, 3);
        if (total != p.length) throw new IllegalArgumentException("size " + total + " for " + p.length + " bytes");
        if (!"01.0".equals(new String(p, 4, 4, StandardCharsets.US_ASCII))) throw new IllegalArgumentException("packet version");
        int crc = (u(p, 8) << 8) | u(p, 9);
        int sum = 0;
        for (int i = 10; i < p.length; i++)
        {
            sum ^= u(p, i);
            for (int bit = 0; bit < 8; bit++) sum = (sum & 1) != 0 ? (sum >>> 1) ^ 0xA001 : sum >>> 1;
        }
        if (sum != crc) throw new IllegalArgumentException("CRC-16 " + Integer.toHexString(crc) + ", computed " + Integer.toHexString(sum));
        // MPA block: 1, the 7-byte header (7, format, version, locale, flags), the data size, the data, two zeros
        int m = 10;
        if (u(p, m) != 1 || u(p, m + 1) != 7) throw new IllegalArgumentException("MPA header");
        int d = m + 10;
        int size = (u(p, m + 8) << 8) | u(p, m + 9);
        if (d + size != p.length) throw new IllegalArgumentException("MPA data size");
        StringBuilder out = new StringBuilder();
        out.append("Format=").append(u(p, m + 2)).append('\n');
        out.append("Product=").append(version(p, d)).append('\n');
        out.append("Cpu=").append(u(p, d + 2)).append('\n');
        out.append("Context=").append(((long) u(p, d + 3) << 24) | (u(p, d + 4) << 16) | (u(p, d + 5) << 8) | u(p, d + 6)).append('\n');
        out.append("OSType=").append(u(p, d + 7)).append(" ").append(version(p, d + 8)).append('\n');
        out.append("Locale=").append((u(p, d + 10) << 8) | u(p, d + 11)).append('\n');
        out.append("Vendor=").append(name(p, d + 13, 32)).append('\n');
        out.append("Kit=").append(version(p, d + 45)).append('\n');
        int count = u(p, d + 47);
        int c = d + 48;
        for (int i = 0; i < count; i++, c += 32)
            out.append("Component=").append(name(p, c, 30)).append(' ').append(version(p, c + 30)).append('\n');
        return out.toString();
    }

    private static int u(byte[] p, int i)
    {
        return p[i] & 0xFF;
    }

    private static String version(byte[] p, int i)
    {
        int v = (u(p, i) << 8) | u(p, i + 1);
        return (v >> 10) + "." + ((v >> 5) & 31) + "." + (v & 31);
    }

    private static String name(byte[] p, int i, int aLength)
    {
        int end = i;
        while (end < i + aLength && p[end] != 0) end++;
        return new String(p, i, end - i, StandardCharsets.ISO_8859_1);
    }

    /** java aaolstandin.AaolStandIn [port]: serves until stopped, and prints the base URL to give the agent. */
    public static void main(String[] args) throws Exception
    {
        AaolStandIn server = new AaolStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getBaseURL());
    }
}
