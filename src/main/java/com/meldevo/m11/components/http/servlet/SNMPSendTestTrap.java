/*
 * Sends one SNMP test trap to a single management station described by POST parameters, and
 * replies with the send result as JSON, or with false when anything is missing or fails. doPost
 * collects the parameters through getPostQueryValue and builds an ApcSNMPTrapNMS, with an SNMPv3
 * user for type V3. It then loads the localized trap text and hands a one-element vector to
 * ApcTrapGenerator.sendSnmpTraps, using the agent from PcbeTrapGenerator. The static storage set
 * by setPermanentStorage is shared by all instances and must be set before a V3 user lookup or a
 * send reads it.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeBaseAgent;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeTrapGenerator;
import com.meldevo.m11.components.SNMPAgent.Util.ApcBaseAgent;
import com.meldevo.m11.components.SNMPAgent.Util.ApcSNMPTrapNMS;
import com.meldevo.m11.components.SNMPAgent.Util.ApcSNMPv1User;
import com.meldevo.m11.components.SNMPAgent.Util.ApcSNMPv3User;
import com.meldevo.m11.components.SNMPAgent.Util.ApcTrapGenerator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONValue;

public class SNMPSendTestTrap extends PCBEServlet {

    private static final Logger logger = LogManager.getLogger(SNMPSendTestTrap.class);

    private static final String RESOURCE_BUNDLE_NAME = "com.meldevo.m11.components.http.servlet.I18N.PCBEAgent";

    /**
     * Static and written only by setPermanentStorage; read to list stored SNMPv3 users and to
     * obtain the trap generator.
     */
    private static IPermanentStorage thePermanentStorage;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable<String, String[]> headers, LocaleData localeData) throws ServletException, IOException {
        // A failed form-token check answers 401 with no JSON body.
        if (!verifyFormToken(request, false)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            response.setContentType("application/json");

            Map<String, String[]> map = null;
            if (request != null) {
                map = request.getParameterMap();
            }

            try {
                String enable = getPostQueryValue(map, "enable");
                String nms = getPostQueryValue(map, "nms");
                String port = getPostQueryValue(map, "port");
                String type = getPostQueryValue(map, "type");
                String profile = getPostQueryValue(map, "profile");
                Vector nmsVector = new Vector<>();
                ApcSNMPTrapNMS trapNMS = null;
                // All five parameters must be present; a missing one gives false without any send
                // being attempted.
                if ((enable != null) && (nms != null) && (port != null) && (type != null) && (profile != null)) {
                    if (type.equals("V3")) {
                        String userName = getPostQueryValue(map, "UserName");
                        // valueOf throws on a missing or unknown protocol name, which the outer
                        // catch turns into false.
                        ApcSNMPv3User.AuthProtocol authProtocol = ApcSNMPv3User.AuthProtocol.valueOf(getPostQueryValue(map, "authProtocol"));
                        String authPass = getPostQueryValue(map, "authPass");
                        if (authPass == null) {
                            authPass = "";
                        }
                        ApcSNMPv3User.PrivProtocol privProtocol = ApcSNMPv3User.PrivProtocol.valueOf(getPostQueryValue(map, "privProtocol"));
                        String privPass = getPostQueryValue(map, "privPass");
                        if (privPass == null) {
                            privPass = "";
                        }
                        ApcSNMPv3User user = null;
                        // Missing passwords: use the stored user of that name instead
                        if ((authProtocol != ApcSNMPv3User.AuthProtocol.NONE) && (authPass.length() == 0) || (privProtocol != ApcSNMPv3User.PrivProtocol.NONE) && (privPass.length() == 0)) {
                            // Matches by exact, case-sensitive name and takes the first hit; no
                            // match leaves user null, which later yields false.
                            Vector<ApcSNMPv3User> userVector = (Vector<ApcSNMPv3User>) (Vector) PcbeBaseAgent.getSNMPv3UsersStatic(thePermanentStorage);
                            for (ApcSNMPv3User next : userVector) {
                                if (next.getName().equals(userName)) {
                                    user = next;
                                    break;
                                }
                            }
                            if (user == null) {
                                logger.debug("Unable to find user:" + userName);
                            }
                        } else {
                            // When every required password is supplied, the user is built from the
                            // request alone, with READWRITE access.
                            user = new ApcSNMPv3User(userName, authProtocol, authPass, privProtocol, privPass, ApcSNMPv1User.AccessType.READWRITE);
                        }
                        if (user != null) {
                            // Integer.valueOf throws NumberFormatException for a non-numeric port,
                            // handled by the outer catch.
                            trapNMS = new ApcSNMPTrapNMS(nms, Integer.valueOf(port).intValue(), ApcSNMPTrapNMS.SNMPType.valueOf(type), profile, Boolean.valueOf(true), user);
                        }
                    } else {
                        // Non-V3 types carry no user; SNMPType.valueOf throws for any type name
                        // the enum lacks.
                        trapNMS = new ApcSNMPTrapNMS(nms, Integer.valueOf(port).intValue(), ApcSNMPTrapNMS.SNMPType.valueOf(type), profile, Boolean.valueOf(true));
                    }
                    if (trapNMS != null) {
                        nmsVector.add(trapNMS);
                        // The no-fallback control loads only properties files and never falls back
                        // to the JVM default locale; a missing bundle or key throws and the catch
                        // answers false.
                        ResourceBundle resources = ResourceBundle.getBundle("com.meldevo.m11.components.http.servlet.I18N.PCBEAgent",
                                DataModelRegistry.getDataModel(IPCBESettings.class).getLocale(),
                                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
                        ApcBaseAgent agent = PcbeTrapGenerator.getInstance(thePermanentStorage).getSnmpAgent();
                        // With a single-element vector exactly one station is targeted; whatever
                        // sendSnmpTraps returns is serialized as the reply.
                        Object result = ApcTrapGenerator.sendSnmpTraps(PcbeTrapGenerator.pcbeTestTrap, resources.getString("SNMP.TestTrap"), nmsVector, agent);
                        String json = JSONValue.toJSONString(result);
                        response.getWriter().print(json);
                    } else {
                        logger.debug("No such user");
                        String json = JSONValue.toJSONString(false);
                        response.getWriter().print(json);
                    }
                } else {
                    logger.debug("Got null user information");
                    String json = JSONValue.toJSONString(false);
                    response.getWriter().print(json);
                }
            } catch (Exception e) {
                // Any exception, including a failed send, answers false instead of an error
                // status.
                String json = JSONValue.toJSONString(false);
                response.getWriter().print(json);
            }
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable<String, String[]> headers, LocaleData localeData) throws ServletException, IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    /**
     * Returns the first value for key, or null with an info log when the map, the key or its
     * values are missing.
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
     * Must run before doPost handles a V3 request with missing passwords, or any send, since both
     * read this static field.
     */
    public static void setPermanentStorage(IPermanentStorage thePermanentStorage) {
        logger.debug("setPermanentStorage: " + thePermanentStorage);
        SNMPSendTestTrap.thePermanentStorage = thePermanentStorage;
    }

}
