/*
 * Serializable holder for the settings used to reach a cluster and its hosts: cluster address,
 * usernames and passwords, an SSH key path and passphrase, and an SSH keep-alive interval. The
 * five-argument constructor fills the cluster address, both passwords and the key data, and sets
 * the interval to 5. The no-argument constructor leaves every field null. Both usernames stay null
 * until their setters are called.
 */
package com.meldevo.m11.components.webserver.util.virtualization.nutanix;

import java.io.Serializable;

public class NutanixDetails implements Serializable {
	
	private static final long serialVersionUID = 2729593230858883487L;
	
	private String clusterIp;
	private String clusterUsername;
	private String clusterPassword;
	private String sshKeyPath;
	private String sshKeyPassphrase;
	
	private String hostUsername;
	private String hostPassword;
	
	/**
	 * Boxed, so it stays null after the no-argument constructor, and getSshKeepAliveInterval then
	 * returns null.
	 */
	private Integer keepAlivePeriod;
	
	public static final String AHV_DEFAULT_USERNAME = "root";
	public static final String CLUSTER_DEFAULT_USERNAME = "nutanix";
	
	private static final int KEEP_ALIVE_INTERVAL = 5;


	public NutanixDetails(String clusterIp, String clusterPassword, String hostPassword, String sshKeyPath, String sshKeyPassphrase) {
		
		this.clusterIp = clusterIp;
		this.clusterPassword = clusterPassword;
		this.hostPassword = hostPassword;
		this.sshKeyPath = sshKeyPath;
		this.sshKeyPassphrase = sshKeyPassphrase;
		
		// Goes through the setter so the non-negative check applies here too; 5 passes it.
		setSshKeepAliveInterval(KEEP_ALIVE_INTERVAL);
	}
	
	public NutanixDetails() {
	}

	public String getClusterIp() {
		return clusterIp;
	}
	public void setClusterIp(String clusterIp) {
		this.clusterIp = clusterIp;
	}
	public String getClusterUsername() {
		return clusterUsername;
	}
	public void setClusterUsername(String clusterUsername) {
		this.clusterUsername = clusterUsername;
	}
	public String getHostUsername() {
		return hostUsername;
	}
	public void setHostUsername(String hostUsername) {
		this.hostUsername = hostUsername;
	}
	public String getClusterPassword() {
		return clusterPassword;
	}
	public void setClusterPassword(String clusterPassword) {
		this.clusterPassword = clusterPassword;
	}
	public String getHostPassword() {
		return hostPassword;
	}
	public void setHostPassword(String hostPassword) {
		this.hostPassword = hostPassword;
	}
	public String getSshKeyPath() {
		return sshKeyPath;
	}
	public void setSshKeyPath(String sshKeyPath) {
		this.sshKeyPath = sshKeyPath;
	}
	public String getSshKeyPassphrase() {
		return sshKeyPassphrase;
	}


	public void setSshKeyPassphrase(String sshKeyPassphrase) {
		this.sshKeyPassphrase = sshKeyPassphrase;
	}

	public Integer getSshKeepAliveInterval() {
		return keepAlivePeriod;
	}
	
	/**
	 * Zero is accepted and only negative values throw; for example, -1 raises
	 * IllegalArgumentException and leaves the previous value in place.
	 */
	public void setSshKeepAliveInterval(int interval) {
		if (interval < 0) {
			throw new IllegalArgumentException("Interval can not have a negative value");
		}
		
		this.keepAlivePeriod = interval;
	}

}
