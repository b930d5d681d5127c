/*
 * Manages one socket connection with a console. Each line read arrives in notifyRead and is parsed
 * into a ConsoleTransport; depending on its request type it either runs the handshake or passes
 * hash checks and an ObjectId allow-list before reaching the read callback. The handshake (type 6)
 * verifies the first packet, records the console's version, and replies with a time-based session
 * ID, the server version and a connect result, then sends an update notification. Any failed check
 * sends a security error reply, waits briefly for the write, and reports the connection to the
 * error callback. The state shared across calls is the security manager's session ID, the last
 * verified packet ID, and the flags for the handshake and the one-time model-name request.
 */
package com.meldevo.m11.components.LegacyConsoleCommunication;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.ConsoleHandshakeResult;
import com.meldevo.m11.ds.Consolidator.ProductVersion;
import com.meldevo.m11.ds.Consolidator.Servers.Config.ManagerServerList;
import com.meldevo.m11.ds.Consolidator.Servers.NetworkCommStatus;
import com.meldevo.m11.ds.events.consolidatorEvents.AutoUpdate.GUIUpdateAvailable;
import com.meldevo.m11.ds.events.smartEvents.ExtendedOvervoltage;
import com.meldevo.m11.ds.events.smartEvents.ExtendedUndervoltage;
import com.meldevo.m11.ds.events.smartEvents.FrequentOvervoltage;
import com.meldevo.m11.ds.events.smartEvents.FrequentUndervoltage;
import com.meldevo.m11.ds.powersource.battery.LastBatteryReplacementDate;
import com.meldevo.m11.ds.powersource.communication.serial.ProtocolType;
import com.meldevo.m11.ds.powersource.identification.ContactPerson;
import com.meldevo.m11.ds.powersource.identification.FirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.Location;
import com.meldevo.m11.ds.powersource.identification.ManufactureDate;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.powersource.identification.SerialNumber;
import com.meldevo.m11.ds.services.AutoUpdate.CheckNow;
import com.meldevo.m11.ds.services.AutoUpdate.IsUpdateAvailable;
import com.meldevo.m11.ds.services.AutoUpdate.LaunchUpdate;
import com.meldevo.m11.ds.services.AutoUpdate.RetrieveGUIUpdate;
import com.meldevo.m11.ds.services.EventTracker.GetAllEventStates;
import com.meldevo.m11.ds.services.Security.tcp.APCSecurityManager;
import com.meldevo.m11.ds.services.Security.tcp.GeneralSecurityError;
import com.meldevo.m11.ds.services.Security.tcp.SessionID;
import com.meldevo.m11.ds.services.http.PortNumber;
import com.meldevo.m11.ds.services.picard.OSDescription;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import com.meldevo.m11.ds.services.protocol.GeneralSecurityException;
import com.meldevo.util.connection.APCByteSocketConnection;
import com.meldevo.util.connection.IConnectionErrorNotification;
import com.meldevo.util.connection.IReadNotification;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * Represents a connection with one Console.
 * Notifies listeners of incoming data.
 */
public class ConsoleConnection extends APCByteSocketConnection
{
	private APCSecurityManager			theSecurityManager;
	/**
	 * Highest security ID accepted so far. Later hash-checked packets must carry a larger ID, so a
	 * repeated or older ID is refused. It starts at 0 and is also set from the handshake reply.
	 */
	private long						theLastVerifiedPacketID;

    private IReadNotification   		theReadCallBack;
    private IConnectionErrorNotification	theConnectionErrorCallback; 
	private InetAddress					theLocalAddress;
	private InetAddress					theRemoteAddress;
	private int							theRemotePort;
    private String                      theServerVersion;
    private String                      theConsoleVersion;
    /**
     * Set by the owner before the handshake; when true, the handshake reply reports the connection
     * limit and the socket is closed.
     */
    private boolean                     theMaxConnectionExceededFlag;
    
