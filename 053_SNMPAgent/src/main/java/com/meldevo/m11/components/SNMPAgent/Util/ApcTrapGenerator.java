/*
 * Sends enterprise-specific SNMP traps to a list of configured receivers. sendSnmpTraps screens
 * out Back-UPS devices, opens and closes a UDP transport, and hands each enabled receiver to the
 * v1 or v3 sender, turning exceptions into a false result instead of throwing. Both senders stamp
 * the trap with uptime counted from ApcBaseAgent.start, the sender address from getIPAddress and
 * the message text under the .1.3.6.1.4.1.318.2.3.3 binding. They then send through the agent's
 * shared Snmp session. The v3 sender briefly places a USM user named after the receiver profile
 * into that session and restores the earlier entry afterwards.
 */
package com.meldevo.m11.components.SNMPAgent.Util;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSCapabilities;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Trap generator that sends APC SNMPv1 and SNMPv3 traps to the configured NMS trap receivers.
 */
public abstract class ApcTrapGenerator
{

    private static final Logger logger = LogManager.getLogger(ApcTrapGenerator.class);

    /**
     * Enterprise OID written into the enterprise field of each v1 trap; v3 traps carry only the
     * caller's trapOID to identify the event.
     */
    public static final OID apcOID = new OID(".1.3.6.1.4.1.318");

    /**
     * OID of the binding that carries the free-text trap message, added last in both v1 and v3
     * traps.
     */
    private static final String mtrapArgString = ".1.3.6.1.4.1.318.2.3.3";
    /**
     * Sender address cache shared by all calls; it stays null until getIPAddress finds a local
     * address, so an empty lookup is tried again on the next call.
     */
    private static IpAddress ipAddress = null;
    long start = System.currentTimeMillis();

    /**
     * Returns true only when the device is not Back-UPS, the receiver list is non-empty and no
     * attempted send threw. Disabled receivers, and v3 receivers whose user access is DISABLED,
     * are skipped without changing the result, so an all-disabled list still returns true. One
     * failing receiver does not stop the loop.
     */
    public static boolean sendSnmpTraps(OID trapOID, String trapMessage, Vector<ApcSNMPTrapNMS> trapReceivers, ApcBaseAgent agent) {
        boolean result = true;

        // A missing capabilities model (null) counts as not Back-UPS, so traps are still sent.
        IUPSCapabilities capabilities = (IUPSCapabilities) com.meldevo.datamodel.DataModelRegistry.getDataModel(IUPSCapabilities.class);
        // No traps are sent for Back-UPS series devices
        if ((null != capabilities) && capabilities.isBackUPS()) {
            result = false;
        }
        else {
            try {

                String logStr = "sendSnmpTraps:" + trapMessage;
                logger.debug(logStr);
                if ((null != trapReceivers) && !(trapReceivers.isEmpty())) {

                    // A null message is replaced by an empty string so every receiver still gets
                    // the message binding.
                    if (trapMessage == null) {
                        trapMessage = "";
                    }

                    // One transport is opened per call and is closed once the receiver loop ends.
                    TransportMapping transport = new DefaultUdpTransportMapping();
                    transport.listen();
                    try {

                    /* Send SNMPv1 and SNMPv3 Traps */
                    for (ApcSNMPTrapNMS trapReceiver : trapReceivers) {

                        // if this trap we are processing is enabled, send it
                        // otherwise, just move on to the next one
                        if (trapReceiver.isEnabled()) {
                            logger.debug("send trap to Profile:" + trapReceiver.getProfile() );
                            logger.debug("send trap to IP Address: " + trapReceiver.getNMSip());
                            try {
                                // V1 receivers go to the community-based sender; any other type is
                                // handled as SNMPv3.
                                if (trapReceiver.type.equals(ApcSNMPTrapNMS.SNMPType.V1)) { // SNMPv1
                                    sendSnmpV1Trap(trapOID, trapMessage, trapReceiver, agent);
                                }
                                else {
                                    // Send the SNMPv3 trap only if access for this NMS user is not disabled
                                    if (trapReceiver.getV3User().getAccessType() != ApcSNMPv1User.AccessType.DISABLED) {
                                        sendSnmpV3Trap(trapOID, trapMessage, trapReceiver, agent);
                                    }
                                }
                            }
                            catch (MessageException e) {
                                logger.debug("Error: " + e);
                                // This error status gets a message pointing at encryption key
                                // strength; any other MessageException status logs the exception
                                // text instead.
                                if (e.getSnmp4jErrorStatus() == 1405) { // CHECKSTYLE IGNORE MagicNumber FOR 1 LINE
                                    logger.error("Error sending SNMPv3 trap to " + trapReceiver.getNMSip() + " due to encryption errors. If using long encryption keys, this may "
                                            + "require installing the Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy.  Currently using JRE:"
                                            + System.getProperty("java.home"));
                                }
                                else {
                                    logger.error("Error sending trap to " + trapReceiver.getNMSip() + " due to " + e.getLocalizedMessage());
                                }
                                result = false;
                            }
                            catch (Exception e) {
                                logger.debug("Error: " + e);
                                logger.error("Error sending trap:" + e.getLocalizedMessage());
                                result = false;
                            }
                        }
                    }
                    }
                    finally {
                        transport.close();
                    }
                }
                else {
                    logger.debug("No SNMP Trap reveicers configured");
                    result = false;
                }

            }
            catch (Exception e) {
                result = false;
                logger.error("Error in Sending Trap");
                logger.error("Exception Message = " + e.getMessage());
            }
        }

        return result;
    }

