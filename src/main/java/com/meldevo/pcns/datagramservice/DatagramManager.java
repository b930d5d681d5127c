package com.meldevo.pcns.datagramservice;

import java.net.SocketException;
import java.util.Collection;

/**
 * The DatagramManager allows for objects of type DatagramCallback to be registered to receive incoming datagram packets
 * on a given port or ports.
 */
public interface DatagramManager
{
    /**
     * The smallest allowed port number.
     */
    public static final int MIN_PORT = 0x0;

    /**
     * The largest allowed port number.
     */
    public static final int MAX_PORT = 65535;

    /**
     * Enables the DatagramManager to start listening on the port for incoming datagram packets and distribute the data
     * to the given listener.
     * @param listener The object that will receive the incoming datagram data.
     * @param port The port number that the DatagramManager will listen to for incoming messages.
     *
     * @throws IllegalArgumentException if passed in port or listener is invalid.
     * @throws SocketException if the socket can not be listened to on the specified port.
     */
    public void addDatagramListener(DatagramListener listener, int port) throws IllegalArgumentException,
            SocketException;

    /**
     * Stops the given listener from listening on the port number specified.
     * @param listener The object to unregister.
     * @param port The port number to listen to.
     *
     * @return true if the given destination was successfully removed from the list of listeners, false otherwise.
     */
    public boolean removeDatagramListener(DatagramListener listener, int port) throws IllegalArgumentException;

    /**
     * Removes the given listener from all ports. This is to be used in the instance that the listener should no longer
     * be notified of incoming datagrams.
     * @param listener The listener to search for and remove from all ports.
     *
     * @return true if the listener was found and removed.
     */
    public boolean removeDatagramListener(DatagramListener listener);

    /**
     * Gets the Collection of DatagramCallbacks associated with a port.
     * @param port The port of interest.
     */
    public Collection<DatagramListener> getDatagramListeners(int port) throws IllegalArgumentException;

    /**
     * Determines if there is a task for the given port.
     * @param port The port of interest.
     *
     * @return true if there is a task, otherwise false.
     *
     * @throws IllegalArgumentException if the port is NOT valid.
     */
    public boolean hasDatagramTask(int port) throws IllegalArgumentException;

    /**
     * Stops any socket connections and flushes the tasklist.
     */
    public void clearAllTasks();
} // End of DatagramManager class.
