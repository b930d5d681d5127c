/*
 * Sends SNMP notifications to each enabled receiver in a list, either as SNMPv1 traps with a
 * community or as SNMPv3 notifications with a USM user, through the agent's session. sendSnmpTraps
 * is the entry point: it skips Back-UPS models, makes sure a shared UDP transport is listening,
 * sends to each receiver and turns any failure into a false result. Both senders add the uptime
 * since the agent started, the trap OID, the local IP address and the trap text. The sender IP is
 * looked up once and cached in a static field.
 */
package com.meldevo.m11.components.SNMPAgent.Util;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.application.IPUtils;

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

public abstract class ApcTrapGenerator
{
	private static final Logger logger = LogManager.getLogger(ApcTrapGenerator.class);
	/**
	 * Used as the enterprise OID of every v1 trap.
	 */
	public static final OID apcOID=new OID(".1.3.6.1.4.1.318");
	/**
	 * The trap text is bound as an OctetString under this OID in both v1 and v3 PDUs.
	 */
	private static final String mtrapArgString = ".1.3.6.1.4.1.318.2.3.3";
	/**
	 * Filled on first use by getIPAddress and kept for the life of the class.
	 */
	private static IpAddress ipAddress = null;
	
	private static TransportMapping<?> transport;

	long start = System.currentTimeMillis();
	
	/**
	 * Returns true only if the model is not a Back-UPS, at least one receiver is configured and no
	 * send throws; a disabled receiver, or a v3 user with DISABLED access, is skipped without
	 * making the result false. A failure for one receiver is logged, and the loop goes on with the
	 * rest.
	 */
	public static boolean sendSnmpTraps( OID oidVal, String trapOidText, Vector<ApcSNMPTrapNMS> trapList, ApcBaseAgent theAgent)
	{
		boolean trapSent = true;
		IUPSCapabilities upsCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
		
		// A missing capabilities model counts as not Back-UPS, so traps are still sent.
		if (null != upsCapabilities && upsCapabilities.isBackUPS())
		{
			// Traps are not sent for Back-UPS models, just return false.
			trapSent = false;
		}
		else
		{
			try
			{
        		logger.debug("sendSnmpTraps:" + trapOidText);
    
        		if (trapList != null && !trapList.isEmpty())
        		{
        
        			if (trapOidText == null)
        			{
        				trapOidText = "";
        			}
        			
        			// Create Transport Mapping
        			if (transport == null)
        			{
        				// The shared transport is created on the first call; later calls reuse it
        				// and only restart listening if it has stopped.
        				transport = new DefaultUdpTransportMapping();
        				transport.listen();
        			}
        			else
        			{
        				if (!transport.isListening())
        				{
        					transport.listen();
        				}
        			}
        			
        			for (ApcSNMPTrapNMS nms : trapList)
        			{
        				if (nms.isEnabled())
        				{
        					logger.debug("send trap to Profile:" + nms.getProfile());
        					logger.debug("send trap to IP Address: " + nms.getNMSip());
        					try
        					{
        						// Create V1 TRAP
        						if (nms.type.equals(ApcSNMPTrapNMS.SNMPType.V1))
        						{
        							ApcTrapGenerator.sendSnmpV1Trap(oidVal,trapOidText, nms, theAgent);
        						}
        						else
        						// Create V3 TRAP
        						{
        							// Any receiver type other than V1 takes the v3 path, but only
        							// when its v3 user's access type is not DISABLED.
        							if (nms.getV3User().getAccessType() != ApcSNMPv1User.AccessType.DISABLED)
        							{
        								ApcTrapGenerator.sendSnmpV3Trap(oidVal,trapOidText, nms, theAgent);
        							}
        						}
        					}
        					catch (MessageException e)
        					{
                                logger.debug("Error: " + e);
        						// Status 1405 gets the encryption-specific message; every other
        						// MessageException is logged with its own message.
        						if (e.getSnmp4jErrorStatus() == 1405){
        							logger.error("Error sending SNMPv3 trap to "+ nms.getNMSip() +
        									" due to encryption errors. If using long encryption keys, this may require " +
        									"installing the Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy.  " +
        									"Currently using JRE:" + System.getProperty("java.home"));
        						}
        						else{
        							logger.error("Error sending trap to " + nms.getNMSip() + " due to " + e.getLocalizedMessage() );
        						}
        						trapSent=false;
        					}
        					catch (Exception e)
        					{
    							// Any other failure for this receiver, such as an IOException from
    							// a send, is logged and makes the result false without stopping
    							// the loop.
    							logger.debug("Error: " + e);
        						logger.error("Error sending trap:" + e.getLocalizedMessage() );
        						trapSent = false; 
        					}
        				}
        			}
        		}
        		else
        		{
        			logger.debug("No SNMP Trap reveicers configured");
        			trapSent = false;
        		}    			
			}
			catch (Exception ex)
			{
				trapSent = false;
				logger.error("Error in Sending Trap");
				logger.error("Exception Message = "+ex.getMessage());
			}
		}
		
		return trapSent;
	}