    private static final int			kWaitForWriteDelay = 500;	// Number of ms to wait before disconnecting after a disconnect message
                                                                            //   to allow the last data to get out.
    
    private boolean						theQuitFlag;
    
    private String 						theUsername;
    private String 						thePassword;
    
    /**
     * Becomes true only after a successful handshake; until then, packets that pass the hash
     * checks are dropped without reaching the read callback.
     */
    private boolean                     theConsoleHasBeenNotified;
    /**
     * Records whether ModelName has already been checked once on this connection; see
     * isOidSupported.
     */
    private boolean                     theConsoleInitialRequest;
    
	public ConsoleConnection(IReadNotification readNotifier, IConnectionErrorNotification connectionErrorNotifier, Socket inSocket, String inUsername, String inPassword, String inServerVersion)
		throws IOException
	{
		super(inSocket);
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		theReadCallBack = readNotifier;
		theConnectionErrorCallback = connectionErrorNotifier;
		// The addresses and port are read once from the socket given to the base class and reused
		// for every transport and for toString.
		theLocalAddress = theSocket.getLocalAddress();
		theRemoteAddress = theSocket.getInetAddress();
		theRemotePort = theSocket.getPort();
		theUsername	= inUsername;
		thePassword = inPassword;
		theSecurityManager = new APCSecurityManager("SHARED_SECRET_PLACEHOLDER", theUsername, thePassword);
        theServerVersion	= inServerVersion;
		 
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	public InetAddress getRemoteAddress() {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		if (M11Debug.Invocations)
			M11Debug.exit(this);
		
		return theRemoteAddress;
	}
	
	public int getRemotePort() {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		if (M11Debug.Invocations)
			M11Debug.exit(this);
		
		return theRemotePort;
	}
    
        
	/**
	 * Affects the handshake only if it is called before the type 6 packet arrives.
	 */
	public void setMaxConnectionsExceeded(boolean inFlag) {
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		
		theMaxConnectionExceededFlag = inFlag;
		
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}	

	public void notifyRead(Object inObject)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);
            
		// Data that fails to parse (InvalidValueException) is logged and dropped with no reply.
		String	sData = inObject.toString();
		if (M11Debug.IO)
			M11Debug.log(M11Debug.kSeverityIO, sData, "Read from console");

		ConsoleTransport	cTransport = null;
		try
		{
			cTransport = new ConsoleTransport(sData);
		}
		catch (InvalidValueException ex)
		{
			if (M11Debug.IO)
				M11Debug.log(M11Debug.kSeverityIO, ex);
			return;
		}

