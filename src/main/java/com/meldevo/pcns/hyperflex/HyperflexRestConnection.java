/*
 * Wraps a REST client to read a cluster's UUID, health state and product version and to start or
 * stop the cluster, turning client failures into RemoteException. Every call first gets an access
 * token through getToken, which caches it in authToken and reuses it for later calls. The job
 * polling in isJobExpectedState also reads that field directly. Start and stop post a cluster
 * operation, retry once with a freshly fetched UUID when the service answers HTTP 400, then poll
 * the returned job until it reports COMPLETED. A stop counts as done only when the cluster then
 * reads OFFLINE.
 */
package com.meldevo.pcns.hyperflex;

import com.meldevo.m11.components.webserver.util.virtualization.VirtualizationLoggingUtils;
import com.meldevo.m11.components.webserver.util.virtualization.hyperflex.HyperflexUtils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.hyperflex.request.AuthTokenData;
import com.meldevo.pcns.hyperflex.request.ClusterAboutData;
import com.meldevo.pcns.hyperflex.request.ClusterData;
import com.meldevo.pcns.hyperflex.request.ClusterHealthData;
import com.meldevo.pcns.hyperflex.request.JobData;
import com.meldevo.pcns.restservice.ConnectionFailException;
import com.meldevo.pcns.restservice.RequestFailException;

import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Connection to a Hyperflex cluster via its REST service.
 */
public class HyperflexRestConnection implements HyperflexConnection {

    private static final Logger logger = LogManager.getLogger(HyperflexRestConnection.class);
    /**
     * Performs every HTTP call; the host is passed on each call rather than held by the client.
     */
    private HyperflexRestClient restClient;
    private String host;
    /**
     * Supplies the username, password and client credentials that getToken sends on each token
     * attempt.
     */
    private HyperflexDetails hyperflexConfig = null;
    private HyperflexUtils hyperflexUtils;
    /**
     * Cached token, null until getToken first succeeds and then reused unchanged by every later
     * request, since nothing here clears or refreshes it.
     */
    private AuthTokenData authToken = null;
    private VirtualizationLoggingUtils virtualLoggingUtils = null;

    /**
     * Maximum attempts to reach expected result for a single task [token retrieval, job query].
     */
    private static final int MAX_JOB_RETRIES = 10;

    /**
     * Time to wait in seconds before retrying token retrieval.
     */
    private static final int WAIT_BETWEEN_RETRIES = 3;

    /**
     * Instantiates connection.
     *
     * @param restClient      connection manager instance
     * @param hyperflexConfig hyperflex configuration details
     * @param sm              service manager
     */
    public HyperflexRestConnection(@NonNull HyperflexRestClient restClient,
                                   @NonNull HyperflexDetails hyperflexConfig,
                                   @NonNull ServiceManager sm) {
        this.restClient = restClient;
        this.hyperflexConfig = hyperflexConfig;
        // The helpers are taken from the service manager once; unavailable-service events and
        // saving the UUID to config both go through hyperflexUtils.
        this.hyperflexUtils = sm.getHyperflexUtils();
        this.virtualLoggingUtils = sm.getVirtualLoggingUtils();
        // The host is read once at construction, so a later change to the config's host is not
        // seen by this instance.
        this.host = hyperflexConfig.getHost();
    }

    @Override
    public String getClusterUuid() throws RemoteException {
        logger.debug("getClusterUuid() - start");

        ClusterData clusterData = null;
        String clusterUuid = null;

        try {
            // getToken runs before the request and may block for up to ten attempts three seconds
            // apart (about 30 seconds); its RemoteException passes straight through to the caller.
            clusterData = restClient.getClusterUuid(host, getToken());
            clusterUuid = clusterData.getUuid();

        } catch (ConnectionFailException e) {
            hyperflexUtils.logHyperflexRestserviceUnavailable();
            // Only a connection failure raises the service-unavailable event before rethrowing;
            // request failures and IllegalArgumentException below are wrapped without it.
            throw new RemoteException("Rest service not available", e);

        } catch (IllegalArgumentException | RequestFailException e) {
            throw new RemoteException("Failed to get cluster uuid", e);
        }

        // Reached only when the request succeeded, so the config receives only a UUID the service
        // actually returned.
        hyperflexUtils.saveClusterUuidToConfig(clusterUuid);

        return clusterUuid;
    }

