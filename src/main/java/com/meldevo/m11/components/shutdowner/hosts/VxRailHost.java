package com.meldevo.m11.components.shutdowner.hosts;

import com.meldevo.m11.components.webserver.util.virtualization.vxrail.VxRailUtils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.CountdownTimer;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <h2>Responsible For</h2><br>
 * Do stuff for a VxRail Host<br><br>
 *
 * <h2>Description</h2><br>
 * Extends ESXManagedHost class
 *
 */

public class VxRailHost extends ESXManagedHost {

    private static final Logger logger = LogManager.getLogger(VxRailHost.class);
    /**
     * Set during performClusterStopOps and read later by pcnsHostShutdown and pcnsOSShutdown, so
     * that method must run first for those choices to reflect where PCNS lives.
     */
    private boolean pcnsHostOutsideCluster = false;
    private boolean vcsaHostOutsideCluster = false;
    /**
     * Null means not yet loaded; it is filled lazily from the hosts to shut down and refreshed
     * again before the VCSA VM shutdown.
     */
    private Set<String> hostPartOfCluster = null;

    /**
     * parameterised constructor
     *
     * @param serviceManager is reference to serviceManager class. It provides the utilities used here.
     */
    public VxRailHost(@NonNull ServiceManager serviceManager) {
        super(serviceManager);
    }

    private boolean isHostSuitableToProcess(final String hostname) {
        logger.debug("isHostPartOfCluster() - start() {}", hostname);

        // The cluster membership is fetched once and reused for every host checked, so later
        // changes in membership are not seen until it is refreshed.
        if (hostPartOfCluster == null) {
            // Check and populate a list for the entire cluster.
            logger.debug("isHostPartOfCluster() - retrieving all hosts part of a cluster");
            hostPartOfCluster = this.services.getHostSystemUtils().getHostsPartOfCluster(this.virtualHostsToShutdown);
        }

        // check if there are none found to be in the cluster.
        if (hostPartOfCluster.isEmpty()) {
            logger.debug("isHostPartOfCluster() - no host found to be part of a cluster, returning false");
            return false;
        }

        // Hosts inside the cluster are left to the VxRail cluster shutdown; only hosts outside it
        // are processed here.
        if (hostPartOfCluster.contains(hostname)) {
            // found the host part of the cluster... if VxRail, then shutdown is handled by cluster.
            logger.info("isHostPartOfCluster() - host {} is part of a cluster", hostname);
            return false;
        }

        // a VM host is not part of a cluster...  These shutdowns will be handled here.
        return true;
    }

    /**
     * In a VxRail environment the cluster shutdown will automatically handle hosts which are part of the cluster.  This method will skip shutdown
     * for any host which is found to be part of a cluster in order to prevent unintended shutting down or restarting any hosts which are part of the cluster.
     *
     * @param hostname host to check
     * @return true if the host may be put into maintenance mode here
     */
    @Override
    public boolean isHostSuitableForMaintenanceMode(final String hostname) {
        logger.debug("isHostSuitableForMaintenanceMode() - start() {}", hostname);

        boolean suitable = isHostSuitableToProcess(hostname);

        if (!suitable) {
            logger.info("isHostSuitableForMaintenanceMode() - VxRail shutdown does not put Cluster hosts into maintenance mode. That is handled by the cluster shutdown.  Skipping host {}", hostname);
        }

        return suitable;
    }

    /**
     * In a VxRail environment the cluster shutdown will automatically handle hosts which are part of the cluster.  This method will skip shutdown
     * for any host which is found to be part of a cluster in order to prevent unintended shutting down or restarting any hosts which are part of the cluster.
     *
     * @param hostname host to check
     * @return true if the host may be shut down here
     */
    @Override
    public boolean isHostSuitableForShutdown(final String hostname) {
        logger.debug("isHostSuitableForShutdown() -  start () {}", hostname);

        boolean suitable = isHostSuitableToProcess(hostname);

        if (!suitable) {
            logger.info("isHostSuitableForShutdown() - VxRail shutdown does not shutdown Cluster hosts. That is handled by the cluster shutdown.  Skipping host {}", hostname);
        }

        return suitable;
    }

