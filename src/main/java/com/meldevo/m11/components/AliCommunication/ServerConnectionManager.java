/*
 * Runs a TLS listener that accepts clients one at a time and gives each accepted socket to a
 * PicardConnection running on its own thread. It keeps at most one active session in
 * theConnection; any client that arrives while a session exists gets a PicardConnection that is
 * also told the active session's host name. For each accepted client, the user name, password and
 * agent version are read fresh from the data source. Events from the registered producer are
 * passed only to the active session. setDataSource should be called before run; stop, called from
 * another thread, ends the accept loop.
 */
package com.meldevo.m11.components.AliCommunication;

import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.ds.services.Security.http.IUserDataPacket;
import com.meldevo.m11.ds.services.Security.http.UserData;
import com.meldevo.m11.ds.services.Security.http.UserList;
import com.meldevo.m11.ds.services.picard.ProductVersion;
import com.meldevo.m11.util.MD5;
import com.meldevo.util.AliDebug.AliDebug;
import com.meldevo.util.connection.IConnection;
import com.meldevo.util.connection.IConnectionErrorNotification;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLServerSocketFactory;

public class ServerConnectionManager implements Runnable, IEventConsumer, IDataConsumer, IConnectionErrorNotification {
    private IDataSource theDataSource;
    private IEventProducer theEventProducer;
    private int thePort;
    /**
     * Built once in the constructor from the keystore; run uses it to create the listening socket.
     */
    private SSLServerSocketFactory theSecureServerSocketFactory;
    private static final int kDefaultPort = 6192;
    /**
     * Written by stop on another thread and read by the accept loop, so it is volatile to make the
     * write visible.
     */
    private volatile boolean theExitFlag;
    /**
     * Shared by run and stop so that stop can close the socket that run is blocked on; it is null
     * before run creates it and after it is closed.
     */
    private volatile ServerSocket theServerSocket = null;
    /**
     * The single active session; null means the next accepted client becomes the session.
     */
    private PicardConnection theConnection  = null;


    /**
     * The first argument is not used and only port is stored. Any failure while loading the keys
     * turns into a ComponentFailureException, so no instance exists without a working socket
     * factory.
     */
    public ServerConnectionManager(int ignored, int port) throws ComponentFailureException{
        if(AliDebug.Invocations){
            AliDebug.enter(this);
        }

        try{
            //create an SSLContext using keys from keyStore.
            Security.addProvider(Security.getProvider("SunJSSE"));
            SSLContext sslContext = SSLContext.getInstance("TLS");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            KeyStore ks = KeyStore.getInstance("JKS");
            // The keystore password is the hex MD5 digest of a fixed seed string; the same value
            // opens the keystore and unlocks its keys.
            String seed = "KEYSTORE_PASSWORD_SEED";
            MD5 md5 = new MD5();
            md5.Update(seed);
            String password = md5.asHex();
            // The file name is relative, so the keystore is looked up in the process working
            // directory.
            ks.load(new FileInputStream("commkey"), password.toCharArray());
            kmf.init(ks, password.toCharArray());
            // Only key managers are supplied: the server presents the key from the keystore, while
            // the trust managers and random source are the defaults.
            sslContext.init(kmf.getKeyManagers(),null,null);
            theSecureServerSocketFactory = sslContext.getServerSocketFactory();
        } catch (Exception e) {
            if(AliDebug.Critical){
                AliDebug.log(e);
                AliDebug.log("Unable to initialize secure communications keys");
            }
            // Every setup failure produces this same message; the underlying exception appears
            // only in the Critical log.
            throw new ComponentFailureException("Unable to initialize secure communications keys");
        }

        thePort = port;
        if(AliDebug.Invocations){
            AliDebug.exit(this);
        }
    }

    /**
     * This is called from another thread than run(). It stops the active session, sets the flag
     * that ends the accept loop and closes the server socket, which wakes the thread from accept().
     */
    public void stop(){
        if(AliDebug.Invocations){
            AliDebug.enter(this);
        }
        // The flag is set before the socket is closed, so the accept() call that fails on the
        // closed socket loops back and finds the flag already true.
        theExitFlag = true;
        closeServerSocket();
        if(theConnection != null){
            // A failure to stop the session is only logged; the reference is cleared either way.
            try{
                theConnection.stop();
            } catch (IOException e) {
                if(AliDebug.IO){
                    AliDebug.log(AliDebug.kSeverityIO, e);
                }
            }
            theConnection = null;
        }

        if(AliDebug.Invocations){
            AliDebug.exit(this);
        }
    }

