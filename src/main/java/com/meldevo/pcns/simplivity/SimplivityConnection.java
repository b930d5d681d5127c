package com.meldevo.pcns.simplivity;

import com.meldevo.pcns.sshservice.GenericConnection;
import com.meldevo.pcns.util.CountdownTimer;

/**
 * Adds Simplivity controller queries and shutdown on top of the generic SSH connection.
 */
public interface SimplivityConnection extends GenericConnection {

	/** Determine if this is a Virtual Controller or not
	 * 
	 * @return true if this is a virtual Controller or false otherwise.
	 */
	public boolean isVirtualController();
	
	/** Get the installed version reported by the controller
	 * 
	 * @return a String containing the version
	 */
  public String getVersion();
  
  /**
   * Shuts down the controller this connection points at; the timer bounds how long the caller is
   * prepared to wait.
   */
  public boolean shutdownVirtualController(boolean verbose, int expectedHostCount, 
				CountdownTimer timer, String checker);

}
