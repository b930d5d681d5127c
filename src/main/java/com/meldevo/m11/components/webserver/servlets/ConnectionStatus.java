/*
 * Connection outcomes with numeric codes: negatives are errors, 0 means invalid credentials, 1
 * means success. No constant uses -3.
 */
package com.meldevo.m11.components.webserver.servlets;

public enum ConnectionStatus {	
	
	CERT_TRUST_NEEDED		(-6),
	OVC_DOWN				(-5),
	NO_OVC_FOUND			(-4),
	COULD_NOT_LOAD_SSH_KEY	(-2),
	NETWORK_ERROR			(-1),

	INVALID_CREDENTIALS		( 0),
	CONNECTION_SUCCESS		( 1);

	private int status;

	ConnectionStatus(Integer status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
