package com.meldevo.m11.arch.application;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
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
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.Severity;
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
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
import com.meldevo.m11.ds.events.internalEvents.shutdown.FinalShutdown;
import com.meldevo.m11.ds.host.directory.ComponentDirectory;
import com.meldevo.m11.ds.host.directory.CurrentDirectory;
import com.meldevo.m11.ds.host.directory.ExeDirectory;
import com.meldevo.m11.util.Sleep;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Vector;

//=============================================================================
/**
 * This is the Application component in the M11 System.
 * This component manages the M11 system. It retrieves
 * information from the permanent storage and processes
 * the information to run the system.
 *
 * The Application handles startup and termination of the system. During the startup
 * it creates data bus and event bus objects and starts the components.
 * At the end of the startup it sends an all components started event.
 *
 * When a final shutdown event is received the application sets terminate,
 * which stops all of the components.
 */

public class Application implements IDataSource, IM11Component, IEventConsumer
{

    private final String kApplicationGroup = "Application";
    private final String kApplicationNameIdentifier = "Application_Name";
    private final String kCopyrightInformationIdentifier = "Copyright";

    private final Severity kSeverityM11 = M11Debug.kSeverityM11;

    private String theApplicationName = "PowerChute";
    private String theCopyrightInformation = "Copyright 2001 Sample Systems";

    private static String storageValue =  new String("");

    private final String kDefaultCountry = "Default Country";
    private final String kDefaultLanguage = "Default Language";

    private final String kDebugTracingEnabledIdentifier = "Debug_Tracing";

    private final String kDebugLoggingEnabledIdentifier = "Debug_Logging";
    private String kDebugLoggingFileName = "Debug_Logging_File_Name";

    //---------------------------------------------------------------------------
    /**
     * Static reference to the singleton.
     */
    //---------------------------------------------------------------------------
    private static Application theApplication = null;
    //.......................................................................

    private Vector theSupportedOids;

    /// local
    private M11ComponentManager theComponentManager;
    private ComponentFactory theComponentFactory;

    private DataBus theDataBus;
    private EventBus theEventBus;
    private IPermanentStorage thePermanentStorage;

    private Directory theDirectory;

    private Sleep theSleepObject;
    private IEventProducer theEventProducer;

    public static final int SERVICE_STOPPED = 1;

    //---------------------------------------------------------------------------
    /// the component version number and M11 version number
    //---------------------------------------------------------------------------
    private final String theComponentVersionNumber = "1.0.0";
    private final String theArchitectureVersion    = "1.0.0";

    //-----------------------------------------------------------------------
    /**
     * Constructor Application
     */
    //-----------------------------------------------------------------------
    private Application() {}

