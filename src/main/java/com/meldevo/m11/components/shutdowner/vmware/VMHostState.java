/*
 * Holds mutable per-host state used while shutting down VMs: connection, host system, group index,
 * target host names, vSAN and vCenter details, flags for events already logged, and vApp
 * collections. The constructor reads the VM prioritization setting from the ServiceManager once
 * and builds the priority list from it; neither has a setter. Most fields use Lombok accessors.
 * connESXiHost and criticalHostName have hand-written accessors that debug-log every read and
 * write.
 */
package com.meldevo.m11.components.shutdowner.vmware;

import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.m11.components.webserver.model.VMPriorityVector;
import com.meldevo.pcns.ServiceManager;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualApp;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMHostState {

    public final static Logger logger = LogManager.getLogger(VMHostState.class);

    @Setter
    @Getter
    private ServiceInstance serviceInstance = null;
    @Setter
    @Getter
    private HostSystem hostSystem = null;
    @Setter
    @Getter
    private int groupIdx = 0;
    /**
     * Holds the set passed to the constructor itself; there is no setter, so callers reach it
     * through the getter.
     */
    @Getter
    private Set<String> virtualHostsToShutdown = null;
    @Getter
    private String mappedHostName = null;
    @Getter
    private boolean isAdvancedMode = false;
    @Getter
    @Setter
    private boolean isSkipMaintenanceModeEnabled = false;
    @Getter
    private boolean isVMPrioritizationEnabled = false;
    @Getter
    private List<VMPriority> priorities = null;
    @Getter
    @Setter
    private boolean isDelayMaintenanceModeEnabled = false;
    @Getter
    @Setter
    private String hostSystemName = null;
    private String criticalHostName = null;

    @Getter
    @Setter
    private boolean isVsanNonCriticalHost = false;
    @Getter
    @Setter
    private String vsanDatastoreName = null;
    @Getter
    @Setter
    private String vsanWitnessHostIp = null;
    @Getter
    @Setter
    private String vCSAName = null;
    private String connESXiHost = null;
    @Getter
    @Setter
    private String vCSAUuid = null;
    @Getter
    @Setter
    private String PCNSVMName = null;
    /**
     * Both vApp event flags start false, and nothing in this class resets them once set.
     */
    @Getter
    @Setter
    private boolean isVAppVMShutdownEventLogged = false;
    @Getter
    @Setter
    private boolean isVAppVCenterOfflineEventLogged = false;
    @Getter
    @Setter
    private boolean isVCSAVMShutdown = false;

    /**
     * The map and sets are created empty and have no setters, so callers fill them in place. The
     * LinkedHashSets iterate in insertion order.
     */
    @Getter
    private Map<String, List<String>> vAppVMMap = new HashMap<>();
    @Getter
    private Set<VirtualApp> vAppShutdownSet = new LinkedHashSet<>();
    @Getter
    private Set<VirtualApp> vAppShutdownSetOnHealthyHost = new LinkedHashSet<>();
    @Getter
    private Map<String, List<String>> masterVAppMap = new HashMap<>();


    public VMHostState(ServiceInstance serviceInstance,
                       HostSystem hostSystem,
                       int groupIdx,
                       Set<String> virtualHostsToShutdown,
                       String mappedHostName,
                       boolean isAdvancedMode,
                       @NonNull ServiceManager sm) {
        super();
        this.serviceInstance = serviceInstance;
        this.hostSystem = hostSystem;
        this.groupIdx = groupIdx;
        this.virtualHostsToShutdown = virtualHostsToShutdown;
        this.mappedHostName = mappedHostName;
        this.isAdvancedMode = isAdvancedMode;

        // VM Prioritization
        this.isVMPrioritizationEnabled = sm.getVMPrioritizationUtils().isVMPrioritizationEnabled();
        // Reads the flag through its getter, so the assignment on the previous line must come
        // first; otherwise the vector is always built with false.
        this.priorities = new VMPriorityVector(isVMPrioritizationEnabled()).getPriorities();
    }

    public void setConnESXiHost(String host) {
        // defaultIfEmpty prints NULL for both null and the empty string, so the log does not
        // distinguish them.
        logger.debug("setConnESXiHost() - Setting connESXiHost to: {}", StringUtils.defaultIfEmpty(host, "NULL"));
        this.connESXiHost = host;
    }

    public String getConnESXiHost() {
        logger.debug("getConnESXiHost() - Getting connESXiHost: {}", StringUtils.defaultIfEmpty(connESXiHost, "NULL"));
        return connESXiHost;
    }

    public void setCriticalHostName(String criticalHost) {
        logger.debug("setCriticalHostName() - Setting criticalHostname to: {}", StringUtils.defaultIfEmpty(criticalHost, "NULL"));
        this.criticalHostName = criticalHost;
    }

    public String getCriticalHostName() {
        logger.debug("getCriticalHostName() - Getting criticalHostname: {}", StringUtils.defaultIfEmpty(criticalHostName, "NULL"));
        return criticalHostName;
    }

}
