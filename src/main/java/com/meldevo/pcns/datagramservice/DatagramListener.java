package com.meldevo.pcns.datagramservice;

/**
 * Interface for receiving datagram packets. A registered DatagramCallback will be notified of any incoming packets on
 * the port or ports for which it was registered. This interface should be implemented by any object wishing to be
 * notified of incoming datagram packets.
 */
public interface DatagramListener
{
    /**
     * Data update for the listener, this contains the packet data.
     * @param data data
     */
    public void update(byte[] data);
}
