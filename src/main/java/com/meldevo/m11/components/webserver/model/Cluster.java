package com.meldevo.m11.components.webserver.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosts and VMs of one cluster of a datacenter, grouped by cluster name.
 */
public class Cluster
{
	private String name;
	private List<Host> hostList;
	private List<VM> vMList;

	/**
	 * Both lists start empty and are never null, so callers can iterate them without a null check.
	 */
	public Cluster(String name)
	{
		this.hostList = new ArrayList<Host>();
		this.vMList = new ArrayList<VM>();
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public List<Host> getHostList()
	{
		// Returns the live list, so changes made through it show in this cluster and in isEmpty.
		return this.hostList;
	}

	public List<VM> getVMList()
	{
		return this.vMList;
	}

	public void addHost(Host host)
	{
		this.hostList.add(host);
	}

	public void addVM(VM vm)
	{
		this.vMList.add(vm);
	}

	public boolean isEmpty()
	{
		// True only when both lists are empty; a cluster with VMs and no hosts is not empty.
		return this.hostList.isEmpty() && this.vMList.isEmpty();
	}
}
