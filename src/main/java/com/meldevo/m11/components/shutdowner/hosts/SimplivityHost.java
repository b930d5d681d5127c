/*
 * Adapts the ESX-managed host shutdown and startup steps to a SimpliVity cluster. On shutdown,
 * performClusterStopOps hands the hosts to shut down and one shared countdown timer to the
 * SimpliVity utilities, which queue OVC shutdown tasks and return latches. It then waits on each
 * latch and spends any time left on the timer. On startup, meetPreconditions returns false until
 * the required hosts are online, the OVCs have been started (or that step is skipped), cluster
 * services are up and the inherited VCSA check passes. isAnyHealthyHostNotCritical only considers
 * configured hosts that are also OVC hosts.
 */
package com.meldevo.m11.components.shutdowner.hosts;

import com.meldevo.m11.components.webserver.util.virtualization.simplivity.SimplivityUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.HostSystemUtils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.util.CountdownTimer;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <h2>Responsible For</h2><br>
 * <ul compact>
 *     <li>Do stuff for a Simplivity Host</li>
 * <ul>
 *
 * <h2>Description</h2><br>
 * Extends ESXManagedHost class
 */
public class SimplivityHost extends ESXManagedHost {

    private static final Logger logger = LogManager.getLogger(SimplivityHost.class);
    /**
     * These utilities are read once from the service manager in the constructor, and every later
     * call goes through these references.
     */
    private SimplivityUtils simplivityUtils;
    private VirtualConfigurationManager virtualConfigurationManager;
    private HostSystemUtils hostSystemUtils;

    /**
     * parameterised constructor
     *
     * @param serviceManager is reference to serviceManager class. It provides the Simplivity, configuration and host system utilities used here.
     */
    public SimplivityHost(@NonNull final ServiceManager serviceManager) {
        super(serviceManager);
        this.simplivityUtils = serviceManager.getSimplivityUtils();
        this.virtualConfigurationManager = serviceManager.getVirtualConfigurationManager();
        this.hostSystemUtils = serviceManager.getHostSystemUtils();
    }

    /**
     * Queues the OVC shutdown tasks for the hosts to shut down and waits for them to finish.
     * If time is left afterwards, it waits for the rest of the OVC shutdown duration,
     * otherwise an insufficient time event is logged.
     */
    @Override
    public void performClusterStopOps() {
        logger.debug("performClusterStopOps() - start");

        // The queued tasks get this same timer, so the time they take counts against the OVC
        // shutdown duration, and only the remainder is slept off below.
        final CountdownTimer ovcShutdownTimer = new CountdownTimer(this.simplivityUtils.getOvcShutdownDuration(ups_setup_idx), TimeUnit.SECONDS);
        final Set<CountDownLatch> ovcShutdownTasksLatch = this.simplivityUtils.queueOvcShutdownTasks(this.virtualHostsToShutdown, ovcShutdownTimer);
        // The timer is checked only after every latch has been awaited; if the set is empty, the
        // check happens at once.
        for (final CountDownLatch latch : ovcShutdownTasksLatch) {
            try {
                latch.await();
            } catch (final InterruptedException e) {
                logger.warn("performClusterStopOps() - InterruptedException: {}", e);
                Thread.currentThread().interrupt();
            }
        }

        // An elapsed timer means the tasks used the whole duration, so an insufficient-time event
        // is logged and there is no extra wait.
        if (ovcShutdownTimer.hasElapsed()) {
            logger.debug("performClusterStopOps() - insufficient time allocated for cluster stop");
            this.services.getVirtualLoggingUtils().logSimplivityOvcShutdownInsufficientTimeEvent();
        } else {
            logger.debug("performClusterStopOps() - waiting for remaining OVC Shutdown Duration...");
            // Sleeping off the remaining time makes the cluster stop take the full configured OVC
            // shutdown duration.
            ovcShutdownTimer.sleep();
            logger.debug("performClusterStopOps() - OVC Shutdown Duration elapsed.");
        }

        logger.debug("performClusterStopOps() - end");
    }

