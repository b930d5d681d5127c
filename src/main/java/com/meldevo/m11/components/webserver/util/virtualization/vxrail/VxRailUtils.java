package com.meldevo.m11.components.webserver.util.virtualization.vxrail;

import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanUtils;
import com.meldevo.m11.components.webserver.model.PrioritizedVM;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualizationLoggingUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.HostSystemUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VirtualMachineUtils;
import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.InetAddressValidator;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;
import com.meldevo.pcns.nmc.NmcConnectionManager;
import com.meldevo.pcns.nmc.NmcRestConnection;
import com.meldevo.pcns.nmc.request.NmcDetails;
import com.meldevo.pcns.restservice.ConnectionFailException;
import com.meldevo.pcns.restservice.RestConnectionStatus;
import com.meldevo.pcns.trustmanagement.TrustStoreManager;
import com.meldevo.pcns.trustmanagement.UnverifiedCertificateManager;
import com.meldevo.pcns.util.CountdownTimer;
import com.meldevo.pcns.vxrail.VxRailConnection;
import com.meldevo.pcns.vxrail.VxRailConnectionManager;
import com.meldevo.pcns.vxrail.VxRailDetails;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;

/**
 * Utility class for VxRail VCenter and host handling.
 */
@Setter
public class VxRailUtils {
    /**
     * Name tag passed with every NMC cluster shutdown event so those events name this platform.
     */
    public  static final String   VX_RAIL                   = "VxRail";
    private static       Logger   logger                    = LogManager.getLogger(VxRailUtils.class);
    private static final String   ESRS_VM_PATTERN           = "ESRS_VE";

    /**
     * Excluded from the class-level setters; only isVxRailManagerVm assigns it, as a cache of the
     * VM last found to be the manager.
     */
    @Setter(AccessLevel.NONE)
    private              VirtualMachine vxRailManagerVm         = null;
    @NonNull private VirtualMachineUtils    virtualMachineUtils;
    @NonNull private ConfigurationManager                 config;
    @NonNull VirtualConfigurationManager virtualConfig;
    @NonNull VirtualizationLoggingUtils virtualLoggingUtils;
    @NonNull AuthHelper                          authHelper;
    @NonNull NmcConnectionManager                nmcConnectionManager;
    @NonNull VxRailConnectionManager             vxRailConnectionManager;
    @NonNull private HostSystemUtils      hostSystemUtils;
    @NonNull private VsanUtils                   vsanUtils;
    @NonNull private UnverifiedCertificateManager unverifiedCertificateManager;
    @NonNull private TrustStoreManager            trustStoreManager;
    /**
     * Filters out VXRail VM list which includes System sub-type VM's
     * 
     * @param workingVms
     * @return list of VM's to manage by the webserver
     */
    public List<VirtualMachine> filterOutVxRailSpecialVms(List<VirtualMachine> workingVms) {
        logger.debug("filterOutVxRailSpecialVms() - start");
        if (workingVms == null || workingVms.isEmpty()) {
            logger.debug("filterOutVxRailSpecialVms() - list is null or empty");
            return workingVms;
        }

        logger.debug("filterOutVxRailSpecialVms() - start, retrieved vmList of size {}", workingVms.size());

        // Returns a new list; null or empty input is handed back as the same instance.
        return workingVms.stream().filter(vm -> !this.isSystemVm(vm)).collect(Collectors.toList());
    }

    /**
     * Filter out not-orchestrated VMList from VxRail Environment
     * 
     * @param prioritizedVMs
     * @return list of VM's excluding system VM's to manage by the webserver
     */
    public List<PrioritizedVM> filterOutVxRailSpecialVmFromPrioritizedVMs(List<PrioritizedVM> prioritizedVMs) {

        logger.debug("filterOutVxRailSpecialVmFromPrioritizedVMs() - start");
        if (prioritizedVMs == null || prioritizedVMs.isEmpty()) {
            logger.debug("filterOutVxRailSpecialVmFromPrioritizedVMs() - list is null");
            return prioritizedVMs;
        }

        logger.debug("filterOutVxRailSpecialVmFromPrioritizedVMs() - retrieved vmList of size {}", prioritizedVMs.size());

        // Returns a new list; null or empty input is handed back as the same instance.
        return prioritizedVMs.stream().filter(vm -> !this.isSystemVm(vm)).collect(Collectors.toList());
    }