    @Override
    public ClusterState getClusterState(String clusterUuid) throws RemoteException {
        logger.debug("getClusterState() - start");

        try {
            ClusterHealthData clusterHealth = restClient.getClusterHealth(host, getToken(), clusterUuid);
            return clusterHealth.getState();

        } catch (ConnectionFailException e) {
            hyperflexUtils.logHyperflexRestserviceUnavailable();
            throw new RemoteException("Rest service not available", e);

        } catch (IllegalArgumentException | RequestFailException e) {
            throw new RemoteException("Failed to get cluster state", e);
        }
    }

    @Override
    public void stopCluster(String clusterUuid) throws RemoteException, IllegalStateException {
        logger.info("stopCluster() - start");

        JobData response = null;
        // Seconds slept between job-status queries, read once up front; with a wait of 5 the job
        // is polled at most 10 times over about 50 seconds.
        int jobQueryWait = hyperflexUtils.getJobQueryWait();
        boolean isBadRequest = false;

        try {
            response = restClient.postClusterOperation(host, getToken(), clusterUuid, ClusterOperation.STOP);

        } catch (ConnectionFailException e) {
            hyperflexUtils.logHyperflexRestserviceUnavailable();
            throw new RemoteException("Rest service not available", e);

        } catch (IllegalArgumentException e) {
            throw new RemoteException("Failed to perform cluster stop operation", e);

        } catch (RequestFailException e) {
            logger.error("stopCluster() - Request failed with ", e);

            // A root cause of HTTP 400 is taken to mean the stored UUID is stale, so control falls
            // through to a single retry below; any other request failure aborts at once.
            if (ExceptionUtils.getRootCause(e) instanceof HttpClientErrorException.BadRequest) {
                isBadRequest = true;

            } else {
                throw new RemoteException("Failed to perform cluster stop operation", e);
            }
        }

        if (isBadRequest) {
            logger.info("stopCluster() - bad request, trying again with new cluster UUID");

            try {
                // The parameter is reassigned so that the later getClusterState check uses the
                // refreshed UUID; getClusterUuid has already saved it to config before the save on
                // the next line.
                clusterUuid = getClusterUuid();
                hyperflexUtils.saveClusterUuidToConfig(clusterUuid);

                // There is only this one retry, so a second failure of any kind, including another
                // 400, ends in RemoteException.
                response = restClient.postClusterOperation(host, getToken(), clusterUuid, ClusterOperation.STOP);

            } catch (ConnectionFailException e) {
                hyperflexUtils.logHyperflexRestserviceUnavailable();
                throw new RemoteException("Rest service not available", e);

            } catch (IllegalArgumentException | RequestFailException e) {
                throw new RemoteException("Failed to perform cluster stop operation", e);
            }
        }

        if (response != null) {
            logger.info("stopCluster() - job id retrieved for stop cluster action: {}", response.getJobId());
        }

        // Polling uses the token cached by the post above, and a false result means the job was
        // not seen as COMPLETED within the retry limit.
        if (isJobCompleted(response, jobQueryWait)) {
            logger.info("stopCluster() - job completed, checking cluster state to confirm it is stopped");

            ClusterState clusterState = getClusterState(clusterUuid);

            // A completed job is not enough: the cluster must read OFFLINE, and any other state
            // raises IllegalStateException rather than RemoteException.
            if (clusterState == ClusterState.OFFLINE) {
                logger.debug("stopCluster() - cluster is in state {}, cluster stop succeeded", clusterState.toString());

            } else {
                logger.error("stopCluster() - cluster is not in expected state but is in state {}", clusterState.toString());
                throw new IllegalStateException("Cluster is not in expected state");
            }

        } else {
            logger.error("stopCluster() - job did not complete");
            throw new RemoteException("Job for cluster stop operation did not complete");
        }
    }

