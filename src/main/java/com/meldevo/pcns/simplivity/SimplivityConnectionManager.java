package com.meldevo.pcns.simplivity;

import com.meldevo.pcns.sshservice.SshService;
import com.meldevo.pcns.sshservice.SshSession;

import java.io.IOException;

import lombok.NonNull;

/**
 * In the future, when other type of connections such as SNMP are necessary,  this 
 * class will contain the factory methods to create the type of connection needed
 */
public class SimplivityConnectionManager {
	/**
	 * The session source; each createConnection call takes a new session from it.
	 */
	private SshService sshService;
	
	/**
	 * Constructor
	 */
	public SimplivityConnectionManager(@NonNull SshService sshService) {
		this.sshService = sshService;
	}

	/**
	 * Create a connection to the hypervisor  
	 * 
	 * @param clusterInfo contains the credentials to communicate with the hypervisor host
	 * @return a connection to the hypervisor that can then be used by the method calls in 
	 * SimplivitySshConnection, the implementor.
	 * @throws IOException
	 */
	public SimplivityConnection createConnection(@NonNull SimplivityDetails clusterInfo) throws IOException {
		// The timeout in the config comes from the details in milliseconds, so details left at the
		// default timeout of 0 produce a config timeout of 0.
		SshSession.SshConnectionConfig config = clusterInfo.toSshConnectionConfig();
		SshSession sshSession = sshService.getSshSession();
		sshSession.setConnectionConfig(config);
		// The session is configured but not connected here; connecting is left to
		// SimplivitySshConnection or its caller.
		return new SimplivitySshConnection(sshSession);
	}
}
