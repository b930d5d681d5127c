package com.meldevo.m11.components.PCBEProxy;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.events.internalEvents.powerSource.XSleepInitialized;
import com.meldevo.m11.ds.events.internalEvents.shutdown.DeviceVerifiedShutdown;
import com.meldevo.m11.ds.events.internalEvents.shutdown.ShutdownCommandSent;
import com.meldevo.m11.ds.events.internalEvents.shutdownerlets.ExecutionDelayChanged;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements a proxy for the PC-BE module. It listens on a local port 
 * and hands each client connection to a JobDispatcher.
 */
public class PCBEProxy implements IM11Component, IComponent, 
    IDataConsumer, IEventConsumer, Runnable 
{        
    /**
     * The name doubles as the component id and as the tag for debug logs.
     */
    private static final String kComponentName    = "PCBEProxy";
    static final ComponentID kComponentID      = new ComponentID( kComponentName );
    private static final String kComponentVersion = "1.0.0";
    
    // data source 
    private IDataSource theDataSource = null;
    // server socket that PCBE Proxy listens to
    private ServerSocket theServerSocket = null;
    // a new thread for running the server socket
    private Thread theListenThread = null;
    // the dispatcher handling the latest client connection
    private JobDispatcher theJobDispatcher = null;
    // the object for writing into ini file
    private IniWriter theIniWriter = null;
    
    // execution delay read from the data source
    private int theExecutionDelay;
    // timeout read from pcbeproxy.ini
    private int theTimeout;
    // flag for the main loop of listening
    private boolean theQuitFlag = false;
    
    /**
     * Returns an instance of the specified object/interface.
     * @param      aComp                 the instance looked for
     * @return                           the instance of the specified interface
     * @exception  InvalidObjectIdException
     * @see         #getInterface
     */
    public Object getInstanceOf(ObjectId aComp) throws InvalidObjectIdException
    {
        // Answers only the M11Component and Component ids; every other id is logged and rejected.
        Object theInstance = null;
        
        // Return proper reference
        if (aComp.equals( M11Component.kOid )) {
      		theInstance = this;
        } else if (aComp.equals( Component.kOid )) {
        		theInstance = this;
        } else {
            DEBUG.Log( kComponentName, "Invalid instance. (PCBEProxy)" );
            throw new InvalidObjectIdException();
        }
        return theInstance;
    }
    
    /**
     * Initializes this component. It does nothing in v1.0.0.
     * @exception  ComponentFailureException
     */
    public void init( IPermanentStorage theStorage ) throws ComponentFailureException
    {       
    }

    /**
     * Starts this component. It does nothing in v1.0.0.
     * @exception  ComponentFailureException
     */
    public void start() throws ComponentFailureException
    {
    }

    /**
     * Starts this component. It calls start() in v1.0.0.
     * @param      theStorage   the storage to load a previous execution state
     * @exception  ComponentFailureException
     */
    public void start( ITemporaryStorage theStorage ) throws ComponentFailureException
    {
        start();
    }

    /**
     * Stops this component by ending the listening loop.
     */
    public void stop()
    {
        // accept() blocks, so the flag is only checked after the next client connects or the
        // socket fails.
        theQuitFlag = true; // setting this flag true will stop listening
    }

    /**
     * Stops this component. It calls stop() in v1.0.0.
     * @param      theStorage   the storage to save and exit
     */
    public void stop( ITemporaryStorage theStorage )
    {
        stop();
    }

    /**
     * Suspends this component's execution. It does nothing in v1.0.0.
     */
    public void suspend()
    {
    }
    
    /**
     * Resumes this component's execution. It does nothing in v1.0.0.
     */
    public void resume()
    {
    }
    
    /**
     * Returns the specified interface of the component
     */
    public Object getInterface( ObjectId theInterface ) throws InvalidObjectIdException
    {
        // Four interfaces, all served by this single object; any other id throws.
        Object theRef = null;
        if( theInterface.equals(M11Component.kOid) )
        {
            theRef = this;
        }
        else if( theInterface.equals(Component.kOid) )
        {
            theRef = this;
        }
        else if( theInterface.equals(DataConsumer.kOid) )
        {
            theRef = this;
        }
        else if( theInterface.equals(EventConsumer.kOid) )
        {
            theRef = this;
        }
    	else
    	{
    	    throw new InvalidObjectIdException( "Interface not supported. (PCBEProxy)" );
    	}
    		
    	return theRef;
    }
    
    /**
     * Returns the name of this component
     */
    public String getComponentName()
    {
        return kComponentName;
    }

    /**
     * Returns the id of the component
     * @return the id of the component 
     */
    public ComponentID getComponentID()
    {
        return kComponentID;
    }

    /**
     * Returns the version of the component. It returns the value of kComponentVersion for v1.0.0.
     */
    public String getComponentVersion()
    {
        return kComponentVersion;
    }

    /**
     * Sets this component's data source so that this component can 
     * access the global data model's attributes/interfaces.
     * @param      theSource       The data source object.
     */
    public void setDataSource(IDataSource theSource)
    {
        theDataSource = theSource;
    }

    /**
     * Registers the event producers that this component wishes to get
     * events from. It ignores registerEventProducer messages for v1.0.0. 
     * @param      theProvider     the event producer object
     */
    public void registerEventProducer( IEventProducer theProvider ) throws RegistrationException
    {
    }

    /**
     * Removes an event producer. It ignores unRegisterEventProducer messages 
     * for v1.0.0.
     * @param      theProvider     the event producer object 
     */
    public void unRegisterEventProducer( IEventProducer theProvider ) throws RegistrationException
    {
    }
    
    /**
     * Returns the events from which this component wants to get updates.
     * @return   enumeration of Objects 
     */
    public Enumeration getConsumedEvents()
    {
        // A new Vector each call, so callers get a fresh enumeration.
        Vector theConsumedEvents = new Vector();
        theConsumedEvents.add( AllComponentsStarted.kOid );
        theConsumedEvents.add( ShutdownCommandSent.kOid );
        theConsumedEvents.add( DeviceVerifiedShutdown.kOid );
        theConsumedEvents.add( XSleepInitialized.kOid );
        theConsumedEvents.add( ExecutionDelayChanged.kOid);
        return theConsumedEvents.elements();
    }

    /**
     * Receives event updates and changes the local state to reflect the event.
     * @param      theEvent        the event received
     */
    public void update( Event theEvent )
    {
        if ( null != theEvent && theEvent.isActive() ) {
            ObjectId theId = theEvent.getObjectId();
            if ( null != theId ) {
                // Each AllComponentsStarted event starts a new listening thread.
                if (AllComponentsStarted.kOid.equals( theId )) {
                    // AllComponentsStarted event will activate this thread
                    theListenThread = new Thread( this, getClass().toString() );
                    theListenThread.start();
                    
                    if (OEMDebug.OEM) {
                        OEMDebug.log("AllComponentsStarted event received - " +
                                     "PCBEProxy activated");
                    }                                        
                }

                // Other events are handled only after a listening thread has been started; until
                // then they are dropped.
                if (theListenThread != null) {
                    if (XSleepInitialized.kOid.equals( theId )) {
                        if (OEMDebug.OEM) {
                            OEMDebug.log("XSleepInitalized event received - " +
                            "publishing support status");
                        }
                        boolean theXSleepFlag = false;
                        theXSleepFlag = 
                            DataSourceUtility.isExtendedSleepSupported(theDataSource);
                        // theIniWriter is created in run() on the listening thread, so it may
                        // still be null here.
                        if (theIniWriter != null) {
                            theIniWriter.publishXSleepSupport(theXSleepFlag);
                        }
                    } else if (ExecutionDelayChanged.kOid.equals( theId )) {
                        if (OEMDebug.OEM) {
                            OEMDebug.log("ExecutionDelayChanged event received - " +
                                     "updating timeout values");
                        }
                        if (theIniWriter != null) {
                            updateTotalDelay();
                        }
                    } else {
                        // if none of the events above, it should be a command event
                        if (OEMDebug.OEM) {
                            OEMDebug.log("Event received - " +
                                         "passing event to the job dispatcher");
                        }
                        // The event goes only to the dispatcher for the most recent client
                        // connection.
                        if (theJobDispatcher != null) {
                            theJobDispatcher.handleEvent( theEvent );
                        }
                    }
                }
            }
        }
    }

    /**
     * The run() method of Thread.
     * Listens on a local port and waits for connections from clients.
     * For each connection, creates and starts a JobDispatcher
     * and returns to listening mode.
     */
    public void run() 
    {       
        Socket theClientSocket = null;
        
        // Without an install directory neither the ini file nor the listening socket is set up.
        String theInstallDir = DataSourceUtility.getCurrentDirectory(theDataSource);
        if (theInstallDir == null) {
            if (OEMDebug.OEM) {
                OEMDebug.log("null install dir");
            }
            return;
        }
        
        //  create an object for writing into pcbeproxy.ini        
        theIniWriter = new IniWriter( theInstallDir );
            
        // create a listening socket on a random port
        int thePort = startListen();
                
        // Clients find the proxy through the published port, so without it the accept loop is
        // skipped.
        if( !theIniWriter.publishPortNo( thePort ) ) {
            // skip execution if PCBE proxy cannot publish port no.
            if (OEMDebug.OEM) {
                OEMDebug.log("Failed to publish port to pcbeproxy.ini; " +
                    "terminating execution. (PCBEProxy)");
            }
            theQuitFlag = true;
        }
        
        // Publishes TotalDelay once at start-up, before any client connects.
        updateTotalDelay();
        try {
            while (!theQuitFlag) {
                // waiting for incoming requests                    
                theClientSocket = theServerSocket.accept();
                if (OEMDebug.OEM) {
                    OEMDebug.log("A client has connected. (PCBEProxy)");
                }
                // refresh execution delay and timeout
                updateTotalDelay();
                // Each dispatcher gets its own copy of the delay and timeout read just above.
                theJobDispatcher = new JobDispatcher( theClientSocket, theDataSource, theExecutionDelay, theTimeout);
                theJobDispatcher.start();
            }
            if (OEMDebug.OEM) {
                OEMDebug.log("Server socket closing. (PCBEProxy)");
            }
        } catch (Exception e) {
            if (M11Debug.Critical) {
                M11Debug.log( e );
            }
            
            if (OEMDebug.OEM) {
                OEMDebug.log( e );
            }            
        } finally {
            try {   
                // Runs after a normal exit, after stop, or after an accept failure.
                theServerSocket.close();
            } catch (Exception e) {
                if (M11Debug.Critical) {
                    M11Debug.log( e );
                }
               	
                if (OEMDebug.OEM) {
                    OEMDebug.log( e );
                }
            }           
        }
    }

    /**
     * Creates listening socket on randomly generated port number in the range
     * {50000, 59999}
     */
    private int startListen() {
        // Stays 0 when all three attempts fail; the caller then publishes 0 and the accept loop is
        // skipped.
        int listenPort = 0;
        boolean isListening = false;
        int attempts = 3;
        
        while ( !isListening && (attempts > 0) ) {
            // Math.random() is in [0,1), so this yields 50000 to 59999 inclusive, e.g. 0.12345
            // gives 51234.
            listenPort = (int)(Math.random() * 10000 + 50000); //generate random port between 50000 and 59999 
            try {
                // Bound to the loopback address with a backlog of 5, so only local clients can
                // connect.
                theServerSocket = new ServerSocket( listenPort, 5, InetAddress.getByName("127.0.0.1") );
                isListening = true;
                if (OEMDebug.OEM) {
                    OEMDebug.log("Listening on port " + listenPort + 
                                 ". (PCBEProxy)");
                }                
            } catch (IOException ex) {
                if (OEMDebug.OEM) {
                    OEMDebug.log("Cannot listen on port " + listenPort + 
                                 ". (PCBEProxy)");
                }
                if (M11Debug.Critical) {
                    M11Debug.log("Cannot listen on port " + listenPort + 
                                 ". (PCBEProxy)");
                }
                // Up to three random ports are tried before giving up.
                attempts = attempts - 1;
            }
        }
        
        if (!isListening) {
            if (OEMDebug.OEM) {
                OEMDebug.log("Listen on port failed; " +
                             "terminating execution. (PCBEProxy)");
            }
            listenPort = 0;
            theQuitFlag = true;
        }
        return listenPort;
    }
    
    /**
     * Reads execution delay from the data source and the timeout value from ini 
     * file, and publishes the resulting total delay.
     */
    private void updateTotalDelay() {
        // Both inputs are refreshed on each call and kept in fields for the next JobDispatcher.
        theExecutionDelay = 
            DataSourceUtility.getExecutionDelay(theDataSource);
        // At least 15, since readTimeOut never returns less.
        theTimeout = theIniWriter.readTimeOut();
        
        // total delay is twice the timeout plus the execution delay
        theIniWriter.publishTotalDelay(2*theTimeout + theExecutionDelay);
        if (OEMDebug.OEM) {
            OEMDebug.log("Timeout update: Execution delay = " + 
                         theExecutionDelay + 
                         ", Timeout = " + theTimeout + ", Total Delay = " + 
                         (theTimeout*2 + theExecutionDelay) );            
        }        
    }    
}
