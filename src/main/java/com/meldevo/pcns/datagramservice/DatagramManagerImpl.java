package com.meldevo.pcns.datagramservice;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.CountdownTimer;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides methods to manage Datagram Listeners. Threads reading from a
 * DatagramSocket do not call any listeners directly, instead they pass a copy
 * of the datagram to this class and let it distribute the information to anyone
 * listening on the port the packet was received. This class also allows the
 * addition of new listeners
 */
public class DatagramManagerImpl implements DatagramManager {
    //--------------------------------------------------------------------------
    //    STATIC FIELD DECLARATIONS
    //--------------------------------------------------------------------------
    /**
     * Logger
     */
    private static final Logger logger = LogManager.getLogger(DatagramManagerImpl.class);

    //--------------------------------------------------------------------------
    //    PRIVATE FIELD DECLARATIONS
    //--------------------------------------------------------------------------
    /**
     * A collection of listeners waiting for data. Keyed on the port that the
     * listener is waiting for data on.
     */
    private Map<Integer, ArrayList<DatagramListener>> listeners;

    /**
     * A Map of DatagramTasks objects. These tasks listen for data on a given
     * port. Keyed on the port the task is listening on.
     */
    private Map<Integer, DatagramTask> tasks;

    /**
     * A map of futures to the threads listening for datagram on given ports
     */
    private Map<Integer, Future<?>> futures;

    //--------------------------------------------------------------------------
    //    CONSTRUCTORS
    //--------------------------------------------------------------------------
    public DatagramManagerImpl() {
        // Keyed by port, with no two equal listeners in one list. An empty list may stay in the
        // map after removals; every reader treats it the same as a missing entry.
        listeners = new HashMap<>();

        tasks = new HashMap<>();

        futures = new HashMap<>();
    }

    //--------------------------------------------------------------------------
    //    PUBLIC METHODS
    //--------------------------------------------------------------------------
    @Override
    public synchronized void addDatagramListener(DatagramListener listener, int port) throws IllegalArgumentException, SocketException {
        logger.debug("AddingListener on:" + port);

        // Check the parameters.
        if (listener == null) {
            throw new IllegalArgumentException("Listener can't be null.");
        }

        if (isPortValid(port) == false) {
            throw new IllegalArgumentException("Port number out of range.");
        }

        // Make sure that we've got a DatagramTask running on that port.
        addTask(port);

        // addTask runs first so a SocketException from opening the port reaches the caller before
        // the listener is recorded. Note that DatagramTask opens its socket later, on its own
        // thread.
        ArrayList<DatagramListener> portListeners = listeners.get(port);

        // If there are no listeners for that port, create a new collection and
        // add it to the map.
        if (portListeners == null) {
            portListeners = new ArrayList<>();

            portListeners.add(listener);
            listeners.put(port, portListeners);
        } // Otherwise, just add the listener to the collection.
        else {
            // A listener already on this port is not added twice, so one packet never reaches the
            // same listener more than once.
            if (!portListeners.contains(listener)) {
                portListeners.add(listener);
            }

        }
    }

    @Override
    public synchronized boolean removeDatagramListener(DatagramListener listener, int port) throws IllegalArgumentException {
        // Check the parameters.
        if (listener == null) {
            throw new IllegalArgumentException("Listener can't be null.");
        }

        if (isPortValid(port) == false) {
            throw new IllegalArgumentException("Port number out of range.");
        }

        // If this is the last listener for that port then remove
        // the Datagram task.

        ArrayList<DatagramListener> portListeners = listeners.get(port);

        // If we don't have any listeners then we're done.
        if (portListeners == null) {
            // Returns true even though nothing was removed. Callers cannot tell an unknown port
            // from a successful removal.
            return true;
        }

        // Otherwise, remove the listener.
        boolean removed = portListeners.remove(listener);

        // Now remove the task.
        removeTask(port);

        return removed;
    }

    /**
     * Hands a received datagram to every listener registered on the port,
     * each on its own thread.
     */
    public synchronized void processData(int port, byte[] data) throws IllegalArgumentException {
        if (isPortValid(port) == false) {
            throw new IllegalArgumentException("Port number out of range.");
        }

        // A null charset makes StringUtils decode with the platform default, so the trace text
        // depends on the host.
        logger.trace("processData(): Packet recieved on port {}, data: {}", port,
                StringUtils.toEncodedString(data, null));

        ArrayList<DatagramListener> portListeners = listeners.get(port);

        // A packet arriving on a port with no listeners is only logged and then dropped.
        if (portListeners == null || portListeners.size() == 0) {
            logger.debug("processData(): Nothing listening on: " + port);
            return;
        }

        // Each listener gets its own UpdaterTask on the thread service, so a slow listener does
        // not hold up the receiving thread. Every listener is handed the same array, and the array
        // is a full 4096-byte buffer whatever the packet length.
        for (DatagramListener l : portListeners) {
			UpdaterTask updaterTask = new UpdaterTask(l, data);
			ServiceManager.getInstance().getThreadService().submit(updaterTask);
		}
    }

    @Override
    public synchronized boolean removeDatagramListener(DatagramListener listener) {
        if(listener == null) {
            // A null listener is treated as already removed, not as an error as in the
            // port-specific overload.
            return true;
        }

        logger.debug("removeDatagramListner:" + listener.getClass().toString());

        for(Integer port : listeners.keySet()) {
            ArrayList<DatagramListener> portListeners = listeners.get(port);

            // A listener can be on several ports. Each port it leaves is checked, and the task
            // stops once that port has no listeners.
            if(portListeners.contains(listener)) {
                portListeners.remove(listener);
                removeTask(port);
            }
        }

        // Always reports true, whether or not the listener was found anywhere.
        return true;
    }