    //---------------------------------------------------------------------------
    /**
     * Start the Application.
     */
    //---------------------------------------------------------------------------
    private void begin (String theConfigurationFileName)
        throws MissingResourceException
    {
        theSupportedOids = new Vector();

        theSupportedOids.addElement(Listof.kOid);
        theSupportedOids.addElement(Remove.kOid);
        theSupportedOids.addElement(Add.kOid);
        theSupportedOids.addElement(ComponentDirectory.kOid);
        theSupportedOids.addElement(CurrentDirectory.kOid);
        theSupportedOids.addElement(ExeDirectory.kOid);
        theSupportedOids.addElement(Group.kOid);
        theSupportedOids.addElement(Name.kOid);
        theSupportedOids.addElement(M11VersionNumber.kOid);


        // Create the persistant storage interface
        try
        {
            // If creation fails the error is only printed, thePermanentStorage stays null, and the
            // readData call below then throws a NullPointerException that this method does not
            // catch.
            thePermanentStorage = PermanentStorageFactory.Create (storageValue);
        }
        catch (Exception e)
        {
            //Print the error and continue
            System.out.println("Application.begin error: "+e.toString());
        }

        //Get our application name and copyright information
        try
        {
            theApplicationName = (String) thePermanentStorage.readData (
                    getComponentID(),kApplicationNameIdentifier);
            theCopyrightInformation =  (String) thePermanentStorage.readData (
                    getComponentID(),kCopyrightInformationIdentifier);
        }
        catch (StorageEntryException e)
        {
            //Can't get the application name or copyright info, use a default, and continue processing
            M11Debug.log(M11Debug.kSeverityDevelopment,
                    "Application Name or copyright was not found - using default.");
        }

        System.out.println(theApplicationName);
        System.out.println(theCopyrightInformation);


        Boolean debugTracingEnabled;
        Boolean debugLoggingEnabled;
        String  debugLoggingFileName;
        Object reg = null;
        try
        {
            // These locals are assigned but never read. The read is attempted only so that a
            // missing entry gets logged; any exception, including a ClassCastException from an
            // entry of the wrong type, is swallowed here.
            debugLoggingEnabled
            =(Boolean) thePermanentStorage.readData(getComponentID(), kDebugLoggingEnabledIdentifier);
            debugTracingEnabled
            =(Boolean) thePermanentStorage.readData(getComponentID(), kDebugTracingEnabledIdentifier);
            debugLoggingFileName
            =(String) thePermanentStorage.readData(getComponentID(), kDebugLoggingFileName);
        }
        catch (Exception e)
        {
            M11Debug.log(M11Debug.kSeverityDevelopment,
                    "Application could not get debug info from permanent storage");
        }

        // Throws MissingResourceException if the host application directory entry is absent. It
        // propagates out of begin, and main logs it as a start failure.
        theDirectory = new Directory (thePermanentStorage);

        if (M11Debug.Development)
        {
            M11Debug.log (M11Debug.kSeverityDevelopment,
                    "Created thePermanentStorage");
        }

        //Create the DataBus and EventBus.
        theDataBus = new DataBus();
        theEventBus = new EventBus();

        if (M11Debug.Development)
        {
            M11Debug.log (M11Debug.kSeverityDevelopment,
                    "Created EventBus DataBus");
        }

        //Create the M11Component Manager that will start the other components
        theComponentManager = new M11ComponentManager();
        // The bus and storage objects must exist before init, because the manager is handed these
        // instances.
        theComponentManager.init (theDataBus, theEventBus, thePermanentStorage);

        if (M11Debug.Development)
        {
            M11Debug.log (M11Debug.kSeverityDevelopment,
                    "Created theComponentManager");
        }

        // create the component factory
        theComponentFactory    = new ComponentFactory();

        // get all the m11 components from the framework and add this application to the list
        Vector theComponentsList = theComponentFactory.createAll();

        //Create a vector of all of the components that need to be put into the
        //event bus data bus and supported events data source
        //this adds the local m11 components
        theComponentsList.addElement (this);

        // The list holds every factory-created component plus this Application. Each element is
        // cast to IM11Component, so an element of another type throws ClassCastException and
        // aborts startup.
        Enumeration theComponents = theComponentsList.elements();

        // create a Vector to hold the IM11Components
        Vector theM11Components = new Vector();

        while(theComponents.hasMoreElements())
        {

            theM11Components.addElement ((IM11Component)theComponents.nextElement());

        }
        if (M11Debug.Development)
        {
            M11Debug.log (M11Debug.kSeverityDevelopment, "Created all components");
        }

        // Components are added before start(), so the Application itself is also started and wired
        // to the buses.
        theComponentManager.addM11Components(theM11Components);

        //The component manager will start the components and manages the interaction withe the DataBus and
        //EventBus.  It ownes the interaction with the components, and tries to isolate the rest of
        //the infrastructure from having to know which components exist.
        theComponentManager.start();

        if (M11Debug.Development)
        {
            M11Debug.log(M11Debug.kSeverityDevelopment, " ");
        }
        if (M11Debug.Development)
        {
            M11Debug.log(M11Debug.kSeverityDevelopment, "Application:   All components have received started call. ");
        }
        if (M11Debug.Development)
        {
            M11Debug.log(M11Debug.kSeverityDevelopment, " ");
        }

        //Now the componets have been started, tell them so.
        Event startedEvent = new Event (AllComponentsStarted.kOid);
        // Published only after start() returns, so consumers can rely on every component having
        // been started.
        theEventBus.update(startedEvent);


        // go to sleep
        try
        {
            theSleepObject = new Sleep();
            // Blocks the main thread here until stop() calls wakeUp(). Everything after this line
            // runs only during shutdown.
            theSleepObject.goToSleep();
        }
        catch (Exception e)
        {
            StackTraceDebugModel model = new StackTraceDebugModel(e);
            M11Debug.log (M11Debug.kSeverityDevelopment, model, "Application Terminated");
        }

        // Logged on both the normal wake path and the exception path.
        M11Debug.log (M11Debug.kSeverityDevelopment, "Application Terminated");
    }