    /**
     * Checks run cheapest first: vCLS, then the manager lookup (which may resolve DNS), then the
     * name prefix. A null VM is kept, not filtered.
     */
    private boolean isSystemVm(VirtualMachine vms) {
        if (vms == null) {
            return false;
        }

        boolean isSystemVm = false;
        if (virtualMachineUtils.isVClsVm(vms)) {
            logger.debug("isSystemVm() - vCLS VM found");
            isSystemVm = true;
        } else if (this.isVxRailManagerVm(vms)) {
            logger.debug("isSystemVm() - VxRail manager VM found");
            isSystemVm = true;
        } else if (this.isEsrsVm(vms)) {
            logger.debug("isSystemVm() - ESRS VM found");
            isSystemVm = true;
        }

        return isSystemVm;
    }

    private boolean isSystemVm(PrioritizedVM vm) {
        boolean isSystemVM = false;
        
        // vApps are never filtered and vSAN witnesses always are; both are decided before the
        // backing VM is needed.
        if(vm.isVirtualApp()) {
            logger.debug("isSystemVm() - priorizied VM {} is vApp, not filtering it out", vm.getVMName() );
            return false;
        } else if (vm.isvSanWitness()) {
            logger.debug("isSystemVm() - vSan Witness VM found: {}", vm.getVMName());
            return true;
        }
        
        VirtualMachine virtualMachine = vm.getVirtualMachine();
        
        // Without a backing VM none of the checks below can run, so the entry is kept rather than
        // dropped.
        if (virtualMachine == null) {
            logger.error("isSystemVm() - priorizied VM {} has no virtual machine set, cannot check for IPs", vm.getVMName());
            return false;
        }
        
        if (this.isVxRailManagerVm(virtualMachine)) {
            logger.debug("isSystemVm() - VxRail manager VM found");
            isSystemVM = true;
        } else if (virtualMachineUtils.isVClsVm(virtualMachine)) {
            logger.debug("isSystemVm() - vCLS VM found");
            isSystemVM = true;
        } else if (this.isEsrsVm(virtualMachine)) {
            logger.debug("isSystemVm() - ESRS VM found");
            isSystemVM = true;
        } else if(vm.isVCSA()) {
            logger.debug("isSystemVm() - VCSA VM found");
            isSystemVM = true;
        }
        
        return isSystemVM;
    }

    private boolean isEsrsVm(VirtualMachine vms) {
        boolean isEsrsVm = false;
        try {
            // Case-insensitive prefix match, so "esrs_ve-01" counts. A failure reading the name
            // counts as not ESRS.
            isEsrsVm = StringUtils.startsWithIgnoreCase(vms.getName(), ESRS_VM_PATTERN);
            logger.debug("isEsrsVm() - VM {} is ESRS VM: {}", vms.getName(), isEsrsVm);
        } catch (NullPointerException nullPointerException) {
            logger.error("isEsrsVm() - failed to retrieve VM name, error: {}", nullPointerException);
        }

        return isEsrsVm;
    }

