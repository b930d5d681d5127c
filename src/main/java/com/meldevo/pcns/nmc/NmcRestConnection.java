package com.meldevo.pcns.nmc;

import com.meldevo.m11.components.webserver.util.virtualization.VirtualizationLoggingUtils;
import com.meldevo.pcns.restservice.ConnectionFailException;
import com.meldevo.pcns.restservice.RequestFailException;
import com.meldevo.pcns.vxrail.VxRailDetails;

import java.rmi.RemoteException;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class manages a connection to NMC.
 */
public class NmcRestConnection {

    private static final Logger logger = LogManager.getLogger(NmcRestConnection.class);

    private NmcRestClient restClient;

    public NmcRestConnection(@NonNull NmcRestClient restClient) {
        this.restClient = restClient;
    }

    public String getTarget() {
        return restClient.getNmcIP();
    }

    /**
     * This method sends a request to NMC to stop the VxRail cluster.
     * @param vxRailDetails the entire VxRail cluster stop request configuration and auth
     * @throws RemoteException if the NMC is unavailable or the request fails
     */
    public void stopVxRailCluster(VxRailDetails vxRailDetails, @NonNull VirtualizationLoggingUtils virtualLoggingUtils) throws RemoteException {
        logger.info("stopVxRailCluster() - start");

        try {
            // The response body is discarded; success means only that the NMC answered 201.
            restClient.sendVxRailClusterStopRequest(vxRailDetails);
        } catch (ConnectionFailException e) {
            // log rest connection failed to event logger
            virtualLoggingUtils.logNmcRestServiceUnavailable(restClient.getNmcIP(),
                    "VxRail");
            logger.info("stopVxRailCluster() - NMC {} unavailable, error: {}", restClient.getNmcIP(), e);
            throw new RemoteException("Rest service not available", e);
        } catch (RequestFailException | IllegalArgumentException e) {
            // log request failed to event logger
            virtualLoggingUtils.logNMCRestServiceError(restClient.getNmcIP(),
                    "VxRail");
            logger.error("stopVxRailCluster() - request failed, error: {}", e);
            throw new RemoteException("Failed to perform cluster stop operation", e);
        }
        logger.info("stopVxRailCluster() - end");

    }

    /**
     * This method sends a request to NMC to check if it supports the hci shutdown operation
     * to complete the VxRail cluster stop
     * @return boolean true if request succeeds
     */
    public boolean checkShutdownSupport() {
        logger.debug("checkShutdownSupport() - start, checking NMC {}", restClient.getNmcIP());
        boolean isSupportedShutdownAction = false;
        try {
            restClient.checkShutdownSupport();
            isSupportedShutdownAction = true;
        } catch (ConnectionFailException | RequestFailException | IllegalArgumentException e) {
            logger.error("checkShutdownSupport() - request failed, error: {}", e);
        }

        logger.debug(
                "checkShutdownSupport() - end, NMC {} supports shutdown command {}",
                restClient.getNmcIP(),
                isSupportedShutdownAction);
        return isSupportedShutdownAction;
    }
}
