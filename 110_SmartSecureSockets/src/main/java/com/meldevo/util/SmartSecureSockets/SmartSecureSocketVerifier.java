package com.meldevo.util.SmartSecureSockets;

import com.meldevo.m11.debug.M11Debug;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLSocket;

/**
 * Verifies one accepted SSL socket and reports the outcome exactly once to the ISocketVerifier.
 */
public class SmartSecureSocketVerifier implements Runnable
{
	private static final long kMaxVerificationTimeout = 10000;	// 10 seconds
	

	private Object theSynchronizeObject = new Object();

	private SSLSocket theUnderlyingSocket;
	private boolean theVerifiedFlag;
	private boolean theVerificationFinishedFlag;
	private ISocketVerifier theVerifyNotifyObject;
	private SmartSecureSocket theSocket;
	private SmartSecureServerSocket theSSServerSocket;
	private InetAddress theRemoteIPAddress;
	
	/**
	 * Timeout task: if verification has not finished when it fires, it closes the underlying
	 * socket so that run() reports failure.
	 */
	private static class VerificationTimer extends TimerTask
	{
		private final SmartSecureSocketVerifier verifier;
		
		private VerificationTimer(SmartSecureSocketVerifier pVerifier)
		{
			verifier = pVerifier;
		}
		public void run()
		{
			if (M11Debug.Invocations) M11Debug.enter(this);
				// Only the socket is closed here; run() then fails and makes the single
				// socketVerified call.
				synchronized (verifier)
				{
					SSLSocket socket = verifier.theUnderlyingSocket;
					if (!verifier.theVerificationFinishedFlag && socket != null)
					{
						try{socket.close();}
						catch (Exception e){}
					}
				}
			if (M11Debug.Invocations) M11Debug.exit(this);
		}
	}
	

	public SmartSecureSocketVerifier(SmartSecureServerSocket pSSServerSocket, SSLSocket pUnderlyingSocket, ISocketVerifier pVerifyNotifyObject)
	{
		if (M11Debug.Invocations) M11Debug.enter(this);
			theSSServerSocket = pSSServerSocket;
			theUnderlyingSocket = pUnderlyingSocket;
			theVerifyNotifyObject = pVerifyNotifyObject;
			theRemoteIPAddress = pUnderlyingSocket.getInetAddress();
		if (M11Debug.Invocations) M11Debug.exit(this);
	}
	
	public void run()
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

			// Provide at most 10 seconds to allow the socket to negotiate.
			// If the socket is not established within this time period, disconnect it.
			Timer timer = new Timer();
			// Scheduled before any handshake work so a client that stalls during getSession or
			// renegotiation is cut off after 10000 ms.
			timer.schedule(new VerificationTimer(this), kMaxVerificationTimeout);

			synchronized (theSynchronizeObject)
			{
				try
				{
					if (M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO, theUnderlyingSocket, "accepted connection attempt");

					// getSession drives the initial handshake if it has not finished, so this call
					// can block until the timer closes the socket.
					String cipher = theUnderlyingSocket.getSession().getCipherSuite();
					// Negotiating the unauthenticated cipher is the client's signal that it wants
					// the SmartSecure certificate sent over a renegotiated handshake.
					if (cipher.equals(theSSServerSocket.getUnauthenticatedCipher()))
					{	// client requests an authenticated connection
						if (M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO, theUnderlyingSocket, "SmartSecure certificate requested");
						theUnderlyingSocket.addHandshakeCompletedListener(theSSServerSocket);
						// The server socket is registered as handshake listener first so it sees
						// the renegotiation that sendCertAndRenegotiate starts.
						if (!theSSServerSocket.sendCertAndRenegotiate(theUnderlyingSocket))
						{
							if (M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO, theUnderlyingSocket, "Unable to negotiate Smart connection");
							// Here the socket is dropped without being closed, unlike the other
							// failure paths.
							theUnderlyingSocket = null;
							theSocket = null;
							theVerifiedFlag = false;
						}
						else
						{
							theSocket = new SmartSecureSocket(theUnderlyingSocket);
							theSocket.setSecure(true);
		     				if (theSSServerSocket.getFactory().challenge())
		     				{	// this server does challenge 
		     					// The challenge runs on the wrapped socket after it is marked
		     					// secure; failure means the peer lacks the matching private key.
		     					if (!theSSServerSocket.sendChallenge(theSocket))
		     					{	// remote server does not have the private key to communicate with this server
		     						if (M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO, theUnderlyingSocket, "Remote server failed challenge");
									theUnderlyingSocket.close();
			     					theUnderlyingSocket = null;
									theSocket = null;
									theVerifiedFlag = false;
		     					}
		     					else
		     					{	// remote did possess the private key and was successfully verified by this server
		     						theVerifiedFlag = true;
		     					}
		     				}
		     				else
		     				{	// this server does not challenge
		     					theVerifiedFlag = true;
		     				}
     						if (theUnderlyingSocket != null)
     						{
     							if (M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO, theUnderlyingSocket, "Smart connection established");
	     					}
						}
					}
					else if (theSSServerSocket.isNullCipher(cipher))
					{
						if (M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO, "Connection failed to negotiote cipher - closing");
						if (theUnderlyingSocket != null)
						{
							theUnderlyingSocket.close();
							theUnderlyingSocket = null;
						}
						theSocket = null;
						theVerifiedFlag = false;
					}
					else if (theSSServerSocket.getFactory().allowBackwardsCompatible())
					{	// client did not request an authenticated connection (thinking that old socket server)
						theSocket = new SmartSecureSocket(theUnderlyingSocket);
						// Backwards-compatible connections are accepted but marked not secure, so
						// callers can tell them apart.
						theSocket.setSecure(false);
						if (M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO, theSocket, "Established backwards compatability connection");
						theVerifiedFlag = true;
					}
					else
					{	// client did not request an authenticated connection
						if (M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO, "Backwards compatible connection disabled - closing");
						theUnderlyingSocket.close();
						theUnderlyingSocket = null;
						theSocket = null;
						theVerifiedFlag = false;
					}
				}
				catch (Exception e)
				{
					if (M11Debug.Development) M11Debug.log("Exception : "+e);
					try{if (theUnderlyingSocket != null)theUnderlyingSocket.close();}
					catch (Exception e1){}
					theUnderlyingSocket = null;
					theSocket = null;
					theVerifiedFlag = false;
				}
				finally
				{
					// Set in finally so the timer stops acting once any path, including an
					// exception, has finished.
					synchronized (this)
					{
						theVerificationFinishedFlag = true;
					}
					timer.cancel();

					// Every path through run() reports here; on failure theSocket is null and only
					// the remote address identifies the peer.
					theVerifyNotifyObject.socketVerified(theVerifiedFlag, theSocket, theRemoteIPAddress);
					if (M11Debug.Invocations) M11Debug.exit(this);
				}
			}
	}
	
	private void terminateConnection()
	{
		if (M11Debug.Invocations) M11Debug.enter(this);
			if (theUnderlyingSocket != null)
			{
				try{theUnderlyingSocket.close();}
				catch (Exception e){}
				theUnderlyingSocket = null;
			}
			if (theSocket != null)
			{
				try{theSocket.close();}
				catch (Exception e){}
				theSocket = null;
			}
			theVerifiedFlag = false;
			// theSocket is always null at this point, so the notifier gets a failure with only the
			// remote address.
			theVerifyNotifyObject.socketVerified(theVerifiedFlag, theSocket, theRemoteIPAddress);
		if (M11Debug.Invocations) M11Debug.exit(this);
	}
}