    /**
     * Checks whether the provided VM is a VxRailManager VM. It tries to compare with the already known
     * VxRailManagerVM, if not available it tries to get it from the configured VxRail Manager IP or FQDN.
     *
     * @param vm
     *            the VM to check
     * @return true if any of the VxRailManager VM details match the provided VM
     */
    public boolean isVxRailManagerVm(VirtualMachine vm) {
        if (vm == null) {
            logger.debug("isVxRailManagerVm() - VM is null, no check needed");
            return false;
        }

        // Identity match against the cached manager VM skips the DNS and inventory lookups on
        // every later call.
        if (vxRailManagerVm != null && vm == vxRailManagerVm) {
            try {
                logger.debug("isVxRailManagerVm() - VM {} is VxRail Manager VM", vm.getName());
            } catch (NullPointerException nullPointerException) {
                logger.error("isVxRailManagerVm() - failed to retrieve VM names, error: {}", nullPointerException);
            }
            return true; // it was already found before
        }

        VirtualMachine matchingVm = null;
        // Without a configured address there is nothing to match against, so no VM is ever treated
        // as the manager.
        String hostname = this.getClusterIP();

        if (StringUtils.isEmpty(hostname)) {
            logger.error("isVxRailManagerVm() - VxRail Manager IP/FQDN not configured, cannot detect VM");
            return false;
        } else {
            String hostIp = null;
            try {
                // Resolves the configured name to an address first; a lookup failure is logged and
                // the DNS-name search below is tried instead.
                hostIp = InetAddress.getByName(hostname).getHostAddress();
                logger.debug("isVxRailManagerVm() - retrieving VxRail Manager {} by IP {}", hostname, hostIp);
                matchingVm = hostSystemUtils.getVirtualMachineByIp(hostIp);
            } catch (UnknownHostException unknownHost) {
                logger.error("isVxRailManagerVm() - Unknown host {}, cannot determine VxRail Manager VM by IP, error: {}", hostname, unknownHost);
            }

            if(matchingVm == null) {
                logger.debug("isVxRailManagerVm() - retrieving vxRail Manager by FQDN {}", hostname);
                matchingVm = hostSystemUtils.getVirtualMachineByDnsName(hostname);
            }

            if (matchingVm != null) {
                try {
                    // Matches by object identity or by equal VM names. The VM passed in, not the
                    // looked-up one, is cached.
                    if (vm == matchingVm || StringUtils.equals(matchingVm.getName(), vm.getName())) {
                        logger.debug("isVxRailManagerVm() - VM is VxRailManager VM and needs to be filtered out");
                        vxRailManagerVm = vm; // keep the found VM
                        return true;
                    } else {
                        logger.debug("isVxRailManagerVm() - VM does not match VxRailManager VM");
                        return false;
                    }
                } catch (NullPointerException nullPointerException) {
                    // On a name read failure the method falls through to the configured-IP check
                    // below instead of returning.
                    logger.error("isVxRailManagerVm() - failed to retrieve VM names, error: {}", nullPointerException);
                }

            }
        }

        // ip/fqdn/name was not found, check ips configured
        if (virtualMachineUtils.isVmIp(hostname, vm)) {
            logger.debug("isVxRailManagerVm() - VM has VxRailManager VM IP configured and needs to be filtered out");
            vxRailManagerVm = vm; // keep the found VM
            return true;
        }

        return false;
    }

    /**
     * Find the Vxrail Manager VM from the VMs on the server
     * 
     * @param vms
     * @return VirtualMachine or null
     */
    public VirtualMachine findVxRailManagerVM(@NonNull VirtualMachine[] vms) {
        // Returns the first match or null. Each call may also replace the cached manager VM.
        VirtualMachine foundVm = null;
        
        for(VirtualMachine vm : vms) {
            if (isVxRailManagerVm(vm)) {
                foundVm = vm;
                break;
            }
        }
        return foundVm;
    }

    /**
     * Loads up the application configuration and generates a new {@link VxRailDetails} object which stores the details
     * of the VxRail Manager.
     * 
     * @return a {@link VxRailDetails} object with the parsed data
     */
    public VxRailDetails loadVxRailDetails() {
        logger.debug("loadVxRailDetails() - start");

        String hostname = getClusterIP();

        VxRailDetails vxRailDetails = new VxRailDetails(hostname);
        // Same values as doClusterShutdown, minus the certificate, retry, timeout and dry-run
        // settings.
        vxRailDetails.setShutdownDelay(getShutdownDelay());
        vxRailDetails.setShutdownDuration(getShutdownDuration());
        vxRailDetails.setVxRailUsername(authHelper.getVCenterUser());
        vxRailDetails.setVxRailPassword(authHelper.getVCenterPassword());
        logger.debug("loadVxRailDetails() - end, creating details for host {}", hostname);
        return vxRailDetails;
    }

    /**
     * Saves VxRail related data that is relevant to the INI file.
     * 
     * @param details
     *            {@link VxRailDetails} object related the VxRail manager host to save
     */
    public void saveVxRailDetails(@NonNull VxRailDetails details) {
        // Writes only address, delay and duration; credentials in the details are not stored here.
        config.setProperty("VxRailClusterDetails", "Cluster_Ip", details.getVxRailManagerIp());
        config.setProperty("VxRailClusterDetails", "cluster_shutdown_delay", details.getShutdownDelay());
        config.setProperty("VxRailClusterDetails", "cluster_shutdown_duration", details.getShutdownDuration());
    }

    /**
     * Returns the set shutdown delay for the cluster VMs
     */
    public int getShutdownDelay() {
        // The built-in default is used when the key is absent; when present the value is validated
        // against 0 to 172800.
        int delay = VMSettings.VXRAIL_DEFAULT_CLUSTER_SHUTDOWN_DELAY;
        if (config.containsKey("VxRailClusterDetails", "cluster_shutdown_delay")) {
            IntRangeSetValidator delayValidator = new IntRangeSetValidator(VMSettings.VXRAIL_DEFAULT_CLUSTER_SHUTDOWN_DELAY);
            delayValidator.add(0, 172800);
            delay = config.getInt("VxRailClusterDetails", "cluster_shutdown_delay", delayValidator);
        }

        return delay;
    }

