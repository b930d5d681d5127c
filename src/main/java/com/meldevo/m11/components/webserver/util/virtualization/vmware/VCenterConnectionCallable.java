package com.meldevo.m11.components.webserver.util.virtualization.vmware;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.trustmanagement.SavingTrustManager;
import com.meldevo.pcns.trustmanagement.TrustStoreManager;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.NotAuthenticated;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.ws.CustomSSLTrustContextCreator;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of <code>Callable</code> used to connect to a vCenter server asynchronously.
 * When this callable completes it returns a {@link ServiceInstanceResult} which contains a reference to the VCenter
 * {@link ServiceInstance} if the communication and authentication was successful. Otherwise the
 * <code>ServiceInstanceConnectionResult</code> returned can be examined to discover the reason. Possibilities could
 * include an authentication failure, the vCenter being unavailable or the SSL Certificate not being trusted.
 *
 */
public class VCenterConnectionCallable implements Callable<ServiceInstanceResult> {

    private static final Logger logger = LogManager.getLogger(VCenterConnectionCallable.class);

    @NonNull
    private TrustStoreManager trustStoreManager;

    /**
     * Set only by the constructor. url is never null because the constructor rejects a null url,
     * and every log line in call() relies on url.getHost().
     */
    URL                       url              = null;
    /**
     * username and password may be null and are passed unchanged to ServiceInstance.
     */
    String                    username         = null;
    String                    password         = null;
    boolean                   skipCertCheck    = false;

    /**
     * Public constructor.
     * A connection to the vCenter identified by the <code>url</code> will be attempted using the supplied credentials.
     *
     * @param url
     *            the URL of the vCenter to try and connect to. This must be supplied.
     * @param username
     *            the username (user@domain) used to authenticate to vCenter. This can be omitted if no authentication
     *            is required (e.g. using MS AD to authenticate with vCenter).
     * @param password
     *            the password used to authenticate to vCenter alongside the username.
     * @param skipCertCheck
     *            if set, skip SSL certificate checking, allowing connections with external vCenters with certificates
     *            that can't be trusted.
     * @param trustStoreManager
     *            instance of {@link TrustStoreManager} which is used to access the trust store used for the SSL
     *            handshake
     */
    public VCenterConnectionCallable(@NonNull URL url, String username, String password, boolean skipCertCheck,
            @NonNull TrustStoreManager trustStoreManager) {
        // Assign to local attributes
        this.trustStoreManager = trustStoreManager;
        this.url = url;
        this.username = username;
        this.password = password;
        this.skipCertCheck = skipCertCheck;
    }


    /*
     * (non-Javadoc)
     * @see java.util.concurrent.Callable#call()
     */
    @Override
    public ServiceInstanceResult call() {
        // Never throws. Every failure is caught and reported through the returned
        // ServiceInstanceResult, which always gets a connection result.
        logger.debug("call() - start, vCenter: {}", url.getHost());

        // Stays SUCCESS only when makeServiceInstance returns without throwing; each catch
        // replaces it and stores the exception instead of a ServiceInstance.
        ServiceInstanceConnectionResult result = ServiceInstanceConnectionResult.SUCCESS;
        ServiceInstanceResult sir = new ServiceInstanceResult();
        ServiceInstance si;
        try {
            si = makeServiceInstance(url, username, password, skipCertCheck);
            sir.setServiceInstance(si);

        }
        catch (NotAuthenticated e) {
            // The vim25 login faults get their own result codes, so callers can tell them apart
            // from the generic EXCEPTION result.
            logger.debug("call() - failed connecting to: {}, NotAuthenticated: {}", url.getHost(), e);
            result = ServiceInstanceConnectionResult.NOT_AUTHENTICATED;
            sir.setException(e);
        }
        catch (InvalidLogin e) {
            logger.debug("call() - failed connecting to: {}, InvalidLogin: {}", url.getHost(), e);
            result = ServiceInstanceConnectionResult.INVALID_LOGIN;
            sir.setException(e);
        }
        catch (MalformedURLException e) {
            logger.debug("call() - failed connecting to: {}, MalformedURLException: {}", url.getHost(), e);
            result = ServiceInstanceConnectionResult.MALFORMED_URL_EXCEPTION;
            sir.setException(e);
        }
        catch (Exception e) {
            logger.debug("call() - failed connecting to: {}, Exception: {}", url.getHost(), e);
            // Other faults are classified by message text. A null message skips both checks, and a
            // message matching both patterns logs both shutdown reasons.
            String exception = e.getMessage();
            if (exception != null && exception.contains("InvalidLogin")) {
                ServiceManager.getInstance().getShutdownLogger().logShutdownReason(url.getHost(), 225);
            }
            if (exception != null && (exception.contains("NoPermission") || exception.contains("Permission denied"))) {
                ServiceManager.getInstance().getShutdownLogger().logShutdownReason(url.getHost(), 227);
            }
            result = ServiceInstanceConnectionResult.EXCEPTION;
            sir.setException(e);
        }

        // Set after the try/catch so that success and every failure path record their result.
        sir.setServiceInstanceConnectionResult(result);
        logger.debug("call() - end, result: {}", result);
        return sir;
    }

    /**
     * Creates a {@link ServiceInstance} which representing a connection to a VCenter server using the underlying url and
     * credentials
     *
     * @param url
     *            the URL of the vCenter to try and connect to. This must be supplied.
     * @param username
     *            the username (user@domain) used to authenticate to vCenter. This can be omitted if no authentication
     *            is required (e.g. using MS AD to authenticate with vCenter).
     * @param password
     *            the password used to authenticate to vCenter alongside the username.
     * @param skipCertCheck
     *            if set, skip SSL certificate checking, allowing connections with external vCenters with certificates
     *            that can't be trusted.
     * @return ServiceInstance
     * @throws RemoteException
     * @throws MalformedURLException
     */
    private ServiceInstance makeServiceInstance(URL url, String username, String password,
            boolean skipCertCheck) throws RemoteException, MalformedURLException {
        ServiceInstance si;
        // skipCertCheck is true here, so certificate checking is left to the library's skip
        // option.
        if (skipCertCheck) {
            si = new ServiceInstance(url, username, password, skipCertCheck);

        }
        else {
            // Marks no SSL context as created yet, so the connection below builds one with
            // savingTrustManager.
            CustomSSLTrustContextCreator.setContextAlreadyCreated(false);

            try {
                SavingTrustManager savingTrustManager = trustStoreManager.makeSavingTrustManager();

                si = new ServiceInstance(url, username, password, savingTrustManager);
            }
            // Fall back to the default certificate check if the saving trust manager can't be created
            catch (NoSuchAlgorithmException | KeyStoreException e) {
                logger.error("makeServiceInstance() Error getting Saving Trust Manager, just using certCheck instead",
                        e);
                // skipCertCheck is always false in this branch, so this fallback connection still
                // checks certificates.
                si = new ServiceInstance(url, username, password, skipCertCheck);
            }
        }
        return si;
    }
}