    //---------------------------------------------------------------------------
    /**
     * Gets the value for the supplied object ID.
     * @param   anOid the object ID.
     * @exception InvalidObjectIdException anObjectID is not valid.
     */
    //---------------------------------------------------------------------------
    public GetResult get (ObjectId anOid)
        throws InvalidObjectIdException
    ,CommunicationException
    {

        GetResult getResult = new GetResult();
        // have they asked for the installed components

        if (anOid.equals(Listof.kOid))
        {
            // Listof is delegated to the component manager. The directory entries are delegated to
            // theDirectory, which was built during begin.
            getResult.setValue(theComponentManager.get(anOid));
        }
        else if (anOid.equals(CurrentDirectory.kOid))
        {
            getResult.setValue (theDirectory.getFullApplicationDirectory());
        }
        else if (anOid.equals(ComponentDirectory.kOid))
        {
            getResult.setValue (theDirectory.getFullComponentDirectory());
        }
        else if (anOid.equals(ExeDirectory.kOid))
        {
            getResult.setValue (theDirectory.getExeDirectory());
        }
        else if (anOid.equals(Name.kOid))
        {
            // Add and Remove are listed in theSupportedOids but are not handled here, so a plain
            // get on them throws InvalidObjectIdException.
            getResult.setValue (new String(theApplicationName));
        }
        else  if (anOid.equals(M11VersionNumber.kOid))
        {
            getResult.setValue (new String(theArchitectureVersion));
        }
        else
        {
            ParameterDebugModel model = new ParameterDebugModel(anOid);
            M11Debug.log (M11Debug.kSeverityDevelopment, model,
                    "get: Bad object ID.");
            throw new InvalidObjectIdException();
        }

        return getResult;
    }

    //---------------------------------------------------------------------------
    /**
     * Gets the value for the supplied object ID and type.
     * @param   anOid the object ID.
     * @param anOidType The type of the request
     * @exception InvalidObjectIdException anObjectID or anOidType is not valid.
     * @see com.meldevo.m11.arch.datasource.IDataSource
     */
    //---------------------------------------------------------------------------
    public GetResult get (ObjectId anOid, int anOidType)
        throws InvalidObjectIdException
    ,CommunicationException
    {
        GetResult getResult = null;
        // Type 0 is a value get, type 1 is an availability query, and types 2 and 3 always return
        // an error result. Any other type is logged and rejected.
        switch (anOidType)
        {
        case 0:
            getResult = this.get(anOid);
            break;

        case 1:
        {
            // Only Listof, Add and Remove report themselves as available. Every other oid,
            // including unknown ones, gets Availability(false) rather than an exception.
            if (anOid.equals(Listof.kOid))
            {
                Availability availability = new Availability (true);
                getResult = new GetResult();
                getResult.setValue(availability);
            }
            else if (anOid.equals(Add.kOid))
            {
                Availability availability = new Availability (true);
                getResult = new GetResult();
                getResult.setValue(availability);
            }
            else if (anOid.equals(Remove.kOid))
            {
                Availability availability = new Availability (true);
                getResult = new GetResult();
                getResult.setValue(availability);
            }
            else
            {
                Availability availability = new Availability (false);
                getResult = new GetResult();
                getResult.setValue(availability);
            }
        }
        break;

        case 2:
            getResult = new GetResult();
            getResult.setError();
            break;

        case 3:
            getResult = new GetResult();
            getResult.setError();
            break;

        default:
        {
            ParameterDebugModel model = new ParameterDebugModel(anOid,
                    (new Integer(anOidType)));
            M11Debug.log (M11Debug.kSeverityDevelopment, model,
                    "get: Bad object ID or type (anOid, type)");
            throw new InvalidObjectIdException();
        }

        }

        return getResult;
    }

