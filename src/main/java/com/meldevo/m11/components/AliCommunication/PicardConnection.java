/*
 * Runs the server side of a socket connection to a remote agent. No data is forwarded until the
 * peer sends a handshake request (type 6) whose username matches and whose password hash equals
 * the MD5 hex of a fixed prefix plus the configured password. After the handshake, each incoming
 * transport goes to a GetRequestMonitor on its own thread, which hands results back through
 * notifyGetComplete to be written out. A second thread expects a ping (type 11) every interval,
 * and every failure goes to the connection error callback.
 */
package com.meldevo.m11.components.AliCommunication;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import com.meldevo.m11.ds.services.protocol.AgentTransport;
import com.meldevo.m11.ds.services.protocol.EventContainer;
import com.meldevo.m11.ds.services.protocol.HandshakePacket;
import com.meldevo.m11.util.MD5;
import com.meldevo.util.AliDebug.AliDebug;
import com.meldevo.util.connection.APCSocketConnection;
import com.meldevo.util.connection.IConnectionErrorNotification;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * notifyRead, the ping checker thread and the monitor's callbacks all run on different threads and
 * share the handshake and ping flags.
 */
public class PicardConnection extends APCSocketConnection implements IGetCompleteCallBack
{
	private ArrayList theWaitingGetList = new ArrayList();
	/**
	 * Created in the constructor with this connection as its completion callback; stop() stops it
	 * and sets it to null.
	 */
	private GetRequestMonitor theGetRequestMonitor;
	private Thread theGetRequestMonitorThread;

	private IDataSource theDataSource;
	private IConnectionErrorNotification theConnectionErrorCallBack;
	
	private String theRemoteHostName;
	private String theUsername;
	private String thePassword;
	private String theAgentVersion;
	/**
	 * When non-null, a handshake with valid credentials is still denied, and this text is sent
	 * back as the packet's error string.
	 */
	private String theExistingConnection = null;
	
	/**
	 * Set only when notifyRead accepts a handshake; it gates both the AgentTransport and
	 * AgentRequest writes and the forwarding of incoming data.
	 */
	private boolean theHandshakeComplete = false;

	/**
	 * Length of one wait in pingCheck; a peer must ping at least once in each such window.
	 */
	private static final long kPingInterval = 61000L; // ping interval in milliseconds
	/**
	 * Starts true, so the first 61-second window always passes; a peer that never pings is first
	 * reported about 122 seconds after construction.
	 */
	private boolean thePingReceived = true;
	private Thread thePingCheckerThread = null;
	/**
	 * Set by stop() or when the checker thread is interrupted; ends the pingCheck loop.
	 */
	private boolean theStopPingThreadFlag = false;

	/**
	 * Bundle and key used by getExtendedEventText to build the text attached to outgoing events.
	 */
	private static final String kResourceBundle = "com.meldevo.m11.components.AliCommunication.resources.AgentEvents";
	private static final String kOnAgent = "OnAgent";

	public String toString()
	{
		return "Ali Connection ("+theRemoteHostName+")";
	}

	//-------------
	// Constructor
	//-------------
	public PicardConnection(IConnectionErrorNotification aConnectionErrorCallBack
							, Socket aSocket
							, IDataSource aDataSource
							, String aUsername
							, String aPassword
							, String anAgentVersion ) throws IOException
	{
		// The superclass takes ownership of the socket before any field here is set.
		super(aSocket);

		if (AliDebug.Invocations) AliDebug.enter(this);

		theConnectionErrorCallBack = aConnectionErrorCallBack;

		theDataSource = aDataSource;
		theGetRequestMonitor = new GetRequestMonitor(this, theDataSource );
		theGetRequestMonitorThread = new Thread(theGetRequestMonitor);
		theGetRequestMonitorThread.start();

		theUsername = aUsername;
		thePassword = aPassword;
		theAgentVersion = anAgentVersion;

		try
		{
		// This constructor stores getHostName, while the seven-argument one stores getHostAddress,
		// so toString and log text differ between the two.
		theRemoteHostName = this.getSocketAddress().getHostName();
		}
		catch (Exception e)
		{
			if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO, this,e);
			// Any resolution failure is rethrown as an IOException, so the caller sees the
			// construction fail.
			throw new IOException("Couldn't resolve remote host name");
		}

