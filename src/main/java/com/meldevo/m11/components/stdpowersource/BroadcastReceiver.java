/*
 * Datagram listener that feeds each received packet into the DataStore. When the packet's target
 * field names one of this machine's own addresses, it rebroadcasts the packet to port 3052 on the
 * subnet broadcast address from its own ephemeral socket. update acts only while the synchronizer
 * is in the running state. A packet accepted as status also signals the keep-alive timer and the
 * flex-event check, while a config packet is only relayed. Each packet type is relayed once per
 * new SU value. The local address set and the broadcast address are looked up on first use and
 * then cached for the receiver's lifetime.
 */
package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.pcns.datagramservice.DatagramListener;
import com.meldevo.pcns.datagramservice.DatagramManager;
import com.meldevo.pcns.util.IPUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Set;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BroadcastReceiver implements DatagramListener {

  private static final Logger logger = LogManager.getLogger(BroadcastReceiver.class);

  /**
   * The cut-off end_of_valid_data returns when a packet contains no zero byte.
   */
  private static final int kMaximumPacketSize = 4096;
  private static final int kDefaultEventPort = 3052;

  /**
   * These start at "0", so a first packet whose SU is "0" is treated as already relayed.
   */
  private String theLastStatusUptime = "0";
  private String theLastConfigUptime = "0";
  private DatagramSocket theSocket = null;

  private Set<InetAddress> theLocalIpSet = null;

  private InetAddress theBroadcastAddress = null;
  private DataStore theDataStore = null;
  private FlexEventGenerator theFlexEventGenerator = null;

  private M11ComponentSynchronizer theSynchronizer = null;

  private KeepAliveTimer theKeepAliveTimer = null;

  private PowerSourceComponent thePowerSourceComponent = null;

  private static boolean flag = false;

  private static boolean timerFlag = false;

  private MyTimer myTimer = null;

  private DatagramManager datagramManager;

  public BroadcastReceiver(@NonNull DataStore aDataStore, @NonNull FlexEventGenerator aFlexEventGenerator,
      @NonNull M11ComponentSynchronizer aSynch, @NonNull KeepAliveTimer aKeepAliveTimer,
      @NonNull PowerSourceComponent aPowerSourceComponent, @NonNull DatagramManager datagramManager) {
    logger.debug("BroadcastReceiver created.");

    this.datagramManager = datagramManager;
    this.theDataStore = aDataStore;
    this.theFlexEventGenerator = aFlexEventGenerator;
    this.theSynchronizer = aSynch;
    this.theKeepAliveTimer = aKeepAliveTimer;
    this.thePowerSourceComponent = aPowerSourceComponent;

    try {
      // The socket is bound to an ephemeral port. If opening it fails, theSocket stays null and
      // every later relay fails inside relay_packet's try, where the error is logged and rethrown.
      theSocket = new DatagramSocket();
      logger.warn("Opening PCNS Packet Rebroadcast port:" + theSocket.getLocalPort());
    } catch (SocketException e) {
      logger.error(e);
    }
    // The static flag is passed as it was before being set, so the first receiver in the JVM gives
    // MyTimer false and later ones give true.
    if (!timerFlag) {
      myTimer = new MyTimer(flag, thePowerSourceComponent, this, datagramManager);
      flag = true;
    }
  }

  public boolean isListening() {
    boolean listening = false;
    try {
      // True only when the DatagramManager has a task on the component's current event port; the
      // two caught exceptions are logged and yield false.
      listening = datagramManager.hasDatagramTask(thePowerSourceComponent.getEventPort());
    } catch (IllegalArgumentException e) {
      logger.error("Somthing went wrong, not listening", e);
    } catch (CommunicationException e) {
      logger.error("Somthing went wrong, not listening", e);
    }
    return listening;
  }

  private void relay_status_packet(byte[] received_data)  {
      try {
          String packet_uptime = this.theDataStore.readValue("SU");
          // A packet is relayed only when its SU value differs from the last relayed status
          // packet, so repeats of the same update are dropped.
          if ((packet_uptime != null) && !packet_uptime.equals(this.theLastStatusUptime)) {
              String packet_target = this.theDataStore.readValue("TA");
              logger.debug("packet_target :" + packet_target);

              // The last uptime is updated only when the packet is actually relayed, so a packet
              // aimed elsewhere does not block a later one with the same SU.
              if (isValidAddress(packet_target)) {
                  this.theLastStatusUptime = packet_uptime;
                  relay_packet(packet_target, received_data);
              }
          }
      }
      catch (Exception ex) {
          logger.error("Status Packet could not be relayed, Exception :", ex);
      }
  }

  private void relay_config_packet(byte[] received_data) {
    try {
      // Config packets are read through readConfigItem and deduplicated against their own uptime,
      // independently of status packets.
      String packet_uptime = this.theDataStore.readConfigItem("SU");
      if ((packet_uptime != null) && (!packet_uptime.equals(this.theLastConfigUptime))) {
        String packet_target = this.theDataStore.readConfigItem("TA");
        logger.debug("packet_target :" + packet_target);
        if (isValidAddress(packet_target)) {
          this.theLastConfigUptime = packet_uptime;
          relay_packet(packet_target, received_data);
        }
      }
    } catch (Exception ex) {
      logger.error("Status Packet could not be relayed. Exception :", ex);
    }
  }

  private void relay_packet(String a_destination, byte[] received_data) throws IOException {
    InetAddress currentIp = InetAddress.getByName(a_destination);
    // Example: in a 100-byte buffer whose first zero is at index 40 the length is 40. With no zero
    // it is min(4096, 100) = 100, and a zero at index 0 gives 0.
    int valid_data_length = Math.min(end_of_valid_data(received_data), received_data.length);

    if (currentIp != null) {
      // The broadcast address is computed from the first destination only and reused for all later
      // relays.
      InetAddress broadcast = getBroadcastAddress(currentIp);

      try {
        DatagramPacket packet = null;
        logger.debug("relay_packet(): Rebroadcast out of port:" + theSocket.getLocalPort());
        logger.debug("relay_packet(): Relay to:" + broadcast);
        logger.trace("relay_packet(): Data Length, {}", valid_data_length);
        logger.trace("relay_packet(): Data: {}", StringUtils.toEncodedString(received_data, null));

        // The target port is the fixed 3052, not the component's configured event port.
        packet = new DatagramPacket(received_data, valid_data_length, broadcast, kDefaultEventPort);
        theSocket.send(packet);
      } catch (Exception ex) {
        logger.warn("Packet could not be relayed. Exception :", ex);
        throw new IOException(ex);
      }
    }
  }

  private int end_of_valid_data(byte[] a_packet) {
    int valid_data_end = kMaximumPacketSize;
    try {
      for (int i = 0; i < a_packet.length; i++) {
        if (a_packet[i] == (byte) 0) {
          valid_data_end = i;
          break;
        }
      }
    } catch (Exception ex) {
    }
    return valid_data_end;
  }

  private boolean isValidAddress(String ipAddress) {
    if (ipAddress != null) {
      ipAddress = ipAddress.trim();
    }

    logger.debug("Checking if " + ipAddress + " is a valid localhost address.");

    boolean validAddress = false;

    if ((ipAddress != null) && (!ipAddress.isEmpty())) {
      Set<InetAddress> localhostAddresses = getLocalhostAddresses();

      for (InetAddress localhostAddress : localhostAddresses) {
        String currentIp = localhostAddress.getHostAddress();
        if (currentIp.equalsIgnoreCase(ipAddress)) {
          validAddress = true;
          logger.debug(ipAddress + " matches " + currentIp);
          break;
        }
        logger.debug(ipAddress + " does not match " + currentIp);
      }
    }

    if (validAddress) {
      logger.debug(ipAddress + " is a valid localhost address.");
    } else {
      logger.debug(ipAddress + " is not a valid localhost address.");
    }

    return validAddress;
  }

  private InetAddress getBroadcastAddress(InetAddress address) {
    if (this.theBroadcastAddress == null) {
      logger.debug("theBroadcastAddress is null");
      try {
        this.theBroadcastAddress = IPUtils.getBroadcastAddress(address);
      } catch (Exception ex) {
        logger.error(ex);
      }
    }
    logger.debug("returning " + ((this.theBroadcastAddress != null) ? this.theBroadcastAddress.getHostAddress() : "null"));
    return this.theBroadcastAddress;
  }

  /**
   * If IPUtils throws, the empty set created just before stays cached and is returned on every
   * later call.
   */
  private Set<InetAddress> getLocalhostAddresses() {
    if (this.theLocalIpSet == null) {
      logger.debug("theLocalIpSet is NULL");
      theLocalIpSet = new HashSet<InetAddress>();
      try {
        theLocalIpSet = IPUtils.getLocalhostAddresses();
      } catch (Exception ex) {
        logger.error(ex);
      }
    } else {
      logger.debug("returning existing theLocalIpSet");
    }
    return this.theLocalIpSet;
  }

  @Override
  public synchronized void update(byte[] aReceivedData) {
    logger.trace("update(): Received Data: {}", StringUtils.toEncodedString(aReceivedData, null));

    // Packets that arrive outside the running state are dropped without touching the DataStore.
    if (this.theSynchronizer.getState() == M11ComponentSynchronizer.kRunningState) {

      // Status parsing is tried first; refreshConfigPage runs only when refreshStatusPage rejects
      // the packet.
      if (this.theDataStore.refreshStatusPage(aReceivedData) == true) {
        try {
          relay_status_packet(aReceivedData);
          this.theKeepAliveTimer.stillRunning();
          this.theFlexEventGenerator.checkForFlexEvents();
        } catch (Exception ex) {
          logger.debug("Received Data: exception 1 ");
        }
      } else if (this.theDataStore.refreshConfigPage(aReceivedData) == true) {
        try {
          relay_config_packet(aReceivedData);
        } catch (Exception ex) {
          logger.debug("Received Data: exception 2 ");
        }
      } else {
        logger.trace("Received Data: ignoring packet ");
      }
    }
  }

}
