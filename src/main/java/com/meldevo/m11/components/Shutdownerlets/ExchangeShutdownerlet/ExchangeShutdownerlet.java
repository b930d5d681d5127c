/*
 * Wraps a shutdown step for Microsoft Exchange as a pluggable component that answers gets and sets
 * keyed by object ids. init reads saved settings from permanent storage, field by field, and falls
 * back to built-in defaults for any that cannot be read. It then loads a native library and asks
 * it whether Exchange is installed, and builds the list of supported ids. start must come after
 * setDataSource, because it looks up the shutdownerlet directory through that data source to build
 * the name formatter. A set on the Shutdown id, when enabled, launches a delayed runner thread for
 * the shutdown executable and keeps it so that a later cancel set can stop every pending run;
 * theComponentIsEnabled, cleared by suspend and set by resume and start, gates the get and set
 * paths that test it.
 */
package com.meldevo.m11.components.Shutdownerlets.ExchangeShutdownerlet;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.components.Shutdownerlets.ExchangeShutdownerlet.Formatters.ExchangeShutdownerletNameFormatter;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.host.operatingSystemGroup.OSShutdownType;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.Exchange;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.OSshutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.AskConfigAgain;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Available;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.CancelShutdownerletRun;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.DelayBeforeExecuting;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Enabled;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.ID;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Name;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.RecommendConfig;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Shutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.ShutdownerletDirectory;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.TimeToExecute;
import com.meldevo.util.OEMDebug.OEMDebug;
import com.meldevo.util.thread.DelayedExeRunner;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Encapsulates all of the functionality required to support Exchange.
 */
public class ExchangeShutdownerlet implements IComponent, IM11Component, IDataSource, IDataConsumer
{
    // This component's fixed data
        private static final String kExchangeShutdownerletName = "Microsoft Exchange";
        /**
         * Serves as the component id for this component's own storage keys, and is also passed to
         * every DelayedExeRunner started by a Shutdown set.
         */
        private static final String kComponentId = "ExchangeShutdownerlet";
        /**
         * An instance constant rather than static, returned unchanged by getComponentVersion.
         */
        private final String kComponentVersion = "1.0.0";
        
    // Whether the component currently answers gets and sets
        private boolean theComponentIsEnabled = true;
        
    // Keys for reading/writing to the permanent storage
        private static final String kTotalExecutionTime = "TotalExecutionTime";
        /**
         * Only the Enabled, ExecutionDelay, TotalExecutionTime and AskAgain keys are ever written
         * back, by set; the others are only read in init.
         */
        private static final String kExecutionDelay = "ExecutionDelay";
        /**
         * Read in init under the containing Shutdownerlets component id, not under this
         * component's own id.
         */
        private static final String kShutdownExe =   "ShutdownExe";
        private static final String kEnabledState = "Enabled"; // Yes, this is the same as the OID, but that is ok
        private static final String kDLLName = "DLLName";
        /**
         * Also read under the Shutdownerlets id; all other keys here use kComponentId.
         */
        private static final String kDLLPath = "DLLPath";
        /**
         * Component id returned by getShutdownerletCompID, used for the settings this component
         * reads from its container's storage.
         */
        private static final String kShutdownerletCompId = "Shutdownerlets";
        private static final String kAskAgain = "AskAgain";
        
    // default exchange data
        private final String kDefaultTotalTimeToExecute = "60";
        /**
         * A zero delay means a Shutdown set hands the runner a delay of 0 unless storage or a set
         * supplies another value.
         */
        private final int kDefaultExecutionDelay = 0;
        /**
         * Stays false when the native library cannot be loaded, since init only replaces it after
         * IsInstalled returns.
         */
        private final boolean kDefaultAvailableState = false;
        /**
         * With this default a Shutdown set launches nothing until Enabled is set to true or a
         * stored true value is read.
         */
        private final boolean kDefaultEnabledState = false;
        private final String kDefaultShutdownExe = "appshut.exe";
        /**
         * Name passed to System.loadLibrary in init, and also used to build the DLL file name
         * given to the shutdown executable.
         */
        private final String kDefaultDLLName = "ShutdownExchange";        
        /**
         * True by default, so getRecommendState can recommend enabling until the AskConfigAgain id
         * is set to false.
         */
        private final boolean kDefaultAskAgain = true;
    
