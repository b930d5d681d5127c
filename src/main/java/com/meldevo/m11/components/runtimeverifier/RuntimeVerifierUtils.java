/*
 * Computes extra duration figures for a shutdown sequence from VM settings: a vSAN sync timeout
 * counted once when any host carries a vSAN tag, a maintenance-mode delay multiplied by the host
 * count, and the Hyper-V cluster stop plus start durations. The two ForAllSetups methods add up
 * the per-setup figures over a list of UPS setups and return 0 for an empty list.
 */
package com.meldevo.m11.components.runtimeverifier;

import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanUtils;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.pcns.ServiceManager;

import java.util.Collection;
import java.util.List;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuntimeVerifierUtils {

    private static final Logger logger = LogManager.getLogger(RuntimeVerifierUtils.class);

    private ServiceManager services;

    public RuntimeVerifierUtils(@NonNull ServiceManager sm) {
        this.services = sm;
    }

    public int getVsanSyncTimeout(VMSettings settings, Collection<String> hostnames) {
        // Returns the configured timeout once, not per host: with three hosts, one of them
        // vSAN-tagged, and a timeout of 120, the result is 120. With no tagged host, a null or
        // empty host list, or a timeout of 0 or less, it is 0.
        if(hostnames != null && hostnames.size() > 0 && settings.getVsanSyncTimeout() > 0) {
            boolean vsanEnabled = hostnames.stream().anyMatch(hostname -> VsanUtils.isHostnameWithVsanTag(hostname));
            if(vsanEnabled) {
                logger.debug("getVsanSyncTimeout() - timeout: {}", settings.getVsanSyncTimeout());
                return settings.getVsanSyncTimeout();
            }
            logger.debug("getVsanSyncTimeout() - no hosts are part of vSAN cluster");
        }
        return 0;
    }

    public static int getDelayMaintenanceModeTimeout(VMSettings settings, Collection<String> hostnames) {
        // The host list is checked first, so settings may be null only when hostnames is null or
        // empty.
        if(hostnames == null || hostnames.size() == 0
                || !settings.isHostMaintenanceModeDelayed()
                || settings.getHostMaintenanceModeTimeout() <= 0) {
            return 0;
        } else {
            // The per-host timeout scales with the host count: 60 per host over 4 hosts gives 240.
            int maintenanceModeTimeout = settings.getHostMaintenanceModeTimeout() * hostnames.size();
            logger.debug("getDelayMaintenanceModeTimeout() - timeout: {}, hosts: {} ~ total: {}",
                    settings.getHostMaintenanceModeTimeout(), hostnames.size(), maintenanceModeTimeout);
            return maintenanceModeTimeout;
        }
    }

    public static int getDelayMaintenanceModeTimeoutForAllSetups(List<UPSSetup> upsSetups) {
        int total = 0;
        // upsSetups must be non-null; for example, one setup giving 240 and another with the delay
        // disabled giving 0 add up to 240.
        for(UPSSetup upsSetup : upsSetups) {
            int groupTotal = getDelayMaintenanceModeTimeout(upsSetup.getVMSettings(), upsSetup.getHosts());
            logger.debug("getDelayMaintenanceModeTimeoutForAllSetups() - upsSetup: {}, groupTotal: {}", upsSetup.getGroup(), groupTotal);
            total += groupTotal;
        }
        return total;
    }

    public int getVsanSyncDurationForAllSetups(List<UPSSetup> upsSetups) {
        int total = 0;
        // Each setup's vSAN timeout counts at most once for that setup, however many of its hosts
        // are tagged.
        for(UPSSetup upsSetup : upsSetups) {
            int groupTotal = getVsanSyncTimeout(upsSetup.getVMSettings(), upsSetup.getHosts());
            logger.debug("getVsanSyncDurationForAllSetups() - upsSetup: {}, groupTotal: {}", upsSetup.getGroup(), groupTotal);
            total += groupTotal;
        }
        return total;
    }

    public static int getHyperVStopClusterDurations(VMSettings vmSettings) {
        int total = 0;
        // A null settings object or a disabled stop-cluster option gives 0; otherwise the stop and
        // start durations are added, so 30 and 45 give 75.
        if(vmSettings != null && vmSettings.isHVStopClusterEnabled()) {
            logger.debug("getHyperVStopClusterDurations() - stop cluster enabled");
            int stopClusterDuration = vmSettings.getHVStopClusterDuration();
            logger.debug("getHyperVStopClusterDurations() - hvStopClusterDuration: {}", stopClusterDuration);
            total += stopClusterDuration;
            int startClusterDuration = vmSettings.getHVStartClusterDuration();
            logger.debug("getHyperVStopClusterDurations() - hvStartClusterDuration: {}", startClusterDuration);
            total += startClusterDuration;
        }
        return total;
    }
}
