/*
 * Accepts console TCP connections in run(), wraps each in a ConsoleConnection on its own thread,
 * and keeps the open ones in theConsoleDetails under an "IP:port" key that write(),
 * findConnection() and notifyConnectionError() rebuild to find them. Each transport a console
 * sends arrives through notifyRead(). There, gets are answered from canned values and
 * update-related sets go to the PushUpdateWorker. The results travel in a CompositeRequest to the
 * RequestMonitor thread, which calls notifyRequestComplete() to fill the same transport and write
 * it back. set() with CommunicateToConsole lets other components push a transport to a console.
 * setDataSource() must be called before run().
 */
package com.meldevo.m11.components.LegacyConsoleCommunication;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.CommunicateToConsole;
import com.meldevo.m11.ds.Consolidator.ProductVersion;
import com.meldevo.m11.ds.Consolidator.Servers.Config.ManagerServerList;
import com.meldevo.m11.ds.Consolidator.Servers.NetworkCommStatus;
import com.meldevo.m11.ds.events.internalEvents.application.PasswordChanged;
import com.meldevo.m11.ds.events.smartEvents.ExtendedOvervoltage;
import com.meldevo.m11.ds.events.smartEvents.ExtendedUndervoltage;
import com.meldevo.m11.ds.events.smartEvents.FrequentOvervoltage;
import com.meldevo.m11.ds.events.smartEvents.FrequentUndervoltage;
import com.meldevo.m11.ds.powersource.battery.LastBatteryReplacementDate;
import com.meldevo.m11.ds.powersource.communication.serial.ProtocolType;
import com.meldevo.m11.ds.powersource.identification.ContactPerson;
import com.meldevo.m11.ds.powersource.identification.FirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.Location;
import com.meldevo.m11.ds.powersource.identification.ManufactureDate;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.powersource.identification.SerialNumber;
import com.meldevo.m11.ds.services.AutoUpdate.CheckNow;
import com.meldevo.m11.ds.services.AutoUpdate.IsUpdateAvailable;
import com.meldevo.m11.ds.services.AutoUpdate.LaunchUpdate;
import com.meldevo.m11.ds.services.AutoUpdate.RetrieveGUIUpdate;
import com.meldevo.m11.ds.services.EventTracker.GetAllEventStates;
import com.meldevo.m11.ds.services.Security.http.IUserDataPacket;
import com.meldevo.m11.ds.services.Security.http.UserData;
import com.meldevo.m11.ds.services.Security.http.UserList;
import com.meldevo.m11.ds.services.http.PortNumber;
import com.meldevo.m11.ds.services.picard.OSDescription;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import com.meldevo.m11.ds.services.protocol.ConsoleRequest;
import com.meldevo.util.connection.IConnection;
import com.meldevo.util.connection.IConnectionErrorNotification;
import com.meldevo.util.connection.IReadNotification;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * 
 * The <code>ConsoleCommunicationManager</code> listens for connections from
 * Consoles and spawns a <code>ConsoleConnection</code> for each one.
 * 
 * It registers with an event producer in order to receive internal events.
 * <code>PasswordChanged</code> events are handled directly by refreshing the
 * username and password of all open connections.
 * 
 * For each transport received from a Console, the requests are processed and
 * the results placed into a map keyed by the ObjectId.  The resulting map is
 * then injected into a <code>CompositeRequest</code> which is added to the 
 * <code>RequestMonitor</code> for processing.
 * 
 * Once a particular request has been fulfilled, the
 * ConsoleCommunicationManager is notified via the
 * <code>IRequestCompleteCallBack</code> interface.  The results are copied
 * into the AgentRequests of the ConsoleTransport and the transport is sent
 * back to the Console.
 * 
 */
