package com.meldevo.m11.components.webserver.util.virtualization.hyperflex;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.formatters.VirtualizationFeaturesFormatter;
import com.meldevo.m11.components.webserver.model.MappedHost;
import com.meldevo.m11.components.webserver.model.PrioritizedVM;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualizationLoggingUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.HostSystemUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VirtualMachineUtils;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.hyperflex.HyperflexDetails;
import com.meldevo.pcns.restservice.ConnectionFailException;
import com.meldevo.pcns.restservice.RestConnectionStatus;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;

/**
 * Utility class for the HyperFlex cluster: its connection details and Controller VMs (CVMs) in the
 * "HyperflexClusterDetails" section of the configuration, the cluster durations, and the cluster
 * and CVM events of the shutdown and startup sequence.
 */
@Setter
public class HyperflexUtils {
    private static final Logger logger = LogManager.getLogger(HyperflexUtils.class);

    /**
     * Every key this class reads or writes lives in this configuration section.
     */
    private static final String SECTION = "HyperflexClusterDetails";
    /** HyperFlex names its Controller VMs stCtlVM-&lt;serial&gt;. */
    private static final String CVM_NAME_PREFIX = "stCtlVM";
    /** Same cap as the configuration validation applies to the CVM keys. */
    private static final int MAX_CVMS = 20;
    /**
     * Defaults apply only when the key is absent from the section; a present key is used as
     * stored.
     */
    private static final int DEFAULT_JOB_QUERY_WAIT = 10;
    private static final int DEFAULT_CLUSTER_STOP_RETRIES = 3;
    /**
     * Port probed by isClusterHostUp on the cluster address.
     */
    private static final int CLUSTER_PORT = 443;

    @NonNull private ConfigurationManager config;
    @NonNull private VirtualConfigurationManager virtualConfigurationManager;
    @NonNull private AuthHelper authHelper;
    @NonNull private HostSystemUtils hostSystemUtils;
    @NonNull private VirtualMachineUtils virtualMachineUtils;
    @NonNull private VMWareConnection vmwareConnection;
    @NonNull private VirtualizationLoggingUtils virtualLoggingUtils;

    /**
     * All ServiceManager access goes through here, so a subclass can return a different instance.
     */
    protected ServiceManager getServiceManager() {
        return ServiceManager.getInstance();
    }

    /**
     * Absent keys come through as null. The password is kept by AuthHelper, not in this section.
     */
    public HyperflexDetails loadHyperflexDetails() {
        return new HyperflexDetails(getString("Cluster_Ip"), getString("username"), authHelper.getHyperflexPassword(),
                getString("client_id"), getString("client_secret"), getString("redirect_uri"));
    }

    /**
     * Host and username are always written. Blank optional fields are removed so an old value does
     * not remain. The password goes to AuthHelper.
     */
    public void saveHyperflexDetails(@NonNull HyperflexDetails details) {
        config.setProperty(SECTION, "Cluster_Ip", details.getHost());
        config.setProperty(SECTION, "username", details.getUsername());
        setOptional("client_id", details.getClientId());
        setOptional("client_secret", details.getClientSecret());
        setOptional("redirect_uri", details.getRedirectUri());
        authHelper.setHyperflexPassword(details.getPassword());
    }

    /**
     * Asks the cluster for its UUID with the given details; 401 gives UNAUTHORIZED, any other
     * failure UNAVAILABLE.
     */
    public RestConnectionStatus checkConnection(@NonNull HyperflexDetails details) {
        // Incomplete details throw instead of yielding a status.
        if (!details.hasValidConnectionDetails()) {
            throw new IllegalArgumentException("Host, username or password cannot be empty");
        }
        try {
            // The UUID is discarded; any answer counts as a working connection.
            getServiceManager().getHyperflexConnectionManager().getConnection(details).getClusterUuid();
        } catch (RemoteException e) {
            // Only a 401 carried as the direct cause counts as bad credentials. A 401 wrapped any
            // deeper reports UNAVAILABLE.
            if (e.getCause() instanceof ConnectionFailException
                    && HttpStatus.UNAUTHORIZED == ((ConnectionFailException) e.getCause()).getStatusCode()) {
                logger.error("checkConnection() - credentials invalid");
                return RestConnectionStatus.UNAUTHORIZED;
            }
            logger.error("checkConnection() - unable to connect to HyperFlex cluster, error: {}", e.toString());
            return RestConnectionStatus.UNAVAILABLE;
        } catch (Exception e) {
            logger.error("checkConnection() - unable to connect to HyperFlex cluster, error: {}", e.toString());
            return RestConnectionStatus.UNAVAILABLE;
        }
        return RestConnectionStatus.OK;
    }

    public String getClusterUuidFromConfig() {
        return getString("cluster_uuid");
    }

