/*
 * Extends the standard SNMP authentication-failure event with the security name and status
 * information of the rejected message. The constructor stores both, and the getters return them,
 * the name converted to a string.
 */
package com.meldevo.pcns.snmp.utils;

import org.snmp4j.TransportMapping;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.event.AuthenticationFailureEvent;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OctetString;
import org.snmp4j.transport.TransportListener;

public class ExtendedAuthenticationFailureEvent extends AuthenticationFailureEvent {

	private OctetString securityName;
	private StatusInformation statusInfo;

	public ExtendedAuthenticationFailureEvent(TransportListener source, Address sourceAddress, OctetString securityName,
			TransportMapping transport, int error, StatusInformation statusInfo, BERInputStream message) {
		super(source, sourceAddress, transport, error, message);
		this.securityName = securityName;
		this.statusInfo = statusInfo;
	}

	public String getSecurityName() {
		// Throws a NullPointerException if the event was built with a null security name.
		return securityName.toString();
	}

	public StatusInformation getStatusInfo() {
		return statusInfo;
	}

}
