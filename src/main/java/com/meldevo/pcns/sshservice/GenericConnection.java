package com.meldevo.pcns.sshservice;

import java.rmi.RemoteException;

/**
 * Interface for common connection methods across different data transports
 */
public interface GenericConnection {

	
	/**
	 * Tests whether connection is currently active and usable
	 */
	public boolean isConnected(); 
	
	/**
	 * Starts a session on the underlying transport
	 */
	public void connect() throws RemoteException;

	
	/**
	 * Closes connection and shuts down transport gracefully.
	 */
	public void disconnect() throws RemoteException;
	
}
