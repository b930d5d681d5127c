package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.debug.DEBUG;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
** Contains logic to receive broadcast information from the Power Distribution Unit
**/
public class BroadcastReceiver extends Thread {

    /**
    ** Constructor saves the addresses of objects with whom this object must communicate
    ** @param theDataStore Pointer to the object that stores status and config packets
    ** @param theFlexEventGenerator Pointer to the object that checks the stored status for flex events
    ** @param theSynchronizer Pointer to the object which controls this thread loop
    ** @param theKeepAliveTimer Keepalive timer which is notified whenever a status packet arrives
    ** @param thePowerSourceComponent Component that holds the event port
    **/
    public BroadcastReceiver(DataStore theDataStore,
                             FlexEventGenerator theFlexEventGenerator,
                             M11ComponentSynchronizer theSynchronizer,
                             KeepAliveTimer theKeepAliveTimer,
                             PowerSourceComponent thePowerSourceComponent) {

        DEBUG.Log("StdPowerSource", "BroadcastReceiver created.");

        this.theDataStore               = theDataStore;
        this.theFlexEventGenerator      = theFlexEventGenerator;
        this.theSynchronizer            = theSynchronizer;
        this.theKeepAliveTimer          = theKeepAliveTimer;
        this.thePowerSourceComponent    = thePowerSourceComponent;
    }