    public void saveClusterUuidToConfig(String clusterUuid) {
        config.setProperty(SECTION, "cluster_uuid", clusterUuid);
    }

    public int getJobQueryWait() {
        return getInt("job_query_wait", DEFAULT_JOB_QUERY_WAIT);
    }

    public int getClusterStopMaxRetries() {
        return getInt("cluster_stop_retries", DEFAULT_CLUSTER_STOP_RETRIES);
    }

    /**
     * upsIndex is read only for an advanced setup; otherwise the global duration is used.
     */
    public int getCvmStartupDuration(boolean isAdvancedSetup, int upsIndex) {
        return getDuration(isAdvancedSetup, upsIndex, "cvm_startup_duration");
    }

    public int getCvmShutdownDuration(boolean isAdvancedSetup, int upsIndex) {
        return getDuration(isAdvancedSetup, upsIndex, "cvm_shutdown_duration");
    }

    public int getClusterShutdownDuration(boolean isAdvancedSetup, int upsIndex) {
        return getDuration(isAdvancedSetup, upsIndex, "cluster_shutdown_duration");
    }

    public int getClusterStartupDuration(boolean isAdvancedSetup, int upsIndex) {
        return getDuration(isAdvancedSetup, upsIndex, "cluster_startup_duration");
    }

    /** The UPS setup's own value, else the global one. */
    public boolean isCvmStartupEnabled(int upsIndex) {
        return virtualConfigurationManager.getBooleanAdvanced(upsIndex, "cvm_startup_enable");
    }

    public boolean isClusterLocked() {
        return virtualConfigurationManager.isClusterLocked();
    }

    public boolean hasClusterActiveCriticalEvent(ShutdownState shutdownState) {
        return virtualConfigurationManager.hasClusterActiveCriticalEvent(shutdownState);
    }

    public boolean isClusterHostUnhealthy() {
        // Only hosts that have a CVM entry are checked.
        return virtualConfigurationManager.isCvmHostUnhealthy(new ArrayList<>(getCVMsFromConfig().keySet()));
    }

    /** Whether the cluster address answers on its REST port. */
    public boolean isClusterHostUp() {
        String clusterIp = getString("Cluster_Ip");
        // A missing or blank address gives false without probing. The probe waits at most one
        // second.
        return StringUtils.isNotBlank(clusterIp)
                && virtualConfigurationManager.isHostAvailable(clusterIp, CLUSTER_PORT, 1, TimeUnit.SECONDS);
    }

    public List<String> getMappedHostsList() {
        return virtualConfigurationManager.getMappedHostsList();
    }

    /** The CVM names by host, in configuration order. */
    public Map<String, String> getCVMsFromConfig() {
        // Keeps slot order. A slot with either part blank is skipped, and gaps are allowed since
        // all MAX_CVMS slots are read. The same host in two slots keeps its first position with
        // the later name.
        Map<String, String> cvms = new LinkedHashMap<>();
        for (int i = 0; i < MAX_CVMS; i++) {
            String host = getString(ConfigurationKeys.getCvmHostKey(i));
            String name = getString(ConfigurationKeys.getCvmNameKey(i));
            if (StringUtils.isNoneBlank(host, name)) {
                cvms.put(host, name);
            }
        }
        return cvms;
    }

    /** The mapped hosts are keyed by host address. */
    public void saveCvmDetailsToConfig(Map<String, MappedHost> mappedHosts) {
        // Hosts are processed in the map's key order.
        saveCvmDetailsToConfig(mappedHosts.keySet());
    }

    /**
     * Replaces the CVM entries with the CVM found on each of the hosts; hosts without one get no
     * entry.
     */
    public void saveCvmDetailsToConfig(Collection<String> hosts) {
        // Every slot is cleared first so entries from a longer earlier list cannot survive.
        for (int i = 0; i < MAX_CVMS; i++) {
            config.clearProperty(SECTION, ConfigurationKeys.getCvmHostKey(i));
            config.clearProperty(SECTION, ConfigurationKeys.getCvmNameKey(i));
        }
        // i counts written slots, not hosts, so entries stay packed. For hosts A, B, C where B has
        // no CVM, A goes to slot 0 and C to slot 1. Once MAX_CVMS slots are filled, later hosts
        // are not queried.
        int i = 0;
        for (String host : hosts) {
            VirtualMachine cvm = (i < MAX_CVMS) ? getCvmOnHost(host) : null;
            if (cvm != null) {
                config.setProperty(SECTION, ConfigurationKeys.getCvmHostKey(i), host);
                config.setProperty(SECTION, ConfigurationKeys.getCvmNameKey(i), cvm.getName());
                i++;
            }
        }
    }

