/*
 * Boots and hosts a component-based agent. main reads debug switches and a storage-format
 * argument, builds the singleton, and runs startup either on the calling thread or on a daemon
 * thread, depending on a system property. begin creates permanent storage and reads the
 * application name and debug settings from it. It then builds the data bus, event bus and
 * component manager, registers every factory-made component plus the application itself, starts
 * them, broadcasts AllComponentsStarted, and parks on a monitor until stop notifies it. The same
 * singleton answers data-source queries for directories, name, version and the component list, and
 * on FinalShutdown asks the data bus to stop monitoring and then stops all components. Static
 * hooks for service control and OS power post events onto the event bus only once begin has
 * created it.
 */
package com.meldevo.m11.application;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.application.Directory;
import com.meldevo.m11.arch.application.PermanentStorageFactory;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.DataBus;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.EventBus;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.factory.ComponentFactory;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentManager;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.application.Debug;
import com.meldevo.m11.ds.arch.application.Group;
import com.meldevo.m11.ds.arch.application.M11VersionNumber;
import com.meldevo.m11.ds.arch.application.Name;
import com.meldevo.m11.ds.arch.application.Terminate;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.arch.m11component.Add;
import com.meldevo.m11.ds.arch.m11component.Listof;
import com.meldevo.m11.ds.arch.m11component.Remove;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.events.internalEvents.application.OSPowerResume;
import com.meldevo.m11.ds.events.internalEvents.application.OSPowerSuspend;
import com.meldevo.m11.ds.events.internalEvents.shutdown.FinalShutdown;
import com.meldevo.m11.ds.host.directory.ComponentDirectory;
import com.meldevo.m11.ds.host.directory.CurrentDirectory;
import com.meldevo.m11.ds.host.directory.ExeDirectory;
import com.meldevo.m11.ds.powersource.StopMonitoring;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Vector;

/**
 * One object fills four roles: it is handed to the component manager as a component, answers get
 * and set for the application's own oids, consumes FinalShutdown, and is the Runnable that
 * performs startup.
 */
public class PicardApplication implements IDataSource, IM11Component, IEventConsumer, Runnable {
    
    /**
     * Created lazily by getInstance; the static hooks reach the buses through it, so they can act
     * only after begin has created those buses.
     */
    private static PicardApplication theApplication = null;    //static application singleton
    /**
     * The only event id dispatchSCMEvent acts on; any other id is just logged.
     */
    public static final int SERVICE_STOPPED  = 1;
    
    /**
     * Used as the ComponentID, which is also the key under which the name and debug settings are
     * read from permanent storage.
     */
    private final String kApplicationGroup       = "Application";
    private final String kApplicationName        = "Application Component";
    /**
     * Storage key for the display name; when the entry is missing, begin keeps the default held in
     * theApplicationName.
     */
    private final String kApplicationNameIdentifier = "Application_Name";
    /**
     * Default display name, replaced in begin when storage has an entry, and returned as a new
     * String by get(Name).
     */
    private String       theApplicationName   = "PowerChute Business Edition";
    /**
     * Format selector passed to PermanentStorageFactory.Create in begin; set from the command line
     * by setStorageValue and left at its initial value when no argument matches.
     */
    private static String storageValue = new String("");
    
    /**
     * This key and the two below are read both in begin and when the Debug oid is set; the two
     * flags are cast to Boolean and the file name to String, so an entry of another type ends in
     * the catch that logs and moves on.
     */
    private final String kDebugTracingEnabledIdentifier = "Debug_Tracing";
    
    private final String kDebugLoggingEnabledIdentifier = "Debug_Logging";
    
    private final String kDebugLoggingFileName = "Debug_Logging_File_Name";
    
    /**
     * Name given to the daemon thread in the non-blocking start mode.
     */
    private static final String kThreadName   = "PCBE Agent Main Thread";
    
