/*
 * Builds JSTree-style nested HTML lists of virtual machines for a web page. One tree holds the VM
 * inventory, grouped by datacenter and cluster, and the other has one node for each priority
 * level. refreshCache loads a VM list from the virtualization platform that
 * VirtualConfigurationManager reports, filters special appliance VMs on ESXi, and keeps the result
 * in inventoryVMList for up to 20 seconds. The inventory tree marks every VM named in any of the
 * five priority lists as disabled and mapped, and passes that state up to clusters and datacenters
 * whose VMs are all mapped. readPriorityVMListFromRequest turns posted VM names back into
 * inventory entries.
 */
package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.list.ListItem;
import com.meldevo.m11.components.webserver.html.list.UnOrderedList;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.model.Cluster;
import com.meldevo.m11.components.webserver.model.Datacenter;
import com.meldevo.m11.components.webserver.model.PrioritizedVM;
import com.meldevo.m11.components.webserver.model.PrioritizedVMLists;
import com.meldevo.m11.components.webserver.model.VM;
import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.m11.components.webserver.util.virtualization.VMPrioritizationUtils;
import com.meldevo.pcns.SpringContextUtil;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lombok.NonNull;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used to generate the VM Priority and the list of VMs.
 * <p>
 * This class follows the <em>JSTree</em> expectation on how the tree components are built.
 */
public class VMPriorityTreeHelper {
    private static final Logger logger = LogManager.getLogger(VMPriorityTreeHelper.class);
    /**
     * Name of the HTML attribute that carries each node's JSTree type. It is set on every list
     * item together with a matching CSS class and data-jstree value.
     */
    public static final String ATTR_REL = "rel";
    /**
     * Node type values used as rel, CSS class and data-jstree. A mapped node takes "-disabled" in
     * its rel and jstree value, so "vm" becomes "vm-disabled".
     */
    protected static final String REF_VM = "vm";
    protected static final String REF_VCSA = "vcsa";
    protected static final String REF_VAPP = "vapp";
    protected static final String REF_PRIORITY = "priority";
    protected static final String REF_PRIORITY_HIGH = "priority-high";
    protected static final String REF_PRIORITY_MEDIUM = "priority-medium";
    protected static final String REF_PRIORITY_LOW = "priority-low";
    protected static final String REF_PRIORITY_GROUP_1 = "priority-group1";
    protected static final String REF_PRIORITY_GROUP_2 = "priority-group2";
    private static final String REF_CLUSTER = "cluster";
    private static final String REF_DATACENTER = "datacenter";
    private static final String REF_CLUSTER_DISABLED = "cluster-disabled";
    private static final String REF_DATACENTER_DISABLED = "datacenter-disabled";
    private static final String REF_MAPPED = "mapped";
    private static final String REF_DISABLED = "disabled";
    /**
     * Two space-separated CSS classes, "datacenter mapped", set on a datacenter whose VMs are all
     * prioritized.
     */
    private static final String REF_DATACENTER_MAPPED = REF_DATACENTER + " " + REF_MAPPED;
    private static final String REF_CLUSTER_MAPPED = REF_CLUSTER + " " + REF_MAPPED;
    private static final String REF_VM_NAME = "vmname";
    /**
     * POST parameter names, one for each VMPriority value, read by readPriorityVMListFromRequest.
     * Each parameter holds the VM names assigned to that level.
     */
    private static final String PARAM_VM_LIST_HIGH = "vmhigh";
    private static final String PARAM_VM_LIST_MEDIUM = "vmmedium";
    private static final String PARAM_VM_LIST_LOW_0 = "vmlow";
    private static final String PARAM_VM_LIST_LOW_1 = "vmgroup1";
    private static final String PARAM_VM_LIST_LOW_2 = "vmgroup2";
    /**
     * Resource bundle key for the default cluster name, which is passed to the Nutanix inventory
     * call.
     */
    public static final String CLUSTER_NAME_KEY = "VMPrioritization.DefaultClusterName";
    /** The VM Inventory list. @see #getInventoryList() */
    private List<PrioritizedVM> inventoryVMList = null;
    @Setter
    private SpringContextUtil springContextUtil;
    @Setter
    private VirtualConfigurationManager virtualConfigurationManager;
    @Setter
    private VMPrioritizationUtils vmPrioritizationUtils;
    /**
     * Time of the last inventory refresh, used by refreshCache for the 20-second cache window. It
     * is set right after every refreshInventoryList call, so it is non-null whenever
     * inventoryVMList is non-null.
     */
    private static Instant created;