    /** The CVM in the host's inventory, or null. */
    public VirtualMachine getCvmOnHost(String host) {
        // Returns the first CVM in the host's VM list. A missing service instance or host, or a
        // RemoteException, gives null; other exceptions propagate.
        try {
            ServiceInstance si = vmwareConnection.getServiceInstance(host);
            HostSystem hostSystem = (si == null) ? null : hostSystemUtils.getHostUsingIPOrDNSName(si, host);
            VirtualMachine[] vms = (hostSystem == null) ? null : hostSystemUtils.getVirtualMachines(hostSystem);
            if (vms != null) {
                for (VirtualMachine vm : vms) {
                    if (isCvm(vm.getName())) {
                        return vm;
                    }
                }
            }
        } catch (RemoteException e) {
            logger.error("getCvmOnHost() - unable to read the VMs of host {}, error: {}", host, e.toString());
        }
        logger.debug("getCvmOnHost() - no Controller VM found on host {}", host);
        return null;
    }

    public List<VirtualMachine> filterOutHyperflexSpecialVms(List<VirtualMachine> vms) {
        if (vms == null) {
            return null;
        }
        // Removes both CVMs and vCLS VMs; a null list stays null.
        return vms.stream().filter(vm -> !isCvm(vm.getName()) && !virtualMachineUtils.isVClsVm(vm)).collect(Collectors.toList());
    }

    public List<PrioritizedVM> filterOutHyperflexSpecialFromPrioritizedVMs(List<PrioritizedVM> vms) {
        if (vms == null) {
            return null;
        }
        // Virtual apps are kept whatever their name. Only CVM names are removed here, not vCLS
        // ones.
        return vms.stream().filter(vm -> vm.isVirtualApp() || !isCvm(vm.getVMName())).collect(Collectors.toList());
    }

    public void logHyperflexRestserviceUnavailable() {
        // Formatting failures are only logged, so callers never see an exception from this.
        try {
            getServiceManager().getApplicationErrorHandler().put(
                    new VirtualizationFeaturesFormatter(ShutdownEvents.HYPERFLEX_RESTSERVICE_UNAVAILABLE).format(null));
        } catch (FormatterException | UnsupportedLocaleException e) {
            logger.error("logHyperflexRestserviceUnavailable() - error logging event", e);
        }
    }

    public void logClusterShutdownEvent() { virtualLoggingUtils.logClusterShutdownEvent(); }
    public void logClusterShutdownSuccessEvent() { virtualLoggingUtils.logClusterShutdownSuccessEvent(); }
    public void logClusterFailedShutdownEvent() { virtualLoggingUtils.logClusterFailedShutdownEvent(); }
    public void logClusterShutdownTimeoutEvent() { virtualLoggingUtils.logClusterShutdownTimeoutEvent(); }
    public void logClusterStartupEvent() { virtualLoggingUtils.logClusterStartupEvent(); }
    public void logClusterAlreadyUpEvent() { virtualLoggingUtils.logClusterAlreadyUpEvent(); }
    public void logClusterFailedStartupEvent() { virtualLoggingUtils.logClusterFailedStartupEvent(); }
    public void logClusterStartupTimeoutEvent() { virtualLoggingUtils.logClusterStartupTimeoutEvent(); }
    public void logCVMShutdownEvent(String cvmName) { virtualLoggingUtils.logCVMShutdownEvent(cvmName); }
    public void logCVMShutdownFailEvent(String cvmName) { virtualLoggingUtils.logCVMShutdownFailEvent(cvmName); }
    public void logCVMStartupEvent(String cvmName) { virtualLoggingUtils.logCVMStartupEvent(cvmName); }
    public void logCVMStartupWaitEvent() { virtualLoggingUtils.logCVMStartupWaitEvent(); }

    private boolean isCvm(String vmName) {
        // Case-sensitive; a null name is not a CVM.
        return StringUtils.startsWith(vmName, CVM_NAME_PREFIX);
    }

    private int getDuration(boolean isAdvancedSetup, int upsIndex, String key) {
        return isAdvancedSetup ? virtualConfigurationManager.getDurationAdvanced(upsIndex, key)
                : virtualConfigurationManager.getDurationGlobal(key);
    }

    private String getString(String key) {
        // An absent key gives null, not an empty string.
        return config.containsKey(SECTION, key) ? config.getString(SECTION, key) : null;
    }

    private int getInt(String key, int defaultValue) {
        return config.containsKey(SECTION, key) ? config.getInt(SECTION, key) : defaultValue;
    }

    private void setOptional(String key, String value) {
        // A blank value removes the key instead of storing the blank.
        if (StringUtils.isNotBlank(value)) {
            config.setProperty(SECTION, key, value);
        } else if (config.containsKey(SECTION, key)) {
            config.clearProperty(SECTION, key);
        }
    }
}