    /**
     * The section argument is not read; the value always comes from VxRailClusterDetails.
     */
    public void getShutdownDelay(VMSettings cfg, String section) {
        int delay = this.getShutdownDelay();
        cfg.setVxRailShutdownDelay(delay);
    }

    /**
     * Returns the set shutdown duration for the cluster VMs
     */
    public int getShutdownDuration() {
        // 300 applies when the key is absent; a present value is validated against 0 to 172800
        // with 300 as its default.
        int duration = 300;
        if (config.containsKey("VxRailClusterDetails", "cluster_shutdown_duration")) {
            IntRangeSetValidator durationValidator = new IntRangeSetValidator(300);
            durationValidator.add(0, 172800);
            duration = config.getInt("VxRailClusterDetails", "cluster_shutdown_duration", durationValidator);
        }

        return duration;
    }

    /**
     * The section argument is not read; the value always comes from VxRailClusterDetails.
     */
    public void getShutdownDuration(VMSettings cfg, String section) {
        int delay = this.getShutdownDuration();
        cfg.setVxRailShutdownDuration(delay);
    }

    /**
     * Sends the VxRail Cluster shutdown request to an NMC using the current VxRail data
     */
    public void doClusterShutdown() {
        logger.debug("doClusterShutdown() - start");
        // All settings are read fresh from config on each call, so changes apply on the next
        // shutdown without a restart.
        VxRailDetails vxRailDetails = new VxRailDetails(this.getClusterIP());
        vxRailDetails.setShutdownDelay(this.getShutdownDelay());
        vxRailDetails.setShutdownDuration(this.getShutdownDuration());
        vxRailDetails.setVxRailUsername(authHelper.getVCenterUser());
        vxRailDetails.setVxRailPassword(authHelper.getVCenterPassword());
        vxRailDetails.setVxRailCert(this.getClusterCert());
        vxRailDetails.setPcnsIp(virtualConfig.getLocalHostIP());
        vxRailDetails.setRetryLimit(this.getRetryLimit());
        vxRailDetails.setRetryInterval(this.getRetryInterval());
        vxRailDetails.setNetworkTimeout(this.getNetworkTimeout());
        vxRailDetails.setDryrun(this.isDryRun());

        // The success flag returned by the retry loop is not used here; outcomes show only in the
        // logged events.
        this.sendNmcClusterStopRequestWithRetries(vxRailDetails, this.getNmcIps(), this.getNMCPort(), authHelper.getPowerChuteUsername(),
                authHelper.getAuthenticationPhrase());
    }

    /**
     * Sends the NMC request to stop the cluster.
     * 
     * @param vxRailDetails
     *            the VxRail details specific to the VxRail Manager system that is intended to be stopped
     * @param nmcs
     *            the NMCs to use for sending out the shutdown request
     * @param port
     *            the port for reaching out to the specified NMCs
     * @param user
     *            the linked (PowerChute) account username to use for authentication and command execution
     * @param pass
     *            the linked (PowerChute) account password used to authenticate with the NMCs / VxRail Manager
     * @return true if the NMC has accepted the request and there is no more need for retries, false otherwise
     */
    private boolean sendNmcClusterStopRequestWithRetries(@NonNull VxRailDetails vxRailDetails, @NonNull List<String> nmcs, int port, @NonNull String user, @NonNull String pass) {
        logger.debug("sendNmcClusterStopRequestWithRetries() - start");

        // Each round tries every NMC in list order and stops at the first that accepts. The
        // do-while runs at least one round even when the retry limit is 0. An empty NMC list sends
        // nothing but still waits each round.
        boolean success = false;
        int retry = 0;

        do {
            for (String nmcIp : nmcs) {
                logger.debug("sendNmcClusterStopRequestWithRetries() - attempt shutdown via nmc:{}", nmcIp);

                NmcDetails nmcDetails = new NmcDetails();
                nmcDetails.setUsername(user);
                nmcDetails.setPassword(pass);
                nmcDetails.setNmcIp(nmcIp);
                nmcDetails.setPort(port);
                nmcDetails.setAcceptUntrustedCerts(this.isNMCAcceptAllCerts());
                nmcDetails.setConnectionTimeout(this.getNMCConnectionTimeout());
                virtualLoggingUtils.logNMCClusterShutdownCommandSentEvent(nmcIp, VX_RAIL);

                success = this.sendNmcClusterStopRequest(nmcDetails, vxRailDetails);
                if (success) {
                    logger.info("sendNmcClusterStopRequestWithRetries() - succesfull shutdown via nmc:{}", nmcIp);
                    virtualLoggingUtils.logNMCClusterShutdownSuccessEvent(nmcIp, VX_RAIL);
                    break;
                } else {
                    logger.debug("sendNmcClusterStopRequestWithRetries() - unsuccesfull shutdown via nmc:{}", nmcIp);
                    virtualLoggingUtils.logNMCClusterShutdownNotCompleteEvent(nmcIp, VX_RAIL);
                }
            }

            // Counts rounds, not single requests: with 2 failing NMCs and a limit of 3 there are 6
            // requests.
            retry++;

            if (success) {
                break;
            }

            // wait for retry interval
            CountdownTimer retryTimer = new CountdownTimer(vxRailDetails.getRetryInterval(), TimeUnit.SECONDS);
            retryTimer.sleep();
        } while (!success && retry < vxRailDetails.getRetryLimit());

        logger.debug("sendNmcClusterStopRequestWithRetries() - end, success: {}", success);
        return success;
    }

