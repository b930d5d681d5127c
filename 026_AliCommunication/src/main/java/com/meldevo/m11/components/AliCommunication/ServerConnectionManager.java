/*
 * Runs a secure listener on one port and keeps at most one accepted connection as the current
 * PicardConnection; accepted connections are started on their own threads. run reads the first
 * user name and that user's password from the data source, builds a SmartSecureServerSocketFactory
 * with them and loops on accept until stop sets the exit flag. The current connection is shared by
 * run, stop, update, notifyConnectionError and get. update passes consumed events to the current
 * connection and refreshes credentials when the password changes. As a data source it answers one
 * object id, the host name of the current connection, so setDataSource must be called before run.
 */
package com.meldevo.m11.components.AliCommunication;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.internalEvents.application.PasswordChanged;
import com.meldevo.m11.ds.events.internalEvents.shutdownerlets.Group;
import com.meldevo.m11.ds.services.AgentCommunication.ServerTheAgentIsManagedBy;
import com.meldevo.m11.ds.services.Security.http.IUserDataPacket;
import com.meldevo.m11.ds.services.Security.http.UserData;
import com.meldevo.m11.ds.services.Security.http.UserList;
import com.meldevo.m11.ds.services.picard.ProductVersion;
import com.meldevo.m11.util.MD5;
import com.meldevo.util.SmartSecureSockets.SmartSecureServerSocket;
import com.meldevo.util.SmartSecureSockets.SmartSecureServerSocketFactory;
import com.meldevo.util.connection.IConnection;
import com.meldevo.util.connection.IConnectionErrorNotification;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public class ServerConnectionManager
	implements Runnable, IEventConsumer, IDataConsumer, IConnectionErrorNotification, IDataSource