    /**
     * Created and filled in begin, so getSupportedOids needs begin to have run first.
     */
    private Vector               theSupportedOids;
    private M11ComponentManager  theComponentManager;
    private ComponentFactory     theComponentFactory;
    private DataBus              theDataBus;
    private EventBus             theEventBus;
    private IPermanentStorage    thePermanentStorage;
    private Directory            theDirectory;
    /**
     * Monitor that begin waits on after startup and stop notifies; stop only releases begin if
     * begin is already waiting, because a notify with no waiter has no lasting effect.
     */
    private Boolean              theSleepObject = new Boolean(true);
    /**
     * Set by registerEventProducer; unRegisterEventProducer calls back through it, so a producer
     * must be registered before unregistering.
     */
    private IEventProducer       theEventProducer;
    
    // Component information settings
    private final String         theComponentVersionNumber = "1.0.0";
    /**
     * Returned by get(M11VersionNumber); getComponentVersion reports theComponentVersionNumber
     * instead.
     */
    private final String         theArchitectureVersion = "1.1.0";
    /**
     * Turned true in begin only after the AllComponentsStarted broadcast call returns; read by
     * isStartupComplete.
     */
    private boolean              theAllStartedFlag = false;
    
    // Default config file name
    private final String kDefaultConfigFile = "m11.cfg";
    /**
     * Taken from the picard.configpath property in main; run substitutes kDefaultConfigFile when
     * it is null and passes the result to begin.
     */
    private static String theConfigFilePath;
    
    //
    //  Main - run the application on this thread or on a daemon thread
    //
    public static void main (String[] anArgumentsArray) {
        
        // Both debug facilities get the raw arguments before any logging below.
        M11Debug.setupM11Debug(anArgumentsArray);
        OEMDebug.setupOEMDebug(anArgumentsArray);
        
        // Application is starting
        if(M11Debug.Development) { 
            M11Debug.log(M11Debug.kSeverityDevelopment,"Starting M11"); 
        }
        
        // Must run before startup, because begin reads storageValue when it creates permanent
        // storage.
        setStorageValue(anArgumentsArray);
        PicardApplication app = getInstance();
        
        //---------- Get Main Thread Property ----------//
        String theTmpMainThreadProperty = System.getProperty("picard.main.thread");
        // Read here on the calling thread, before run, so run sees it in either start mode.
        theConfigFilePath = System.getProperty("picard.configpath");
        
        // Only the exact value "blocking" runs startup on this thread, where main then does not
        // return until begin stops waiting; a missing property or any other value starts a daemon
        // thread, and main returns at once.
        if((null != theTmpMainThreadProperty) && (theTmpMainThreadProperty.equals("blocking"))) {
            app.run();
        } else {
            Thread thread = new Thread(app,kThreadName);
            // A daemon thread does not keep the JVM alive by itself, so in this mode the process
            // lives only as long as some non-daemon thread does.
            thread.setDaemon(true);
            thread.start();
        }
    }
    
    // Returns the singleton instance
    public static PicardApplication getInstance() {
        // Created on the first call; later calls return the same object.
        if(null == theApplication) {
            if(M11Debug.Development) {
                M11Debug.log("creating new com.meldevo.m11.components.picard.Application");
            }
            theApplication = new PicardApplication();
        }
        
        return theApplication;
    }
    
    //
    //  start the appliction
    //
    public void run() {
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        
        if(M11Debug.Development) {
            M11Debug.log("Application Starting");
        }
        
        // With no property given, the default config file name is used.
        if(null == theConfigFilePath) {
            theConfigFilePath = kDefaultConfigFile;
        }
        
        // begin blocks until the monitor wait ends, so the exit messages below appear only after
        // stop or a failed wait.
        try {
            //---------- Run the App ----------//
            this.begin(theConfigFilePath);
            
            if(M11Debug.Development) {
                M11Debug.log("");
            }
            
            if(M11Debug.Development) {
                M11Debug.log("Application Exited");
            }
            
            if(M11Debug.Development) {
                M11Debug.log("");
            }
            
        } catch (Exception e) {
            if(M11Debug.Development) {
                M11Debug.log("");
            }
            
            if(M11Debug.Development) {
                M11Debug.log("Application Start Failed");
            }
            
            if(M11Debug.Development) {
                M11Debug.log("");
            }
            
            if(M11Debug.Development) {
                M11Debug.log("Exception = ");
            }
            
            if(M11Debug.Development) {
                M11Debug.log(e.toString());
            }
            
            if(M11Debug.Development) {
                M11Debug.log("");
            }
        }
        
        if (M11Debug.Invocations) {M11Debug.exit(this); }
    }
    
