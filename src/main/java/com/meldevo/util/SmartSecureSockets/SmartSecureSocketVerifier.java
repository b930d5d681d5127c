package com.meldevo.util.SmartSecureSockets;

import com.meldevo.m11.debug.M11Debug;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLSocket;

/**
 * The <code>SmartSecureSocketVerifier</code> is used to validate that the
 * remote host is actually running SmartSecure.
 * 
 * Depending on the negotiated cipher, the connection is either renegotiated
 * (and optionally challenged) as a SmartSecure connection, accepted as a
 * backwards compatible connection, or closed. The notify object is told the
 * result once verification has finished or timed out.
 * 
 * Note that Log messages to this class occur for IO and not for signalling
 * levels
 * 
 */
public class SmartSecureSocketVerifier
	implements Runnable
{
	// Specific class for handling timeouts to the verifier
	private class VerificationTimer
		extends TimerTask
	{
		/**
		 * Terminates the connection if verification has not finished in
		 * time.
		 */

		public void run()
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
			// The timeout closes the connection only while run has not yet reached its finally
			// block, so a verification that finished in time is left alone.
			boolean theFinishedFlag;
			synchronized (SmartSecureSocketVerifier.this)
			{
				theFinishedFlag = theVerificationFinishedFlag;
				theVerificationFinishedFlag = true;
			}
			if (theFinishedFlag == false)
			{
				terminateConnection();
			}
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	/**
	 * Base constructor
	 * 
	 * @param theSSServerSocket
	 *            The server socket that accepted the connection
	 * @param theSocket
	 *            The underlying <code>SSLSocket</code>
	 * @param theVerifyNotifyObject
	 *            The <code>ISocketVerifier</code> object that will be notified
	 *            on verification complete
	 */
	public SmartSecureSocketVerifier(
			SmartSecureServerSocket theSSServerSocket, SSLSocket theSocket,
			ISocketVerifier theVerifyNotifyObject)
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		this.theSSServerSocket = theSSServerSocket;
		this.theUnderlyingSocket = theSocket;
		this.theVerifyNotifyObject = theVerifyNotifyObject;
		theRemoteIPAddress = theSocket.getInetAddress();
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}

	/**
	 * The main verification process.
	 */
	public void run()
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		// The timer starts before the lock is taken, so the 60 second limit covers the whole
		// handshake, renegotiation and challenge.
		Timer theTimer = new Timer();
		theTimer.schedule(new VerificationTimer(),
				kMaxVerificationTimeout);
		synchronized (theSynchronizeObject)
		{
			try
			{
				if (M11Debug.IO)
				{
					M11Debug.log(M11Debug.kSeverityIO, theUnderlyingSocket,
							"accepted connection attempt");
				}
				String theCipher = theUnderlyingSocket.getSession()
						.getCipherSuite();
				// The unauthenticated cipher marks a SmartSecure peer: the server sends its
				// certificate and renegotiates before the connection is accepted as secure.
				if (theCipher
						.equals(theSSServerSocket.getUnauthenticatedCipher()))
				{
					if (M11Debug.IO)
					{
						M11Debug.log(M11Debug.kSeverityIO, theUnderlyingSocket,
								"SmartSecure certificate requested");
					}
					// The server socket is registered for handshake events before renegotiation,
					// so it is notified when the renegotiated handshake completes.
					theUnderlyingSocket.addHandshakeCompletedListener(theSSServerSocket);
					if (theSSServerSocket.sendCertAndRenegotiate(theUnderlyingSocket) == false)
					{
						if (M11Debug.IO)
						{
							M11Debug.log(M11Debug.kSeverityIO,
									theUnderlyingSocket,
									"Unable to negotiate Smart connection");
						}
						// Renegotiation failed; the socket fields are cleared here but the socket
						// is not closed in this branch.
						theUnderlyingSocket = null;
						theSocket = null;
						theVerifiedFlag = false;
					}
					else
					{
						theSocket = new SmartSecureSocket(theUnderlyingSocket);
						theSocket.setSecure(true);
						/*
						 * We have negotiated the SmartSecure connection. Now,
						 * the server authentication. If needed, perform
						 * challenge protocol.
						 */
						if (theSSServerSocket.getFactory().challenge() == true)
						{
							if (theSSServerSocket.sendChallenge(theSocket) == false)
							{
								if (M11Debug.IO)
								{
									M11Debug.log(M11Debug.kSeverityIO,
											theUnderlyingSocket,
											"Remote server failed challenge");
								}
								theUnderlyingSocket.close();
								theUnderlyingSocket = null;
								theSocket = null;
								theVerifiedFlag = false;

							}
							else
							{
								theVerifiedFlag = true;
							}
						}
						else
						{
							theVerifiedFlag = true;
						}
						// Skips the log when the challenge failed and the socket was already
						// released.
						if ((theUnderlyingSocket != null) && M11Debug.IO)
						{
							M11Debug.log(M11Debug.kSeverityIO,
									theUnderlyingSocket,
									"Smart connection established");
						}
					}
				}
				else if (theSSServerSocket.isNullCipher(theCipher) == true)
				{
					if (M11Debug.IO)
					{
						M11Debug.log(M11Debug.kSeverityIO, "Connection failed "
								+ "to negotiote cipher - closing");
					}
					if (theUnderlyingSocket != null)
					{
						theUnderlyingSocket.close();
						theUnderlyingSocket = null;
					}
					theSocket = null;
					theVerifiedFlag = false;
				}
				else
				{
					// Any other cipher is a plain SSL peer; it is kept only when the factory
					// allows backwards compatible connections, and then marked not secure.
					if (theSSServerSocket.getFactory()
							.allowBackwardsCompatible() == true)
					{
						theSocket = new SmartSecureSocket(theUnderlyingSocket);
						theSocket.setSecure(false); // no security
						if (M11Debug.IO)
						{
							M11Debug.log(M11Debug.kSeverityIO, theSocket,
									"Established backwards compatability "
											+ "connection");
						}
						theVerifiedFlag = true;
					}
					else
					{
						if (M11Debug.IO)
						{
							M11Debug.log(
									M11Debug.kSeverityIO,
									"Backwards compatible connection disabled "
											+ "- closing");
						}
						theUnderlyingSocket.close();
						theUnderlyingSocket = null;
						theSocket = null;
						theVerifiedFlag = false;
					}
				}
			}
			catch (Exception e)
			{
				if (M11Debug.Development)
				{
					M11Debug.log("Exception : " + e);
				}
				try
				{
					if (theUnderlyingSocket != null)
					{
						theUnderlyingSocket.close();
					}
				}
				catch (Exception e1)
				{
					// ignored
				}
				theUnderlyingSocket = null;
				theSocket = null;
				theVerifiedFlag = false;
			}
			finally
			{
				theTimer.cancel();
				// Set before the notify call so a timer that fires afterwards does nothing. If the
				// timer has already fired, it has told the notify object the result instead.
				boolean theTimedOutFlag;
				synchronized (this)
				{
					theTimedOutFlag = theVerificationFinishedFlag;
					theVerificationFinishedFlag = true;
				}
				if (theTimedOutFlag == false)
				{
					theVerifyNotifyObject.socketVerified(theVerifiedFlag,
							theSocket, theRemoteIPAddress);
				}
				if (M11Debug.Invocations)
				{
					M11Debug.exit(this);
				}
			}
		}
	}

	/**
	 * If verification does not finish in time, this routine will close the
	 * connection and set a negative verification flag.
	 */
	private void terminateConnection()
	{
		// Runs on the timer thread without taking theSynchronizeObject, so it can close the socket
		// while run is still blocked on handshake or challenge I/O.
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		if (theUnderlyingSocket != null)
		{
			try
			{
				theUnderlyingSocket.close();
			}
			catch (Exception e)
			{
				// ignored
			}
			theUnderlyingSocket = null;
		}
		if (theSocket != null)
		{
			try
			{
				theSocket.close();
			}
			catch (Exception e)
			{
				// ignored
			}
			theSocket = null;
		}
		// theSocket is null by now, so the notify object always receives no socket from a timeout.
		theVerifiedFlag = false;
		theVerifyNotifyObject.socketVerified(theVerifiedFlag, theSocket,
				theRemoteIPAddress);
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}

	private Object theSynchronizeObject = new Object();
	private boolean theVerifiedFlag;
	private boolean theVerificationFinishedFlag;
	private SSLSocket theUnderlyingSocket;
	private SmartSecureSocket theSocket;
	private SmartSecureServerSocket theSSServerSocket;
	private ISocketVerifier theVerifyNotifyObject;
	private InetAddress theRemoteIPAddress;
	// maximum time in ms to allow connection to be staged
	private static final long kMaxVerificationTimeout = 60000L;
}