    private VMPriorityTreeHelper() {
    }

    /**
     * Looks the name up in the web server resource bundle for the given locale.
     */
    private String getDefaultClusterName(Locale locale) {
        return Utils.getWebServerResourceBundle(locale).getResourceBundle().getString(CLUSTER_NAME_KEY);
    }

    /**
     * Try to refresh the cached inventory
     */
    public synchronized void refreshCache(Locale locale) {
        logger.debug("refreshCache() - start");
        // The cached list is kept while it is at most 20 seconds old. After a refresh at t=0, a
        // call at t=20s keeps it and a call at t=21s reloads. A null list always forces a reload.
        if (inventoryVMList != null && created.until(Instant.now(), ChronoUnit.SECONDS) <= 20) {
            logger.debug("refreshCache() - retaining the cached inventory");
        } else {
            logger.debug("refreshCache() - refreshing the inventory");
            // If the reload gets no inventory, the old list stays in place. The timestamp is still
            // reset, so that old list is kept for another 20 seconds.
            refreshInventoryList(locale);
            created = Instant.now();
        }
        logger.debug("refreshCache() - end");
    }

    /**
     * Refresh the VM Inventory list.
     * <p>
     * It will get an up to date list of the VMs reported by the configured virtualization platform, if any.
     */
    private synchronized void refreshInventoryList(Locale locale) {
        List<PrioritizedVM> inventory = null;
        // The three platform checks are separate ifs, so when more than one flag is true the last
        // match sets the inventory. When none is true, inventory stays null and the field is left
        // unchanged.
        if (virtualConfigurationManager.isESXi()) {
            logger.debug("refreshInventoryList() - Reading VM inventory list from VCenter...");
            // This local variable hides the field of the same name. It holds the raw ESXi list
            // before filtering.
            var inventoryVMList = springContextUtil.getHostSystemUtils().getPrioritizationVMs();
            logger.debug("refreshInventoryList() - Filtering special VMs from inventory list...");
            inventory = filterOutSpecialHCIVMs(inventoryVMList);
        }
        if (virtualConfigurationManager.isNutanixAHV()) {
            logger.debug("refreshInventoryList() - Reading VM inventory from Nutanix cluster...");
            // Nutanix AHV and Hyper-V lists are stored as returned. Only the ESXi branch goes
            // through filterOutSpecialHCIVMs here.
            inventory = springContextUtil.getNutanixUtils().getPrioritizationVMs(getDefaultClusterName(locale));
        }
        if (virtualConfigurationManager.isUnmanagedHyperV()) {
            logger.debug("refreshInventoryList() - Reading VM inventory from Hyper-V ...");
            inventory = springContextUtil.getHyperVUtils().getPrioritizationVMs();
        }
        // A null result keeps the previous list instead of clearing it, so readers never see the
        // inventory turn from loaded to null.
        if(inventory == null) {
            logger.debug("refreshInventoryList() - VM inventory list is null");
        } else {
            logger.debug("refreshInventoryList() - VM Inventory now contains {} items", inventory.size());
            inventoryVMList = inventory;
        }
    }