    // Publishes all supported OIDs
        private Vector theSupportedOids;
    
    // the current exchange data
        private Integer theTotalTimeToExecute = new Integer(kDefaultTotalTimeToExecute);
        private Integer theExecutionDelay = new Integer(kDefaultExecutionDelay);
        private Boolean theAvailableState =  new Boolean(kDefaultAvailableState);
        private Boolean theEnabledState =  new Boolean(kDefaultEnabledState);
        private String theExecutableName = kDefaultShutdownExe;
        private String theDLLName = kDefaultDLLName;
        /**
         * Empty by default, so the DLL argument built in set is just the DLL name plus ".dll".
         */
        private String theDLLPath = "";
        private Boolean theAskAgain = new Boolean (kDefaultAskAgain);
    
    // Inter-component communication
        private IDataSource theDataSource;
        
    // Used to format the exchange name
        private ExchangeShutdownerletNameFormatter theExchangeShutdownerletNameFormatter;
        
    // Used to read/write to permanent storage
        private IPermanentStorage thePermanentStorage;
        
    // for keeping track of run exes
        private Vector theDelayedExes;
        

    /**
     * Constructor
     */    
        public ExchangeShutdownerlet()
        {
            // Initialize the set
            theDelayedExes = new Vector();
        }

    /**
     * Only the M11Component interface id is answered, by returning this object; every other id
     * throws.
     */
    public Object getInstanceOf ( ObjectId anInterfaceID )
                    throws InvalidObjectIdException
    {

        Object anObject = null;

        if( M11Debug.Invocations )
        {
            M11Debug.enter( this );
        }

        // Compared with equals, so any ObjectId equal to M11Component.kOid matches.
        if ( anInterfaceID.equals( M11Component.kOid ) )
        {
            anObject = this;
        }
        else
        {
            if( M11Debug.Verbose )
            {
                M11Debug.log( M11Debug.kSeverityVerbose, "Invalid anIntefaceID request" );
            }

            // Throwing here skips the exit trace below.
            throw new InvalidObjectIdException();
        }

        if( M11Debug.Invocations )
        {
            M11Debug.exit( this );
        }

        return anObject;

    }