    @Override
    public void startCluster(String clusterUuid) throws RemoteException, IllegalStateException {
        logger.info("startCluster() - start");

        JobData response = null;
        int jobQueryWait = hyperflexUtils.getJobQueryWait();
        boolean isBadRequest = false;

        try {
            response = restClient.postClusterOperation(host, getToken(), clusterUuid, ClusterOperation.START);
        } catch (ConnectionFailException e) {
            hyperflexUtils.logHyperflexRestserviceUnavailable();
            throw new RemoteException("Rest service not available", e);
        } catch (IllegalArgumentException e) {
            throw new RemoteException("Failed to perform cluster start operation", e);
        } catch (RequestFailException e) {
            logger.error("startCluster() - Request failed with ", e);

            if (ExceptionUtils.getRootCause(e) instanceof HttpClientErrorException.BadRequest) {
                isBadRequest = true;
            } else {
                throw new RemoteException("Failed to perform cluster start operation", e);
            }
        }

        if (isBadRequest) {
            logger.info("startCluster() - bad request, trying again with new cluster UUID");

            try {
                // The fresh UUID stays in a local variable because nothing after the retry needs
                // it.
                String clusterUuidNew = getClusterUuid();
                hyperflexUtils.saveClusterUuidToConfig(clusterUuidNew);

                response = restClient.postClusterOperation(host, getToken(), clusterUuidNew, ClusterOperation.START);

            } catch (ConnectionFailException e) {
                hyperflexUtils.logHyperflexRestserviceUnavailable();
                throw new RemoteException("Rest service not available", e);

            } catch (IllegalArgumentException | RequestFailException e) {
                throw new RemoteException("Failed to perform cluster stop operation", e);
            }

        }

        if (response != null) {
            logger.info("startCluster() - job id retrieved for start cluster action: {}", response.getJobId());
        }

        // Start success is judged by the job alone; unlike stop, the cluster state is not checked
        // afterwards, and a failure also records a start-not-complete event.
        if (!isJobCompleted(response, jobQueryWait)) {
            logger.error("startCluster() - job did not complete");
            virtualLoggingUtils.logClusterStartNotCompleteEvent();
            throw new RemoteException("Job for cluster start operation did not complete");
        }
    }

    /**
     * Retrieves an authorization token from the hyperflex host using the username and password from the configuration,
     * saves the token to this instance and returns it.
     *
     * @return returns token data containing access token, refresh token and token type
     * @throws RemoteException if unable to get token
     */
    private AuthTokenData getToken() throws RemoteException {
        logger.debug("getToken() - start");

        // A cached token with a non-blank access token skips all network work; its age or expiry
        // is not checked here.
        if (authToken != null && StringUtils.isNotBlank(authToken.getAccessToken())) {
            logger.debug("getToken() - token already present");
            return authToken;
        }

        logger.debug("getToken() - retrieving new token");
        int attempt = 0;
        Exception exception = null;

        // Each failed attempt is followed by a 3-second sleep, including after the last one, so
        // ten failures take about 30 seconds before the loop ends.
        while (attempt < MAX_JOB_RETRIES) {

            try {
                // retrieve new token and return it
                authToken = restClient.getAuthToken(host,
                        hyperflexConfig.getUsername(), hyperflexConfig.getPassword(),
                        hyperflexConfig.getClientId(), hyperflexConfig.getClientSecret(), hyperflexConfig.getRedirectUri());

                logger.debug("getToken() - new token successfully retrieved");
                return authToken;

            } catch (IllegalArgumentException | ConnectionFailException | RequestFailException e) {
                logger.error("getToken() - attempt to retrieve token failed, error: {}", e);
                // Only the most recent failure is kept, and it becomes the cause of the final
                // RemoteException.
                exception = e;
            }

            try {
                logger.debug("getToken() - retrying to get token in {} seconds", WAIT_BETWEEN_RETRIES);
                TimeUnit.SECONDS.sleep(WAIT_BETWEEN_RETRIES);

            } catch (InterruptedException e) {
                logger.error("getToken() - interrupted while trying to retrieve token, error: {}", e);
                // An interrupted sleep is recorded as the latest exception and the loop goes on to
                // the next attempt.
                exception = e;
            }

            attempt++;
        }

        // exceeded max specified attempts, return old token
        if (authToken != null && !StringUtils.isBlank(authToken.getAccessToken())) {
            return authToken;
        }

        hyperflexUtils.logHyperflexRestserviceUnavailable();
        throw new RemoteException("Unable to retrieve token", exception);
    }


