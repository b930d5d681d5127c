package com.meldevo.pcns.datagramservice;

import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.util.CountdownTimer;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Listens on a DatagramSocket for data. Once data arrives it is passed on to
 * the DatagramManager which determines what listener should receive the data.
 * DatagramTasks are Runnable so that they can run on their own Thread in the
 * future. Callers should check isSocketClosed() to verify that the socket has opened.
 */
public class DatagramTask implements Runnable {
    /**
     * DatagramManager to pass data back to.
     */
    private DatagramManagerImpl manager;

    /**
     * The port that this Runnable listens on.
     */
    private int port;

    /**
     * Guarded by this task's monitor. Once it is false, run() closes both sockets and returns.
     */
    private boolean enabled;

    /**
     * DatagramSocket that this Runnable is to listen on.
     */
    private DatagramSocket socket;

    /**
     * MulticastSocket that this Runnable is to listen on.
     */
    private MulticastSocket multicastSocket;

    /**
     * Buffer to store incoming data in.
     */
    private byte[] inputBuffer;

    /**
     * Logger
     */
    private static final Logger logger = LogManager.getLogger(DatagramTask.class);

    /**
     * The receive timeout, in milliseconds. It wakes the loop at least every 30 seconds so that a
     * change to enabled or to the IPv6 multicast setting is picked up.
     */
    private static final int SOCKET_TIMEOUT = 30000; // 30 sec

    private static final long TWO_MINUTES = TimeUnit.SECONDS.convert(2, TimeUnit.MINUTES);

    /**
     * Packets longer than 4096 bytes are cut off by DatagramPacket.
     */
    private static final int MAX_PACKET_SIZE = 4096;

    private static final String UDP = "UDP";

    private ConfigurationManager config;

    private VirtualConfigurationManager virtualConfig;

    public DatagramTask(DatagramManagerImpl m, int port) throws SocketException {
        logger.debug("DatagramTask constructor port={}", port);

        // Check the parameters.
        if (m == null) {
            throw new IllegalArgumentException("Manager can't be null.");
        }

        if (DatagramManagerImpl.isPortValid(port) == false) {
            throw new IllegalArgumentException("Port is out of range.");
        }

        // No socket is opened here, so the only SocketException this constructor throws comes from
        // the checks above.
        this.enabled = true;
        this.manager = m;
        this.port = port;

        // The socket itself is opened later, in run()
        logger.debug("Attempting to bind to port: {}", port);

        config = ServiceManager.getInstance().getConfigurationManager();
        virtualConfig = ServiceManager.getInstance().getVirtualConfigurationManager();

        logger.debug("DatagramTask ctor - end");
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        logger.debug("Setting enabled to: {} for port: {}", enabled, port);
        this.enabled = enabled;

        if (!enabled) {
            closeMulticastSocket();
            closeSocket();
        }
    }

    /**
     * Continuously reads from the DatagramSocket and passes data on to the
     * DatagramManager.
     */
    @Override
    public void run() {

        logger.debug("run() - started");

        while (isEnabled()) {
            try {
                try {
                    // The mode is read again on every pass. If the configuration switches modes,
                    // the socket from the other mode is closed and the new one is opened.
                    if (virtualConfig.isIPv6() && virtualConfig.isIPv6Multicast()) {
                        handleIPv6Multicast();
                    } else {
                        handleUnicast();
                    }

                }

                catch (ConversionException e) {
                    logger.error(e);
                }

                catch (BindException e) {
                    List<Object> formatObjs = new ArrayList<>();
                    formatObjs.add(UDP);
                    formatObjs.add(Integer.toString(port));
                    logCommunicationStatusError("RegStatus.PowerChuteError", formatObjs);

                    logger.error(e);

                    CountdownTimer sleep = CountdownTimer.minutes(2);
                    sleep.sleep();
                }

                catch (IOException e) {
                    logger.error(e);
                    CountdownTimer sleep = CountdownTimer.minutes(2);
                    sleep.sleep();
                }

                // Reached even after a failed open. With no socket open, neither branch runs and
                // the loop goes round again.
                if (socket != null) {
                    unicastListen();
                } else if (multicastSocket != null) {
                    multicastListen();
                }

            }

            catch (Exception e) {
                logger.error("run() - Error in packet Receiver", e);
            }

            logger.trace("run() - completed");
        }

        closeMulticastSocket();
        closeSocket();

        logger.debug("run() - ended");

    }

    private void handleUnicast() throws SocketException {
        // Only one kind of socket is open at a time, so a leftover multicast socket is closed
        // before the unicast one is opened.
        closeMulticastSocket();

        if (socket == null) {
            List<Object> formatObjs = new ArrayList<>();
            formatObjs.add(UDP);
            formatObjs.add(Integer.toString(port));
            logCommunicationStatusError("RegStatus.PowerChuteTry", formatObjs);

            socket = new DatagramSocket(port);
            // If setSoTimeout throws, the socket is already assigned, so it is reused on the next
            // pass without a timeout.
            socket.setSoTimeout(SOCKET_TIMEOUT);

            inputBuffer = new byte[MAX_PACKET_SIZE];

            logger.trace("handleUnicast() - DatagramTask constructed");

            logCommunicationStatusError("RegStatus.PowerChuteSuccess", formatObjs);
        }
    }

