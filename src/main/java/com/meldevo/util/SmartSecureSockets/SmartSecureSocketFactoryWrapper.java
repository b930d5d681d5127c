package com.meldevo.util.SmartSecureSockets;

import com.meldevo.m11.debug.M11Debug;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Smart Secure socket factory that guards socket creation with the shared
 * CreateSocketSemaphore.
 */

public class SmartSecureSocketFactoryWrapper extends SmartSecureSocketFactory {

    /**
     * Both constructors fill this from CreateSocketSemaphore.Instance(), so every wrapper works
     * against whatever object that method returns.
     */
    private CreateSocketSemaphore theCreateSocketSemaphore;
    

    public SmartSecureSocketFactoryWrapper( String aSS, boolean waitForChallenge )
    throws SSLException {
    super(aSS, waitForChallenge);
    theCreateSocketSemaphore = CreateSocketSemaphore.Instance();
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
    public SmartSecureSocketFactoryWrapper( String aSS, boolean aWaitingForChallenge, String aCompatibilityKey ) 
    throws SSLException 
    {
    super(aSS, aWaitingForChallenge, aCompatibilityKey);
    theCreateSocketSemaphore = CreateSocketSemaphore.Instance();   
    }      


        
    
    /**                
     * Creates a Smart Secure socket connected to the named host at the
     * given port once the semaphore allows it.
     * @param     host      server host
     * @param     port      the port
     * @exception IOException
     */
    public Socket createSocket(String host, int port)
    throws IOException, UnknownHostException
    {
        try
        {
            // Entry is traced before the wait, so any time spent spinning on slot 1 falls between
            // the enter and exit traces.
            if ( M11Debug.Invocations )
                M11Debug.enter(this);

            // spin until slot 1 is no longer locked
            while ( theCreateSocketSemaphore.IsLocked(1) )
                ;
            // Taken only once slot 1 reads unlocked, so slot 0 is held just for the parent call
            // below.
            theCreateSocketSemaphore.Lock(0);
            
            return super.createSocket(host, port);
        }
        finally
        {
            // Runs whether the parent call returns or throws, so slot 0 is given back on every
            // exit path, after the socket has been built.
            theCreateSocketSemaphore.Release(0);
        
            // Exit is traced after the release and also when socket creation throws.
            if ( M11Debug.Invocations )
                M11Debug.exit( this );
        }                
    } 
    
    /**                
     * Creates a Smart Secure socket connected to the named host at the
     * given port, bound to the given local address and port, once the
     * semaphore allows it.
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

            // spin until slot 1 is no longer locked
            while ( theCreateSocketSemaphore.IsLocked(1) )
                ;
            // Same wait-then-lock order as in createSocket(String, int); keep all four overloads
            // in step.
            theCreateSocketSemaphore.Lock(0);
            
            return super.createSocket(host, port, localAddr, localPort);
        }
        finally
        {
            // Same release as in createSocket(String, int); keep all four overloads in step.
            theCreateSocketSemaphore.Release(0);

            if ( M11Debug.Invocations )
                M11Debug.exit( this );
        }                
    } 
    
    /**                
     * Creates a Smart Secure socket connected to the given address at the
     * given port once the semaphore allows it.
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

            // spin until slot 1 is no longer locked
            while ( theCreateSocketSemaphore.IsLocked(1) )
                ;
            // Same wait-then-lock order as in createSocket(String, int); keep all four overloads
            // in step.
            theCreateSocketSemaphore.Lock(0);
            
            return super.createSocket(host, port);
        }
        finally
        {
            // Same release as in createSocket(String, int); keep all four overloads in step.
            theCreateSocketSemaphore.Release(0);

            if ( M11Debug.Invocations )
                M11Debug.exit( this );
        }                
    } 
    
    /**                
     * Creates a Smart Secure socket connected to the given address at the
     * given port, bound to the given local address and port, once the
     * semaphore allows it.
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

            // spin until slot 1 is no longer locked
            while ( theCreateSocketSemaphore.IsLocked(1) )
                ;
            // Same wait-then-lock order as in createSocket(String, int); keep all four overloads
            // in step.
            theCreateSocketSemaphore.Lock(0);
            
            return super.createSocket(host, port, localAddr, localPort);
        }
        finally
        {
            // Same release as in createSocket(String, int); keep all four overloads in step.
            theCreateSocketSemaphore.Release(0);

            if ( M11Debug.Invocations )
                M11Debug.exit( this );
        }                
    }

    
}
