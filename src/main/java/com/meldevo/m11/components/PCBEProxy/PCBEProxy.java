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
 * PCBEProxy is an M11 component that accepts client requests (localhost sockets)
 * and passes the requests to JobDispatcher for processing.
 */
public class PCBEProxy implements IM11Component, IComponent, IDataConsumer, IEventConsumer, Runnable {
    // descriptive fields
    private static final String kComponentName = "PCBEProxy";
    static final ComponentID kComponentID = new ComponentID(kComponentName);
    private static final String kComponentVersion =  "1.1.0";

    // fields for data exchange and resource creation
    private IDataSource            theDataSource = null;
    /**
     * Set by startListen; stays null if every bind attempt fails.
     */
    private ServerSocket           theServerSocket = null;
    private Thread                 theListenThread = null;
    /**
     * Replaced on each new connection. Events go only to the most recent dispatcher.
     */
    private JobDispatcher          theJobDispatcher = null;
    private IniWriter              theIniWriter = null;

    // fields that get set based on timing lookup
    private int                    theExecutionDelay;
    /**
     * Both timing fields are written by updateTotalDelay, from the listen thread and the event
     * thread. Each new JobDispatcher gets a copy of their values at construction.
     */
    private int                    theTimeout;

    // operational fields
    private boolean                theQuitFlag = false;

    /**
     * Resolves only the M11 component and component ids; any other id throws. getInterface also
     * accepts the data and event consumer ids.
     */
    public Object getInstanceOf(ObjectId anID) throws InvalidObjectIdException{
        Object retval = null;

        if (anID.equals(M11Component.kOid)) {
            retval = this;
        } else if (anID.equals(Component.kOid)) {
            retval = this;
        } else {
            DEBUG.Log(kComponentName,"Invalid instance. (PCBEProxy)");
            throw new InvalidObjectIdException();
        }

        return retval;
    } // getInstanceOf

    public void init(IPermanentStorage psbs) throws ComponentFailureException {
        // do nothing
    } // init

    public void start() throws ComponentFailureException {
        // do nothing
    } // start

    public void start(ITemporaryStorage tsbs) throws ComponentFailureException {
        start();
    } // start
    
    /**
     * Only sets the flag. The accept loop checks it after each accepted client, so a thread
     * blocked in accept keeps waiting until someone connects.
     */
    public void stop() {
        theQuitFlag = true;
    } // stop
    
    public void stop(ITemporaryStorage tsbs) {
        stop();
    } // stop
    
    public void suspend() { } // suspend
    
    public void resume() { } // resume
    
    public Object getInterface(ObjectId anID) throws InvalidObjectIdException {
        Object retval = null;
        
        if (anID.equals(M11Component.kOid)) {
            retval = this;
        } else if (anID.equals(Component.kOid)) {
            retval = this;
        } else if (anID.equals(DataConsumer.kOid)) {
            retval = this;
        } else if (anID.equals(EventConsumer.kOid)) {
            retval = this;
        } else {
            throw new InvalidObjectIdException("Interface not supported. (PCBEProxy)");
        } // if anID
        
        return retval;
    } // getInterface
    
    public String getComponentName() {return kComponentName;}
    
    public ComponentID getComponentID() {return kComponentID;}
    
    public String getComponentVersion() {return kComponentVersion;}
    
    public void setDataSource(IDataSource idrs) {
        theDataSource = idrs;
    } // setDataSource
    
    public void registerEventProducer(IEventProducer ieps) throws RegistrationException {
        // do nothing
    } // registerEventProducer
    
    public void unRegisterEventProducer(IEventProducer ieps) throws RegistrationException {
        // do nothing
    } // unRegisterEventProducer
    