    /**
    ** thread loop reads from the pdu broadcast socket, stores and forwards the status as needed
    **/
    public void run() {

        try {

            // An interrupt during this wait ends the thread through the outer catch.
            sleep(kStartupTimePeriod);
            theReceiveBuffer = new byte[kMaximumPacketSize];
            thePacketIsValid = false;

            thePort = thePowerSourceComponent.getEventPort();

            // no port assigned yet: bind to any free port and remember it
            if (thePort == -1) {

                theSocket   = new DatagramSocket();
                thePort = theSocket.getLocalPort();
                thePowerSourceComponent.setEventPort(thePort);
            }
            else {

                theSocket   = new DatagramSocket(thePort);
            }
            theBroadcastAddress = InetAddress.getByName(kBroadcastMaskForAllSegments);
            theLocalAddress = InetAddress.getLocalHost().getHostAddress();

            // The loop never runs with a null synchronizer and ends once its state is 1.
            while ((theSynchronizer != null) && (theSynchronizer.getState() != 1)) {

                // Zeroing is required because end_of_valid_data treats the first zero byte as the
                // end of the packet. Without it, bytes left from a longer earlier packet would be
                // relayed too.
                clear_buffer(theReceiveBuffer, kMaximumPacketSize);
                // A fresh packet is made each pass because receive shrinks a packet's length to
                // the size of the last datagram.
                theReceivePacket = new DatagramPacket(theReceiveBuffer, kMaximumPacketSize);

                try {

                    // Reset before each receive so a failed receive never reprocesses the previous
                    // data.
                    thePacketIsValid = false;
                    theSocket.receive(theReceivePacket);
                    // The clone covers the whole 4096-byte buffer, trailing zeros included. The
                    // relay sends theReceiveBuffer itself, which stays unchanged until the next
                    // pass clears it.
                    theReceiveData = theReceivePacket.getData().clone();
                    thePacketIsValid = true;
                }
                catch (Exception e) {

                    DEBUG.Trace("Invalid packet received in BroadcastReceiver.  Exception = ");
                    DEBUG.Trace(e.toString());
                    DEBUG.Log("StdPowerSource", "BroadcastReceiver Exception = ");
                    DEBUG.Log("StdPowerSource", e.toString());
                }

                if (thePacketIsValid) {

                    // Config parsing is tried only when the status refresh rejects the packet.
                    if (theDataStore.refreshStatusPage(theReceiveData)) {

                        try {

                            relay_status_packet();

                            // Relay errors are caught inside relay_status_packet, so the keepalive
                            // still fires after a failed relay.
                            theKeepAliveTimer.stillRunning();
                            theFlexEventGenerator.checkForFlexEvents();
                        }
                        catch (Exception e) {

                            //ignore error processing related errors
                        }
                    }
                    else {

                        if (theDataStore.refreshConfigPage(theReceiveData)) {

                            try {
                                
                                relay_config_packet();
                            }
                            catch (Exception e) {

                                //ignore error processing related errors
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {

            DEBUG.Trace("BroadCastReceiver Thread exception");
            DEBUG.Trace("BroadCastReceiver Thread call stack: begin");
            e.printStackTrace();
            DEBUG.Trace("BroadCastReceiver Thread call stack: end");
            DEBUG.Log("StdPowerSource", "BroadCastReceiver thread exception");
            DEBUG.Log("StdPowerSource", e.toString());
        }
        finally {

            // theSocket is still null here if the thread failed before binding.
            if (theSocket != null)
                theSocket.close();
        }
    }

    /**
    ** Responds to the sending/relaying of the status packet received from the pdu
    **/
    private void relay_status_packet() {

        String hostAddress;
        int theLength;
        DatagramPacket packet;

        try {

            hostAddress = theDataStore.readValue("SU");

            // The packet is relayed only once per new SU value, and only when TA equals this
            // host's address. The relay goes to the port this socket listens on, so a copy that
            // comes back carries the same SU and is not sent again.
            if (!hostAddress.equals(theLastStatusUptime)) {

                if (theDataStore.readValue("TA").equals(theLocalAddress)) {

                    theLastStatusUptime = hostAddress;
                    // Relay length is the index of the first zero byte. For example, a 120-byte
                    // packet in the cleared buffer relays 120 bytes. A packet with an embedded
                    // zero is cut short there, and one with no zero byte relays all 4096 bytes.
                    theLength           = end_of_valid_data(theReceiveBuffer);
                    packet              = new DatagramPacket(theReceiveBuffer, theLength, theBroadcastAddress, thePort);
                    theSocket.send(packet);
                }
            }
        }
        catch (Exception e) {

            DEBUG.Trace("Status Packet could not be relayed");
            DEBUG.Trace(e.toString());
            DEBUG.Log("StdPowerSource", "Status Packet could not be relayed");
            DEBUG.Log("StdPowerSource", e.toString());
        }
    }

    /**
    ** Responds to the sending/relaying of the configuration packet received from the pdu
    **/
    private void relay_config_packet() {

        String hostAddress;
        int theLength;
        DatagramPacket packet;

        try {

            hostAddress = theDataStore.readConfigItem("SU");

            if (!hostAddress.equals(theLastConfigUptime)) {

                if (theDataStore.readConfigItem("TA").equals(theLocalAddress)) {

                    theLastConfigUptime = hostAddress;
                    theLength           = end_of_valid_data(theReceiveBuffer);
                    packet              = new DatagramPacket(theReceiveBuffer, theLength, theBroadcastAddress, thePort);
                    theSocket.send(packet);
                }
            }
        }
        catch (Exception e) {

            DEBUG.Trace("Status Packet could not be relayed");
            DEBUG.Trace(e.toString());
            DEBUG.Log("StdPowerSource", "Status Packet could not be relayed");
            DEBUG.Log("StdPowerSource", e.toString());
        }
    }

    /**
    ** Returns the end of the valid data in a given buffer
    ** @param buffer The buffer being searched
    **/
    private int end_of_valid_data(byte[] buffer) {

        int return_value;
        int i;

        return_value = kMaximumPacketSize;

        try {

            for (i = 0; i < buffer.length; i++) {

                if (buffer[i] == 0) {

                    return_value = i;
                    // Pushes i past the loop bound, which stops the search at the first zero.
                    i = kMaximumPacketSize;
                }
            }
        }
        catch (Exception e) {
        }

        return(return_value);
    }

    /**
    ** clears a data buffer
    **/
    private void clear_buffer(byte[] thebuffer, int bufferSize) {

        int i;

        for (i = 0; i < bufferSize; i++) {

            thebuffer[i] = 0;
        }
    }

    private static final int kMaximumPacketSize             = 4096;
    private static final int kStartupTimePeriod             = 3000;
    private static final String kBroadcastMaskForAllSegments = "255.255.255.255";

    /**
     * Starting values are "0", so a first packet whose SU reads "0" is never relayed.
     */
    private String theLastStatusUptime  = "0";
    private String theLastConfigUptime  = "0";
    private DatagramSocket theSocket;
    private DatagramPacket theReceivePacket;
    private boolean thePacketIsValid;
    private byte[] theReceiveBuffer;
    private byte[] theReceiveData;
    private int thePort;
    private InetAddress theBroadcastAddress;
    private String theLocalAddress;
    private DataStore theDataStore;
    private FlexEventGenerator theFlexEventGenerator;
    private M11ComponentSynchronizer theSynchronizer;
    private KeepAliveTimer theKeepAliveTimer;
    private PowerSourceComponent thePowerSourceComponent;
}
