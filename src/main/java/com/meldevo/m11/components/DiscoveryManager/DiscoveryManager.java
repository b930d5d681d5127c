package com.meldevo.m11.components.DiscoveryManager;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.consolidatorEvents.Discovery.DeviceFound;
import com.meldevo.m11.ds.events.consolidatorEvents.Discovery.DiscoveryStarted;
import com.meldevo.m11.ds.events.consolidatorEvents.Discovery.DiscoveryStopped;
import com.meldevo.m11.ds.services.Security.tcp.APCSecurityManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/*
 * The DiscoveryManager class is responsible for sending and receiving discovery messages.
 * There are two UDP sockets, one to "send" and the other to "receive".  The send thread
 * repeatedly sends discovery messages to the configured addresses as long as
 * discovery is enabled.  The receive thread listens for replies from agents on the
 * network. It fires a DeviceFound event for each verified reply; the event
 * contains the host address of the agent.
 */
public class DiscoveryManager implements IEventProducer {
	//Sender
	private Sender theSender;
	private Thread theSenderThread;
	private DatagramSocket theSendSocket;
	 
	//Subnet addresses of subnets to be searched
	private Vector theSegments = new Vector();
	private static final String kSubnetList = "SubnetList";
	
	//Receiver
	private Receiver theReceiver;
	private Thread theReceiverThread;
	private DatagramSocket theReceiveSocket;
	 
	//Event Bus
	private IEventConsumer theEventBus;
	 
	//Storage
	protected IPermanentStorage thePermanentStorage;
	 
	//ComponentID
	private ComponentID theComponentId;
	 
	//Username
	private String theUsername;
	
	//Password
	private String thePassword;
	 
	private APCSecurityManager theSecurityManager;
	
	private Integer theDiscoveryRepeatDelay;
	private static final String kDiscoveryRepeatDelay = "DiscoveryRepeatDelay";
	private static final int kDefaultRepeatDelay = 5 * 1000;
		
	public DiscoveryManager(IPermanentStorage aStorage,
	      ComponentID aComponentId) {
		thePermanentStorage = aStorage;
		theComponentId = aComponentId;
		
		try {
			// The delay between send rounds is in milliseconds; if the entry is absent or
			// unreadable the default of 5000 is used.
			theDiscoveryRepeatDelay = (Integer) thePermanentStorage.readData(theComponentId, kDiscoveryRepeatDelay);
		} catch (Exception e) {
			//use default
			theDiscoveryRepeatDelay = new Integer(kDefaultRepeatDelay);
		}		
		
		// Attempt to read the subnet list from the permanent store.
		try {
			// A stored subnet list takes precedence over the addresses of the local host.
			theSegments = (Vector)thePermanentStorage.readData(theComponentId, kSubnetList);
		} catch (Exception e) {
			// No subnet list, so use local subnet
			try {
				// Get IP addresses for localhost, bash off the last segment of them
				// write the base subnet addresses to the vector
				InetAddress[] localAddrs = InetAddress.getAllByName(
					InetAddress.getLocalHost().getHostAddress());
				for (int i = 0; i < localAddrs.length; i++) {
					String address = localAddrs[i].getHostAddress();
					StringTokenizer st = new StringTokenizer(address, ".");
					String subnet = null;
					if (st != null && st.countTokens() == 4) {
						//write the three fields of the subnet address to a Vector
						String t1 = st.nextToken();
						String t2 = t1 + "." + st.nextToken();
						String t3 = t2 + "." + st.nextToken();
						//add a wildcard field in the 4th spot
						subnet = t3 + ".0";
					}
					theSegments.add(subnet);
				}
			} catch (UnknownHostException e2) {
				// There would have to be something very wrong with the system
				// to throw this exception, so there is nothing to do about it
			}
		}
	}
	
	/**
	 * Sets the default username
	 * @param aUsername Username
	 */
	public void setUsername(String aUsername) {
	  theUsername = aUsername;
	}
	
	/**
	 * Sets the default password
	 * @param aPassword Password
	 */
	public void setPassword(String aPassword) {
	  thePassword = aPassword;
	}
	
