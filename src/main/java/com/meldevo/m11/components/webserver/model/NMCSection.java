/*
 * Holds one named configuration section for an NMC: its IP address, VM settings and a map of
 * mapped hosts. Construction leaves the host map, VM settings and IP address null until their
 * setters run, so readers must check for null.
 */
package com.meldevo.m11.components.webserver.model;

import java.util.Map;

public class NMCSection
{
	private String ipAddress;
	private VMSettings vmSettings;
	private Map<String, MappedHost> hostList;
	private String sectionName;

	public NMCSection(String sectionName)
	{
		this.sectionName = sectionName;
		this.hostList = null;
		this.vmSettings = null;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public VMSettings getVmSettings()
	{
		return vmSettings;
	}

	public void setVmSettings(VMSettings vmSettings)
	{
		this.vmSettings = vmSettings;
	}

	public Map<String, MappedHost> getHostList()
	{
		return hostList;
	}

	public void setHostList(Map<String, MappedHost> hostList)
	{
		this.hostList = hostList;
	}

	public String getSectionName()
	{
		return sectionName;
	}

	public void setSectionName(String sectionName)
	{
		this.sectionName = sectionName;
	}


}
