/*
 * Sends an SNMP trap to each enabled receiver in a list, choosing an SNMPv1 or SNMPv3 sender per
 * receiver and catching errors per receiver so one failure does not stop the rest. Both senders
 * build a PDU with the same payload: uptime in hundredths of a second since ApcBaseAgent.start,
 * the trap OID, and the message text. The local address comes from configuration, or from the
 * local host if the configured value cannot be converted. Traps go out on the agent's shared Snmp
 * session. The v3 sender puts the receiver's credentials into that session's USM user table for
 * the send and restores the previous entry afterwards.
 */
package com.meldevo.pcns.snmp.utils;

import org.apache.commons.configuration2.ex.ConversionException;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.security.UsmUserTable;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

/**
 * The <code>ApcTrapGenerator</code> class allows sending SNMP traps to
 * configured clients.
 */
public abstract class ApcTrapGenerator {
	private static final Logger logger = LogManager.getLogger(ApcTrapGenerator.class);
	/**
	 * OID of the variable binding that carries the message text in both v1 and v3 traps.
	 */
	private static final String mtrapArgString = ".1.3.6.1.4.1.318.2.3.3";

	long start = System.currentTimeMillis();

	/**
	 * Returns true only if no exception was raised for any enabled receiver. Disabled receivers
	 * are skipped, and so are v3 receivers whose user access type is DISABLED; neither changes the
	 * result.
	 */
	public static boolean sendSnmpTraps(OID oid, String msg, Vector<ApcSNMPTrapNMS> NMSs, ApcBaseAgent agent,
			ConfigurationManager aConfigurationManager) {
		boolean result = true;

		try {
			logger.debug("sendSnmpTraps:" + msg); //$NON-NLS-1$

			// A null or empty list returns false even though no send failed.
			if (NMSs == null || NMSs.isEmpty()) {
				logger.debug("No SNMP Trap reveicers configured"); //$NON-NLS-1$
				return false;
			}
			// A null message becomes an empty string so the message OctetString can still be
			// built.
			if (msg == null) {
				msg = ""; //$NON-NLS-1$
			}
			Iterator<ApcSNMPTrapNMS> iterator = NMSs.iterator();
			ApcSNMPTrapNMS nms;
			while (iterator.hasNext()) {
				nms = iterator.next();
				// This call is outside the inner try, so a null element ends the whole loop
				// through the outer catch.
				if (nms.isEnabled()) {
					logger.debug("send trap to:" + nms.getProfile()); //$NON-NLS-1$
					try {
						// Every type other than V1 is handled as SNMPv3.
						if (nms.type.equals(ApcSNMPTrapNMS.SNMPType.V1)) {
							sendSnmpV1Trap(oid, msg, nms, agent, aConfigurationManager);
						} else if (nms.getV3User().getAccessType() != ApcSNMPv1User.AccessType.DISABLED) {
							sendSnmpV3Trap(oid, msg, nms, agent, aConfigurationManager);
						}
					} catch (MessageException e) {
						// Only this error status also logs the JRE location; every
						// MessageException marks the overall result as failed and moves on to the
						// next receiver.
						if (e.getSnmp4jErrorStatus() == 1405) {
							logger.error("Error sending SNMPv3 trap to " + nms.getNMSip() //$NON-NLS-1$
									+ " due to encryption errors. If using long encryption keys, this may require installing the Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy.  Currently using JRE:" //$NON-NLS-1$
									+ System.getProperty("java.home")); //$NON-NLS-1$
						} else {
							logger.error("Error sending trap to " + nms.getNMSip() + " due to " //$NON-NLS-1$ //$NON-NLS-2$
									+ e.getLocalizedMessage());
						}
						result = false;
					} catch (Exception e) {
						logger.error("Error sending trap:" + e.getLocalizedMessage()); //$NON-NLS-1$
						result = false;
					}
				}
			}

		} catch (Exception e) {
			result = false;
			logger.error("Error in Sending Trap"); //$NON-NLS-1$
			logger.error("Exception Message = " + e.getMessage()); //$NON-NLS-1$
		}
		return result;

	}

