package com.meldevo.lib.microlink.interfaces;

/**
 * The <code>IMicroLinkSlaveClient</code> interface provides methods that are used by the 
 * <code>MicroLinkL2Slave</code> to support interaction with the clients who embed the slave components
 */
public interface IMicroLinkSlaveClient {

	/**
	 * Notify the client of any changes to slave data in the form of a <code>IMicrolinkUpdate</code> object
	 * @param theMicroLinkUpdate <code>IMicrolinkUpdate</code> object relating to the change in master/slave data values
	 */
	public abstract void microlinkUpdate(IMicrolinkUpdate theMicroLinkUpdate);

}