    //-----------------------------------------------------------------------
    /**
      * This method is not supported.
      */
    //-----------------------------------------------------------------------
    public GetResult get (ObjectId anOid, Object anArgument)
        throws InvalidObjectIdException
    {
        // Argument-based gets are rejected for every oid.
        throw new InvalidObjectIdException();
    }

    //---------------------------------------------------------------------------
    /**
     * This method is implemented for the IM11Component Interface in the Application.
     * This method is used so the Application can have an ID.
     * @return The component ID.
     */
    //---------------------------------------------------------------------------
    public ComponentID getComponentID()
    {
        String id = kApplicationGroup;
        return new ComponentID(kApplicationGroup);
    }

    //---------------------------------------------------------------------------
    /**
     * Returns the Components name.
     * @return The components name.
     */
    //---------------------------------------------------------------------------
    public String getComponentName()
    {
        return "Application Component";
    }

    //---------------------------------------------------------------------------
    /**
     * Returns the Components version number.
     * @return  Component Version Number.
     */
    //---------------------------------------------------------------------------
    public String getComponentVersion()
    {
        return theComponentVersionNumber;
    }

    //---------------------------------------------------------------------------
    /**
     * Gets the events that are cosumed by this component.
     * @return The enumerator for a vector of events.
     */
    //---------------------------------------------------------------------------
    public Enumeration getConsumedEvents()
    {
        Vector eventsConsumed = new Vector();
        // FinalShutdown is the only consumed event. update() turns it into a Terminate set.
        eventsConsumed.addElement (FinalShutdown.kOid);
        return eventsConsumed.elements();
    }

    //---------------------------------------------------------------------------
    /**
     * Gets the interface for the supplied interface ID.
     * @param anOid the interface ID.
     * @return The interface.
     * @exception InvalidObjectIdException anObjectID is not valid.
     */
    //---------------------------------------------------------------------------
    public Object getInterface (ObjectId anOid)
        throws InvalidObjectIdException
    {
        Object mComponent = null;
        // All three supported interfaces resolve to this same object.
        if (anOid.equals (M11Component.kOid))
        {
            mComponent = this;
        }
        else if (anOid.equals (DataSource.kOid))
        {
            mComponent = this;
        }
        else if (anOid.equals (EventConsumer.kOid))
        {
            mComponent = this;
        }
        else
        {
            ParameterDebugModel model = new ParameterDebugModel(anOid);
            M11Debug.log (M11Debug.kSeverityDevelopment, model,
                    "getInterface: interface not supported (anInterfaceId)");
            throw new InvalidObjectIdException("Interface Not Supported");
        }
        return mComponent;
    }

    //---------------------------------------------------------------------------
    /**
     * Gets the object IDs supported by this data source.
     * @return  The enumerator for a vector of ObjectIds.
     */
    //---------------------------------------------------------------------------
    public Enumeration getSupportedOids()
    {
        // Valid only after begin() has run. Before that, theSupportedOids is null.
        return theSupportedOids.elements();
    }

    //---------------------------------------------------------------------------
    /**
     * Initialises this component. Does nothing for the application.
     * @param aPermanentStorage  the permanent storage.
     * @exception ComponentFailureException Problem initialising.
     */
    //---------------------------------------------------------------------------
    public void init (IPermanentStorage aPermanentStorage)
        throws ComponentFailureException
    {
    }

