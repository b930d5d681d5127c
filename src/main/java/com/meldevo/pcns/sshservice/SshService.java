package com.meldevo.pcns.sshservice;

/**
 * Utility class to provide SSH services to client operations
 */
public class SshService{

	/**
	 * Creates a new ssh session for the client code
	 * @return session class
	 */
	public SshSession getSshSession() {
		// A new session on every call; sessions are never shared.
		return new SshSessionImpl();
	}
	
}
