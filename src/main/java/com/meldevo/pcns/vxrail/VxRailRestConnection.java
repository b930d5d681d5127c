/*
 * Implements VxRailConnection over REST. getClusterProductVersion asks the client for the system
 * version of the manager IP held in VxRailDetails and returns its version string. Client failures
 * are rethrown as the checked RemoteException, with a separate message for connection failures.
 */
package com.meldevo.pcns.vxrail;

import com.meldevo.pcns.restservice.ConnectionFailException;
import com.meldevo.pcns.restservice.RequestFailException;
import com.meldevo.pcns.vxrail.requests.SystemVersionData;

import java.rmi.RemoteException;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VxRailRestConnection implements VxRailConnection {
    private final static Logger logger = LogManager.getLogger(VxRailRestConnection.class);

    // The combination of restClient and vxRailConfig provide both the method of interaction with 
    // physical cluster (restClient) and the details (vxRailConfig) required to make the request.
    private VxRailRestClient restClient;
    private VxRailDetails vxRailConfig = null;

    public VxRailRestConnection(@NonNull VxRailRestClient restClient,
            @NonNull VxRailDetails vxRailConfig) {
        this.restClient = restClient;
        this.vxRailConfig = vxRailConfig;
    }

    @Override
    public String getClusterProductVersion() throws RemoteException {
        logger.debug("getClusterProductVersion() - start");

        try {
            // The manager IP is read on each call, so a changed value in VxRailDetails is used on
            // the next query.
            SystemVersionData systemData = this.restClient.getSystemVersion(vxRailConfig.getVxRailManagerIp());
            return systemData.getVersion();

        } catch (ConnectionFailException rfe) {
            throw new RemoteException("Rest service not available", rfe);

        }catch (IllegalArgumentException | RequestFailException cfe) {
            // A blank manager IP and a failed request share this message. A version that is
            // present but invalid never reaches here, because getResult already replaced it with
            // "0".
            throw new RemoteException("Failed to get system version info", cfe);
        }
    }
}
