/*
 * Answers a POST with a JSON boolean telling whether a UDP port may be used for SNMP. doPost reads
 * SNMPPort through getPostQueryValue and asks checkPort whether the port can be bound right now.
 * If it cannot, the port is still accepted when SNMPv1 or SNMPv3 is enabled and the port equals
 * the configured discovery port. Any failure, including a missing or non-numeric parameter, yields
 * false, and GET is refused.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.util.configservice.ConfigurationService;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONValue;

public class SNMPCheckPort extends PCBEServlet {

    private static final Logger logger = LogManager.getLogger(SNMPCheckPort.class);

    @Override
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response,
                          Hashtable<String, String[]> headers,
                          LocaleData localeData)
        throws ServletException, IOException {
        // A failed form-token check answers 401 with no JSON body.
        if (!verifyFormToken(request, false)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            response.setContentType("application/json");
            Boolean result = false;
            Map<String, String[]> map = null;
            if (request != null) {
                map = request.getParameterMap();
            }
            try {
                String port = getPostQueryValue(map, "SNMPPort");
                // Only 100 means the bind succeeded; every other code (-2 missing or non-numeric,
                // -3 out of range, 1 unbindable) falls through to the configuration check.
                if (checkPort(port) == 100) {
                    result = true;
                } else {
                    ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
                    // Compared as strings, so a request of "0161" does not match a configured
                    // "161"; when SNMP is enabled, a null configured value makes equals throw and
                    // the catch gives false.
                    String existingPort = config.getString("SNMP", "SNMP_DiscoveryPort");
                    boolean foundExistingPortAssociation = false;
                    // Example: port 161 already bound, SNMPv3 enabled, SNMP_DiscoveryPort "161"
                    // gives true; the same with both versions disabled gives false.
                    if ((config.getBoolean("SNMP", "SNMPv1_Enabled")) || (config.getBoolean("SNMP", "SNMPv3_Enabled"))) {
                        foundExistingPortAssociation = true;
                    }
                    if ((foundExistingPortAssociation)
                            && (existingPort.equals(port))) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            } catch (Exception e) {
                result = false;
            }
            String json = JSONValue.toJSONString(result);
            response.getWriter().print(json);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable<String, String[]> headers, LocaleData localeData) throws ServletException, IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    /**
     * Returns the first value sent for key, or null when the map is null, the key is absent or its
     * array is empty, logging each of those cases at info level.
     */
    public String getPostQueryValue(Map<String, String[]> map, String key) {
        String postQueryValue = null;
        String values[] = null;
        if (map != null) {
            values = map.get(key);
            if (values != null) {
                if (values.length > 0) {
                    postQueryValue = values[0];
                } else {
                    logger.info("getPostQueryValue empty values:" + Arrays.toString(values));
                }
            } else {
                logger.info("getPostQueryValue values is null");
            }

        } else {
            logger.info("getPostQueryValue is null");
        }
        return postQueryValue;
    }

    /**
     * Probes a port by binding a UDP socket to it on the wildcard address and returns a status
     * code rather than throwing: 100 free, -2 not an integer (null included), -3 outside 1 to
     * 65535, 1 bind failed.
     */
    public static int checkPort(String sPort) {
        int nPort = -1;
        int nPortNum;
        DatagramSocket ds = null;
        try {
            try {
                // Make sure we can obtain an int value for the port
                nPortNum = Integer.parseInt(sPort);
            } catch (NumberFormatException nfe) {
                return -2;
            }
            // Make sure that port is within range
            if ((nPortNum < 1) || (nPortNum > 65535)) {
                return -3;
            }

            // Try to create the UDP server socket
            ds = new DatagramSocket(nPortNum);

            // Provide hint that we are prepared to share this address
            ds.setReuseAddress(true);

            // If we get here, the port is currently available.
            return 100;
        } catch (IOException e) {
            // SocketException, which the constructor throws when the port is taken, is an
            // IOException and lands here.
            return 1;
        } finally {
            // If we created a socket, close it
            if (ds != null) {
                // Runs after every return above, including the 100 path, so a socket opened by the
                // probe does not stay open.
                ds.close();
            }
        }
    }

}
