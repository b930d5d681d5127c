package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import com.meldevo.m11.ds.services.dataLoggingGroup.DataLogRecord;
import com.meldevo.m11.ds.services.picard.ShutdownNow;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import com.meldevo.m11.ds.services.protocol.AgentTransport;
import com.meldevo.m11.ds.services.protocol.HandshakePacket;
import com.meldevo.m11.util.MD5;
import com.meldevo.util.connection.APCSocketConnection;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class represents a connection between the server and a single agent.
 * 
 */
public class AgentConnection
{
    /**
     * The agent that this connection represents. A hostname (may be the dotted decimal
     * string IP address or the DNS name).
     */
    private String theAgent;

    /**
     * The result of resolving <code>theAgent</code> to an address. Null until the connection
     * process has resolved it.
     */
    private InetAddress theAgentAddress;

    /** The version of the M11-Agent we're connected to. */
    private String theAgentVersion;

    /**
     * The current state of this connection.
     * 
     * @see ConnectionStateManager
     * @see AgentCommunicationManager
     */
    private ConnectionStateManager.State theState;

    /** The current, or most recent underlying connection. */
    private APCSocketConnectionAdapter theUnderlyingConnection;

    /**
     * Synchronization for the handshake. This object maintains a lock on its handshake information
     * so all threads, readers and writers can reliably know when handshaking may have finished or
     * failed. This is done with wait/notify.
     */
    private boolean theHandshakeDone = false, theHandshakeFailed = false;

    /** The timeout length that will be used on the handshake. */
    private final int kHandshakeTimeout = 30000;

    /** Holds the exception that caused the handshake to fail. */
    private Exception theHandshakeException = null;

    /** The gate keeper of the handshake. */
    private Object theHandshakeLock = new Object();

    /** Set when the connection is killed, so that a running connect process stops. */
    private boolean theAbortFlag = false;

    /**
     * This {@link java.lang.Thread Thread} is for establishing the socket connection to the
     * remote Agent in a non-blocking manner.
     */
    private Thread theConnectThread;

    /** A collection for keeping track of pending requests. */
    private HashMap thePendingRequests = new HashMap();

    /** The time at which we consider this connection to have failed, if we haven't heard a PONG. */
    private long thePongDeadline = 0;

    /**
     * The time in milliseconds allowed after the last pong (or after connecting) before the
     * connection is treated as failed.
     */
    private static final long kPongTimeout = 31000;

    public String toString()
    {
        return "AgentConnection: " + theAgent + "(" + theState + ")";
    }