    /**
     * Picks the first argument equal to "hash" or "xml", ignoring case and keeping its casing; for
     * {"-d","XML","hash"}, x=0 misses, x=1 matches, and storageValue becomes "XML". A null array
     * sets the empty string; an empty array or no match leaves the previous value.
     */
    public static void setStorageValue(String args[])
    {
        int x = 0;
        
        if(null != args) {
            if(args.length > 0) {
                // Equivalent to x < args.length.
                while(((args.length - x)-1) >= 0) {
                    if(args[x].equalsIgnoreCase("hash") || args[x].equalsIgnoreCase("xml")) {
                        storageValue = args[x];
                        storageValue.trim();
                        // Pushing x past the end, before the x++ below, is what stops the loop
                        // after the first match: with three arguments x becomes 5 and the
                        // condition gives -3.
                        x = args.length+1;
                    }
                    x++;
                }
            }
        } else {
            storageValue = "";
        }
    }
    
    /**
     * Only SERVICE_STOPPED acts: it posts FinalShutdown, an event this object lists among its
     * consumed events. The method reads theApplication directly, so getInstance must have run
     * before it is called.
     */
    public static void dispatchSCMEvent(int anEventID) {
        if(M11Debug.Development) {
            M11Debug.log(new StringBuffer().append("dispatchSCMEvent: anEventID=").append(Integer.toString(anEventID)).toString());
        }
        
        if(SERVICE_STOPPED == anEventID) {
            if(M11Debug.Development) {
                M11Debug.log("dispatchSCMEvent: received SERVICE_STOPPED message");
            }
            // The event bus is null until begin creates it, and the event is dropped until then.
            if(null != PicardApplication.theApplication.theEventBus) {
                if(M11Debug.Development) {
                    M11Debug.log("Sending FinalShutdown event");
                }
                // Logged regardless of the Development switch.
                M11Debug.log("setting final shutdown.");
                Event theEvent = new Event(FinalShutdown.kOid);
                PicardApplication.theApplication.theEventBus.update(theEvent);
            }
        }
    }
    
    //---------- isStartupComplete ----------//
    public static boolean isStartupComplete() {
        // Stays false when the singleton does not exist yet or the startup broadcast has not
        // finished.
        boolean theResult = false;
        
        if(M11Debug.Development) {
            M11Debug.log("isStartupComplete called");
        }
        
        if(null != theApplication) {
            theResult = theApplication.theAllStartedFlag;
        }
        
        return theResult;
    }
    
    //------------------------------------------------------------//
    // IM11Component Interface Methods
    
    /**
     * init
     *
     * @param aPermanentStorage IPermanentStorage
     *
     * @exception ComponentFailureException
     */
    public void init(IPermanentStorage aPermanentStorage) throws ComponentFailureException {
        // Only traces; the application's real setup happens in begin, not through these lifecycle
        // methods.
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        
        if (M11Debug.Invocations) {M11Debug.exit(this); }
    }
    
    /**
     * start
     *
     * @exception ComponentFailureException
     */
    public void start() throws ComponentFailureException {
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        
        if (M11Debug.Invocations) {M11Debug.exit(this); }
    }
    
    /**
     * start
     *
     * @param aTemporaryStorage ITemporaryStorage
     *
     * @exception ComponentFailureException
     */
    public void start(ITemporaryStorage aTemporaryStorage) throws ComponentFailureException {
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        
        if (M11Debug.Invocations) {M11Debug.exit(this); }
    }
    