    /**
     * Filters out special VMs, depending on the environment configuration.
     * @param anInventoryVMList a {@link List<PrioritizedVM>} with all the VMs in the VM list.
     */
    public List<PrioritizedVM> filterOutSpecialHCIVMs(@NonNull List<PrioritizedVM> anInventoryVMList) {
        // Default to not filtering, if no configuration is set.
        List<PrioritizedVM> result = anInventoryVMList;
        // Each HCI-specific filter starts from the unfiltered input, not from result. When several
        // flags are true, the last matching filter sets result. Only the vCLS step below works on
        // the output of the earlier filters.
        if (virtualConfigurationManager.isESXi()) {
            if (virtualConfigurationManager.isNutanixESXi()) {
                logger.debug("filterOutSpecialHCIVMs() - Filtering Nutanix Special VMs...");
                result = springContextUtil.getNutanixUtils().filterOutNutanixSpecialFromPrioritizedVMs(anInventoryVMList);
            }
            if (virtualConfigurationManager.isSimplivity()) {
                logger.debug("filterOutSpecialHCIVMs() - Filtering Simplivity Special VMs...");
                result = springContextUtil.getSimplivityUtils().filterOVCsFromPrioritizedVMList(anInventoryVMList);
            }
            if (virtualConfigurationManager.isHyperflex()) {
                logger.debug("filterOutSpecialHCIVMs() - Filtering Hyperflex Special VMs...");
                result = springContextUtil.getHyperflexUtils().filterOutHyperflexSpecialFromPrioritizedVMs(anInventoryVMList);
            }
            if (virtualConfigurationManager.isVxRail()) {
                logger.debug("filterOutSpecialHCIVMs() - Filtering VxRail Special VMs...");
                result = springContextUtil.getVxRailUtils().filterOutVxRailSpecialVmFromPrioritizedVMs(anInventoryVMList);
            }
            // The vCLS filter runs only when an earlier filter did not return null. It also runs
            // on the unfiltered input when no HCI flag matched.
            if (virtualConfigurationManager.isManagedESXi() && result != null) {
                logger.debug("filterOutSpecialHCIVMs() - Filtering vCLS VMs...");
                result = springContextUtil.getVirtualMachineUtils().filterOutVCLSVmsFromPrioritizedVMList(result);
            }
        } else if (virtualConfigurationManager.isUnmanagedHyperV()) {
            logger.debug("filterOutSpecialHCIVMs() - Filtering VMs for Hyper-V...");
            result = springContextUtil.getHyperVUtils().filterOutSpecialVMsFromPrioritizedVMs(anInventoryVMList);
        }
        // A null from any filter becomes an empty immutable list, so callers can always call
        // size() and iterate.
        if (result == null) {
            logger.debug("filterOutSpecialHCIVMs() - Result set is null, returning an empty list instead...");
            result = Collections.emptyList();
        }
        logger.debug("filterOutSpecialHCIVMs() - VM list now contians {} items.", result.size());
        return result;
    }

    /**
     * Returns whether or not an inventory list is set already.
     *
     * @return true if a {@link List<VM>} inventory is set.
     */
    public synchronized boolean hasInventoryList() {
        // Only reports whether an inventory was ever loaded. An empty list still counts as set.
        final var result = inventoryVMList != null;

        logger.debug("hasInventoryList() - Inventory list set: {}", result);

        return result;
    }

    /**
     * Returns the size of the VM Inventory list.
     */
    public synchronized int getInventoryVMListSize() {
        final var result = inventoryVMList == null ? 0 : inventoryVMList.size();

        logger.debug("getInventoryVMListSize() - VM Inventory list has {} items.", result);

        return result;
    }

    /**
     * Builds an {@link Container} containing the whole VM Inventory to be displayed on a web page.
     * <p>
     * VMs already selected for prioritization are marked as mapped.
     *
     * @return an {@link Container} containing the HTML code necessary to display the list.
     *
     * @see #getInventoryTreeHTML(PrioritizedVMLists)
     */
    public Container getInventoryTreeHTML() {
        logger.trace("getInventoryTreeHTML() called");

        // Reads the current priority lists from configuration on each call, so the mapped markers
        // follow the saved configuration.
        return getInventoryTreeHTML(vmPrioritizationUtils.readPrioritizedVMListsFromConfig());
    }