    /**
     * Initialize the component
     */    
        public void init(IPermanentStorage thePermanentStorage)
        {
            if( M11Debug.Invocations )
            {
                M11Debug.enter( this );
            }
            
            // Stored before any read because set later writes changed values through this same
            // reference.
            this.thePermanentStorage = thePermanentStorage;
            
            // populate our fields so we can use the stored if it is there
                try
                {
                    // Each setting is read in its own try block, so a failed read or a value of
                    // the wrong type raising ClassCastException leaves only that one field at its
                    // default.
                    theTotalTimeToExecute = ((Integer)this.thePermanentStorage.readData(getComponentID(), kTotalExecutionTime));
                }
                catch (Exception ex)
                {
                    if (M11Debug.Verbose)
                    {
                        M11Debug.log(M11Debug.kSeverityVerbose, "Could not read total execution time.  Using default of " +
                            theTotalTimeToExecute);
                    }
                }

                try
                {
                    theExecutionDelay = ((Integer)this.thePermanentStorage.readData(getComponentID(), kExecutionDelay));
                }
                catch (Exception ex)
                {
                    if (M11Debug.Verbose)
                    {
                        M11Debug.log(M11Debug.kSeverityVerbose, "Could not read execution delay.  Using default of " +
                            theExecutionDelay);
                    }
                }
                
                try
                {
                    // Unlike the time, delay and enabled settings, the executable name comes from
                    // the Shutdownerlets component's storage.
                    theExecutableName = (String)this.thePermanentStorage.readData(getShutdownerletCompID(), kShutdownExe);
                }
                catch (Exception ex)
                {
                    if (M11Debug.Verbose)
                    {
                        M11Debug.log(M11Debug.kSeverityVerbose, "Could not read exe name.  Using default of " +
                            theExecutableName);
                    }
                }
                
                try
                {
                    // The log text below says delay, but this read restores the enabled flag used
                    // by set on the Shutdown id.
                    theEnabledState = ((Boolean)this.thePermanentStorage.readData(getComponentID(), kEnabledState));
                }
                catch (Exception ex)
                {
                    if (M11Debug.Verbose)
                    {
                        M11Debug.log(M11Debug.kSeverityVerbose, "Could not read enabled delay.  Using default of " +
                            theEnabledState);
                    }
                }
                
                try
                {
                    theAskAgain = ((Boolean)this.thePermanentStorage.readData(getComponentID(), kAskAgain));
                }
                catch (Exception ex)
                {
                    if (M11Debug.Verbose)
                    {
                        M11Debug.log(M11Debug.kSeverityVerbose, "Could not read Ask Again Value.  Using default of " +
                            theAskAgain);
                    }
                }
                
                try
                {
                    // The same name is both loaded as a native library below and passed to the
                    // shutdown executable as a DLL file in set.
                    theDLLName = ((String)this.thePermanentStorage.readData(getComponentID(), kDLLName));
                }
                catch (Exception ex)
                {
                    if (M11Debug.Verbose)
                    {
                        M11Debug.log(M11Debug.kSeverityVerbose, "Could not read DLL Name.  Using default of " +
                            theDLLName);
                    }
                }
                
                
                try
                {
                    // Concatenated directly in front of the DLL name in set, so a stored path such
                    // as "C:\x\" yields "C:\x\ShutdownExchange.dll", while a path without a
                    // trailing separator runs into the name.
                    theDLLPath = ((String)this.thePermanentStorage.readData(getShutdownerletCompID(), kDLLPath));
                }
                catch (Exception ex)
                {
                    if (M11Debug.Verbose)
                    {
                        M11Debug.log(M11Debug.kSeverityVerbose, "Could not read DLL Path.  Using default of " +
                            theDLLPath);
                    }
                }

        // Initialize the available state of the component
                try
                {
                    // See if we can load the DLL
                    LoadDLL(theDLLName);
                    
                    // see if Exchange is installed, and set the available state appropriatly
                    boolean anAvailabilityState = IsInstalled();
                    // IsInstalled is native and only resolves after the library above loads; if
                    // either step raises UnsatisfiedLinkError, the catch below leaves the
                    // available state at false.
                    theAvailableState = new Boolean(anAvailabilityState);
                    if (M11Debug.Verbose)
                    {
                        M11Debug.log(M11Debug.kSeverityVerbose,
                                     "Exchange available state is " + theAvailableState);
                    }
                }
                catch (UnsatisfiedLinkError ex)
                {
                        // Only UnsatisfiedLinkError is caught, so init still goes on to build the
                        // supported ids after a load failure.
                        if (M11Debug.Critical)
                        {
                            M11Debug.log(
                            "Unable to determine install status for Exchange.  Exception: " + ex);
                        }
                        
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log(
                            "Unable to determine install status for Exchange.  Exception: " + ex);
                        }
                }
    
        // Initialize the supported oids
                theSupportedOids = new Vector();		
                // getSupportedOids enumerates this Vector, so it has no value until init has run.
                theSupportedOids.addElement(Available.kOid);
                theSupportedOids.addElement(DelayBeforeExecuting.kOid);
                theSupportedOids.addElement(Enabled.kOid);
                theSupportedOids.addElement(ID.kOid);
                theSupportedOids.addElement(Name.kOid);
                theSupportedOids.addElement(Shutdown.kOid);
                theSupportedOids.addElement(TimeToExecute.kOid);
                theSupportedOids.addElement(RecommendConfig.kOid);
                theSupportedOids.addElement(OSShutdownType.kOid);
                