    //---------------------------------------------------------------------------
    /**
     * This is main for the application.
     * @param theCommandLineArguments  the command line parameters.
     */
    //---------------------------------------------------------------------------
    public static void main(String[] theCommandLineArguments)
    {

        //Get and decode all of the command line data and
        //set the M11Debug parameters.
        M11Debug.setupM11Debug (theCommandLineArguments);

        if (M11Debug.Development)
        {
            M11Debug.log (M11Debug.kSeverityDevelopment,
                    "Starting M11");
        }

        M11Debug.log (M11Debug.kSeverityDevelopment,
                "Starting M11");

        //Give the start up log entry
        if (M11Debug.Development)
        {
            M11Debug.log (M11Debug.kSeverityDevelopment,
                    "Application Starting");
        }


        //The application starts all of the required components.  In turn
        //these components may start other components.
        Application theApplication;

        //Name of the configuration file passed to begin.
        String theConfigurationFileName = "m11.cfg";

        // Must run before begin(), since begin reads storageValue to pick the storage
        // implementation.
        setStorageValue (theCommandLineArguments);

        try
        {
            // This local shadows the static singleton field, which is never assigned here.
            theApplication = new Application();
            theApplication.begin (theConfigurationFileName);

            if (M11Debug.Development)
            {
                M11Debug.log (M11Debug.kSeverityDevelopment,
                        "");
            }
            if (M11Debug.Development)
            {
                M11Debug.log (M11Debug.kSeverityDevelopment,
                        "Application Exited");
            }
            if (M11Debug.Development)
            {
                M11Debug.log(M11Debug.kSeverityDevelopment,
                        " ");
            }

            M11Debug.log (M11Debug.kSeverityDevelopment,
                    "");
            M11Debug.log (M11Debug.kSeverityDevelopment,
                    " Application Exited ");
            M11Debug.log (M11Debug.kSeverityDevelopment,
                    "");

        }
        catch (Exception e)
        {
            if (M11Debug.Development)
            {
                M11Debug.log (M11Debug.kSeverityDevelopment,
                        "");
            }
            if (M11Debug.Development)
            {
                M11Debug.log (M11Debug.kSeverityDevelopment,
                        "Application Start Failed");
            }
            if (M11Debug.Development)
            {
                M11Debug.log(M11Debug.kSeverityDevelopment,
                        " ");
            }
            if (M11Debug.Development)
            {
                M11Debug.log (M11Debug.kSeverityDevelopment,
                        "Exception = ");
            }
            if (M11Debug.Development)
            {
                M11Debug.log(M11Debug.kSeverityDevelopment,
                        e.toString());
            }
            if (M11Debug.Development)
            {
                M11Debug.log (M11Debug.kSeverityDevelopment,
                        "");
            }

            M11Debug.log (M11Debug.kSeverityDevelopment,
                    "");
            M11Debug.log (M11Debug.kSeverityDevelopment,
                    " Application Start Failed ");
            M11Debug.log (M11Debug.kSeverityDevelopment,
                    "");

        }

    }

    //---------------------------------------------------------------------------
    /**
     * This registers an event producer with this event consumer.
     * @param anEventProducer  The event producer.
     * @exception RegistrationException Problem Registering.
     */
    //-----------------------------------------------------------------------
    public void registerEventProducer (IEventProducer anEventProducer)
        throws RegistrationException
    {
        // Only the most recent producer is kept. unRegisterEventProducer ignores its argument and
        // uses this stored reference.
        theEventProducer = anEventProducer;
    }