    /**
     * Builds an {@link Container} containing the whole VM Inventory to be displayed on a web page.
     * <p>
     * VMs already selected for prioritization are marked as mapped.
     *
     * @return an {@link Container} containing the HTML code necessary to display the list.
     */
    private synchronized Container getInventoryTreeHTML(PrioritizedVMLists priorityLists) {
        var content = "";

        final var outputUL = new UnOrderedList();

        // With no inventory, or an empty one, the result is a bare empty <ul>.
        if (inventoryVMList != null && !inventoryVMList.isEmpty()) {
                // Groups the flat inventory into datacenters on every call. The tree is rebuilt
                // from scratch each time.
                var dataCenterList = createDatacenterList();
                if (!dataCenterList.isEmpty()) {
                    for (Datacenter datacenter : dataCenterList) {
                        // Create a <li> for each datacenter
                        var dcItem = new ListItem();
                        var anchor = new Anchor();
                        anchor.setHypertextReference("#");

                        anchor.add(new Text(datacenter.getName()));
                        dcItem.add(anchor);

                        // Nested <ul> that holds both the datacenter's own VMs and its cluster
                        // nodes, in that order.
                        var vmContainer = new UnOrderedList();
                        dcItem.add(vmContainer);
                        // Add the DC <li> to the main <ul> list.
                        outputUL.add(dcItem);

                        // If all the VMs are selected for priority, then the datacenter is probably selected.
                        var typeSet = displayVMs(vmContainer, datacenter.getVMList(), priorityLists) &
                                displayClusters(vmContainer, datacenter.getClusterList(), priorityLists);
                        if (typeSet) {
                            dcItem.setAttribute(ATTR_REL, REF_DATACENTER_DISABLED);
                            dcItem.setCssClass(REF_DATACENTER_MAPPED);
                        } else {
                            dcItem.setAttribute(ATTR_REL, REF_DATACENTER);
                            dcItem.setCssClass(REF_DATACENTER);
                        }
                        // Gives "datacenter-disabled" for a fully mapped datacenter and
                        // "datacenter" otherwise, matching the rel attribute above.
                        dcItem.setDataJstree(REF_DATACENTER + (typeSet ? "-" + REF_DISABLED : ""));
                    }
                }
            }

        return outputUL;
    }

    /**
     * Adds one <li> with a nested VM list for each cluster. Returns true only if every cluster has
     * all its VMs mapped, so an empty cluster list gives true.
     */
    private boolean displayClusters(UnOrderedList aParentListToBeFilled, List<Cluster> aClusterList, PrioritizedVMLists priorityLists) {
        String content;
        var result = true;
        content = "";

        for (Cluster cluster : aClusterList) {
            // Create a <li> for each cluster
            var clItem = new ListItem();
            var anchor = new Anchor();
            anchor.setHypertextReference("#");

            anchor.add(new Text(cluster.getName()));
            clItem.add(anchor);

            var vmContainer = new UnOrderedList();
            clItem.add(vmContainer);
            // Add the CL <li> to the main DC <ul> list.
            aParentListToBeFilled.add(clItem);

            // If all the VMs are selected for priority, then the cluster is probably selected.
            var typeSet = displayVMs(vmContainer, cluster.getVMList(), priorityLists);
            if (typeSet) {
                clItem.setAttribute(ATTR_REL, REF_CLUSTER_DISABLED);
                clItem.setCssClass(REF_CLUSTER_MAPPED);
            } else {
                // One unmapped cluster is enough to make the whole result false. The loop still
                // goes on so every cluster is rendered.
                result = false;
                clItem.setAttribute(ATTR_REL, REF_CLUSTER);
                clItem.setCssClass(REF_CLUSTER);
            }
            clItem.setDataJstree(REF_CLUSTER + (typeSet ? "-" + REF_DISABLED : ""));
        }

        return result;
    }