    /**
     * stop
     */
    public void stop() {
        // Waking the thread parked in begin lets begin and run return, and in blocking mode lets
        // main return too; the monitor must be held for notify, or Java throws
        // IllegalMonitorStateException, which the catch would only log.
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        
        try {
            synchronized (theSleepObject) {
                theSleepObject.notify();
            } // end of synchronized (theSleepObject)
        } catch (Exception e) {
            if(M11Debug.Development) {
                M11Debug.log("Application.stop()");
            }
        }
        
        if (M11Debug.Invocations) {M11Debug.exit(this); }
    }
    
    /**
     * stop
     *
     * @param aTemporaryStorage ITemporaryStorage
     */
    public void stop(ITemporaryStorage aTemporaryStorage) {
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        
        if (M11Debug.Invocations) {M11Debug.exit(this); }
    }
    
    /**
     * suspend
     */
    public void suspend() {
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        
        if (M11Debug.Invocations) {M11Debug.exit(this); }
    }
    
    /**
     * resume
     */
    public void resume() {
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        
        if (M11Debug.Invocations) {M11Debug.exit(this); }
    }
    
    /**
     * getComponentID
     *
     * @return ComponentID
     */
    public ComponentID getComponentID() {
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        
        if (M11Debug.Invocations) {M11Debug.exit(this); }
        // The same group string is used as the key for this component's entries in permanent
        // storage.
        return new ComponentID(kApplicationGroup);
    }
    
    /**
     * getComponentName
     *
     * @return String
     */
    public String getComponentName() {
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        
        if (M11Debug.Invocations) {M11Debug.exit(this); }
        return kApplicationName;
    }
    
    /**
     * getComponentVersion
     *
     * @return String
     */
    public String getComponentVersion() {
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        
        if (M11Debug.Invocations) {M11Debug.exit(this); }
        return theComponentVersionNumber;
    }
    
    /**
     * getInterface
     *
     * @param anInterfaceId ObjectId
     *
     * @return Object
     *
     * @exception InvalidObjectIdException
     */
    public Object getInterface(ObjectId anInterfaceId)
    throws InvalidObjectIdException {
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        
        Object result = null;
        // All three supported interface oids resolve to this same object; any other oid throws,
        // skipping the exit trace.
        if (anInterfaceId.equals(M11Component.kOid)) {
            result = this;
        } else if (anInterfaceId.equals(DataSource.kOid)) {
            result = this;
        } else if (anInterfaceId.equals(EventConsumer.kOid)) {
            result = this;
        } else {
            if(M11Debug.Development) {
                M11Debug.log("getInterface: interface not supported (anInterfaceId)");
            }
            throw new InvalidObjectIdException("Interface Not Supported");
        }
        
        if (M11Debug.Invocations) {M11Debug.exit(this); }
        return result;
    }
    
    //------------------------------------------------------------//
    // IEventConsumer Interface Methods
    
    /**
     * registerEventProducer
     *
     * @param aProducer IEventProducer
     *
     * @exception RegistrationException
     */
    public void registerEventProducer(IEventProducer aProducer)
    throws RegistrationException {
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        
        // Only the latest producer is kept, so a second registration replaces the first.
        theEventProducer = aProducer;
        
        if (M11Debug.Invocations) {M11Debug.exit(this); }
    }
    
    /**
     * unRegisterEventProducer
     *
     * @param aProducer IEventProducer
     *
     * @exception RegistrationException
     */
    public void unRegisterEventProducer(IEventProducer aProducer)
    throws RegistrationException {
        
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        
        // Works through the stored producer, so registerEventProducer must have been called first.
        theEventProducer.unRegisterEventConsumer(this);
        
        if (M11Debug.Invocations) {M11Debug.exit(this); }
    }
    
    /**
     * getConsumedEvents
     *
     * @return Enumeration
     */
    public Enumeration getConsumedEvents() {
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        // A fresh vector each call; FinalShutdown is the only entry, and it is the only event
        // update acts on.
        Vector theEvents = new Vector();
        theEvents.addElement(FinalShutdown.kOid);
        
        if (M11Debug.Invocations) {M11Debug.exit(this); }
        return theEvents.elements();
    }
    
