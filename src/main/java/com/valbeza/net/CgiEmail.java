package com.valbeza.net;

import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Sends Properties to a cgiemail form on the server as an HTTP GET
 * request, in a separate thread.
 */

public class CgiEmail implements Runnable {

    /**
     * Set CgiEmail to enabled (true = the default) or disabled (false).
     * When disabled, CgiEmail will not attempt to send properties
     * after instances are constructed.
     *
     * @param enabled true = enabled, false = disabled
     * @see #getEnabled()
     */
    static boolean enabled = true;
    /**
     * Kept by reference, not copied, and read later on the sending thread.
     */
    Properties properties = null;
    String formfile;
    Thread thread = null;

    static public void setEnabled(boolean enabled) {
        CgiEmail.enabled = enabled;
    }
    static public boolean getEnabled() {
        return enabled;
    }

    /**
     * Get the thread that sends the properties.
     * Note: the thread is null if CgiEmail was disabled
     * when this instance was constructed.
     * @return the thread that sends the properties
     */
    public Thread getThread() {
        return thread;
    }

    /**
     * Run separate thread to send the properties
     */
    public void run() {
        try {
            StringBuffer command = new StringBuffer(System.getProperty("cgiEmailUrl", "http://127.0.0.1/cgi-bin/cgiemail/"));
            command.append(formfile);
            command.append("?");

            // write properties to server via http get
            Enumeration names = properties.propertyNames();
            while (names.hasMoreElements()) {

                String name = (String) names.nextElement();
                String value = properties.getProperty(name, "");
                command.append(name + "=" + URLEncoder.encode(value) + "&");
            }

            // tag call with ip address
            command.append("ipAddress" + "=" + URLEncoder.encode(getLocalIpAddress()));

            // send the request and read the response
            URL url = new URL(command.toString());
            URLConnection connection = url.openConnection();
            connection.connect();
            // The response content is read and discarded.
            connection.getContent();

        } catch (ExceptionInInitializerError e) {
            // disable
        } catch (NoClassDefFoundError e) {
            // disable
        } catch(UnknownHostException e) {
            // disable
        } catch(NoRouteToHostException e) {
            // disable
        } catch (Throwable e) {
            // panic
        }
    }

    /**
     * Gives the address of the local interface used to reach the server on port 80, or "unknown"
     * if that connection fails.
     */
    String getLocalIpAddress() {

        String localIpAddress = "unknown";

        try {
            Socket socket = new Socket("www.vendor.example", 80);
            byte[] localIpData = socket.getLocalAddress().getAddress();
            // Only the first four bytes of the address are formatted.
            localIpAddress = new String(ipByteString(localIpData, 0) + "." + ipByteString(localIpData, 1) + "." + ipByteString(localIpData, 2) + "." + ipByteString(localIpData, 3));
        } catch (ExceptionInInitializerError e) {
        } catch (NoClassDefFoundError e) {
        } catch (Throwable e) {
        }

        return localIpAddress;
    }

    String ipByteString(byte[] address, int offset) {

        // Java bytes are signed, so 256 is added to negative values; byte -64 becomes 192.
        int unsignedByte = address[offset];

        if (unsignedByte < 0) {
            unsignedByte = address[offset] + 256;
        }

        return String.valueOf(unsignedByte);
    }

    /**
     * Construct and start thread to send the properties
     * @param properties Properties to use for the form data
     * @param formfile form file on the server that handles the form data
     */
    public CgiEmail(Properties properties, String formfile) {
        this.properties = properties;
        this.formfile = formfile;
        // enabled is checked only here. Disabling later does not stop a thread already started,
        // and when disabled nothing is sent and getThread() returns null.
        if (enabled) {
            this.thread = new Thread(this);
            thread.start();
        }
    }
}