    @Override
    public void performClusterStopOps() {
        logger.debug("performClusterStopOps() - start");

        // The PCNS host's cluster membership decides later whether PCNS waits, shuts its own host
        // down or shuts down only its OS.
        if (!this.services.getHostSystemUtils().isHostPartOfCluster(theState.getHostSystemPCNSInstalled())) {
            pcnsHostOutsideCluster = true;
            logger.info("performClusterStopOps() - PCNS is on a host outside the Cluster");
        } else {
            logger.info("performClusterStopOps() - PCNS is on a host inside the Cluster");
        }

        // determine if vCenter is part of critical hosts.
        isVcsaHostCritical(virtualHostsToShutdown);

        if (!this.services.getHostSystemUtils().isHostPartOfCluster(theState.getVCSAHost())) {
            vcsaHostOutsideCluster = true;
            logger.info("performClusterStopOps() - VCSA is on a host outside the Cluster");
        } else {
            logger.info("performClusterStopOps() - VCSA is on a host inside the Cluster");
        }

        // get a VCenter ServiceInstance
        final ServiceInstance serviceInstance = getVCenterServiceInstance();
        // register PCNS as startup task...
        setStartupTask(serviceInstance);
        // set auto start policy of hosts and vm's...
        super.setAutoStartPolicy(serviceInstance, pcnsHostOutsideCluster, vcsaHostOutsideCluster);

        // initiate VxRail cluster shutdown
        this.services.getVxRailUtils().doClusterShutdown();

        // PCNS outside the cluster waits for the cluster shutdown delay and duration
        if (pcnsHostOutsideCluster) {
            final VxRailUtils vxRailUtils = this.services.getVxRailUtils();
            // Delay and duration are added, so a 60 second delay and 600 second duration give a
            // 660 second wait.
            final int waitTime = vxRailUtils.getShutdownDuration() + vxRailUtils.getShutdownDelay();
            logger.info("performClusterStopOps() - PCNS host is outside the cluster, so waiting the cluster shutdown delay and duration:{}", waitTime);
            // Only PCNS outside the cluster waits; PCNS inside the cluster is stopped along with
            // the cluster.
            new CountdownTimer(waitTime, TimeUnit.SECONDS).sleep();
        }

        // a VCSA outside the cluster is not stopped by the cluster shutdown, so shut its VM down here
        if (vcsaHostOutsideCluster) {
            logger.debug("performClusterStopOps() - VCSA host is outside of cluster, retrieving hosts part of cluster before VCSA VM shutdown");
            // The membership is reloaded after the cluster shutdown so later suitability checks
            // see the current state.
            hostPartOfCluster = this.services.getHostSystemUtils().getHostsPartOfCluster(virtualHostsToShutdown);
            logger.info("performClusterStopOps() - VCSA host is outside of cluster, VCSA VM shutdown required");
            super.refreshVcsaHostName();
            super.refreshVcsaVmName();
            if (isVCenterPartOfCriticalHosts(getVCenterServiceInstance())) {
                super.setVcsaDetailsToVirtualisationStatusStore(vcsaVmName);
            }
            // Calls the parent directly because the override in this class deliberately does
            // nothing.
            super.VCSAVMShutdown();
        }

        logger.debug("performClusterStopOps() - end");
    }

    private void setStartupTask(ServiceInstance serviceInstance) {
        // The scheduled startup task is registered only when both PCNS and vCSA are inside the cluster.
        if (serviceInstance != null && !pcnsHostOutsideCluster && !vcsaHostOutsideCluster) {
            logger.debug("setStartupTask() - Register PCNS Scheduled Startup Task...");
            this.services.getHostSystemUtils().addStartupTaskForPcns(serviceInstance);
        } else {
            logger.info("setStartupTask() - Conditions not met to set Scheduled Startup Task.  ServiceInstance available: {}, PCNS outside cluster: {}, vCSA within cluster: {}",
                    serviceInstance != null, pcnsHostOutsideCluster, !vcsaHostOutsideCluster);
        }
    }