    @Override
    protected Boolean meetPreconditions() {
        logger.debug("meetPreconditions() - start");

        // A null or empty host set leaves nothing to start, and it is reported as unmet
        // preconditions.
        if (this.virtualHostsToShutdown != null && !this.virtualHostsToShutdown.isEmpty()) {
            // The all-hosts-online requirement applies only when the configuration asks startup to
            // wait for all hosts.
            if (this.virtualConfigurationManager.isStartupWaitsForAllHostsOnlineEnabled() && !this.hostSystemUtils.areAllHostsOnline(virtualHostsToShutdown)) {
                logger.debug("meetPreconditions() - All hosts online requirement not yet met.");
                return false;
            }

            // The startup OVC map is read before any power-on request and is later passed to the
            // cluster service check.
            final Map<String, VirtualMachine> startupIpMap = this.simplivityUtils.getStartupOVCs();

            // When maintenance mode is skipped, no power-on request is sent; instead a one-time
            // OVC startup delay is applied once the services are up.
            if (this.virtualConfigurationManager.isSkipMaintenanceModeEnabled()) {
                logger.debug("meetPreconditions() - Skip Maintenance Mode enabled, skipping request to start OVCs...");
            } else {
                logger.debug("meetPreconditions() - Request OVC power on for hosts: {}", this.virtualHostsToShutdown);
                if (!this.simplivityUtils.startOVCs(this.virtualHostsToShutdown, ups_setup_idx)) {
                    logger.debug("meetPreconditions() - OVC startup not successful.");
                    return false;
                }
            }

            logger.debug("meetPreconditions() - Check if cluster services are running.");
            if (!this.simplivityUtils.isSimplivityUp(this.virtualHostsToShutdown, startupIpMap)) {
                logger.debug("meetPreconditions() - Simplivity Cluster services have not started yet.");
                return false;
            }

            // If Skip Maintenance Mode is enabled, wait for the OVC startup duration on the first iteration only
            if (this.virtualConfigurationManager.isSkipMaintenanceModeEnabled() && this.simplivityUtils.isFirstStartupIteration()) {
                logger.debug("meetPreconditions() - Skip Maintenance Mode enabled, so wait for OVC startup duration...");
                int delayInSeconds = this.simplivityUtils.getOvcStartupDuration(ups_setup_idx);
                // This blocks the calling thread for the whole OVC startup duration.
                new CountdownTimer(delayInSeconds, TimeUnit.SECONDS).sleep();
                logger.debug("meetPreconditions() - startup duration elapsed.");
                this.simplivityUtils.setFirstStartupIteration(false);
            }

            logger.debug("meetPreconditions() - checking VCSA requirements");
            // Once the SimpliVity checks pass, the result is whatever the inherited VCSA handling
            // returns.
            final boolean preconditionsMet = handleVcsaRequirement();
            logger.debug("meetPreconditions() - end, preconditions met: {}", preconditionsMet);

            return preconditionsMet;
        } else {
            logger.debug("meetPreconditions() - virtualHostsToShutdown is null or empty.  Nothing to process.");
            return false;
        }
    }

    @Override
    protected boolean isAnyHealthyHostNotCritical() {
        logger.trace("isAnyHealthyHostNotCritical() - start");

        final LinkedHashSet<String> configuredHosts = this.virtualConfigurationManager.getConfiguredHosts();
        final List<String> servers = this.simplivityUtils.getOvcHostnames();

        // Blank entries are dropped, and a host must be an OVC host with no active critical event.
        // The health check runs last, so findAny stops at the first match. For example, with
        // configured {a, "", b} and OVC hostnames [b], only b is checked for critical events and
        // health.
        final Optional<String> healthyNotCriticalAvailableHost = configuredHosts
                .stream()
                .filter(StringUtils::isNotBlank)
                .filter(servers::contains)
                .filter(host -> !theState.checkIfCriticalEventActive(host))
                .filter(host -> this.hostSystemUtils.isHostHealthy(host))
                .findAny();

        if (healthyNotCriticalAvailableHost.isPresent()) {
            logger.debug("isAnyHealthyHostNotCritical() - not-critical and available host found: {}", healthyNotCriticalAvailableHost.get());
            return true;
        } else {
            logger.debug("isAnyHealthyHostNotCritical() - no not-critical and available host found, returning false");
            return false;
        }
    }
}