    /**
     * update
     *
     * @param anEvent Event
     */
    public void update(Event anEvent) {
        
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        
        // Events with any other oid only produce trace output.
        if(anEvent.getObjectId().equals(FinalShutdown.kOid)) {
            // Before we terminate, we need to stop monitoring
            if(null != PicardApplication.theApplication.theDataBus) {
                if(M11Debug.Development) {
                    M11Debug.log("sending StopMonitoring message");
                }
                // Reached only after begin created the data bus; stop_result stays null when set
                // throws, and that case is logged below.
                SetResult stop_result = null;
                try {
                    stop_result = PicardApplication.theApplication.theDataBus.set(StopMonitoring.kOid,null);
                } catch (Exception e) {
                    if(M11Debug.Critical) {
                        M11Debug.log(new StringBuffer().append("Could not stop monitoring. ").append(e).toString());
                    }
                }
                
                // Success or failure is only logged; shutdown goes on to terminate components
                // either way.
                if(null != stop_result) {
                    try {
                        if(stop_result.wasSuccessful()) {
                            if(M11Debug.Development) {
                                M11Debug.log("StopMonitoring message sent successfully");
                            }
                        } else {
                            if(M11Debug.Development) {
                                M11Debug.log("Error sending StopMonitoring message.");
                            }
                        }
                    } catch (Exception e) {
                        if(M11Debug.Critical) {
                            M11Debug.log(new StringBuffer().append("Could not stop monitoring. ").append(e).toString());
                        }
                    }
                } else {
                    if(M11Debug.Development) {
                        M11Debug.log("stop_result is null");
                    }
                }
            }
            // Now we stop all of the other registered components
            try {
                // Calls this object's own set, whose Terminate branch stops all components through
                // the manager; this runs after the stop-monitoring request, and a failure is
                // logged and swallowed.
                this.set(Terminate.kOid, new Object());
            } catch (Exception e) {
                if(M11Debug.Development) {
                    M11Debug.log("update: terminate set failed");
                }
            }
        }
        
        if (M11Debug.Invocations) {M11Debug.exit(this); }
    }
    
    //------------------------------------------------------------//
    // IDataSource Interface Methods
    
    /**
     * set
     *
     * @param anOid ObjectId
     * @param aValue Object
     *
     * @return SetResult
     *
     * @exception InvalidObjectIdException
     */
    public SetResult set(ObjectId anOid, Object aValue)
    throws InvalidObjectIdException {
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        
        // aValue is not read by either branch; only the oid selects the action.
        SetResult theResult = new SetResult();
        if (anOid.equals(Terminate.kOid)) {            // terminate
            // Needs begin to have created the component manager.
            theComponentManager.stopAllComponents();
            theResult.setSuccessful(true);
        } else if(anOid.equals(Debug.kOid)) {
            try {
                // Re-reads the three keys begin used, so changed storage entries take effect at
                // runtime. Steps run in order: if a read or cast fails, earlier settings stay
                // applied and later ones are skipped.
                DEBUG.SetLogging((Boolean) (thePermanentStorage.readData(getComponentID(), kDebugLoggingEnabledIdentifier)));
                DEBUG.SetTracing((Boolean) (thePermanentStorage.readData(getComponentID(), kDebugTracingEnabledIdentifier)));
                DEBUG.SetOutputStream(DEBUG.CreateFileOutputStream((String) (thePermanentStorage.readData(getComponentID(), kDebugLoggingFileName))));
            } catch (Exception e) {
                if(M11Debug.Development) {
                    M11Debug.log("Application could not get debug info from permanent storage");
                }
            }
        } else {
            if(M11Debug.Development) {
                M11Debug.log("set: Bad object ID.");
            }
            // Every oid other than Terminate and Debug throws.
            throw new InvalidObjectIdException();
        }
        
        if (M11Debug.Invocations) {M11Debug.exit(this); }
        return theResult;
    }
    