	/**
	 * Create the sockets and start the threads
	 * @throws CommunicationException An unspecific error has occurred
	 */
	public void initialize() throws CommunicationException {
		// A repeated initialize() stops the previous sender and receiver before new ones are made.
		if (theSenderThread != null) { 
		  theSender.stop();
		  theSender = null;
		  theSenderThread.interrupt();
		  theSenderThread = null;    	  
		}
	 
		if (theReceiverThread != null) {
		  theReceiver.stop();
		  theReceiver = null;
		  theReceiverThread.interrupt();
		  theReceiverThread = null;    	  
		}
	 
		try {
		  // The sender and receiver threads use the security manager, so create it first
		  theSecurityManager = new APCSecurityManager("DISCOVERY_KEY_PLACEHOLDER", // An encryption key
				theUsername, thePassword);
		
		  theSendSocket = new DatagramSocket();
		  // The receive socket binds to any free port, which is then passed to the Sender so each
		  // discovery message carries it.
		  theReceiveSocket = new DatagramSocket();
	
		  // The receiver is started before the sender so replies to the first round are not
		  // missed.
		  theReceiver = new Receiver(theReceiveSocket);
		  theReceiverThread = new Thread(theReceiver);
		  theReceiverThread.start();
		
		  theSender = new Sender(theSendSocket, theReceiveSocket.getLocalPort());
		  theSenderThread = new Thread(theSender);
		  theSenderThread.start();
		
		  Event discoveryStartedEvent = new Event(DiscoveryStarted.kOid);
		  if (M11Debug.Development) {
		    M11Debug.log(M11Debug.kSeverityDevelopment, "Discovery Started.");
		  }
		  if(theEventBus != null) {
		    theEventBus.update(discoveryStartedEvent);
		  }
		} catch (Exception e) {
		  DEBUG.Trace("Error in Discovery Manager: " + e);
		  throw new CommunicationException();	
		}
	}
	
	/**
	 * Returns all the subnets as a comma delimited String
	 * @return Subnet list
	 */
	public String getSubnetList() {
		String retString = null;
		// Readers and writers of the list synchronize on the vector itself.
		synchronized (theSegments) {
			for (Iterator it = theSegments.iterator(); it.hasNext();) {
				String obj = (String) it.next();
				
				// An empty list yields null rather than an empty string.
				if (retString == null) {
					retString = obj;
				} else {
					retString += "," + obj;
				}
			}
		}
		return retString;
	}
	
	/**
	 * Sets all the subnets given a comma delimited String
	 * @param aString Subnets
	 * @return True if successful
	 */
	public boolean setSubnetList(String aString) {
		boolean retBool = true;		// returns whether operation was successful or not.
		boolean errorFlag = false;
		String temp;				// temporary storage for string tokens
		
		synchronized (theSegments) {
			// The old list is cleared first; a null argument leaves the list empty and still
			// returns true.
			theSegments.clear();
			
			// extract comma delimited Strings and store in tokenizer
			if (aString != null) {
				StringTokenizer strtknz = new StringTokenizer(aString, ",");
	
				// Cycle through tokenizer until all string segments have been read
				while (strtknz.hasMoreTokens()) {
					// StringTokenizer skips empty fields, so "a,,b" gives two entries, each
					// trimmed.
					temp = strtknz.nextToken();
					temp = temp.trim();
					try {
						// write the segment list to the theComponentId/kSubnetList entry
						thePermanentStorage.writeData(theComponentId, kSubnetList, theSegments);
			
						// store the temp into the Vector theSegments for later retrieval
						theSegments.add(temp);
					} catch (Exception e) {			// catches exception thrown by permanent storage
						errorFlag = true;
					}
				}
			}			
		}
		
		if (errorFlag) {
			retBool = false;
		}
		return retBool;
	}
	