    //---------------------------------------------------------------------------
    /**
     * This sets the supplied object with the supplied ObjectID.
     * @param theOid  object ID of the set operation.
     * @param theObject  object to set.
     * @return The new result structure.
     * @exception InvalidObjectIdException anObjectID is not valid.
     *  @see com.meldevo.m11.arch.datasource.IDataSource
     *  @see com.meldevo.m11.arch.datasource.SetResult
     */
    //---------------------------------------------------------------------------
    public SetResult set (ObjectId theOid, Object theObject)
        throws InvalidObjectIdException
    {
        SetResult result = new SetResult();
        if (theOid.equals (Terminate.kOid))
        {
            // Stops every component, including this one. Its stop() wakes the sleeping main
            // thread, so begin returns and main exits.
            theComponentManager.stopAllComponents();
            result.setSuccessful(true);
        }
        else if (theOid.equals (Debug.kOid))
        {
            // The Debug oid only re-reads the debug entries and logs on failure. The values are
            // discarded, and the result is returned without setSuccessful(true).
            Boolean debugTracingEnabled;
            Boolean debugLoggingEnabled;
            String  debugLoggingFileName;
            Object reg = null;

            try
            {
                debugLoggingEnabled
                =(Boolean) thePermanentStorage.readData(getComponentID(), kDebugLoggingEnabledIdentifier);
                debugTracingEnabled
                =(Boolean) thePermanentStorage.readData(getComponentID(), kDebugTracingEnabledIdentifier);
                debugLoggingFileName
                =(String) thePermanentStorage.readData(getComponentID(), kDebugLoggingFileName);
            }
            catch (Exception e)
            {
                M11Debug.log(M11Debug.kSeverityDevelopment,
                        "Application could not get debug info from permanent storage");
            }

        }

        else
        {
            ParameterDebugModel model = new ParameterDebugModel(theOid);
            M11Debug.log (M11Debug.kSeverityDevelopment, model,
                    "set: Bad object ID.");
            throw new InvalidObjectIdException();
        }

        return result;
    }

    //-----------------------------------------------------------------------
    // Takes the storage type ("hash" or "xml") from the first matching
    // command line argument.
    public static void setStorageValue (String theCommandLine[])
    {
        int i = 0;

        if(theCommandLine == null)
        {
            storageValue = "";
        }
        else if (theCommandLine.length > 0)
        {


            // Scans for the first argument equal to "hash" or "xml", ignoring case. Setting i past
            // the length ends the loop. With no match, or with an empty array, storageValue keeps
            // its earlier value.
            while (theCommandLine.length - i - 1 >= 0 )
            {
                // look for a storage type argument
                if(theCommandLine[i].equalsIgnoreCase("hash"))
                {
                    storageValue = theCommandLine[i];
                    // String.trim returns a new string and the result is discarded here, so
                    // storageValue is unchanged. The equalsIgnoreCase match already guarantees
                    // there is no surrounding whitespace.
                    storageValue.trim();
                    // stop looking
                    i = theCommandLine.length + 1;

                }
                else if (theCommandLine[i].equalsIgnoreCase("xml"))
                {
                    storageValue = theCommandLine[i];
                    storageValue.trim();
                    // stop looking
                    i = theCommandLine.length + 1;

                }
                else
                {
                    // go to next command line argument
                    i++;
                }

            }
        }
    }


    //---------------------------------------------------------------------------
    /**
     * Starts this component.
     * @exception ComponentFailureException Problem staring.
     */
    //-----------------------------------------------------------------------
    public void start()
        throws ComponentFailureException
    {
    }

    //---------------------------------------------------------------------------
    /**
     * Stop the component.
     */
    //---------------------------------------------------------------------------
    public void stop()
    {
        // turn off sleeping state
        theSleepObject.wakeUp();

    }

    //---------------------------------------------------------------------------
    /**
     * This un-registers an event producer.
     * @param anEventProducer  event producer.
     * @exception  RegistrationException Problem unregistering.
     */
    //---------------------------------------------------------------------------
    public void unRegisterEventProducer (IEventProducer anEventProducer)
        throws RegistrationException
    {
        // Throws NullPointerException if no producer was registered first.
        theEventProducer.unRegisterEventConsumer(this);
    }

    //---------------------------------------------------------------------------
    /**
     * This is called when an event is sent. The event being sent is passed
     * to this method.
     * @param anEvent  event ID.
     */
    //---------------------------------------------------------------------------
    public void update (Event anEvent)
    {
        // If an final shudown is sent then set terminate. This will clean up the
        // components.

        if (anEvent.getObjectId().equals(FinalShutdown.kOid))
        {
            try
            {
                // Goes through set() so that the Terminate handling lives in one place. Any
                // failure is logged, not rethrown, so event delivery continues.
                set (Terminate.kOid, new Object());
            }
            catch (Exception e)
            {
                StackTraceDebugModel model = new StackTraceDebugModel(e);
                M11Debug.log (M11Debug.kSeverityDevelopment, model,
                        "update: terminate set failed");
            }
        }
    }
}
//=============================================================================