    /**
     * get
     *
     * @param anOid ObjectId
     *
     * @return GetResult
     *
     * @exception InvalidObjectIdException
     * @exception CommunicationException
     */
    public GetResult get(ObjectId anOid)
    throws InvalidObjectIdException, CommunicationException {
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        GetResult theResult = new GetResult();
        
        // Listof is forwarded to the component manager with the same oid; the three directory oids
        // are answered by the Directory object built on permanent storage in begin.
        if (anOid.equals(Listof.kOid)) {
            // return the list of components
            theResult.setValue(theComponentManager.get(anOid));
        } else if (anOid.equals(CurrentDirectory.kOid)) {
            // return the current directory
            theResult.setValue(theDirectory.getFullApplicationDirectory());
        } else if (anOid.equals(ComponentDirectory.kOid)) {
            // return the component directory
            theResult.setValue(theDirectory.getFullComponentDirectory());
        } else if (anOid.equals(ExeDirectory.kOid)) {
            // return the executable directory
            theResult.setValue(theDirectory.getExeDirectory());
        } else if (anOid.equals(Name.kOid)) {
            // Reflects whatever name begin loaded, or the default.
            theResult.setValue(new String(theApplicationName));
        } else if (anOid.equals(M11VersionNumber.kOid)) {
            theResult.setValue(new String(theArchitectureVersion));
        } else {
            if(M11Debug.Development) {
                M11Debug.log("get: Bad object ID.");
            }
            throw new InvalidObjectIdException();
        }
        if (M11Debug.Invocations) {M11Debug.exit(this); }
        return theResult;
    }
    
    /**
     * get
     *
     * @param anOid ObjectId
     * @param anInterfaceId int
     *
     * @return GetResult
     *
     * @exception InvalidObjectIdException
     * @exception CommunicationException
     */
    public GetResult get(ObjectId anOid, int anInterfaceId)
    throws InvalidObjectIdException, CommunicationException {
        if(M11Debug.Invocations) { M11Debug.enter(this); }
        GetResult theResult = null;
        Availability theInterfaceAvailability = null;
        
        // interface ids run 0 to 3. For id 1, get(Listof,1), get(Add,1) and get(Remove,1) hold
        // Availability(true), and every other oid, such as Name, holds Availability(false). Ids 2
        // and 3 return an error-flagged result for any oid, and any other id throws.
        switch(anInterfaceId) {
            case 0:        // get
                // Behaves exactly like the one-argument get, including its exceptions for unknown
                // oids.
                theResult = this.get(anOid);
                break;
                
            case 1:        // getAvailable
                if (anOid.equals(Listof.kOid)) {
                    theInterfaceAvailability = new Availability(true);
                    theResult = new GetResult();
                    theResult.setValue(theInterfaceAvailability);
                } else if (anOid.equals(Add.kOid)) {
                    theInterfaceAvailability = new Availability(true);
                    theResult = new GetResult();
                    theResult.setValue(theInterfaceAvailability);
                } else if (anOid.equals(Remove.kOid)) {
                    theInterfaceAvailability = new Availability(true);
                    theResult = new GetResult();
                    theResult.setValue(theInterfaceAvailability);
                } else {
                    theInterfaceAvailability = new Availability(false);
                    theResult = new GetResult();
                    theResult.setValue(theInterfaceAvailability);
                }
                break;
                
            case 2:        // getUnit
                theResult = new GetResult();
                theResult.setError();
                break;
                
            case 3:        // getDisabled
                theResult = new GetResult();
                theResult.setError();
                break;
                
            default:
                if(M11Debug.Development) {
                    M11Debug.log("get: Bad object ID or type (anOid, type)");
                }
                throw new InvalidObjectIdException();
        }
        
        if(M11Debug.Invocations) { M11Debug.exit(this); }
        return theResult;
    }
    
    /**
     * get
     *
     * @param anOid ObjectId
     * @param aFilter Object
     *
     * @return GetResult
     *
     * @exception InvalidObjectIdException
     */
    public GetResult get(ObjectId anOid, Object aFilter)
    throws InvalidObjectIdException {
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        
        if (M11Debug.Invocations) {M11Debug.exit(this); }
        // Every filtered get throws, whatever the oid or filter.
        throw new InvalidObjectIdException();    // filtered get is not supported
    }
    
