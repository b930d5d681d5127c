/*
 * Groups the hosts and VMs of one datacenter, routing each added host or VM either into a named
 * Cluster or into the datacenter's own unclustered list. addHost and addVM look the cluster up by
 * name with findCluster and create and register one on first use, so each cluster name gets one
 * Cluster entry as long as entries are added only through these methods. The getters return the
 * live lists, so changes made by callers alter this model.
 */
package com.meldevo.m11.components.webserver.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Datacenter
{
	private String name;
	private List<Host> hostList;
	private List<VM> vMList;
	private List<Cluster> clusterList;

	public Datacenter(String name)
	{
		this.hostList = new ArrayList<Host>();
		this.vMList = new ArrayList<VM>();
		this.clusterList = new ArrayList<Cluster>();
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public List<Host> getHostList()
	{
		return this.hostList;
	}

	public List<VM> getVMList()
	{
		return this.vMList;
	}

	public List<Cluster> getClusterList()
	{
		return this.clusterList;
	}

	// add host to a cluster only if already existing - otherwise create a new cluster
	public void addHost(Host host)
	{
		// Two hosts reporting cluster "C1" end up in one Cluster holding both; a host with no
		// cluster goes to hostList.
		if(host.getCluster() != null)
		{
			Cluster cl = findCluster(host.getCluster());
			if(cl == null)
			{
				cl = new Cluster(host.getCluster());
				clusterList.add(cl);
			}
			cl.addHost(host);
		}
		else if(host.getCluster()==null)
		{
			hostList.add(host);
		}
	}

	// add vm to a cluster only if already existing - otherwise create a new cluster
	public void addVM(VM vm)
	{
		if (vm.getCluster() != null)
		{
			Cluster cl = findCluster(vm.getCluster());
			if (cl == null)
			{
				cl = new Cluster(vm.getCluster());
				clusterList.add(cl);
			}
			cl.addVM(vm);
		}
		else
		{
			vMList.add(vm);
		}
	}
	
	public Cluster findCluster(String clusterName)
	{
		for(Iterator<Cluster> i = clusterList.iterator(); i.hasNext();)
		{
			Cluster currCluster = i.next();
			String	theClusterName = currCluster.getName();
			// String.equals is case-sensitive, so "c1" and "C1" become separate clusters.
			if (theClusterName.equals( clusterName ))
			{
				return currCluster;
			}
		}
		return null;
	}
	
	/**
	 * Empty only when the unclustered host list is empty and every cluster reports empty; the loop
	 * stops at the first non-empty cluster, and with no clusters the result is just
	 * hostList.isEmpty(). The unclustered VM list is not consulted.
	 */
	public boolean isEmpty()
	{
		boolean empty = hostList.isEmpty();  
		if (empty)
		{
			for (Iterator<Cluster> iterator = clusterList.iterator(); iterator.hasNext();)
			{
				empty = iterator.next().isEmpty();
				if (!empty)
				{
					break;
				}
			}
		}
		return empty;
	}
}