{
    /**
     * Source for user list, user data and product version lookups; it is also handed to every
     * PicardConnection created in run.
     */
    private IDataSource theDataSource;
    private IEventProducer theEventProducer;
    private int thePort;
    /**
     * Created in run; update later pushes a changed password into it with setSS.
     */
    private SmartSecureServerSocketFactory theSecureServerSocketFactory;
    private static final int kDefaultPort = 6192;
    private static final String kKF = "commkey";
    private static final String kSKA = "securekey";

    private static final String kConnectionThreadName = "ServerConnectionManager: Connection Thread";
    /**
     * Set by stop and read by the accept loop in run, which runs on its own thread.
     */
    private volatile boolean theExitFlag;
    /**
     * Published only once createServerSocket succeeds, so stop can close it from another thread.
     */
    private volatile SmartSecureServerSocket theServerSocket = null;
    /**
     * Cached credentials, filled in run and refreshed by update on a password change; each new
     * connection is given them.
     */
    private String theUsername;
    private String thePassword;
    /**
     * The one connection that receives events and whose host name get reports; null while none is
     * held.
     */
    private PicardConnection theConnection = null;

	/**
	 * The first argument is not read; only the port is kept for run to bind.
	 */
	public ServerConnectionManager (int unused, int thePort)  throws ComponentFailureException
	{
		try {
			if (M11Debug.Invocations) M11Debug.enter(this);
			this.thePort = thePort;
		} finally {
			if (M11Debug.Invocations) M11Debug.exit(this);
		}
	}

    /**
     * Synchronized and nulls the field after closing, so stop and the finally block of run can
     * both call it and only the first closes the socket.
     */
    private synchronized void closeServerSocket()
    {
        if (theServerSocket != null) {
            try {
                theServerSocket.close();
            }
            catch (IOException e) {
                if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, e);
            }
            theServerSocket = null;
        }
    }

    /**
     * The flag is set before the socket is closed, so when a pending accept fails the loop sees
     * the flag and exits instead of retrying. The current connection is then stopped and cleared.
     */
    public void stop()
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        theExitFlag = true;
        closeServerSocket();
        if (theConnection != null) {
            try {
                theConnection.stop();
            }
            catch (IOException e1) {
                if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, e1);
            }
            theConnection = null;
        }

        if (M11Debug.Invocations) M11Debug.exit(this);
    }

	public void run()
	{
		//Listen to theServerSocket and wait for accept
		if (M11Debug.Invocations) M11Debug.enter(this);
		if (M11Debug.Critical) M11Debug.logThreadStart(this, "Ali Communications Listener Thread");
        // The literal is hashed with MD5 and the hex digest becomes the third key argument of the
        // factory below.
        String s = "REPLACE_WITH_SECRET_SEED";
        MD5 md5 = new MD5();
        md5.Update(s);
        String kKSA = md5.asHex();

        try {
            // Credentials are read at thread start, so the data source must already be set; the
            // user name is the first entry in the user list and the password is looked up for that
            // name.
            theUsername = getUsername();
            thePassword = getPassword(theUsername);
            // The factory is keyed by the current user's password; update replaces it through
            // setSS if the password changes later.
            theSecureServerSocketFactory = new SmartSecureServerSocketFactory(thePassword,
                                                                              kKF,
                                                                              kKSA,
                                                                              kSKA,
                                                                              null,
                                                                              true);

            if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, "Created SmartSecureServerSocketFactory");
            SmartSecureServerSocket serverSocket = null;
            //	Create the ServerSocket theSecureServerSocketFactory.createServerSocket)
            try {
                serverSocket = theSecureServerSocketFactory.createServerSocket(thePort);
                theServerSocket = serverSocket;
                if (M11Debug.Development)
                        M11Debug.log(M11Debug.kSeverityDevelopment, "Created ServerSocket");
            }
            catch (IOException e) {
                if (M11Debug.Critical) M11Debug.log(e);
            }
            Socket clientSocket = null;
            // Each accept failure is logged and the loop retries, so only the exit flag ends it.
            while (theExitFlag != true) {
                //block until connection
                try {
                    clientSocket = serverSocket.accept();
                }
                catch (IOException e) {
                    if (M11Debug.Critical) {
                        M11Debug.log(M11Debug.kSeverityDevelopment,
                                     "did not accept Server connection attempt");
                        M11Debug.log(e);
                    }
                    continue;
                }
                if (M11Debug.IO) {
                    M11Debug.log(M11Debug.kSeverityIO, clientSocket, "Accepted connection attempt");
                }
                // Read again for every accepted client, so a changed product version reaches new
                // connections.
                String agentVersion = getAgentVersion();
                // A connection already exists: the new client still gets a PicardConnection built
                // with the current host name as an extra argument and runs on its own thread, but
                // it is never stored in theConnection, so it receives no events and does not
                // change what get reports.
                if (theConnection != null) {
                    String aliString = theConnection.getHostName();
                    try {
                        if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,
                                                      "Rejecting connection attempt (already connected to "
                                                              + aliString + " )");

                        PicardConnection connection = new PicardConnection(this, clientSocket,
                                theDataSource, theUsername, thePassword, agentVersion, aliString);

                        Thread theConThread = new Thread(connection, kConnectionThreadName);
                        theConThread.start();
                    }
                    catch (IOException e) {
                        if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, e);
                    }
                }
                else {
                    // No connection yet: this client becomes the current connection before its
                    // thread starts, so update and get see it at once.
                    try {
                        theConnection = new PicardConnection(this, clientSocket,
                                                             theDataSource, theUsername, thePassword,
                                                             agentVersion);
                        if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, theConnection,
                                                      "Creating connection");

                        Thread theConThread = new Thread(theConnection, kConnectionThreadName);
                        theConThread.start();
                    }
                    catch (IOException e) {
                        // If the constructor throws, the raw socket is closed here and the field
                        // reset, leaving the slot free for the next client.
                        try {
                            clientSocket.close();
                        }
                        catch (Exception oops) {
                            if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, oops);
                        }
                        this.theConnection = null;
                        if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, e);
                    }
                }
            }
        }
        catch (Exception e1) {
            if (M11Debug.Critical) M11Debug.log(e1);
            if (M11Debug.Critical) M11Debug.log(
                    "Unable to initialize SmartSecure communications library");
        }
        finally {
            closeServerSocket();
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Stops whichever connection reported the error, but clears the field only if that connection
     * is the current one. An error on a client accepted while another was current therefore leaves
     * the current connection in place.
     */
    public void notifyConnectionError(IConnection theConnection)
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        if (M11Debug.Development)
                M11Debug.log(M11Debug.kSeverityDevelopment, theConnection,
                             "Connection Error.  Closing connection.");
        try {theConnection.stop();}
        catch (IOException e1) {if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, e1);}
        if (this.theConnection == theConnection) this.theConnection = null;
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

	/**
	 * Stores the producer and registers this object with it, so update starts receiving the events
	 * listed by getConsumedEvents.
	 */
	public void registerEventProducer ( IEventProducer theEventProducer ) throws RegistrationException
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        this.theEventProducer = theEventProducer;
        this.theEventProducer.registerEventConsumer(this);
        if (M11Debug.Invocations) M11Debug.exit(this);
    }


	/**
	 * The argument is not consulted; the stored producer is unregistered, and a
	 * RegistrationException is thrown if none was ever registered.
	 */
	public void unRegisterEventProducer(IEventProducer eventProducer) throws RegistrationException
	{
        if (M11Debug.Invocations) M11Debug.enter(this);
        if (theEventProducer != null) {
            theEventProducer.unRegisterEventConsumer(this);
        }
        else {
            throw new RegistrationException("Event Producer not found");
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

	/**
	 * A PasswordChanged event re-reads the user name and password, pushes the password into the
	 * server socket factory and updates the current connection; this relies on run having created
	 * the factory first. Any other event is forwarded to the current connection, or dropped if
	 * there is none.
	 */
	public void update(Event anEvent)
	{
		if (M11Debug.Invocations) M11Debug.enter(this);
        if (M11Debug.M11) M11Debug.logUpdate(this, anEvent);
        if (anEvent.getObjectId().equals(com.meldevo.m11.ds.events.internalEvents.application.PasswordChanged.kOid)) {
            theUsername = getUsername();
            thePassword = getPassword(theUsername);
            theSecureServerSocketFactory.setSS(thePassword);
            if (theConnection != null) {
                theConnection.setUsername(theUsername);
                theConnection.setPassword(thePassword);
            }
        }
        else if (theConnection != null) {
            theConnection.notifyEvent(anEvent);
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Five groups are returned: shutdown internal events, password changes, and the power source,
     * environment and shutdown flex event groups; a new Vector is built on every call.
     */
    public Enumeration getConsumedEvents()
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        Vector consumedEventOidsVector = new Vector();
        consumedEventOidsVector.add(Group.kOid);
        consumedEventOidsVector.add(PasswordChanged.kOid);
        consumedEventOidsVector.add(com.meldevo.m11.ds.events.flexEvents.powerSource.Group.kOid);
        consumedEventOidsVector.add(com.meldevo.m11.ds.events.flexEvents.environment.Group.kOid);
        consumedEventOidsVector.add(com.meldevo.m11.ds.events.flexEvents.shutdown.Group.kOid);
        if (M11Debug.Invocations) M11Debug.exit(this);
        return consumedEventOidsVector.elements();
    }

	public void setDataSource(IDataSource theDataSource)
	{
        if (M11Debug.Invocations) M11Debug.enter(this);
        this.theDataSource = theDataSource;
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Returns the first name from the user list enumeration, or null if the list is empty or any
     * lookup or cast fails.
     */
    private String getUsername()
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        String username = null;
        GetResult getResult = null;
        try {
            getResult = theDataSource.get(UserList.kOid);
            Enumeration usernames = (Enumeration)getResult.getValue();
            if(usernames.hasMoreElements()) {
                username = (String)usernames.nextElement();
            }
        }
        catch (Exception e) {
            if (M11Debug.Critical) {
                M11Debug.log(e);
                M11Debug.log("Error getting username");
            }
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
		return username;
    }
    /**
     * Returns the product version string, or null if the lookup or cast fails.
     */
    private String getAgentVersion()
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
		String agentVersion = null;
        GetResult getResult = null;
        try {
            getResult = theDataSource.get(ProductVersion.kOid);
            agentVersion = (String)getResult.getValue();
        }
        catch (Exception e) {
            if (M11Debug.Critical) {
                M11Debug.log(e);
                M11Debug.log("Error getting agent version");
            }
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
		return agentVersion;
    }

    /**
     * Looks up the user data packet keyed by the user name; a null name or any failure leaves the
     * result null.
     */
    private String getPassword(String username)
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        String password = null;
        try {
            IUserDataPacket dataPacket = (IUserDataPacket)theDataSource.get(UserData.kOid,
                                                                           username).getValue();
            password = dataPacket.getPassword();
        }
        catch (Exception e) {
            if (M11Debug.Critical) {
                M11Debug.log(e);
                M11Debug.log("Error getting password");
            }
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
		return password;
	}

    /**
     * get method
     * @param withId ObjectId
     * @return GetResult
     */
    public GetResult get(ObjectId withId) throws InvalidObjectIdException, CommunicationException
    {
        // Only the managing-server id is answered: its value is the host name of the current
        // connection, or null when none is held. Any other id throws InvalidObjectIdException.
        GetResult result = new GetResult();

        if (withId.equals(ServerTheAgentIsManagedBy.kOid)) {
            if (theConnection != null) {
                result.setValue(theConnection.getHostName());
            }
            else {
                result.setValue(null);
            }
        }
        else {
            throw new InvalidObjectIdException();
        }
        return result;
    }

    /**
     * get method
     * @param withId ObjectId
     * @param timeout int
     * @return GetResult
     * @throws InvalidObjectIdException
     */
    public GetResult get(ObjectId withId, int timeout) throws InvalidObjectIdException
    {
        // The timeout is not used; the call gives the same result as get(withId), with any
        // exception reported as InvalidObjectIdException.
        GetResult result = new GetResult();
        try {
            result = get(withId);
        }
        catch (Exception e) {
            throw new InvalidObjectIdException();
        }
        return result;
    }

    /**
     * get method
     * @param withId ObjectId
     * @param index Object
     * @return GetResult
     * @throws InvalidObjectIdException
     */
    public GetResult get(ObjectId withId, Object index) throws InvalidObjectIdException
    {
        // The index is not used; the result matches get(withId), and every failure becomes an
        // InvalidObjectIdException.
        GetResult result = new GetResult();
        try {
            result = get(withId);
        }
        catch (Exception e) {
            throw new InvalidObjectIdException();
        }
        return result;
    }

    /**
     * set method
     * @param withId ObjectId
     * @param newValue Object
     * @return SetResult
     * @throws InvalidObjectIdException
     * @throws InvalidValueException
     */
    public SetResult set(ObjectId withId, Object newValue) throws InvalidValueException,
            InvalidObjectIdException, CommunicationException
    {
        //no settable oids...
        return null;
    }

    /**
     * getSupportedOids method
     * @return Enumeration of ObjectIds
     */
    public Enumeration getSupportedOids()
    {
        // Lists the single id that get accepts; set has no matching ids.
        Vector oids = new Vector();
        oids.addElement(ServerTheAgentIsManagedBy.kOid);
        return oids.elements();
    }

}