		// The ping checker is started last, after the host name is known for its log messages.
		thePingCheckerThread = new Thread(new PingChecker());
		thePingCheckerThread.start();

		if (AliDebug.Invocations) AliDebug.exit(this);
	}

	public PicardConnection(IConnectionErrorNotification aConnectionErrorCallBack
							, Socket aSocket
							, IDataSource aDataSource
							, String aUsername
							, String aPassword
							, String anAgentVersion
							, String anExistingConnection) throws IOException
	{
		super(aSocket);

		if (AliDebug.Invocations) AliDebug.enter(this);

		theConnectionErrorCallBack = aConnectionErrorCallBack;

		theDataSource = aDataSource;
		theGetRequestMonitor = new GetRequestMonitor(this, theDataSource );

		theGetRequestMonitorThread = new Thread(theGetRequestMonitor);
		theGetRequestMonitorThread.start();

		theUsername = aUsername;
		thePassword = aPassword;
		theAgentVersion = anAgentVersion;
		theExistingConnection = anExistingConnection;

		try
		{
			theRemoteHostName = this.getSocketAddress().getHostAddress();
		}
		catch (Exception e)
		{
			if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO, this,e);
			throw new IOException("Couldn't resolve remote host name");
		}

		thePingCheckerThread = new Thread(new PingChecker());
		thePingCheckerThread.start();

		if (AliDebug.Invocations) AliDebug.exit(this);
	}

	//-----------------------------------
	// Stop all processing on this class
	//-----------------------------------
	public void stop() throws IOException
	{
		if (AliDebug.Invocations) AliDebug.enter(this);

		if( thePingCheckerThread != null )
		{
			// The flag covers a checker that is between waits, and the interrupt wakes one that is
			// blocked in wait.
			theStopPingThreadFlag = true;
			thePingCheckerThread.interrupt();
		}

		if( theGetRequestMonitor != null )
		{
			theGetRequestMonitor.stop();
			theGetRequestMonitor = null;
		}

		if( theGetRequestMonitorThread != null )
		{
			theGetRequestMonitorThread.interrupt();
			theGetRequestMonitorThread = null;
		}

		// The superclass is stopped only after the helper threads have been told to end.
		super.stop();

		if (AliDebug.Invocations) AliDebug.exit(this);
	}

	//-------------------------------------------------------------------------------------
	public void write(AgentTransport aTransport) throws IOException
	{
		if (AliDebug.Invocations) AliDebug.enter(this);

		if (theHandshakeComplete)
		{
			if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO, aTransport,"Wrote to "+theRemoteHostName);
			super.write(aTransport);
		}
		else
		{
			if (AliDebug.Development) AliDebug.log(AliDebug.kSeverityDevelopment,aTransport,"Not written to "+theRemoteHostName+" because the handshake has not been completed.");
		}

		if (AliDebug.Invocations) AliDebug.exit(this);
	}


	//-------------------------------------------------------------------------------------
	public void write(AgentRequest aRequest) throws IOException
	{
		if (AliDebug.Invocations) AliDebug.enter(this);

		if (theHandshakeComplete)
		{
			// Wraps the single request in a new transport, copying its type and destination so the
			// peer can route it.
			AgentTransport transport = new AgentTransport();
			transport.setRequestType(aRequest.getRequestType());
			transport.setDestinationAddress(aRequest.getDestinationAddress());

			transport.addRequest(aRequest);

			if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO, transport,"Wrote to "+theRemoteHostName);
			super.write(transport);
		}
		else
		{
			if (AliDebug.Development) AliDebug.log(AliDebug.kSeverityDevelopment,"Did not write to "+theRemoteHostName+" because the handshake has not been completed.");
		}

		if (AliDebug.Invocations) AliDebug.exit(this);
	}

	//-------------------------------------------------------------------------------------
	public synchronized void notifyRead(Object anObject)
	{
		if (AliDebug.Invocations) AliDebug.enter(this);

		AgentTransport transport = null;
		AgentRequest request = null;

		try
		{
			transport = (AgentTransport)anObject;
		}
		catch (ClassCastException cce)
		{
			if (AliDebug.Critical) AliDebug.log(cce);
		}

		if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO, transport,"Read from "+theRemoteHostName);

		// Bypass the transport layer if it is a ping (request type 11)
		if (transport.getRequestType() == 11)
			pong();
		else
		// See if the connection got a handshake first
		{
			// Only the first request in the transport is checked to see whether it is a handshake.
			request = (AgentRequest)transport.getRequestList().get(0);
			// request type 6 is a handshake
			if (request.getRequestType() == 6)
			{
				// This is a handshake so validate it

				HandshakePacket packet = (HandshakePacket)request.getValue();
				String username = packet.getUsername();
				String pwEncoded = packet.getPasswordMD5();

				// The expected hash is built the same way as the peer's, so the two hex strings
				// must match exactly.
				String combo = "Ali Handshake Server -> Agent:" + thePassword;

				MD5 md = new MD5();
				md.Update(combo);
				String rightPwEncoded = md.asHex();

				// Both the username and the hash must match; otherwise no response is sent and the
				// connection is reported as failed.
				if (username.equals(theUsername) && pwEncoded.equals(rightPwEncoded))
				{
					if (theExistingConnection != null)
					// If there is an existing connection
					{
						// Deny connection
						packet.setAgentVersion(theAgentVersion);
						// The received packet is echoed back with this side's agent version and
						// the existing-connection text as the reason for the denial.
						packet.setErrorString(theExistingConnection);

						AgentTransport responseTransport = new AgentTransport();
						AgentRequest responseRequest = new AgentRequest();
						// Type 7 marks a handshake response in both the deny and accept paths.
						responseRequest.setRequestType(7); // handshake response
						responseRequest.setValue(packet);
						responseTransport.addRequest(responseRequest);

						try
						{
							if (AliDebug.Development) AliDebug.log(AliDebug.kSeverityDevelopment,theExistingConnection, "Denying connection request (already connected) from "+theRemoteHostName);
							if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO, transport, "Writing handshake deny (already connected) to "+theRemoteHostName);
							super.write(responseTransport);
							// flush the stream to ensure that the data is written out.
							super.theObjectOutputStream.flush();
							try
							{
								// notifyRead is synchronized, so this pause holds back further
								// reads and the error report for three seconds after the deny is
								// flushed.
								Thread.sleep(3000);  // wait 3 seconds
							}
							catch(InterruptedException ie) {
								if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO, ie);
							}

						}
						catch (IOException ioe)
						{
							if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO, ioe);
							// Just catch and continue, so we can stop
						}

						// Reported even if writing the deny failed, so the callback tears down the
						// duplicate connection in either case.
						this.notifyException(new IOException("Too many connections."));
					}
					else
					{
						// Accept connection
						theHandshakeComplete = true;

						// The flag is already set before the accept response is written, so a
						// write failure here leaves it true while the error is reported.
						packet.setAgentVersion(theAgentVersion);
						AgentTransport responseTransport = new AgentTransport();
						AgentRequest responseRequest = new AgentRequest();
						responseRequest.setRequestType(7); // handshake response
						responseRequest.setValue(packet);
						responseTransport.addRequest(responseRequest);

						try
						{
							if (AliDebug.Development) AliDebug.log(AliDebug.kSeverityDevelopment,theRemoteHostName, "Accepted Connection.");
							if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO, transport,"Accepting handshake from "+theRemoteHostName);
							super.write(responseTransport);
						}
						catch (IOException ioe)
						{
							if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO, ioe);
							this.notifyException(new IOException("Could not write session id response"));
						}
					}
				}
				else
				{
					if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO, "Ignoring handshake (bad security parameters) from "+theRemoteHostName);
					// A bad handshake is reported as a connection error.
					this.notifyException(new IOException("Handshake packet is invalid."));
				}
			}
			else
			{
				// Not a handshake packet so handle normally
				if (theHandshakeComplete)
					theGetRequestMonitor.add(transport);
				else
				{
					if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO, "Handshake packet was not received before data packet from "+theRemoteHostName);
					// Any data request that arrives before a handshake is treated as a protocol
					// error.
					this.notifyException(new IOException("Handshake packet was not received before data packet"));
				}
			}
		}

		if (AliDebug.Invocations) AliDebug.exit(this);
	}

	//-----------------------------------------------------------------------------------------
	public void notifyGetComplete(Object anObject)
	{
		if (AliDebug.Invocations) AliDebug.enter(this);

		// A null result from the monitor produces no write.
		if (anObject != null)
		try
		{
			if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO, anObject,"Wrote to "+theRemoteHostName);
			// Because anObject is typed Object, neither write overload above applies, so this call
			// goes to the inherited write and the handshake check is not made here.
			this.write(anObject);
		}
		catch(IOException ioe)
		{
			if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO,anObject,"Unable to send object to "+theRemoteHostName);
			this.notifyException(ioe);
		}

		if (AliDebug.Invocations) AliDebug.exit(this);
	}

	//------------------------------------------------------------------------------------------
	public void notifyEvent(Event anEvent)
	{
		if (AliDebug.Invocations) AliDebug.enter(this);

		AgentRequest request = new AgentRequest();
		try
		{
			request.setObjectId(anEvent.getObjectId());
			// Attaches localized text naming this host to the event; the text is empty if the
			// bundle or host lookup fails.
			request.setValue(new EventContainer(anEvent,getExtendedEventText()));
			// Type 8 marks an event request; it is dropped by write(AgentRequest) until the
			// handshake completes.
			request.setRequestType(8); // event
			this.write(request);
		}
		catch(Exception e)
		{
			if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO,anEvent,"Unable to send event to "+theRemoteHostName);
			// Any failure while building or sending the event, including a null event, is reported
			// as a connection error.
			this.notifyException(e);
		}

		if (AliDebug.Invocations) AliDebug.exit(this);
	}


	//-----------------------------------------------
	private class PingChecker implements Runnable
	{
		/**
		 * Runs on thePingCheckerThread started by each constructor.
		 */
		public void run()
		{ pingCheck(); }
	}

	//-----------------------------------------
	public void pingCheck()
	{
		if (AliDebug.Invocations) AliDebug.enter(this);

		// No code notifies this private object, so wait returns only when the interval expires or
		// the thread is interrupted.
		Object waiter = new Object();
		while (!theStopPingThreadFlag)
		{
			try {
				synchronized (waiter) {
					waiter.wait(kPingInterval);
				}
			}
			catch (InterruptedException ie)
			{
				// An interrupt from stop() ends the loop at once without a final ping check.
				theStopPingThreadFlag = true;
				break;
			}

			if (!thePingReceived)
			{
				// Haven't received a ping in the last ping interval so shutdown
				if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO, this,"No ping received in the last ping interval");
				// The flag stays false after a missed window, so a silent peer is reported again
				// at every later interval until the loop stops.
				this.notifyException( new IOException("Ping timeout"));
			}
			else
				thePingReceived = false;		//reset flag
		}

		if (AliDebug.Invocations) AliDebug.exit(this);
	}


	//--------------------
	public void pong()
	{
		if (AliDebug.Invocations) AliDebug.enter(this);

		// Each ping received marks the current window as satisfied for pingCheck.
		thePingReceived = true;
		AgentTransport transport = new AgentTransport();

		try
		{
			// Type 12 is the pong reply; super.write is used directly, so pings are answered even
			// before the handshake.
			transport.setRequestType(12); // pong
			if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO,transport,"Wrote to "+theRemoteHostName);
			super.write(transport);
		}
		catch (Exception e)
		{
			if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO,this,"Unable to pong");
			this.notifyException(e);
		}

		if (AliDebug.Invocations) AliDebug.exit(this);
	}

	//---------------------------------
	public String getHostName()
	{
		if (AliDebug.Invocations) AliDebug.enter(this);
		if (AliDebug.Invocations) AliDebug.exit(this);

		return theRemoteHostName;
	}


	//-------------------------------------------------
	public void notifyException(Exception anException)
	{
		if (AliDebug.Invocations) AliDebug.enter(this);

		if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO,this,anException);

		// The only action taken; closing or stopping the connection is left to the callback.
		theConnectionErrorCallBack.notifyConnectionError(this);

		if (AliDebug.Invocations) AliDebug.exit(this);
	}

	//------------------------------------------------
	private String getExtendedEventText()
	{
		// Stays empty if the bundle, key or local host lookup fails, since all exceptions are
		// swallowed.
		String toReturn = "";
		ResourceBundle xlat;
		Locale currentLocale;

		try
		{
			currentLocale = Locale.getDefault();
			xlat = ResourceBundle.getBundle(kResourceBundle,currentLocale);
			// Produces the localized "OnAgent" text followed directly by this machine's host name.
			toReturn = xlat.getString(new String(kOnAgent));
			toReturn += InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e) {}

		return toReturn;
	}
}