	/**
	 * Stops the sockets and the threads associated with them
	 */
	public void stop() {
		// Setting the exit flags and closing the sockets unblocks the threads before they are
		// joined.
		if (theSender != null) {
			theSender.stop();
			theSender = null;
		}
		if (theReceiver != null) {
			theReceiver.stop();
			theReceiver = null;
		}   	

		if (theSenderThread != null) {
			try {
				// Each thread is waited on for at most one second; stop() goes on even if it has
				// not ended.
				theSenderThread.join(1000);
			} catch (InterruptedException e) {}
			theSenderThread = null;
		}
		if (theReceiverThread != null) {
			try {
				theReceiverThread.join(1000);
			} catch (InterruptedException e) {}			
			theReceiverThread = null;
		}
		// DiscoveryStopped is fired even when nothing was running.
		Event discoveryStoppedEvent = new Event(DiscoveryStopped.kOid);
		if (M11Debug.Development) {
			M11Debug.log(M11Debug.kSeverityDevelopment, "Discovery Stopped.");
		}
		if(theEventBus != null) {
			theEventBus.update(discoveryStoppedEvent);
		}
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.event.IEventProducer#registerEventConsumer(com.meldevo.m11.arch.event.IEventConsumer)
	 */
	public void registerEventConsumer(IEventConsumer anEventConsumer)
			throws RegistrationException {
		// Only one consumer is held; a later registration replaces the earlier one.
		theEventBus = anEventConsumer;
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.event.IEventProducer#unRegisterEventConsumer(com.meldevo.m11.arch.event.IEventConsumer)
	 */		
	public void unRegisterEventConsumer(IEventConsumer anEventConsumer)
			throws RegistrationException {
		theEventBus = null;
	}	
	 /*
	  * The run() thread on this object is responsible for sending discovery 
	  * messages to agents on the network. Each discovery message sent out by
	  * the sender contains the receiver port, a discovery ID and an
	  * authentication hash concatenated together using the '|' symbol.
	  */
	
	 public class Sender implements Runnable {
	   
		 private boolean theExitFlag; //switch to kill run-loop
	   
		 private DatagramSocket theSocket;
	   
		 private int theDiscoveryListenPort; //Local port on which the Receiver listens for replies
	   
		 private Integer theRemotePort; //Remote port discovery messages are sent to
		 /**
		  * Port 2161 is used when storage has no RemotePort entry.
		  */
		 private static final int kDiscoveryRemotePort = 2161;
		 private static final String kRemotePort = "RemotePort";
	   
		 private String theDiscoveryString;
		 private String theDiscoveryHash;
		 private int theDiscoveryID;
	   
		 public Sender(DatagramSocket aSocket, int aDiscoveryListenPort) {
		   theSocket = aSocket;
		   theDiscoveryListenPort = aDiscoveryListenPort;
		   
		   try {
				theRemotePort = (Integer)thePermanentStorage.readData(theComponentId, kRemotePort);
		 	} catch (StorageEntryException e) {
				theRemotePort = new Integer(kDiscoveryRemotePort);
			}
		 }
	   
		 /*
		  * Repeatedly sends the discovery message to each configured address,
		  * or to hosts .2 through .254 of each segment ending in ".0",
		  * waiting theDiscoveryRepeatDelay milliseconds between rounds.
		  */
		 public void run() {
		   InetAddress discoveryAddress = null;
		   DatagramPacket toTrap = null;
		
		   int loopCounter;
		   int discoveryCounter;
		   String segment;
		   String netAddr;
		   StringTokenizer tk;
		 
	   		// A new Sender is built on each initialize(), so the ID starts from zero and the first
	   		// round sends 1.
	   		theDiscoveryID = theDiscoveryID + 1;
	   
	   		try {   		
	   			theDiscoveryString = (new Integer(theDiscoveryListenPort)).toString();
				theDiscoveryHash = theSecurityManager.generateHash(theDiscoveryString, theDiscoveryID);
	   			// For example, listen port 40000 and ID 1 give "40000|1|" followed by the hash.
	   			theDiscoveryString = theDiscoveryString + "|" + theDiscoveryID + "|" + theDiscoveryHash;
	  	
				while(theExitFlag == false) {
		  			//Parse through each segment address, send a discovery packet
		  			for (loopCounter = 0; loopCounter < theSegments.size(); loopCounter++) {
		   				segment = (String)theSegments.elementAt(loopCounter);
				
		   				// An entry not ending in ".0" is treated as a single host name or address.
		   				if (!segment.endsWith(".0")) {
							if (toTrap == null) {
								// One packet is built once and reused; only its address changes
								// between sends.
								toTrap = new DatagramPacket(theDiscoveryString.getBytes(),
									theDiscoveryString.length(), InetAddress.getByName(segment), theRemotePort.intValue());
							} else {
								toTrap.setAddress(InetAddress.getByName(segment));
							}
							if (theSocket != null) {
								try {
									//Send the packet to the address
									theSocket.send(toTrap);
								} catch (IOException e) {			
								}
							}
						} else {
							//Remove the last segment
							tk = new StringTokenizer(segment, ".");
							netAddr = segment;
							if (tk != null && tk.countTokens() == 4) {
								//write the three fields of the subnet address to a String
			   					netAddr = tk.nextToken();
								netAddr = netAddr + "." + tk.nextToken();
								netAddr = netAddr + "." + tk.nextToken();
							}
							for (discoveryCounter = 2; discoveryCounter < 255; discoveryCounter++) {
								segment = netAddr + "." + discoveryCounter;
								//Get the target address
								discoveryAddress = InetAddress.getByName(segment);	
								if (toTrap == null) {
									//If the toTrap datagram packet is null then instantiate one
									toTrap = new DatagramPacket(theDiscoveryString.getBytes(),
										theDiscoveryString.length(), discoveryAddress, theRemotePort.intValue());
								} else {
									//Set the address of the datagram packet
									toTrap.setAddress(discoveryAddress);
								}	
								if (theSocket != null) {
									try {
										//Send the packet to the address 
										theSocket.send(toTrap);
									} catch (IOException e) {			
									}
								}
							}
						}
		   			}
					
					// An interrupt during the pause ends the loop through stop().
					try {
						// sleep for some number of milliseconds
						Thread.sleep(theDiscoveryRepeatDelay.intValue()); 
					} catch (InterruptedException ex) {
						this.stop();
					}
				}
			} catch(IOException e) { //Stop if an address cannot be resolved
				this.stop();
			} finally {
				this.stop();
			}
		 }
	   
		 /*
		  * Closes the socket used for sending and ends the run-loop
		  */
		 public void stop() {
			 // Closing the socket also makes any later send fail, so the loop ends on the next
			 // round.
			 theExitFlag = true;
			 if (theSocket != null) {
				theSocket.close();
				theSocket = null;		   
			 }   		 
		 } 
	 }
	 
	 /*
	  * The run() thread on this class is responsible for receiving discovery 
	  * replies from agents on the network. Each reply contains three fields
	  * separated by the '|' symbol: a value, a discovery ID and an
	  * authentication hash. If the hash verifies, a DeviceFound event carrying
	  * the sender's host address is fired.
	  * The run() thread behaves like a server and waits for
	  * incoming packets
	  */
	 public class Receiver implements Runnable {
	  
		 DatagramSocket theSocket;
		 private boolean theExitFlag;
	  
		 public Receiver(DatagramSocket aSocket) {
		   theSocket = aSocket;
		 }
	  
		 /*
		  * Receives packets until stopped, verifying each reply and
		  * publishing a DeviceFound event for verified agents.
		  */
		 public void run() {
		 	while(theExitFlag == false) {
		   		try {
		   			DatagramPacket inTrap;
		   			// Replies longer than 100 bytes are cut to 100.
		   			byte dataString[] = new byte[100];
	
		    		inTrap = new DatagramPacket(dataString, dataString.length); 
		    		theSocket.receive(inTrap);
		    		String data = new String(inTrap.getData());
	
		   			if (data != null) {
		   				int dataLength = inTrap.getLength();
		   				String returnValue = data.substring(0,dataLength);
		   				StringTokenizer strtknz = new StringTokenizer(returnValue,"|");
			
		   				// Only replies with exactly three fields are checked; others are silently
		   				// dropped.
		   				if(strtknz.countTokens() == 3) {
		   					String receiverPort = strtknz.nextToken();
		  					// A non-numeric ID throws NumberFormatException, which is caught below
		  					// and drops the packet.
		  					Integer discoverID= new Integer(strtknz.nextToken());
		  					String hash = strtknz.nextToken();
		  					Event ete;
						
		   					String sender = inTrap.getAddress().getHostAddress();
		   					// The hash is verified against the first field and the discovery ID
		   					// carried in the reply.
		   					if(theSecurityManager.verifyHash(receiverPort, hash, discoverID.intValue())) {
		   						ete = new Event(DeviceFound.kOid);
		   						ete.addVariableBinding(new VariableBinding(DeviceFound.kOid, sender));
		   						if (M11Debug.Development) {
		   							M11Debug.log(M11Debug.kSeverityDevelopment, sender, "Discovered Agent.");
		   						}
		   						if (theEventBus != null) {
		   							theEventBus.update(ete);
		   						}
		   					}
		   				}
		   			} 
				
		 		} catch(IOException e) { //Stop receiving on socket errors
		 			// Closing the socket in stop() makes receive throw IOException, which ends the
		 			// loop here.
		 			this.stop();
				} catch(NumberFormatException e) { //Ignore replies with a malformed discovery ID
				}
		 	}
	  	}
	  
		 /*
		  * When stop() is called the
		  * receiving thread is killed.
		  */
		 public void stop() {
		 	theExitFlag = true;
		   	if (theSocket != null) {
		   		theSocket.close();
		   		theSocket = null;		   
		   	}   		 
		 } 
	 }
}
