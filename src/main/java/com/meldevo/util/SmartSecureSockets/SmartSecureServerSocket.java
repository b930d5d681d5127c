package com.meldevo.util.SmartSecureSockets;

import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.util.MD5;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Server side of smart connections. It enables the anonymous cipher next to the supported strong
 * ones. It sends its certificate with a checksum keyed by the factory's security string and then
 * requires a switch to another suite. sendChallenge checks that the client knows the same string.
 */
public class SmartSecureServerSocket
implements HandshakeCompletedListener
{
  private SSLServerSocket theServerSocket;
  private SmartSecureServerSocketFactory theFactory;

  //ciphers to enable whenever the underlying socket supports them
  private static final String STRONG_CIPHERS[] =
    {"TLS_RSA_WITH_AES_128_CBC_SHA",
     "TLS_RSA_WITH_AES_256_CBC_SHA",
     "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
     "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
     "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
     "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
     "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
     "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
     "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
     "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
     "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
     "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
     "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
     "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
    };

  private static final String kNullCipher                     ="SSL_NULL_WITH_NULL_NULL";
  //non authenicating cipher  
  private static final String kUnauthenticatedCipher          ="TLS_DH_anon_WITH_AES_128_CBC_SHA";  
  //Byte sequences for smart connections  
  private static final byte kChallengeMagicSequence[] = {34, 59, -62, 100, 13, -88, -41, 29};
  /**
   * Written by handshakeCompleted. The peer's waitForHandshakeComplete reads one byte.
   */
  private static final byte kRandomByte                 = 37;

  //time to wait for a client to complete the authentication challenge
  //before we abort and close the connection
  private static final int kMaxChallengeWait = 5000;
  
  //time to wait for handshake to complete before giving up
  private static final int kHandshakeTimeout = 4000;

  private boolean theAcceptVerifiedFlag;
  private boolean theAcceptQuitFlag;
  /**
   * Set by the acceptor thread through acceptVerified and read by accept after its wait. A null
   * value means no socket was verified.
   */
  SmartSecureSocket               theVerifiedSocket;
  Thread                          theAcceptThread;
  Object                          theAcceptSynchronizedObject = new Object();


  //Takes care of starting a thread to accept a connection, putting the calling
  //thread into a wait, socket needs to be verified, then signals the waiting
  //thread to go ahead
  public Socket accept() throws IOException
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try{
      // Cleared first so a socket from an earlier accept is never returned again.
      theVerifiedSocket = null;
      SmartSecureSocketAcceptor ssa = new SmartSecureSocketAcceptor(this);
      theAcceptThread = new Thread(ssa);
      try {
        synchronized(theAcceptSynchronizedObject){
          // The thread is started while this thread holds the lock. So the notify in
          // acceptVerified or close can't run before this thread is waiting.
          theAcceptThread.start();
          // Woken by acceptVerified or close. Interruptions are swallowed and end in the null
          // check below.
          theAcceptSynchronizedObject.wait();
        } 
      }catch(Exception e){}
      // A close, an interruption and a failed verification all give the same IOException.
      if(theVerifiedSocket == null) throw new IOException("PCBE Error: Error accepting socket connection");
      return theVerifiedSocket;
    }
    finally
    {
      theAcceptVerifiedFlag = false;
      if(theAcceptThread != null)
      {
        // Stops the acceptor thread whether or not it produced a socket.
        theAcceptThread.interrupt();
        theAcceptThread = null;
      }
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }
  
  /**
   * A cipher is a null cipher if it is the special cipher reserved by SSL
   * or if it is Java's unsupported cipher label.
   * @param theCipher String The cipher label to test
   * @return boolean  true if this is a null cipher, false otherwise
   */  
  boolean isNullCipher(String theCipher)
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      // A null label throws NullPointerException.
      return(kNullCipher.equals(theCipher) || 
             (theCipher.indexOf("Unknown") != -1));   
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }
  
  //construtor
  protected SmartSecureServerSocket(SmartSecureServerSocketFactory theFactory,
                                    SSLServerSocket theServerSocket)
  throws IOException
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      this.theFactory = theFactory;
      this.theServerSocket = theServerSocket;
      // The cipher suites are fixed once, before any accept.
      setCiphers();
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }

  //Sets our available cipher choices.  We always choose secure ciphers when
  //available, also include the unauthenicated cipher for smart connections.
  private void setCiphers()
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      ArrayList theAvailableCiphers =
        new ArrayList(Arrays.asList(theServerSocket.getSupportedCipherSuites()));
      ArrayList theCipherList = new ArrayList();
      for(int i = 0; i < SmartSecureServerSocket.STRONG_CIPHERS.length; i++)
      {
        // Only suites the socket supports are added, because setEnabledCipherSuites rejects names
        // it doesn't support.
        if(theAvailableCiphers.contains(STRONG_CIPHERS[i]))
          theCipherList.add(STRONG_CIPHERS[i]);
      }
      // This suite is added without the support check, even when no strong suite was found.
      // sendCertAndRenegotiate's certificate exchange runs over it.
      theCipherList.add(this.kUnauthenticatedCipher);
      String enabledCipherSuites[]=new String[theCipherList.size()];

      theServerSocket.setEnabledCipherSuites((String[]) theCipherList.toArray(enabledCipherSuites));
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }
  
  //After a handshake completes, this routine will be called.  It gives the
  //client a chance to properly detach from the in process handshake and
  //allow us to get back in.
  public void handshakeCompleted(HandshakeCompletedEvent event)
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      try
      {
        OutputStream os=event.getSocket().getOutputStream();
        // The peer's waitForHandshakeComplete blocks on this byte.
        os.write(kRandomByte);
        SSLSocket s= event.getSocket();
        synchronized(s)
        {
          // Wakes this side's waitForHandshakeComplete, which waits on the socket object itself.
          s.notify();
        }
        os.flush();
      }
      catch(IOException e)
      {
        if(M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO, e);
        if(M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO,
                                    "Exception trying to complete handshake");
        try
        {
          // A socket that can't be sent the byte is closed.
          event.getSocket().close();
        }
        catch(IOException eio){
        }
      }
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }

  }
  
  //blocks for randum byte to cause authentication thread in SSLSocket to
  //wake up and acknowlege a passed handshake.  Uses kHandshakeTimeout
  //to timeout so this routine never locks
  private void waitForHandshakeComplete(SSLSocket socket)
  throws IOException
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      // Blocks, under the socket's own timeout, until the peer's byte arrives, and consumes it.
      socket.getInputStream().read();
      synchronized(socket)
      {
        try
        {
          // Waits up to 4000 ms for handshakeCompleted to notify. A timeout returns quietly; only
          // an interrupt closes the socket.
          socket.wait(kHandshakeTimeout);
        }
        catch(InterruptedException e)
        {
          if(M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO,"Handshake did" +
                                      " not complete within timeout");
          try
          {
            socket.close();
          }
          catch(IOException eio){
          }
        }
      }
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }
  
  //Send the server cert to the client and renegotiate to a good secure cipher
  boolean sendCertAndRenegotiate(SSLSocket theSocket)
  {
    boolean status = false;
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      theFactory.getKM().useSecureCert(theSocket);
      byte[] b = theFactory.getKM().getSecureCert().getEncoded();
      String s = getSS();
      MD5 aMD5Generator = new MD5();
      aMD5Generator.Update(b);
      aMD5Generator.Update(s);
      // Wire format: a 4-byte big-endian length, the DER certificate, then the MD5 of the
      // certificate followed by the security string. The client's getPublicCert reads the same
      // layout.
      DataOutputStream dos=new DataOutputStream(theSocket.getOutputStream());
      dos.writeInt(b.length);
      dos.write(b);
      dos.write(aMD5Generator.Final());
      waitForHandshakeComplete(theSocket);
      // Any suite other than the anonymous or the null one counts as a successful switch.
      String test = theSocket.getSession().getCipherSuite();
      if(test.equals(kUnauthenticatedCipher)||(test.equals(kNullCipher)))
      {
        if(M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO,"Remote host did "+
                                    "not switch to a secure cipher");
        try
        {
          theSocket.close();
        }
        catch(Exception exc)
        {
        }
      }
      else status = true;
    }
    catch(Exception exc)
    {
      if(M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO, exc);
      if(M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO,
                                  "Exception trying to negotiate "+
                                  "smart connection");
      // Any failure closes the socket and returns false.
      try
      {
        theSocket.close();
      }
      catch(Exception exc2)
      {
      }
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }

    return status;
  }
  
  //Sends Smart connection Challenge
  boolean sendChallenge(SmartSecureSocket theSocket)
  {
    boolean status = true;
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      OutputStream os = theSocket.getOutputStream();
      // Order matters: the magic sequence first, then 16 random bytes. The client's
      // respondToChallenge reads them in that order.
      os.write(kChallengeMagicSequence);
      MD5 m = new MD5();
      SecureRandom rand = new SecureRandom();
      byte rb[] = new byte[16];
      rand.nextBytes(rb);
      os.write(rb);
      m.Update(rb);
      os.flush();
      // The digest covers the random bytes and then the security string, the same order the client
      // uses.
      m.Update(getSS());
      InputStream is=theSocket.getInputStream();
      byte compareArray[] = new byte[16];
      boolean readSucceeded = false;
      int initialTimeout = theSocket.getSoTimeout();
      // Limits the wait for the 16-byte reply to 5000 ms. The old timeout is restored after the
      // read unless another IOException closes the socket.
      theSocket.setSoTimeout(kMaxChallengeWait);
      try
      {
        new DataInputStream(is).readFully(compareArray);
        readSucceeded = true;
      }
      catch(InterruptedIOException eat_me){
      }
      theSocket.setSoTimeout(initialTimeout);
      byte d[] = m.Final();
      boolean m_equals = java.util.Arrays.equals(compareArray,d);
      // A timed-out read or a digest that differs both fail the challenge and close the socket.
      if((readSucceeded == false)||(!m_equals))
      {
        if(M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO,"Remote host failed "+
                                    "client authentication challenge");
        theSocket.close();
        status = false;
      }
    }
    catch(IOException ioe)
    {
      if(M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO, ioe);
      if(M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO,
                                  "exception while attempting to send challenge");
      try
      {
        theSocket.close();
      }
      catch(Exception allexc)
      {
      }
      status = false;
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
    return status;
  }
  //Call through to teh underlying ServerSocket
  public InetAddress getInetAddress()
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      return theServerSocket.getInetAddress();
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }
  //Call through to the underlying ServerSocket
  public int getLocalPort()
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      return theServerSocket.getLocalPort();
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }
  //Called from the user of the SmartSecureServerPort level or the
  //thread is waiting for an accept a connection
  public void close()
  throws IOException
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      theServerSocket.close();
      if(theAcceptThread != null){
        theAcceptThread.interrupt();
        theAcceptThread = null;
      }
      theAcceptQuitFlag = true;
      // Wakes a thread blocked in accept. That thread then throws IOException, since no socket was
      // verified.
      synchronized(theAcceptSynchronizedObject){
        theAcceptSynchronizedObject.notify();
      }
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }
  //Call through to the underlying ServerSocket
  public void setSoTimeout(int theTimeout)
  throws SocketException
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      theServerSocket.setSoTimeout(theTimeout);
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }
  //Call through to the underlying ServerSocket
  public int getSoTimeout()
  throws IOException
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      return theServerSocket.getSoTimeout();
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }
  //Call through to the underlying Object
  public String toString()
  {
    if (M11Debug.Invocations) M11Debug.enter();
    try
    {
      return "[SmartSecureServerSocket]" + theServerSocket.toString();
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit();
    }
  }
  
  //retrieves the secret string to match the server words with the
  //client words for smart connections authentication.
  private String getSS()
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      // This must be the same string the client factory hashes with, or every checksum and
      // challenge fails.
      return theFactory.getSS();
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }
  //encapsulated access to the underlying SSLServerSocket
  SSLServerSocket getSSLServerSocket()
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    if (M11Debug.Invocations) M11Debug.exit(this);
    return theServerSocket;
  }
  
  //Encapsulated access to the owning Factory
  SmartSecureServerSocketFactory getFactory()
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    if (M11Debug.Invocations) M11Debug.exit(this);
    return theFactory;  
  }
  //Encapsulated access to our unauthenticated decipher label.
  String getUnauthenticatedCipher()
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    if (M11Debug.Invocations) M11Debug.exit(this);
    return kUnauthenticatedCipher;
  }
    
   void acceptVerified(Socket socket)
  {
      if (M11Debug.Invocations) M11Debug.enter(this);
    theAcceptVerifiedFlag = true;
    // The acceptor must hand in a SmartSecureSocket, or this cast throws ClassCastException.
    this.theVerifiedSocket  =(SmartSecureSocket)socket;
    // The socket is stored before notify, so accept sees it once it wakes.
    synchronized(theAcceptSynchronizedObject){
      theAcceptSynchronizedObject.notify();
    }
    if (M11Debug.Invocations) M11Debug.exit(this);
  }
}
