package com.meldevo.util.SmartSecureSockets;

import com.meldevo.m11.debug.M11Debug;

import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

/**
 * The SmartSecureSocketAcceptor class connects with incoming requests and waits for a verified response from
 * class SmartSecureSocketVerifier before calling back the SmartSecureServerSocket to let it know the connection has been
 * verified and accepted. This is being built so the SmartSecureServerSocket can accept many concurrent incoming requests
 * and care should be taken to mark any state information in the SocketVerifier class as volatile if the run() routine
 * is modifying it and it is also read in the class SmartSecureServerSocket. We can also use a Vector to count the number
 * for connections that have not success with verification since a SSLSocket gets destroyed on an exception.
 */
public class SmartSecureSocketAcceptor implements Runnable,ISocketVerifier
{
  /**
   * The loop in run stops after the first verified socket or on any unexpected exception; nothing
   * else shown here sets the quit flag.
   */
  private boolean theQuitFlag;
  private boolean theVerifiedFlag;                              // Has a verified incoming connection
  private SmartSecureServerSocket theSSServerSocket;            // The server socket who created us
  /**
   * Raised in run and lowered from verifier threads through socketVerified. It is not
   * synchronized, so the limit is approximate.
   */
  private int theNumberOfConnections;                           // number of current connections. should not be more than ~10
  /**
   * At most one verifier runs for each client address. A second connection from the same address
   * is closed until the first one fails verification.
   */
  private Vector theConnectionIPList;                           // Vector containing the connecting IP list we have only created one socket for
  
  private static final int kMaxCurrentConnections = 10;         // This puts an upper limit on the algorithm we use to count the number of running SmartSecureSocketVerifieers.
  private static final int kAcceptTimeout = 1000;               // Accept timeout in ms we use
    
  /**
   * Constructor for the SmartSecureSocketAcceptor object. 
   * @param serverSocket the socket used to accept connections.
   */
   
  public SmartSecureSocketAcceptor (SmartSecureServerSocket serverSocket)
  {
    if (M11Debug.Invocations) M11Debug.enter (this);
    
    theConnectionIPList = new Vector ();
    
    theSSServerSocket = serverSocket;
    
    if (M11Debug.Invocations) M11Debug.exit (this);
  }
    
  /**
   * Main processing method for the SmartSecureSocketAcceptor object. Accepts connections sets them up in it's own class SmartSecureSocketVerifieer
   * to wait for a secure connection.
   */
   
  public void run ()
  {
    if (M11Debug.Invocations) M11Debug.enter (this);
    try
    {
      // A one-second accept timeout lets the loop check the verified and quit flags again, rather
      // than blocking forever.
      theSSServerSocket.getSSLServerSocket ().setSoTimeout (kAcceptTimeout);
      while (!theVerifiedFlag && !theQuitFlag)
      {
        // At 10 verifiers in flight, no accept is made; pending clients wait in the backlog while
        // the loop sleeps 500 ms and checks again.
        if (theNumberOfConnections < kMaxCurrentConnections)
        {
          SSLSocket socket = null;
          
          try
          {
            socket = (SSLSocket) theSSServerSocket.getSSLServerSocket ().accept ();
          }
          catch (SocketTimeoutException e)
          {
          }
  
          if (socket != null)
          {
            InetAddress inetAddress = socket.getInetAddress ();
            // A null address also leads to the socket being closed, so it is neither counted nor
            // verified.
            if ((inetAddress != null) && (theConnectionIPList.contains (inetAddress)==false))
            {
              theConnectionIPList.add (inetAddress);
              theNumberOfConnections++;
              // One thread per accepted socket. The verifier reports back through socketVerified,
              // which must undo this increment and the list entry when verification fails.
              new Thread (new SmartSecureSocketVerifier (theSSServerSocket,socket,this)).start ();
            }
            else
            {
              socket.close ();
            }
          }
        }
        else
        {
          try
          {
            Thread.sleep (500);
          }
          catch (Exception e)
          {
        	  
        	if(M11Debug.Development)
        	  M11Debug.log ("Exception : " + e);
          }
        }
      } 
    }
    catch (Exception e)
    {
      if (M11Debug.Development)
        M11Debug.log ("Exception : " + e);
      theQuitFlag = true;
    }
    if (M11Debug.Invocations) M11Debug.exit (this);
  }

  /**
   * Called from the SmartSecureSocketVerifier after verification. Called via interface ISocketVerifier.
   * @param verifiedFlag socket verified flag
   * @param socket socket that connected and was verified.
   * @param ipAddress address of the connecting client.
   */
     
  public void socketVerified (boolean verifiedFlag,Socket socket,InetAddress ipAddress)
  {
    if (M11Debug.Invocations) M11Debug.enter (this);
    if (verifiedFlag)
    {
      // Setting this flag ends the accept loop, so this acceptor hands over only one verified
      // socket. The count and the address entry for that success are never released here.
      theVerifiedFlag = true;
      theSSServerSocket.acceptVerified (socket);
    }
    else
    { 
      theNumberOfConnections--;
      // Removes by equals, so this drops the single entry added for the address when the socket
      // was accepted.
      if (ipAddress != null)
        theConnectionIPList.remove (ipAddress);
    }
    if (M11Debug.Invocations) M11Debug.exit (this);
  }

}
