package com.meldevo.m11.components.stdpowersource;

/**
 * By Associating with a keep alive consumer, whatever class that implements
 * this inteface will be called back in order to get a status update.
 * 
 */
public interface IKeepAliveClient {

	/**
	 * When this function is called, the clinet of the keep alive should verify
	 * if if needs to do anything.
	 */
	public void keepAliveTimerExpired();
}
