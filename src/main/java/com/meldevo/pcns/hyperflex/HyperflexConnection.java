package com.meldevo.pcns.hyperflex;

import java.rmi.RemoteException;

/**
 * Cluster-level access to a hyperflex system, addressed by the cluster UUID that getClusterUuid
 * returns.
 */
public interface HyperflexConnection {

	/**
	 * @return the UUID of the first cluster retrieved from the hyperflex. 
	 * @throws RemoteException 
	 */
	String getClusterUuid() throws RemoteException;
	
	/**
	 * The UUID should come from getClusterUuid on the same connection, since it is resolved
	 * against that host.
	 */
	ClusterState getClusterState(String clusterUuid) throws RemoteException;
	
	/**
	 * Returns the product version for the given cluster UUID as a plain string.
	 */
	String getClusterProductVersion(String clusterUuid) throws RemoteException;
	
	/**
	 * Sends a request to stop a cluster and waits until cluster state is 'offline' 
	 * @param clusterUuid
	 * @throws RemoteException 
	 * @throws IllegalStateException 
	 */
	void stopCluster(String clusterUuid) throws RemoteException, IllegalStateException;

	/**
	 * Sends a request to start a cluster and waits until cluster state is 'online'
	 * @param clusterUuid
	 * @throws RemoteException 
	 * @throws IllegalStateException 
	 */
	void startCluster(String clusterUuid) throws RemoteException, IllegalStateException;
}
