/*
 * Builds the tree of UPS setups, outlet groups and mapped hosts for the host-to-NMC mapping page,
 * as nested list items marked with types for a client-side tree. The constructor takes the setups,
 * the known NMCs and a map of host mappings, then drops the entries whose host or NMC is no longer
 * known. displayUPSTree walks each setup and lays it out as a group, a single UPS, a UPS with
 * outlet groups or a UPS without outlets. For each node it fetches the hosts from the map through
 * the two lookup methods, and displayMappedHosts renders them. All rendering reads that one map,
 * so the pruning done in the constructor comes before any tree is drawn.
 */
package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.stdpowersource.OutletGroup;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.list.ListItem;
import com.meldevo.m11.components.webserver.html.list.UnOrderedList;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.model.MappedHost;
import com.meldevo.m11.components.webserver.model.NMC;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.pcns.ServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * helper class to create the tree items for the host to NMC mapping page
 */
public class HostNMCMappingHelper extends InventoryTreeHelper {

    private static final Logger logger = LogManager.getLogger(HostNMCMappingHelper.class);

    public static final String PARAM_MAPPED_HOST = "mappedHost";
    public static final String ATTR_MAPPED_HOSTS = "mappedHosts";
    public static final String HOST_NMC_MAPPING = "HostNMCMappingPage";
    
    /**
     * These values serve at once as the rel attribute, the CSS class and the data-jstree type of a
     * tree node, so the page's script and styles depend on these exact strings.
     */
    private static final String REF_UPS = "ups";
    private static final String REF_UPS_NO_OUTLET = "ups_no_outlet";
    private static final String REF_OUTLET = "outlet";
    private static final String REF_UPS_GROUP = "upsgroup";
    private static final String REF_SINGLE_UPS = "singleups";

    /*
     * tree values
     */
    private List<UPSSetup> UPSSetupList = new ArrayList<UPSSetup>();
    /**
     * Replaced by the constructor's arguments; the NMC lookups treat a null NMC list as empty, but
     * the setup list and the map are used without null checks.
     */
    private List<NMC> NMCList = new ArrayList<NMC>();
    private Map<String, MappedHost> mappedHosts = new HashMap<String, MappedHost>();

    /**
     * The map is kept by reference, so entries that refreshMappedHosts removes are also gone from
     * the caller's map.
     */
    public HostNMCMappingHelper (List<UPSSetup> setupList,
                                 List<NMC> NMCList,
                                 Map<String, MappedHost> mappedHosts,
                                 ServiceManager sm) {

        super(sm);
        this.UPSSetupList = setupList;
        this.NMCList = NMCList;
        this.mappedHosts = mappedHosts;
        setMappedHostList(new ArrayList<String>(mappedHosts.keySet()));

        // remove hosts from the mapped hosts that were removed
        // from the inventory
        refreshMappedHosts();
    }

    /*
     * check if hosts that are mapped that still exist
     * in the inventory list
     */
    @Override
    public synchronized void refreshMappedHosts() {
        logger.debug("refreshMappedHosts:" + this.mappedHosts.toString());
        // Without a host inventory nothing can be checked, so the map is left untouched while the
        // host list is null.
        if (getHostList() != null) {
            // Entries are removed through the iterator; removing through the map itself during
            // this loop would break the iteration for fail-fast maps such as HashMap.
            Iterator<MappedHost> it = mappedHosts.values().iterator();
            while (it.hasNext()) {
                MappedHost cur = it.next();
                // ups group
                if (cur.getNMCIPAddress() == null) {
                    
                    // A null NMC address marks a mapping to a whole setup rather than to one NMC,
                    // so only the host's existence decides.
                    if (!isExistingHost(cur.getHostIPAddress())) {
                        hostsRemoved.add(cur.getHostIPAddress());
                        it.remove();
                    }
                } else {
                    // A mapping to one NMC is dropped when either its NMC or its host has gone,
                    // and the host address is recorded in hostsRemoved.
                    if (!isExistingNMC(cur.getNMCIPAddress())
                        || !isExistingHost(cur.getHostIPAddress())) {
    
                        hostsRemoved.add(cur.getHostIPAddress());
                        it.remove();
                    }
                }
            }
        }
        logger.debug("refreshMappedHosts:" + mappedHosts.toString());
    }

