/*
 * Opens and caches vSphere connections as vim25 ServiceInstance objects: one vCenter session is
 * held in an Optional, and ESXi sessions are kept per host in a map keyed by the toHostname form
 * of each address. Connections built from a String address run a connection callable on an
 * executor and wait at most the configured connect timeout; the VMWareDetails variants connect on
 * the calling thread through makeServiceInstance. Each outcome updates boolean "connection
 * successful" flags, and offline, auth-failure and online events reach the ApplicationErrorHandler
 * only when a flag changes, so repeated failures post one event until the flag is set true again.
 * After vCenter connection requests, runStatusCheck refreshes the VCSA and VMA power-state codes
 * that the getters expose.
 */
package com.meldevo.m11.components.webserver.util.virtualization.vmware;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.shutdowner.formatters.VirtualizationFeaturesFormatter;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.trustmanagement.SavingTrustManager;
import com.meldevo.pcns.trustmanagement.TrustStoreManager;
import com.meldevo.pcns.util.CountdownTimer;
import com.meldevo.pcns.util.HostNameLookUpTable;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.NotAuthenticated;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.ws.Client;
import com.vmware.vim25.ws.CustomSSLTrustContextCreator;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMWareConnection {

    /**
     * Log prefix used by processConnectionFailure for connection failures on the REMOTE_EXCEPTION,
     * MALFORMED_URL_EXCEPTION and EXCEPTION results.
     */
    private static final String PROCESS_CONNECTION_FAILURE_FAILED_CONNECTING_TO_HOST =
            "processConnectionFailure() - failed connecting to host: ";
    private static final String PROCESS_CONNECTION_FAILURE_LOG =
            "processConnectionFailure() - ";

    /**
     * removeLocalosFromUsername strips this suffix and DOMAIN_PREFIX, ignoring case, before an
     * ESXi login.
     */
    private static final String DOMAIN_SUFFIX = "@localos";
    private static final String DOMAIN_PREFIX = "localos//";

    private static final Logger logger = LogManager.getLogger(VMWareConnection.class);

    /**
     * Codes stored in vCSAStatus and vMAStatus by checkVCSAStatus and checkVMAStatus; 0 means the
     * feature is not configured or no vCenter session is held, negatives mean a lookup failed or
     * the VM is off.
     */
    public static final Integer NOT_VCSA_CONFIG = 0;
    public static final Integer VM_HOST_NOT_FOUND = -1;
    public static final Integer VM_POWERED_OFF = -2;
    public static final Integer VM_POWERED_ON = 1;
    public static final Integer NOT_VMA_CONFIG = 0;
    public static final Integer VM_NOT_FOUND = -3;

    /**
     * Defaults in milliseconds, used when the HostConfigSettings keys are absent; they are written
     * back to the configuration in seconds, as 10 and 15.
     */
    private static final int VSPHERE_CONNECT_TIMEOUT = 10000;
    private static final int VSPHERE_READ_TIMEOUT = 15000;

    /**
     * One permit. Because the object monitor is reentrant, a nested runStatusCheck on the same
     * thread would pass the synchronized guard; tryAcquire makes that nested call skip the check
     * instead of running it again.
     */
    private Semaphore checkStatusMutex = new Semaphore(1);

    /**
     * Empty when no vCenter session is held. It is written only through setVCenterServiceInstance,
     * which turns null into an empty Optional.
     */
    private Optional<ServiceInstance> vCenterServiceInstance = Optional.empty();
    private Integer vCSAStatus = NOT_VCSA_CONFIG;
    /**
     * Stays null until runStatusCheck has completed its first check with checking enabled.
     */
    private Integer vMAStatus = null;
    /**
     * While true, the no-argument getVCenterConnection returns the held instance without
     * reconnecting. isVcsaConnectionValid sets it true when both VCSA keys are in the status
     * store, and the online transitions set it false.
     */
    private boolean vCenterOffline = false;

    /**
     * Starts true. Offline and auth-failure events fire only while it is true and then set it
     * false; an online event fires only while it is false. The logout methods also reset it to
     * true, so the next failure posts again.
     */
    private boolean vCenterServerConnectionState = true;
    /**
     * Keys are the toHostname result for the address, so every lookup, put and remove must first
     * pass the address through toHostname.
     */
    private Map<String, ServiceInstance> hostMap = new ConcurrentHashMap<>();
    /**
     * A host with no entry counts as successful (see isESXiHostConnectionSuccessful), so the first
     * failure for a new host still posts its event.
     */
    private Map<String, Boolean> hostConnectionStateMap = new ConcurrentHashMap<>();

    private static final String URL_TEMPLATE = "{0}://{1}:{2}/sdk";
    /**
     * Raw server address last chosen by a getVCenterURL overload, recorded before any bracket
     * wrapping; used in log messages and as the host passed to the shutdown logger.
     */
    private String vCenterConn = null;
    private Integer loggedVCSAStatus = NOT_VCSA_CONFIG;

    /**
     * When true, runStatusCheck leaves vCSAStatus and vMAStatus at their last values. The setter
     * is not synchronized.
     */
    private boolean disableCheckStatus = false;
    @Setter
    @NonNull
    private VirtualisationStatusStore virtualisationStatusStore;

    @Setter
    @NonNull
    private AuthHelper authHelper;

    @Setter
    @NonNull
    private VirtualConfigurationManager virtualConfigurationManager;

    @Setter
    @NonNull
    private HostSystemUtils hostSystemUtils;

    @Setter
    @NonNull
    private VirtualMachineUtils virtualMachineUtils;

    @Setter
    @NonNull
    private ConfigurationManager configurationManager;

    @Setter
    @NonNull
    private ApplicationErrorHandler applicationErrorHandler;

    @Setter
    @NonNull
    private TrustStoreManager trustStoreManager;

    /**
     * Empty ctor.
     */
    public VMWareConnection() {
        // Do Nothing
    }

    /**
     * @param virtualisationStatusStore
     * @param authHelper
     * @param virtualConfigurationManager
     * @param hostSystemUtils
     * @param virtualMachineUtils
     * @param configManager
     * @param applicationErrorHandler
     */
    public VMWareConnection(@NonNull final VirtualisationStatusStore virtualisationStatusStore,
            @NonNull final AuthHelper authHelper,
            @NonNull final VirtualConfigurationManager virtualConfigurationManager,
            @NonNull final HostSystemUtils hostSystemUtils,
            @NonNull final VirtualMachineUtils virtualMachineUtils,
            @NonNull final ConfigurationManager configManager,
            @NonNull final ApplicationErrorHandler applicationErrorHandler) {
        // The constructor does not take a TrustStoreManager, so setTrustStoreManager must be
        // called before makeServiceInstance or any vCenter connection attempt uses
        // trustStoreManager.
        this.authHelper = authHelper;
        this.hostSystemUtils = hostSystemUtils;
        this.virtualConfigurationManager = virtualConfigurationManager;
        this.virtualisationStatusStore = virtualisationStatusStore;
        this.virtualMachineUtils = virtualMachineUtils;
        this.configurationManager = configManager;
        this.applicationErrorHandler = applicationErrorHandler;
    }

    // OPERATIONS

    /**
     * @param serverIp
     * @param username
     * @param password
     * @param skipCertCheck
     * @param storeDetails
     * @return
     */
    public ServiceInstance getVCenterConnection(
            final String serverIp, final String username, final String password,
            final boolean skipCertCheck, final boolean storeDetails) {
        // Logs only whether username and password are non-blank, never their values.
        logger.debug("getVCenterConnection() - URL: {}, Username: {}, Password: {}, SkipCerts: {}, StoreDetails: {}",
                serverIp, StringUtils.isNotBlank(username), StringUtils.isNotBlank(password), skipCertCheck, storeDetails);
        // With storeDetails, the address and credentials are saved first, and a connection is then
        // attempted from the credentials held by virtualConfigurationManager; that attempt does
        // nothing if a session is already held.
        if (storeDetails) {
            virtualConfigurationManager.setServerIP(serverIp);
            authHelper.setVCenterUser(username);
            authHelper.setVCenterPassword(password);
            setVCenterConnectionFromPermStorage();
        }
        // The private overload connects only when no session is held, and otherwise returns the
        // held one, so this line either keeps the current instance or stores the new result, which
        // may be null.
        setVCenterServiceInstance(getVCenterConnection(serverIp, username, password, skipCertCheck));
        runStatusCheck();
        return vCenterServiceInstance.orElse(null);
    }

    /**
     * @param vMWareDetails
     * @param isReadFromIniFile
     * @return
     * @throws RemoteException
     * @throws MalformedURLException
     */
    public synchronized ServiceInstance getVCenterConnection(final VMWareDetails vMWareDetails,
            final boolean isReadFromIniFile) throws RemoteException, MalformedURLException {

        // A null argument returns null at once and skips the status check. When isReadFromIniFile
        // is false, any held session is always dropped and a new one is made from the details.
        // When it is true, the held session is reused if compareVCenterSessionDetails matches;
        // otherwise the code reconnects and may post an online event.
        if (vMWareDetails == null) {
            return null;
        }

        ServiceInstance serviceInstance = null;

        if (!isReadFromIniFile) {
            // Dropping the held instance first means that if the new connection fails,
            // vCenterServiceInstance stays empty and null is returned. The logout also resets the
            // connection flag to true.
            logoutVCenterServer();
            URL vCenterURL;
            try {
                // An empty server IP falls back to the configured one. A blank protocol or port
                // makes getURL throw IllegalArgumentException, which is not caught here and
                // reaches the caller.
                vCenterURL = getVCenterURL(vMWareDetails.getServerIp(), vMWareDetails.getProtocol(), vMWareDetails.getPort());
            } catch (MalformedURLException e) {
                logger.error("getVCenterConnection - Failed to create URL for {}, due to {}", vMWareDetails.getServerIp(), e);
                return null;
            }

            // Runs on the calling thread, without the executor time limit used by the String
            // overload; a RemoteException from the ServiceInstance constructor propagates, leaving
            // no session held.
            serviceInstance = makeServiceInstance(vCenterURL, vMWareDetails.getUsername(), vMWareDetails.getPassword());

            if (serviceInstance != null) {
                // Applies the configured connect and read timeouts, in milliseconds, to the
                // web-service client for every later call on this session.
                final Client wsc = serviceInstance.getServerConnection().getVimService().getWsc();
                wsc.setConnectTimeout(getConnectTimeout());
                wsc.setReadTimeout(getReadTimeout());
            }
        } else {
            // Reconnects only when no session is held or when the held session differs from the
            // details in URL, username, password or skip-certificate flag.
            if (!vCenterServiceInstance.isPresent() || !compareVCenterSessionDetails(vMWareDetails)) {
                logoutVCenterServer();
                URL vCenterURL;
                try {
                    vCenterURL = getVCenterURL(vMWareDetails.getServerIp(), vMWareDetails.getProtocol(), vMWareDetails.getPort());
                } catch (MalformedURLException e) {
                    logger.error("getVCenterConnection - Failed to create a URL for {}, due to {}", vMWareDetails.getServerIp(), e);
                    return null;
                }

                serviceInstance = makeServiceInstance(vCenterURL, vMWareDetails.getUsername(),
                        vMWareDetails.getPassword());

                if (serviceInstance != null) {
                    final Client wsc = serviceInstance.getServerConnection().getVimService().getWsc();
                    wsc.setConnectTimeout(getConnectTimeout());
                    wsc.setReadTimeout(getReadTimeout());

                    // The online event is posted only when the flag was false, so a reconnect
                    // after a failure posts once and a routine reconnect posts nothing.
                    if (!isvCenterServerConnectionSuccessful()) {
                        setVCenterOffline(false);
                        postVCenterOnlineEvent();
                        setvCenterServerConnectionSuccessful(true);
                    }
                }
            }
        }
        // In the reuse branch no new instance was made, so the held instance is kept.
        if (serviceInstance != null) {
            setVCenterServiceInstance(serviceInstance);
        }
        // Runs even when the reuse branch made no new instance, so the status codes are refreshed
        // against whichever session is now held.
        runStatusCheck();
        return vCenterServiceInstance.orElse(null);
    }

    /**
     * Returns null only when the saving trust manager cannot be built (NoSuchAlgorithmException or
     * KeyStoreException). RemoteException and MalformedURLException from the ServiceInstance
     * constructor are thrown to the caller.
     */
    private ServiceInstance makeServiceInstance(final URL url, final String username, final String password)
            throws RemoteException, MalformedURLException {
        ServiceInstance serviceInstance = null;
        SavingTrustManager trustManager = null;

        try {
            // Clears the CustomSSLTrustContextCreator "already created" flag before every new
            // instance, and only then builds the SavingTrustManager that is handed to the
            // ServiceInstance.
            CustomSSLTrustContextCreator.setContextAlreadyCreated(false);
            trustManager = trustStoreManager.makeSavingTrustManager();
            serviceInstance = new ServiceInstance(url,
                username,
                password,
                trustManager);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            logger.error("makeServiceInstance() Error getting Saving Trust Manager", e);
        }
        return serviceInstance;
    }

    private synchronized ServiceInstance getVCenterConnection(final String url, final String username,
            final String password, final boolean skipCertCheck) {

        // Used for address-based connects. It connects only when no session is held and the VCSA
        // keys allow it; otherwise it returns the held session without validating it.
        logger.debug("getVCenterConnection() - start, server IP: {}", url);

        URL vCenterURL;
        try {
            // getVCenterURL(String) returns "" when both the argument and the configured IP are
            // blank, and new URL("") throws MalformedURLException, so that case returns null here.
            vCenterURL = new URL(getVCenterURL(url));
        } catch (MalformedURLException e) {
            logger.error("getVCenterConnection() - Failed to create URL for {} due to {}", url, e);
            return null;
        }

        // isVcsaConnectionValid has side effects (it sets the offline flag and may post an event);
        // because of the short-circuit, it runs only when no session is held.
        if (!vCenterServiceInstance.isPresent() && isVcsaConnectionValid()) {
            // Let's do the connection
            final int connectTimeout = getConnectTimeout();
            // A new cached pool is made for each attempt; future.get bounds how long this thread
            // waits for the callable.
            final ExecutorService executor = Executors.newCachedThreadPool();
            final VCenterConnectionCallable callable = new VCenterConnectionCallable(vCenterURL, username, password, skipCertCheck, trustStoreManager);
            Future<ServiceInstanceResult> future = executor.submit(callable);

            try {
                // The wait is in milliseconds, for example the 10000 default or 20 seconds from
                // configuration giving 20000.
                final ServiceInstanceResult serviceInstanceResult = future.get(connectTimeout, TimeUnit.MILLISECONDS);
                logger.debug("getVCenterConnection(...) - vCenter connection thread has completed");
                // A null result or any result other than SUCCESS goes to vCenterConnectionFailure,
                // which chooses the event from the result code.
                if (serviceInstanceResult == null
                        || serviceInstanceResult.getServiceInstanceConnectionResult() != ServiceInstanceConnectionResult.SUCCESS) {
                    vCenterConnectionFailure(serviceInstanceResult);
                } else {
                    /* valid connection being returned, await the callable completion,
                     * set the source service instance.*/
                    logger.debug("getVCenterConnection(...) - connection to vCenter: {} was successful, setting timeouts", this.vCenterConn);
                    final ServiceInstance serviceInstance = serviceInstanceResult.getServiceInstance();
                    final Client wsc = serviceInstance.getServerConnection().getVimService().getWsc();
                    wsc.setConnectTimeout(connectTimeout);
                    wsc.setReadTimeout(getReadTimeout());

                    // Clears the offline flag and posts the online event only on a false-to-true
                    // change of the connection flag, so an attempt after a failure announces
                    // recovery once.
                    if (!isvCenterServerConnectionSuccessful()) {
                        setVCenterOffline(false);
                        postVCenterOnlineEvent();
                        setvCenterServerConnectionSuccessful(true);
                    }
                    setVCenterServiceInstance(serviceInstance);
                }
            } catch (TimeoutException e) {
                logger.error("getVCenterConnection(...) - timed out while trying to establish a connection to vCenter: {}", this.vCenterConn);
                logVCenterOffline();
            } catch (InterruptedException e) {
                logger.error("getVCenterConnection(...) - InterruptedException: {} while trying to connect to vCenter: {}", e, this.vCenterConn);
                logVCenterOffline();
                // Restores the interrupt flag that future.get cleared, so code further up the call
                // stack can still see the interruption.
                Thread.currentThread().interrupt();

            } catch (CompletionException | ExecutionException e) {
                logger.error("getVCenterConnection(...) - ExecutionException: {} while trying to connect to vCenter: {}", e, this.vCenterConn);
                logVCenterOffline();
            } catch (Exception e) {
                logger.error("getVCenterConnection(...) - Exception: {} while trying to connect to vCenter: {}", e, this.vCenterConn);
                logVCenterOffline();
            }
        }
        logger.debug("getVCenterConnection(...) - end");
        return vCenterServiceInstance.orElse(null);
    }

    /**
     *
     * @param serviceInstanceResult
     */
    private void vCenterConnectionFailure(final ServiceInstanceResult serviceInstanceResult) {
        // A null result posts the offline event. NOT_AUTHENTICATED and INVALID_LOGIN post the
        // auth-failure event, and EXCEPTION posts the offline event. Any other non-success code
        // only logs its exception, if one is present, and leaves the connection flag unchanged.
        logger.debug("vCenterConnectionFailure() - start");
        /* connection failure, log an error message. */
        if (serviceInstanceResult == null) {
            logger.error("vCenterConnectionFailure() - failed connecting to vCenter: {}", this.vCenterConn);
            logVCenterOffline();
        } else {
            if (serviceInstanceResult.getException() != null) {
                // logVCenterErrorToConsole writes only while the connection flag is true, so after
                // an offline or auth-failure event has flipped the flag, later attempts with the
                // same cause are not logged again.
                logVCenterErrorToConsole(
                        "vCenterConnectionFailure() - failed connecting to vCenter: " + this.vCenterConn +
                        " - ", serviceInstanceResult.getException());
            }
            final ServiceInstanceConnectionResult serviceInstanceConnectionResult = serviceInstanceResult.getServiceInstanceConnectionResult();
            if ((serviceInstanceConnectionResult == ServiceInstanceConnectionResult.NOT_AUTHENTICATED) ||
                    (serviceInstanceConnectionResult == ServiceInstanceConnectionResult.INVALID_LOGIN)) {
                logVCenterAuthFailure();
            }
            if (serviceInstanceConnectionResult == ServiceInstanceConnectionResult.EXCEPTION) {
                logVCenterOffline();
            }
        }
    }

    /**
     * @return True if a vcsa connection is valid. False if connection should not
     *         be attempted
     */
    private boolean isVcsaConnectionValid() {
        // Both VCSA_VM and VCSA_HOST must be present to block the attempt; if either is null, the
        // connection proceeds. Blocking also sets the offline flag, which stops later no-argument
        // reconnect attempts until an online transition clears it.
        final String vcsaVm = virtualisationStatusStore.getProperty("VCSA_VM");
        final String vcsaHost = virtualisationStatusStore.getProperty("VCSA_HOST");

        if ((vcsaVm != null) && (vcsaHost != null)) {
            logger.debug("isVcsaConnectionValid() - not attempting connection, found VCSA_VM: {} and VCSA_HOST: {} keys in properties file", vcsaVm, vcsaHost);
            setVCenterOffline(true);
            logVCenterOffline();

            return false;
        }

        return true;
    }

    public ServiceInstance getVCenterConnection(
            final int retries,
            final long retryPeriod,
            final @NonNull TimeUnit retryPeriodUnits) {

        // Returns null without trying when vCenter credentials are not set, so no retries or
        // sleeps happen in that case.
        if (!this.virtualConfigurationManager.areVCenterCredentialsSet()) {
            logger.debug("getVCenterConnection() - VCenter Credentials not set.  Not attempting connection");
            return null;
        }

        // At least one attempt, and no negative sleep: retries 0 gives one attempt and a period of
        // -5 gives 0.
        int myRetries = Math.max(1, retries);
        long myRetryPeriod = Math.max(0, retryPeriod);
        logger.debug("getVCenterConnection() - Retries: {}, Period: {}, Units: {}", myRetries, myRetryPeriod, retryPeriodUnits);
        ServiceInstance serviceInstance = null;
        do {
            // Each attempt may return the held instance even when the offline flag is set, which
            // ends the loop.
            serviceInstance = getVCenterConnection();
            if (serviceInstance == null) {
                logger.debug("getVCenterConnection() - Failed to get VCenter Connection.  Retries left: {}", myRetries);
                // Sleep
                final CountdownTimer timer = new CountdownTimer(myRetryPeriod, retryPeriodUnits);
                timer.sleep();
            }
            --myRetries;
        } while ((null == serviceInstance) && (0 < myRetries));

        logger.debug("getVCenterConnection() - Got connection: {}", serviceInstance != null);
        return serviceInstance;
    }

    /**
     * Get VCenter Connection - call getVCenterConnection(3, 5, TimeUnit.SECONDS)
     *
     * @return - The VCenter ServiceInstance
     */
    public ServiceInstance getVCenterConnectionWithRetries() {
        // Up to three attempts with a five-second pause after each failure.
        logger.debug("getVCenterConnectionWithRetries() - start.");
        return getVCenterConnection(3, 5, TimeUnit.SECONDS);
    }

    /**
     * Get VCenter Connection
     *
     * @return - The VCenter ServiceInstance.
     */
    public synchronized ServiceInstance getVCenterConnection() {
        // With the offline flag set, this returns whatever is held (possibly null) without
        // checking it. Otherwise a held session is checked with isValidServiceInstance and dropped
        // if invalid, and an empty slot triggers a reconnect from stored configuration.
        logger.debug("getVCenterConnection() - start");
        if (isVCenterOffline()) {
            logger.debug("getVCenterConnection() - PCNS has taken VCSA offline.  Not attempting reconnection");
            return vCenterServiceInstance.orElse(null);
        }

        if (vCenterServiceInstance.isPresent()) {
            // isValidServiceInstance may already have logged out on a RemoteException;
            // logoutVCenterServer does nothing when the Optional is empty, so calling it again is
            // harmless.
            if (!isValidServiceInstance()) {
                logger.debug("getVCenterConnection() - VCSA connection not valid.  Logging out.");
                logoutVCenterServer();
            }
        }

        if (!vCenterServiceInstance.isPresent()) {
            logger.debug("getVCenterConnection() - Attempting reconnect to VCSA...");
            // On this path the status check runs twice, once inside
            // setVCenterConnectionFromPermStorage and again just below.
            setVCenterConnectionFromPermStorage();
        }

        runStatusCheck();
        logger.debug("getVCenterConnection() - end");
        return vCenterServiceInstance.orElse(null);
    }

    /**
     * Refreshes the VCSA and VMA status unless a check is already running.
     */
    private synchronized void runStatusCheck() {
        // tryAcquire does not block: a check already holding the permit makes this call return
        // with the old status values.
        if (checkStatusMutex.tryAcquire()) {
            try {
                logger.debug("runStatusCheck() - disableCheckStatus: {}", this.disableCheckStatus);
                if (!disableCheckStatus) {
                    // VCSA is checked before VMA; both read the session held now.
                    vCSAStatus = checkVCSAStatus();
                    vMAStatus = checkVMAStatus();
                }
            } finally {
                // Releasing in finally keeps an exception from either check from leaving the
                // permit taken, which would stop every later check; the exception still reaches
                // the caller.
                checkStatusMutex.release();
            }
        } else {
            logger.debug("runStatusCheck() - Check already underway.");
        }
        logger.debug("runStatusCheck() - end");
    }

    private synchronized boolean compareVCenterSessionDetails(final VMWareDetails vMWareDetails) {
        try {
            // The URL is rebuilt from the details and compared as text, ignoring case, with the
            // held session's URL. The password is compared with the one stored in authHelper, not
            // with anything from the session, and the skip-cert flag with the configured flag.
            return (
                       vCenterServiceInstance.isPresent() &&
                       vCenterServiceInstance.get().getServerConnection().getUrl().toString().equalsIgnoreCase(getURL(vMWareDetails.getServerIp(), vMWareDetails.getProtocol(), vMWareDetails.getPort()).toString()) &&
                       vCenterServiceInstance.get().getServerConnection().getUsername().equalsIgnoreCase(vMWareDetails.getUsername()) &&
                       vMWareDetails.getPassword().equalsIgnoreCase(authHelper.getVCenterPassword()) &&
                       vMWareDetails.isSkipCertCheck() == virtualConfigurationManager.isSkipCertCheck());
        } catch (final MalformedURLException exception) {
            // An unbuildable URL counts as a mismatch, which makes the caller reconnect.
            return false;
        }

    }

    private void postVCenterOnlineEvent() {
        try {
            // Formats event code 31 and queues it with the error handler. The connection flag is
            // set true here as well as by the callers, so it is true even when they skip their own
            // set.
            final VirtualizationFeaturesFormatter vfForm = new VirtualizationFeaturesFormatter(Integer.valueOf(31));
            final String onlineCodeNumber = vfForm.format(null);
            applicationErrorHandler.put(onlineCodeNumber);
            setvCenterServerConnectionSuccessful(true);
            logger.info("postVCenterOnlineEvent() - connection to VCenter Server successfully established");
        } catch (FormatterException | UnsupportedLocaleException e) {
            logger.error("postVCenterOnlineEvent() - FormatterException | UnsupportedLocaleException: ", e);
        }
    }

    /**
     * Shared with getVCenterConnection(), which reads it under the same monitor.
     */
    public synchronized void setVCenterOffline(final boolean vCenterOffline) {
        logger.debug("setVCenterStatus() - setting vCenterOffline to: {}", vCenterOffline);
        this.vCenterOffline = vCenterOffline;
    }

    public synchronized boolean isVCenterOffline() {
        return vCenterOffline;
    }

    /**
     * Validate ServiceInstance.<br>
     *
     * Depends on state maintained by call to method
     * {@link #isvCenterServerConnectionSuccessful()}.
     *
     * @return true or false
     */
    public synchronized boolean validateServiceInstance() {
        // When the connection flag is already false, this returns false without contacting the
        // server. When a check fails, the instance is cleared without a server logout and the
        // offline event is posted.
        logger.debug("validateServiceInstance() - start");
        boolean result = false;

        if (isvCenterServerConnectionSuccessful()) {
            logger.debug("validateServiceInstance() - connection successful");
            result = isValidServiceInstance();
            if (!result) {
                setVCenterServiceInstance(null);
                logVCenterOffline();
            }
        }
        logger.debug("validateServiceInstance() - result: {}", result);
        return result;
    }

    private synchronized boolean isValidServiceInstance() {
        logger.debug("isValidServiceInstance() - start");
        boolean result = false;
        try {
            logger.debug("isValidServiceInstance() - vCenterServiceInstance present: {}", this.vCenterServiceInstance.isPresent());
            // Each step of the session chain is null-checked before use; a missing session manager
            // or current session leaves the result false without an exception.
            if (vCenterServiceInstance.isPresent()
                    && (vCenterServiceInstance.get().getSessionManager() != null)
                    && (vCenterServiceInstance.get().getSessionManager().getCurrentSession() != null)) {
                String sessionkey = vCenterServiceInstance.get().getSessionManager().getCurrentSession().getKey();
                String userName = vCenterServiceInstance.get().getSessionManager().getCurrentSession().getUserName();
                logger.debug("isValidServiceInstance() - Session ID: {}", sessionkey);
                // The session must still be active for its own key and user name, and the VCSA
                // must not be shutting down; either condition failing makes the result false.
                if (vCenterServiceInstance.get().getSessionManager().sessionIsActive(sessionkey, userName)) {
                    logger.debug("isValidServiceInstance() - valid session found");
                    result = true;

                    if (hostSystemUtils.isVCSAShuttingDown(vCenterServiceInstance.get())) {
                        result = false;
                    }
                }
            }
        } catch (NotAuthenticated | InvalidLogin e) {
            logVCenterAuthFailure();
            logger.error("isValidServiceInstance() - unable to log into vCenter host: {} - {}", this.vCenterConn, e.getMessage());
            logger.debug("isValidServiceInstance() - unable to log into vCenter host: {} - ", this.vCenterConn, e);
        } catch (RemoteException e) {
            // The logout resets the connection flag to true, so logVCenterOffline below always
            // posts its event when the cause is a ConnectException or SocketTimeoutException.
            logoutVCenterServer();

            // defaultString turns a null message into "", so the contains checks cannot throw.
            String errorMessage = StringUtils.defaultString(e.getMessage());
            if (errorMessage.contains("NoPermission") || errorMessage.contains("Permission denied")) {
                // Records shutdown reason 227 against the vCenter address when the remote message
                // reports a permission problem.
                ServiceManager.getInstance().getShutdownLogger().logShutdownReason(this.vCenterConn, 227); //connecting to VCSA
            }

            if ((e.getCause() instanceof ConnectException) || (e.getCause() instanceof SocketTimeoutException)) {
                logVCenterOffline();
            }
            logger.error("isValidServiceInstance() - unable to connect to vCenter host: {} - {}", this.vCenterConn, e.getMessage());
            logger.debug("isValidServiceInstance() - unable to connect to vCenter host: {} - ", this.vCenterConn, e);
        } catch (Exception e) { // catch all other general exceptions
            // Any other exception drops the session without posting an event; the flag is left
            // true by the logout.
            logoutVCenterServer();
            logger.error("isValidServiceInstance() - unable to connect to vCenter host: {} - {}", this.vCenterConn, e.getMessage());
            logger.debug("isValidServiceInstance() - unable to connect to vCenter host: {} - ", this.vCenterConn, e);
        }
        logger.debug("isValidServiceInstance() - end, result: {}", result);
        return result;
    }

    /**
     * Posts event code 16 only on a true-to-false change, so repeated failures post once.
     * Formatter or handler exceptions are logged and swallowed, and the flag then stays true.
     */
    public void logVCenterOffline() {
        try {
            if (this.isvCenterServerConnectionSuccessful()) {
                final VirtualizationFeaturesFormatter vfForm = new VirtualizationFeaturesFormatter(Integer.valueOf(16));

                final String offlineCodeNumber = vfForm.format(null);
                applicationErrorHandler.put(offlineCodeNumber);
                setvCenterServerConnectionSuccessful(false);
            }
        } catch (final Exception throwable) {
            logger.error("logVCenterOffline() - Exception: ", throwable);
        }
    }

    /**
     * Event code 17 uses the same flag as logVCenterOffline, so whichever fires first suppresses
     * the other until the flag is set true again.
     */
    public void logVCenterAuthFailure() {

        try {

            if (this.isvCenterServerConnectionSuccessful()) {
                final VirtualizationFeaturesFormatter vfForm = new VirtualizationFeaturesFormatter(Integer.valueOf(17));

                final String authFailCodeNumber = vfForm.format(null);

                applicationErrorHandler.put(authFailCodeNumber);
                setvCenterServerConnectionSuccessful(false);
            }
        } catch (Exception throwable) {
            logger.error("logVCenterAuthFailure() - Exception: ", throwable);
        }
    }

    /**
     * Establish a vCenter connection from permanent storage.
     *
     * @return ServiceInstance
     */
    private synchronized ServiceInstance setVCenterConnectionFromPermStorage() {
        // Credentials come from virtualConfigurationManager; if either is null, no attempt is made
        // and the held instance, if any, is returned.
        String username = virtualConfigurationManager.getVCenterUsername();
        final String password = virtualConfigurationManager.getVCenterPassword();
        final boolean skipCertCheck = virtualConfigurationManager.isSkipCertCheck();

        if ((username != null) && (password != null)) {
            // A null address makes the private overload use the configured server IP, and that
            // overload returns the held session unchanged when one exists.
            setVCenterServiceInstance(getVCenterConnection(null, username, password, skipCertCheck));
        }
        runStatusCheck();
        return vCenterServiceInstance.orElse(null);
    }

    /**
     * Logs out of a vCenterServiceInstance.
     *
     * @param logOut True, log out of server
     */
    public synchronized void logoutVCenterServer(final boolean logOut) {
        // With logOut true, the vCenter session is ended through the session manager first;
        // isValidServiceInstance then confirms it is gone, and an error is logged if it is still
        // active. The server connection is closed in every case, the instance is cleared and the
        // connection flag is reset to true.
        if (vCenterServiceInstance.isPresent()) {
            try {
                if (logOut && (vCenterServiceInstance.get().getSessionManager() != null)) {
                    vCenterServiceInstance.get().getSessionManager().logout();

                    if (isValidServiceInstance()) {
                        logger.error("logoutVCenterServer() - vCenter server session couldn't be finished");
                    }
                }
                vCenterServiceInstance.get().getServerConnection().logout();
            } catch (final RemoteException e) {
                logger.error("logoutVCenterServer() - RemoteException: ", e);
            }
            setVCenterServiceInstance(null);
            setvCenterServerConnectionSuccessful(true);
        }
    }

    /**
     * Log out VCenter Server connection without ending the session through the session manager.
     */
    public synchronized void logoutVCenterServer() {
        // Only the transport connection is closed. Clearing the instance and resetting the flag to
        // true lets the next failure post its offline event again.
        if (vCenterServiceInstance.isPresent()) {
            vCenterServiceInstance.get().getServerConnection().logout();
            setVCenterServiceInstance(null);
            setvCenterServerConnectionSuccessful(true);
        }
    }

    /**
     * Logs out of an ESXi HostConnection.
     *
     * @param hostName
     */
    public void logoutESXiHost(final String hostName) {

        String logoutHostName = hostName;

        // Normalises the name so it matches the keys written by the connect methods; an unknown
        // host is ignored.
        logoutHostName = toHostname(logoutHostName);
        final ServiceInstance serviceInstance = hostMap.get(logoutHostName);
        if (serviceInstance != null) {
            serviceInstance.getServerConnection().logout();
            hostMap.remove(logoutHostName);
        }
    }

    // PRIVATE OPERATIONS

    /**
     * @param serverIp
     * @param scheme
     * @param port
     * @return
     * @throws MalformedURLException
     */
    private URL getVCenterURL(final String serverIp, final String scheme, final String port)
            throws MalformedURLException {
        String vCenterServerURL = "";
        URL vCenterURL = null;
        logger.debug("getVCenterURL() - start, URL: {}, Protocol: {}, Port: {}", serverIp, scheme, port);

        String url;
        if (StringUtils.isNotEmpty(serverIp)) {
            url = serverIp;
        } else {
            url = virtualConfigurationManager.getServerIP();
        }

        if (url != null) {
            this.vCenterConn = url;

            if (url.indexOf(':') >= 0 && !url.startsWith("[") && !url.endsWith("]")) {
                url = "[" + url + "]";
            }

            vCenterURL = getURL(url, scheme, port);
        }

        logger.debug("getVCenterURL() - end, result: {}", vCenterURL);
        return vCenterURL;
    }

    /**
     * Gets the URL from INI file or via the parameter.
     *
     * @param url
     * @return
     */
    private String getVCenterURL(final String url) {
        // Same address choice as the three-argument overload, but protocol and port come from
        // configuration and the result is a String; blank input yields "" rather than null.
        String vCenterServerURL = "";

        logger.debug("getvCenterServerURL() - start, result: {}", url);

        String hostSystemUrl;
        if (StringUtils.isNotEmpty(url)) {
            hostSystemUrl = url;
        } else {
            hostSystemUrl = virtualConfigurationManager.getServerIP();
        }

        if (StringUtils.isNotBlank(hostSystemUrl)) {
            this.vCenterConn = hostSystemUrl;

            if (hostSystemUrl.indexOf(':') >= 0 && !hostSystemUrl.startsWith("[") && !hostSystemUrl.endsWith("]")) {
                hostSystemUrl = "[" + hostSystemUrl + "]";
            }
            vCenterServerURL = getURL(hostSystemUrl);
        }

        logger.debug("getvCenterServerURL() - end, result: {}", vCenterServerURL);

        return vCenterServerURL;
    }

    /**
     * Builds a URL for a hostname.
     *
     * @param hostname
     * @return
     */
    private String getURL(final String hostname) {
        // The protocol and the port for that protocol are read from configuration. A hostname with
        // more than one colon is bracketed on whichever side lacks a bracket, so "fe80::1" and an
        // already bracketed "[fe80::1]" both give "[fe80::1]". A null hostname returns null.
        logger.debug("getURL() - start, hostname: {}", hostname);
        String url = null;

        String protocol = virtualConfigurationManager.getServerProtocol();
        int port = virtualConfigurationManager.getServerPort(protocol);

        String adjustedHostname = hostname;

        if (StringUtils.countMatches(adjustedHostname, ":") > 1) {
            logger.debug("getURL() - ipv6 address in URL: {}", adjustedHostname);
            if (!StringUtils.startsWith(adjustedHostname, "[")) {
                adjustedHostname = "[" + adjustedHostname;
            }
            if (!StringUtils.endsWith(adjustedHostname, "]")) {
                adjustedHostname = adjustedHostname + "]";
            }
            logger.debug("getURL() - ipv6 address fixed to: {}", adjustedHostname);
        }

        List<String> params = new ArrayList<>();
        params.add(protocol);
        params.add(adjustedHostname);
        // String.valueOf keeps MessageFormat from grouping the port digits, so 8443 stays "8443".
        params.add(String.valueOf(port));

        if (adjustedHostname != null) {
            url = MessageFormat.format(URL_TEMPLATE, params.toArray());
        }
        logger.debug("getURL() - end, result: {}", url);
        return url;
    }

    /**
     * Builds a URL for a hostname, protocol and port.
     *
     * @param hostname
     * @param protocol
     * @param port
     * @return The URL
     * @throws MalformedURLException
     */
    private URL getURL(final String hostname, final String protocol, final String port)
            throws MalformedURLException {

        // Null or blank inputs throw IllegalArgumentException before any formatting.
        if (StringUtils.isAnyBlank(new CharSequence[] {hostname, protocol, port})) {
            throw new IllegalArgumentException("URL inputs can't be blank.");
        }

        URL url = null;
        List<String> params = new ArrayList<>();
        params.add(protocol);
        logger.debug("getURL() - start, hostname: {}, protocol: {}, port: {}", hostname, protocol, port);
        if (StringUtils.countMatches(hostname, ":") > 1) {
            logger.debug("getURL() - ipv6 address in URL: {}", hostname);
            String adjustedHostname = hostname;
            if (!StringUtils.startsWith(adjustedHostname, "[")) {
                adjustedHostname = "[" + adjustedHostname;
            }
            if (!StringUtils.endsWith(adjustedHostname, "]")) {
                adjustedHostname = adjustedHostname + "]";
            }
            params.add(adjustedHostname);
            logger.debug("getURL() - ipv6 address fixed to: {}", adjustedHostname);
        } else {
            params.add(hostname);
        }
        params.add(port);

        if (hostname != null) {
            final String spec = MessageFormat.format(URL_TEMPLATE, params.toArray());
            try {
                url = new URL(spec);
            } catch (MalformedURLException e) {
                // The failure is logged with the spec and then rethrown, so callers still see
                // MalformedURLException.
                logger.warn("getURL() - Failed to crate URL from spec: {}, due to {}", spec, e);
                throw e;
            }
        }
        logger.debug("getURL() - end, result: {}", url);

        return url;
    }

    /**
     * Log VCenter Error.
     *
     * @param logText
     * @param exception
     */
    private void logVCenterErrorToConsole(final String logText, final Exception exception) {
        // Logs only while the vCenter connection flag is true, so failures after the flag has
        // flipped to false are not logged again.
        if ((this.isvCenterServerConnectionSuccessful())) {
            logger.error(logText + ". " + ((exception != null && exception.getMessage() != null) ? exception.getMessage() : "[no details available]"));
        }
    }

    /**
     * @param url
     * @return The service Instance.
     */
    private ServiceInstance setESXiHostConnectionFromPermStorage(final String url) {
        // For an unmanaged host the ESXi credentials come from authHelper; otherwise the vCenter
        // credentials from virtualConfigurationManager are used. If either is null, null is
        // returned without an attempt. Failures are handled with logOnly false.
        logger.debug("setESXiHostConnectionFromPermStorage() - start");
        String username = null;
        String password = null;
        ServiceInstance serviceInstance = null;

        if (virtualConfigurationManager.isUnmanagedHost()) {
            username = authHelper.getEsxHostUser();
            password = authHelper.getEsxHostPassword();
        } else {
            username = virtualConfigurationManager.getVCenterUsername();
            password = virtualConfigurationManager.getVCenterPassword();
        }

        if ((username != null) && (password != null)) {
            serviceInstance = getESXiHostConnection(url, username, password, false);
        }
        logger.debug("setESXiHostConnectionFromPermStorage() - end");
        return serviceInstance;
    }

    /**
     * @return VCenter ESXi host instance
     */
    public ServiceInstance getESXiHostInstance() {
        // Works only from the configured server IP. A host without a map entry is connected only
        // while its state is unknown or true; when its state is false, no attempt is made and null
        // is returned. A host that has an entry is validated, which may replace or remove it.
        logger.debug("getESXiHostInstance() - start");
        String url = virtualConfigurationManager.getServerIP();

        if (StringUtils.isEmpty(url)) {
            logger.debug("getESXiHostInstance() - server IP/hostname is NULL, cannot retrieve connection");
            return null;
        }

        url = toHostname(url);

        if (hostMap.get(url) == null) {
            if (isESXiHostConnectionSuccessful(url)) {
                // The connection path already stores a successful instance in hostMap, so the put
                // below stores the same instance again.
                ServiceInstance serviceInstance = setESXiHostConnectionFromPermStorage(url);

                if (serviceInstance == null) {
                    logger.debug("getESXiHostInstance() - connection from permanent storage is NULL, returning NULL");
                    return null;
                }

                hostMap.put(url, serviceInstance);
            }
        } else {
            validateESXiConnection(url);
        }
        logger.debug("getESXiHostInstance() - end");
        return hostMap.get(url);
    }

    private void validateESXiConnection(final String url) {
        // A currentTime call probes the session. InvalidLogin only logs and keeps the instance,
        // while NotAuthenticated, other RemoteExceptions and any other exception log out and
        // reconnect from stored credentials.
        logger.debug("validateESXiConnection() - start, host: {}", url);
        String tmpUrl = url;
        try {
            tmpUrl = toHostname(tmpUrl);
            ServiceInstance serviceInstance = hostMap.get(tmpUrl);
            if (serviceInstance != null) {
                serviceInstance.currentTime();
                logger.debug("validateESXiConnection() - ESXi service instance is valid");
            } else {
                logger.error("validateESXiConnection() - host: {} not found in ESXi connection map", tmpUrl);
                logoutESXiAndCreateNewInstance(tmpUrl);
            }
        } catch (final InvalidLogin e) {
            logger.error("validateESXiConnection() - host: {}, InvalidLogin: ", tmpUrl, e);
        } catch (final NotAuthenticated notAuthenticated) {
            logger.error("validateESXiConnection() - host: {} - {}, attempting reconnection", tmpUrl,
                    notAuthenticated.getLocalizedMessage());
            logger.debug("validateESXiConnection() - host: {}, session timeout, attempting reconnection", tmpUrl);
            logoutESXiAndCreateNewInstance(tmpUrl);
        } catch (final RemoteException remoteException) {
            logger.error("validateESXiConnection() - host: {}, RemoteException occurred, attempting reconnection",
                    tmpUrl);
            logger.debug(remoteException);
            logoutESXiAndCreateNewInstance(tmpUrl);
        } catch (final Exception e) { // catch all other general exceptions
            logger.error("validateESXiConnection() - host: {}, Exception occurred, attempting reconnection", tmpUrl, e);
            logoutESXiAndCreateNewInstance(tmpUrl);
        }
        logger.debug("validateESXiConnection() - end");
    }

    private void logoutESXiAndCreateNewInstance(final String url) {
        // Removes the entry before the logout, so a logout that throws still leaves the map free
        // for the new connection. The reconnect result is not returned: on success it lands in
        // hostMap through getESXiHostConnection.
        logger.debug("logoutESXiAndCreateNewInstance() - start, host: {}", url);
        String tmpUrl = url;
        try {
            tmpUrl = toHostname(tmpUrl);
            ServiceInstance serviceInstance = hostMap.get(tmpUrl);
            if (serviceInstance != null) {
                hostMap.remove(tmpUrl);
                serviceInstance.getServerConnection().logout();
            }
        }  catch (Exception e) {
            logger.error("logoutESXiAndCreateNewInstance() - host: {}, Exception: ", tmpUrl, e);
        }
        setESXiHostConnectionFromPermStorage(tmpUrl);
        logger.debug("logoutESXiAndCreateNewInstance() - end");
    }

    /**
     * @param vMWareDetails
     * @return the Service Instance
     * @throws RemoteException
     * @throws MalformedURLException
     */
    public ServiceInstance getESXiHostInstance(final VMWareDetails vMWareDetails)
            throws RemoteException, MalformedURLException {

        // Connects on the calling thread using the username exactly as given, without the localos
        // stripping done by getESXiHostConnection. An existing entry is validated instead;
        // exceptions from makeServiceInstance and getURL reach the caller.
        if (vMWareDetails == null) {
            return null;
        }
        logger.debug("getESXiHostInstanceConnection() - start");
        URL url = null;
        final String serverIP = vMWareDetails.getServerIp();

        if (serverIP != null) {
            url = getURL(serverIP, vMWareDetails.getProtocol(), vMWareDetails.getPort());
        }
        String urlHost = toHostname(serverIP);
        if (hostMap.get(urlHost) == null) {
            ServiceInstance serviceInstance = makeServiceInstance(url, vMWareDetails.getUsername(), vMWareDetails.getPassword());

            if (serviceInstance != null) {
                hostMap.put(urlHost, serviceInstance);
                final Client wsc = serviceInstance.getServerConnection().getVimService().getWsc();
                wsc.setConnectTimeout(getConnectTimeout());
                wsc.setReadTimeout(getReadTimeout());

                // The online event and state update happen only if this host was last recorded as
                // failed.
                if (!isESXiHostConnectionSuccessful(urlHost)) {
                    postESXIHostOnlineEvent();
                    setESXiHostConnectionSuccessful(urlHost, true);
                }
                logger.info("getESXiHostInstanceConnection() - connection to ESXi host: {} successfully established", urlHost);
            }
        } else {
            validateESXiConnection(urlHost);
        }
        logger.debug("getESXiHostInstanceConnection() - end");
        return hostMap.get(urlHost);
    }

    /**
     * @param url
     * @return Connection to ESXi Host.
     */
    public ServiceInstance getESXiHostInstance(final String url) {
        // Uses the ESXi credentials from virtualConfigurationManager. With logOnly false, failures
        // go through logESXiErrorToConsole, which writes only while the host's state is true.
        return getESXiHostConnection(url,
                virtualConfigurationManager.getEsxHostUsername(),
                virtualConfigurationManager.getEsxHostPassword(),
                false);
    }

    /**
     * @param url
     * @param logConnectionFailures
     * @return Connection to ESXi Host
     */
    public ServiceInstance getESXiHostInstance(final String url, final boolean logConnectionFailures) {
        // With logConnectionFailures true, every failure is logged, whatever the host's recorded
        // state.
        return getESXiHostConnection(url,
                virtualConfigurationManager.getEsxHostUsername(),
                virtualConfigurationManager.getEsxHostPassword(),
                logConnectionFailures);
    }

    /**
     * @param url
     * @param logConnectionFailures
     * @param throwHostLoginExceptionOnNotAuthenticated
     * @return Connection to ESXi Host
     * @throws HostLoginException
     */
    public ServiceInstance getESXiHostInstance(final String url,
            final boolean logConnectionFailures,
            final boolean throwHostLoginExceptionOnNotAuthenticated) throws HostLoginException {
        // With the last flag true, a NO_PERMISSION or INVALID_LOGIN result throws
        // HostLoginException after the auth-failure event has been recorded.
        return getESXiHostConnection(url,
                virtualConfigurationManager.getEsxHostUsername(),
                virtualConfigurationManager.getEsxHostPassword(),
                logConnectionFailures,
                throwHostLoginExceptionOnNotAuthenticated);
    }

    private void postESXIHostOnlineEvent() {
        logger.debug("postESXIHostOnlineEvent() - start");
        // Posts event code 47 only for an unmanaged host; the callers set the host's state.
        if (virtualConfigurationManager.isUnmanagedHost()) {
            VirtualizationFeaturesFormatter vfForm;
            try {
                vfForm = new VirtualizationFeaturesFormatter(Integer.valueOf(47));
                final String onlineCodeNumber = vfForm.format(null);
                applicationErrorHandler.put(onlineCodeNumber);
            } catch (FormatterException | UnsupportedLocaleException e) {
                logger.error("postESXIHostOnlineEvent() - FormatterException | UnsupportedLocaleException: ", e);
            }
        }
    }

    /**
     * Returns a connection to and ESXi host directly.
     *
     * @param url
     * @param username
     * @param password
     * @param logOnly
     * @return the {@link ServiceInstance}
     */
    private ServiceInstance getESXiHostConnection(final String url,
            final String username, final String password, final boolean logOnly) {
        ServiceInstance ret = null;

        try {
            // Passing false means processConnectionFailure never throws, so the catch below only
            // logs.
            ret = getESXiHostConnection(url, username, password, logOnly, false);
        } catch (final HostLoginException hostLoginException) {
            // If this method throws an exception when throwHostLoginExceptionOnNotAuthenticated
            // is false, something is wrong.
            logger.error(
                    "getESXiHostConnection() should not return an exception when the argument is set to false",
                    hostLoginException);
        }

        return ret;
    }

    /**
     * Returns a connection to and ESXi host directly.
     *
     * @param url
     * @param username
     * @param password
     * @param logOnly
     * @param throwHostLoginExceptionOnNotAuthenticated
     * @return {@link ServiceInstance}
     * @throws HostLoginException
     */
    private ServiceInstance getESXiHostConnection(final String url,
            final String username, final String password, final boolean logOnly,
            final boolean throwHostLoginExceptionOnNotAuthenticated) throws HostLoginException {
        // A null or empty address is replaced by the configured server IP only for an unmanaged
        // host; otherwise null is returned at once. A known host is validated, and an unknown one
        // is connected through ESXiConnectionCallable with the connect timeout as the wait limit.
        // The result is read back from hostMap, so it may be null.
        logger.debug("getESXiHostConnection() - start, host: {}", url);
        String tmpUrl = url;
        try {
            if ((tmpUrl == null) || tmpUrl.isEmpty()) {
                if (!virtualConfigurationManager.isUnmanagedHost()) {
                    logger.error("getESXiHostConnection() - unable to connect to host null");
                    return null;
                }
                tmpUrl = virtualConfigurationManager.getServerIP();

                logger.debug("getESXiHostConnection() - reading server IP from ini, found: {}", tmpUrl);
            }
            tmpUrl = toHostname(tmpUrl);
            if (hostMap.get(tmpUrl) == null) {
                // Strips the localos prefix and suffix, and trust-all is taken from the configured
                // skip-certificate flag.
                final String actualUsername = removeLocalosFromUsername(username);
                final boolean trustAllCerts = virtualConfigurationManager.isSkipCertCheck();

                final ExecutorService executor = Executors.newCachedThreadPool();
                // getURL(String) takes the protocol and port from configuration, not from the
                // caller.
                final ESXiConnectionCallable callable = new ESXiConnectionCallable(
                        getURL(tmpUrl), tmpUrl, actualUsername, password, trustAllCerts);
                final Future<ServiceInstanceResult> future = executor.submit(callable);

                final int timeout = getConnectTimeout();
                try {
                    // Waits at most the connect timeout in milliseconds, for example 10000 by
                    // default.
                    final ServiceInstanceResult result = future.get(timeout, TimeUnit.MILLISECONDS);
                    logger.debug("getESXiHostConnection() - connection thread has completed");
                    if (result != null
                            && result.getServiceInstanceConnectionResult() == ServiceInstanceConnectionResult.SUCCESS) {
                        logger.debug("getESXiHostConnection() - connection to ESXi host: {} was successful, setting timeouts",
                                tmpUrl);
                        hostMap.put(tmpUrl, result.getServiceInstance());
                        final Client wsc = result.getServiceInstance().getServerConnection().getVimService().getWsc();
                        wsc.setConnectTimeout(timeout);
                        wsc.setReadTimeout(getReadTimeout());
                        if (!isESXiHostConnectionSuccessful(tmpUrl)) {
                            postESXIHostOnlineEvent();
                            setESXiHostConnectionSuccessful(tmpUrl, true);
                        }
                    } else {
                        /*
                         * connection failure, log an error message.
                         */
                        processConnectionFailure(result, logOnly, tmpUrl, throwHostLoginExceptionOnNotAuthenticated);
                    }
                } catch (final TimeoutException timeoutException) {
                    logger.error("getESXiHostConnection() - timed out while trying to establish a connection to ESXi host: {}",
                            tmpUrl);
                } catch (final InterruptedException e) {
                    logger.error("getESXiHostConnection() - InterruptedException: {} while trying to connect to ESXi host: {}",
                            e, tmpUrl);
                    // Restores the interrupt flag cleared by future.get so callers can still see
                    // it.
                    Thread.currentThread().interrupt();
                } catch (final ExecutionException e) {
                    logger.error("getESXiHostConnection() - ExecutionException: {} while trying to connect to ESXi host: {}",
                            e, tmpUrl);
                }
            } else {
                validateESXiConnection(tmpUrl);
            }
        } catch (HostLoginException hostLoginException) {
            // If throwHostLoginExceptionOnNotAuthenticated is false this should not throw
            throw hostLoginException;
        } catch (Exception e) { // catch all other general exceptions
            logger.error("getESXiHostConnection() - Exception: {} while trying to connect to ESXi host: {}", e, tmpUrl);
        }
        logger.debug("getESXiHostConnection() - end");
        // Read again because validation or reconnection may have replaced or removed the entry.
        return hostMap.get(tmpUrl);
    }

    private void processConnectionFailure(final ServiceInstanceResult serviceInstanceResult, final boolean logOnly,
            final String tmpUrl, final boolean throwHostLoginExceptionOnNotAuthenticated) throws HostLoginException {
        // Each result code is tested on its own. With logOnly, failures are always written to the
        // log; otherwise logESXiErrorToConsole writes only while the host's state is true. A null
        // result is only logged and changes no state.
        logger.debug("processConnectionFailure() - start");

        if (serviceInstanceResult == null) {
            logger.error("processConnectionFailure() - failed connecting to ESXi host: {}, connection result is null",
                    tmpUrl);
            return;
        }

        final ServiceInstanceConnectionResult serviceInstanceConnectionResult = serviceInstanceResult
                .getServiceInstanceConnectionResult();
        if ((serviceInstanceConnectionResult == ServiceInstanceConnectionResult.NO_PERMISSION) ||
                (serviceInstanceConnectionResult == ServiceInstanceConnectionResult.INVALID_LOGIN)) {
            if (logOnly) {
                logger.error(
                        PROCESS_CONNECTION_FAILURE_LOG
                        + "unable to log directly into host: {}, (NoPermission or InvalidLogin)",
                        tmpUrl);
                logger.debug(PROCESS_CONNECTION_FAILURE_LOG, serviceInstanceResult.getException());
            } else {
                // Logged before logESXiHostAuthFailure flips the host's state to false, because
                // logESXiErrorToConsole writes only while that state is true.
                this.logESXiErrorToConsole(PROCESS_CONNECTION_FAILURE_LOG +
                        "unable to log directly into host: " + tmpUrl + " - (NoPermission or InvalidLogin) ",
                        serviceInstanceResult.getException(),
                        tmpUrl);
            }
            logESXiHostAuthFailure(tmpUrl);
            // Thrown only after the auth-failure event and state change, so callers that catch it
            // still see the host marked as failed.
            if (throwHostLoginExceptionOnNotAuthenticated) {
                throw new HostLoginException();
            }
        }
        if (serviceInstanceConnectionResult == ServiceInstanceConnectionResult.REMOTE_EXCEPTION) {
            if (logOnly) {
                logger.error(PROCESS_CONNECTION_FAILURE_FAILED_CONNECTING_TO_HOST + "{}, (RemoteException)", tmpUrl);
                logger.debug(PROCESS_CONNECTION_FAILURE_LOG, serviceInstanceResult.getException());
            } else {
                // Figuring out if it is an UnknownHostException, i.e. host name cannot be
                // resolved?
                if (ExceptionUtils.getRootCause(serviceInstanceResult.getException()) instanceof UnknownHostException) {
                    ServiceManager.getInstance().getShutdownLogger().logShutdownReason(tmpUrl, 228); // connecting to
                                                                                                     // vSphere host
                }

                // getRootCauseMessage returns a string even for a null exception, so contains can
                // be called directly; a permission message records shutdown reason 226.
                String rootCauseMsg = ExceptionUtils.getRootCauseMessage(serviceInstanceResult.getException());
                if (rootCauseMsg.contains("NoPermission") || rootCauseMsg.contains("Permission denied")) {
                    ServiceManager.getInstance().getShutdownLogger().logShutdownReason(tmpUrl, 226); // connecting to
                                                                                                     // vSphere host
                }
                this.logESXiErrorToConsole(PROCESS_CONNECTION_FAILURE_FAILED_CONNECTING_TO_HOST +
                        tmpUrl + " - (RemoteException) ", serviceInstanceResult.getException(), tmpUrl);
            }
            // The offline event follows the log line for the same reason as the auth case: after
            // it, the host's state is false and logESXiErrorToConsole stays silent.
            logESXiOffline(tmpUrl);
        }
        // Malformed URLs and other exceptions are only logged; they post no event and leave the
        // host's state unchanged.
        if (serviceInstanceConnectionResult == ServiceInstanceConnectionResult.MALFORMED_URL_EXCEPTION) {
            if (logOnly) {
                logger.error(PROCESS_CONNECTION_FAILURE_FAILED_CONNECTING_TO_HOST
                        + "{} because: {}", tmpUrl, serviceInstanceResult.getException().getMessage());
                logger.debug(PROCESS_CONNECTION_FAILURE_LOG, serviceInstanceResult.getException());
            } else {
                this.logESXiErrorToConsole(PROCESS_CONNECTION_FAILURE_FAILED_CONNECTING_TO_HOST +
                        tmpUrl + " - (MalformedURLException) ", serviceInstanceResult.getException(), tmpUrl);
            }
        }
        if (serviceInstanceConnectionResult == ServiceInstanceConnectionResult.EXCEPTION) {
            if (logOnly) {
                logger.error(PROCESS_CONNECTION_FAILURE_FAILED_CONNECTING_TO_HOST + "{} because: {}", tmpUrl,
                        serviceInstanceResult.getException().getMessage());
                logger.debug(PROCESS_CONNECTION_FAILURE_LOG, serviceInstanceResult.getException());
            } else {
                this.logESXiErrorToConsole(PROCESS_CONNECTION_FAILURE_FAILED_CONNECTING_TO_HOST +
                        tmpUrl + " - (other Exception) ", serviceInstanceResult.getException(), tmpUrl);
            }
        }
    }

    /**
     * Removes the local ESXi prefix and/or suffix from the username
     *
     * @param username
     * @return actual username
     */
    public String removeLocalosFromUsername(final String username) {
        // Trims, then removes the prefix and suffix ignoring case, for example
        // "LOCALOS//root@localos" becomes "root". A null username stays null.
        String actualUsername = StringUtils.trim(username);
        if (StringUtils.startsWithIgnoreCase(actualUsername, DOMAIN_PREFIX)) {
            actualUsername = StringUtils.removeStartIgnoreCase(actualUsername, DOMAIN_PREFIX);
        }
        if (StringUtils.endsWithIgnoreCase(actualUsername, DOMAIN_SUFFIX)) {
            actualUsername = StringUtils.removeEndIgnoreCase(actualUsername, DOMAIN_SUFFIX);
        }
        logger.debug("removeLocalosFromUsername() - connecting to ESXi host with username: {}", actualUsername);

        return actualUsername;
    }

    /**
     * Log ESXi Error.
     *
     * @param logText
     * @param exception
     * @param url
     */
    private void logESXiErrorToConsole(final String logText, final Exception exception, final String url) {
        // Logs only while the host's state is true. The caller must pass the normalised key,
        // because the state is looked up under exactly this string.
        if (this.isESXiHostConnectionSuccessful(url)) {
            logger.error(logText + ((exception != null && exception.getMessage() != null) ? exception.getMessage()
                    : "[no details available]"));
            logger.debug(exception);
        }
    }

    /**
     * Records that an ESXi host went offline.
     *
     * @param host
     */
    public void logESXiOffline(final String host) {
        // Acts only on a true-to-false change. The event code 18 is posted only for an unmanaged
        // host, but the state is set false for any host type.
        logger.debug("logESXiOffline() - start, host: {}", host);
        try {
            final String hostUrl = toHostname(host);
            if (this.isESXiHostConnectionSuccessful(hostUrl)) {
                if (virtualConfigurationManager.isUnmanagedHost()) {
                    final VirtualizationFeaturesFormatter vfForm = new VirtualizationFeaturesFormatter(Integer.valueOf(18));
                    final String offlineCodeNumber = vfForm.format(null);
                    applicationErrorHandler.put(offlineCodeNumber);
                }
                setESXiHostConnectionSuccessful(hostUrl, false);
            }
        } catch (final Exception throwable) {
            logger.error("logESXiOffline() - Exception: ", throwable);
        }
    }

    /**
     * Records an ESXi host authentication failure.
     *
     * @param host
     */
    public void logESXiHostAuthFailure(final String host) {
        // Same pattern as logESXiOffline with event code 19. Both share the host's state, so
        // whichever fires first suppresses the other.
        logger.debug("logESXiHostAuthFailure() - start, host: {}", host);
        try {
            String hostUrl = toHostname(host);
            if (this.isESXiHostConnectionSuccessful(hostUrl)) {
                if (virtualConfigurationManager.isUnmanagedHost()) {
                    final VirtualizationFeaturesFormatter vfForm = new VirtualizationFeaturesFormatter(
                            Integer.valueOf(19));
                    final String authFailCodeNumber = vfForm.format(null);
                    applicationErrorHandler.put(authFailCodeNumber);
                }
                setESXiHostConnectionSuccessful(hostUrl, false);
            }
        } catch (final Exception throwable) {
            logger.error("logESXiHostAuthFailure() - Exception: ", throwable);
        }
    }

    /**
     * Record the host connection state.<br>
     * Host is a hostname or IP Address in String format.
     *
     * @param host
     * @param trueOrFalse
     */
    private void setESXiHostConnectionSuccessful(final String host, final boolean trueOrFalse) {
        logger.debug("setESXiHostConnectionSuccessful() - host: {}, state: {}", host, trueOrFalse);
        // Stored under the string exactly as given, so callers must pass the toHostname form used
        // by isESXiHostConnectionSuccessful.
        hostConnectionStateMap.put(host, trueOrFalse);
    }

    /**
     * @param host
     * @return true or false
     */
    private boolean isESXiHostConnectionSuccessful(final String host) {
        // A missing entry is treated as successful, so a host seen for the first time can still
        // post its first failure event.
        boolean ret = true;
        final Boolean state = hostConnectionStateMap.get(host);

        if (state != null) {
            ret = state.booleanValue();
        }
        logger.debug("isESXiHostConnectionSuccessful() - host: {}, result: {}", host, ret);
        return ret;
    }

    /**
     * @param vCenterServerConnectionState
     */
    public synchronized void setvCenterServerConnectionSuccessful(final boolean vCenterServerConnectionState) {
        this.vCenterServerConnectionState = vCenterServerConnectionState;
    }

    /**
     * @return vCenterServerConnectionState
     */
    public synchronized boolean isvCenterServerConnectionSuccessful() {
        logger.debug("isvCenterServerConnectionSuccessful() - result: {}", this.vCenterServerConnectionState);
        return this.vCenterServerConnectionState;
    }

    private String toHostname(final String url) {
        // Returns the HostNameLookUpTable result when it is non-null and otherwise the input
        // unchanged; every hostMap and state key goes through this.
        String hostname = url;
        final String ip = HostNameLookUpTable.getInstance().lookUp(url);
        if (ip != null) {
            logger.debug("toHostname() - found: {}", ip);
            hostname = ip;
        } else {
            logger.debug("toHostname() - not found, returning: {}", hostname);
        }
        return hostname;
    }

    private synchronized Integer checkVCSAStatus() {
        logger.debug("checkVCSAStatus() - start");
        // Without a held session, or when VCSA is not configured, the result stays 0
        // (NOT_VCSA_CONFIG).
        int ret = NOT_VCSA_CONFIG;
        if (vCenterServiceInstance.isPresent() && virtualConfigurationManager.isVCSA()) {
            logger.debug("checkVCSAStatus() - is expected");
            HostSystem hostSystem = null;
            // While the vCenter connection flag is false, no host lookup is made, so the result
            // becomes VM_HOST_NOT_FOUND (-1) even if the host exists.
            if (isvCenterServerConnectionSuccessful()) {
                hostSystem = hostSystemUtils.getHostSystemWithVCSAInstalled();
            }
            if (hostSystem != null) {
                // With the host found, the VCSA VM gives 1 when powered on, -2 when off and -3
                // when it cannot be found.
                final VirtualMachine virtualMachine = hostSystemUtils
                        .getVCenterServerVM(vCenterServiceInstance.orElse(null));
                if (virtualMachine != null) {
                    if (virtualMachineUtils.isPoweredOn(virtualMachine)) {
                        ret = VM_POWERED_ON;
                    } else {
                        ret = VM_POWERED_OFF;
                    }
                } else {
                    ret = VM_NOT_FOUND;
                }
            } else {
                ret = VM_HOST_NOT_FOUND;
            }
        }
        logger.debug("checkVCSAStatus() - end, result: {}", ret);
        return ret;
    }

    private synchronized Integer checkVMAStatus() {
        logger.debug("checkVMAStatus() - start");
        int ret = NOT_VMA_CONFIG;
        VirtualMachine virtualMachine = null;
        // Same status codes as checkVCSAStatus, for the VM running this software, but without the
        // connection-flag guard: the host is looked up whenever a session is held.
        if (vCenterServiceInstance.isPresent() && virtualConfigurationManager.isPCNSInstalledOnVMA()) {
            final HostSystem hostSystem = hostSystemUtils
                    .getHostSystemOnWhichPCNSInstalled(vCenterServiceInstance.get());
            if (hostSystem != null) {
                virtualMachine = hostSystemUtils.getVirtualMachineOnWhichPCNSInstalled(vCenterServiceInstance.get());
                if (virtualMachine != null) {
                    if (virtualMachineUtils.isPoweredOn(virtualMachine)) {
                        ret = VM_POWERED_ON;
                    } else {
                        ret = VM_POWERED_OFF;
                    }
                } else {
                    ret = VM_NOT_FOUND;
                }
            } else {
                ret = VM_HOST_NOT_FOUND;
            }
        }
        logger.debug("checkVMAStatus() - end, returning: {}", ret);
        return ret;
    }

    private int getConnectTimeout() {
        /*
         * The VSPHERE CONNECT TIMEOUT will be read in seconds from the property file.
         * To be
         * consistent with other methods this must be multiplied by 1000 before returned
         * as a return type of millisecs.
         */
        int timeout = VSPHERE_CONNECT_TIMEOUT;

        // The configured value is in seconds and is converted to milliseconds, for example 20
        // gives 20000. If getInt throws, the assignment never happens and the 10000 default is
        // kept.
        if (configurationManager.containsKey("HostConfigSettings", "VMware_connect_timeout")) {
            try {
                timeout = configurationManager.getInt("HostConfigSettings", "VMware_connect_timeout");
                timeout = (int) TimeUnit.SECONDS.toMillis(timeout);
            } catch (NoSuchElementException | ConversionException e) {
                logger.error("getConnectTimeout() - NoSuchElementException | ConversionException: " + e);
            }
        }
        // Adding timeout values if nothing present in ini
        else {
            // A missing key is written back as 10 seconds only for an ESXi configuration;
            // otherwise the default is used without being stored.
            if (virtualConfigurationManager.isESXi()) {
                logger.debug("getConnectTimeout() - adding default connection timeout value to ini");
                configurationManager
                        .setProperty("HostConfigSettings", "VMware_connect_timeout", TimeUnit.MILLISECONDS.toSeconds(timeout));
            }
        }

        logger.debug("getConnectTimeout() - end, result: {} (milliseconds)", timeout);
        return timeout;
    }

    private int getReadTimeout() {
        /*
         * The VSPHERE READ TIMEOUT will be read in seconds from the property file. To
         * be consistent
         * with other methods this must be multiplied by 1000 before returned as a
         * return type of
         * millisecs.
         */
        int timeout = VSPHERE_READ_TIMEOUT;

        // Same conversion as the connect timeout, for example 30 gives 30000, and a failed read
        // keeps 15000.
        if (configurationManager.containsKey("HostConfigSettings", "VMware_read_timeout")) {
            try {
                timeout = configurationManager.getInt("HostConfigSettings", "VMware_read_timeout");
                timeout = (int) TimeUnit.SECONDS.toMillis(timeout);
            } catch (final NoSuchElementException | ConversionException exception) {
                logger.error("getReadTimeOut() - " + exception);
            }
        } else {
            // Unlike the connect timeout, the missing key is written back as 15 seconds for every
            // configuration type.
            logger.debug("getReadTimeout() - adding default read timeout value to ini");
            configurationManager
                    .setProperty("HostConfigSettings", "VMware_read_timeout", TimeUnit.MILLISECONDS.toSeconds(timeout));
        }

        logger.debug("getReadTimeout() - end, result: {} (milliseconds)", timeout);
        return timeout;
    }

    public synchronized Integer getVCSAStatus() {
        return this.vCSAStatus;
    }

    /**
     * Null until the first status check has run with checking enabled.
     */
    public synchronized Integer getVMAStatus() {
        return this.vMAStatus;
    }

    /**
     * Not synchronized; it only takes effect at the next runStatusCheck.
     */
    public void setDisableCheckStatus(final boolean disableCheckStatus) {
        this.disableCheckStatus = disableCheckStatus;
    }

    public Integer getLoggedVCSAStatus() {
        return this.loggedVCSAStatus;
    }

    public void setLoggedVCSAStatus(final Integer loggedVCSAStatus) {
        this.loggedVCSAStatus = loggedVCSAStatus;
    }

    /**
     * @param url
     * @return either an ESXi instance or the vCenter instance
     */
    public ServiceInstance getServiceInstance(final String url) {
        logger.debug("getServiceInstance() - start");
        // vCenter is tried first. validateServiceInstance returns false without contacting the
        // server when the connection flag is false, and clears the held instance when the check
        // fails, so the ESXi branch then uses the address with the ESXi credentials.
        if (validateServiceInstance()) {
            return getVCenterConnection();
        } else {
            logger.debug("getServiceInstance() - trying ESXi service instance");
            return getESXiHostInstance(url);
        }
    }

    private synchronized void setVCenterServiceInstance(final ServiceInstance serviceInstance) {
        // Stores null as an empty Optional, so every reader can use isPresent and orElse(null).
        this.vCenterServiceInstance = Optional.ofNullable(serviceInstance);
    }
}