    /**
     * getSupportedOids
     *
     * @return Enumeration
     */
    public Enumeration getSupportedOids() {     // the component support these oids
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        
        if (M11Debug.Invocations) {M11Debug.exit(this); }
        // Returns the nine oids added in begin.
        return theSupportedOids.elements();
    }
    
    /**
     * Both events are built first, but they are posted only when the singleton and its event bus
     * exist; before begin creates the bus, the request leaves only the first log line.
     */
    public static void notifyPowerSuspend() {
        if(OEMDebug.OEM) {
            OEMDebug.log("Request received from OS to suspend.");
        }
        Event anEvent = new Event(OSPowerSuspend.kOid);
        //Set both the begin and end suspend events
        Event anEvent2 = new Event(OSPowerSuspend.kOid,false);
        if((PicardApplication.theApplication != null) && (PicardApplication.theApplication.theEventBus != null)) {
            PicardApplication.theApplication.theEventBus.update(anEvent);
            PicardApplication.theApplication.theEventBus.update(anEvent2);
            if(OEMDebug.OEM) {
                OEMDebug.log("OSPowerSuspend event sent.");
            }
        }
    }
    
    //------------------------------------------------------------//
    // Private Design Implementation
    
    /**
     * Application
     */
    private PicardApplication() {
        // Does no setup: every bus, manager and storage field stays null until begin runs, which
        // is why the static hooks check the event bus for null.
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        
        if (M11Debug.Invocations) {M11Debug.exit(this); }
    }
    