    /**
     * Connects to the provided NMC and attempts to issue the stop command towards VxRail Manager based on the given
     * {@link VxRailDetails} object.
     * 
     * @param nmcDetails
     *            the {@link NmcDetails} object holding the connection details towards the NMC
     * @param vxRailDetails
     *            the {@link VxRailDetails} with the host details of the VxRail Manager intended to be stopped
     * @return true if the NMC has accepted the request and there is no more need for retries, false otherwise
     */
    public boolean sendNmcClusterStopRequest(@NonNull NmcDetails nmcDetails, @NonNull VxRailDetails vxRailDetails) {
        logger.info("sendNMCClusterStopRequest() {} ", nmcDetails.getNmcIp(), vxRailDetails.getVxRailManagerIp());
        // Only RemoteException and IllegalStateException map to false; any other runtime exception
        // reaches the caller and ends the retry loop.
        NmcRestConnection connection = nmcConnectionManager.getConnection(nmcDetails);

        try {
            connection.stopVxRailCluster(vxRailDetails, virtualLoggingUtils);
            return true;
        } catch (RemoteException | IllegalStateException e) {
            logger.error("Unable to use NMC {} to shutdown the VxRail Cluster", nmcDetails.getNmcIp());
            return false;
        }
    }

    /**
     * Returns the currently set Cluster IP address from the config.
     */
    public String getClusterIP() {
        InetAddressValidator ipValidator = new InetAddressValidator();
        // Returns whatever the config layer yields for this key after address validation; callers
        // treat an empty result as not configured.
        return config.getString("VxRailClusterDetails", "Cluster_Ip", ipValidator);
    }

    /**
     * Returns the currently set Cluster Certificate from the keystore
     */
    public X509Certificate getClusterCert() {
        logger.debug("getVxRailClusterCert() - start");
        // Null when no certificate is in the keystore; the shutdown request is still sent with a
        // null certificate.
        X509Certificate vxrailCert = trustStoreManager.getVxRailCertificate().orElse(null);
        if (vxrailCert != null) {
            logger.debug("getClusterCert(): VxRail Certificate: {}", vxrailCert.getSubjectX500Principal().getName());
        } else {
            logger.error("getClusterCert(): VxRail certificate has not been added to PowerChute-keystore");
        }
        logger.debug("getVxRailClusterCert() - end");

        return vxrailCert;
    }

    /**
     * Sets a new shutdown delay to the INI.
     */
    public void setShutdownDelay(Integer shutdownDelay) {
        config.setProperty("VxRailClusterDetails", "cluster_shutdown_delay", shutdownDelay);
    }

    /**
     * Sets a new shutdown duration to the INI.
     */
    public void setShutdownDuration(Integer shutdownDuration) {
        config.setProperty("VxRailClusterDetails", "cluster_shutdown_duration", shutdownDuration);
    }

    /**
     * Returns the network timeout value from the INI.
     */
    public Integer getNetworkTimeout() {
        IntRangeSetValidator networkTimeoutValidator = new IntRangeSetValidator(15);
        networkTimeoutValidator.add(0, 172800);
        // 15 applies when the key is absent; a present value is validated against 0 to 172800.
        int networkTimeout = 15;
        if (config.containsKey("VxRailClusterDetails", "network_timeout")) {
            networkTimeout = config.getInt("VxRailClusterDetails", "network_timeout", networkTimeoutValidator);
        }

        return networkTimeout;
    }

