/* Stand-in for a remote-monitoring server's client library, which is not here: only the members
 * the rms component calls. Each call goes to the server that the setting com.apc.rms.api.server
 * names (e.g. http://127.0.0.1:PORT); with none set, or when the server refuses, the call fails. */
package com.apc.rms.ejb.exception;

public class EmptyEmailAddressException extends RMSFaultException {
	public EmptyEmailAddressException(String fault) { super(fault); }
}
