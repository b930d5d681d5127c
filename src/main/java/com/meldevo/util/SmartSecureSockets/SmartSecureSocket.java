package com.meldevo.util.SmartSecureSockets;

import com.meldevo.m11.debug.M11Debug;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * The SmartSecureSocket class is a secure socket that allows the client to establish a secure connection with a server without that server providing a certificate.
 * The server will "challenge" the client to use the SmartSecureSocket and use backwards compatibility protocols if the exact protocol is not followed.
 */
public class SmartSecureSocket extends Socket 
{
  
  private SSLSocket theUnderlyingSocket;
	/**
	 * Starts as false, the compatibility mode, until the verification path calls setSecure.
	 */
	private	boolean theSecureFlag = false;		

	/**
	 * Wraps an SSLSocket that has already been accepted. Connecting to the wrapped socket's own
	 * local address only marks this Socket as connected; the real traffic goes through
	 * SmartSecureSocketImpl.
	 */
	SmartSecureSocket (SSLSocket socket) throws IOException
	{
		this (new SmartSecureSocketImpl(socket), socket);
	}

	// The Socket of today wraps its impl's stream in one of its own: the readers get the impl's
	// pushback stream here, as the callers expect.
	private SmartSecureSocketImpl theImpl;

	public InputStream getInputStream () throws IOException
	{
		return theImpl.getInputStream ();
	}

	private SmartSecureSocket (SmartSecureSocketImpl impl, SSLSocket socket) throws IOException
	{
		super (impl);
		theImpl = impl;
    try
    {  
      if (M11Debug.Invocations) M11Debug.enter (this);
  		theUnderlyingSocket = socket;				
  		connect (socket.getLocalSocketAddress ());
    }
    finally
    {  
      if (M11Debug.Invocations) M11Debug.exit (this);
    }
  }
	
	/**
	 * Return whether the SocketSocket is secure, ie. has been challenged by the client,
	 * properly responded and can be authenticated if required.
	 * @return <code>isSecure</code> flag
	 */

	public boolean isSecure ()
	{
    try
    {  
      if (M11Debug.Invocations) M11Debug.enter (this);
      return theSecureFlag;
    }
    finally
    {  
      if (M11Debug.Invocations) M11Debug.exit (this);
    }
  }

	/**
	 * Set whether the SocketSocket is secure or not.
	 * @param isSecure specifies whether this socket is secure or not.
	 */

	void setSecure (boolean isSecure)
	{
    try
    {  
      if (M11Debug.Invocations) M11Debug.enter (this);
      theSecureFlag = isSecure;
    }
    finally
    {  
      if (M11Debug.Invocations) M11Debug.exit (this);
    }
  }

	/**
	 * Create a String representation of SmartSecureSocket
	 * @return String that describes the socket.
	 */

  public String toString ()
  {
    StringBuffer stringBuffer = new StringBuffer ("SmartSecureSocket");
    
    if (theSecureFlag)
    {
    	stringBuffer.append ("[secure]");
    }
    else
    {
    	// The closing '>' below pairs with this '<'. The secure branch adds no '<', so its output
    	// shows an unmatched '>'.
    	stringBuffer.append ("[compatability]<");
    }
    
    // Fails with a NullPointerException if called before the constructor has stored the wrapped
    // socket.
    stringBuffer.append (theUnderlyingSocket.toString ());
    stringBuffer.append ('>');
    
    return stringBuffer.toString ();
  }
}