    /**
     * Unlike the no-argument getter, this reads the given section, and leaves cfg untouched when
     * the key is absent or cannot be converted.
     */
    public void getNetworkTimeout(VMSettings cfg, String section) {
        IntRangeSetValidator networkTimeoutValidator = new IntRangeSetValidator(15);
        networkTimeoutValidator.add(0, 172800);
        final String KEY = "network_timeout";
        try {
            if (config.containsKey(section, KEY)) {
                int networkTimeout = config.getInt(section, KEY, networkTimeoutValidator);

                cfg.setVxRailNetworkTimeout(networkTimeout);
            }
        } catch (ConversionException ignore) {
            logger.debug(ignore);
        }
    }

    public void setNetworkTimeout(Integer networkTimeout) {
        config.setProperty("VxRailClusterDetails", "network_timeout", networkTimeout);
    }

    /**
     * Returns the retry interval from the INI.
     */
    public Integer getRetryInterval() {
        IntRangeSetValidator retryIntervalValidator = new IntRangeSetValidator(15);
        retryIntervalValidator.add(0, 172800);
        // An absent key yields 10, while the validator's own default is 15, so an absent key and
        // an invalid value can give different intervals.
        int retryInterval = 10;
        if (config.containsKey("VxRailClusterDetails", "retry_interval")) {
            retryInterval = config.getInt("VxRailClusterDetails", "retry_interval", retryIntervalValidator);
        }

        return retryInterval;
    }

    /**
     * Leaves cfg unchanged when the key is absent or cannot be converted.
     */
    public void getRetryInterval(VMSettings cfg, String section) {
        IntRangeSetValidator retryIntervalValidator = new IntRangeSetValidator(15);
        retryIntervalValidator.add(0, 172800);
        final String KEY = "retry_interval";
        try {
            if (config.containsKey(section, KEY)) {
                int retryInterval = config.getInt(section, KEY, retryIntervalValidator);

                cfg.setVxRailRetryInterval(retryInterval);
            }
        } catch (ConversionException ignore) {
            logger.debug(ignore);
        }
    }

    public void setRetryInterval(Integer retryInterval) {
        config.setProperty("VxRailClusterDetails", "retry_interval", retryInterval);
    }

    /**
     * Returns the retry limit from the INI.
     */
    public Integer getRetryLimit() {
        IntRangeSetValidator retryLimitValidator = new IntRangeSetValidator(3);
        retryLimitValidator.add(0, 172800);
        // Counts rounds of the retry loop; one round always runs even at 0.
        int retryLimit = 3;
        if (config.containsKey("VxRailClusterDetails", "retry_limit")) {
            retryLimit = config.getInt("VxRailClusterDetails", "retry_limit", retryLimitValidator);
        }

        return retryLimit;
    }

    /**
     * Leaves cfg unchanged when the key is absent or cannot be converted.
     */
    public void getRetryLimit(VMSettings cfg, String section) {
        IntRangeSetValidator retryLimitValidator = new IntRangeSetValidator(3);
        retryLimitValidator.add(0, 172800);
        final String KEY = "retry_limit";
        try {
            if (config.containsKey(section, KEY)) {
                int retryLimit = config.getInt(section, KEY, retryLimitValidator);

                cfg.setVxRailRetryLimit(retryLimit);
            }
        } catch (ConversionException ignore) {
            logger.debug(ignore);
        }
    }

    public void setRetryLimit(Integer retryLimit) {
        config.setProperty("VxRailClusterDetails", "retry_limit", retryLimit);
    }

    /**
     * Retrieves the NMC IP Addresses from the INI.
     * 
     * @return a list of the currently configured NMC ip addresses
     */
    public List<String> getNmcIps() {
        List<String> nmcIps = new ArrayList<>();
        int i = 0; // counter

        // Keys are read from index 0 upward and reading stops at the first missing index, so an
        // entry after a gap is never read.
        while (config.containsKey("NetworkManagementCard", ConfigurationKeys.getNMCAddressKey(i))) {
            nmcIps.add(config.getString("NetworkManagementCard", ConfigurationKeys.getNMCAddressKey(i)));
            i++;
        }

        return nmcIps;
    }