    /**
     * Create an AgentConnection to <code>theAgent</code>, which is either a dotted decimal string
     * or a name which can be resolved via DNS.
     * 
     * @param theAgent
     *            the name of the agent to connect to.
     */
    public AgentConnection(String theAgent)
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        this.theAgent = theAgent;
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Get the name of the Agent represented by this connection.
     * 
     * @return The Agent name (can be a DNS name or a dotted decimal IP address).
     */
    public String getAgent()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
        return theAgent;
    }

    /**
     * Get the IP address of the Agent represented by this connection.
     * 
     * @return The agent's InetAddress. The return value of this method is not defined until the
     *         connection process has resolved the agent's name.
     */
    public InetAddress getAgentAddress()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
        return theAgentAddress;
    }

    /**
     * Return the time at which we consider this connection to have failed, should we not hear any
     * response from the other end.
     * 
     * @return the timestamp (in milliseconds) of the next time we need to hear a PONG.
     */
    public long getPongDeadline()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
        return thePongDeadline;
    }

    /**
     * Add a {@link PendingRequest} to the list of
     * {@link AgentConnection#thePendingRequests pending requests}.
     * 
     * @param newPending
     *            the request to add
     */
    public void addPendingRequest(PendingRequest newPending)
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        synchronized (thePendingRequests)
        {
            // A request with a UID already in the map replaces the earlier entry.
            thePendingRequests.put(newPending.getRequestUID(), newPending);
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Remove any expired requests from the list of pending requests on this connection, informing
     * the sender of each expired request.
     */
    public void purgeExpiredRequests()
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        synchronized (thePendingRequests)
        {
            Iterator it = thePendingRequests.keySet().iterator();

            while (it.hasNext())
            {
                Object key = it.next();
                // purge() returns true when the request has expired. Removal goes through the
                // iterator to avoid ConcurrentModificationException.
                if (((PendingRequest) thePendingRequests.get(key)).purge())
                {
                    it.remove();
                }
            }
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
    }
    public void purgeAllPendingRequests()
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        synchronized (thePendingRequests)
        {
            Iterator it = thePendingRequests.keySet().iterator();

            while (it.hasNext())
            {
                Object key = it.next();
                    ((PendingRequest) thePendingRequests.get(key)).fail();
                    // Removal goes through the iterator for the same reason as in
                    // purgeExpiredRequests.
                    it.remove();
            }
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Remove the specified request from the list of pending requests.
     * 
     * @param requestUid
     *            The request identifier
     * @return The pending request we just removed, or null if it wasn't in the list anyway
     */
    public PendingRequest removePendingRequest(String requestUid)
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        PendingRequest retVal = null;
        synchronized (thePendingRequests)
        {
            // Returns null for an unknown UID or one already purged.
            retVal = (PendingRequest) thePendingRequests.remove(requestUid);
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
        return retVal;
    }

    /**
     * Get the current state of this connection
     * 
     * @return The current ConnectionStateManager.State of this connection
     */
    public ConnectionStateManager.State getState()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
        return theState;
    }

    /**
     * Set the current state of this connection
     * 
     * @param theState
     *            The state to set this connection's state to
     */
    public void setState(ConnectionStateManager.State theState)
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        this.theState = theState;
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Terminate this connection. This aborts any running connect process, closes the socket
     * connection and fails all pending requests.
     */
    public void kill()
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, this, "Killing connection");
        if (theConnectThread != null)
        {
            // The flag is set before the interrupt so the woken connect thread sees the abort at
            // its next check.
            theAbortFlag = true;
            // interrupt anyone waiting on the handshake
            theConnectThread.interrupt();
        }

        if (theUnderlyingConnection != null)
        {
            try
            {
                // if there is a socket connection, close it
                theUnderlyingConnection.stop();
            }
            catch (Exception e)
            {
                if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, e);
                if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,
                        "Exception caught and ignored while closing underlying connection");
            }
            // Clearing the reference makes later ping, write and checkPong calls do nothing.
            theUnderlyingConnection = null;
        }
        // Pending requests cannot be answered on a dead connection, so each one is failed.
        this.purgeAllPendingRequests();
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Detect whether the remote end is still responding or not. If no PONG has been received
     * before the pong deadline, the connection is treated as failed.
     */
    public void checkPong()
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        // a missed pong goes through the same exception/shutdown path as any other connection error
        if ((theUnderlyingConnection != null) && theHandshakeDone)
        {
            // The deadline is only checked once a handshake has completed, so a connection still
            // connecting is never failed here.
            if (System.currentTimeMillis() > thePongDeadline)
            {
                // we need to kill connection
                theUnderlyingConnection.notifyException(new IOException(
                        "No pong within pong deadline"));
            }
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Send a PING message to this agent. This method will swallow all exceptions and pass them to
     * the exception handling of the underlying connection.
     */
    public void ping()
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        if ((theUnderlyingConnection != null) && theHandshakeDone)
        {
            // set these addresses
            AgentTransport anAgentTransport = new AgentTransport();
            anAgentTransport.setDestinationAddress(theAgentAddress);
            // request type 11: ping
            anAgentTransport.setRequestType(11);

            // create agent request
            AgentRequest anAgentRequest = new AgentRequest();
            anAgentRequest.setRequestType(11);

            // add request to transport
            anAgentTransport.addRequest(anAgentRequest);

            // write the transport down the connection, handling exceptions as
            // necessary.
            try
            {
                if (M11Debug.IO)
                    M11Debug.log(M11Debug.kSeverityIO, anAgentTransport, "Wrote to "
                            + theAgentAddress);
                // A write failure goes to notifyException, which reports it to the ACM once the
                // handshake is done.
                theUnderlyingConnection.write(anAgentTransport);
            }
            catch (Exception anException)
            {
                // If there was an exception, log it.
                if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, anException);

                // notify the APCSocketConnectionAdapter of the exception, so
                // that it may handle the connection error
                theUnderlyingConnection.notifyException(anException);
            }

        }
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Write an AgentRequest down the underlying connection.
     * 
     * @param theRequest
     *            The request to write down the socket
     */
    public void write(AgentRequest theRequest)
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        // With no underlying connection, the request is dropped without any notification.
        if (theUnderlyingConnection != null)
        {
            try
            {
                AgentTransport theTransport = new AgentTransport();
                theTransport.setDestinationAddress(theAgentAddress);
                // If the local host cannot be resolved, the resulting exception is reported
                // through notifyException like any write error.
                theTransport.setSourceAddress(InetAddress.getLocalHost());
                theTransport.setRequestType(theRequest.getRequestType());
                theTransport.addRequest(theRequest);
                theUnderlyingConnection.write(theTransport);
                if (M11Debug.IO)
                    M11Debug.log(M11Debug.kSeverityIO, theTransport, "Wrote to "
                            + theAgentAddress);
            }
            catch (Exception anException)
            {
                // If there was an exception writing, notify whoever needs to be
                // notified.
                theUnderlyingConnection.notifyException(anException);
            }
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Start a thread to establish a socket connection with the given Agent and perform the ALI
     * handshake. A caller will create an AgentConnection and then call this method to actually
     * establish the connection. Establishing the socket connection and performing the handshake are
     * handled in a separate thread. This is a non-blocking call.
     */
    public void initiateConnection()
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        
        // Only one connect thread may run at a time. If one is still running, report the
        // pending connect instead of starting another thread.
        if(theConnectThread != null && theConnectThread.isAlive())
        {
            // The caller is told about the connect still in progress. No second thread is started.
            if(theState == ConnectionStateManager.kNewConnectionPending)
            {
                AgentCommunicationManager.ACM().queueCompletedConnect(theAgent, AgentConnectionManager.kConnectionPending);
            }
            else if(theState == ConnectionStateManager.kReconnectionPending)
            {
                AgentCommunicationManager.ACM().queueCompletedConnect(theAgent, AgentConnectionManager.kReconnectionPending);
            }
            else if(M11Debug.Critical) M11Debug.log(M11Debug.kSeverityCritical,this,"We have a connection thread, but we are neither connecting nor reconnecting"); 
        }
        else
        {
            // A previous kill() may have left the flag set. The new thread would then abort
            // immediately.
            theAbortFlag = false; // make sure this is false before firing up a new connect thread
            theConnectThread = new Thread(new ConnectThreadAdapter(), getClass().toString());
            theConnectThread.start();
        }

        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Does the actual work of trying to connect to the remote end and performing the ALI
     * handshake. This method is designed to be run in a separate thread.
     */
    void doInitiateConnection()
    {
        if (M11Debug.Invocations) M11Debug.enter(this);

        if (!theAbortFlag)
        {
            if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, this, "Initating connection");
            boolean socketEstablished = false;
            try
            {
                AgentConnectionManager anACM = AgentCommunicationManager.ACM().getConnectionManager();
                // The abort flag is checked between each blocking step. Throwing IOException
                // routes an abort through the generic catch, which reports it and calls kill().
                if (theAbortFlag)
                {
                    if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, this, "Connection process aborted");
                    throw new IOException("Aborted connection");
                }
                // This throws UnknownHostException for an unresolvable name, which is reported as
                // kUnknownHost.
                theAgentAddress = InetAddress.getByName(theAgent);
                // The flags are reset on every attempt because a reconnect reuses this object. A
                // leftover theHandshakeFailed would make notifyRead discard the new handshake
                // reply.
                theHandshakeDone = false;
                theHandshakeFailed = false;
                theHandshakeException = null;
                if (theAgentAddress != null)
                {
                    // Open the socket to the agent via the connection manager
                    Socket aSocket = anACM.createSocketConnection(theAgentAddress);
                    // The socket is not yet owned by an adapter, so it is closed here. kill()
                    // would not reach it.
                    if (theAbortFlag)
                    {
                        if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, this, "Connection process aborted");
                        if(aSocket != null) aSocket.close();
                        throw new IOException("Aborted connection");
                    }
                    if (theAbortFlag)
                    {
                        if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, this, "Connection process aborted");
                        if(aSocket != null) aSocket.close();
                        throw new IOException("Aborted connection");
                    }
                    // From here on, failures are reported as security or refusal results
                    // (kBadSecurity or kConnectionRefused) instead of kConnectionError.
                    socketEstablished = true;
                    if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, this,"Socket connection established");
                    // Have the underlying connection listen on this new socket
                    theUnderlyingConnection = new APCSocketConnectionAdapter(aSocket);
                    // The adapter must be running before doAliHandshake, because the handshake
                    // reply is only seen through notifyRead.
                    theUnderlyingConnection.run();
                    if (theAbortFlag)
                    {
                        if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, this, "Connection process aborted ");
                        throw new IOException("Aborted connection");
                    }
                    // Do ALI handshake
                    doAliHandshake();
                    if (theAbortFlag)
                    {
                        if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, this, "Connection process aborted ");
                        throw new IOException("Aborted connection");
                    }
                    if (M11Debug.Development)
                        M11Debug.log(M11Debug.kSeverityDevelopment, theAgentAddress, "Connect and handshake complete");
                }
                
                // reset the deadline timer
                this.thePongDeadline = System.currentTimeMillis() + kPongTimeout;
                
                AgentCommunicationManager.ACM().queueCompletedConnect(theAgent,
                        AgentConnectionManager.kSuccessful);
            }
            catch (AlreadyConnectedException e)
            {
                // We are already connected to the agent. Inform the ACM.
                AgentCommunicationManager.ACM().queueCompletedConnect(theAgent,
                        AgentConnectionManager.kAlreadyManaged, e.getAgentName());
                kill();
            }
            catch (UnknownHostException anException)
            {
                AgentCommunicationManager.ACM().queueCompletedConnect(
                        theAgent,
                        AgentConnectionManager.kUnknownHost);
                kill();
            }
            catch (EOFException anException)
            {
                // If the remote end closes the stream after the socket was opened, it is reported
                // as kBadSecurity.
                if (socketEstablished)
                {
                    AgentCommunicationManager.ACM().queueCompletedConnect(theAgent,
                            AgentConnectionManager.kBadSecurity);
                }
                else
                {
                    if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, anException);
                    AgentCommunicationManager.ACM().queueCompletedConnect(theAgent,
                            AgentConnectionManager.kConnectionError);
                }
                kill();
            }
            catch (java.lang.Exception anException)
            {
                if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, anException);
                if (socketEstablished)
                {
                    AgentCommunicationManager.ACM().queueCompletedConnect(theAgent,
                            AgentConnectionManager.kConnectionRefused);
                }
                else
                {
                    if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, anException);
                    AgentCommunicationManager.ACM().queueCompletedConnect(theAgent,
                            AgentConnectionManager.kConnectionError);
                }
                kill();
            }
        }
        else if(M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, this, "Connection process aborted");
        
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Complete an ALI handshake with the remote Agent.
     * 
     * @throws AlreadyConnectedException
     *             If the remote end says it is already connected to a different ACS
     * @throws UnknownHostException
     *             If we can't resolve the local host address
     * @throws IOException
     *             If there are problems writing the handshake info down the socket.
     */
    void doAliHandshake() throws java.lang.Exception, IOException, UnknownHostException,
            AlreadyConnectedException
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        AgentTransport anAgentTransport = new AgentTransport();
        anAgentTransport.setDestinationAddress(theAgentAddress);
        anAgentTransport.setSourceAddress(InetAddress.getLocalHost());
        // request type 6: ALI handshake request
        anAgentTransport.setRequestType(6);
        HandshakePacket aPacket = null;
        AgentRequest anAgentRequest;
        // The password is sent as an MD5 digest
        String aUserName = AgentCommunicationManager.ACM().getUsername();
        String aPassword = AgentCommunicationManager.ACM().getPassword(aUserName);
        String aServerVersion = AgentCommunicationManager.ACM().getServerVersion();
        // The password is never sent in clear text. Only the MD5 hex digest of this fixed prefix
        // plus the password is sent.
        String msg = "Ali Handshake Server -> Agent:" + aPassword;
        MD5 aMD5 = new MD5();
        aMD5.Update(msg);
        String digest = aMD5.asHex();
        // Create a handshake packet
        aPacket = new HandshakePacket(aUserName, digest, aServerVersion);
        anAgentRequest = new AgentRequest();
        anAgentRequest.setRequestType(6);
        anAgentRequest.setValue(aPacket);
        anAgentTransport.addRequest(anAgentRequest);
        if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, anAgentTransport, "Sending handshake packet");
        theUnderlyingConnection.write(anAgentTransport);
        
        // The request is written before this lock is taken, so notifyRead may already have set
        // theHandshakeDone or theHandshakeFailed.
        synchronized (theHandshakeLock)
        {
            if (!theHandshakeDone && !theHandshakeFailed)
            {
                // Wait until either successful handshake or failure.
                try
                {
                    theHandshakeLock.wait(kHandshakeTimeout);
                }
                catch (InterruptedException e)
                {
                    // kill() interrupts the connect thread. That makes the handshake fail at once
                    // instead of waiting out the full timeout.
                    theHandshakeFailed = true;
                }
            }
            // Failure wins over success. A timeout leaves both flags false, and an error packet
            // can set both flags, so either case ends up here. The stored exception is rethrown so
            // the caller can tell an AlreadyConnectedException from a plain I/O failure.
            if (!theHandshakeDone || theHandshakeFailed)
            {
                theHandshakeFailed = true;
                if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, theAgentAddress,"No handshake response returned");
                if (theHandshakeException != null) throw theHandshakeException;
                throw new IOException("Handshake unsuccessful");
            }
            else
            {
                if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, theAgentAddress,"Succesfully connected. Remote agent version: "+theAgentVersion);
                // This exception reaches the generic catch in doInitiateConnection after
                // socketEstablished is true, so an unsupported agent is reported as
                // kConnectionRefused.
                if (!isSupportedAgent()) throw new Exception("Agent " + theAgentAddress + " ver. " + theAgentVersion+" is not supported version");
                
            }
        }
            
        
               
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    //
    // Agents with major version 6 are not supported.
    //
    private boolean isSupportedAgent()
    {
        // Only the first character of the version is compared. For example, "6.1" gives "6" and is
        // rejected, while "8.5.2" gives "8" and is accepted. An empty version string throws
        // StringIndexOutOfBoundsException here.
        String majorVersion = theAgentVersion.substring(0,1);
        System.out.println("version "  + majorVersion);
        boolean valid = true;
        if(majorVersion.equals("6"))
            valid = false;
        return valid;
    }

    /**
     * Lets the inner adapter pass this connection to the ACM. It is equivalent to
     * AgentConnection.this.
     */
    private AgentConnection outerThis() { return this; }
    
    // Registers serialVersionUID replacements so classes can be exchanged with older agent versions.
    private void hookCompabilityUIDs()
    {
        // Prefix matching is used: "8.5." and "8.0." include the trailing dot, "9.0" does not. A
        // version matching no branch gets no replacements.
        if(theAgentVersion.startsWith("8.5."))
        {
            theUnderlyingConnection.addSerialVersionUIDReplacement
               (ScheduleShutdown.ScheduleEntry.class, 
                new Long(3225238401755107643L)
                );
            
            theUnderlyingConnection.addSerialVersionUIDReplacement
                (ShutdownNow.class, 
                 new Long(4296927347482736179L)
                );
            
        }
        else if(theAgentVersion.startsWith("8.0."))
        {
            theUnderlyingConnection.addSerialVersionUIDReplacement
               (ScheduleShutdown.ScheduleEntry.class, 
                new Long(-2562614491844596770L)
                );
            
            theUnderlyingConnection.addSerialVersionUIDReplacement
                (ShutdownNow.class, 
                 new Long(4296927347482736179L)
                );
        }
        else if(theAgentVersion.startsWith("9.0"))
        {
            theUnderlyingConnection.addSerialVersionUIDReplacement
               (DataLogRecord.class, 
                new Long(7787439487616996899L)
                );
            
            theUnderlyingConnection.addSerialVersionUIDReplacement
                (ShutdownNow.class, 
                 new Long(4296927347482736179L)
                );
        }
    }
    //
    //  PRIVATE CLASSES
    //  ===============
    //
    // APCSocketConnection adapter to hook our callbacks. Until the handshake has completed,
    // incoming transports and exceptions are treated as part of the handshake.
    private class APCSocketConnectionAdapter extends APCSocketConnection
    {
        public APCSocketConnectionAdapter(Socket aSocket) throws IOException
        {
            super(aSocket);
        }

        public void notifyRead(Object theResponse)
        {
            if (M11Debug.Invocations) M11Debug.enter(this);

            AgentTransport anAgentTransport = null;
            try
            {
                // A read object that is not an AgentTransport is handled like a connection error.
                // During the handshake this makes the handshake fail.
                anAgentTransport = (AgentTransport) theResponse;
                // Every transport this connection reads is stamped with this agent's address
                // before it is handed on.
                anAgentTransport.setDestinationAddress(theAgentAddress);
            }
            catch (ClassCastException anException)
            {
                if (M11Debug.Critical) M11Debug.log(anException);
                notifyException(anException);
                if (M11Debug.Invocations) M11Debug.exit(this);
                return;
            }

            // After the handshake, pongs (type 12) only push the deadline forward by kPongTimeout
            // and are never passed to the ACM. All other transports are queued as incoming.
            if (theHandshakeDone)
            {
                if (M11Debug.IO)
                    M11Debug.log(M11Debug.kSeverityIO, anAgentTransport, "Read from "
                            + theAgentAddress);
                // request type 12: pong
                if (anAgentTransport.getRequestType() == 12)
                {
                    // reset the deadline timer
                    thePongDeadline = System.currentTimeMillis() + kPongTimeout;
                }
                else AgentCommunicationManager.ACM().queueIncomingTransport(anAgentTransport);
            }
            else if (!theHandshakeFailed)
            {
                synchronized (theHandshakeLock)
                {
                    // Process the handshake
                    if (M11Debug.IO)
                        M11Debug.log(M11Debug.kSeverityIO, anAgentTransport,
                                "Received handshake response packet");
                    // Get the vector of requests from the returned transport.
                    Vector aRequests = anAgentTransport.getRequestList();
                    // A response with no request list fails the handshake.
                    if (aRequests == null)
                    {
                        // No requests in the response: the handshake fails.
                        notifyException(new IOException("No values in response"));
                    }
                    else
                    {
                        // get the handshake response (request type 7) from the returned Vector
                        Iterator it = aRequests.iterator();
                        while (it.hasNext())
                        {
                            AgentRequest anAgentRequest = (AgentRequest) it.next();
                            if (anAgentRequest.getRequestType() == 7)
                            {
                                // get the packet and check for errors
                                HandshakePacket aPacket = (HandshakePacket) anAgentRequest.getValue();
                                if (aPacket != null)
                                {
                                    if (aPacket.getErrorString() != null)
                                    {
                                        // This calls back into notifyException while
                                        // theHandshakeLock is already held. That is allowed
                                        // because Java monitors are reentrant, and it marks the
                                        // handshake as failed with this exception.
                                        notifyException(new AlreadyConnectedException(aPacket.getErrorString()));
                                    }
                                    // The version is read even when an error string was reported.
                                    // If it is non-null, theHandshakeDone is also set, but
                                    // doAliHandshake still fails because theHandshakeFailed was
                                    // set by the notifyException call above.
                                    theAgentVersion = aPacket.getAgentVersion();
                                }
                            }
                        }
                        // Success requires a non-null agent version. isSupportedAgent and
                        // hookCompabilityUIDs both dereference it without checking.
                        if(theAgentVersion == null)
                        {
                           notifyException(new IOException("Agent Version is null"));
                        }
                        else
                        {
                            // The serialVersionUID replacements are registered before
                            // theHandshakeDone is set. That way every transport read after the
                            // handshake is already decoded with them.
                            hookCompabilityUIDs();
                            theHandshakeDone = true;
                            theHandshakeLock.notify();
                        }
                    }
                }
            }
            else
                if (M11Debug.IO)
                    M11Debug.log(M11Debug.kSeverityIO, theResponse,
                            "Discarding incoming transport due to failed handshake");

            if (M11Debug.Invocations) M11Debug.exit(this);
        }

        public void notifyException(Exception anException)
        {
            if (M11Debug.Invocations) M11Debug.enter(this);
            // After the handshake, errors are reported to the ACM as connection errors.
            // During the handshake, they make the handshake fail.
            if (theHandshakeDone)
            {
                // After the handshake, every error, including a missed pong, is reported to the
                // ACM as a connection error for this connection.
                AgentCommunicationManager.ACM().queueConnectionError(outerThis(), anException);
            }
            else if (!theHandshakeFailed)
            {
                synchronized (theHandshakeLock)
                {
                    // the handshake could have finished/aborted while we were
                    // waiting for the lock
                    if (theHandshakeDone)
                    {
                        AgentCommunicationManager.ACM().queueConnectionError(
                                outerThis(), anException);
                    }
                    else
                    {
                        theHandshakeFailed = true;
                        theHandshakeException = anException;
                        theHandshakeLock.notify();
                    }
                }
            }
            else
            {
                // Once the handshake has failed, later errors are only logged. doAliHandshake
                // already holds the first exception.
                if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, anException);
                if (M11Debug.IO)
                    M11Debug.log(M11Debug.kSeverityIO, "Discarding exception due to failed handshake");
            }
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }

    /**
     * A background task for establishing the connection. It terminates when
     * doInitiateConnection() completes.
     */
    private class ConnectThreadAdapter implements Runnable
    {
        public void run()
        {
            if (M11Debug.Invocations) M11Debug.enter(this);
            try
            {
                if (M11Debug.IO) M11Debug.logThreadStart(this, "Connection Establishment Thread");
                
                doInitiateConnection();
            }
            catch (Exception anException)
            {
                // Any exception escaping the connect process is only logged. The ACM has already
                // been informed by doInitiateConnection's own handlers.
                if (M11Debug.Critical) M11Debug.log(anException);
            }
           
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }
}