    /**
     * AllComponentsStarted starts the listener. The two shutdown events are forwarded to the job
     * dispatcher, and the last two refresh values in the ini file.
     */
    public Enumeration getConsumedEvents() {
        Vector v = new Vector();

        // startup and shutdown events
        v.add(AllComponentsStarted.kOid); 
        v.add(ShutdownCommandSent.kOid);
        v.add(DeviceVerifiedShutdown.kOid);

        // events that update the published ini values
        v.add(XSleepInitialized.kOid);
        v.add(ExecutionDelayChanged.kOid);

        return v.elements();
    } // getConsumedEvents
    
    public void update(Event e) {

        if (null != e) {
            // only active events are handled
	        if (e.isActive()) {
	            ObjectId anOID = e.getObjectId();

	            if (null != anOID) {

					// handle all components started event
					if (AllComponentsStarted.kOid.equals(anOID)) {
						// start thread that will do all the work
						theListenThread = new Thread(this, this.getClass().toString());
						// The thread name is getClass().toString(), i.e. "class " followed by the
						// fully qualified class name.
						theListenThread.start();
						if (OEMDebug.OEM) OEMDebug.log("AllComponentsStarted event received - PCBEProxy v1.1.0");
					}

                     // The remaining events are only handled once the listen thread
                     // has been started; other events are passed to the job dispatcher.
                     if (null != theListenThread) {
                         // handle Xsleep initialization
                         if (XSleepInitialized.kOid.equals(anOID)) {
                             if (OEMDebug.OEM) OEMDebug.log("XSleepInitalized event received - publishing support status");

                             // determine if extended sleep is supported.
                             boolean xsleepSupported = DataSourceUtility.isExtendedSleepSupported(theDataSource);

                             // publish the result to ini file, once the listen thread has made it
                             if (null != theIniWriter) {
                                 // theIniWriter is created on the listen thread, so this event is
                                 // dropped, not queued, if it arrives before run() has made it.
                                 theIniWriter.publishXSleepSupport(xsleepSupported);
                             }

                         } else if (ExecutionDelayChanged.kOid.equals(anOID)) {
                             if (OEMDebug.OEM) OEMDebug.log("ExecutionDelayChanged event received - updating timeout values");
                             
                             // update timeout info in ini file (the listen thread publishes it when it starts).
                             if (null != theIniWriter) {
                                 // New values reach only JobDispatchers created after this call;
                                 // running dispatchers keep the values they were given.
                                 updateTotalDelay();
                             }
                             
                         } else {    
                             if (OEMDebug.OEM) OEMDebug.log("Event received - passing event to the job dispatcher");
                             // no dispatcher exists until a client has connected
                             if (null != theJobDispatcher) {
                                 // Dispatchers of earlier connections are no longer referenced
                                 // here and get no events.
                                 theJobDispatcher.handleEvent(e);
                             }
                         }
                     }
	            }
	        }
		}
    } // update

    //
    // This Runnable.run() method is started from update() and represents the
    // primary listen thread for PCBEProxy. Each client connection is handed
    // to a new JobDispatcher.
    //
    public void run() {
        // determine install directory
        String installDir = DataSourceUtility.getCurrentDirectory(theDataSource);

        // Without an install dir the thread ends before any socket or file is opened, and no port
        // is published.
        if (null == installDir) {
            if (OEMDebug.OEM) OEMDebug.log("null install dir");
            return;
        }

        // setup routine to write values to ini file.
        theIniWriter = new IniWriter(installDir);

        // open port and get a random number
        int portNo = startListen();

        // write port to pcbeproxy.ini
        boolean fileWritten = theIniWriter.publishPortNo(portNo);

        // When startListen failed it returned 0, which has already been written as the port. The
        // quit flag set there or here keeps the accept loop from running.
        if (!fileWritten) {
            if (OEMDebug.OEM) OEMDebug.log("Failed to publish port to pcbeproxy.ini; terminating execution. (PCBEProxy)");
            theQuitFlag = true;
        }
        
        // start the validation worker
        theIniWriter.startValidationWorker();

        // publish total delay to ini file.
        updateTotalDelay();

        // grab a connection and start processing (until the quit flag gets set)
        try {
            // listen for connection
            Socket clientSocket = null;

            // Every accepted client triggers a fresh timing lookup and gets its own JobDispatcher.
            // The loop does not wait for earlier dispatchers to finish.
            while (!theQuitFlag) {
                clientSocket = theServerSocket.accept();

                if (OEMDebug.OEM) OEMDebug.log("A client has connected. (PCBEProxy)");

                // update timing values
                updateTotalDelay();

                // create JobDispatcher to handle actual processing
                theJobDispatcher = new JobDispatcher(clientSocket, theDataSource, theExecutionDelay, theTimeout);

                // start the job
                theJobDispatcher.start();
            } // while !quitFlag

            if (OEMDebug.OEM) OEMDebug.log("Server socket closing. (PCBEProxy)");

        } catch (Exception ex) {
            if (M11Debug.Critical == true) M11Debug.log(ex);
            if (OEMDebug.OEM) OEMDebug.log(ex);
        } finally {
            try {
                theServerSocket.close();
            } catch (Exception ex1) {
                if (M11Debug.Critical == true) M11Debug.log(ex1);
                if (OEMDebug.OEM) OEMDebug.log(ex1);
            } // closing server socket
        } // grabbing connections and processing
    } // run