    /**
     * Adds one <li> per VM with its name in data-vmname. Returns true only if every rendered VM is
     * prioritized, so an empty list gives true.
     */
    private boolean displayVMs(UnOrderedList aParentListToBeFilled, List<VM> aVMList, PrioritizedVMLists priorityLists) {
        var result = true;

        for (VM vm : aVMList) {
            // vSAN witness VMs are neither shown nor counted, so they never stop a parent from
            // being marked mapped.
            if (vm.isvSanWitness()) {
                continue;
            }
            var virtualMachineItem = new ListItem();
            virtualMachineItem.setAttribute("data-" + REF_VM_NAME, vm.getVMName());
            // If the VM is selected for priority, then is not active.
            var isPriorityVM = isVMSelected(vm, priorityLists);

            var rel = REF_VM;
            String css = REF_VM;
            // Type order here is virtual app first, then VCSA, then plain VM. A VM flagged both
            // ways is shown as a vApp.
            if (vm.isVirtualApp()) {
                rel = REF_VAPP;
                css = REF_VAPP;
            } else {
                rel = vm.isVCSA() ? REF_VCSA : REF_VM;
                css = vm.isVCSA() ? REF_VCSA : REF_VM;

            }
            var jstree = rel;

            // Mapped example: a VCSA gets rel and jstree "vcsa-disabled" and CSS "vcsa mapped".
            // Unmapped, all three stay "vcsa".
            if (isPriorityVM) {
                rel += "-" + REF_DISABLED;
                jstree = rel;
                css += " " + REF_MAPPED;
            } else {
                result = false;
            }
            virtualMachineItem.setAttribute(ATTR_REL, rel);
            virtualMachineItem.setCssClass(css);
            virtualMachineItem.setDataJstree(jstree);

            var anchor = new Anchor();
            anchor.setHypertextReference("#");
            anchor.add(new Text(vm.getVMName()));
            virtualMachineItem.add(anchor);
            aParentListToBeFilled.add(virtualMachineItem);
        }

        return result;
    }