public class ConsoleCommunicationManager implements Runnable,
													IReadNotification, 
													IConnectionErrorNotification,
													IDataConsumer,
													IDataSource,
													IEventConsumer,
                                					IRequestCompleteCallBack
{
	
	/**
	 * Fixed TCP port that run() binds the listener to; being a private static final constant, it
	 * can only be changed here.
	 */
	private static final int kDefaultPort = 2160;
    /**
     * Created in run(); stop() closes it, which makes a blocked accept() throw and so ends run()
     * through its IOException handler.
     */
    private ServerSocket theSocket;
    /**
     * Set only by stop(); run() checks it before each accept() and again right after one returns,
     * so a connection accepted during shutdown is closed instead of served.
     */
    private boolean theExitFlag;
    
    // Hashtable of Console Details.  Key = IP:Port; Value = ConsoleConnection
    private Hashtable theConsoleDetails = new Hashtable();
	/**
	 * Source of the credentials and the server version; it must be set by setDataSource() before
	 * run(), otherwise each lookup fails, is logged and yields null.
	 */
	private IDataSource theDataSource;
	/**
	 * Producer given to registerEventProducer(); unRegisterEventProducer() acts on this stored one
	 * rather than on its own argument.
	 */
	private IEventProducer theEventProducer;
	/**
	 * Consumers that postEvent() forwards each event to, in the order they were added.
	 */
	private Vector theEventConsumers = new Vector();
	/**
	 * Queue for the CompositeRequests built by notifyRead(); completed requests come back through
	 * notifyRequestComplete(). stop() stops it and drops the reference.
	 */
	private RequestMonitor theRequestMonitor;
	private Thread theRequestMonitorThread;
	/**
	 * Base for request UIDs, seeded from the current time in milliseconds and advanced once per
	 * received transport in notifyRead().
	 */
	private Long theCurrentUniqueId = new Long(new Date().getTime());
	/**
	 * Looked up in run() before the socket opens; a lookup failure is an IOException and ends
	 * run() through its handler without listening.
	 */
	private InetAddress theLocalAddress;
	/**
	 * Passed to every new ConsoleConnection; read once at the start of run() and never refreshed
	 * afterwards.
	 */
	private String theServerVersion;
	/**
	 * Worker that processSet() hands LaunchUpdate and RetrieveGUIUpdate values to; it runs on
	 * theUpdateThread from construction until stop().
	 */
	private PushUpdateWorker theUpdater;
	private Thread theUpdateThread;
	
	// The number of connections to the server, this can not exceed 5
	private static final int      kConnectionLimit = 5;
	
	// The socket read timeout applied to newly accepted console connections
	private static final int      kMaxVerificationTimeout = 10000;

	/**
	 * Handed to each new ConsoleConnection; first read in run(), then re-read by update() on
	 * PasswordChanged, which also pushes the new values into every stored connection.
	 */
	private String theUsername;

	private String thePassword;

    /**
     * Constructor for the ConsoleCommunicationManager
     * @param persistentStorage The storage device
     */
    public ConsoleCommunicationManager( IPermanentStorage persistentStorage ) 
    {
    	// Both worker threads are started here, before run() opens the listener, and each receives
    	// this object as its callback; stop() is the only shown place that ends them.
    	if(M11Debug.Invocations)
    	{
			M11Debug.enter(this);
    	}
    	
    	/* Takes care of requests from the GUI to the Agent*/
    	theRequestMonitor = new RequestMonitor(this);
    	theRequestMonitorThread = new Thread(theRequestMonitor);
    	theRequestMonitorThread.start();
    	
    	theUpdater = new PushUpdateWorker(this);
    	theUpdateThread= new Thread(theUpdater);
    	theUpdateThread.start();
    	
    	if (M11Debug.Invocations) 
    	{
    		M11Debug.exit(this);
    	}
     }
 

    /**
     * Sets up the listen loop for consoles.  The accept call will block and
     * cause this thread to do nothing until a new connection is received.
     * Once received, a new <code>ConsoleConnection</code> is spawned which
     * will then continue to listen for data coming from the connected console.
     * 
     * The ConsoleCommunicationManager limits the max number of connections by
     * monitoring the number of entries contained in theConsoleDetails.
     * If this size has reached the maximum allowed, the new connection is
     * flagged as exceeding the limit before its thread is started.
     */
    public void run() 
    {
    	if(M11Debug.Invocations)
    	{
			M11Debug.enter(this);
    	}
    	if(M11Debug.IO)
    	{
			M11Debug.logThreadStart(this, "Console Comm Mgr Listen Thread");
    	}
   	
    	// Get the server version from the data source
        theServerVersion = this.getServerVersion();

        // Retrieve the user name and password from the data source
        theUsername = this.getUsername();
        // The password lookup depends on the username read just before it. Connections accepted
        // later get these two values until a PasswordChanged event replaces them.
        thePassword = this.getPassword(theUsername);
        
        try 
        {
        	ConsoleConnection connection;
        	InetAddress theRemoteAddress;

        	// Get the local address of this machine
        	theLocalAddress = InetAddress.getLocalHost();
        	
            if (M11Debug.IO) 
            {
            	M11Debug.log(M11Debug.kSeverityIO, "Opening the Console listener socket");
            }
        	
            // Create the new server socket; catches BindException 
            // if the port is already in use.
            
            try
            {
            	// The second argument is the accept backlog, not a cap on open connections; the
            	// cap is enforced by the size check below. If creation fails, run() ends through
            	// its IOException handler.
            	theSocket = new ServerSocket(kDefaultPort, kConnectionLimit);
            }
            catch(Exception e)
            {
	            if (M11Debug.IO) 
	            {
	            	M11Debug.log(M11Debug.kSeverityIO, "Could not create the server socket: " + e.getMessage());
	            }           	
	            // Rewrapping the failure as an IOException routes it to the outer handler, so
	            // run() returns without ever entering the accept loop.
	            throw new IOException("Could not create the server socket: " + e.getMessage());
            }
            
            if (M11Debug.IO) 
            {
            	M11Debug.log(M11Debug.kSeverityIO, theSocket,
            				"Console listener socket");
            }
            
            // Start the forever listening loop
            while (!theExitFlag) 
            {
            	// Block on the socket here
                Socket socket = theSocket.accept();

                if (M11Debug.IO) 
                {
                	M11Debug.log(M11Debug.kSeverityIO, socket,
								"Accepted Console connection attempt");
                }
                
                // Set before the limit check, so refused connections get the timeout too; per the
                // standard socket API, a read blocked longer than this throws
                // SocketTimeoutException.
                socket.setSoTimeout(kMaxVerificationTimeout);
                                
                // Check if we have received a pending exit
                if (theExitFlag) 
                {
                	if (socket != null) 
                	{
                		// Server has been requested to exit
                		socket.close();
                	}
                	
                	// In any case stop the while loop
                	break;
                }
                
                // So far, so good. Prepare the console communication handler
                theRemoteAddress = socket.getInetAddress();
                // Built before the limit check because a refused console is also handed to a
                // ConsoleConnection, flagged below, instead of having its socket closed here.
                connection = new ConsoleConnection(this, this, socket, theUsername, thePassword,
                									theServerVersion);

                /* Check to make sure this Console shouldn't be rejected because
                 * the connection limit has been reached.
                 * Instantiate the connection and look for the "exceeded number  
                 * of connections" flag before trying to connect.
                 */
                                    	
                if(theConsoleDetails.size() < kConnectionLimit)
                {
	                /* A connection was accepted; record the details in the ConsoleDetailsTable */
	                if (M11Debug.IO) 
	                {
	                	M11Debug.log(M11Debug.kSeverityIO, socket, "Connecting Console");
                	}
	                
	            	// Connection limit was not exceeded so continue processing the input
	            	new Thread(connection).start();	
	                // Same IP:port form that findConnection() and notifyConnectionError() rebuild,
	                // e.g. a console connecting from port 4000 is stored as "<host address>:4000".
	                String key = theRemoteAddress.getHostAddress() + ":" + socket.getPort(); 
	                theConsoleDetails.put(key, connection);	          
                }
                else
                {
                	/* Maximum allowed Consoles already connected, so flag this new connection for a
                	 * complain in the log and start the thread for closing the socket. 
                	 */
                	connection.setMaxConnectionsExceeded(true);
                	// Reached once five entries are stored: with four stored, the next console is
                	// kept as the fifth, and the one after that is flagged. Entries drop only
                	// through notifyConnectionError() or stop().
                	if(M11Debug.IO)
                	{
                		M11Debug.log(M11Debug.kSeverityIO, socket, "Refusing Console connection attempt due to connection limit");
                	}

                	if(M11Debug.IO)
                	{
                    	M11Debug.log(M11Debug.kSeverityIO, new Integer(theConsoleDetails.size()), "Number of Consoles");
                	}
                	
                	// Refused connections are never put into theConsoleDetails, so they do not
                	// count toward the limit, findConnection() cannot address them and update()
                	// never reaches them.
                	new Thread(connection).start();
                }
             }
        } 
        catch (IOException e) 
        {
        	// Any I/O failure, including the close performed by stop(), ends the listener; worker
        	// threads and open connections keep running until stop() is called.
        	if(M11Debug.Critical)
        	{
				M11Debug.log(e);
        	}
        }
        
    	if(M11Debug.Invocations)
    	{
			M11Debug.exit(this);
    	}
        return;
     }


    /**
     * Shuts down in order: connections first, then the request monitor and the update worker, and
     * the listener socket last. All steps share one try, so an exception is logged and skips every
     * later step.
     */
    public void stop() 
    {
    	if(M11Debug.Invocations)
    	{
			M11Debug.enter(this);
    	}
        try 
        {
            //Flag the exit
            theExitFlag = true;

            /* Kill all console connections */
            if (M11Debug.IO) 
            {
            	M11Debug.log(M11Debug.kSeverityIO, "Killing all Console connections");
            }
            
            // Each connection is stopped and then removed through the iterator, so the table is
            // empty once the loop ends.
            Iterator consoles = theConsoleDetails.values().iterator();
            while(consoles.hasNext())
            {
            	((ConsoleConnection)consoles.next()).stop();
            	consoles.remove();
            }
            
            if (M11Debug.IO) 
            {
            	M11Debug.log(M11Debug.kSeverityIO,"Connections killed.");
            }
            
            // The monitor is asked to stop first and its thread interrupted afterwards; per
            // standard thread semantics, the interrupt also wakes the thread if it is sleeping or
            // waiting.
            if(theRequestMonitor != null)
			{
		    	theRequestMonitor.stop();
		    	theRequestMonitor = null;
			}
            
            if(theRequestMonitorThread != null)
			{
		    	theRequestMonitorThread.interrupt();
		    	theRequestMonitorThread = null;
			}
            
            // Here the thread is interrupted before the worker's own stop() is called, the reverse
            // of the order used for the monitor.
            if (theUpdateThread != null)
            {
            	theUpdateThread.interrupt();
            	theUpdateThread = null;
            }
            
            if (theUpdater != null)
            {
            	theUpdater.stop();
            	theUpdater = null;
            }
           
            if (M11Debug.IO) 
            {
            	M11Debug.log(M11Debug.kSeverityIO, "Closing the Console listener socket");
            }
            
            // Closing the listener makes the accept() blocked in run() throw, which ends the
            // listen thread through its IOException handler.
            theSocket.close();
        	
            if (M11Debug.IO) 
        	{
            	M11Debug.log(M11Debug.kSeverityIO, "Console Listener socket closed");
        	}
        } 
        catch (Exception e) 
        {
        	if(M11Debug.Critical)
        	{
        		M11Debug.log(e);
        	}
        }
        
    	if(M11Debug.Invocations)
    	{
    		M11Debug.exit(this);
    	}
    }

    /**
     * Write the transport to the existing connection of the console it is
     * addressed to.  If an IOException occurs, the connection is notified
     * of the exception.
     * @param transport The transport to send
     * @return true if the transport was written, false otherwise
     */
    public boolean write(ConsoleTransport transport) 
    {
    	if(M11Debug.Invocations)
    	{
    		M11Debug.enter(this);
    	}
    	boolean result = false;
    	
    	if(transport != null)
		{
		    // The lookup uses the transport's source address and port, so a reply goes back over
		    // the connection of the console that sent the request.
		    ConsoleConnection connection = this.findConnection(transport);
		    if (connection != null) 
		    {
		    	// write the ConsoleTransport
		    	try
		    	{
				    if(M11Debug.IO) 
				    {
				    	M11Debug.log(M11Debug.kSeverityIO, transport, "Writing to console");
				    }
				    connection.write(transport);
				    
				    result = true;
		    	}
		    	catch(IOException e)
		    	{
				    if(M11Debug.IO)
				    {
				    	M11Debug.log(M11Debug.kSeverityIO, e);
				    }
			    	// IO exception, remove the connection
			    	connection.notifyException(e);
		    	}
		    } 
		    else 
		    {
			    if(M11Debug.IO)
			    {
		    		M11Debug.log(M11Debug.kSeverityIO, transport, "Connection to specified console does not exist");
			    }
		    }
		}
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
    	// False when the transport is null, when no stored connection matches its address and
    	// port, or when the write throws an IOException.
    	return result;
    }	
    
    /**
     * Returns null when the transport or its source address is null, or when nothing is stored
     * under the rebuilt key; refused connections are never found.
     */
    public ConsoleConnection findConnection(ConsoleTransport transport)
    {
    	if(M11Debug.Invocations)
    	{
    		M11Debug.enter(this);
    	}
    	ConsoleConnection connection = null;
    	if(transport != null)
    	{
		    if(transport.getSourceAddress() != null) 
	    	{
		    	String key = transport.getSourceAddress().getHostAddress() + ":" + transport.getSourcePort();
				connection = (ConsoleConnection)theConsoleDetails.get(key);
	    	}
    	}
    	if(M11Debug.Invocations)
    	{
    		M11Debug.exit(this);
    	}
		return connection;
    }
    /**
     * Processes the zero or more get and/or set requests contained in a
     * ConsoleTransport and hands them to the RequestMonitor.
     * @param rawData The ConsoleTransport read from the console
     */
    public void notifyRead(Object rawData) 
    {
    	if(M11Debug.Invocations)
    	{
    		M11Debug.enter(this);
    	}
    	ConsoleTransport transport;
    	// Anything other than a ConsoleTransport is logged and dropped, so nothing reaches the
    	// RequestMonitor and the console gets no reply.
    	try { 
    			transport = (ConsoleTransport)rawData; 
    		    if (M11Debug.IO) 
			    {
    		    	M11Debug.log(M11Debug.kSeverityIO, transport, "Read from console");
			    }
    		}
    		catch (ClassCastException e)
    		{
    			if (M11Debug.IO)
    			{
    				M11Debug.log(M11Debug.kSeverityIO, e);
    			}
    			if (M11Debug.IO) 
	            {
    				M11Debug.log(M11Debug.kSeverityIO, "Recieved an invalid object from connection");
	            }
    			return;
	    	};


	    // One base per transport; each request UID appends the request's position, e.g. base 4711
	    // with three requests gives 4711:0, 4711:1 and 4711:2.
	    theCurrentUniqueId = new Long(theCurrentUniqueId.intValue() + 1);
	    
	    // Results are keyed by ObjectId. If one transport carries two requests with the same
	    // ObjectId, the later result replaces the earlier one. A null result is stored as a null
	    // value.
	    HashMap objectIdList = new HashMap(10);
		Vector list = transport.getRequestList();
		
		// Process all request list
		int j = 0;
		for (Iterator i = list.iterator(); i.hasNext(); j++) 
		{
			String id;
			Object value = null;

		    AgentRequest request = (AgentRequest)i.next();
			// associate ucid to the request
			id = theCurrentUniqueId + ":" + j;
			request.setRequestUID(id);
			
			// Only type 1 (processed as a get) and type 2 (processed as a set) are handled; any
			// other type is logged and still gets a null entry in the map.
			if(request.getRequestType() == 1) 
		    {
		    	// Handle Get requests
				value = this.processGet(request);
			}
			else if (request.getRequestType() == 2)
	    	{
		    	// Handle Set requests
	    		if(request.getObjectId().equals(RetrieveGUIUpdate.kOid)) 
	    		{
	    			if (M11Debug.Development)
	    			{
	    				M11Debug.log(M11Debug.kSeverityDevelopment, "Handling RetrieveGUIUpdate special case");
	    			}
	    			// The console's own host address and port replace the value the console sent,
	    			// so processSet() passes this console's "host:port" string to the update
	    			// worker.
	    			request.setValue(transport.getSourceAddress().getHostAddress() + ":" +
	    							 transport.getSourcePort());
	    		}
				value = this.processSet(request, transport);
	    	}
	 		else
	 		{
	 			if(M11Debug.IO)
	 			{
	 				M11Debug.log(M11Debug.kSeverityIO, request, "Recieved an invalid RequestType");
	 			}
	 		}
			objectIdList.put(request.getObjectId(), value); 
		}
		
	    CompositeRequest request = new CompositeRequest(transport, objectIdList);
	    if(request != null) 
	    {
	    	// Queued even when every result is null; the reply is only built later, when the
	    	// monitor calls notifyRequestComplete() with this request.
	    	theRequestMonitor.add(request);
	    }
	    else if(M11Debug.IO) 
	    {
	    	M11Debug.log(M11Debug.kSeverityIO, "Unable to create CompositeRequest");
	    }
    	if(M11Debug.Invocations)
    	{
    		M11Debug.exit(this);
    	}
    }

	/**
	 * Answers from fakeGetData() when isOidSupported() accepts the ObjectId. An unsupported id
	 * returns null without any error. An exception is stored on the request and also leaves the
	 * result null.
	 */
	private GetResult processGet(AgentRequest request)
    {
    	if(M11Debug.Invocations)
    	{
    		M11Debug.enter(this);
    	}
    	ObjectId objectId = request.getObjectId();
    	Object value = request.getValue();

    	GetResult getResult = null;
		try
		{
			if(this.isOidSupported(objectId))
			{
				getResult = fakeGetData(objectId, value);
			}
		}
		catch(Exception e)
		{
	    	request.setException(e);
	    	if(M11Debug.IO) 
	    	{
	    		M11Debug.log(M11Debug.kSeverityIO, request, "Exception trying to perform get");
	    	}
	    	if(M11Debug.IO)
	    	{
	    		M11Debug.log(M11Debug.kSeverityIO, e);
	    	}
		}
	    	
    	if(M11Debug.Invocations)
    	{
    		M11Debug.exit(this);
    	}
        return getResult;
    }
    
    /**
     * Acts only on sets with no destination address, and then only for LaunchUpdate,
     * RetrieveGUIUpdate and CheckNow. Every other set returns null, and that null is what goes
     * into the result map.
     */
    private SetResult processSet(AgentRequest request, ConsoleTransport transport)
    {
    	if(M11Debug.Invocations)
    	{
    		M11Debug.enter(this);
    	}
    	ObjectId objectId = request.getObjectId();
    	Object value = request.getValue();

    	SetResult setResult = null;
		try
		{
			if(request.getDestinationAddress() == null)
			{
		    	if(objectId.equals(LaunchUpdate.kOid)) 
		    	{
					setResult = new SetResult();
					// The worker receives the request value as a String together with this
					// SetResult, so the outcome reported to the console is whatever the worker
					// records in it.
					theUpdater.retrieveConsoleUpdate((String)value, setResult);
		    	} 
		    	else if(objectId.equals(RetrieveGUIUpdate.kOid)) 
		    	{
					// Same call as for LaunchUpdate; for this id notifyRead() has already replaced
					// the value with the requesting console's host:port.
					setResult = new SetResult();
					theUpdater.retrieveConsoleUpdate((String)value, setResult);
		    	} 
                else if(objectId.equals(CheckNow.kOid)) 
		    	{
					// The result is marked unsuccessful even though the console is notified of an
					// update, so processSetCompletedRequest() attaches an exception to this
					// request's reply.
					setResult = new SetResult();
					setResult.setSuccessful(false);
					findConnection(transport).notifyConsoleOfUpdate();
		    	} 
			}
		}
		catch(Exception e)
		{
	    	// A ClassCastException from a non-String value, or any other failure, is recorded on
	    	// the request; setResult keeps whatever was assigned before the failure.
	    	request.setException(e);
	    	if(M11Debug.IO) 
	    	{
	    		M11Debug.log(M11Debug.kSeverityIO, request, "Exception trying to perform set");
	    	}
	    	if(M11Debug.IO)
	    	{
	    		M11Debug.log(M11Debug.kSeverityIO, e);
	    	}
		}
	    	
    	if(M11Debug.Invocations)
    	{
    		M11Debug.exit(this);
    	}

        return setResult;
    }
    
    /**
     * Rebuilds the IP:port key used in run() and drops the entry before stopping the connection,
     * so the slot under the connection limit is freed even if stop() throws.
     */
    public void notifyConnectionError(IConnection connection) 
    {
    	if(M11Debug.Invocations)
    	{
    		M11Debug.enter(this);
    	}
        if(M11Debug.Development)
        {
        	M11Debug.log(M11Debug.kSeverityDevelopment, connection, "Closing Console Connection");
        }
    	ConsoleConnection consoleConnection = (ConsoleConnection) connection;
    	String key = consoleConnection.getRemoteAddress().getHostAddress() + ":" + consoleConnection.getRemotePort(); 
    	theConsoleDetails.remove(key);
		try
		{
			consoleConnection.stop();
		}
		catch(IOException e)
		{
		    if(M11Debug.IO)
		    {
		    	M11Debug.log(M11Debug.kSeverityIO, connection, "Exception while stopping Console Connection");
		    }
		    if(M11Debug.IO)
		    {
		    	M11Debug.log(M11Debug.kSeverityIO, e);
		    }
		}
    	if(M11Debug.Invocations)
    	{
    		M11Debug.exit(this);
    	}
    }
    
    /*!
     * Called by the RequestMonitor when a particular request is complete.
     * The results are copied into the AgentRequests of the ConsoleTransport,
     * the response type is set according to the request type and the
     * transport is written back to the console.
     */
    public void notifyRequestComplete(CompositeRequest compositeRequest)
	{
    	if(M11Debug.Invocations)
    	{
    		M11Debug.enter(this);
    	}
    	ConsoleTransport transport = null;

        // The reply reuses the received transport: its requests are filled in place and its type
        // is overwritten, so 1 becomes 4, 9 becomes 10 and 2 becomes 5.
        if(compositeRequest.getConsoleTransport().getRequestType() == 1) 
	    {
			transport = this.processGetCompletedRequest(compositeRequest);
			transport.setRequestType(4);
	
	    }
	    else if(compositeRequest.getConsoleTransport().getRequestType() == 9)
	    {
	    	transport = this.processGetCompletedRequest(compositeRequest);
	    	transport.setRequestType(10);
	    }
	    else if(compositeRequest.getConsoleTransport().getRequestType() == 2) 
	    {
			transport = this.processSetCompletedRequest(compositeRequest);
			transport.setRequestType(5);
	
	    } 
        else 
	    {
	    	// For any other type no reply is built, so transport stays null and the console
	    	// receives nothing for this transport.
	    	if(M11Debug.IO)
	    	{
	    		M11Debug.log(M11Debug.kSeverityIO, "Unsupported request type.");
	    	}
	    }
	    
        if(transport == null) 
	    {
	    	if(M11Debug.IO) 
	    	{
	    		M11Debug.log(M11Debug.kSeverityIO, "Unable to create ConsoleTransport.");
	    	}
	    } 
	    else 
	    {
	    	// write() looks the console up again at this point, so a console that disconnected
	    	// while its request was queued gets no reply, and the failure is only logged.
	    	if(write(transport) == false) 
	    	{
	    		if(M11Debug.IO) 
	    		{
	    			M11Debug.log(M11Debug.kSeverityIO, "Unable to send ConsoleTransport to Console.");
	    		}
	    	}
	    }
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	  }	//notifyRequestComplete

	public void setDataSource(IDataSource dataSource) 
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		theDataSource = dataSource;
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}
	
	/**
	 * The producer is stored before registration, so unRegisterEventProducer() will find it even
	 * when registerEventConsumer() throws.
	 */
	public void registerEventProducer(IEventProducer producer)
			throws RegistrationException 
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		theEventProducer = producer;
		theEventProducer.registerEventConsumer(this);
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}
	
	public void unRegisterEventProducer(IEventProducer producer)
			throws RegistrationException 
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		// The stored producer is never cleared, so repeated calls keep unregistering from that
		// same producer.
		if(theEventProducer == null)
		{
			throw new RegistrationException("Event Producer not found");
		}
		theEventProducer.unRegisterEventConsumer(this);
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}

	/**
	 * Each consumer's update() runs on the caller's thread, one after another; an exception from
	 * one consumer stops delivery to the rest.
	 */
	public void postEvent(Event event)
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		Enumeration e = theEventConsumers.elements();
		while(e.hasMoreElements())
		{
			((IEventConsumer)e.nextElement()).update(event);
		}
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}

	public void update(Event event)
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		// Only PasswordChanged is acted on, matching getConsumedEvents(). Credentials are re-read
		// from theDataSource and set on every stored connection. Consoles accepted afterwards also
		// get the new values through the fields.
		if(event.getObjectId().equals(PasswordChanged.kOid))
		{
			theUsername = this.getUsername();
			thePassword = this.getPassword(theUsername);
			
			ConsoleConnection connection;
			Iterator consoles = theConsoleDetails.values().iterator();
	        while(consoles.hasNext())
	        {
	        	connection = ((ConsoleConnection)consoles.next());
	        	connection.setUsername(theUsername);
	        	connection.setPassword(thePassword);
	        }
		}
	}
	
	public Enumeration getConsumedEvents()
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		// Advertises only PasswordChanged, the single event id that update() reacts to.
		Vector v = new Vector();
		v.add(PasswordChanged.kOid);

		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		return(v.elements());
	}

	
     private ConsoleTransport processGetCompletedRequest(CompositeRequest compositeRequest)
    {
    	if(M11Debug.Invocations)
    	{
    		M11Debug.enter(this);
    	}
    	
        // Each request's result is looked up by its ObjectId, so requests in one transport that
        // share an ObjectId all receive the same result.
        HashMap objectIdList = compositeRequest.getResultList();
        
        ConsoleTransport newTransport =  compositeRequest.getConsoleTransport();

	    Vector requestList = newTransport.getRequestList();
	    
	    Object value = null;
	    GetResult getResult = null;
	    for (Enumeration e = requestList.elements(); e.hasMoreElements();)
	    {
	    	AgentRequest request = (AgentRequest)e.nextElement();
	    	getResult = (GetResult)objectIdList.get(request.getObjectId());
	    	// A null result, as for unsupported ids, leaves the request exactly as received,
	    	// including its original value.
	    	if(getResult != null)
	    	{
	    		try 
	    		{
		    		/* Verify that the GetResult has no error */
		    		if(!getResult.hasError())
		    		{
		    	    	value = getResult.getValue();
		    			// An AgentRequest result is unpacked so the console sees its value and
		    			// exception rather than the wrapper object itself.
		    			if(value instanceof AgentRequest)
		    			{
		    				AgentRequest aRequest = (AgentRequest)value;
		    				
		    				request.setValue(aRequest.getValue());
		    				request.setException(aRequest.getException());
		    			}
		    			else
		    			{
		    				request.setValue(value);
		    			}
		    		}
		    		else
		    		{
		    			// A result flagged as an error gives the request a bare Exception with no
		    			// message and leaves its value as received.
		    			request.setException(new Exception());
		    		}
	    		}
		    	catch (Exception ex) 
		    	{
	    			//exception is valid so return to the request object
		    		request.setException(ex);
	    		}		    		
		    }
	    }

        if(M11Debug.Invocations){
            M11Debug.exit(this);
        }
        return newTransport;
    }     
	
    private ConsoleTransport processSetCompletedRequest(CompositeRequest compositeRequest)
    {
    	if(M11Debug.Invocations)
    	{
    		M11Debug.enter(this);
    	}
    	
        HashMap objectIdList = compositeRequest.getResultList();
        
        ConsoleTransport newTransport =  compositeRequest.getConsoleTransport();

	    Vector requestList = newTransport.getRequestList();
	    
	    SetResult setResult = null;

	    for (Enumeration e = requestList.elements(); e.hasMoreElements();) 
	    {
	    	AgentRequest request = (AgentRequest)e.nextElement();
	    	
	    	// Matched by ObjectId as in the get path. Extended info, when present, becomes the
	    	// request value, or is unpacked if it is an AgentRequest. An unsuccessful result adds
	    	// a bare Exception.
	    	setResult = (SetResult)objectIdList.get(request.getObjectId());
    		try
    		{
		    	/* Copy the ExtendedInfo into the request */
		    	Serializable extendedInfo = setResult.getExtendedInfo();
		    	if(extendedInfo != null)
		    	{
			    	if(extendedInfo instanceof AgentRequest)
			    	{
			    		AgentRequest aRequest = (AgentRequest)extendedInfo;
			    		
			    		request.setValue(aRequest.getValue());
			    		request.setException(aRequest.getException());
			    	}
			    	else
			    	{
			    		request.setValue(extendedInfo);
			    	}
		    	}
		    	if(!setResult.wasSuccessful())
		    	{
		    		request.setException(new Exception());
		    	}
			}
	    	catch (Exception ex)
	    	{
	    		//exception is valid so return to the request object
	    		request.setException(ex);
	    	}
	    }
        
        if(M11Debug.Invocations){
            M11Debug.exit(this);
        }
	    return newTransport;
    }

    private String getUsername()
    {
    	if(M11Debug.Invocations)
    	{
    		M11Debug.enter(this);
    	}
		String username = null;
    	GetResult result = null;
    	try
    	{
	    	// The user list is expected as an Enumeration; only the first name is used, an empty
	    	// list gives null, and any failure is logged and also gives null.
	    	result = theDataSource.get(UserList.kOid);
	    	// The first user in the returned list is used.
	    	Enumeration users = (Enumeration)result.getValue();
	    	if (users.hasMoreElements())
	    		username = (String)users.nextElement();
    	}
    	catch (Exception e) 
    	{
    		if(M11Debug.Critical)
			{
				M11Debug.log("Unable to get username.");
			}
    		if(M11Debug.Critical)
			{
				M11Debug.log(e);
			}
    	}

        if(M11Debug.Invocations){
            M11Debug.exit(this);
        }

		return username;
    }
    
    private String getPassword(String username)
    {
    	if(M11Debug.Invocations)
    	{
    		M11Debug.enter(this);
    	}
		String password = null;
    	GetResult result = null;
    	IUserDataPacket userData = null;
    	try
    	{
    		// Looks up the named user's data packet and takes its password; any failure along the
    		// way, such as a null result, is logged and gives null.
    		result = theDataSource.get(UserData.kOid, username);
			userData = (IUserDataPacket)result.getValue();
			password = userData.getPassword();
    	}
    	catch (Exception e) 
    	{
    		if(M11Debug.Critical)
			{
				M11Debug.log("Unable to get password.");
			}
    		if(M11Debug.Critical)
			{
				M11Debug.log(e);
			}
    	}
    	
        if(M11Debug.Invocations){
            M11Debug.exit(this);
        }

		return password;
    }
    
    private String getServerVersion()
    {
    	if(M11Debug.Invocations)
    	{
    		M11Debug.enter(this);
    	}
		String version = null;
    	GetResult result = null;
    	try
    	{
    		// This is the Consolidator ProductVersion, not the picard ProductVersion that
    		// isOidSupported() accepts for console gets.
    		result = theDataSource.get(ProductVersion.kOid);
    		version = (String)result.getValue();
    	}
    	catch (Exception e) 
    	{
    		if(M11Debug.Critical)
			{
				M11Debug.log("Unable to get server version.");
			}
    		if(M11Debug.Critical)
			{
				M11Debug.log(e);
			}
    	}

	    if(M11Debug.Invocations)
	    {
	    	M11Debug.exit(this);
	    }

		return version;
    }

	// IGetable methods (we aren't a datasource)
	public GetResult get(ObjectId oid) throws InvalidObjectIdException, CommunicationException 
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		// Every get form throws, so this object never serves reads through the data-source
		// interface; only set() does any work.
		throw new InvalidObjectIdException();
	}

	public GetResult get(ObjectId oid, Object value) throws InvalidObjectIdException, CommunicationException
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		throw new InvalidObjectIdException();
	}
	
	public GetResult get(ObjectId oid, int index) throws InvalidObjectIdException, CommunicationException
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		throw new InvalidObjectIdException();
	}
		
	//ISetable methods (we aren't a datasource)
	public SetResult set(ObjectId oid, Object value) throws InvalidValueException, InvalidObjectIdException, CommunicationException 
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		SetResult setResult = new SetResult();
	
		if(M11Debug.M11)
		{
			M11Debug.logSet(this, oid, value, setResult);
		}
		
		if(M11Debug.Development)
		{
			M11Debug.log(M11Debug.kSeverityDevelopment, "Got a set in CCM");
		}
		
		// A null id is rejected only after the logging above, so the debug log still records the
		// attempt.
		if(oid == null)
		{
		    throw new InvalidObjectIdException();
		}

		if(oid.equals(CommunicateToConsole.kOid))
		{
			if(M11Debug.Development)
			{
				M11Debug.log(M11Debug.kSeverityDevelopment, "Communicate to console");
			}
			
			if(value instanceof ConsoleRequest)
			{
				ConsoleRequest request = (ConsoleRequest)value;
				// A fresh transport addressed to the console named in the request. write() looks
				// for an open connection with that address and port, so a console that is not
				// connected gives an unsuccessful result rather than an exception.
				ConsoleTransport transport = new ConsoleTransport();
				transport.setSourceAddress(request.getConsoleAddress());
				transport.setSourcePort(request.getConsolePort());
				transport.setRequestType(request.getRequestType());
				transport.setRequestList(request.getRequestList());
				if(write(transport) == false)
				{
					if(M11Debug.IO)
					{
						M11Debug.log(M11Debug.kSeverityIO, "Unable to send ConsoleRequest to Console.");
					}
					setResult.setSuccessful(false);
				}
				else
				{
					setResult.setSuccessful(true);
				}
				
				if(M11Debug.Invocations)
				{
					M11Debug.exit(this);
				}
				return setResult;
			}
			else
			{
				throw new InvalidValueException();
			}
		}
		else
		{
			// Any other id is rejected here, including the ids that isOidSupported() accepts for
			// console requests.
			throw new InvalidObjectIdException();
		}
	}

	//  IGetable method (we aren't a datasource)
	public Enumeration getSupportedOids() 
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		// Advertises only CommunicateToConsole, the one id set() accepts; the console-facing ids
		// listed in isOidSupported() are not exported.
		Vector v = new Vector();

	    v.addElement(CommunicateToConsole.kOid);
	    if(M11Debug.Invocations)
	    {
	    	M11Debug.exit(this);
	    }
	    return(v.elements());
	}

    /*!
     * Return true if this ObjectId is supported.
     * @param oid The ObjectId in question
     * @return true if support, false otherwise
     */
    private boolean isOidSupported(ObjectId oid)
    {
    	// Ids accepted here are then answered by fakeGetData(); an id missing from this list never
    	// reaches it and gets a null result. RetrieveGUIUpdate, CheckNow and LaunchUpdate pass
    	// this check but have no case in fakeGetData(), so their gets return a GetResult with no
    	// value set.
    	boolean result = false;

        if(oid.equals(RetrieveGUIUpdate.kOid))
        {
            result = true;
        }
        else if(oid.equals(IsUpdateAvailable.kOid))
        {
            result = true;
        }
        else if(oid.equals(CheckNow.kOid))
        {
            result = true;
        }
        else if(oid.equals(LaunchUpdate.kOid))
        {
            result = true;
        }
        else if(oid.equals(ManagerServerList.kOid))
        {
            result = true;
        }
        else if(oid.equals(NetworkCommStatus.kOid))
        {
            result = true;
        }
        else if(oid.equals(FrequentOvervoltage.kOid))
        {
            result = true;
        }
        else if(oid.equals(FrequentUndervoltage.kOid))
        {
            result = true;
        }
        else if(oid.equals(ExtendedOvervoltage.kOid))
        {
            result = true;
        }
        else if(oid.equals(ExtendedUndervoltage.kOid))
        {
            result = true;
        }
        else if(oid.equals(com.meldevo.m11.ds.powersource.communication.serial.ProtocolType.kOid))
        {
            result = true;
        }
        else if(oid.equals(com.meldevo.m11.ds.powersource.identification.ModelName.kOid))
        {
            result = true;
        }
        else if(oid.equals(com.meldevo.m11.ds.powersource.identification.SerialNumber.kOid))
        {
            result = true;
        }
        else if(oid.equals(com.meldevo.m11.ds.powersource.identification.FirmwareRevision.kOid))
        {
            result = true;
        }
        else if(oid.equals(com.meldevo.m11.ds.powersource.battery.LastBatteryReplacementDate.kOid))
        {
            result = true;
        }
        else if(oid.equals(com.meldevo.m11.ds.powersource.identification.ManufactureDate.kOid))
        {
            result = true;
        }
        else if(oid.equals(com.meldevo.m11.ds.powersource.identification.Location.kOid))
        {
            result = true;
        }
        else if(oid.equals(com.meldevo.m11.ds.powersource.identification.ContactPerson.kOid))
        {
            result = true;
        }
        else if(oid.equals(com.meldevo.m11.ds.services.picard.ProductVersion.kOid))
        {
            // This branch is the picard ProductVersion, not the Consolidator ProductVersion
            // imported above and read by getServerVersion().
            result = true;
        }
        else if(oid.equals(OSDescription.kOid))
        {
            result = true;
        }
        else if(oid.equals(PortNumber.kOid))
        {
            result = true;
        }
        else if(oid.equals(GetAllEventStates.kOid))
        {
            result = true;
        }

        return result;
    }
    
    /*
     * This is a fake version of a "get" request which returns
     * canned values for the supported ObjectIds.
     */
    public GetResult fakeGetData(ObjectId theOid, Object value){

        // Starts empty, so an id with no case below yields a GetResult whose value was never set;
        // no case reads the value argument.
        GetResult getData = new GetResult();
        String dummyHostAddress = "0.0.0.0";
        
        if( theOid.equals(ManagerServerList.kOid) ){
            getData.setValue(dummyHostAddress);
        } else if( theOid.equals(IsUpdateAvailable.kOid)){
            getData.setValue(new Boolean(false));
        } else if( theOid.equals(NetworkCommStatus.kOid)){
            getData.setValue(new String(dummyHostAddress+"|true"));
        } else if( theOid.equals(FrequentOvervoltage.kOid)){
            getData.setValue(new String(dummyHostAddress+"|false"));
        } else if( theOid.equals(FrequentUndervoltage.kOid)){
            getData.setValue(new String(dummyHostAddress+"|false"));
        } else if( theOid.equals(ExtendedOvervoltage.kOid)){
            getData.setValue(new String(dummyHostAddress+"|false"));
        } else if( theOid.equals(ExtendedUndervoltage.kOid)){
            getData.setValue(new String(dummyHostAddress+"|false"));
        } else if( theOid.equals( ProtocolType.kOid)){
            getData.setValue( new Integer( 1 ) );
        } else if( theOid.equals(ModelName.kOid) ){
            // The identification ids and the picard ProductVersion and OSDescription all reply
            // with an empty string.
            getData.setValue( new String ("" ) );
        } else if( theOid.equals(SerialNumber.kOid) ){
            getData.setValue( new String ("") );
        } else if( theOid.equals(FirmwareRevision.kOid) ){
            getData.setValue( new String ("") );
        } else if( theOid.equals(LastBatteryReplacementDate.kOid) ){
            getData.setValue( new String ("" ) );
        } else if( theOid.equals(ManufactureDate.kOid) ){
            getData.setValue( new String ( "" ) );
        } else if( theOid.equals(Location.kOid) ){
            getData.setValue( new String ( "" ) );
        } else if( theOid.equals(ContactPerson.kOid) ){
            getData.setValue( new String ( "" ) );
        } else if( theOid.equals(com.meldevo.m11.ds.services.picard.ProductVersion.kOid) ){
            getData.setValue( new String ( "" ) );
        } else if( theOid.equals(OSDescription.kOid) ){
            getData.setValue( new String ( "" ) );
        } else if( theOid.equals(PortNumber.kOid) ){
            getData.setValue( new Integer( 3052 )  );
        } else if( theOid.equals(GetAllEventStates.kOid) ){
            // A fixed text of id=true/false entries separated by semicolons, built in pieces and
            // returned as one String; it is the same for every request.
            StringBuffer events = new StringBuffer();
            events.append( ".3.5.1.7.19=false;.3.5.1.7.18=false;.3.5.1.7.17=true;" );
            events.append( ".3.5.1.7.16=false;.3.5.1.5.5.9=false;.3.5.1.5.6.3=false;" );
            events.append( ".3.5.1.7.15=false;.3.5.1.5.5.8=false;.3.5.1.5.6.2=false;" );
            events.append( ".3.5.1.7.14=true;.3.5.1.5.5.7=false;.3.5.1.5.6.1=true;" );
            events.append( ".3.5.1.7.13=true;.3.5.1.5.5.6=true;.3.5.1.7.12=false;" );
            events.append( ".3.5.1.5.5.5=false;.3.5.1.7.11=false;.3.5.1.5.5.4=true;" );
            events.append( ".3.5.1.7.10=true;.3.5.1.5.5.3=false;.3.5.1.5.4.8=true;" );
            events.append( ".3.5.1.5.5.2=true;.3.5.1.5.4.7=false;.3.5.1.5.5.1=false;" );
            events.append( ".3.5.1.4.5=false;.3.5.1.5.4.6=true;.3.5.1.4.4=false;" );
            events.append( ".3.5.1.5.4.5=false;.3.5.1.4.3=false;.3.5.1.5.4.4=false;" );
            events.append( ".3.5.1.4.2=false;.3.5.1.5.4.3=false;.3.5.1.5.3.9=false;" );
            events.append( ".3.5.1.4.1=false;.3.5.1.5.4.2=true;.3.5.1.5.3.8=false;" );
            events.append( ".3.5.1.5.4.1=false;.3.5.1.5.3.5=true;.3.5.1.5.3.4=false;" );
            events.append( ".3.5.1.5.3.3=false;.3.5.1.5.3.2=false;.3.5.1.5.3.1=false;" );
            events.append( ".3.5.1.5.13.9=false;.3.5.1.5.13.8=true;.3.5.1.5.13.7=false;" );
            events.append( ".3.5.1.5.13.6=true;.3.5.1.5.13.5=false;.3.5.1.5.13.4=true;" );
            events.append( ".3.5.1.5.13.3=false;.3.5.1.5.1.2=true;.3.5.1.5.13.2=true;" );
            events.append( ".3.5.1.5.1.1=false;.3.5.1.5.13.1=false;.3.5.1.5.13.10=true;" );
            events.append( ".3.5.1.5.2.2.3=false;.3.5.1.5.2.2.2=false;.3.5.1.5.2.2.1=false;" );
            events.append( ".3.5.1.5.2.1.3=false;.3.5.1.5.2.1.2=false;.3.5.1.5.2.1.1=false;" );
            events.append( ".3.5.1.5.3.18=false;.3.5.1.5.3.17=true;.3.5.1.5.3.16=false;" );
            events.append( ".3.5.1.5.3.15=false;.3.5.1.5.3.14=true;.3.5.1.5.3.13=false;" );
            events.append( ".3.5.1.5.3.12=false;.3.5.1.5.3.11=false;.3.5.1.5.3.10=false;" );
            events.append( ".3.5.1.7.9=true;.3.5.1.7.8=true;.3.5.1.5.5.12=false;" );
            events.append( ".3.5.2.2.1=true;.3.5.1.5.7.8=true;.3.5.1.7.7=true;" );
            events.append( ".3.5.1.5.5.11=false;.3.5.1.5.7.7=false;.3.5.1.7.6=true;" );
            events.append( ".3.5.1.5.5.10=false;.3.5.1.5.7.6=true;.3.5.1.7.5=true;" );
            events.append( ".3.5.1.5.7.5=false;.3.5.1.7.4=false;.3.5.1.7.3=false;" );
            events.append( ".3.5.1.5.7.4=true;.3.5.1.7.2=false;.3.5.1.5.6.9=false;" );
            events.append( ".3.5.1.5.7.3=false;.3.5.1.5.7.2=true;.3.5.1.5.6.10=true;" );
            events.append( ".3.5.1.7.1=false;.3.5.1.5.6.8=false;.3.5.1.5.7.1=false" );

            getData.setValue( events.toString() );
        }

        return getData;
    }
}
