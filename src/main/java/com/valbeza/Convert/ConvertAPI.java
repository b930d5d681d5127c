/*
 * Reports an application event to an HTTP endpoint by building a query string and handing it to
 * PingHost, whose isOk result is the outcome. sendEvent collects three values: the host part of
 * the app's URL, the local IPv4 address seen on an outbound socket, and a GMT timestamp. Each
 * value falls back to "unknown" on failure, so one missing value does not stop the report. main
 * makes the same call from three command-line arguments.
 */
package com.valbeza.Convert;

import com.valbeza.net.PingHost;

import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Sample usage:
 *
 *  try {
 *      String app = "test app";
 *      String url = "http://localhost:80/convert/index.html"; // url of the app on the user's computer
 *      String event = ConvertAPI.InstalledEvent;
 *      new ConvertAPI().sendEvent(app, url, event);
 *  } catch (Exception exception) {
 *  }
 */
public class ConvertAPI {
    /**
     * These are the values meant for the event parameter, but sendEvent sends whatever string it
     * is given without checking it.
     */
    public final static String InstalledEvent = "install";
    public final static String UninstalledEvent = "uninstall";
    public final static String UpdatedEvent = "update";
    public final static String StartedAppEvent = "start";
    public final static String StoppedAppEvent = "stop";
    public final static String SaleEvent = "sale";

    /**
     * Sent in place of any domain, address or time that cannot be obtained.
     */
    private final static String Unknown = "unknown";

    /**
     * Fewer than three arguments throws ArrayIndexOutOfBoundsException, which is caught and
     * printed, and the boolean result is discarded.
     */
    public static void main(String[] args) {
        try {
            String app = args[0];
            String url = args[1];
            String event = args[2];
            new ConvertAPI().sendEvent(app, url, event);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns false if any step throws, for example URLEncoder on a null app or event; otherwise
     * it returns whatever PingHost reports.
     */
    public boolean sendEvent(String app, String url, String event) {
        boolean ok;

        try {
            String domain = getDomain(url);

            // The system property convertEventUrl overrides the base address, and the parameters
            // follow a literal "?".
            StringBuffer request = new StringBuffer(System.getProperty("convertEventUrl", "http://127.0.0.1/convert/event"));
            request.append("?");
            request.append("app=" + URLEncoder.encode(app));
            request.append("&domain=" + URLEncoder.encode(domain));
            request.append("&event=" + URLEncoder.encode(event));
            request.append("&ip=" + URLEncoder.encode(getLocalIpAddress()));
            request.append("&when=" + URLEncoder.encode(getDateTime()));

            PingHost host = new PingHost(request.toString());
            ok = host.isOk();
        } catch (Exception ex) {
            ok = false;
        }

        return ok;
    }

    /**
     * A string that is not a valid URL, such as "not a url", makes getHost return null, so
     * "unknown" is sent.
     */
    private String getDomain(String url) {
        String domain = getHost(url);

        if (domain == null) {
            domain = Unknown;
        }

        return domain;
    }

    private String getHost(String url) {
        String host;

        URL newurl = null;
        try {
            newurl = new URL(url);
            host = newurl.getHost();
        } catch (Exception ignore) {
            host = null;
        }

        return host;
    }

    private String getDateTime() {
        String result = Unknown;

        try {
            TimeZone gmt = TimeZone.getTimeZone("GMT");
            // Millisecond precision, formatted in GMT whatever the machine's own zone is.
            String dtpat = "yyyy-MM-dd HH:mm:ss.SSS";
            SimpleDateFormat dtfmt = new SimpleDateFormat(dtpat);
            dtfmt.setTimeZone(gmt);
            Date date = new Date();
            result = new StringBuffer(dtfmt.format(date)).toString();
        } catch (Exception e) {
        }

        return result;
    }

    private String getLocalIpAddress() {
        String result;

        try {
            // Connects only to learn which local interface the system routes through; no data is
            // written, and any failure yields "unknown".
            Socket socket = new Socket("vendor.example", 80);
            InetAddress address = socket.getLocalAddress();
            byte[] byteAddress = address.getAddress();
            socket.close();
            StringBuffer buf = new StringBuffer();
            buf.append(ipByteString(byteAddress, 0));
            buf.append(".");
            buf.append(ipByteString(byteAddress, 1));
            buf.append(".");
            buf.append(ipByteString(byteAddress, 2));
            buf.append(".");
            buf.append(ipByteString(byteAddress, 3));
            result = new String(buf);
        } catch(Exception e) {
            result = Unknown;
        }

        return result;
    }


    // Converts a signed address byte to its unsigned decimal form.
    private String ipByteString(byte[] byteAddress, int index) {
        // Java bytes are signed, so -64 becomes 192.
        int num = byteAddress[index];
        if (num < 0) {
            num += 256;
        }
        return String.valueOf(num);
    }

}