	/**
	 * Builds and sends a v1 trap; exceptions go to the caller, which logs them per receiver.
	 */
	public static void sendSnmpV1Trap(OID oid, String msg, ApcSNMPTrapNMS nms, ApcBaseAgent agent,
			ConfigurationManager aConfigurationManager) throws IOException {
		logger.debug("sendSnmpV1Trap:" + msg); //$NON-NLS-1$

		// Create Target
		CommunityTarget comtarget = new CommunityTarget();
		// The receiver's profile is used as the community string.
		comtarget.setCommunity(new OctetString(nms.getProfile()));
		comtarget.setVersion(SnmpConstants.version1);
		comtarget.setAddress(new UdpAddress(nms.getNMSip() + "/" + nms.getNMSport())); //$NON-NLS-1$
		comtarget.setRetries(2);
		comtarget.setTimeout(5 * 1000);

		PDUv1 pdu = new PDUv1();
		pdu.setType(PDU.V1TRAP);
		pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
		pdu.setEnterprise(ApcSNMPData.apcOID);
		// The specific trap number is the last sub-identifier of the trap OID, so an OID ending in
		// .5 gives specific trap 5.
		pdu.setSpecificTrap(oid.last());

		IpAddress pcns = null;
		try {
			// Only a ConversionException falls back to the local host address; any other exception
			// from configuration or address parsing propagates.
			String pcnsIP = aConfigurationManager.getString("Networking", "localHostAddress"); //$NON-NLS-1$ //$NON-NLS-2$
			pcns = new IpAddress(pcnsIP);
		} catch (ConversionException e) {
			pcns = new IpAddress(InetAddress.getLocalHost().getHostAddress());
		}
		pdu.setAgentAddress(pcns);

		// Milliseconds are divided by 10 to get TimeTicks units: for example, 12,340 ms since
		// start gives 1234.
		long sysUpTime = ((System.currentTimeMillis() - ApcBaseAgent.start) / 10);
		pdu.setTimestamp(sysUpTime);
		pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(sysUpTime)));
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, oid));
		pdu.add(new VariableBinding(new OID(mtrapArgString), new OctetString(msg)));

		Snmp snmp = agent.getSession();
		logger.debug("Sending V1 Trap to " + nms.getNMSip() + " on Port " + nms.getNMSport()); //$NON-NLS-1$ //$NON-NLS-2$
		snmp.send(pdu, comtarget);
	}

	/**
	 * Builds and sends a v3 trap, temporarily changing the shared session's USM table so the
	 * receiver's credentials are used.
	 */
	public static void sendSnmpV3Trap(OID oid, String msg, ApcSNMPTrapNMS nms, ApcBaseAgent agent,
			ConfigurationManager aConfigurationManager) throws IOException {
		logger.debug("sendSnmpV3Trap:" + msg); //$NON-NLS-1$
		logger.debug("sendSnmpV3Trap  EngineID" + agent.getEngineID()); //$NON-NLS-1$

		// Create Target Address object
		Address targetAddress = GenericAddress.parse("udp:" + nms.getNMSip() + "/" + nms.getNMSport()); //$NON-NLS-1$ //$NON-NLS-2$
		Snmp snmp = agent.getSession();
		UsmUserTable table = snmp.getUSM().getUserTable();
		// The existing entry for this user name is kept so it can be put back after the send.
		UsmUserEntry currentUserEntry = table.getUser(new OctetString(nms.getProfile()));
		UsmUser currentUser = null;
		if (currentUserEntry != null) {
			currentUser = currentUserEntry.getUsmUser();
		}

		OctetString profile = new OctetString(nms.getProfile());
		OctetString authPass = null;
		if (nms.getV3User().getAuthPass() != null) {
			authPass = new OctetString(nms.getV3User().getAuthPass());
		}
		OctetString privPass = null;
		if (nms.getV3User().getPrivPass() != null) {
			privPass = new OctetString(nms.getV3User().getPrivPass());
		}

		UsmUser newUser = new UsmUser(profile, nms.getV3User().getAuthOID(), authPass, nms.getV3User().getPrivOID(),
				privPass);
		boolean tmpUser = false;
		// The table changes only if the new credentials differ from the existing ones. If there is
		// no existing user, equals(null) is false, so the user is added and later removed.
		if (!newUser.equals(currentUser)) {
			snmp.getUSM().addUser(new OctetString(nms.getProfile()), newUser);
			tmpUser = true;
		}

		UserTarget target = new UserTarget();
		target.setAddress(targetAddress);
		target.setRetries(1);
		target.setTimeout(11500);
		target.setVersion(SnmpConstants.version3);

		// Authentication plus privacy gives AUTH_PRIV and authentication alone gives AUTH_NOPRIV.
		// A privacy OID without an authentication OID falls through to NOAUTH_NOPRIV.
		if (nms.getV3User().getAuthOID() != null && nms.getV3User().getPrivOID() != null) {
			target.setSecurityLevel(SecurityLevel.AUTH_PRIV);
		} else if (nms.getV3User().getAuthOID() != null) {
			target.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
		} else {
			target.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
		}
		// The security name must match the USM user name registered above so the send finds those
		// credentials.
		target.setSecurityName(new OctetString(nms.getProfile()));

		ScopedPDU pdu = new ScopedPDU();
		pdu.setType(PDU.TRAP);

		long sysUpTime = ((System.currentTimeMillis() - ApcBaseAgent.start) / 10);
		pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(sysUpTime)));
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, oid));
		IpAddress pcns = null;
		try {
			String pcnsIP = aConfigurationManager.getString("Networking", "localHostAddress"); //$NON-NLS-1$ //$NON-NLS-2$
			pcns = new IpAddress(pcnsIP);
		} catch (ConversionException e) {
			pcns = new IpAddress(InetAddress.getLocalHost().getHostAddress());
		}
		// A v3 PDU has no agent-address field, so the local address is sent as the snmpTrapAddress
		// binding.
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapAddress, pcns));
		pdu.add(new VariableBinding(new OID(mtrapArgString), new OctetString(msg)));

		System.out.println("Sending V3 Trap to " + nms.getNMSip() + " on Port " + nms.getNMSport());//$NON-NLS-1$ //$NON-NLS-2$
		try {
		snmp.send(pdu, target);
		} finally {

		// Restores the user table: the temporary user is removed, and the earlier user is re-added
		// if there was one. This also runs if send throws.
		if (tmpUser) {
			// Removes every entry under this name before re-adding the saved user, if there was
			// one.
			snmp.getUSM().removeAllUsers(new OctetString(nms.getProfile()));
			if (currentUser != null) {
				snmp.getUSM().addUser(new OctetString(nms.getProfile()), currentUser);
			}
		}
		}
	}
}