    /*
     * find the NMC with the specified ip address in the NMC list
     */
    private NMC findNMC(String ipAddress) {
        // Linear scan with a case-insensitive match; the first match wins, and null means the
        // address is unknown, which the tree code either logs or answers by leaving out the NMC's
        // details.
        NMC retNMC = null;
        if (this.NMCList != null) {
            for (NMC cur : this.NMCList) {
                if (cur.getIPAddress().equalsIgnoreCase(ipAddress)) {
                    retNMC = cur;
                    break;
                }
            }
        }
        return retNMC;
    }

    /*
     * check if the NMC is in the NMC list for the virtual server
     */
    private boolean isExistingNMC(String ipAddress) {
        // Same case-insensitive match as findNMC; with a null list no NMC exists, so every mapping
        // that names an NMC is pruned.
        if (NMCList == null) {
            return false;
        }
        
        for (NMC cur : this.NMCList) {
            if (cur.getIPAddress().equalsIgnoreCase(ipAddress)) {
                return true;
            }
        }
        return false;
    }
    
    /*
     * display ups tree
     */
	@SuppressWarnings("unchecked")
	public void displayUPSTree(Container cont) {
        logger.debug("displayUPSTree:" + this.UPSSetupList);
        String upsTypeStr = "";
        // The hidden marker divisions carry only an id, which records the active platform in the
        // page.
        if (isHyperV()) {
            Division division = new Division();
            division.setId("hyperVFlag");
            division.setCssClass("hidden");
            cont.add(division);

        } else if (isNutanixAHV() || isNutanixESXi()) {
            Division division = new Division();
            division.setId("nutanixFlag");
            division.setCssClass("hidden");
            cont.add(division);
            Division division2 = new Division();
            division2.setId("advancedFlag");
            division2.setCssClass("hidden");
            cont.add(division2);
        }
        /*
         * container for the tree
         */
        Division mappedLstDiv = new Division();
        // The tree root list sits in the mappedlist division, and each setup becomes one list item
        // under it.
        mappedLstDiv.setId("mappedlist");
        mappedLstDiv.setCssClass("treelist ui-corner-all");
        cont.add(mappedLstDiv);
        UnOrderedList upsUL = new UnOrderedList();
        mappedLstDiv.add(upsUL);

        // check if the ups implementation is a single ups
        boolean isSingleUPS = this.services.getAdvancedSetupHelper().
                                            getSingleUPSSetupSetting();

        // In multi-UPS mode a node's id is the setup name, in single-UPS mode its first NMC
        // address, so the id format depends on the global setting read above.
        for (UPSSetup curSetup : UPSSetupList) {
            ListItem upsLI = new ListItem();
            upsUL.add(upsLI);
            Anchor upsAnchor = new Anchor();
            upsLI.add(upsAnchor);
            upsAnchor.setHypertextReference("#");
            upsAnchor.setCssClass("upslnk");
            upsAnchor.add(new Text(curSetup.getNameEsc()));

            // multi ups: the setup id equals the setup name
            if (!isSingleUPS) {
                upsLI.setId(curSetup.getName());

                // more than one NMC associated to the setup makes it a UPS group,
                // otherwise it is a single UPS setup
                StringBuffer nmcDetails = new StringBuffer();
                // Example: a setup listing two NMC addresses becomes an upsgroup node, and one
                // listing a single address becomes a singleups node; an empty list also yields
                // singleups.
                if (curSetup.getNMCList().size() > 1) {
                    upsLI.setAttribute("rel", REF_UPS_GROUP);
                    upsLI.setCssClass(REF_UPS_GROUP);
                    upsTypeStr = REF_UPS_GROUP;
                } else {
                    upsLI.setAttribute("rel", REF_SINGLE_UPS);
                    upsLI.setCssClass(REF_SINGLE_UPS);
                    upsTypeStr = REF_SINGLE_UPS;
                }

                // update the tooltip with the IP address of the NMC
                // associated to the setup
                for (String nmcIPAddr : curSetup.getNMCList()) {
                    NMC curNMC = findNMC(nmcIPAddr);
                    if (curNMC != null) {
                        // Tooltip entries are separated by line breaks, so found NMCs A (with FQDN
                        // f) and B give "A - f<br/>B"; addresses missing from the NMC list are
                        // only logged and left out.
                        if (nmcDetails.length() > 0) {
                            nmcDetails.append("<br/>");
                        }
                        nmcDetails.append(curNMC.getIPAddress());
                        if (curNMC.getFqdn() != null) {
                            nmcDetails.append(" - ");
                            nmcDetails.append(curNMC.getFqdn());
                        }
                    } else {
                        logger.debug("Cant find nmc:" + nmcIPAddr);
                    }
                }

                // When none of the setup's NMCs is found, the anchor gets no title at all.
                if (nmcDetails.length() > 0) {
                    upsAnchor.setAttribute("title", nmcDetails.toString());
                }

                // append the list of hosts that are mapped to the UPS setup group
                List<MappedHost> hosts = getUPSGroupMappedHosts(curSetup.getName());
                // Hosts are matched to the setup by name, ignoring case, and a child list is added
                // only when at least one matches.
                if (hosts.size() > 0) {
                    UnOrderedList upsSetupUL = new UnOrderedList();
                    upsLI.add(upsSetupUL);
                    displayMappedHosts(upsSetupUL, hosts);
                }

                // single ups is configured. The setup id equals the nmc ip address
                // of the setup
            } else {
                // Only the first NMC address of the setup is used, so the list must not be empty
                // or get(0) throws.
                String nmcIPAddr = curSetup.getNMCList().get(0);
                upsLI.setId(nmcIPAddr);
                NMC curNMC = findNMC(nmcIPAddr);
                // If the NMC is unknown, the item gets no tooltip, no children and no rel or class
                // of its own.
                if (curNMC != null) {

                    // Display the details of the NMC if found in the NMC list
                    StringBuffer nmcDetails = new StringBuffer();
                    nmcDetails.append(curNMC.getIPAddress());
                    if (curNMC.getFqdn() != null) {
                        nmcDetails.append(" - ");
                        nmcDetails.append(curNMC.getFqdn());
                    }

                    upsAnchor.setAttribute("title", nmcDetails.toString());
                    Vector<OutletGroup> outletGroups = curNMC.getOutletGroups();
                    // Without outlet groups, and on Nutanix whatever the groups are, hosts hang
                    // directly under the UPS; passing null as the group number collects every
                    // mapping to this NMC.
                    if (outletGroups == null || isNutanixAHV() || isNutanixESXi()) {
                        List<MappedHost> hosts = getUPSMappedHosts(curNMC.getIPAddress(), null);
                        upsLI.setAttribute("rel", REF_UPS_NO_OUTLET);
                        upsLI.setCssClass(REF_UPS_NO_OUTLET);
                        upsTypeStr = REF_UPS_NO_OUTLET;
                        if (hosts.size() > 0) {
                            UnOrderedList UpsOutletUL = new UnOrderedList();
                            upsLI.add(UpsOutletUL);
                            displayMappedHosts(UpsOutletUL, hosts);
                        }
                    } else {
                        upsLI.setAttribute("rel", REF_UPS);
                        upsLI.setCssClass(REF_UPS);
                        upsTypeStr = REF_UPS;
                        UnOrderedList UpsOutletUL = new UnOrderedList();
                        upsLI.add(UpsOutletUL);

                        // Each outlet group gets its own child node even when no host is mapped to
                        // it, so empty groups still appear in the tree.
                        for (OutletGroup curOutletGroup : outletGroups) {
                            ListItem outletLI = new ListItem();
                            String type = REF_OUTLET;
                            outletLI.setAttribute("rel", REF_OUTLET);
                            outletLI.setCssClass(REF_OUTLET);
                            // The group number stored on the node is also the key for matching
                            // hosts below through Integer.equals, so a mapping with a null group
                            // number matches no outlet.
                            outletLI.setAttribute("outletgroupnumber", curOutletGroup.getGroupNumber().toString());
                            Anchor outletAnchor = new Anchor();
                            outletAnchor.setHypertextReference("#");
                            outletAnchor.add(new Text(curOutletGroup.getName()));
                            outletLI.add(outletAnchor);
                            UpsOutletUL.add(outletLI);

                            // display the mapped hosts for the outlet group
                            List<MappedHost> hosts = getUPSMappedHosts(curNMC.getIPAddress(),
                                                                       curOutletGroup.getGroupNumber());
                            if (hosts.size() > 0) {
                                UnOrderedList hostUL = new UnOrderedList();
                                outletLI.add(hostUL);
                                displayMappedHosts(hostUL, hosts);
                            }
                            outletLI.setDataJstree(type);
                        }
                    }
                }
            }
            // The type chosen in the branches above becomes the item's data-jstree value, matching
            // its rel and class.
            upsLI.setDataJstree(upsTypeStr);
        }
    }