	/**
	 * Sends an enterprise-specific v1 trap. The community is the receiver's profile, the specific
	 * trap number is the last sub-identifier of oidVal, and the target allows 2 retries with a 5 s
	 * timeout.
	 */
	public static void sendSnmpV1Trap(OID oidVal, String trapOidText, ApcSNMPTrapNMS nms, ApcBaseAgent theAgent) throws IOException
	{
		logger.debug("sendSnmpV1Trap:" + trapOidText);

		// Create Target
		logger.debug("Create CommunityTarget Target.");
		CommunityTarget target = new CommunityTarget();
		target.setCommunity(new OctetString(nms.getProfile()));
		target.setVersion(SnmpConstants.version1);
		target.setAddress(new UdpAddress(nms.getNMSip() + "/" + nms.getNMSport()));
		target.setRetries(2);
		target.setTimeout(5000);

		logger.debug("Create PDU for V1.");
		// Create PDU for V1
		PDUv1 pdu = new PDUv1();
		pdu.setType(PDU.V1TRAP);
		pdu.setEnterprise(apcOID);
		pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
		pdu.setSpecificTrap(oidVal.last());

		// Adding the IP address of the SNMP sender.
		IpAddress ipAddress = getIPAddress();
		logger.debug("SNMP Sender IP Address: " + ipAddress.toString());
		logger.debug("PDU Set Agent Sender IP Address");
		pdu.setAgentAddress(ipAddress);
		
		// Elapsed milliseconds since ApcBaseAgent.start divided by 10 give TimeTicks in hundredths
		// of a second; for example, 12,345 ms gives 1234.
		long trapTime = (System.currentTimeMillis() - ApcBaseAgent.start) / 10;

		pdu.setTimestamp(trapTime);
		pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(trapTime)));
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, oidVal));
		pdu.add(new VariableBinding(new OID(mtrapArgString), new OctetString(trapOidText)));

		logger.debug("Get SNMP Session.");
		Snmp session = theAgent.getSession();

		logger.debug("Sending V1 Trap to " + nms.getNMSip() + " on Port " + nms.getNMSport());
		// Trap is SENT HERE...
		session.send(pdu, target);
		logger.debug("V1 Trap Successfully sent.");
	}

	/**
	 * Builds a temporary USM user from the receiver's profile and v3 settings, and installs it
	 * only if it differs from the entry already under that name. It then sends the notification
	 * and puts the earlier entry back.
	 */
	public static void sendSnmpV3Trap(OID oidVal, String trapOidText, ApcSNMPTrapNMS nms, ApcBaseAgent theAgent) throws IOException
	{
		logger.debug("sendSnmpV3Trap:" + trapOidText);
		logger.debug("sendSnmpV3Trap  EngineID" + theAgent.getEngineID());

		Address targetAddress = GenericAddress.parse("udp:" + nms.getNMSip() + "/" + nms.getNMSport());
		
		// Add User to Session
		Snmp session = theAgent. getSession();
		
		UsmUserEntry currentEntry = session.getUSM().getUserTable().getUser(new OctetString(nms.getProfile()));
		UsmUser currentUser = null;
		// currentUser stays null when no entry exists under this name; the new user then differs
		// from it and is added.
		if(currentEntry!=null)
			currentUser = currentEntry.getUsmUser();
		
		OctetString authPassString = null;
		OctetString privPassString = null;
		
		// A null passphrase is passed to UsmUser as null rather than as an empty OctetString.
		if(nms.getV3User().getAuthPass() != null)
			authPassString = new OctetString(nms.getV3User().getAuthPass());
		
		if(nms.getV3User().getPrivPass() != null)
			privPassString = new OctetString(nms.getV3User().getPrivPass());
		
		UsmUser trapUser = new UsmUser(
				new OctetString(nms.getProfile()),
				nms.getV3User().getAuthOID(),
				authPassString,
				nms.getV3User().getPrivOID(),
				privPassString);
		
		// Records whether this call changed the USM table, so that the finally block restores it
		// only in that case.
		boolean userAdded=false;
		if(!trapUser.equals(currentUser)){
			session.getUSM().addUser(new OctetString(nms.getProfile()), trapUser);
			userAdded=true;
		}
		
		
		// Create Target
		UserTarget target = new UserTarget();
		target.setAddress(targetAddress);
		target.setRetries(1);
		target.setTimeout(11500);
		target.setVersion(SnmpConstants.version3);
		
		// The security level follows which OIDs are set: both give AUTH_PRIV, auth alone gives
		// AUTH_NOPRIV, and no auth gives NOAUTH_NOPRIV even when a privacy OID is set.
		if(nms.getV3User().getAuthOID()!=null && nms.getV3User().getPrivOID()!=null){
			target.setSecurityLevel(SecurityLevel.AUTH_PRIV);
		}else if(nms.getV3User().getAuthOID()!=null){
			target.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
		}else{
			target.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
		}
		
		target.setSecurityName(new OctetString(nms.getProfile()));
		
		ScopedPDU pdu = new ScopedPDU();
		pdu.setType(ScopedPDU.NOTIFICATION);
		
		long trapTime = (System.currentTimeMillis() - ApcBaseAgent.start) / 10;
		pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(trapTime)));
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, oidVal));
		
		// Adding the IP address of the SNMP sender.
		IpAddress ipAddress = getIPAddress();
		logger.debug("SNMP Sender IP Address: " + ipAddress.toString());
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapAddress, ipAddress));
		
		pdu.add(new VariableBinding(new OID(mtrapArgString), new OctetString(trapOidText)));

		System.out.println("Sending V3 Trap to " + nms.getNMSip() + " on Port " + nms.getNMSport());
		try {
		session.send(pdu, target);
		} finally {
		
		
		// Puts the USM table back the way it was: the temporary user is removed and any earlier
		// user is restored. This also runs if send throws.
		if(userAdded){
			// Removes every entry under this name, not only the temporary one, before adding back
			// the earlier user if there was one.
			session.getUSM().removeAllUsers(new OctetString(nms.getProfile()));
			if(currentUser!=null){
				session.getUSM().addUser(new OctetString(nms.getProfile()), currentUser);			}
		}
		}
	}

	/**
	 * Tries IPv4 addresses first, falls back to IPv6 only if none is found, and keeps the first
	 * address. It is synchronized so that concurrent senders fill the cache once, and the cached
	 * value is never refreshed afterwards.
	 */
	private static synchronized IpAddress getIPAddress(){
		
		if(ipAddress == null){
			logger.debug("Retriving IPv4 Address.");
			Vector<InetAddress> addresses = IPUtils.getLocalhostAddresses(false);
			logger.debug("Found {} IPv4 Address(es)", addresses.size());
			if(addresses.isEmpty()){
				logger.debug("Retriving IPv6 Address (No IPv4 Address available).");
				addresses = IPUtils.getLocalhostAddresses(true);
				logger.debug("Found {} IPv6 Address(es)", addresses.size());
			}
			
			if(addresses != null && !addresses.isEmpty()){
				logger.debug("Using IP Address: " + addresses.firstElement().getHostAddress());
				ipAddress = new IpAddress(addresses.firstElement());
			}
		}
		logger.debug("SNMP Sender IP Address: " + ipAddress.toString());
		return ipAddress; 
	}
}