    /**
     * Returns the port that will be used for communication towards an NMC for shutdown.
     */
    public Integer getNMCPort() {
        // Accepted ports are 443 or 5000 to 32678; a conversion or argument error falls back to
        // 443.
        IntRangeSetValidator portValidator = new IntRangeSetValidator(443);
        portValidator.add(443);
        portValidator.add(5000, 32678);

        Integer port;
        try {
            port = config.getInt("NetworkManagementCard", "port", portValidator);
        } catch (ConversionException | IllegalArgumentException e) {
            logger.error(e);
            port = portValidator.getDefault();
        }

        return port;
    }

    /**
     * Checks if the WS accepts all untrusted certificates from the NMC.
     */
    public boolean isNMCAcceptAllCerts() {
        return config.getBoolean("NetworkManagementCard", "acceptCerts", false);
    }

    /**
     * Returns the NMC connection timeout to be used with the NMC communication.
     */
    public Integer getNMCConnectionTimeout() {
        // Read from the NMC section, separate from the VxRail network_timeout key; defaults to 10.
        return config.getInt("NetworkManagementCard", "network_timeout", 10);
    }

    /**
     * Returns a {@link VxRailConnection} instance, newly created or returned from the manager, for the provided
     * {@link VxRailDetails}.
     * 
     * @param vxRailDetails
     *            the host details for the VxRail Manager
     * @return a new or cached connection instance
     */
    protected VxRailConnection getVxRailConnection(VxRailDetails vxRailDetails) {
        return vxRailConnectionManager.getConnection(vxRailDetails);
    }

    /**
     * Checks if the given host details specify a valid VxRail Manager by trying to query the version.
     * 
     * @param vxRailDetails
     *            the host details to check
     * @return a RestConnectionStatus specifying whether the connection has been established or not
     */
    public RestConnectionStatus checkConnection(@NonNull VxRailDetails vxRailDetails) {
        logger.debug("checkConnection() - start");

        RestConnectionStatus connectionStatus = RestConnectionStatus.OK;

        // Rejects incomplete details before any connection is created or cached.
        if (!vxRailDetails.hasValidConnectionDetails()) {
            throw new IllegalArgumentException("Host, username or password cannot be empty");
        }

        VxRailConnection connection = this.getVxRailConnection(vxRailDetails);

        try {
            String version = connection.getClusterProductVersion();
            logger.info("checkConnection() - connection established, VxRail Application version: {}", version);
        } catch (RemoteException e) {
            // read out status code from remote exp
            connectionStatus = RestConnectionStatus.UNAVAILABLE;
            // 401 is reported as UNAUTHORIZED. 503 becomes CERTIFICATE_UNTRUSTED only when a
            // certificate chain could be taken from the exception; every other failure stays
            // UNAVAILABLE.
            if (e.getCause() instanceof ConnectionFailException) {
                ConnectionFailException connException = (ConnectionFailException) e.getCause();
                if (HttpStatus.UNAUTHORIZED == connException.getStatusCode()) {
                    connectionStatus = RestConnectionStatus.UNAUTHORIZED;
                    logger.error("checkConnection() - credentials invalid, returning {}", connectionStatus);
                    return connectionStatus;
                } else if (HttpStatus.SERVICE_UNAVAILABLE == connException.getStatusCode()) {
                    if (unverifiedCertificateManager.addCertificateChainByException("vxrail", e)) {
                        connectionStatus = RestConnectionStatus.CERTIFICATE_UNTRUSTED;
                    }
                }
            }

            logger.error("checkConnection() - unable to connect to VxRail service, returning {}, error: {}", connectionStatus, e);
            return connectionStatus;
        } catch (Exception e) {
            logger.error("checkConnection() - unable to connect to VxRail service, returning {}, error: {}",
                    RestConnectionStatus.UNAVAILABLE, e);
            return RestConnectionStatus.UNAVAILABLE;
        }

        logger.debug("checkConnection() - end, connection established");

        return connectionStatus;
    }

    /**
     * Determines if VCSA is deployed on a VxRail host that is also part of a VSAN cluster.
     * 
     * @return true if VCSA is deployed on a VxRail host that is also part of a VSAN cluster, false otherwise
     */
    public boolean isVcsaOnVxRailVsanHost() {

        // All three values are fetched even when an earlier one is false, so the vSAN check always
        // runs and all three get logged.
        boolean vxRailSupported = virtualConfig.isVxRail();
        boolean vcsaSupported = virtualConfig.isVCSA();
        boolean vcsaDeployedToVsan = vsanUtils.isVcsaOnAVsanHost();

        logger.debug("isVcsaOnVxRailVsanHost() - VxRail Supported: {}, VCSA Supported: {}, VCSA deployed to VSAN: {}",
                vxRailSupported, vcsaSupported, vcsaDeployedToVsan);

        return vxRailSupported && vcsaSupported && vcsaDeployedToVsan;
    }

