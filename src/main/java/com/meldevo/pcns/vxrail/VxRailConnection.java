package com.meldevo.pcns.vxrail;

import java.rmi.RemoteException;

/**
 * Read-only view of a VxRail cluster reached over REST.
 */
public interface VxRailConnection {

    /**
     * Returns the product version of the VxRail cluster.
     *
     * @return String representing product version of this VxRail cluster
     * @throws RemoteException if the product version cannot be retrieved
     */
    String getClusterProductVersion() throws RemoteException;
}