    /**
     * Makes sure a running DatagramTask exists for the port, replacing one
     * whose thread has already finished.
     *
     * @param port
     *            The port the DatagramTask is to listen on.
     */
    private synchronized void addTask(int port) throws SocketException {
        logger.debug("AddDatagramTask on:" + port);

        DatagramTask task = tasks.get(port);

        // A task whose Future is done has ended its run loop, so its socket is closed. Both map
        // entries are dropped so that a fresh task is started below.
        if(task != null) {
            logger.debug("Found Task");
            Future<?> future = futures.get(port);

            if(future != null) {
                if(future.isDone()) {
                    logger.debug("Completed Remove it");
                    futures.remove(port);
                    tasks.remove(port);
                    task = null;
                }
            }
        }

        if(task == null) {
            try {
                logger.debug("Add new DatagramTask on:" + port);
                // Both constructor exceptions come from the checks in DatagramTask's constructor.
                // IllegalArgumentException is logged and swallowed, so the port is left without a
                // task. SocketException is logged and rethrown.
                task = new DatagramTask(this, port);
                tasks.put(port, task);
                Future<?> future = ServiceManager.getInstance().getThreadService().submit(task);
                futures.put(port, future);
            } catch(IllegalArgumentException e) {
                logger.error(e);
            } catch(SocketException e) {
                logger.error(e);
                throw(e);
            }
        }
    }

    /**
     * Removes a DatagramTask from the list of tasks.
     *
     * @param port
     *            The port the DatagramTask is responsible for listening on.
     */
    private synchronized void removeTask(int port) {
        logger.debug("Removing listener from port:" + port);
        ArrayList<DatagramListener> portListeners = listeners.get(port);

        // Make sure that there are no longer any listeners for the task.
        if(portListeners != null && portListeners.size() != 0) {
            logger.debug("someone is still listening on:" + port);
            return;
        }

        // Now remove the task.
        logger.debug("no listeners, remove the task:" + port);
        DatagramTask task = tasks.get(port);
        Future<?> future = futures.get(port);

        if(task != null) {
            // Disabling closes the socket, which breaks a receive() that is blocked on it, so the
            // run loop can notice that the task is disabled and exit.
            task.setEnabled(false);
            tasks.remove(port);
        }

        if(future != null) {
            // cancel(false) does not interrupt. The task stops only through the disabled flag and
            // the closed socket.
            future.cancel(false);

            // Blocks until the task's thread has finished. Each pass waits up to 500 ms on this
            // object's monitor.
            while (future.isDone() == false) {
                CountdownTimer waitTimer = new CountdownTimer(500, TimeUnit.MILLISECONDS);
                waitTimer.await(this);
            }
            futures.remove(port);
        }
    }

    /**
     * Returns a Collection that contains all of the DatagramListeners listening
     * to a certain port. If nothing is listening to the port then an empty
     * collection is returned.
     *
     * @param port
     *            The port that is being listened to.
     *
     * @return A Collection containing the DatagramListeners listening to the
     *         port.
     */
    @Override
    public Collection<DatagramListener> getDatagramListeners(int port) throws IllegalArgumentException {
        if (isPortValid(port) == false) {
            throw new IllegalArgumentException("Port number out of range.");
        }

        Collection<DatagramListener> listenersCopy = new ArrayList<>();

        ArrayList<DatagramListener> portListeners = listeners.get(port);

        if (portListeners != null) {
            listenersCopy.addAll(portListeners);
        }

        return listenersCopy;
    }

    /**
     * Checks whether a port in valid or not. Currently just checks to make sure
     * that the port number is within the range of 0 to 65535
     *
     * @param port
     *            The port number to check.
     *
     * @return Returns whether the port is in a valid range of not.
     */
    public static boolean isPortValid(int port) {
        // Accepts ports 0 to 65535, which is the full unsigned 16-bit UDP range. Port 0 lets the
        // system choose a free port.
        return (port >= 0 && port <= 65535);
    }

    @Override
    public boolean hasDatagramTask(int port) throws IllegalArgumentException {
        if (isPortValid(port) == false) {
            throw new IllegalArgumentException("Port out of bounds.");
        }

        DatagramTask task = tasks.get(port);

        // Only true when a task exists and its socket, unicast or multicast, is open and bound. A
        // task whose socket has not been opened yet in run() reports false.
        return (task != null) && task.isSocketBound() && !task.isSocketClosed();
    }

    /**
     * Delete all registered DatagramListeners from all the ports being processed
     */
    @Override
    public void clearAllTasks() {
        // Remove all listeners.
        for (Integer port : listeners.keySet()) {
            // The lists are emptied but stay in the map, so getDatagramListeners returns an empty
            // collection for these ports afterwards.
            ArrayList<DatagramListener> portListeners = listeners.get(port);
            portListeners.clear();

            // Remove the DatagramTask.
            DatagramTask task = tasks.get(port);

            if (task != null) {
                task.setEnabled(false);
            }

            Future<?> future = futures.get(port);

            if (future != null) {
                // Busy-waits until each task's thread ends. Unlike removeTask, the tasks and
                // futures maps keep their entries, so a later addTask finds a done Future and
                // replaces the task.
                while (future.isDone() == false) {
                    Thread.yield();
                }
            }
        }
    }
}
