/*
 * Authentication failure event that also carries the USM security name and the status information
 * of the failed message, besides the fields the SNMP4J base event holds.
 */
package com.meldevo.m11.components.SNMPAgent.Util;

import org.snmp4j.TransportMapping;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.event.AuthenticationFailureEvent;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OctetString;
import org.snmp4j.transport.TransportListener;

public class ExtendedAuthenticationFailureEvent extends AuthenticationFailureEvent
{

	private OctetString securityName;
	private StatusInformation statusInfo;

	
	public ExtendedAuthenticationFailureEvent(TransportListener source,
			Address peerAddress, OctetString securityName,
			TransportMapping srcTransport, int version, StatusInformation statusInfo,
			BERInputStream transportMessage) {
		
		super(source, peerAddress, srcTransport, version, transportMessage);
		this.securityName = securityName;
		this.statusInfo = statusInfo;
	}
	
	public String getSecurityName()
	{
		// Converts the name with OctetString.toString; a null securityName throws
		// NullPointerException here.
		return securityName.toString();
	}

	public StatusInformation getStatusInfo()
	{
		return statusInfo;
	}
}