    /**
     * Queries the INI for a dry run setting.
     * 
     * @return true if a dry run is desired
     */
    public boolean isDryRun() {
        return config.getBoolean("VxRailClusterDetails", "dry_run", false);
    }

    public void setDryRun(Boolean isDryRun) {
        config.setProperty("VxRailClusterDetails", "dry_run", isDryRun);
    }

    /*
     * Return the delay time in minutes for the Server Scheduled Task
     */
    public int getScheduledTaskDelay() {

        // The stored value is in seconds, validated against 0 to 172800.
        IntRangeSetValidator delayValidator = new IntRangeSetValidator(VMSettings.VXRAIL_DEFAULT_SCHEDULED_START_DELAY);
        delayValidator.add(0, 172800);
        int delaySeconds = VMSettings.VXRAIL_DEFAULT_SCHEDULED_START_DELAY;

        try {
            if (config.containsKey("VxRailClusterDetails", "scheduled_start_delay")) {

                delaySeconds = config.getInt("VxRailClusterDetails", "scheduled_start_delay", delayValidator);
            } else {
                // if the value is not present, add it here
                config.setProperty("VxRailClusterDetails", "scheduled_start_delay", VMSettings.VXRAIL_DEFAULT_SCHEDULED_START_DELAY);
            }
        } catch (ConversionException | IllegalArgumentException e) {
            // On a read error the default seconds are kept and still converted below.
            logger.warn("getScheduledTaskDelay() - Unexpected exception: {}", e);
        }

        // Conversion to minutes truncates: 90 s gives 1 and 59 s gives 0.
        int vxRailScheduledStartDelay = (int) TimeUnit.MINUTES.convert(delaySeconds, TimeUnit.SECONDS);
        logger.debug("getScheduledTaskDelay() - VM Scheduled Task delay read from INI as: {}", vxRailScheduledStartDelay);
        return vxRailScheduledStartDelay;

    }

    /**
     * Checks if the provided {@link NmcDetails} can use the stopVxRail command
     * 
     * @param nmcDetails
     *            the NMC details with authentication details as well
     * @return true when the stop command is supported, false when not or when not reachable
     */
    public boolean checkNmcShutdownSupport(@NonNull NmcDetails nmcDetails) {

        boolean nmcVersion20 = false;

        NmcRestConnection connection = nmcConnectionManager.getConnection(nmcDetails);

        // Any exception from the check is not caught here and reaches the caller.
        nmcVersion20 = connection.checkShutdownSupport();
        logger.debug("checkNmcShutdownSupport() - NMC {} support shutdown command: {}", nmcDetails.getNmcIp(), nmcVersion20);
        return nmcVersion20;
    }
    
    /**
     * Checks if there are hosts configured that are not part of cluster
     *  
     * @return true if there are hosts not part of cluster, false otherwise
     */
    public boolean hasNonClusterHosts() {
        logger.debug("hasNonClusterHosts() - start");
        boolean result = false;
        
        LinkedHashSet<String> configuredHosts = virtualConfig.getConfiguredHosts();
        logger.debug("hasNonClusterHosts() - configured hosts: {},", configuredHosts);
        Set<String> clusterHostIps = hostSystemUtils.getHostsPartOfCluster(configuredHosts);
        logger.debug("hasNonClusterHosts() - cluster hosts: {}", clusterHostIps);
        // if failed to retrieve cluster hosts, return false
        if (clusterHostIps.isEmpty()) {
            logger.info("hasNonClusterHosts() - Can't determine cluster hosts.  Returning false.");
            return result;
        } else {
            // Copies the configured hosts so removeAll does not change the set held by the
            // configuration manager.
            Set<String> nonClusterHosts =  new HashSet<>(configuredHosts);
            nonClusterHosts.removeAll(clusterHostIps);
            logger.debug("hasNonClusterHosts() - Unconfigured cluster hosts: {}", nonClusterHosts);
            
            result = (!nonClusterHosts.isEmpty());
        }
        logger.debug("hasNonClusterHosts() - end, result: {}", result);
        return result;
    }
}