    /**
     * Meant to run as the listener thread body; if the server socket cannot be created, it logs
     * the error and returns, and no client is ever accepted.
     */
    public void run(){
        if(AliDebug.Invocations){
            AliDebug.enter(this);
        }

        if(AliDebug.Critical){
            AliDebug.logThreadStart(this, "Ali Communications Listener Thread");
        }

        ServerSocket serverSocket = null;
        try {
            //create the server socket
            serverSocket =  theSecureServerSocketFactory.createServerSocket(thePort);
            // Published so that stop can close it and wake a blocked accept().
            theServerSocket = serverSocket;
        } catch (IOException e) {
            if(AliDebug.Critical){
                AliDebug.log(e);
            }
            return;
        }


        Socket generalSocket = null;
        // The exit flag is checked between accepts; stop() closes the socket to end a blocked accept().
        while( theExitFlag != true){ //opening a new connection to serve each end user
            try {
                //accept a new connection
                generalSocket = serverSocket.accept();
            } catch (IOException e) {
                if(AliDebug.Critical){
                    AliDebug.log(e);
                }
                continue;
            }
            if(AliDebug.IO){
                AliDebug.log(AliDebug.kSeverityIO, generalSocket, "Accepted connection attempt");
            }
                // These are looked up before the session check, so a rejected client receives the
                // same credentials. Each value is null if its lookup fails or the data source is
                // unset.
                String username = getUsername();
                String password = getPassword(username);
                String version = getAgentVersion();

            if(theConnection != null){ //already connected: the new connection is told which host holds the session
                String host = theConnection.getHostName();
                try{
                    if(AliDebug.IO){
                        AliDebug.log(AliDebug.kSeverityIO, "Rejecting connection attempt (already connected to " + host + " )");
                    }
                    // The extra host argument marks this as a rejection connection; it runs on its
                    // own thread but is not stored, so theConnection stays unchanged.
                    PicardConnection connection = new PicardConnection( this,  generalSocket, theDataSource,  username,  password,  version, host);  //host of the existing connection
                    Thread threadEnd = new Thread(connection);
                    threadEnd.start();
                }catch (IOException e){
                    if(AliDebug.IO){
                        AliDebug.log(AliDebug.kSeverityIO, e);
                    }
                }
            } else {
                // create a new connection to handle the communications from the client

                try{
                    // This becomes the active session until notifyConnectionError or stop clears
                    // it.
                    theConnection = new PicardConnection( this,  generalSocket, theDataSource,  username,  password,  version);
                    if(AliDebug.IO){
                        AliDebug.log(AliDebug.kSeverityIO, theConnection, "Creating connection");
                    }
                    Thread threadFirst = new Thread(theConnection);
                    threadFirst.start();

                } catch (IOException e){
                    try {
                        // If construction fails, the socket is closed and the slot is reset to
                        // null, so the next client can become the session.
                        generalSocket.close();
                    } catch (Exception eSocket){
                        if(AliDebug.IO){
                            AliDebug.log(AliDebug.kSeverityIO, eSocket);
                        }
                    }
                    theConnection = null;
                    if(AliDebug.IO){
                        AliDebug.log(AliDebug.kSeverityIO, e);
                    }
                }
            }
        }
        // Reached once the flag is set; calling this again after stop is harmless because
        // closeServerSocket nulls the field.
        closeServerSocket();

        if(AliDebug.Invocations){
            AliDebug.exit(this);
        }

    }

    /**
     * Synchronized so that the null check, close and clear happen as one step when both run and
     * stop call it; a second call finds null and does nothing.
     */
    private synchronized void closeServerSocket(){
        if(theServerSocket != null){
            try{
                theServerSocket.close();
            } catch (IOException e) {
                if(AliDebug.IO){
                    AliDebug.log(AliDebug.kSeverityIO, e);
                }
            }
            theServerSocket = null;
        }
    }

    /**
     * Called by a connection that hit an error. The parameter hides the field, so the given
     * connection is always stopped, but the active slot is cleared only if that same object holds
     * it. This way, errors on rejection connections leave the active session in place.
     */
    public void notifyConnectionError(IConnection theConnection){

        if(AliDebug.Invocations){
            AliDebug.enter(this);
        }

        if(AliDebug.Development){
            AliDebug.log(AliDebug.kSeverityDevelopment, theConnection, "Connection Error.  Closing connection.");
        }

        try{
            theConnection.stop();
        } catch (IOException e){
            if (AliDebug.IO){
                AliDebug.log(AliDebug.kSeverityIO, e);
            }
        }

        if (this.theConnection == theConnection){ //allow only one connection
            this.theConnection = null;
        }
        if(AliDebug.Invocations){
            AliDebug.exit(this);
        }
    }


