/*
 * Runs as a thread that listens for UDP datagrams and hands each one received to the DataStore.
 * When the DataStore accepts the bytes as a status or config page whose target is one of this
 * host's addresses, it rebroadcasts them to that target's classful subnet broadcast address on the
 * same port. The listening port comes from the PowerSourceComponent, or is allocated and written
 * back to it when none is set. An accepted status packet also resets the KeepAliveTimer and
 * triggers the FlexEventGenerator's check. The loop repeats until the synchronizer reports state
 * 1, and the socket is then closed.
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Vector;

public class BroadcastReceiver extends Thread
{
	private static final String kBroadcastMaskForAllSegments = "255.255.255.255"; 
	/**
	 * Size of the receive buffer; bytes of a longer datagram beyond this are dropped by
	 * DatagramSocket.receive. It is also the length end_of_valid_data reports when no zero byte is
	 * found.
	 */
	private static final int kMaximumPacketSize = 4096;
	/**
	 * Compared as text with interface addresses, so only this exact form of loopback is excluded.
	 */
	private static final String kLoopbackAddress      = "127.0.0.1";
	
	/**
	 * Only stores the collaborators; the socket is not opened until run, after its 3 second delay.
	 */
	public BroadcastReceiver(DataStore theDataStore,
			                 FlexEventGenerator theFlexEventGenerator,
	                         M11ComponentSynchronizer theSynchronizer,
	                         KeepAliveTimer theKeepAliveTimer,
			                 PowerSourceComponent thePowerSourceComponent){
		DEBUG.Log("StdPowerSource", "BroadcastReceiver created.");
		this.theDataStore = theDataStore;
		this. theFlexEventGenerator = theFlexEventGenerator;
		this.theSynchronizer = theSynchronizer;
		this.theKeepAliveTimer = theKeepAliveTimer;
		this.thePowerSourceComponent = thePowerSourceComponent;
	}

	public void run()
	{
		try
		{
			Thread.sleep(3000);
			
			theReceiveBuffer = new byte[kMaximumPacketSize];
			thePacketIsValid = false;
			thePort = thePowerSourceComponent.getEventPort();
			// -1 means no event port is configured yet.
			if (-1 == thePort) {
				//create listening port 
				//not specifying a port here allocates an anonymous port
				theSocket = new DatagramSocket();
				thePort = theSocket.getLocalPort();
				// Written back so the component reports the port actually bound, which is also the
				// port relayed packets are sent to.
				thePowerSourceComponent.setEventPort(thePort);
			}
			else
			{
				theSocket = new DatagramSocket(thePort);
			}

			theBroadcastAddress = InetAddress.getByName(kBroadcastMaskForAllSegments);
			
			// state 1 ends the receive loop
			while ((theSynchronizer != null) && (theSynchronizer.getState() != 1))
			{
				// Zeroing before each receive lets end_of_valid_data find the end of a shorter
				// packet by its first zero byte.
				clear_buffer(theReceiveBuffer, kMaximumPacketSize);		//Clear the Receive Buffer
				theReceivePacket = new DatagramPacket(theReceiveBuffer, kMaximumPacketSize);  //Set up Receive Packet
	
				try
				{
					thePacketIsValid = false;
					theSocket.receive(theReceivePacket);					//Wait for Incoming Packet
					// getData returns the whole 4096-byte buffer, so the copy includes trailing
					// zeros; it is a separate copy that the next clear does not wipe.
					theReceiveData = (byte[])theReceivePacket.getData().clone();
					thePacketIsValid = true;
				}
				catch (Exception e)
				{
					DEBUG.Trace("Invalid packet received in BroadcastReceiver.  Exception = ");
					DEBUG.Trace(e.toString());
					DEBUG.Log("StdPowerSource", "BroadcastReceiver Exception = ");
					DEBUG.Log("StdPowerSource", e.toString());
				}
				
				if (thePacketIsValid)
				{
					// A packet is tried as a status page first and as a config page only if that
					// fails.
					if (theDataStore.refreshStatusPage(theReceiveData))
					{
						try
						{
							relay_status_packet();
							
							// Reached even when the relay did not happen, because
							// relay_status_packet handles its own exceptions; if stillRunning
							// throws, the flex event check is skipped.
							theKeepAliveTimer.stillRunning();
			
							// Now that I have a confirmed good keep alive packet, go check for any NEW
							// flex events that need to be added to the list
			
							theFlexEventGenerator.checkForFlexEvents();
						}
						catch (Exception e) 
						{
							// Do nothing	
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
							// Do nothing	
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			DEBUG.Trace("BroadCastReceiver Thread exception");
			DEBUG.Trace("BroadCastReceiver Thread call stack: begin");
			e.printStackTrace();
			DEBUG.Trace("BroadCastReceiver Thread call stack: end");
			DEBUG.Log("StdPowerSource", "BroadCastReceiver Thread exception");
			DEBUG.Log("StdPowerSource", e.toString());
		}
		finally
		{
			if (theSocket != null)
				theSocket.close();
		}
	}
	
	/**
	 * Relays only when the "SU" value differs from the last relayed one and "TA" names a local
	 * address, so a repeated SU is sent once. Since the last value starts at "0", a first packet
	 * with SU "0" is not relayed.
	 */
	private void relay_status_packet()
	{
		try
		{
			String theReplyStatusUptime = theDataStore.readValue("SU");
			
			if (!theReplyStatusUptime.equals(theLastStatusUptime))
			{
				String theTarget = theDataStore.readValue("TA");
				
				if (is_target_local(theTarget))
				{
					// Recorded before sending, so a failed send is not retried for the same SU.
					theLastStatusUptime = theReplyStatusUptime;
					relay_packet(theTarget);
				}
			}
		}
		catch (Exception e)
		{
			DEBUG.Trace("Status Packet could not be relayed");
			DEBUG.Trace(e.toString());
			DEBUG.Log("StdPowerSource", "Status Packet could not be relayed");
			DEBUG.Log("StdPowerSource", e.toString());
		}
	}
	/**
	 * Same rules as relay_status_packet, using the config items and their own last-seen SU.
	 */
	private void relay_config_packet()
	{
		try
		{
			String theReplyConfigUptime = theDataStore.readConfigItem("SU");
			
			if (!theReplyConfigUptime.equals(theLastConfigUptime))
			{
				String theTarget = theDataStore.readConfigItem("TA");
				
				if (is_target_local(theTarget))
				{
					theLastConfigUptime = theReplyConfigUptime;
					relay_packet(theTarget);
				}
			}
		}
		catch (Exception e)
		{
			DEBUG.Trace("Status Packet could not be relayed");
			DEBUG.Trace(e.toString());
			DEBUG.Log("StdPowerSource", "Status Packet could not be relayed");
			DEBUG.Log("StdPowerSource", e.toString());
		}
	} 

	/**
	 * Sends the first end_of_valid_data bytes of the receive buffer to the subnet broadcast
	 * address derived from aTarget, on the listening port. Any failure there is rethrown as a
	 * plain IOException for the caller to log.
	 */
	private void relay_packet(String aTarget) throws IOException
	{
		InetAddress theUnicastAddress = InetAddress.getByName(aTarget);
		// The length stops at the first zero byte, so a zero inside the payload shortens what is
		// relayed.
		int theValidDataLength = end_of_valid_data(theReceiveBuffer);
		if (theUnicastAddress != null)
		{
			try
			{
				InetAddress theBroadCastAddress = get_broadcast_address(theUnicastAddress);
				DatagramPacket theRelayPacket = new DatagramPacket(theReceiveBuffer, theValidDataLength, theBroadCastAddress, thePort);
				theSocket.send(theRelayPacket);
			}
			catch (Exception e)
			{
				DEBUG.Trace("Packet could not be relayed");
				DEBUG.Trace(e.toString());

				throw new IOException();
				
			}
		}
	}

	private InetAddress get_broadcast_address(InetAddress aUnicastAddress)
	{
	    InetAddress theBroadCastAddress = null;
	    String theString = "255.255.255.255"; 
	    String theAddressField [] = null;
	    
    	// The limit of 4 keeps the split to four fields.
    	theAddressField = aUnicastAddress.getHostAddress().split("\\.",4);
    	int theFirstAddressField = Integer.parseInt(theAddressField[0]);
	    
        //get the broadcast mask by determining the address class
        if (theFirstAddressField <= 127)
        {
        	//address is a class A so the mask sets the first octet and forces the others to 255
        	theString = theAddressField[0] + ".255.255.255";
        }
        else if (128 <= theFirstAddressField && theFirstAddressField <= 191)
        {
        	//address is a class B so the mask sets the first two octets 
        	//and forces the remaining two to 255
        	theString = theAddressField[0] + "." +
        	            theAddressField[1] + ".255.255";
        }
        else if (192 <= theFirstAddressField)
        {
        	//address is a class C so the mask sets the first three octets
        	//and forces the remaining one to 255
        	theString = theAddressField[0] + "." +
			            theAddressField[1] + "." +
			            theAddressField[2] + ".255";
        }
        
        try
        {
	    	theBroadCastAddress = InetAddress.getByName(theString);
        }
        catch(Exception e) {
        	M11Debug.log("Invalid broadcastAddress.");
        	M11Debug.log(e);
        }
        
        
	    return theBroadCastAddress;
	}

	private boolean is_target_local(String aTarget)
	{
		boolean aIsAddressLocal = false;
	  	Vector theListOfInetAddresses = new Vector();
	  	Enumeration theAddresses;
	  	Enumeration theInterfaces;

	  	String theIpAddress;
	  	NetworkInterface theNetworkInterface;

	  	try
  		{
		    for (theInterfaces = NetworkInterface.getNetworkInterfaces(); 
		         theInterfaces.hasMoreElements();)
		    {
		    	theNetworkInterface = (NetworkInterface)theInterfaces.nextElement();
		    	
		    	theAddresses = theNetworkInterface.getInetAddresses();
			    while (theAddresses.hasMoreElements())
			    {
			    	theIpAddress = ((InetAddress) theAddresses.nextElement()).getHostAddress();

			    	if (!theListOfInetAddresses.contains(theIpAddress) && !theIpAddress.equals(kLoopbackAddress))
			    	{
			    		theListOfInetAddresses.add(theIpAddress);
			    	}
			    }
			}
  		}
  		catch (Exception e)
  		{
  			// On failure the addresses collected so far are still checked.
  			M11Debug.log("is_target_local exception :" + e);
  		}

  		for (Enumeration elements = theListOfInetAddresses.elements(); elements.hasMoreElements();)
	      {
	          String theInetAddress = (String)elements.nextElement();

	          if (aTarget.equals(theInetAddress))
	           {
	        	  aIsAddressLocal = true;
	           }
	      }
	    
	    return aIsAddressLocal;
	}

	
	/**
	 * Returns the index of the first zero byte, or kMaximumPacketSize if there is none; for "AB"
	 * followed by zeros it returns 2.
	 */
	private int end_of_valid_data(byte[] aBuffer)
	{
		int theIndex = 0;
	  	int theValidDataEnd = kMaximumPacketSize;
	  
	  	try
	  	{
	  		while (theIndex < aBuffer.length)
	  		{
	  			if (aBuffer[theIndex] == 0)
	  			{
	  				theValidDataEnd = theIndex;
	  				// Pushing the index to the buffer size ends the scan for the 4096-byte receive
	  				// buffer.
	  				theIndex = kMaximumPacketSize;
	  			}
	  			else
	  			{
	  				theIndex = theIndex + 1;
	  			}
	  		}
	  	}
	  	catch (Exception e){}
	  	
	  	return (theValidDataEnd);
	}
	
	private void clear_buffer(byte[] aBuffer, int aBufferLength)
	{
		int theIndex;
  
		for(theIndex = 0; theIndex < aBufferLength; theIndex++)
		{
			aBuffer[theIndex] = 0;
		}
	}

	
	/**
	 * Last relayed status uptime; only this thread reads or writes it.
	 */
	private String theLastStatusUptime = "0";
	private String theLastConfigUptime = "0";
	private DatagramSocket theSocket;
	private DatagramPacket theReceivePacket;
	private boolean thePacketIsValid;
	private byte[] theReceiveBuffer;
	private byte[] theReceiveData;
	/**
	 * Used both to listen and as the destination port for relayed broadcasts.
	 */
	private int thePort;
   	private InetAddress theBroadcastAddress;
   	private DataStore theDataStore;		                         
   	private FlexEventGenerator theFlexEventGenerator;
   	private M11ComponentSynchronizer theSynchronizer;
   	private KeepAliveTimer theKeepAliveTimer;		                         
	private PowerSourceComponent thePowerSourceComponent;
}
