/*
 * Holds the mapping of one host address to a setup name and an NMC address, with an optional
 * outlet group number and two VSAN flags. The three-argument constructor leaves the outlet group
 * null, so readers must treat null as no group; the four-argument form takes it directly. The VSAN
 * flags start false, and their setters can only turn them on, with no way here to clear them.
 */
package com.meldevo.m11.components.webserver.model;

public class MappedHost
{
	private String hostIPAddress;
	private String setupName;
	private String NMCIPAddress;
	/**
	 * Boxed Integer so that null can mark an unassigned outlet group.
	 */
	private Integer outletGroupNumber;
	private boolean vsanHost;
	private boolean vsanWitnessHost;

	public MappedHost(String VMIPAddress, String SetupName, String NMCIPAddress)
	{
		this.hostIPAddress = VMIPAddress;
		this.setupName = SetupName;
		this.NMCIPAddress = NMCIPAddress;
		this.outletGroupNumber = null;
	}

	public MappedHost(String VMIPAddress, String SetupName, String NMCIPAddress, Integer outletGroupNumber)
	{
		this.hostIPAddress = VMIPAddress;
		this.setupName = SetupName;
		this.NMCIPAddress = NMCIPAddress;
		this.outletGroupNumber = outletGroupNumber;
	}

	public Integer getOutletGroupNumber()
	{
		return outletGroupNumber;
	}
	
	public void setOutletGroupNumber(Integer outletGroupNumber)
	{
		this.outletGroupNumber = outletGroupNumber;
	}
	
	public String getHostIPAddress()
	{
		return hostIPAddress;
	}
	
	public void setHostIPAddress(String VMIPAddress)
	{
		this.hostIPAddress = VMIPAddress;
	}

	public String getSetupName()
	{
		return setupName;
	}

	public void setSetupName(String SetupName)
	{
		this.setupName = SetupName;
	}

	public String getNMCIPAddress()
	{
		return NMCIPAddress;
	}

	public void setNMCIPAddress(String NMCIPAddress)
	{
		this.NMCIPAddress = NMCIPAddress;
	}

	public boolean isVsanHost()
	{
		return vsanHost;
	}

	public void setVsanHost()
	{
		this.vsanHost = true;
	}

	public boolean isVsanWitnessHost()
	{
		return vsanWitnessHost;
	}

	public void setVsanWitnessHost()
	{
		this.vsanWitnessHost = true;
	}
}