		cTransport.setSourceAddress(theRemoteAddress);
		cTransport.setSourcePort(theRemotePort);
		// A secured request needs an established session, a security ID above the last verified
		// one, and a matching hash over the console data for that ID. Example: with a last
		// verified ID of 41, a packet with ID 42 and a good hash is accepted and 42 becomes the
		// new floor; another packet with 42 is then refused.
		if (cTransport.getRequestType() == 2)	// secured request
		{
			if (theSecurityManager.isSessionIDSet() && cTransport.getSecurityID() > theLastVerifiedPacketID)
			{
				if (theSecurityManager.verifyHash(cTransport.getConsoleDataString(), cTransport.getSecurityString(), cTransport.getSecurityID()))
				{
					// Updated before the allow-list check, so even a request later refused for its
					// ObjectIds uses up its ID.
					theLastVerifiedPacketID = cTransport.getSecurityID();
					if(theConsoleHasBeenNotified) {
						if (verifyRequest(cTransport)) {
							theReadCallBack.notifyRead(cTransport);
						} else {
							exitWithSecurityError(cTransport);
						}
						
					}
				}
				else
				{
					exitWithSecurityError(cTransport);
				}
			}
			else
			{
				if (M11Debug.IO)
					M11Debug.log(M11Debug.kSeverityIO, "No session or bad packet");
				exitWithSecurityError(cTransport);
			}
		}
		else if (cTransport.getRequestType() == 6)	// console handshake
		{
			// The handshake runs only while no session ID is set; a later type 6 packet gets no
			// reply and is ignored.
			if (!theSecurityManager.isSessionIDSet())
			{
				// Step 1 in Console handshake (as seen by the Consolidator)
				
				ConsoleTransport	cReplyTransport = new ConsoleTransport();
				// Type 7 marks the handshake result; echoing the security and request IDs lets the
				// reply be matched to the incoming packet.
				cReplyTransport.setRequestType(7);	// handshake result
				cReplyTransport.setSecurityID(cTransport.getSecurityID());
				cReplyTransport.setConsoleRequestID(cTransport.getConsoleRequestID());
		
				try
				{				
					// The first packet is checked against theLastVerifiedPacketID, still 0 here on
					// a new connection, rather than against its own security ID.
					if (theSecurityManager.verifyHash(cTransport.getConsoleDataString(), cTransport.getSecurityString(), theLastVerifiedPacketID))
					{
				        
                        Vector rd = cTransport.getRequestList();
						for (Iterator i = rd.iterator(); i.hasNext();)
                        {
						    AgentRequest ar = (AgentRequest) i.next();
						    if(ar.getObjectId().equals(ProductVersion.kOid)) 
						        theConsoleVersion = (String) ar.getValue(); 
						}

						// The session ID is the current time in milliseconds.
						Date	dCurrentTime = new Date();
						Long	iIdTime = new Long(dCurrentTime.getTime());
						AgentRequest	aRequest = new AgentRequest();
						aRequest.setObjectId(SessionID.kOid);
						aRequest.setValue(iIdTime);
						
						cReplyTransport.addRequest(aRequest);
				        
				        aRequest = new AgentRequest();
				        aRequest.setObjectId(ProductVersion.kOid);
				        aRequest.setValue(theServerVersion);
				        
						cReplyTransport.addRequest(aRequest);

				        aRequest = new AgentRequest();
				        aRequest.setObjectId(ConsoleHandshakeResult.kOid);
						if (theMaxConnectionExceededFlag)
				            aRequest.setValue(ConsoleHandshakeResult.kReachedConnectionLimit);
						else
				            aRequest.setValue(ConsoleHandshakeResult.kConnected);
				        cReplyTransport.addRequest(aRequest);
						
						// The reply's security ID becomes the floor that later hash-checked
						// packets must exceed.
						theLastVerifiedPacketID = cReplyTransport.getSecurityID();
						cReplyTransport.setSecured(true);
						// The reply hash is generated with session ID 0; the time-based session ID
						// is installed only afterwards, and only on the path below the connection
						// limit.
						theSecurityManager.setSessionID(0L);
						cReplyTransport.setSecurityString(theSecurityManager.generateHash(cReplyTransport.getDataString(), cReplyTransport.getSecurityID()));
						// Over the limit, the reply carrying kReachedConnectionLimit is still
						// written, then the connection waits kWaitForWriteDelay ms so it can go
						// out before stop closes the socket.
						if (theMaxConnectionExceededFlag)
						{
							if (M11Debug.IO)
								M11Debug.log(M11Debug.kSeverityIO, "Sending Connection Limit Reached error");
							write(cReplyTransport);
							try
							{
								Thread.sleep(ConsoleConnection.kWaitForWriteDelay);
							}
							catch (InterruptedException ex) {}

							if (M11Debug.IO)
								M11Debug.log(M11Debug.kSeverityIO, "Killing connection");
							stop();
						}
						else
						{
							// Setting the session before writing, and marking the console notified
							// after the update message, lets later verified requests reach the
							// read callback.
							theSecurityManager.setSessionID(iIdTime.longValue());
							write(cReplyTransport);
                            notifyConsoleOfUpdate();
                            theConsoleHasBeenNotified = true;
						}
					}
					else
					{
						if (M11Debug.IO)
							M11Debug.log(M11Debug.kSeverityIO, "Bad hash. Refusing connection");
						exitWithSecurityError(cReplyTransport);
					}
				} // end Try
				catch (Exception gse)
				{                                                
					if (M11Debug.IO)
						M11Debug.log(M11Debug.kSeverityIO, gse);
                                               
					exitWithSecurityError(cReplyTransport);
				}
        	}
		} // End elseif
		else
		{
		    // a get may come unsigned; a transport that carries a set is checked as a secured one
		    boolean aSet = false;
		    // Any request whose type is not 1 marks the transport as carrying a set. Example: a
		    // transport of two type-1 requests needs only an established session, but adding one
		    // other request makes it need a fresh ID and a matching hash.
		    for (Iterator i = cTransport.getRequestList().iterator(); i.hasNext();)
		        aSet |= ((AgentRequest) i.next()).getRequestType() != 1;
			if (theSecurityManager.isSessionIDSet() && (!aSet || (cTransport.getSecurityID() > theLastVerifiedPacketID
					&& theSecurityManager.verifyHash(cTransport.getConsoleDataString(), cTransport.getSecurityString(), cTransport.getSecurityID()))))
			{
			    // Only hash-checked transports advance the floor; transports of only type-1
			    // requests leave it unchanged.
			    if (aSet) theLastVerifiedPacketID = cTransport.getSecurityID();
			    if(theConsoleHasBeenNotified) {
		            if (verifyRequest(cTransport)) {
		                theReadCallBack.notifyRead(cTransport);
					    }
		            else {
		                    exitWithSecurityError(cTransport);
		                }
			    }
			}
			else 
                {
                exitWithSecurityError(cTransport);
                }
		}
        if (M11Debug.Invocations)
        	M11Debug.exit(this);
	}
	
	/**
	 * The exception itself is not passed on; the error callback receives only this connection.
	 */
	public void notifyException(Exception inException)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		
		theConnectionErrorCallback.notifyConnectionError(this);
		
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	public String getConsoleVersion() {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
			M11Debug.exit(this);
		}
		return theConsoleVersion;
	}

	public void write(ConsoleTransport p_CT) throws java.io.IOException
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		
		if (M11Debug.IO)
			M11Debug.log(M11Debug.kSeverityIO, p_CT.getProtocolString(), "Wrote to console");
		
		// Each transport is written as a single line terminated by a newline.
		super.write(p_CT.getProtocolString() + "\n");
		
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	} 

	public String toString()
	{
		StringBuffer    sbReturn = new StringBuffer();
		sbReturn.append("Console: ").append(theRemoteAddress).append(":").append(theRemotePort);
		return sbReturn.toString();
	}
	
	/**
	 * Disconnects the console from the reporter
	 * 
	 */
	public void stop()
		throws java.io.IOException
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		if (M11Debug.Development)
			M11Debug.log(M11Debug.kSeverityDevelopment, "stop called");

		// The flag is set before the base class stops the socket.
		theQuitFlag = true;
		super.stop();
		
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	} // End stop()

	public void setUsername(String inUsername)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		
		theUsername = inUsername;
		
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}


	public void setPassword(String inPassword)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		
		thePassword = inPassword;
		
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}
	
	
	private void exitWithSecurityError(ConsoleTransport inCT)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		
		// The error reply starts from the offending transport and gets one request carrying a
		// GeneralSecurityException under GeneralSecurityError's ObjectId.
		ConsoleTransport cReplyTransport = new ConsoleTransport(inCT);

		AgentRequest	aRequest = new AgentRequest();
		aRequest.setException(new GeneralSecurityException());
		aRequest.setObjectId(GeneralSecurityError.kOid);
		cReplyTransport.addRequest(aRequest);
                
		try
		{
			write(cReplyTransport);
			try
			{
				// The pause gives the error reply kWaitForWriteDelay ms to be written before the
				// error callback is notified.
				Thread.sleep(ConsoleConnection.kWaitForWriteDelay);
			}
			catch (InterruptedException ie) {}
			notifyException(new IOException("Bad Security"));
		} // End try
		catch (IOException io)
		{
			if (M11Debug.IO)
				M11Debug.log(M11Debug.kSeverityIO, io);
			
			// A failed write also reaches the error callback, so every path through this method
			// reports the connection exactly once.
			notifyException(io);
		} // End catch
		
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	} // End exitWithSecurityError()

    public void notifyConsoleOfUpdate() {
    	// Type 8 marks an unsolicited notification; the single request sets GUIUpdateAvailable to
    	// "true".
    	ConsoleTransport ct = new ConsoleTransport();
    	ct.setDestinationAddress(theRemoteAddress);
    	ct.setRequestType(8);	// notification
    	
    	AgentRequest ar = new AgentRequest();
    	ar.setRequestType(8);
    	ar.setObjectId(GUIUpdateAvailable.kOid);
    	ar.setValue("true");
    	ct.addRequest(ar);
    	
    	// Write failures here are discarded, so the handshake still completes if this notification
    	// cannot be sent.
    	try {
	        write(ct);
	    }catch(Exception e) {	        
	    } 
    
    }

    /**
     * Rejects the whole transport when any one request's ObjectId is off the allow-list; an empty
     * request list passes.
     */
    private boolean verifyRequest(ConsoleTransport inConsoleTransport) {
        boolean returnSafe = true;
        int count = 0;
        for (Iterator i = inConsoleTransport.getRequestList().iterator(); i.hasNext();)
        {
		    AgentRequest ar = (AgentRequest) i.next();
		    // Stops at the first unsupported ObjectId, so later requests are not checked; a
		    // ModelName request after that point does not use up the one allowed ModelName.
		    if(!isOidSupported(ar.getObjectId())) {
		        returnSafe = false; break; 
		    }
        }
        return returnSafe;
    }
    
    private boolean isOidSupported(ObjectId oid) {
        
        // Check by OID if the console must be allowed to request/set
        boolean theSafeFlag = false;
        // Allow-list of ObjectIds the console may get or set; any other ObjectId makes the caller
        // send a security error. The ProductVersion here is the picard one, not the Consolidator
        // ProductVersion exchanged in the handshake.
        if( oid.equals(RetrieveGUIUpdate.kOid) ||
                oid.equals(IsUpdateAvailable.kOid) ||
                oid.equals(CheckNow.kOid) ||
                oid.equals(LaunchUpdate.kOid) ||
                oid.equals(ManagerServerList.kOid) ||
                oid.equals(com.meldevo.m11.ds.Consolidator.Servers.NetworkCommStatus.kOid)||
                oid.equals(FrequentOvervoltage.kOid)||
                oid.equals(FrequentUndervoltage.kOid)||
                oid.equals(ExtendedOvervoltage.kOid)||
                oid.equals(ExtendedUndervoltage.kOid) ||
                oid.equals(ProtocolType.kOid) ||
                oid.equals(ModelName.kOid) ||
                oid.equals(SerialNumber.kOid) ||
                oid.equals(FirmwareRevision.kOid) ||
                oid.equals(LastBatteryReplacementDate.kOid) ||
                oid.equals(ManufactureDate.kOid)||
                oid.equals(Location.kOid) ||
                oid.equals(ContactPerson.kOid) ||
                oid.equals(com.meldevo.m11.ds.services.picard.ProductVersion.kOid) ||
                oid.equals(OSDescription.kOid) ||
                oid.equals(PortNumber.kOid)||
                oid.equals(GetAllEventStates.kOid)      ){
            theSafeFlag = true;
	            
        }
        // The model name may only be requested once per connection
        if(oid.equals(ModelName.kOid)){
            if(theConsoleInitialRequest == true) theSafeFlag = false;
            else theConsoleInitialRequest = true;
        }
        
        return theSafeFlag;
    }
}