    /**
     * Checks the five priority lists in a fixed order and stops at the first match. Names are
     * compared case-sensitively with equals, unlike the case-insensitive lookup in getVMbyName.
     */
    private boolean isVMSelected(VM vm, PrioritizedVMLists priorityLists) {

        for (PrioritizedVM prioritizedVM : priorityLists.getHighPriorityVMs()) {
            if (vm.getVMName().equals(prioritizedVM.getVMName())) {
                return true;
            }
        }

        for (PrioritizedVM prioritizedVM : priorityLists.getMediumPriorityVMs()) {
            if (vm.getVMName().equals(prioritizedVM.getVMName())) {
                return true;
            }
        }

        for (PrioritizedVM prioritizedVM : priorityLists.getLowPriorityVMs()) {
            if (vm.getVMName().equals(prioritizedVM.getVMName())) {
                return true;
            }
        }

        for (PrioritizedVM prioritizedVM : priorityLists.getGroup1PriorityVMs()) {
            if (vm.getVMName().equals(prioritizedVM.getVMName())) {
                return true;
            }
        }

        for (PrioritizedVM prioritizedVM : priorityLists.getGroup2PriorityVMs()) {
            if (vm.getVMName().equals(prioritizedVM.getVMName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds datacenters in the order their names first appear in the inventory. VMs with a null
     * datacenter name are left out of the tree.
     */
    private synchronized List<Datacenter> createDatacenterList() {
        var result = new ArrayList<Datacenter>();
        if (inventoryVMList != null) {
            for (PrioritizedVM inventoryVM : inventoryVMList) {
                var datacenterName = inventoryVM.getDataCenter();

                if (datacenterName != null) {
                    // Linear search over the datacenters found so far, so repeated names go into
                    // one Datacenter.
                    var currentDatacenter = findDatacenter(result, datacenterName);
                    if (currentDatacenter == null) {
                        currentDatacenter = new Datacenter(datacenterName);
                        result.add(currentDatacenter);
                    }

                    currentDatacenter.addVM(inventoryVM);
                }
            }
        }

        return result;
    }

    /**
     * Exact, case-sensitive name match. Returns null so the caller knows to create a new
     * datacenter.
     */
    private Datacenter findDatacenter(List<Datacenter> result, String datacenterName) {
        for (Datacenter datacenter : result) {
            if (datacenter.getName().equals(datacenterName)) {
                return datacenter;
            }
        }
        // If none is found return null
        return null;
    }

    /**
     * Maps the priority to its POST parameter, for example LOW to "vmlow", and returns the
     * inventory entries for the posted names in posted order. Names not found in the inventory are
     * dropped. A name posted twice is added twice.
     */
    public List<PrioritizedVM> readPriorityVMListFromRequest(PageContext aPageContext, VMPriority priority) {
        var vmList = new ArrayList<PrioritizedVM>();

        String requestParameterName = null;
        switch (priority) {
        case HIGH:
            requestParameterName = PARAM_VM_LIST_HIGH;
            break;
        case MEDIUM:
            requestParameterName = PARAM_VM_LIST_MEDIUM;
            break;
        case LOW:
            requestParameterName = PARAM_VM_LIST_LOW_0;
            break;
        case GROUP_1:
            requestParameterName = PARAM_VM_LIST_LOW_1;
            break;
        case GROUP_2:
            requestParameterName = PARAM_VM_LIST_LOW_2;
            break;
        // Any other priority value leaves the parameter name null, and the result is an empty
        // list.
        default:
            break;
        }

        if (requestParameterName != null) {
            var queryValues = aPageContext.getPostQueryValues().get(requestParameterName);

            if (queryValues != null) {
                for (String vmName : queryValues) {
                    // The lookup reads inventoryVMList directly, so a loaded inventory is needed
                    // before this runs.
                    var vm = getVMbyName(vmName);
                    if (vm != null) {
                        vmList.add(vm);
                    }
                }
            }
        }

        return vmList;
    }

    /**
     * @param priorityLists the prioritized VM lists to display
     * @param aPriorityVMListResourceKey the labels of the priority levels, indexed by priority ordinal
     * @param aPriorityVMListDescriptionkey the titles of the priority levels, indexed by priority ordinal
     * @return the HTML code for the list of prioritized VMs.
     */
    public Container getPriorityTreeHTML(PrioritizedVMLists priorityLists, String[] aPriorityVMListResourceKey,
            String[] aPriorityVMListDescriptionkey) {
        // Always emits five level nodes in this fixed order, even when a level has no VMs.
        final var outputUL = new UnOrderedList();

        addPriorityVMList(outputUL, VMPriority.HIGH, aPriorityVMListResourceKey, aPriorityVMListDescriptionkey,
                priorityLists.getHighPriorityVMs());
        addPriorityVMList(outputUL, VMPriority.MEDIUM, aPriorityVMListResourceKey, aPriorityVMListDescriptionkey,
                priorityLists.getMediumPriorityVMs());
        addPriorityVMList(outputUL, VMPriority.LOW, aPriorityVMListResourceKey, aPriorityVMListDescriptionkey,
                priorityLists.getLowPriorityVMs());
        addPriorityVMList(outputUL, VMPriority.GROUP_1, aPriorityVMListResourceKey, aPriorityVMListDescriptionkey,
                priorityLists.getGroup1PriorityVMs());
        addPriorityVMList(outputUL, VMPriority.GROUP_2, aPriorityVMListResourceKey, aPriorityVMListDescriptionkey,
                priorityLists.getGroup2PriorityVMs());

        return outputUL;
    }

    /**
     * Builds one priority-level <li> with its label, tooltip and nested list of VMs. Both string
     * arrays are indexed by priority.ordinal(), so each needs an entry for every ordinal passed
     * in.
     */
    private void addPriorityVMList(Container outputUL, VMPriority priority, String[] aPriorityVMListResourceKey,
            String[] aPriorityVMListDescriptionkey, List<PrioritizedVM> prioritizedVMList) {
        String content = "";
        String jstree = null;

        var priorityItem = new ListItem();
        switch (priority) {
        case HIGH:
            priorityItem.setCssClass(REF_PRIORITY_HIGH);
            priorityItem.setAttribute(ATTR_REL, REF_PRIORITY_HIGH);
            jstree = REF_PRIORITY_HIGH;
            break;
        case MEDIUM:
            priorityItem.setCssClass(REF_PRIORITY_MEDIUM);
            priorityItem.setAttribute(ATTR_REL, REF_PRIORITY_MEDIUM);
            jstree = REF_PRIORITY_MEDIUM;
            break;
        case LOW:
            priorityItem.setCssClass(REF_PRIORITY_LOW);
            priorityItem.setAttribute(ATTR_REL, REF_PRIORITY_LOW);
            jstree = REF_PRIORITY_LOW;
            break;
        case GROUP_1:
            priorityItem.setCssClass(REF_PRIORITY_GROUP_1);
            priorityItem.setAttribute(ATTR_REL, REF_PRIORITY_GROUP_1);
            jstree = REF_PRIORITY_GROUP_1;
            break;
        case GROUP_2:
            priorityItem.setCssClass(REF_PRIORITY_GROUP_2);
            priorityItem.setAttribute(ATTR_REL, REF_PRIORITY_GROUP_2);
            jstree = REF_PRIORITY_GROUP_2;
            break;
        default:
            break;
        }

        // Fallback for a priority value with no case above: the node gets the generic "priority"
        // type.
        if (jstree == null) {
            jstree = REF_PRIORITY;
            priorityItem.setCssClass(REF_PRIORITY);
            priorityItem.setAttribute(ATTR_REL, REF_PRIORITY);
        }
        priorityItem.setDataJstree(jstree);
        // data-priority carries the enum's toString() value so the page can tell which level a
        // node is.
        priorityItem.setAttribute("data-priority", priority.toString());
        // create anchor for the priority level
        var anchor = new Anchor();
        anchor.setHypertextReference("#");
        anchor.add(new Text(aPriorityVMListResourceKey[priority.ordinal()]));
        anchor.setTitle(aPriorityVMListDescriptionkey[priority.ordinal()]);
        priorityItem.add(anchor);
        // create the UL to hold VM List
        var vmListUL = new UnOrderedList();
        priorityItem.add(vmListUL);
        outputUL.add(priorityItem);

        // for each VM in prioritization list, display it.
        if (prioritizedVMList != null && !prioritizedVMList.isEmpty()) {
            PrioritizedVM currentVM = null;
            boolean isVCSA = false;
            boolean isVirtualApp = false;
            PrioritizedVM matchingVM;
            String vmCssClass = "";
            for (PrioritizedVM PrioritizedVM : prioritizedVMList) {
//				match VM to one in the inventory list
                matchingVM = hasInventoryList() ? getVMbyName(PrioritizedVM.getVMName()) : null;
                isVCSA = (matchingVM != null) && matchingVM.isVCSA();
                isVirtualApp = (matchingVM != null) && matchingVM.isVirtualApp();
                var vmListItem = new ListItem();
                // Here VCSA is checked before virtual app, the reverse of displayVMs.
                // Priority-tree items never get the "-disabled" suffix or the "mapped" class.
                if (isVCSA) {
                    vmListItem.setCssClass(REF_VCSA);
                    vmListItem.setAttribute(ATTR_REL, REF_VCSA);
                    jstree = REF_VCSA;
                } else if (isVirtualApp) {
                    vmListItem.setCssClass(REF_VAPP);
                    vmListItem.setAttribute(ATTR_REL, REF_VAPP);
                    jstree = REF_VAPP;
                } else {
                    vmListItem.setCssClass(REF_VM);
                    vmListItem.setAttribute(ATTR_REL, REF_VM);
                    jstree = REF_VM;
                }
                vmListItem.setDataJstree(jstree);
                vmListItem.setAttribute("data-" + REF_VM_NAME, PrioritizedVM.getVMName());
                vmListUL.add(vmListItem);
                anchor = new Anchor();
                anchor.setHypertextReference("#");
                anchor.add(new Text(PrioritizedVM.getVMName()));
                vmListItem.add(anchor);
            }
        }
    }

    /**
     * Returns the first inventory VM whose name matches, ignoring case, or null. The inventory
     * must be non-null before this is called.
     */
    private synchronized PrioritizedVM getVMbyName(String vmName) {
        PrioritizedVM result = null;
        result = inventoryVMList.stream().filter(vm -> vm.getVMName().equalsIgnoreCase(vmName)).findFirst()
                .orElse(null);
        return result;
    }

    /**
     * Gets the VM Inventory list.
     *
     * @return a {@link List<PrioritizedVM>} with all the known VMs.
     */
    public List<PrioritizedVM> getInventoryList() {
        // Without an inventory, callers get a new empty mutable list. Otherwise they get a
        // read-only view of the current list, which a later refresh replaces instead of changing
        // in place.
        List<PrioritizedVM> result = new ArrayList<PrioritizedVM>();
        if (inventoryVMList != null) {
            result = Collections.unmodifiableList(inventoryVMList);
        }
        return result;
    }
}