    /*
     * Display all of the hosts mapped to the specified parent
     */
    private void displayMappedHosts(UnOrderedList ul, List<MappedHost> hosts) {
        String dataJstreeValue = "";

        for (MappedHost curHost : hosts) {
            ListItem hostLI = new ListItem();
            // The lnk attribute holds the host address, the same text the anchor shows.
            hostLI.setAttribute("lnk", curHost.getHostIPAddress());
            boolean isPCNS = isPCNSHost(curHost.getHostIPAddress());
            boolean isVCSA = isVCSAHost(curHost.getHostIPAddress());

            // The two flags pick one of four node types; a host that is both a PCNS and a VCSA
            // host gets rel "vcsapcnshost" and classes "host pcns vcsa".
            if (isVCSA && isPCNS) {
                dataJstreeValue = "vcsapcnshost";
                hostLI.setAttribute("rel", dataJstreeValue);
                hostLI.setCssClass("host pcns vcsa");
            } else if (isVCSA) {
                dataJstreeValue = "vcsahost";
                hostLI.setAttribute("rel", dataJstreeValue);
                hostLI.setCssClass("host vcsa");
            } else if (isPCNS) {
                dataJstreeValue = "pcnshost";
                hostLI.setAttribute("rel", dataJstreeValue);
                hostLI.setCssClass("host pcns");
            } else {
                dataJstreeValue = "host";
                hostLI.setAttribute("rel", dataJstreeValue);
                hostLI.setCssClass("host");
            }

            Anchor hostAnchor = new Anchor();
            hostAnchor.setHypertextReference("#");
            hostAnchor.add(new Text(curHost.getHostIPAddress()));

            // Only the combined case also styles the anchor itself.
            if (isVCSA && isPCNS) {
                hostAnchor.setCssClass("vcsapcnshost");
            }

            hostLI.setDataJstree(dataJstreeValue);
            hostLI.add(hostAnchor);
            ul.add(hostLI);
        }
    }

