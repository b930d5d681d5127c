package com.meldevo.util.SmartSecureSockets;

import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.util.MD5;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

	/**
	 * Client side of smart connections. Each socket first fetches the server certificate over the
	 * anonymous cipher and checks its checksum against the security string. It then trusts that
	 * certificate, handshakes again, reads the server's byte and, if asked, answers the challenge.
	 * With a compatibility key, a failure falls back to a plain reconnect.
	 */
	public class SmartSecureSocketFactory extends SocketFactory {
		//------------------------------------------------------------------------
		//		Constants
		//------------------------------------------------------------------------
		
		private final static String kUnauthenticatedCipher = "TLS_DH_anon_WITH_AES_128_CBC_SHA";
			
		/**
		 * Must equal the server's kChallengeMagicSequence byte for byte.
		 */
		private final static byte[] kChallengeMagicSequence = {34, 59, (byte)194, 100, 13, (byte)168, (byte)215, 29};
		
		/**
		 * Milliseconds allowed for the magic sequence to arrive.
		 */
		private final static int kMaxChallengeWait = 5000;
		
		/** byte written to the peer once the handshake has completed */
		private final static byte kDummyByte = (byte)'%';
		
		//------------------------------------------------------------------------
		//		Private Members
		//------------------------------------------------------------------------             
	                
	    private SocketFactory theUnderlyingSSLFactory;
	    /**
	     * Set only when a compatibility key is given. It enables the fallback in getSecuredSocket.
	     */
	    private boolean theAttemptBackwardsCompatibleFlag = false;                
	    private String theSS;
	    /**
	     * When true, getSecuredSocket answers the server's challenge after the handshake.
	     */
	    private boolean theWaitForChallenge;
	    private SmartSecureTrustManager theTrustManager;
	    
		
		//------------------------------------------------------------------------
		//		Constructor
		//------------------------------------------------------------------------                
			               
		/**
		   Construct
		   A Smart Secure Socket Factory
		   <P>
		   
		   @param         aSS             security string
		   <P>
		   @param         waitForChallenge  flag for server socket
		   <P>                
		   @exception     SSLException
		*/                
		public SmartSecureSocketFactory( String aSS, boolean waitForChallenge ) 
			throws SSLException {
		        
	        try
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.enter(this);

				// No compatibility key, so failures are rethrown and never retried.
				construct( aSS, null, waitForChallenge );
			}
	        finally
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.exit( this );
	        }
	  }             
			

		 /**
		   Construct
		   A Smart Secure Socket Factory
		   <P>
		   
		   @param         aSS             security string
		   <P>
		   @param         aWaitingForChallenge  flag for server socket
		   <P>
		   @param         aCompatibilityKey key used if you need to connect to an
		                                    older server that isnt Smart Secure.
		   <P>                
		   @exception     SSLException
		*/                
		public SmartSecureSocketFactory( String aSS, boolean aWaitingForChallenge, String aCompatibilityKey ) 
			throws SSLException 
		{                
	        try
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.enter(this);

				construct( aSS, aCompatibilityKey, aWaitingForChallenge );				
			}
	        finally
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.exit( this );
	        }              
		}               

		
		/**                
		* Creates an SSL socket connected to the named host at the given
		* port and secures it with the Smart Secure protocol.
		* @param     host      server host
		* @param     port      the port
		* @exception IOException
		*/
		public Socket createSocket(String host, int port)
		    throws IOException, UnknownHostException
		{
	        try
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.enter(this);

			    SSLSocket secureSSL = (SSLSocket)theUnderlyingSSLFactory.createSocket(host,port);                          
				// A new securer per socket keeps each connection's state apart.
				SocketSecurer securer = new SocketSecurer(this, secureSSL);
				return securer.getSecuredSocket();    
			}
	        finally
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.exit( this );
	        }                
		} 
		
		/**                
		* Creates an SSL socket connected to the named host at the given
		* port, bound to the given local address and port, and secures it
		* with the Smart Secure protocol.
		* @param     host      server host
		* @param     port      the port
		* @param     localAddr the local address
		* @param     localPort the local port
		* @exception IOException
		*/
		public Socket createSocket(String host, int port, InetAddress localAddr, int localPort) 
		    throws IOException, UnknownHostException
		{
	        try
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.enter(this);

			    SSLSocket secureSSL = (SSLSocket)theUnderlyingSSLFactory.createSocket(host, port, localAddr, localPort);                          
				SocketSecurer securer = new SocketSecurer(this, secureSSL);
				return securer.getSecuredSocket();    
			}
	        finally
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.exit( this );
	        }                
		} 
		
		/**                
		* Creates an SSL socket connected to the given address at the given
		* port and secures it with the Smart Secure protocol.
		* @param     host      server host
		* @param     port      the port
		* @exception IOException
		*/
		public Socket createSocket(InetAddress host, int port) 
		    throws IOException
		{
	        try
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.enter(this);

			    SSLSocket secureSSL = (SSLSocket)theUnderlyingSSLFactory.createSocket(host,port);                          
				SocketSecurer securer = new SocketSecurer(this, secureSSL);
				return securer.getSecuredSocket();    
			}
	        finally
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.exit( this );
	        }                
		} 
		
		/**                
		* Creates an SSL socket connected to the given address at the given
		* port, bound to the given local address and port, and secures it
		* with the Smart Secure protocol.
		* @param     host      server host
		* @param     port      the port
		* @param     localAddr the local address
		* @param     localPort the local port
		* @exception IOException
		*/
		public Socket createSocket(InetAddress host, int port, InetAddress localAddr, int localPort) 
		    throws IOException
		{
	        try
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.enter(this);

			    SSLSocket secureSSL = (SSLSocket)theUnderlyingSSLFactory.createSocket(host, port, localAddr, localPort);                          
				SocketSecurer securer = new SocketSecurer(this, secureSSL);
				return securer.getSecuredSocket();    
			}
	        finally
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.exit( this );
	        }                
		} 
		
		/**
		 * Sets the security string used for certificate checks and challenges.
		 * @param     aSS       security string
		 */
		public void setSS(String aSS) {
	        try
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.enter(this);

				// Used by later certificate checks and challenge answers.
				theSS = aSS;
			}
	        finally
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.exit( this );
	        }
		}
		
        /**
         * Runs the client side of the protocol for one socket. theSocket is replaced by reopen
         * during the fallback.
         */
        private class SocketSecurer implements HandshakeCompletedListener
        {
        	SSLSocket theSocket;
        	SmartSecureSocket theWrappedSocket;
        	SmartSecureSocketFactory theFactory;
        	
        	SocketSecurer(SmartSecureSocketFactory aFactory, SSLSocket aSocket)
        	{
	        try
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.enter(this);

        		theSocket = aSocket;
        		theFactory = aFactory;
        	}
	        finally
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.exit( this );
	        }
        	}
        	
            /**
             * Writes the dummy byte to the peer once the handshake has completed;
             * closes the socket if that fails.
             */
            public void handshakeCompleted( HandshakeCompletedEvent e ) {
	        try
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.enter(this);

                try {
                    OutputStream os = e.getSocket().getOutputStream();
                    
                    // The server's waitForHandshakeComplete reads exactly one byte; this is that
                    // byte.
                    os.write( kDummyByte );
                    os.flush();
                } catch ( IOException io ) { 
                    
                    if( M11Debug.IO ) {
                        M11Debug.log(M11Debug.kSeverityIO, io);
                        M11Debug.log(M11Debug.kSeverityIO, "Exception trying to complete handshake");
                    }
                    
                    try { e.getSocket().close(); } catch (IOException ignore){}
                    
                }
            }
            finally
            {
                if ( M11Debug.Invocations )
                    M11Debug.exit( this );
            }

            }
            
        	/**
        	 * waitForHandshakeComplete
        	 * 
        	 * blocks and waits for the handshake to be completed.
        	 * 
        	 * @throws IOException 
        	 */
            public void waitForHandshakeComplete() throws IOException { 
	        try
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.enter(this);

        	    // The cast throws unless SmartSecureSocket hands out a PushbackInputStream.
        	    PushbackInputStream pis = (PushbackInputStream)theWrappedSocket.getInputStream();

	            pis.read(); // blocks until the peer sends its first byte.
        	}
	        finally
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.exit( this );
	        }
            }
            
        	public Socket getSecuredSocket()  throws IOException
        	{
	        try
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.enter(this);

		        try
		        {
	                if ( M11Debug.IO )
	                    M11Debug.log(M11Debug.kSeverityIO, theSocket, "Attempting SmartSecure connection.");
				
					// fetch the server's certificate and install it
					// before the real handshake.
				    X509Certificate serverPublicCert = getPublicCert();

				    // Installed before the handshake below, which checks the server against
				    // theTrustManager.
				    theFactory.installCertificate(serverPublicCert);
				                                                          
                    // Registered before startHandshake so the byte is sent for this handshake.
                    theSocket.addHandshakeCompletedListener(this); 

				    // A second handshake on the restored suites. getPublicCert's handshake offered
				    // only the anonymous one.
				    theSocket.startHandshake();
				                          
				    theWrappedSocket = new SmartSecureSocket(theSocket);
				                          
				                          
				    // wait until the other side has actually sent something,
				    // so we know its end of the connection is established.
				    theWrappedSocket.setSecure(true);
				    // Consumes the server's single byte before any challenge bytes are read.
				    waitForHandshakeComplete();
				        
				    // This must follow waitForHandshakeComplete, or that byte would be taken as
				    // the start of the magic sequence.
				    if (theFactory.waitForChallenge()) {
				        respondToChallenge();
				    }
				                          
				    if ( M11Debug.IO )
				        M11Debug.log(M11Debug.kSeverityIO, theWrappedSocket,"SmartSecure connection established.");
				                              
				} catch ( IOException ioe ) {
  			        // Without a compatibility key, every failure propagates.
  			        if ( !theAttemptBackwardsCompatibleFlag ) {
					    if ( M11Debug.IO ){                                                  
						    M11Debug.log(M11Debug.kSeverityIO, theSocket,"Backwards-compatible connections disabled.");
	       			        M11Debug.log(M11Debug.kSeverityIO, ioe);
						}
						throw ioe;
	                }
	                                          
				    if ( M11Debug.IO )                              
				        M11Debug.log(M11Debug.kSeverityIO, theSocket,"SmartSecure attempt failed.  Trying compatible connection.");
				                                      					
				    // The old socket is closed and a new one made. The new one gets no certificate
				    // check, no challenge answer and no handshake listener.
				    theSocket = theFactory.reopen(theSocket);
				    theSocket.startHandshake();
				                          
				    theWrappedSocket = new SmartSecureSocket(theSocket);

				    if( M11Debug.IO )
				        M11Debug.log(M11Debug.kSeverityIO, theWrappedSocket, "Backwards-compatible connection established.");
				}
			    return theWrappedSocket;
			}
	        finally
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.exit( this );
	        }
            }
        	
        	/**
        	 * this assumes that the magic sequence has never passed through unread();
        	 * If it has you'll get a <i>#$%^&!</i> fit.
        	 * @throws IOException
        	 */
        	public void respondToChallenge() throws IOException{
	        try
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.enter(this);

            	
            	PushbackInputStream pis = (PushbackInputStream)theWrappedSocket.getInputStream();
            	// read in the magic sequence.  We can afford to wait at this point.
            	// its part of the protocol.
            	try
            	{
                	// Reads up to 8 bytes under a 5000 ms timeout. Fewer arrive when the stream
                	// ends.
                	byte magic[] = new byte[kChallengeMagicSequence.length];
                	int oldVal = theWrappedSocket.getSoTimeout();
                	theWrappedSocket.setSoTimeout(kMaxChallengeWait);
                	int got = 0;
                	try {
                	    while (got < magic.length) {
                	        int n = pis.read(magic, got, magic.length - got);
                	        if (n < 0)
                	            break;
                	        got += n;
                	    }
                	} finally {
                	    // The old timeout is restored even when the read times out.
                	    theWrappedSocket.setSoTimeout(oldVal);
                	}
            		// A short or different sequence takes the else branch, which pushes back only
            		// the bytes actually read.
            		if (Arrays.equals(magic,kChallengeMagicSequence)) {
        	            if( M11Debug.IO )
        	                M11Debug.log(M11Debug.kSeverityIO, theWrappedSocket, "Received SmartSecure security Challenge, responding.");
            			//yip go for the challenge response.
            			
            			byte randomStuff[] = new byte[16];
            			// The 16 random bytes follow the magic sequence directly.
            			new DataInputStream(pis).readFully(randomStuff);
            			
            			MD5 md5 = new MD5();
            			// Same order as the server's digest: the random bytes, then the security
            			// string.
            			md5.Update(randomStuff);
            			md5.Update(theFactory.getSS());
            			byte theChecksum[] = md5.Final();
            			
            			OutputStream os = theWrappedSocket.getOutputStream();
            			os.write(theChecksum);
            			os.flush();
            		} else {
            	        if( M11Debug.IO )
            	            M11Debug.log(M11Debug.kSeverityIO, theWrappedSocket, "Did not receive SmartSecure challenge magic sequence");
            			// push it back
            	        
            	        for(int i=0;i< magic.length;i++){
            	            System.out.print(magic[i]);
            	        }
        	            
            			// Only got bytes go back, so the caller reads them as normal data. unread
            			// throws IOException if the pushback buffer is smaller than got.
            			pis.unread(magic, 0, got);
            		}
            	} catch(InterruptedIOException iioe) {
	                // After a timeout the connection goes on without a challenge answer.
	                if ( M11Debug.IO )
	                    M11Debug.log(M11Debug.kSeverityIO, theWrappedSocket, "Did not receive SmartSecure challenge magic sequence");
            	}
        	}
	        finally
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.exit( this );
	        }
            }
        	/**
        	 * Retrieves the server's public certificate over the unauthenticated
        	 * cipher suite and verifies its checksum against the security string
        	 * before returning it.
        	 * 
        	 * @return the authenticated server certificate
        	 * @throws IOException if the certificate cannot be read or authenticated
        	 */

        	public X509Certificate getPublicCert() throws IOException {
	            X509Certificate cert;
	        try
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.enter(this);

	            // handshake with only the unauthenticated cipher enabled so the
	            // certificate can be fetched, then restore the cipher suites.
	            String cs[] = theSocket.getEnabledCipherSuites();
	            // Only the anonymous suite is offered, so this first handshake needs no server
	            // certificate.
	            theSocket.setEnabledCipherSuites(new String[] {kUnauthenticatedCipher});
	            theSocket.startHandshake();
	            
	            // Restored so the later startHandshake can choose an authenticated suite.
	            theSocket.setEnabledCipherSuites(cs);    
	
	            DataInputStream dis = new DataInputStream(theSocket.getInputStream());
	            
	            // Layout matches sendCertAndRenegotiate: a 4-byte big-endian length, the
	            // certificate, then a 16-byte checksum.
	            int certSize = dis.readInt();
	            if (certSize < 0)
	                throw new SSLException("Server certificate could not be authenticated");
	            ByteArrayOutputStream certBuffer = new ByteArrayOutputStream();
	            // Reads in chunks of at most 4096 bytes, so a large claimed length is not
	            // allocated up front. For example, a length of 1500 gives a 1500-byte chunk.
	            byte chunk[] = new byte[Math.min(certSize, 4096)];
	            int remaining = certSize;
	            while (remaining > 0) {
	                int n = dis.read(chunk, 0, Math.min(remaining, chunk.length));
	                // EOFException when the stream ends before certSize bytes have arrived.
	                if (n < 0)
	                    throw new EOFException();
	                certBuffer.write(chunk, 0, n);
	                remaining -= n;
	            }
	            byte certNugget[] = certBuffer.toByteArray();
	             
	            byte expectedChecksum[] = new byte[16];
	            
	            dis.readFully(expectedChecksum);
	            
	            // compute checksum and see if it matches.
	            MD5 checksummer = new MD5();
	            checksummer.Update(certNugget);
	            checksummer.Update(theFactory.getSS());
	            byte checksummerOut[] = checksummer.Final();
	            
	            // Checked before parsing, so a certificate that fails the checksum is never parsed
	            // or installed.
	            if (!Arrays.equals(checksummerOut,expectedChecksum)) {
	                
	                if ( M11Debug.IO )
	                    M11Debug.log(M11Debug.kSeverityIO, "Server cannot be authenticated.");
	                
	                throw new SSLException("Server certificate could not be authenticated");
	                
	            }
	            
	            try {
	     
	                cert = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(new ByteArrayInputStream(certNugget));
	                
	            } catch (CertificateException e) {
	                
	                if ( M11Debug.IO ) {
	                    M11Debug.log(M11Debug.kSeverityIO, e );        
	                    M11Debug.log(M11Debug.kSeverityIO, "Server certificate is invalid.");
	                }
	                
	                throw new SSLException("Server certificate is invalid");
	                
	            }
	            
	        }
	        finally
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.exit( this );
	        }

	            return cert;
        	}
		}
		
		// initialize statics
		static {
		    // Runs once at class load and changes JVM-wide security settings for every TLS user in
		    // the process. The pattern removes "anon" only where a comma follows it.
		    Security.addProvider(Security.getProvider("SunJSSE"));
		    // the JDK disables the anonymous suites that a smart connection starts on: allow them again
		    Security.setProperty("jdk.tls.disabledAlgorithms", Security.getProperty("jdk.tls.disabledAlgorithms").replaceAll("\\banon,\\s*", ""));
		}
		              
		
		/**                
		* Private Utility Methods
		* =======================
		*/              
		private SSLSocket reopen(Socket aConn) throws IOException {
	        try
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.enter(this);

		        // Closed first. Its addresses and ports are still read from the closed socket
		        // below.
		        aConn.close();
		                         
		        SSLSocket ss = null;	                         
			                                      
		        while ( ss ==null ) {
		            try {
		                // The first try reuses the old local port. On BindException it waits 50 ms
		                // and asks for port 0, any free port.
		                ss = (SSLSocket)theUnderlyingSSLFactory.
		                	createSocket(aConn.getInetAddress(), aConn.getPort()
		                			, aConn.getLocalAddress(), aConn.getLocalPort());
		            } catch( BindException e ) { 
		                // the local port is still held: let the system choose another.
		                    
		                    try { Thread.sleep(50); } catch ( InterruptedException ignore) {}
		                    ss = (SSLSocket)theUnderlyingSSLFactory.
		                    	createSocket(aConn.getInetAddress(), aConn.getPort()
		                    			, aConn.getLocalAddress(), 0);
		                    
		            }                                         
		        }
		                                 
				return ss;
			}
	        finally
	        {
	            if ( M11Debug.Invocations )
	                M11Debug.exit( this );
	        }
	}
	
	private void construct(String aSS, String aKey, boolean aWaitForChallenge) throws SSLException
	{
        try
        {
            if ( M11Debug.Invocations )
                M11Debug.enter(this);

		theSS = aSS;
		theWaitForChallenge = aWaitForChallenge;
		
		// Any non-null key, even an empty one, turns on the fallback.
		if (aKey != null) {
		    theAttemptBackwardsCompatibleFlag = true; 
       	}
		
		try {			               
			theTrustManager = new SmartSecureTrustManager(aKey); 
			SSLContext aContext = SSLContext.getInstance("TLS");
			
			// Null key managers and SecureRandom mean the defaults; only trust is customized.
			aContext.init(null, new TrustManager[] {theTrustManager}, null);
			
			theUnderlyingSSLFactory = aContext.getSocketFactory();
			
		}
		catch(Exception e) {
		    if ( M11Debug.Critical ) {    
		        M11Debug.log(e);
		        M11Debug.log("Unable to create SmartSecureSocketFactory");
		    }		    
		    // Any setup failure surfaces as SSLException, and its cause is only logged.
		    throw new SSLException ("Unable to create SmartSecureSocketFactory");
		}
		
	}
	finally {
	    if ( M11Debug.Invocations )
	        M11Debug.exit( this );
	}
}
	
	private String getSS() {
        try
        {
            if ( M11Debug.Invocations )
                M11Debug.enter(this);

	        return theSS;
	    }              
	    finally
	    {
	        if ( M11Debug.Invocations )
	            M11Debug.exit( this );
	    }                
	}              
								
	boolean waitForChallenge() {
        try
        {
            if ( M11Debug.Invocations )
                M11Debug.enter(this);

			return theWaitForChallenge;
		}
		finally
		{
		    if ( M11Debug.Invocations )
		        M11Debug.exit( this );
		}
	}
		              
		              
	void installCertificate(X509Certificate aCertificate) throws SSLException {
        try
        {
            if ( M11Debug.Invocations )
                M11Debug.enter(this);

			// One trust manager is shared by every socket from this factory.
			theTrustManager.installCertificate(aCertificate);
		}
		finally
		{
		    if ( M11Debug.Invocations )
		        M11Debug.exit( this );
		}
	}
}
