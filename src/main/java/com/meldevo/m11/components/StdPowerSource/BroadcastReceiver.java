package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.debug.M11Debug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements a UDP listener that listens for broadcasts from the UPS to which it is connected. It then
 * relays these broadcasts on a specified port for consumption by multiple applications.
 */
public class BroadcastReceiver
	extends Thread
{
	/** The IP address to which broadcast packets are sent */
	private static final String
		kBroadcastMaskForAllSegments = "255.255.255.255";

	/** The maximum size of any status packet used in the APC pocket	protocol */
	private static final int
		kMaximumPacketSize = 4096;

	/** The loopback IP address <i>127.0.0.1</i> */
	private static final String
		kLoopbackAddress = "127.0.0.1";

	/**
	 * The port to which received UPS event packets are relayed
	 */
	private static final int
		kDefaultEventPort = 3052;

	/**
	 * The receive buffer
	 */
	private byte[]
		theReceiveBuffer,
		theReceiveData;

	/**
	 * The datagram packet that comes in
	 */
	private DatagramPacket
		theReceivePacket;

	/**
	 * Is the packet that came in valid
	 */
	private boolean
		thePacketIsValid;

	/**
	 * The UDP socket from which data is received
	 */
	private DatagramSocket
		theSocket;

	/**
	 * The port on which to listen for UDP status packets
	 */
	private int
		thePort;

	/**
	 * The broadcast address to which packets are relayed
	 */
	private InetAddress
		theBroadcastAddress;
    
    /**
     * The DataStore into which we place data we have received
     */
    private DataStore
        theDataStore;
    
    /**
     * The FlexEventGenerator that checks for Flex Events
     */
    private FlexEventGenerator
        theFlexEventGenerator;
    
    /**
     * In order to ensure that the update on the status and config tables only occurs when new data
     * is broadcast, we remember the SU values that we read from the individual tables.  We only
     * push a status packet onto the M11 Local bus when the value of SU has changed.
     */
    private String
        theLastStatusUptime = "0", theLastConfigUptime = "0";
    
    /**
     * We use this to implement a paused status
     */
    private M11ComponentSynchronizer
        theSynchronizer;
    
    /**
     * Utility hook back to the process component both for firing events and getting other information
     */
    private PowerSourceComponent
        thePowerSourceComponent;
    
    /**
     * This class simply kills us if the table has stopped being updated
     */
    private KeepAliveTimer
        theKeepAliveTimer;

	/**
	 * A list of all IP addresses local to this host
	 */
	private Vector
		theLocalIpList;

	/**
	 * The simple constructor stores the collaborators used while receiving and relaying UDP broadcasts.
	 * @param dataStore The DataStore into which received information is placed
	 */
	public BroadcastReceiver(DataStore dataStore, FlexEventGenerator flexEventGenerator,
        M11ComponentSynchronizer synchronizer, KeepAliveTimer keepAliveTimer,
        PowerSourceComponent pSC)
	{
		if (M11Debug.Development)
		{
			M11Debug.log("BroadcastReceiver created.");
		}
		theDataStore = dataStore;
        theFlexEventGenerator = flexEventGenerator;
        theSynchronizer = synchronizer;
        theKeepAliveTimer = keepAliveTimer;
        thePowerSourceComponent = pSC;
	}

	/**
	 * This thread loops until the synchronizer reports state 1, fetching any new packets and re-broadcasting them.
	 */
	public void run()
	{
		try
		{
			// We wait 3 seconds before starting.
			sleep(3000);

			init_local_ip_list();
			theReceiveBuffer = new byte[kMaximumPacketSize];
			thePacketIsValid = false;
			thePort = thePowerSourceComponent.getEventPort();
			// A port of -1 means none is configured, so an ephemeral port is bound and reported
			// back to the component.
			if (thePort == -1)
			{
				theSocket = new DatagramSocket();
				thePort = theSocket.getLocalPort();
				thePowerSourceComponent.setEventPort(thePort);
			}
			else
				theSocket = new DatagramSocket(thePort);

			// The loop runs until the synchronizer reports state 1; with a null synchronizer the
			// thread never enters it and exits.
			while (theSynchronizer != null && theSynchronizer.getState() != M11ComponentSynchronizer.kStoppedState)
			{
				// Zeroing before each receive is what lets end_of_valid_data find the packet end;
				// leftover bytes from a longer earlier packet would otherwise extend the relayed
				// data.
				clear_buffer(theReceiveBuffer, kMaximumPacketSize);
				theReceivePacket = new DatagramPacket(theReceiveBuffer, theReceiveBuffer.length);
				try
				{
					thePacketIsValid = false;
					theSocket.receive(theReceivePacket);
					// The clone keeps the data handed to the DataStore separate from the buffer
					// that is cleared on the next pass, while relaying still reads
					// theReceiveBuffer.
					theReceiveData = theReceivePacket.getData().clone();
					thePacketIsValid = true;
				}
				catch (Exception e)
				{
					if (M11Debug.Development)
						M11Debug.log("Invalid packet received in BroadcastReceiver.  " + "Exception = " + e.toString());
				}

				if (thePacketIsValid)
				{
					/* Chances are that most packets will be STATUS packets.  We don't
					 * want to relay the config packets constantly because the only time
					 * they change is when a config or call back takes place, and so we
					 * don't relay them constantly.  We only relay them when they change
					 */
					/*
					 * Refreshing the config page is a separate update routine so that
					 * status page updates are handled separately from config page updates
					 */
					if (theDataStore.refreshStatusPage(theReceiveData))
					{
						try
						{
							relay_status_packet();
							/*
							 * Tell the keep-alive timer we are still running
							 */
							theKeepAliveTimer.stillRunning();
							/*
							 * Now, check for any Flex Events that were caused by this
							 * packet.
							 */
							theFlexEventGenerator.checkForFlexEvents();
						}
						catch (Exception e)
						{
						}
					}
					else if (theDataStore.refreshConfigPage(theReceiveData))
					{
						try
						{
							relay_config_packet();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			if (M11Debug.Development)
				M11Debug.log("BroadCastReceiver Thread exception :" + e.toString());
			e.printStackTrace();
		}
		finally
		{
			if (theSocket != null)
				theSocket.close();
		}
	}

	/**
	 * After a packet has been refreshed in the DataStore, this method relays that packet by broadcasting it to
	 * the broadcast address
	 */
	private void relay_status_packet()
	{
		try
		{
			String
				packet_uptime = theDataStore.readValue("SU"),
				packet_target = null;
			// A status packet is relayed only when SU differs from the last relayed value, so
			// repeats with the same uptime are dropped.
			if (!packet_uptime.equals(theLastStatusUptime))
			{
				packet_target = theDataStore.readValue("TA");
				if (M11Debug.IO)
					M11Debug.log("packet_target :" + packet_target);
				/* Only relay packets whose target is an address local to this host.
				 */
				if (is_target_local(packet_target))
				{
					// The uptime is remembered only after the target is confirmed local, so
					// packets for other hosts never suppress a later local one.
					theLastStatusUptime = packet_uptime;
					relay_packet(packet_target);
				}
			}
		}
		catch (Exception e)
		{
			if (M11Debug.Development)
				M11Debug.log("Status Packet could not be relayed, Exception :" + e.toString());
		}
	}

	/**
	 * This method must check for a change in the config uptime value before relaying the config buffer.  Otherwise, if
	 * we relay every time a status is received, and only check for the presence of the value of the config packet, then
	 * many of the fields of the config packet, e.g. the target address, are themselves unchanged when the status packet
	 * is received, and so, we believe that the config packet in our buffer is equal to that which we would normally
	 * receive during a config broadcast.  In fact, the previous occurrence of the config packet which we have cached is
	 * still in our table.  So we check for a change in uptime and if there is one and the target address is local, we
	 * relay the packet.
	 */
	private void relay_config_packet()
	{
		try
		{
			String
				packet_uptime = theDataStore.readConfigItem("SU"),
				packet_target = null;
			// Same uptime gate as for status packets, using the config table's SU so the two pages
			// are tracked independently.
			if (!packet_uptime.equals(theLastConfigUptime))
			{
				packet_target = theDataStore.readConfigItem("TA");
				if (M11Debug.IO)
					M11Debug.log("packet_target :" + packet_target);
				/* Only relay packets whose target is an address local to this host.
				 */
				if (is_target_local(packet_target))
				{
					theLastConfigUptime = packet_uptime;
					relay_packet(packet_target);
				}
			}
		}
		catch (Exception e)
		{
			if (M11Debug.Development)
				M11Debug.log("Status Packet could not be relayed. Exception :" + e.toString());
		}
	}

	/**
	 * @param packet_target the target address of the packet being relayed
	 * @throws IOException if some aspect of the UDP broadcasting of the data packet is in error
	 */
	private void relay_packet(String packet_target)
		throws IOException
	{
		InetAddress target_machine = InetAddress.getByName(packet_target);
		// The length comes from the first zero byte because the buffer is zero-filled before each
		// receive; a packet containing a zero byte is truncated there, and a full 4096-byte packet
		// is sent whole.
		int end_of_valid_data = end_of_valid_data(theReceiveBuffer);
		if (target_machine != null)
		{
			/*
			 * The packet is relayed to the broadcast address of the local network
			 * rather than to the target itself.
			 */
			InetAddress address = get_broadcast_address();
			try
			{
				DatagramPacket packetToSend =
					new DatagramPacket(theReceiveBuffer, end_of_valid_data, address,
							kDefaultEventPort);
				// The same socket used for receiving also sends, so the relayed packet carries the
				// listening port as its source.
				theSocket.send(packetToSend);
				if (M11Debug.IO)
					M11Debug.log("Relay to:" +
					address.toString());
			}
			catch (Exception e)
			{
				if (M11Debug.Development)
					M11Debug.log("Packet could not be relayed. Exception :" + e.toString());
				// Report the failure to the caller as an I/O exception
				throw new IOException();
			}
		}
	}

	/**
	 * This method returns the broadcast address.  The broadcast address is created by finding the localhost address by
     * calling getLocalhostAddress(), getting the local subnet mask by calling getLocalSubnetMask(), and then
     * performing a logical OR between the localhost address and the inverted subnet mask.
     * @return the broadcast address
	 */
	private InetAddress get_broadcast_address()
	{
		// The broadcast address is computed once and cached; later changes to interfaces or the
		// subnet mask are not picked up.
		if (theBroadcastAddress == null)
		{
			if (theLocalIpList.size() <= 1)
			{
				/* With at most one local address we use the broadcast address
				 * for all segments
				 */
				try
				{
					theBroadcastAddress =
						InetAddress.getByName(kBroadcastMaskForAllSegments);
					if (M11Debug.Development)
						M11Debug.log("Broadcast address (Single NIC):" + theBroadcastAddress.toString());
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				try
				{
					InetAddress
						localhost_address =
							thePowerSourceComponent.getLocalhostAddress(), localhost_subnet_mask =
							thePowerSourceComponent.getLocalSubnetMask();
					if (localhost_address != null && localhost_subnet_mask != null)
					{
						// Splitting on dots with a limit of 4 assumes a dotted IPv4 text form; an
						// IPv6 address yields fewer parts and the exception path falls back to the
						// all-segments address.
						String[] localhost_octets = localhost_address.getHostAddress().split("\\.", 4);
						String[] subnet_mask_octets =
							localhost_subnet_mask.getHostAddress().split("\\.", 4);
						StringBuffer broadcast_address_string = new StringBuffer();
						for (int i = 0 ; i < 4 ; i++)
						{
							broadcast_address_string.append
								((Integer.parseInt(localhost_octets[i]) | (~(Integer.parseInt(subnet_mask_octets[i]) << 24)) >>> 24));
							if (i < 3)
								broadcast_address_string.append(".");
						}
						theBroadcastAddress = 
                            InetAddress.getByName(broadcast_address_string.toString());
					}
					else
						theBroadcastAddress = InetAddress.getByName(kBroadcastMaskForAllSegments);
					if (M11Debug.Development)
					{
						// This debug line dereferences both addresses, so when either is null it
						// throws and the catch below resets the broadcast address to
						// 255.255.255.255.
						M11Debug.log
							("Localhost address :" + localhost_address.toString() + ", " + localhost_subnet_mask.toString());
						M11Debug.log("Broadcast address :" + theBroadcastAddress.toString());
					}
				}
				catch (Exception e)
				{
					if (M11Debug.Development)
						M11Debug.log
						("Failed to get broadcast address, use 255.255.255.255, Exception : " + e.toString());
					try
					{
						theBroadcastAddress = InetAddress.getByName(kBroadcastMaskForAllSegments);
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
		return(theBroadcastAddress);
	}

	/**
	 * This method loops through the list of local network interfaces and finds all non-loopback addresses of this
	 * box. The local IP list is used to filter destination addresses: only packets whose target corresponds to an
	 * address local to this host are relayed.
	 */
	private void init_local_ip_list()
	{
		theLocalIpList = new Vector();

		try
		{
			Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();

			while(networkInterfaces.hasMoreElements())
			{
				NetworkInterface network_interface =
					(NetworkInterface) networkInterfaces.nextElement();
				Enumeration interfaceAddresses =
					network_interface.getInetAddresses();

				while (interfaceAddresses.hasMoreElements())
				{
					String curr_ip = ((InetAddress) interfaceAddresses.nextElement()).getHostAddress();

					// Duplicates and the IPv4 loopback address are skipped; other loopback forms,
					// such as the IPv6 one, are kept.
					if (!theLocalIpList.contains(curr_ip) && !curr_ip.equals(kLoopbackAddress))
						theLocalIpList.add(curr_ip);
				}
			}
		}
		catch(Exception e)
		{
			if (M11Debug.Critical)
				M11Debug.log("init_local_ip_list exception:"+e);
		}
	}

	/**
	 * @param address the destination IP address to which the packet is to be sent.
	 * @return <b>true</b> if the destination IP address equals any of the local addresses, <b>false</b>
	 * otherwise.
	 */
	private boolean is_target_local(String address)
	{
		boolean
			is_local = false;
		Enumeration
			elements = theLocalIpList.elements();

		while (elements.hasMoreElements())
		{
			// The comparison is on exact text, so the target must match the form returned by
			// getHostAddress.
			if (address.equals(elements.nextElement()))
				is_local = true;
		}

		return(is_local);
	}

	/**
	 * This method reads the byte array of the given buffer until it encounters a zero byte.
	 * @return the position in the receive buffer where the packet ends, attribute 'length' is not valid because the
	 * receive buffer is always of maximum length
	 */
	private int end_of_valid_data(byte[] buffer)
	{
		int
			index = 0,
			end_of_data = kMaximumPacketSize;

		try
		{
			// Setting index to the maximum size stops the loop after the first zero byte is found.
			while (index < buffer.length)
			{
				if (buffer[index] == 0)
				{
					end_of_data = index;
					index = kMaximumPacketSize;
				}

				index++;
			}
		}
		catch(Exception e)
		{
		}

		return(end_of_data);
	}

	/**
	 * This method clears a buffer of any values that might be in it and fills it with zeros.
	 * @param buffer the array to clear
	 * @param bufferSize the length of the buffer that needs to be cleared
	 */
	private void clear_buffer(byte[] buffer, int bufferSize)
	{
		for (int i = 0 ; i < bufferSize ; i++)
			buffer[i] = 0;
	}
}