    /**
     * Order matters: storage comes first because the name, debug settings, Directory and manager
     * all read it; the buses must exist before the manager is initialised; components are
     * registered, then started, then told AllComponentsStarted. The method ends only when the
     * monitor wait ends.
     */
    private void begin(String startingArg)
    throws MissingResourceException {
        if (M11Debug.Invocations) {M11Debug.enter(this); }
        
        // Rebuilt on each call and never changed afterwards.
        theSupportedOids = new Vector();
        theSupportedOids.addElement(Listof.kOid);
        theSupportedOids.addElement(Remove.kOid);
        theSupportedOids.addElement(Add.kOid);
        theSupportedOids.addElement(ComponentDirectory.kOid);
        theSupportedOids.addElement(CurrentDirectory.kOid);
        theSupportedOids.addElement(ExeDirectory.kOid);
        theSupportedOids.addElement(Group.kOid);
        theSupportedOids.addElement(Name.kOid);
        theSupportedOids.addElement(M11VersionNumber.kOid);      // we will return the M11 Architecture version
        
        /*------------------------------------------*/
        /*-- Layer 2                              --*/
        /*------------------------------------------*/
        // Permanent Storage Object
        try {
            // If creation fails, the error is printed to standard output and thePermanentStorage
            // stays null; the readData call below then throws NullPointerException, which the
            // StorageEntryException handler does not catch, so begin ends and run logs the
            // failure.
            thePermanentStorage = PermanentStorageFactory.Create(storageValue);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Application.begin error: ").append(e.toString()).toString());}
        
        // Set the permanent storage application name
        try {
            // Only a StorageEntryException falls back to the default name.
            theApplicationName = (String) thePermanentStorage.readData(getComponentID(),kApplicationNameIdentifier);
        } catch (StorageEntryException e) {
            if(M11Debug.Development) {
                M11Debug.log("Application Name or copyright was not found - using default.");
            }
        }
        
        // Obtain whether or not logging/tracing is to be enabled at startup
        try {
            // Same sequence as the Debug branch of set: a failed read or cast stops the remaining
            // steps, and earlier ones stay applied.
            DEBUG.SetLogging((Boolean) (thePermanentStorage.readData(getComponentID(), kDebugLoggingEnabledIdentifier)));
            DEBUG.SetTracing((Boolean) (thePermanentStorage.readData(getComponentID(), kDebugTracingEnabledIdentifier)));
            DEBUG.SetOutputStream(DEBUG.CreateFileOutputStream((String) (thePermanentStorage.readData(getComponentID(), kDebugLoggingFileName))));
        } catch (Exception e) {
            if(M11Debug.Development) {
                M11Debug.log("Application could not get debug info from permanent storage");
            }
        }
        
        // Directory Object
        theDirectory = new Directory(thePermanentStorage);
        // The Directory above wraps permanent storage and later answers the three directory
        // queries in get.
        if(M11Debug.Development) {M11Debug.log("Created thePermanentStorage"); }
        
        // Data Bus and Event Bus
        theDataBus  = new DataBus();
        // Both buses are passed to the component manager below; the event bus is also what the
        // static hooks and dispatchSCMEvent post to.
        theEventBus = new EventBus();
        if(M11Debug.Development) {M11Debug.log("Created EventBus DataBus"); }
        
        /*------------------------------------------*/
        /*-- Layer 1                              --*/
        /*------------------------------------------*/
        
        // Component Manager
        theComponentManager = new M11ComponentManager();
        // The manager receives both buses and storage, and must be initialised before components
        // are added and started.
        theComponentManager.init(theDataBus, theEventBus, thePermanentStorage);
        if(M11Debug.Development) {M11Debug.log("Created theComponentManager"); }
        
        // Component Factory
        theComponentFactory = new ComponentFactory();
        // This object is appended last, so the manager receives the application alongside the
        // factory-made components.
        Vector theVector = theComponentFactory.createAll();
        theVector.addElement(this);
        Enumeration theEnumeration = theVector.elements();
        Vector theComponentVector = new Vector();
        // Each element is cast to IM11Component; an object that does not implement it throws
        // ClassCastException, which ends begin.
        while(theEnumeration.hasMoreElements()) {
            theComponentVector.addElement((IM11Component) theEnumeration.nextElement());
        }
        if(M11Debug.Development) {M11Debug.log("Created all components"); }
        
        /*------------------------------------------*/
        /*-- Layer 0                              --*/
        /*------------------------------------------*/
        
        // Register the components
        theComponentManager.addM11Components(theComponentVector);
        
        // Starts the registered components; the broadcast below follows only after this call
        // returns.
        theComponentManager.start();
        if(M11Debug.Development) {
            M11Debug.log(" ");
        }
        if(M11Debug.Development) {
            M11Debug.log("Application:   All components have received started call. ");
        }
        if(M11Debug.Development) {
            M11Debug.log(" ");
        }
        
        // Inform all components registered as AllComponentsStarted event consumers...
        Event anEvent = new Event(AllComponentsStarted.kOid);
        // Posted after every component has had its start call; the flag is set only after this
        // call returns, so isStartupComplete cannot report true before the broadcast.
        theEventBus.update(anEvent);
        theAllStartedFlag = true;
        
        try {
            // Parks the startup thread until stop calls notify; an exception here, for example an
            // interrupt, also ends the wait and lets begin return.
            synchronized (theSleepObject) {
                theSleepObject.wait();
            } // end of synchronized (theSleepObject)
        } catch (Exception e) {
            if(M11Debug.Development) {
                M11Debug.log("Application Terminated");
            }
        }
        
        /*------------------------------------------*/
        /*-- Terminate                            --*/
        /*------------------------------------------*/
        if(M11Debug.Development) {
            // Reached after a wake-up or a failed wait; begin then returns to run, which logs the
            // exit.
            M11Debug.log("Application Terminated");
        }
    }
    
    
    /**
     * Same pattern as notifyPowerSuspend with OSPowerResume: two events, posted only when the
     * singleton and its event bus exist.
     */
    public static void notifyPowerResume() {
        if(OEMDebug.OEM) {
            OEMDebug.log("OS returned from suspend state.");
        }
        Event anEvent = new Event(OSPowerResume.kOid);
        //Set both the begin and end resume events
        Event anEvent2 = new Event(OSPowerResume.kOid,false);
        if((PicardApplication.theApplication != null) && (PicardApplication.theApplication.theEventBus != null)) {
            PicardApplication.theApplication.theEventBus.update(anEvent);
            PicardApplication.theApplication.theEventBus.update(anEvent2);
            if(OEMDebug.OEM) {
                OEMDebug.log("Power resume, hibernation pending clear, and hibernation starting clear events sent.");
            }
        }
    }
    
} // end of class PicardApplication
