/*
 * Describes one NMC by IP address, host name, FQDN and its outlet groups. The outlet group vector
 * is null after the one-argument constructor and may also be empty; hasOutletGroups treats both
 * cases as having none.
 */
package com.meldevo.m11.components.webserver.model;

import com.meldevo.m11.components.stdpowersource.OutletGroup;

import java.util.Vector;

public class NMC
{
	private String IPAddress;
	private String hostName;
	private String fqdn;
	private Vector<OutletGroup> outletGroups;

	public NMC(String IPAddress)
	{
		this.IPAddress = IPAddress;
		this.outletGroups = null;
	}

	public NMC(String IPAddress, Vector<OutletGroup> outletGroups)
	{
		this.IPAddress = IPAddress;
		this.outletGroups = outletGroups;
	}

	public String getIPAddress()
	{
		return IPAddress;
	}
	
	public void setIPAddress(String IPAddress)
	{
		this.IPAddress = IPAddress;
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	public String getFqdn()
	{
		return fqdn;
	}

	public void setFqdn(String fqdn)
	{
		this.fqdn = fqdn;
	}

	public Vector<OutletGroup> getOutletGroups()
	{
		return outletGroups;
	}

	public void setOutletGroups(Vector<OutletGroup> outletGroups)
	{
		this.outletGroups = outletGroups;
	}

	public boolean hasOutletGroups()
	{
		return ((outletGroups!=null) && (!outletGroups.isEmpty()));
	}

	/**
	 * Picks the group with the lowest group number by a linear scan; only a strictly smaller
	 * number replaces the current pick, so ties keep the first seen, e.g. groups numbered 3, 1, 1
	 * return the first group 1. Returns null when there are no groups.
	 */
	public OutletGroup getDefaultOutletGroup()
	{
		OutletGroup defaultOutletGroup = null;
		if (hasOutletGroups())
		{
			for (OutletGroup currentOutletGroup : outletGroups)
			{
				if (defaultOutletGroup == null)
				{
					defaultOutletGroup = currentOutletGroup;
				}
				else
				{
					if (defaultOutletGroup.getGroupNumber() > currentOutletGroup.getGroupNumber())
					{
						defaultOutletGroup = currentOutletGroup;
					}
				}
			}
		}
		return defaultOutletGroup;
	}
}