    private boolean isJobCompleted(@NonNull JobData job, int jobQueryWaitSeconds) {
        // Completion means exactly the COMPLETED state; SUCCEEDED or any other JobState does not
        // count.
        return isJobExpectedState(job, JobState.COMPLETED, jobQueryWaitSeconds);
    }

    private boolean isJobExpectedState(@NonNull JobData job, @NonNull JobState expectedState, int jobQueryWaitSeconds) {
        logger.debug("isJobCompleted() - start, monitoring job id: {} - expected state {}", job.getJobId(), expectedState.toString());

        int attempts = 0;
        // Starts from the job returned by the post, so when a status query cannot connect, the
        // loop checks the last known state instead of stopping.
        JobData jobData = job;

        while (attempts < MAX_JOB_RETRIES) {

            try {
                // Reads the authToken field directly instead of calling getToken, relying on the
                // token fetched when the operation was posted.
                jobData = restClient.getJobStatus(host, authToken, job.getJobId());
            } catch (ConnectionFailException e) {
                logger.debug("isJobCompleted() - service unavailable, unable to check job status, error: {}", e);
            }

            logger.debug("isJobCompleted() - current state: {}", jobData.getState().toString());

            if (jobData.getState() == expectedState) {
                logger.debug("isJobCompleted() - job reached expected state: {}", jobData.getState().toString());
                return true;
            }

            try {
                // The sleep follows each state that does not match; an interruption ends polling
                // with false at once, while using up all attempts logs the limit and returns
                // false.
                TimeUnit.SECONDS.sleep(jobQueryWaitSeconds);
                attempts++;
            } catch (InterruptedException e) {
                logger.error("isJobCompleted() - interrupted while waiting between queries, error: " + e);
                return false;
            }
        }

        logger.error("isJobCompleted() - reached maximum retries ({}) querying job state, job id: {}, expected state: {}",
                MAX_JOB_RETRIES, job.getJobId(), expectedState.toString());
        return false;
    }

    /**
     * Get cluster product version.
     *
     * @param uuid provides cluster UUID
     * @return string, with version information
     * @throws RemoteException if any problem occurs.
     */
    @Override
    public String getClusterProductVersion(String uuid) throws RemoteException {
        logger.debug("getClusterProductVersion() - start");

        ClusterAboutData aboutData = null;
        String productVersion = null;

        try {
            aboutData = restClient.getClusterAbout(host, getToken(), uuid);
            // productVersion is set through ClusterAboutData's setter rather than its constructor,
            // so it may be null even when the call succeeds.
            productVersion = aboutData.getProductVersion();
        } catch (ConnectionFailException e) {
            hyperflexUtils.logHyperflexRestserviceUnavailable();
            throw new RemoteException("Rest service not available", e);

        } catch (IllegalArgumentException | RequestFailException e) {
            throw new RemoteException("Failed to get cluster about info", e);
        }

        return productVersion;
    }
}
