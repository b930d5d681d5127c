/*
 * Holds one host's IP address, datacenter name, cluster name and BMC flag behind plain getters and
 * setters. Datacenter.addHost reads the cluster name to decide where the host goes, grouping it
 * under the cluster with that exact name and creating that cluster if it is absent.
 */
package com.meldevo.m11.components.webserver.model;

public class Host
{
	private String IPAddress;
	private String dataCenter;
	private String cluster;
	private boolean bmcEnabled;

	/**
	 * Cluster stays null, so Datacenter.addHost files this host as unclustered.
	 */
	public Host(String IPAddress)
	{
		this.IPAddress = IPAddress;
		this.dataCenter = null;
		this.cluster = null;
		this.bmcEnabled = false;
	}

	/**
	 * A null clusterName gives the same unclustered placement as the one-argument constructor.
	 */
	public Host(String IPAddress, String datacenterName, String clusterName, boolean bmcEnabled)
	{
		this.IPAddress = IPAddress;
		this.dataCenter = datacenterName;
		this.cluster = clusterName;
		this.bmcEnabled = bmcEnabled;
	}
		
	public String getIPAddress()
	{
		return IPAddress;
	}
	
	public void setIPAddress(String IPAddress)
	{
		this.IPAddress = IPAddress;
	}

	public String getDataCenter()
	{
		return dataCenter;
	}

	public void setDataCenter(String dataCenter)
	{
		this.dataCenter = dataCenter;
	}

	public String getCluster()
	{
		return cluster;
	}

	/**
	 * Placement in a Datacenter is read only when addHost runs, so a later change here does not
	 * refile an already added host.
	 */
	public void setCluster(String cluster)
	{
		this.cluster = cluster;
	}

	public boolean getBMCEnabled()
	{
		return bmcEnabled;
	}

	public void setBMCEnabled(boolean value)
	{
		this.bmcEnabled = value;
	}
}
