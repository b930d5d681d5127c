package com.meldevo.pcns.vsan;

import com.meldevo.pcns.sshservice.GenericConnection;

import java.rmi.RemoteException;

/**
 * Adds vSAN-specific host operations on top of the generic connection. The two reboot helper calls
 * report failure by exception, while the member-list setting reports it only through its return
 * value.
 */
public interface VsanHostConnection extends GenericConnection {

    /**
     * Sets the IgnoreClusterMemberListUpdates option for VSAN on the connected host.
     * @param setting - true to set IgnoreClusterMemberListUpdates, false otherwise (resets to false)
     * @return true if the option was set to the requested value, false otherwise
     */
    boolean setIgnoreClusterMemberListUpdates(boolean setting);

    /**
     * Used after a simultaneous power on of all hosts in a VxRail cluster.
     *
     * @return true if the command succeeded
     * @throws RemoteException if the host is not connected or the command fails
     */
    boolean setRebootHelperRecover() throws RemoteException;

    /**
     * Used before a planned cluster shutdown.
     *
     * @return true if the command succeeded
     * @throws RemoteException if the host is not connected or the command fails
     */
    boolean setRebootHelperPrepare() throws RemoteException;
}