    //
    // Description: Attempts to listen on random port number over loopback.  If
    // the port number is being used it will attempt to get a random again, up to
    // three attempts.  Stores the server socket in theServerSocket.
    //
    // Params: none
    //
    // Returns: the port number listened on, or 0 if no port could be opened.
    //
    private int startListen() {

        // The port is 50000 plus a random offset below 10000, so 50000 to 59999; Math.random()
        // 0.25 gives 52500. The socket binds to loopback only, with a backlog of 5.
        int thePortNo = 0;
        boolean portOpened = false;
        int portOpenRetryCnt = 3;

        while (!portOpened && portOpenRetryCnt > 0) {
            // get a random number 50,000-60,000
            thePortNo = (int)(50000 + Math.random() * 10000);

            // attempt to connect to server socket
            try {
                theServerSocket = new ServerSocket(thePortNo, 5,
                                               InetAddress.getByName("127.0.0.1"));

                if (OEMDebug.OEM) OEMDebug.log("Listening on port " + thePortNo + ". (PCBEProxy)");

            } catch (IOException ex) {
                if (OEMDebug.OEM) OEMDebug.log("Cannot listen on port " + thePortNo + ". (PCBEProxy)");
                if (M11Debug.Critical == true) M11Debug.log("Cannot listen on port " + thePortNo + ". (PCBEProxy)");

                // Only an IOException counts as a failed attempt; other exceptions leave this
                // method.
                portOpenRetryCnt--;
                continue;
            } // port opening catch

            // success
            portOpened = true;
        } // while server socket open attempts

        if (!portOpened) {
            if (OEMDebug.OEM) OEMDebug.log("Listen on port failed; terminating execution. (PCBEProxy)");
            thePortNo = 0;
            theQuitFlag = true;
        } // if server socket opening failed

        return thePortNo;
    } // startListen

    //
    // description: looks up execution delay. Determines
    // timeout+totaldelay and writes to ini file.
    //
    private void updateTotalDelay() {

        // lookup execution delay
        theExecutionDelay = DataSourceUtility.getExecutionDelay(theDataSource);

        // read timeout from ini file.
        theTimeout = theIniWriter.readTimeOut();

        // total delay equals twice timeout value plus execution delay.
        int totalDelay =  (2*theTimeout) + theExecutionDelay;

        // write total delay to ini file.
        theIniWriter.publishTotalDelay(totalDelay);

        // The total is 2*timeout + execution delay; timeout 15 with execution delay 120 gives 150.
        // This needs theIniWriter to exist, which is why update() checks it before calling.
        if (OEMDebug.OEM) OEMDebug.log("Timeout update: Execution delay = " + theExecutionDelay +
                    ", Timeout = " + theTimeout + ", Total Delay = " + totalDelay);
    } // updateTotalDelay
}
