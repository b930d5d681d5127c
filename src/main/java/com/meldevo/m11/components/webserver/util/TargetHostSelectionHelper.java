package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.list.ListItem;
import com.meldevo.m11.components.webserver.html.list.UnOrderedList;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.pcns.ServiceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A helper class for target host selection.
 *
 */
public class TargetHostSelectionHelper extends InventoryTreeHelper
{
    // servlet parameter names
    public static final String PARAM_TARGET_HOST       = "targetHost";   // request parameter

    // servlet attribute names
    public static final String ATTR_TARGET_HOSTS       = "targetHosts"; // page attribute

    /**
     * A constructor.
     * @param mappedHostList List of already mapped hosts 
     * @param initialize set to true to initialize the host mapping.
     * @param autoSelect set to true if host should be selected automatically.
     */
    @SuppressWarnings("unchecked")
    public TargetHostSelectionHelper(List<?> mappedHostList, boolean initialize, boolean autoSelect, ServiceManager sm)
    {
        // Initialization has to finish before the mapped list is set and pruned, because
        // refreshMappedHosts checks hosts against the host list.
        super(sm);
        if (initialize)
        {
            initialize();
        }
        setMappedHostList((List<String>) mappedHostList);
        // Pruning happens before auto-selection, so a list that holds only hosts that no longer
        // exist ends up empty and can then be auto-filled.
        refreshMappedHosts();
        if (autoSelect)
        {
            selectAllHostsInSameClusterAsPCNSHost();
        }
    }


    /**
     * Checks mapped hosts list and excludes hosts that no longer exist in the infrastructure.
     */
    @Override
    public synchronized void refreshMappedHosts()
    {
        // Without a host list there is nothing to check against, so the mapped list is kept as it
        // is.
        if (getHostList() != null)
        {
            Iterator<String> iterator = getMappedHostList().iterator();
            while (iterator.hasNext())
            {
                String host = iterator.next();
                if (!isExistingHost(host))
                {
                    // Removed hosts are recorded in hostsRemoved before they leave the list;
                    // iterator.remove avoids ConcurrentModificationException.
                    hostsRemoved.add(host);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Auto selects all hosts in the same cluster as the PCNS host.
     */
    protected synchronized void selectAllHostsInSameClusterAsPCNSHost()
    {
        // Auto-selection runs only when nothing is mapped yet, so an existing user selection is
        // never overwritten.
        if (getMappedHostList().isEmpty() && (getPCNSHost() != null))
        {
            List<String> clusterHosts = services.getHostSystemUtils().getPCNSClusterHosts();
            // When no cluster hosts are found, the PCNS host alone becomes the selection.
            if (clusterHosts == null || clusterHosts.isEmpty())
            {
                // nothing found
                clusterHosts = new ArrayList<>();
                
                // auto-selects the PCNS host.
                clusterHosts.add(getPCNSHost());
            }
            // The selection is persisted right away, so the automatic choice lasts beyond this
            // object's lifetime.
            getMappedHostList().addAll(clusterHosts);

            // save target host selection to config
            Utils.saveTargetHostSelectionToConfig(getMappedHostList());
        }
    } /* selectAllHostsInSameClusterAsPCNSHost */

    /**
     * Renders the target host tree HTML.
     * @param parent parent HTML container
     * @param empty is HTML tree is empty?
     */
    public void displayTargetHostTree(Container parent, boolean empty)
    {
        // add hypervisor type items to guide the UI scripting
        if (isHyperV())
        {
            // These hidden marker divisions are added ahead of the tree so the page script can
            // tell which hypervisor type is in use.
            Division HyperVFlagDiv = new Division();
            HyperVFlagDiv.setId("hyperVFlag");
            HyperVFlagDiv.setCssClass("hidden");    // hidden tree root node
            parent.add(HyperVFlagDiv);
        }

        if (isNutanixAHV() || isNutanixESXi())
        {
            Division NutanixFlagDiv = new Division();
            NutanixFlagDiv.setId("nutanixFlag");
            NutanixFlagDiv.setCssClass("hidden");    // hidden tree root node
            parent.add(NutanixFlagDiv);
        }

        Division targetHostDiv = new Division();
        targetHostDiv.setId("mappedlist");
        targetHostDiv.setCssClass("treelist ui-corner-all");
        parent.add(targetHostDiv);

        UnOrderedList root = new UnOrderedList();
        targetHostDiv.add(root);
        // With empty set, the root UL is still rendered, so the script always finds the container.
        if (!empty)
        {
            displayTargetHosts(root);
        }

    } /* displayTargetHostTree */


    /**
     * Render the target hosts HTML, with distinct icons for PCNS host and VCSA host.
     * @param parent parent UL
     */
    private void displayTargetHosts(UnOrderedList parent)
    {
        for (String host : getMappedHostList())
        {
            ListItem hostItem = new ListItem();
            hostItem.setAttribute("lnk", host);
            boolean isPCNSHost = isPCNSHost(host);
            boolean isVCSAHost = isVCSAHost(host);
            // A host that is both VCSA and PCNS gets a combined rel and class; this branch must
            // come before the single-role checks.
            if (isVCSAHost && isPCNSHost)
            {
                hostItem.setAttribute("rel", "vcsapcnshost");
                hostItem.setCssClass("host pcns vcsa");
            }
            else if (isVCSAHost)
            {
                hostItem.setAttribute("rel", "vcsahost");
                hostItem.setCssClass("host vcsa");
            }
            else if (isPCNSHost)
            {
                hostItem.setAttribute("rel", "pcnshost");
                hostItem.setCssClass("host pcns");
            }
            else
            {
                hostItem.setAttribute("rel", "host");
                hostItem.setCssClass("host");
            }
            

            Anchor lnk = new Anchor();
            lnk.setHypertextReference("#");
            lnk.add(new Text(host));
            // Only the combined case also styles the anchor itself.
            if (isVCSAHost && isPCNSHost)
            {
                lnk.setCssClass("vcsapcnshost");
            }
            hostItem.add(lnk);

            parent.add(hostItem);
        }
    } /* displayTargetHosts */
} /* TargetHostSelectionHelper */
