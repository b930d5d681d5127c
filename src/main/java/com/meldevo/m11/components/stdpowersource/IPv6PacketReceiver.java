/*
 * Relays status and config datagrams to the IPv6 all-nodes multicast group FF02::1 on port 3052.
 * The datagram manager calls update() with raw bytes. While the synchronizer is running, the data
 * store parses them as a status page or else as a config page. The matching relay method sends
 * them on only when the "SU" value differs from the last one relayed and the "TA" value equals one
 * of this host's IPv6 addresses. Calls share the two last-relayed uptimes, a cached local address
 * set and a cached multicast address, and the constructor creates a MyTimer that registers this
 * object as the listener.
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
import java.util.StringTokenizer;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class relays incoming status and config packets to the IPv6 all-nodes
 * multicast address. It gets callback from datagram manager through the method
 * update() with new packets.
 */
public class IPv6PacketReceiver implements DatagramListener {
	private static final Logger logger = LogManager.getLogger(IPv6PacketReceiver.class);

	/**
	 * Upper bound on the relayed length when no zero byte ends the data; a 5000-byte packet with
	 * no zero byte is sent as its first 4096 bytes.
	 */
	private static final int kMaximumPacketSize = 4096;
	/**
	 * Destination port of every relayed packet, separate from the component's event port on which
	 * packets arrive.
	 */
	private static final int kDefaultEventPort = 3052;

	/**
	 * Starting at "0" means a first page whose "SU" reads "0" counts as already relayed and is
	 * skipped.
	 */
	private String theLastStatusUptime = "0";
	private String theLastConfigUptime = "0";

	private DatagramSocket theSocket;

	private Set<InetAddress> theLocalIpSet;

	private InetAddress theBroadcastAddress;

	private DataStore theDataStore;
	private FlexEventGenerator theFlexEventGenerator;
	private M11ComponentSynchronizer theSynchronizer;
	private KeepAliveTimer theKeepAliveTimer;

	private PowerSourceComponent thePowerSourceComponent;
	/**
	 * Static, so shared by all instances: it is true after the first constructor run, so later
	 * instances pass true to MyTimer, which then skips their listen-error logging.
	 */
	private static boolean flag = false;

	private MyTimer myTimer = null;
	private static boolean timerFlag = false;
	private DatagramManager datagramManager;

	public IPv6PacketReceiver(@NonNull DataStore aDataStore, @NonNull FlexEventGenerator aFlexEventGenerator, @NonNull M11ComponentSynchronizer aSynch, @NonNull KeepAliveTimer aKeepAliveTimer, @NonNull PowerSourceComponent aPowerSourceComponent, @NonNull DatagramManager datagramManager) {
		super();
		logger.trace("IPv6PacketReceiver created.");
		this.datagramManager = datagramManager;
		theDataStore = aDataStore;
		theFlexEventGenerator = aFlexEventGenerator;
		theSynchronizer = aSynch;
		theKeepAliveTimer = aKeepAliveTimer;
		thePowerSourceComponent = aPowerSourceComponent;
		// If the socket cannot be created, the error is only logged and theSocket stays null; a
		// later send then throws inside relay_packet and is reported as an IOException.
		try {
			theSocket = new DatagramSocket();
		} catch (SocketException e) {
			logger.error(e);
		}
		if (timerFlag == false) {
			myTimer = new MyTimer(flag, thePowerSourceComponent, this, datagramManager);
			flag = true;
		}

	}

	/**
	 * checking whether a datagram task is registered on the event port
	 */
	public boolean isListening() {
		boolean result = false;
		try {
			// An IllegalArgumentException or CommunicationException from the port lookup or the
			// manager yields false instead of propagating.
			result = datagramManager.hasDatagramTask(thePowerSourceComponent.getEventPort());
		} catch (IllegalArgumentException | CommunicationException e) {
			logger.error("Somthing went wrong, not listening", e);
		}
		return result;
	}

	/**
	 * relay a new incoming status packet addressed to this host
	 */
	private void relay_status_packet(final byte[] packet) {
		try {
			String thisUptime = theDataStore.readValue("SU");
			// A null uptime, or one equal to the last relayed uptime, sends nothing.
			if (thisUptime == null || thisUptime.equals(theLastStatusUptime)) {
			} else {
				String packet_target = theDataStore.readValue("TA");
				logger.info("packet_target : " + packet_target);
				if (isValidAddress(packet_target)) {
					// The uptime is recorded only after the target check passes, so a page for
					// another host does not block a later page with the same uptime. It is
					// recorded before sending, so a failed send is not retried for that uptime.
					theLastStatusUptime = thisUptime;
					relay_packet(packet_target, packet);
				}
			}
		} catch (Exception e) {
			logger.error("Status Packet could not be relayed, Exception :", e);
		}

	}

	/**
	 * relay a new incoming config packet addressed to this host
	 */
	private void relay_config_packet(final byte[] packet) {
		try {
			// Same scheme as relay_status_packet, but it reads config items and tracks
			// theLastConfigUptime separately, so status and config uptimes never suppress each
			// other.
			String thisUptime = theDataStore.readConfigItem("SU");
			if (thisUptime == null || thisUptime.equals(theLastConfigUptime)) {

			} else {
				String packet_target = theDataStore.readConfigItem("TA");
				logger.info("packet_target :" + packet_target);
				if (isValidAddress(packet_target)) {
					theLastConfigUptime = thisUptime;
					relay_packet(packet_target, packet);
				}
			}
		} catch (Exception e) {
			logger.error("Status Packet could not be relayed. Exception :", e);
		}

	}