    private void handleIPv6Multicast() throws IOException {
        closeSocket();

        if (multicastSocket == null) {
            List<Object> formatObjs = new ArrayList<>();
            formatObjs.add(UDP);
            formatObjs.add(Integer.toString(port));
            logCommunicationStatusError("RegStatus.PowerChuteTry", formatObjs);

            // multicastSocket is only assigned once the group is joined and the timeout is set, so
            // a failure here is retried with a new socket on the next pass.
            MulticastSocket newSocket = new MulticastSocket(port);
            try {
                String hostname = config.getString("Networking", "MulticastAddress");
                newSocket.joinGroup(InetAddress.getByName(hostname));
                newSocket.setSoTimeout(SOCKET_TIMEOUT);
            } catch (IOException | RuntimeException e) {
                newSocket.close();
                throw e;
            }
            multicastSocket = newSocket;

            inputBuffer = new byte[MAX_PACKET_SIZE];

            logger.trace("handleIPv6Multicast() - MulticastSocket constructed");

            logCommunicationStatusError("RegStatus.PowerChuteSuccess", formatObjs);

        }

    }

    /**
     * Helper method to handle receiving a packet on a unicast socket
     */
    private void unicastListen() {
        try {
            logger.debug("unicastListen() - DatagramTask packetlisten");
            // A new buffer for every packet, because processData hands the array to listeners on
            // other threads. Reusing one buffer would overwrite data those threads are still
            // reading.
            inputBuffer = new byte[MAX_PACKET_SIZE];
            final DatagramPacket packet = new DatagramPacket(inputBuffer, MAX_PACKET_SIZE);
            socket.receive(packet); // This call blocks
            manager.processData(port, packet.getData());
        } catch (SocketTimeoutException e) {
            // The normal result of the 30-second timeout when no packet arrives; it is not an
            // error.
            logger.trace("unicastListen() - No packet at this time: ", e);
        } catch (IOException e1) {
            logger.error(e1);
        }
    }

    /**
     * Helper method to handle receiving a packet on a multicast socket
     */
    private void multicastListen() {
        try {
            logger.debug("DatagramTask multicast packetlisten");
            inputBuffer = new byte[MAX_PACKET_SIZE];
            final DatagramPacket packet = new DatagramPacket(inputBuffer, MAX_PACKET_SIZE);
            multicastSocket.receive(packet);
            manager.processData(port, packet.getData());
        } catch (IOException e) {
            // SocketTimeoutException is an IOException, so an idle multicast socket logs an error
            // every 30 seconds.
            logger.error(e);
        }
    }

    /**
     * Helper method to close the multicast socket
     */
    private synchronized void closeMulticastSocket() {
        if (multicastSocket != null && !multicastSocket.isClosed()) {
            logger.debug("Closing socket on port:" + port);
            multicastSocket.close();
            // Setting the field to null after closing makes the next open start from scratch. The
            // isClosed check keeps this safe to call more than once.
            multicastSocket = null;
        }
    }

    /**
     * Returns whether a DatagramSocket is bound or not.
     *
     * @return Whether or not a DatagramSocket is bound.
     */

    public synchronized boolean isSocketBound() {
        if (socket != null) {
            return socket.isBound();
        }

        if (multicastSocket != null) {
            return multicastSocket.isBound();
        }

        return false;
    }

    /**
     * Returns whether a DatagramSocket is closed or not.
     *
     * @return Whether or not a DatagramSocket is closed.
     */

    public synchronized boolean isSocketClosed() {
        if (socket != null) {
            return socket.isClosed();
        }

        if (multicastSocket != null) {
            return multicastSocket.isClosed();
        }
        // Returns false when no socket exists, so callers combine it with isSocketBound.
        return false;
    }

    /**
     * Closes the DatagramSocket that this DatagramTask is listening on.
     */
    public synchronized void closeSocket() {
        if (socket != null && !socket.isClosed()) {
            logger.debug("Closing socket on port:" + port);
            socket.close();
            socket = null;
        }
    }

    /**
     * Log a Communication Status Error
     * @param descriptor - Resource key
     * @param formatObjs - List of objects for Java MessageFormat or null if not required
     */
    private void logCommunicationStatusError(String descriptor, List<Object> formatObjs) {
        String errorString = Utils.getResourceString(Utils.getWebServerResourceBundle(Locale.getDefault()), descriptor);
        if (formatObjs != null) {
            // With the list built by the callers, {0} is replaced by "UDP" and {1} by the port
            // number.
            errorString = MessageFormat.format(errorString, formatObjs.toArray());
        }
        ServiceManager.getInstance().getApplicationErrorHandler().put(errorString);
    }

}
