package com.meldevo.lib.microlink.interfaces;

/**
 * The MicroLinkSlaveClient interface is the interface to latch on 
 * to in order to capture microlink updates.
 * @see IMicroLinkTranslator
 */
public interface IMicroLinkSlaveClient {

    /**
     * Send the new IMicrolinkUpdate off to the client
     * @param theUpdate
     */
    public void microlinkUpdate(IMicrolinkUpdate theUpdate);

    /**
     * Send a signal of shutdown to the client.
     */
    public void sendShutdownStartedSignal();
}