	private void relay_packet(String packetTarget, final byte[] packet) throws IOException {
		// packetTarget has already matched a local address literal, and the result is used only
		// for the null check below.
		InetAddress mapped_address = InetAddress.getByName(packetTarget);
		// The length is taken before sending; a packet without a zero byte but shorter than 4096
		// bytes is sent whole, as the length is capped at its end.
		int eoValidData = Math.min(end_of_valid_data(packet), packet.length);

		if (mapped_address != null) {
			InetAddress broadcastAddress = getBroadcastAddress(mapped_address);
			try {
				// Any exception here, including a null socket or null multicast address, is logged
				// and rethrown as a bare IOException, which the relay_* callers catch and log.
				DatagramPacket dp = new DatagramPacket(packet, eoValidData, broadcastAddress, kDefaultEventPort);
				theSocket.send(dp);
				logger.info("Relay to:" + broadcastAddress.toString());
			} catch (Exception e) {
				logger.warn("Packet could not be relayed. Exception :", e);
				throw new IOException();
			}
		}
	}

	/**
	 * returns the index of the first zero byte, or kMaximumPacketSize if none
	 * was found
	 */
	private int end_of_valid_data(final byte[] p) {
		// Defaults to the maximum, so for a packet without a zero byte the caller's Math.min picks
		// the smaller of 4096 and its length.
		int eoValidData = kMaximumPacketSize;
		int i = 0;
		try {
			while (i < p.length) {
				if (p[i] == (byte) 0) {
					eoValidData = i;
					// Leaving the loop here stops at the first zero byte; e.g. bytes
					// {65,66,0,67} give 2.
					break;
				}
				i++;
			}
		} catch (Exception e) {

		}
		return eoValidData;
	}

	/**
	 * checking the incoming address is one of the local IPv6 addresses
	 */
	private boolean isValidAddress(String aPacketTarget) {
		logger.debug("Checking if " + aPacketTarget + " is a valid localhost address.");
		boolean isValid = false;

		// Null or blank targets are rejected without fetching the local addresses.
		if ((aPacketTarget != null) && (aPacketTarget.trim().isEmpty() == false)) {
			aPacketTarget = aPacketTarget.trim();
			Set<InetAddress> localhostAddresses = getLocalhostAddresses();

			for (InetAddress localhostAddress : localhostAddresses) {
				String currentLocalhostAddress = localhostAddress.getHostAddress();
				//
				// Handle special case of getting a scope identifier back from
				// InetAddress.
				//
				if (currentLocalhostAddress.contains("%")) {
					// Keeps the part before the scope, e.g. "fe80:0:0:0:0:0:0:1%2" becomes
					// "fe80:0:0:0:0:0:0:1".
					StringTokenizer stok = new StringTokenizer(currentLocalhostAddress, "%");
					currentLocalhostAddress = stok.nextToken();
				}
				// The match is textual and case-insensitive, so the target must be written in the
				// uncompressed form getHostAddress produces; a "::" form of the same address does
				// not match.
				if (currentLocalhostAddress.equalsIgnoreCase(aPacketTarget)) {
					isValid = true;
					logger.debug(aPacketTarget + " matches " + currentLocalhostAddress);
					break;
				}
				logger.debug(aPacketTarget + " does not match " + currentLocalhostAddress);
			}
		}

		if (isValid) {
			logger.debug(aPacketTarget + " is a valid localhost address.");
		} else {
			logger.debug(aPacketTarget + " is not a valid localhost address.");
		}

		return isValid;
	}

	private InetAddress getBroadcastAddress(InetAddress aMappedAddress) {
		// The argument does not affect the result. The multicast address is resolved once and
		// cached; if resolution throws, it stays null and is tried again on the next call.
		if (theBroadcastAddress == null) {
			logger.info("theBroadcastAddress is null");
			try {
				theBroadcastAddress = InetAddress.getByName("FF02::1");
			} catch (Exception e) {
				logger.error(e);
			}
		}

		return theBroadcastAddress;

	}

	private Set<InetAddress> getLocalhostAddresses() {
		if (theLocalIpSet == null) {
			logger.info("theLocalIpSet is NULL");
			// This empty set stays cached if IPUtils throws, so the lookup is not repeated and
			// every target is then rejected.
			theLocalIpSet = new HashSet<InetAddress>();
			try {
				theLocalIpSet = IPUtils.getLocalhostIPv6Addresses();
			} catch (Exception e) {

				logger.error(e);

			}
		} else {
			logger.debug("returning existing theLocalIpSet");
		}

		return theLocalIpSet;
	}

	/**
	 * Upon receiving status packet or config packet it relays the same
	 */
	@Override
	public synchronized void update(byte[] aData) {
		logger.debug("Received Data: ");
		// Outside the running state every datagram is dropped.
		if (theSynchronizer.getState() == M11ComponentSynchronizer.kRunningState) {

			// The config page is tried only when the bytes do not refresh the status page.
			if (theDataStore.refreshStatusPage(aData)) {
				try {
					relay_status_packet(aData);
					// Every page accepted as status resets the keep-alive wait and checks flex
					// events, whether or not it was relayed, since relay_status_packet catches its
					// own exceptions.
					theKeepAliveTimer.stillRunning();
					theFlexEventGenerator.checkForFlexEvents();

				} catch (Exception e) {

				}

			} else if (theDataStore.refreshConfigPage(aData)) {
				try {
					relay_config_packet(aData);
				} catch (Exception e) {
				}

			}
		}
	}

}