    /**
     * This method is responsible to shutdown PCNS host when it is outside the cluster
     */
    @Override
    public void pcnsHostShutdown() {

        logger.info("pcnsHostShutdown() - VxRail shutdown does not shutdown any hosts.  That is handled by the cluster shutdown");
        // unlock all hosts to shut down in the status store
        for (String host : this.virtualHostsToShutdown) {
            this.virtualisationStatusStore.unlockHostForShutdown(host);
            logger.debug("pcnsOSShutdown() - after unlockHostForShutdown");
        }
        if (pcnsHostOutsideCluster) {
            // Only PCNS outside the cluster shuts its host down; inside the cluster the cluster
            // shutdown covers it.
            super.pcnsHostShutdown();
        } else {
            logger.info("pcnsHostShutdown() - PCNS is inside the cluster, skipping pcns host shutdown");
        }
    }

    /**
     * Takes no action for VxRail; the VCSA VM shutdown is done later in the shutdown sequence.
     */
    @Override
    public void VCSAVMShutdown() {
        logger.debug("VCSAVMShutdown() - VCSA VM shutdown for VxRail Host takes no action at this point.  " +
                "VCSA VM shutdown deferred to later in the shutdown sequence.");
    }

    /**
     * Reference to its parent class and identify if vCenter vm installed on ESX host.
     *
     * @param vmsToShutdown parameter is a list of hosts. which will be used to collect vcenter vm information from.
     * @return true if the VCSA host is critical and not part of a cluster, else false.
     */
    @Override
    protected boolean isVcsaHostCritical(Set<String> vmsToShutdown) {

        HostSystem hostWithVCSAInstalled = this.services.getHostSystemUtils().getHostSystemWithVCSAInstalled();
        cacheVcsaDetails(hostWithVCSAInstalled, this.services.getHostSystemUtils().getVCenterServerVM());

        boolean vcsaHostCritical = this.services.getHostSystemUtils().isVCenterServerInstalledOnCriticalHost(vmsToShutdown, getVCenterServiceInstance());
        boolean isHostPartOfCluster = this.services.getHostSystemUtils().isHostPartOfCluster(hostWithVCSAInstalled);
        // A VCSA on a cluster host is reported as not critical, so PCNS leaves it to the cluster
        // shutdown.
        if (vcsaHostCritical && isHostPartOfCluster) {
            logger.info("isVcsaHostCritical() - VCSA host critical: {}, part of a cluster: {}, setting critical to false to prevent PCNS from shutting it down.", vcsaHostCritical, isHostPartOfCluster);
            vcsaHostCritical = false;
        }

        return vcsaHostCritical;
    }

    /**
     * This method is responsible to shutdown the PCNS OS when PCNS is inside the cluster
     */
    @Override
    public void pcnsOSShutdown() {
        logger.debug("pcnsOSShutdown() - start");

        // Exactly one of the PCNS host shutdown and the OS shutdown takes effect, selected by the
        // same flag.
        if (pcnsHostOutsideCluster) {
            logger.info("pcnsOSShutdown() - PCNS is on a host outside the cluster, skipping OS shutdown");
        } else {
            logger.debug("pcnsOSShutdown() - PCNS is inside the cluster, do OS shutdown");
            doOSShutdown();
        }

        logger.debug("pcnsOSShutdown() - end");
    }

    /**
     * For a VxRail standard cluster the VM/vApp startup can always be performed.
     *
     * @return always true
     */
    @Override
    public boolean canWePerformVMAndVAppStartup(LinkedHashSet<String> virtualHostsToStart) {
        logger.debug("canWePerformVMAndVAppStartup() - VxRail standard cluster, returning true");
        return true;
    }

    /**
     * Does nothing for VxRail.
     */
    @Override
    public void handleVCLS() {
    }

    @Override
    public void performStartup(final PreConditionsSynchronizer preConditionsSynchronizer) {
        logger.debug("performStartup() - start");

        // VM and vApp startup runs only when ESX startup succeeds, but DRS settings are always
        // checked.
        if (performESXStartup(preConditionsSynchronizer)) {
            doVMVAppStartupForAllHosts();
        }
        checkDrsSettings();

        logger.debug("performStartup() - end");
    }
}
