package com.meldevo.pcns.nutanixservice;

import com.meldevo.pcns.sshservice.GenericConnection;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Connection interface for Nutanix shutdown
 */
public interface NutanixConnection extends GenericConnection {

  /**
   * Check if the Nutanix cluster is up
   * 
   * @return true for up
   */
  public boolean isClusterUp() throws RemoteException;

  /**
   * Check if the Nutanix cluster is up, and bring it up if it is not
   */
  public void startCluster() throws RemoteException;

  /**
   * Shutdown the Nutanix cluster
   * 
   * @param cvmPauseSeconds Time (seconds) to pause for the CVMs
   * @throws IllegalStateException If the cluster is not up
   */
  public void stopCluster(int cvmPauseSeconds) throws RemoteException, IllegalStateException;

  /**
   * Get a list of all the CVM IPs
   * 
   * @return List of IPs
   */
  public List<String> getCvmIps() throws RemoteException;

  /**
   * Get a list of all the CVM names
   * 
   * @return List of names
   */
  public List<String> getCvmNames() throws RemoteException;

  /**
   * Get all the AHV host IPs
   * 
   * @return List of host IPs
   */
  public List<String> getAhvIps() throws RemoteException;
  
  /**
   * Get a list of the AFS VM names on the current cluster
   * @return List of AFS VM names
   * @throws RemoteException
   */
  public List<String> getAfsVmNames() throws RemoteException;

  /**
   * Get all the UVMs running on all hosts in the Nutanix cluster
   * 
   * @return Map of UVM UUIDs and their respective host IPs
   * @throws IllegalStateException If the Nutanix cluster is not up
   */
  public Map<String, String> getAllUvms() throws RemoteException;

  /**
   * Get all the running UVMs from the cluster through the cvm interface
   * 
   * @return Map of UUIDs and their respective IPs
   * @throws IllegalStateException If the Nutanix cluster is not up
   */
  public Map<String, String> getOnUvms() throws RemoteException;

  /**
   * Get all the powered off UVMs from the cluster through the cvm interface
   * 
   * @return Map of UUIDs and their respective IPs
   * @throws IllegalStateException If the Nutanix cluster is not up
   */
  public Map<String, String> getOffUvms() throws RemoteException;

  /**
   * Shutdown all the UVMs on all AHV hosts
   */
  public void shutdownUvms() throws RemoteException;

  /**
   * Shutdown all the UVMs in the list
   * 
   * @param uvmMap Map of UUIDs to their respective IPs
   */
  public void shutdownUvms(Map<String, String> uvmMap) throws RemoteException;

  /**
   * Power all the UVMs off on all the active AHV hosts
   */
  public void powerOffUvms() throws RemoteException;

  /**
   * Power the UVMs in the list off
   * 
   * @param uvmMap Map of UUIDs to their respective IPs
   */
  public void powerOffUvms(Map<String, String> uvmMap) throws RemoteException;
  
  /**
   * Force off all UVMs on all active hosts on the cluster
   * @throws RemoteException
   */
  public void forceOffUvms() throws RemoteException;
  
  /**
   * Force the UVMs to powerOff
   * @param uvmMap Map of UVMs to be force powered off
   * @throws RemoteException
   */
  public void forceOffUvms(Map<String, String> uvmMap) throws RemoteException;

  /**
   * Turn on all the UVMs in the list
   * 
   * @param uvmMap Map of UUIDs to their respective IPs
   */
  public void turnOnUvms(Map<String, String> uvmMap) throws RemoteException;

  /**
   * Bring up all the AFS vms on the current cluster
   * @param timeout Time (seconds) to block before returning
   */
  public void startAfs(int timeout) throws RemoteException;

  /**
   * Shutdown all the AFS vms on the current cluster
   */
  public void stopAfs() throws RemoteException;

  /**
   * Check if the AFS VMs are currently active on the cluster
   * 
   * @return True if active, False if not
   * @throws RemoteException
   */
  public boolean isAfsActive() throws RemoteException;

  /**
   * Get a list of the protection domains with metro availability enabled
   * 
   * @return List of PDs
   * @throws RemoteException
   */
  public List<String> getMetroPds() throws RemoteException;

  /**
   * Enable metro availability on the ACTIVE cluster for the provided list of PDs
   * 
   * @param pds Protection Domains to enable metro availability for
   * @throws RemoteException
   */
  public void enablePDMetro(List<String> pds) throws RemoteException;

  /**
   * Disable metro availability for all PDs on the current cluster
   */
  public void disablePDMetro() throws RemoteException;

  /**
   * Check if there is an active protection domain replication on the cluster
   * 
   * @return True if yes, False if no
   * @throws RemoteException
   */
  public boolean isReplicationActive() throws RemoteException;

  /**
   * Abort all Protection Domain Replications active on the cluster
   * 
   * @param timeout Time (seconds) to block before returning
   * @throws RemoteException
   */
  public void abortPDReplications(int timeout) throws RemoteException;
  
  /**
   * Shutdown all CVMs
   * @param pauseSeconds Time (seconds) to wait for before calling shutdown   
   * @throws RemoteException
   */
  public void shutdownAllCvms(int pauseSeconds) throws RemoteException;
  
  /**
   * Shutdown AHV at provided host 
   * @param host Host to be shutdown
   * @throws RemoteException
   */
  public void shutdownAHV(String host) throws RemoteException, IllegalArgumentException;
  
  /**
   * Get the cluster name of the current cluster
   * @return String name of the cluster
   * @throws RemoteException
   */
  public String getClusterName() throws RemoteException;
  
  /**
   * Check if the IP given as a parameter is a VM IP or not
   * @param ip IP to be checked
   * @return True if it is a VM IP, False if not
   * @throws RemoteException
   * @throws IllegalArgumentException
   */
  public boolean isIpVmIp(String ip) throws RemoteException, IllegalArgumentException;
  
  /**
   * Get the nutanix version for the current cluster
   * @return Version string
   * @throws RemoteException
   */
  public String getVersion() throws RemoteException;
  
  /**
   * Stop all AFS on current node's cluster
   * @param timeout Timeout (seconds) to wait for before returning
   * @throws RemoteException
   */
  public void stopAfsCluster(int timeout) throws RemoteException;
  
  /**
   * Start all AFS on current cluster
   * @param timeout Timeout (seconds) to wait for before returning
   * @throws RemoteException
   */
  public void startAfsCluster(int timeout) throws RemoteException;
}