            if( M11Debug.Invocations )
            {
                M11Debug.exit(this);
            }
        }
        
    /**
     * Starts the component
     */    
        public void start() throws ComponentFailureException
        {
            if( M11Debug.Invocations )
            {
                M11Debug.enter(this);
            }

            // Initialize ourselvs to the Exchange Shutdownerlet Directory path
                try
                {
                    // Needs the data source given to setDataSource; any exception here, including
                    // a missing source or a value that is not a String, becomes a
                    // ComponentFailureException.
                    String aPath = (String)theDataSource.get(ShutdownerletDirectory.kOid).getValue();
                    // Create the name formatter
                        theExchangeShutdownerletNameFormatter = new ExchangeShutdownerletNameFormatter(aPath);
                    // set the enabled flag
                        theComponentIsEnabled = true;
                }
                catch (Exception e)
                {
                if (M11Debug.Critical)
                {
                    M11Debug.log ("Could not locate Shutdownerlet directory");
                }
                if (OEMDebug.OEM)
                {
                    OEMDebug.log ("Could not locate Shutdownerlet directory");
                }
                // Thrown after logging, so a failed start leaves
                // theExchangeShutdownerletNameFormatter unset and get type 3 on Name has no
                // formatter to return.
                throw new ComponentFailureException (getComponentName());
                }
                
            if( M11Debug.Invocations )
            {
                M11Debug.exit(this);
            }
        }
    
    /**
     * Restarts the component from the specified cache
     * @param theCache Cache to restart from
     */    
        public void start(ITemporaryStorage theCache)
            throws ComponentFailureException
        {
            if( M11Debug.Invocations )
            {
                M11Debug.enter(this);
            }

            try
            {
            // Reads the Vector written by stop(ITemporaryStorage): index 0 is the total execution
            // time, 1 the execution delay, 2 the enabled flag; every other field keeps the value
            // init gave it.
            Vector vec = theCache.getVector();
            theTotalTimeToExecute = (Integer)vec.elementAt(0);
            theExecutionDelay = (Integer) vec.elementAt(1);
            theEnabledState = (Boolean)vec.elementAt(2);
            
            // complete the start
                start();
            }
            catch (ClassCastException e)
            {
            // Trouble reading the data from the cache
            if (M11Debug.Critical)
            {
                M11Debug.log ("Could not restart the component");
            }
            if (OEMDebug.OEM)
            {
                OEMDebug.log ("Could not restart the component");
            }
            // Only a ClassCastException from the casts above reaches this path; a failure inside
            // start() propagates as its own ComponentFailureException.
            throw new ComponentFailureException (getComponentName());
            }

            if( M11Debug.Invocations )
            {
                M11Debug.exit(this);
            }
        }
    
    /**
     * Returns an instances of a specific interface
     * @param theInterfaceID Interface ID for the specified interface
     * @return Object the interface object
     * @exception InvalidObjectIdException If theInterfaceID is not
     *                                     supported
     */    
        public Object getInterface (ObjectId theInterfaceID)
        throws InvalidObjectIdException
        {
            if( M11Debug.Invocations )
            {
                M11Debug.enter( this );
            }

            Object theResult = null;
    
            // Both the DataSource and the DataConsumer interface ids resolve to this same object.
            if (theInterfaceID.equals (DataSource.kOid))
            {
                theResult = this;
            }
            else if (theInterfaceID.equals (DataConsumer.kOid))
            {        
                theResult = this;
            }
            else
            {
                if (M11Debug.Verbose)
                {
                M11Debug.log (
                    M11Debug.kSeverityVerbose, "Bad interface ID " + theInterfaceID);
                }
                // Throwing here skips the exit trace below.
                throw new InvalidObjectIdException("Interface Not Supported");
            }
                
            if( M11Debug.Invocations )
            {
                M11Debug.exit(this);
            }

            return theResult;
        }
        
    /**
     * Stops the comonent
     */    
        public void stop()
        {
            // Only tracing happens here; theComponentIsEnabled and any pending delayed runners are
            // left as they are.
            if( M11Debug.Invocations )
            {
                M11Debug.enter(this);
            }
    
            if( M11Debug.Invocations )
            {
                M11Debug.exit(this);
            }
        }
    
    /**
     * Stops the component and caches necessary data for restart
     * @param theCache Cache to store necessary data
     */    
        public void stop(ITemporaryStorage theCache)
        {
            if( M11Debug.Invocations )
            {
                M11Debug.enter(this);
            }

            // Cache the data
                Vector vec = new Vector();
                // The order of these three elements must match the indexes that
                // start(ITemporaryStorage) reads back.
                vec.addElement(theTotalTimeToExecute);
                vec.addElement(theExecutionDelay);
                vec.addElement(theEnabledState);
                theCache.saveVector(vec);
                
            // Called after the cache is saved, though stop() itself only traces.
            stop(); // stop the component (same implementation)

            if( M11Debug.Invocations )
            {
                M11Debug.exit(this);
            }
        }
        
    /**
     * Suspends the component
     */    
        public void suspend()
        {
            if( M11Debug.Invocations )
            {
                M11Debug.enter(this);
            }

            // While false, get(ObjectId) returns an error result, get with a type returns an empty
            // result, and every set reports failure.
            theComponentIsEnabled = false;

            if( M11Debug.Invocations )
            {
                M11Debug.exit(this);
            }
        }
    
    /**
     * Resumes the component
     */    
        public void resume()
        {
            if( M11Debug.Invocations )
            {
                M11Debug.enter(this);
            }

            // Only the gate flag is restored; no settings are reread.
            theComponentIsEnabled = true;

            if( M11Debug.Invocations )
            {
                M11Debug.exit(this);
            }
        }
    
    /**
     * Returns the name of the component
     */    
        public String getComponentName()
        {
            if( M11Debug.Invocations )
            {
                M11Debug.enter( this );
                M11Debug.exit( this );
            }
    
            // Also the value get returns for the Name id and the text ComponentFailureException is
            // built with.
            return kExchangeShutdownerletName;
        }
    
    /**
     * Returns the ID of the component
     */    
        public ComponentID getComponentID()
        {
            if( M11Debug.Invocations )
            {
                M11Debug.enter( this );
                M11Debug.exit( this );
            }
            // A fresh ComponentID is built on each call from kComponentId and used as the storage
            // key for this component's own settings.
            return new ComponentID(kComponentId);
        }
        
        // Gets the CompID for the containing component
        public ComponentID getShutdownerletCompID()
        {
            // Identifies the containing Shutdownerlets component whose storage holds the
            // executable name and DLL path.
            return new ComponentID(kShutdownerletCompId);
        }
    
    /**
     * Returns the component version
     */    
        public String getComponentVersion()
        {
            if( M11Debug.Invocations )
            {
                M11Debug.enter( this );
                M11Debug.exit( this );
            }
        
            // Returns the instance constant kComponentVersion.
            return kComponentVersion;
        }
    
    /**
     * Gets a value for a given ID with a specific get type
     * @param theObjectUUID Type of get to perform
     * @param theObjectID Key for the object to get the value of
     */    
        public GetResult get(ObjectId theObjectID, int theObjectUUID)
                    throws InvalidObjectIdException
        {
            if( M11Debug.Invocations )
            {
                M11Debug.enter( this );
            }
            
            GetResult theResult = new GetResult();
    
            // When the component is disabled this overload returns a new GetResult with no value
            // and no error set, unlike get(ObjectId), which marks an error.
            if (theComponentIsEnabled)
            {
                // Type 0 delegates to get(ObjectId), 1 always reports the item as available, 2
                // always returns an error result, and 3 returns the name formatter for the Name id
                // only; any other type throws.
                switch (theObjectUUID)
                {
                case 0 :
                    theResult = get(theObjectID);
                    break;
                case 1 :
                    theResult.setValue(new Availability(true));
                    break;
                case 2 :
                    theResult = new GetResult();
                    theResult.setError();
                    break;
                case 3 :
                    // Supported OIDs:
                    if (theObjectID.equals(Name.kOid))
                    {
                        // The formatter is created in start, so before a successful start this
                        // hands back no formatter.
                        theResult.setValue (theExchangeShutdownerletNameFormatter);
                    }
                    else
                    {
                        // Throws even though the component is enabled, because type 3 supports
                        // only the Name id.
                        throw new InvalidObjectIdException();
                    }
                    break;
                default:
                    if (M11Debug.Verbose)
                    {
                        M11Debug.log(M11Debug.kSeverityVerbose, "Invalid get type");
                    }
                    throw new InvalidObjectIdException();
                }
            }

            if( M11Debug.Invocations )
            {
                M11Debug.exit( this );
            }
    
            return theResult;
        }
    
    /**
     * Gets the value for a given ID
     * @param theObjectID Key for the object to get the value of
     */    
        public GetResult get(ObjectId theObjectID)
        {
            if( M11Debug.Invocations )
            {
                M11Debug.enter( this );
            }
            
            GetResult theResult = new GetResult();
    
            if (theComponentIsEnabled)
            {
                try
                {
                    // Supported OIDs:
                    if (theObjectID.equals(ID.kOid))
                    {
                        theResult.setValue (Exchange.kOid); // id
                    }
                    else if (theObjectID.equals (Name.kOid))
                    {
                        theResult.setValue (kExchangeShutdownerletName);
                    }
                    else if (theObjectID.equals (Available.kOid))
                    {
                        // Reflects what the native IsInstalled call reported during init; it is
                        // never updated afterwards.
                        theResult.setValue (theAvailableState);
                    }
                    else if (theObjectID.equals (Enabled.kOid))
                    {
                        theResult.setValue (theEnabledState);
                    }
                    else if (theObjectID.equals (DelayBeforeExecuting.kOid))
                    {
                        theResult.setValue (theExecutionDelay);
                    }
                    else if (theObjectID.equals (TimeToExecute.kOid))
                    {
                        theResult.setValue (theTotalTimeToExecute);
                    }
                    else if (theObjectID.equals (OSShutdownType.kOid))
                    {
                        theResult.setValue (OSshutdown.kOid);
                    }
                    else if (theObjectID.equals (RecommendConfig.kOid))
                    {
                        // Return the recommned value
                            theResult.setValue(getRecommendState());
                    }
                    else
                    {
                        if (M11Debug.Development)
                        {
                            M11Debug.log (
                                M11Debug.kSeverityDevelopment, "Unsupported OID");
                        }
                        // Thrown inside the try, so the catch below turns an unsupported id into
                        // an error result and this overload never throws for it.
                        throw new InvalidObjectIdException();
                    }                    
                }
                catch (Exception anException)
                {
                    if (M11Debug.Development)
                    {
                        M11Debug.log (M11Debug.kSeverityDevelopment, "Get failed");
                    }
                    // Any exception inside the lookup, not only an unsupported id, leads to an
                    // error result rather than a thrown exception.
                    theResult.setError();
                }
            }
            else
            {
                if (M11Debug.Development)
                {
                    M11Debug.log (M11Debug.kSeverityDevelopment, "Component not enabled");
                }
                theResult.setError();
            }

            if( M11Debug.Invocations )
            {
                M11Debug.exit( this );
            }
    
            return theResult;
        }
    
    /**
     * Gets a value for an ID and a parameter
     * @param theParam Parameter to use in the get
     * @param theObjectID Key for the object to get the value of
     */
        public GetResult get(ObjectId theObjectID, Object theParam)
        throws InvalidObjectIdException
        {
            if( M11Debug.Invocations )
            {
                M11Debug.enter( this );
                M11Debug.exit( this );
            }
            // Always throws, whether or not the component is enabled.
            throw new InvalidObjectIdException("Component does not support this method.");
        }
        
    /**
     * Sets the value for a ID
     * @param theValue New value for the object
     * @param theObjectID ID of the object to be set
     */    
        public SetResult set(ObjectId theObjectID, Object theValue)
        {
            if( M11Debug.Invocations )
            {
                M11Debug.enter( this );
            }
    
            SetResult theResult = new SetResult();
    
            if (theComponentIsEnabled)
            {

                // theValue is ignored for Shutdown; the call only launches a run, and reports
                // success even when the enabled state is false and nothing is started.
                if (theObjectID.equals (Shutdown.kOid))
                {
                    try
                    {
                        // make the services
                            if (theEnabledState)
                            {
                            // With the defaults, an empty path and the DLL name
                            // "ShutdownExchange", this gives "ShutdownExchange.dll", and the
                            // commands are {"appshut.exe", "ShutdownExchange.dll"}.
                            String theDLLInfo = theDLLPath + theDLLName + ".dll";
                            String[] theCommands = new String[] {theExecutableName, theDLLInfo};
                            // The current execution delay is read at the time of the set, so a
                            // later change to DelayBeforeExecuting does not affect runners that
                            // are already started.
                            DelayedExeRunner theRunnerThread = new DelayedExeRunner(theCommands, theExecutionDelay, kComponentId);
                            
                            // Start the thread
                                theRunnerThread.start();
                            // Add our runner thread to the collection so we can cancel them if we need to
                                theDelayedExes.add(theRunnerThread);
                            }
                        
                    // Return successful
                        theResult.setSuccessful(true);
                    }
                    catch(Exception ex)
                    {
                        // Starting the runner failed
                        if (M11Debug.Critical)
                        {
                            // Reached when building or starting the runner throws; the runner is
                            // then not added to theDelayedExes.
                            M11Debug.log("Failed to initiate shutdown");
                        }
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log("Failed to initiate shutdown");
                        }
                        // Reports failure to the caller only through the SetResult; no exception
                        // escapes.
                        theResult.setSuccessful(false);
                    }
                }
                else if (theObjectID.equals (Enabled.kOid))
                {
                    // The cast runs before the write, so a non-Boolean value leaves the field
                    // unchanged; if the write then fails, the field keeps the new value while the
                    // result reports failure.
                    try
                    {
                        // Update the data first
                        theEnabledState = (Boolean)theValue;
        
                        // now update the stored data 
                            thePermanentStorage.writeData(
                                getComponentID(), kEnabledState, theEnabledState);
                            
                    // Return successful
                        theResult.setSuccessful(true);
                    }
                    catch(Exception ex)
                    {
                        if (M11Debug.Critical)
                        {
                            M11Debug.log("Could not write enabled state to permanent storage");
                        }
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log("Could not write enabled state to permanent storage");
                        }
                        theResult.setSuccessful(false);
                    }
                }
                else if (theObjectID.equals (DelayBeforeExecuting.kOid))
                {
                    // Same order as the Enabled branch: a non-Integer value leaves the delay
                    // untouched, while a failed write leaves the new delay in memory.
                    try
                    {
                        // Update the data first
                        theExecutionDelay = (Integer) theValue;
        
                        // now update the stored data 
                            thePermanentStorage.writeData(
                                getComponentID(), kExecutionDelay, theExecutionDelay);
                            
                    // Return successful
                        theResult.setSuccessful(true);
                    }
                    catch(Exception ex)
                    {
                        if (M11Debug.Critical)
                        {
                            M11Debug.log("Could not write execution delay to permanent storage");
                        }
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log("Could not write execution delay to permanent storage");
                        }
                        theResult.setSuccessful(false);
                    }
                }
                else if (theObjectID.equals (TimeToExecute.kOid))
                {
                    // Updates the value answered for TimeToExecute; nothing in this code reads it
                    // when a run is launched.
                    try
                    {
                        // Update the data first
                        theTotalTimeToExecute = (Integer) theValue;
        
                        // now update the stored data 
                            thePermanentStorage.writeData(
                                getComponentID(), kTotalExecutionTime, theTotalTimeToExecute);
                            
                    // Return successful
                        theResult.setSuccessful(true);
                    }
                    catch(Exception ex)
                    {
                        if (M11Debug.Critical)
                        {
                            M11Debug.log("Could not write execution time to permanent storage");
                        }
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log("Could not write execution time to permanent storage");
                        }
                        theResult.setSuccessful(false);
                    }
                }
                else if (theObjectID.equals (AskConfigAgain.kOid))
                {
                    // Setting this to false makes getRecommendState return false from then on, and
                    // the value persists across restarts through the AskAgain key.
                    try
                    {
                        // Update the data first
                            theAskAgain = (Boolean) theValue;
        
                        // now update the stored data 
                            thePermanentStorage.writeData(
                                getComponentID(), kAskAgain, theAskAgain);
                            
                    // Return successful
                        theResult.setSuccessful(true);
                    }
                    catch(Exception ex)
                    {
                        // A failure here logs only at development level and sends nothing to the
                        // OEM log.
                        if (M11Debug.Development)
                        {
                            M11Debug.log("Could not write Do not ask again value to permanent storage");
                        }
                        theResult.setSuccessful(false);
                    }
                }
                else if (theObjectID.equals (CancelShutdownerletRun.kOid))
                {
                    // Cancel other running shutdowns
                        theResult.setSuccessful(cancelShutdowns());
                }
                else
                {
                    if (M11Debug.Development)
                    {
                        M11Debug.log(M11Debug.kSeverityDevelopment, "Received set for an unsupported oid: " +
                            theObjectID);
                    }
                    // Unknown ids report failure instead of throwing, unlike get with a type.
                    theResult.setSuccessful(false);
                }
            }
            else
            {
                if (M11Debug.Development)
                {
                    M11Debug.log(M11Debug.kSeverityDevelopment, "Component not enabled");
                }
                theResult.setSuccessful(false);
            }

            if( M11Debug.Invocations )
            {
                M11Debug.exit( this );
            }
    
            return theResult;
        }
    
    /**
     * Returns all OIDs that are supported by this
     * component
     */    
        public Enumeration getSupportedOids()
        {
            if( M11Debug.Invocations )
            {
                M11Debug.enter( this );
                M11Debug.exit( this );
            }
            // Each call returns a new Enumeration over the ids listed in init.
            return theSupportedOids.elements();
        }
    
    /**
     * Sets the IDataSource for this DataConsumer
     * @param theDataSource The IDataSource that this DataConsumer should set
     */
    
        public void setDataSource(IDataSource theDataSource)
        {
            if( M11Debug.Invocations )
            {
                M11Debug.enter( this );
                M11Debug.exit( this );
            }
    
            // Must be called before start, which reads the shutdownerlet directory through this
            // source.
            this.theDataSource = theDataSource;
        }
        
        // DLL loading
            private void LoadDLL (String theDLLName) throws UnsatisfiedLinkError
            {
                // System.loadLibrary maps the bare name to the platform's library file name and
                // raises UnsatisfiedLinkError when the library cannot be found or loaded.
                System.loadLibrary(theDLLName);
            }
            
        // Native method
            private native boolean IsInstalled();
        // Gets the recommended state of exchange for the integrator, based on the current system state
            private Boolean getRecommendState()
            {
                // recommend disabled by default
                    Boolean theRecommend = new Boolean(false);
            
                    // Relies on auto-unboxing of the Boolean fields: for example, available true,
                    // enabled false and askAgain true give true, while enabling the component or
                    // setting AskConfigAgain to false gives false.
                    if (theAvailableState && // if available
                        !theEnabledState && // and disabled
                        theAskAgain) // and hasn't been told not to ask again
                    {
                    theRecommend = new Boolean(true);
                    }
                    
                // A new Boolean object is returned on each call, so compare it with equals or
                // unbox it rather than using ==.
                return theRecommend;
            }
            
        // Fires the cancels for all the currently running delayed exes
            private boolean cancelShutdowns()
            {
                // Assume success until we hear otherwise
                    boolean theResult = true;
                
                // Iterate thru exes, and cancel them
                    Iterator theIter = theDelayedExes.iterator();
                        
                    // Every runner recorded by a Shutdown set is visited once, in the order it was
                    // started.
                    while (theIter != null && theIter.hasNext())
                    {
                    // Pull the next thread
                    DelayedExeRunner theExeRunner = (DelayedExeRunner)theIter.next();
                    
                    // If the thread is running, and it failed cancel, reflect that in our results
                    if (theExeRunner.isRunning() &&
                        !theExeRunner.cancelExe())
                    {
                        // Runners that have already finished are skipped and still count as
                        // success; only a running runner whose cancelExe returns false makes the
                        // overall result false.
                        theResult = false;
                    }
                    }
                    
                // Clean up our list
                    theDelayedExes.removeAllElements();

                // return our results
                    return theResult;
            }


}