    /**
     *  This method sends SNMPv1 trap to the defined NMS.
     */
    public static void sendSnmpV1Trap(OID trapOID, String strTrapMessage, ApcSNMPTrapNMS trapReceiver, ApcBaseAgent agent) throws IOException {

        logger.debug("sendSnmpV1Trap:" + strTrapMessage);
        logger.debug("Create CommunityTarget Target.");
        // setting up target
        CommunityTarget target = new CommunityTarget();
        target.setCommunity(new OctetString(trapReceiver.getProfile()));
        target.setVersion(SnmpConstants.version1);
        target.setAddress(new UdpAddress(trapReceiver.getNMSip() + "/" + trapReceiver.getNMSport()));
        target.setRetries(2);
        target.setTimeout(5000L);        //CHECKSTYLE IGNORE MagicNumber

        logger.debug("Create PDU for V1.");
        // creating PDU
        PDUv1 pdu = new PDUv1();
        pdu.setType(PDU.V1TRAP);
        pdu.setEnterprise(apcOID);
        pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
        pdu.setSpecificTrap(trapOID.last());

        IpAddress ipAddr = getIPAddress();

        logger.debug("SNMP Sender IP Address: " + ipAddr.toString());
        logger.debug("PDU Set Agent Sender IP Address");
        pdu.setAgentAddress(ipAddr);
        // Integer division truncates, so 12,345 ms since ApcBaseAgent.start gives 1,234 ticks; the
        // same value fills the v1 timestamp field and the sysUpTime binding.
        long ts = (System.currentTimeMillis() - ApcBaseAgent.start) / 10L;        //CHECKSTYLE IGNORE MagicNumber: uptime in hundredths of a second
        pdu.setTimestamp(ts);
        pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(ts)));
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, trapOID));
        pdu.add(new VariableBinding(new OID(mtrapArgString), new OctetString(strTrapMessage)));
        logger.debug("Get SNMP Session.");
        Snmp session = agent.getSession();

        logger.debug("Sending V1 Trap to " + trapReceiver.getNMSip() + " on Port " + trapReceiver.getNMSport());
        session.send(pdu, target);

        logger.debug("Calling SNMP Close.");
        //Close SNMP session
        session.close();

        logger.debug("V1 Trap Successfully sent.");
    }

    /**
     *  This method sends SNMPv3 trap to the defined NMS.
     */
    public static void sendSnmpV3Trap(OID trapOID, String strTrapMessage, ApcSNMPTrapNMS trapReceiver, ApcBaseAgent agent) throws IOException {

        logger.debug("sendSnmpV3Trap:" + strTrapMessage);
        logger.debug("sendSnmpV3Trap  EngineID" + agent.getEngineID());

        Address targetAddress = GenericAddress.parse("udp:" + trapReceiver.getNMSip() + "/" + trapReceiver.getNMSport());

        Snmp session = agent.getSession();

        /*
         * Dynamic addition of a USM entry for sending the SNMPv3 trap to an NMS host:
         * a user is built from the trap receiver profile and added to the USM only if it
         * differs from the existing entry; after the trap is sent the USM is restored
         * to its state before the send.
         */
        UsmUserEntry usueNMSProfile = session.getUSM().getUserTable().getUser(new OctetString(trapReceiver.getProfile()));
        // Set only when the USM was changed, so the restore step runs only for entries this call
        // replaced or created.
        boolean boolNewUserAdded = false;

        UsmUser userTemp = null;

        if (usueNMSProfile != null) {
            userTemp = usueNMSProfile.getUsmUser();
        }

        UsmUser objNewUser = null;

        // A null password becomes a null key, matching a user set up without authentication or
        // privacy.
        OctetString authenticationKey = (trapReceiver.getV3User().getAuthPass() == null) ? null : new OctetString(trapReceiver.getV3User().getAuthPass());
        OctetString privacyKey = (trapReceiver.getV3User().getPrivPass() == null) ? null : new OctetString(trapReceiver.getV3User().getPrivPass());

        objNewUser = new UsmUser(new OctetString(trapReceiver.getProfile()), trapReceiver.getV3User().getAuthOID(), authenticationKey, trapReceiver.getV3User()
                .getPrivOID(), privacyKey);

        // equals returns false against a null userTemp, so a profile with no existing entry is
        // always added; an identical existing user is left in place and is not touched afterwards.
        if (!objNewUser.equals(userTemp)) {
            session.getUSM().addUser(new OctetString(trapReceiver.getProfile()), objNewUser);
            boolNewUserAdded = true;
        }

        UserTarget target = new UserTarget();
        target.setAddress(targetAddress);
        target.setRetries(1);
        target.setTimeout(11500L);        //CHECKSTYLE IGNORE MagicNumber
        target.setVersion(SnmpConstants.version3);

        // The security level follows which protocol OIDs are set: both give authPriv, only the
        // auth OID gives authNoPriv, and a null auth OID gives noAuthNoPriv even when a priv OID
        // is set.
        if ((trapReceiver.getV3User().getAuthOID() != null) && (trapReceiver.getV3User().getPrivOID() != null)) {
            target.setSecurityLevel(SecurityLevel.AUTH_PRIV);
        }
        else {
            if (trapReceiver.getV3User().getAuthOID() != null) {
                target.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
            }
            else {
                target.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
            }
        }

        // The security name must equal the USM user name added above so the session finds that
        // user's keys.
        target.setSecurityName(new OctetString(trapReceiver.getProfile()));

        ScopedPDU trapPDU = new ScopedPDU();

        // PDU.TRAP is the SNMPv2-style trap, which expects sysUpTime and snmpTrapOID as its first
        // two bindings, as added next.
        trapPDU.setType(PDU.TRAP);
        long ts = (System.currentTimeMillis() - ApcBaseAgent.start) / 10L;        //CHECKSTYLE IGNORE MagicNumber: uptime in hundredths of a second
        trapPDU.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(ts)));
        trapPDU.add(new VariableBinding(SnmpConstants.snmpTrapOID, trapOID));

        IpAddress ipAddr = getIPAddress();

        logger.debug("SNMP Sender IP Address: " + ipAddr.toString());
        // A scoped PDU has no agent-address field, so the sender address travels as the
        // snmpTrapAddress binding instead.
        trapPDU.add(new VariableBinding(SnmpConstants.snmpTrapAddress, ipAddr));
        trapPDU.add(new VariableBinding(new OID(mtrapArgString), new OctetString(strTrapMessage)));

        System.out.println("Sending V3 Trap to " + trapReceiver.getNMSip() + " on Port " + trapReceiver.getNMSport());
        try {
            session.send(trapPDU, target);
        }
        finally {
        // The restore runs whether or not the send succeeds.
        if (boolNewUserAdded) {
            // removeAllUsers drops every entry under the profile name, including the one just
            // added; the earlier user is then re-added, or with none the profile is left absent as
            // before the call.
            session.getUSM().removeAllUsers(new OctetString(trapReceiver.getProfile()));
            if (userTemp != null) {
                session.getUSM().addUser(new OctetString(trapReceiver.getProfile()), userTemp);
            }
        }
        }
    }

    /**
     * Prefers the first IPv4 local address and asks for IPv6 only when the IPv4 list is empty.
     * Synchronized so callers racing on the first lookup don't both fill the static cache; once
     * set, the cached address is returned without re-reading interfaces, so a later address change
     * is not seen.
     */
    private static synchronized IpAddress getIPAddress() {
        if (null == ipAddress) {
            logger.debug("Retriving IPv4 Address.");
            Vector<InetAddress> ipAddressList = IPUtils.getLocalhostAddresses(false);
            logger.debug("Found {} IPv4 Address(es)", ipAddressList.size());

            if (ipAddressList.isEmpty()) {

                logger.debug("Retriving IPv6 Address (No IPv4 Address available).");
                ipAddressList = IPUtils.getLocalhostAddresses(true);
                logger.debug("Found {} IPv6 Address(es)", ipAddressList.size());
            }

            if ((null != ipAddressList) && (!ipAddressList.isEmpty())) {
                logger.debug("Using IP Address: " + ipAddressList.firstElement().getHostAddress());
                ipAddress = new IpAddress(ipAddressList.firstElement());
            }
        }

        logger.debug("SNMP Sender IP Address: " + ipAddress.toString());
        return ipAddress;
    }
}