    public void registerEventProducer(IEventProducer theEventProducer) throws RegistrationException{
        if(AliDebug.Invocations){
            AliDebug.enter(this);
        }
        this.theEventProducer = theEventProducer;
        // Registering this object as a consumer is what makes the producer call update.
        this.theEventProducer.registerEventConsumer(this);
        if(AliDebug.Invocations){
            AliDebug.exit(this);
        }
    }


    public void unRegisterEventProducer(IEventProducer theEventProducer) throws RegistrationException{
        if(AliDebug.Invocations){
            AliDebug.enter(this);
        }

        if(this.theEventProducer != null){
            // This unregisters from the stored producer, not from the argument, and the field is
            // not cleared afterwards.
            this.theEventProducer.unRegisterEventConsumer(this);
        } else {
            throw new RegistrationException("Event Producer not found");
        }
        if(AliDebug.Invocations){
            AliDebug.exit(this);
        }
    }


    public void update(Event theEvent){
        if(AliDebug.Invocations){
            AliDebug.enter(this);
        }

        if(AliDebug.M11){
            AliDebug.logUpdate(this, theEvent);
        }
		// Events that arrive while no session is active are dropped.
		if(theConnection != null){
            theConnection.notifyEvent(theEvent);
        }

        if(AliDebug.Invocations){
            AliDebug.exit(this);
        }

    }

    /**
     * A new Vector is built on each call, holding the power source, environment and shutdown group
     * oids this consumer wants.
     */
    public Enumeration getConsumedEvents(){
        if(AliDebug.Invocations){
            AliDebug.enter(this);
        }

        Vector retData = new Vector();
        retData.add(com.meldevo.m11.ds.events.flexevents.powersource.Group.kOid);
		retData.add(com.meldevo.m11.ds.events.flexEvents.environment.Group.kOid);
        retData.add(com.meldevo.m11.ds.events.flexEvents.shutdown.Group.kOid);


        if(AliDebug.Invocations){
            AliDebug.exit(this);
        }
        return retData.elements();
    }


    public void setDataSource(IDataSource theDataSource){
        if(AliDebug.Invocations){
            AliDebug.enter(this);
        }
        this.theDataSource = theDataSource;
        if(AliDebug.Invocations){
            AliDebug.exit(this);
        }
    }

    /**
     * Returns the first entry of the user list, or null if the list is empty or the lookup throws
     * for any reason, including a missing data source or a wrong value type.
     */
    private String getUsername(){
        if(AliDebug.Invocations){
            AliDebug.enter(this);
        }

        String userId= null;
        Enumeration iter;
        try{
            iter = (Enumeration) theDataSource.get(UserList.kOid).getValue ();
            if (iter.hasMoreElements()){
                userId = (String) iter.nextElement ();
            }
        } catch (Exception e) {
            if(AliDebug.Critical){
                AliDebug.log(e);
                AliDebug.log("Error getting username");
            }
        }
        if(AliDebug.Invocations){
            AliDebug.exit(this);
        }
        return userId;
    }

    private String getAgentVersion(){
        if(AliDebug.Invocations){
            AliDebug.enter(this);
        }

        String version = null;

        try{
            version = (String) theDataSource.get(ProductVersion.kOid).getValue();
        } catch (Exception e){
            if(AliDebug.Critical){
                AliDebug.log(e);
                AliDebug.log("Error getting agent version");
            }
        }

        if(AliDebug.Invocations){
            AliDebug.exit(this);
        }
        return version;
    }

    /**
     * Looks up the user data for the given key and returns its password; a null key, a missing
     * entry or a failed cast ends in the catch and gives null.
     */
    private String getPassword(String key){
        if(AliDebug.Invocations){
            AliDebug.enter(this);
        }

        String password = null;

        try{
            IUserDataPacket userPacket = (IUserDataPacket) theDataSource.get(UserData.kOid, key).getValue();
            password = userPacket.getPassword();
        } catch (Exception e){
            if(AliDebug.Critical){
                AliDebug.log(e);
                AliDebug.log("Error getting password");
            }
        }
        if(AliDebug.Invocations){
            AliDebug.exit(this);
        }
        return password;
    }

}
