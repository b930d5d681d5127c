/*
 * Renders the virtualization inventory (datacenters, clusters and hosts) as a nested HTML list of
 * list items and anchors. Each node is marked as mapped or disabled, based on a list of mapped
 * host IP addresses that subclasses supply through refreshMappedHosts and setMappedHostList. The
 * constructor only reads the platform flags; initialize() must run before any method that walks
 * hostList, because that list stays null until then. displayHostTree groups hosts into datacenters
 * or clusters, and displayHosts and displayClusters return whether every node they rendered is
 * mapped, which the caller uses to choose its own node type.
 */
package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.HTMLButton;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.list.ListItem;
import com.meldevo.m11.components.webserver.html.list.UnOrderedList;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.model.Cluster;
import com.meldevo.m11.components.webserver.model.Datacenter;
import com.meldevo.m11.components.webserver.model.Host;
import com.meldevo.pcns.ServiceManager;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class InventoryTreeHelper {
	private static final Logger logger = LogManager.getLogger(InventoryTreeHelper.class);

	public static final String CLASS_HIDDEN = "hidden";
	public static final String PARAM_RESET = "reset";
	
	/**
	 * Attribute names written onto list items: "rel" carries the node type chosen below and "lnk"
	 * carries a host's IP address.
	 */
	protected static final String ATTR_REL = "rel";
	protected static final String ATTR_LNK = "lnk";
	protected static final String ATTR_GRPNMR = "outletgroupnumber";
	// Default host types
	protected static final String REF_PCNSHOST = "pcnshost";
	/**
	 * Node types for hosts that are not mapped; the combined type is used when one host is both
	 * the PCNS and the vCSA host.
	 */
	protected static final String REF_VCSAHOST = "vcsahost";
	protected static final String REF_VCSAPCNSHOST = "vcsapcnshost";
	protected static final String REF_HOST = "host";
	protected static final String REF_HOST_PCNS = "host pcns";
	protected static final String REF_HOST_VCSA = "host vcsa";
	protected static final String REF_HOST_PCNS_VCSA = "host pcns vcsa";
	// Default cluster/datacenter types
	private static final String REF_CLUSTER = "cluster";
	private static final String REF_DATACENTER = "datacenter";
	// Disabled host types
	private static final String REF_HOST_DISABLED = "host-disabled";
	private static final String REF_PCNSHOST_DISABLED = "pcnshost-disabled";
	private static final String REF_VCSAHOST_DISABLED = "vcsahost-disabled";
	private static final String REF_VCSAPCNSHOST_DISABLED = "vcsapcnshost-disabled";
	// Disabled cluster/datacenter types
	private static final String REF_CLUSTER_DISABLED = "cluster-disabled";
	private static final String REF_DATACENTER_DISABLED = "datacenter-disabled";
	// Mapped types
	private static final String REF_HOST_MAPPED = "host mapped";
	private static final String REF_DATACENTER_MAPPED = "datacenter mapped";
	private static final String REF_CLUSTER_MAPPED = "cluster mapped";
	private static final String REF_HOST_PCNS_MAPPED = "host pcns mapped";
	private static final String REF_HOST_VCSA_MAPPED = "host vcsa mapped";
	private static final String REF_HOST_PCNS_VCSA_MAPPED = "host pcns vcsa mapped";

	/**
	 * Platform flags are read once in the constructor and never change afterwards.
	 */
	private boolean isHyperV;
	private boolean isNutanixAHV;
	private boolean isESXi;
	private boolean isNutanixESXi;
	@Getter @Setter	private boolean vxRail;
	/**
	 * Filled only on ESXi with a non-null host list; otherwise they stay null and isPCNSHost and
	 * isVCSAHost return false for every address.
	 */
	private String PCNSHost = null;
	private String VCSAHost = null;
	/**
	 * Null until initialize() runs, and also null if the chosen utility returns null;
	 * displayHostTree then renders an empty list.
	 */
	private List<Host> hostList = null;
	/**
	 * Starts empty, so every host counts as unmapped until a subclass calls setMappedHostList.
	 */
	private List<String> mappedHostList = new ArrayList<>();
	/**
	 * Filled by subclasses; read back through getHostsRemoved and getHostsRemovedAsString.
	 */
	protected List<String> hostsRemoved = new ArrayList<>();
	protected ServiceManager services;

	
	public InventoryTreeHelper(@NonNull final ServiceManager sm) {
		services = sm;
		// Determine what type of virtualization is in use
		isHyperV = services.getVirtualConfigurationManager().isHyperV();
		isNutanixAHV = services.getVirtualConfigurationManager().isNutanixAHV();
		isESXi = services.getVirtualConfigurationManager().isESXi();
		isNutanixESXi = services.getVirtualConfigurationManager().isNutanixESXi();
		vxRail = services.getVirtualConfigurationManager().isVxRail();
	}

	/**
	 * Hyper-V is checked before Nutanix AHV, and every other platform uses the generic host list.
	 * The PCNS and vCSA addresses are looked up only for ESXi.
	 */
	public void initialize() {
		if (isHyperV) {
			hostList = services.getHyperVUtils().getHosts();
		} else if (isNutanixAHV) {
			hostList = services.getHostSystemUtils().getAhvHosts();
		} else {
			hostList = services.getHostSystemUtils().getHosts();
		}
		// Get the PCNS/vCSA host
		if (hostList != null && isESXi) {
			PCNSHost = services.getHostSystemUtils().getPCNSHost();
			VCSAHost = services.getHostSystemUtils().getVCSAHost();
		}
	}

	public boolean isHyperV() {
		return isHyperV;
	}

	public boolean isNutanixAHV() {
		return isNutanixAHV;
	}

	public boolean isNutanixESXi() {
		return isNutanixESXi;
	}

	public String getPCNSHost() {
		return PCNSHost;
	}

	public String getVCSAHost() {
		return VCSAHost;
	}

	public List<Host> getHostList() {
		return hostList;
	}
	
	public List<String> getMappedHostList() {
		return mappedHostList;
	}
	
	/**
	 * Replaces the list reference rather than copying entries; ml must not be null because
	 * toString is called on it for the debug log.
	 */
	protected void setMappedHostList(List<String> ml) {
		mappedHostList = ml;
		logger.debug("setMappedHostList:" + ml.toString());
	}
	
	/**
	 * isBMCEnabledForAnyMappedHosts calls this before reading getMappedHostList, so an
	 * implementation that updates the list through setMappedHostList is picked up there.
	 */
	public abstract void refreshMappedHosts();

	/**
	 * Compares IPs case-insensitively; needs a non-null hostList, so initialize() must have run
	 * and returned hosts.
	 */
	protected boolean isExistingHost(String hostIP) {
		boolean rc = false;
		for (Host host : hostList) {
			if (host.getIPAddress().equalsIgnoreCase(hostIP)) {
				rc = true;
				break;
			}
		}
		return rc;
	}

	/**
	 * equalsIgnoreCase returns false when PCNSHost is null, so no host is treated as the PCNS host
	 * in that case.
	 */
	protected boolean isPCNSHost(String hostIPAddress) {
		return hostIPAddress.equalsIgnoreCase(PCNSHost);
	}

	protected boolean isVCSAHost(String hostIPAddress) {
		return hostIPAddress.equalsIgnoreCase(VCSAHost);
	}
	
	public void addResourceString(Division div, String id, String resource) {
		Span rsrc = new Span(resource);
		rsrc.setId(id);
		div.add(rsrc);
	}
	
	public void displayButton(Container c, String id, String name) {
		HTMLButton button = new HTMLButton();
		c.add(button);

		button.setId(id);
    	button.add(new Text(name));
	}
	
	/**
	 * Builds the inventory tree of datacenters, clusters and hosts into the given container.
	 * @param c container that receives the tree
	 */
	public void displayHostTree(Container c) {
		// Holds the jstree type string, which mirrors the rel attribute set on the same item.
		String method = "";
		Division hosttree = new Division();
		hosttree.setId("inventory");
		hosttree.setCssClass("treelist ui-corner-all");
	
		c.add(hosttree);

		UnOrderedList ul1 = new UnOrderedList();
		hosttree.add(ul1);
		
		if (getHostList() != null) {
			List<Datacenter> datacenters = createDatacenterList();

			boolean isHostsAllMapped = false;
			boolean isClusterAllMapped = false;

			// When no host names a datacenter, the layout depends on the platform. Hyper-V shows
			// standalone hosts and then clusters at top level. Nutanix AHV shows only clustered
			// hosts, so a host with a null cluster is left out. Other platforms show a flat list
			// of all hosts.
			if (datacenters.isEmpty()) {
				if (isHyperV) {
					isHostsAllMapped = displayHosts(ul1, createNonClusterHostList());
					isClusterAllMapped = displayClusters(ul1, createClusterList());
				} else if (isNutanixAHV) {
					isHostsAllMapped = displayClusters(ul1, createClusterList());
				} else {
					isHostsAllMapped = displayHosts(ul1, hostList);					
				}
			} else {
				// Once at least one datacenter exists, hosts whose datacenter is null are not
				// rendered at all.
				for (Datacenter datacenter : datacenters) {
					if (!datacenter.isEmpty()) {
						ListItem datacenterli = new ListItem();
						Anchor datacenterlia = new Anchor();
						datacenterlia.setHypertextReference("#");
						datacenterlia.add(new Text(datacenter.getName()));
						datacenterli.add(datacenterlia);

						UnOrderedList ul2 = new UnOrderedList();
						datacenterli.add(ul2);
						ul1.add(datacenterli);

						isHostsAllMapped = displayHosts(ul2, datacenter.getHostList());
						isClusterAllMapped = displayClusters(ul2, datacenter.getClusterList());
						
						// set HTML element type to disabled if all hosts in datacenter are mapped 
						if ((isHostsAllMapped & isClusterAllMapped)){
							datacenterli.setAttribute(ATTR_REL, REF_DATACENTER_DISABLED);
							datacenterli.setCssClass(REF_DATACENTER_MAPPED);
							method = REF_DATACENTER_DISABLED;
						} else {
							datacenterli.setAttribute(ATTR_REL, REF_DATACENTER);
							datacenterli.setCssClass(REF_DATACENTER);
							method = REF_DATACENTER;
						}
						
						datacenterli.setDataJstree(method);
					}
				}
			}
		}
	}
	
	/**
	 * Starts at true and turns false as soon as any rendered cluster has an unmapped host. Empty
	 * clusters are skipped and do not affect the result, so an empty or all-empty list returns
	 * true.
	 */
	private boolean displayClusters(UnOrderedList ul, List<Cluster> clusters) {
		boolean isClusterAllMapped = true;
		boolean isHostsAllMapped = false;
		String method = "";
		
		for (Cluster cluster : clusters) {
			if (!cluster.isEmpty()) {
				ListItem clusterli = new ListItem();
				Anchor clusterlia = new Anchor();
				clusterlia.setHypertextReference("#");
				clusterlia.add(new Text(cluster.getName()));
				clusterli.add(clusterlia);

				UnOrderedList ul2 = new UnOrderedList();
				clusterli.add(ul2);
				ul.add(clusterli);

				// An empty host list returns true here, so such a cluster would be marked
				// disabled; the isEmpty check above guards this.
				isHostsAllMapped = displayHosts(ul2, cluster.getHostList());	
			
				// set HTML element type to disabled if all hosts in cluster are mapped
				if (isHostsAllMapped){
					clusterli.setAttribute(ATTR_REL, REF_CLUSTER_DISABLED);
					clusterli.setCssClass(REF_CLUSTER_MAPPED);
					method = REF_CLUSTER_DISABLED;
				} else {
					isClusterAllMapped = false;
					clusterli.setAttribute(ATTR_REL, REF_CLUSTER);
					clusterli.setCssClass(REF_CLUSTER);
					method = REF_CLUSTER;
				}
				
				clusterli.setDataJstree(method);
			}
		}	
		return isClusterAllMapped;
	}
	
	/**
	 * Emits one list item per host and returns true only if every host is mapped; an empty list
	 * returns true.
	 */
	private boolean displayHosts(UnOrderedList ul, List<Host> hosts) {
		boolean isHostAllMapped = true;
		String method = "";
		
		for (Host host : hosts) {
			ListItem hostli = new ListItem();
			// The IP address rides on the "lnk" attribute so the client side can identify the host
			// behind a tree node.
			hostli.setAttribute(ATTR_LNK, host.getIPAddress());
			boolean isPCNSHost = isPCNSHost(host.getIPAddress());
			boolean isVCSAHost = isVCSAHost(host.getIPAddress());
			
			// check if host is mapped
			boolean isHostMapped = isHostMapped(host.getIPAddress());
			if(!isHostMapped) {
				isHostAllMapped = false;
			}

			// set HTML element type based on host's PCNS/VCSA host status and if the host is mapped 			
			if (isPCNSHost && isVCSAHost) {
				if (isHostMapped) {
					hostli.setAttribute(ATTR_REL, REF_VCSAPCNSHOST_DISABLED);
					hostli.setCssClass(REF_HOST_PCNS_VCSA_MAPPED);
					method = REF_VCSAPCNSHOST_DISABLED;
				} else {
					hostli.setAttribute(ATTR_REL, REF_VCSAPCNSHOST);
					hostli.setCssClass(REF_HOST_PCNS_VCSA);
					method = REF_VCSAPCNSHOST;
				}
			} else if (isVCSAHost) {
				if (isHostMapped) {
					hostli.setAttribute(ATTR_REL, REF_VCSAHOST_DISABLED);
					hostli.setCssClass(REF_HOST_VCSA_MAPPED);
					method = REF_VCSAHOST_DISABLED;
				} else {
					hostli.setAttribute(ATTR_REL, REF_VCSAHOST);
					hostli.setCssClass(REF_HOST_VCSA);
					method = REF_VCSAHOST;
				}
			} else if (isPCNSHost) {
				if (isHostMapped) {
					hostli.setAttribute(ATTR_REL, REF_PCNSHOST_DISABLED);
					hostli.setCssClass(REF_HOST_PCNS_MAPPED);
					method = REF_PCNSHOST_DISABLED;
				} else {
					hostli.setAttribute(ATTR_REL, REF_PCNSHOST);
					hostli.setCssClass(REF_HOST_PCNS);
					method = REF_PCNSHOST;
				}
			} else {
				if (isHostMapped) {
					hostli.setAttribute(ATTR_REL, REF_HOST_DISABLED);
					hostli.setCssClass(REF_HOST_MAPPED);
					method = REF_HOST_DISABLED;
				} else {
					hostli.setAttribute(ATTR_REL, REF_HOST);
					hostli.setCssClass(REF_HOST);
					method = REF_HOST;
				}
			}
			
			Anchor hostlia = new Anchor();
			hostlia.setHypertextReference("#");
			hostlia.add(new Text(host.getIPAddress()));
			
			// The anchor also gets the combined class so the label can be styled separately from
			// the list item.
			if (isPCNSHost && isVCSAHost) {
				hostlia.setCssClass(REF_VCSAPCNSHOST);
			}
			
			hostli.setDataJstree(method);
			hostli.add(hostlia);
			ul.add(hostli);
		}
		
		return isHostAllMapped;
	}
	
	/**
	 * Linear, case-insensitive scan over the mapped IPs; runs once per rendered host.
	 */
	private boolean isHostMapped(String hostIP) {
		boolean rc = false;
		for (String host : mappedHostList) {
			if(host.equalsIgnoreCase(hostIP)) {
				rc = true;
				break;
			}
		}
		return rc;
	}
	
	/**
	 * Datacenters keep the order in which they first appear. Example: hosts A(dc1), B(null),
	 * C(dc2), D(dc1) give [dc1:{A, D}, dc2:{C}], and B is dropped.
	 */
	private List<Datacenter> createDatacenterList() {
		List<Datacenter> datacenters = new ArrayList<Datacenter>();

		for (Host host : hostList) {
			if (host.getDataCenter() != null) {
				Datacenter datacenter = findDatacenter(datacenters, host.getDataCenter());
				if (datacenter == null) {
					datacenter = new Datacenter(host.getDataCenter());
					datacenters.add(datacenter);
				}
				datacenter.addHost(host);
			}
		}
		return datacenters;
	}
	
	/**
	 * Names are matched case-sensitively, unlike host IPs, so "DC1" and "dc1" become separate
	 * datacenters.
	 */
	private Datacenter findDatacenter(List<Datacenter> datacenters, String datacenterName) {
		for (Datacenter datacenter : datacenters) {
			if (datacenter.getName().equals(datacenterName)) {
				return datacenter;
			}
		}
		return null;
	}
	
	/**
	 * Same grouping as createDatacenterList, keyed on the cluster name, with hosts that have no
	 * cluster skipped.
	 */
	private List<Cluster> createClusterList() {
		List<Cluster> clusters = new ArrayList<Cluster>();

		for (Host host : hostList) {
			if (host.getCluster() != null) {
				Cluster cluster = findCluster(clusters, host.getCluster());
				if (cluster == null) {
					cluster = new Cluster(host.getCluster());
					clusters.add(cluster);
				}
				cluster.addHost(host);
			}
		}

		return clusters;
	}
	
	private Cluster findCluster(List<Cluster> clusters, String clusterName) {
		for (Cluster cluster : clusters) {
			if (cluster.getName().equals(clusterName)) {
				return cluster;
			}
		}
		return null;
	}
	
	/**
	 * Returns exactly the hosts that createClusterList skips, so together the two lists cover
	 * every host once.
	 */
	private List<Host> createNonClusterHostList() {
		List<Host> hosts = new ArrayList<Host>();

		for (Host host : hostList) {
			if (host.getCluster() == null) {
				hosts.add(host);
			}
		}
		return hosts;
	}

	public List<String> getHostsRemoved() {
		return hostsRemoved;
	}

	public String getHostsRemovedAsString() {
		StringBuilder hostsRemovedBuilder = new StringBuilder();
		for (String ip : hostsRemoved) {
			hostsRemovedBuilder.append(ip + ",");
		}
		if (hostsRemovedBuilder != null && hostsRemovedBuilder.length() > 0) {
			return hostsRemovedBuilder.substring(0, hostsRemovedBuilder.length() - 1);
		} else {
			return null;
		}
	}
	
	/**
	 * Refreshes the mapped list first. For each mapped IP it finds the first host with that
	 * address, stops searching at that host whether or not BMC is enabled, and returns as soon as
	 * one enabled host is found. Returns false when hostList is null or nothing is mapped.
	 */
	public boolean isBMCEnabledForAnyMappedHosts() {
		boolean rc = false;
		
		refreshMappedHosts();
		List<String> localMappedHostList = getMappedHostList();
		
		for (String mappedHost : localMappedHostList) {
			if (getHostList() != null) {
				for (Host host : getHostList()) {
					if (host != null && host.getIPAddress().equalsIgnoreCase(mappedHost)) {
						if (host.getBMCEnabled()) {
							rc = true;
						}
						break;
					}
				}

				if (rc == true) {
					break;
				}
			}
		}
		return rc;
	}

}