    /*
     * Get the hosts mapped to the UPS setup group
     */
    private List<MappedHost> getUPSGroupMappedHosts(String upsSetupName) {
        // Collects the mappings whose setup name equals the given one, ignoring case, in the map's
        // iteration order, which is also the order of the hosts in the tree.
        List<MappedHost> retList = new ArrayList<MappedHost>();
        Iterator<MappedHost> it = mappedHosts.values().iterator();
        while (it.hasNext()) {
            MappedHost cur = it.next();
            if (cur.getSetupName().equalsIgnoreCase(upsSetupName)) {
                retList.add(cur);
            }
        }
        return retList;
    }

    /*
     * Get the hosts mapped to the UPS Outlet Group, or to the whole UPS
     * when no outlet group number is given
     */
    private List<MappedHost> getUPSMappedHosts(String nmcIPAddress,
                                               Integer outletGroupNumber) {

        List<MappedHost> retList = new ArrayList<MappedHost>();
        Iterator<MappedHost> it = mappedHosts.values().iterator();
        while (it.hasNext()) {
            MappedHost cur = it.next();
            // The NMC address is compared ignoring case; for example, with mappings to outlet
            // groups 1 and 2 of one NMC, a null group number returns both and 2 returns one.
            if (cur.getNMCIPAddress().equalsIgnoreCase(nmcIPAddress)) {
                if (outletGroupNumber == null) {
                    retList.add(cur);
                } else if (outletGroupNumber.equals(cur.getOutletGroupNumber())){
                    retList.add(cur);
                }
            }
        }
        return retList;
    }
}
