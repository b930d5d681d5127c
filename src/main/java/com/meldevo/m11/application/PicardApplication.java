package com.meldevo.m11.application;

import com.meldevo.components.AgentHSM.AgentHsmEngine;
import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.components.MicrolinkSlave.MicroLinkSlaveComponent;
import com.meldevo.components.MicrolinkSlave.UpsHSMSignalGenerator;
import com.meldevo.components.MicrolinkSlaveConfigData.MicrolinkSlaveConfigurationData;
import com.meldevo.components.listener.RuntimeChangeListener;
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
import com.meldevo.m11.components.MicroLinkPowerSource.MicroLinkPowerSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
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
import com.meldevo.util.CompabilityObjectInputStream;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Vector;

import org.apache.log4j.PropertyConfigurator;

public class PicardApplication implements IDataSource, IM11Component,
    IEventConsumer, Runnable
{

  //
  // The singleton application instance
  //
  private static PicardApplication theApplication = null;

  //
  // Service Stopped Control Event
  //
  public static final int SERVICE_STOPPED = 1; // stopped
  
  //
  // Names for data stored in the permanent storage
  //
  private final String kApplicationGroup = "Application";
  private final String kApplicationName  = "Application Component";
  private final String kApplicationNameIdentifier = "Application_Name";
  // Defalut value
  private String theApplicationName = "PowerChute Business Edition";
  
  // Storage value
  private static String storageValue = new String("");
  
  private final String kDebugTracingEnabledIdentifier = "Debug_Tracing";
  private final String kDebugLoggingEnabledIdentifier = "Debug_Logging";
  private final String kDebugLoggingFileName = "Debug_Logging_File_Name";


  private static final String kThreadName = "PCBE Agent Main Thread";

  //
  // List of supported Oids that can be retrieved through Get
  //
  private Vector /*<ObjectIds>*/ theSupportedOids;


  //
  // Reference to the ComponentManager this Component is registered with
  //
  private M11ComponentManager theComponentManager;


  //
  // Reference to the ComponentFactory which creates all M11Components.
  //
  private ComponentFactory theComponentFactory;


  //
  // Reference to the Data Bus to use for set and get operations.
  //
  private DataBus theDataBus;


  //
  // Reference to the Event Bus to use for event updates
  //
  private EventBus theEventBus;


  //
  // Reference to the permanent storage to get data.
  //
  private IPermanentStorage thePermanentStorage;


  //
  // Reference to the directory to use in get methods.
  //
  private Directory theDirectory;


  //
  // Object used to wait based on notify.
  //
  private Boolean theSleepObject = new Boolean(true);
  // Set under theSleepObject's lock once stop() has notified it.
  private boolean theStopNotified = false;
  
  
  //
  // Reference to event producer used for consuming events
  //
  private IEventProducer theEventProducer;
  
  
  //
  // Component Version Number
  //
  private final String theComponentVersionNumber = "1.0.0";
  
  
  //
  // Component M11ArchitectureNumber
  //
  private final String theArchitectureVersion    = "1.1.0";

  //
  // All Components Started Flag Interface
  //
  // When this flag is true, the Application has completed 
  // initializing all components.
  // 
  private boolean theAllStartedFlag = false;
  
  
  // 
  // Default name of the M11xCfg file
  //
  private final String kDefaultConfigFile = "m11.cfg";

  //
  // The path name that will be used to find the config file. 
  //
  private static String theConfigFilePath;
  
  //
  // WatchDog Thread Reference
  //
  private WatchDogThread theWatchDog;
  
  
  

  //////////////////////////////////////////////////////////////////////////////
  /**
  ** Start method of Application. This method will construct all internal Java
  **   Architecture components and start all IM11Components in this
  **   agent.
  *@param  args[] 
  ** @return     void
  */
  public static void main(String[] args)
  { 
    PropertyConfigurator.configure("etc/log4j.properties");

    //
    // check if running in ddebug mode
    //
    M11Debug.setupM11Debug(args);

    //
    // check if obtaining the info required for CLC
    //
    OEMDebug.setupOEMDebug(args);

    if( M11Debug.Development )
    {
      M11Debug.log(M11Debug.kSeverityDevelopment, "Starting M11"); 
    }
    
    //
    // Get the storage type chosen by the user
    //
    setStorageValue(args); 

    //
    // Obtain instance of application.
    //
    PicardApplication application = PicardApplication.getInstance();

    // Both system properties are read after getInstance(), but before run() uses the config path.
    // An unset path falls back to m11.cfg in run().
    String threadName = System.getProperty("picard.main.thread");
    theConfigFilePath = System.getProperty("picard.configpath");

    //
    // begin running application, may block here
    //
    if( null != threadName && threadName.equals("blocking") )
    {
      application.run();
    }
    else
    {
      // As a daemon thread it does not keep the JVM alive. Unless picard.main.thread is
      // "blocking", the process lifetime depends on the host that launched main.
      Thread thread = new Thread(application, kThreadName);     
      thread.setDaemon(true);
      thread.start();
    }
       
  }



  //////////////////////////////////////////////////////////////////////////////
  /**
  ** getInstance
  ** This method will retrieve an instance of the Picard Application.
  ** @return   Application The one Application in this JVM.
  */
  public static PicardApplication getInstance()
  {
    // Lazy creation is not synchronized. Two threads calling this before the first instance exists
    // could each construct one, so only main's early call is relied on.
    if (null == theApplication)
    {
      if (M11Debug.Development)
      {
        M11Debug.log("creating new com.meldevo.m11.components.picard.Application");
      }

      theApplication = new PicardApplication();
    }

    return theApplication;
  }
  

  //////////////////////////////////////////////////////////////////////////////
  /**
  ** run
  ** This method was created to allow the main thread to run either on the JVM's
  **  main thread [blocking} or on a different thread.
  */
  public void run()
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);

    if( M11Debug.Development )
    {
      M11Debug.log(    "Application Starting");
    }

    //
    // sets the default config values if none has been retrieved
    //
    if( theConfigFilePath == null )
    {
      theConfigFilePath = kDefaultConfigFile;
    }

    try
    {
      this.begin(theConfigFilePath);
      if( M11Debug.Development ) {M11Debug.log(    "");}
      if( M11Debug.Development ) {M11Debug.log(    "Application Exited");}
      if( M11Debug.Development ) {M11Debug.log(    "");}
    }
    catch( Exception e)
    {
      if( M11Debug.Development ) {M11Debug.log(    "");}
      if( M11Debug.Development ) {M11Debug.log(    "Application Start Failed");}
      if( M11Debug.Development ) {M11Debug.log(    "");}
      if( M11Debug.Development ) {M11Debug.log(  "Exception = ");}
      if( M11Debug.Development ) {M11Debug.log(  e.toString());}
      if( M11Debug.Development ) {M11Debug.log(    "");}
    }

    if (M11Debug.Invocations)  M11Debug.exit(this);
    
  }

/*************************************************************************
 * This little method is called by the main to determine what type of
 * storage the user wants to use based on the command line.
 *
 * This looks for the two little fances, 'HASH" or "XML". When it finds one,
 * it stores that value into a static private String.  This String is later
 * used by the permanent storage factory to determine which flavor of storage
 * we're looking for.
 *
 * parameters: s - the command line arguments
 * returned:   void
 *
 ************************************************************************/

 public static void setStorageValue(String [] s)
 {

  int i = 0;
  
  if(s != null)
  {
    if(s.length>0)
    {
      // The loop visits every index from 0 to length-1. The first argument equal to "hash" or
      // "xml", ignoring case, wins, and setting i past the end stops the scan. If no argument
      // matches, the previous value ("" by default) is kept.
      while((s.length-i-1)>=0)
      {
        //Without this, the storage value could
        //be artitrarily set to whatever it wants
        if( (s[i].equalsIgnoreCase("hash"))||
            (s[i].equalsIgnoreCase("xml")) )
        {
          storageValue = s[i];
          // String is immutable and trim() returns a new string, so this call leaves storageValue
          // unchanged. The value kept is the argument as given.
          storageValue.trim();

          //Make it get out
          i = s.length+1;
        }

        i++;
      }
    }
  }
  else
  {
    // A null argument array resets the choice to the empty string, which is what the factory
    // receives in begin().
    storageValue = "";
  }

  return;
 }


  //////////////////////////////////////////////////////////////////////////////
  /**
  ** dispatchSCMEvent
  ** This method is to be called by the main application jni method when
  **  the interface between the jvm and the operating system sends a message
  **  that it is being stopped.
  ** @param anEventId int
  ** @return void
  */
  public static void dispatchSCMEvent(int anEventId)
  {
    if (M11Debug.Development)  M11Debug.log("dispatchSCMEvent: anEventID=" + Integer.toString(anEventId));
    
    if (SERVICE_STOPPED == anEventId)
    {

      if (M11Debug.Development)  M11Debug.log("dispatchSCMEvent: received SERVICE_STOPPED message");

      if (OEMDebug.OEM)  OEMDebug.log("received SERVICE_STOPPED message.");

      // If no event bus exists yet (before begin() creates it), the stop request is dropped
      // silently. If getInstance was never called, theApplication is null and this line throws.
      if (null != theApplication.theEventBus)
      {

        if(M11Debug.Development)
        {
          M11Debug.log("Sending FinalShutdown event");
        }

        Event event = new Event(FinalShutdown.kOid);

        theApplication.theEventBus.update(event);

      }

    } // end if servicestopped event

  }
  

  //////////////////////////////////////////////////////////////////////////////
  /**
  ** isStartupComplete
  ** This method will receive a call from jni to determine if the Application
  **  has finished initializing all of the M11components.
  ** @param       void
  ** @return      boolean This will return true if all the components have been
  **                started.
  */
  public static boolean isStartupComplete()
  {
    boolean startUpCompletedFlag = false;
    
    if(M11Debug.Development) M11Debug.log("isStartupComplete called");
    
    if(null != theApplication)
    {
      startUpCompletedFlag = theApplication.theAllStartedFlag;
    }
    
    return startUpCompletedFlag;
    
  }
  

  //////////////////////////////////////////////////////////////////////////////
  /**
  ** init
  ** ComponentManager will call this method upon starting the IM11Components
  **                registered with it.
  ** @param       aPermanentStorage
  ** @return      void
  ** @exception   ComponentFailureException On component exception.
  */
  public void init(IPermanentStorage aPermanentStorage)
      throws ComponentFailureException
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);

    if (M11Debug.Invocations)  M11Debug.exit(this);
  }

  //////////////////////////////////////////////////////////////////////////////
  /**
  ** start
  ** This method is called to start a M11Component.
  ** @param       void
  ** @return      void
  ** @exception   ComponentFailureException On component exception.
  */
  public void start()
      throws ComponentFailureException
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);

    if (M11Debug.Invocations)  M11Debug.exit(this);
  }
  
  //////////////////////////////////////////////////////////////////////////////
  /**
  ** start
  ** This method is called to start a M11Component.
  ** @param       aTemporaryStorage
  ** @return      void
  ** @exception   ComponentFailureException On component exception.
  */
  public void start(ITemporaryStorage aTemporaryStorage)
      throws ComponentFailureException
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);

    if (M11Debug.Invocations)  M11Debug.exit(this);
  }



  //////////////////////////////////////////////////////////////////////////////
  /**
  ** stop
  ** This method is called to stop a M11Component.
  ** @param       void
  ** @return      void
  */
  public void stop()
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);
    
    try
    {
      synchronized(theSleepObject)
      {
        // This notify releases begin() from its wait, which lets run() return and the main thread
        // finish.
        theStopNotified = true;
        theSleepObject.notify();
      }

      //
      // Clear the watchdog thread.
      //
      if(OEMDebug.OEM) disableWatchDog();
    }
    catch( Exception e)
    {
      if (M11Debug.Development)  M11Debug.log("Application.stop()");
    }

    if (M11Debug.Invocations)  M11Debug.exit(this);
  }
  

  //////////////////////////////////////////////////////////////////////////////
  /**
  ** stop
  ** This method is called to stop a M11Component.
  ** @param       aTemporaryStorage
  ** @return      void
  */
  public void stop(ITemporaryStorage aTemporaryStorage)
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);

    if (M11Debug.Invocations)  M11Debug.exit(this);

  }



  //////////////////////////////////////////////////////////////////////////////
  /**
  ** suspend
  ** This method is called to suspend this M11Component.
  ** @param       void
  ** @return      void
  */
  public void suspend()
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);

    if (M11Debug.Invocations)  M11Debug.exit(this);

  }



  //////////////////////////////////////////////////////////////////////////////
  /**
  ** resume
  ** This method is called to resume this M11Component.
  ** @param       void
  ** @return      void
  */
  public void resume()
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);

    if (M11Debug.Invocations)  M11Debug.exit(this);
  }



  //////////////////////////////////////////////////////////////////////////////
  /**
  ** getComponentID
  ** This method is called to return the ID of this M11Component.
  ** @param       void
  ** @return      ComponentID
  */
  public ComponentID getComponentID()
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);

    if (M11Debug.Invocations)  M11Debug.exit(this);

    // A new ComponentID is created on each call, so permanent-storage lookups depend on
    // ComponentID equality rather than identity.
    return new ComponentID("Application");
  }



  //////////////////////////////////////////////////////////////////////////////
  /**
  ** getComponentName
  ** This method is called to return the name of this M11Component.
  ** @param       void
  ** @return      String
  */
  public String getComponentName()
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);

    if (M11Debug.Invocations)  M11Debug.exit(this);
    
    return "Application Component";
  }

  //////////////////////////////////////////////////////////////////////////////
  /**
  ** getComponentVersion
  ** This method is called to return the version of this M11Component.
  ** @param       void
  ** @return      String
  */
  public String getComponentVersion()
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);

    if (M11Debug.Invocations)  M11Debug.exit(this);

    return theComponentVersionNumber;
  }

  //////////////////////////////////////////////////////////////////////////////
  /**
  ** getInterface
  ** This method is called to return the interface to this M11Component.
  ** @param       ObjectId [in] - the interface to retrieve from this
  ** M11Component.
  ** @return      Object
  ** @exception   InvalidObjectIdException If this Oid is bad or unsupported.
  */
  public Object getInterface(ObjectId anInterfaceId)
      throws InvalidObjectIdException
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);

    Object theInterface = null;
    
    if ((anInterfaceId.equals(M11Component.kOid))
    || (anInterfaceId.equals(DataSource.kOid))
    || (anInterfaceId.equals(EventConsumer.kOid)))
    {
      theInterface = this;
    }
    else
    {
      if (M11Debug.Development)  M11Debug.log("getInterface: interface not supported (anInterfaceId)");
        
      throw new InvalidObjectIdException("Interface Not Supported");
    }

    if (M11Debug.Invocations)  M11Debug.exit(this);
    
    return theInterface;
  }
  
  
  //////////////////////////////////////////////////////////////////////////////
  /**
  ** registerEventProducer
  ** This method is called by an EventProducer to allow the Application to
  **  consume events from them.
  ** @param       theEventProducer [in] - the EventProducer of Application.
  ** @return      void
  ** @exception   RegistrationException.
  */
  public void registerEventProducer(IEventProducer theEventProducer)
      throws RegistrationException
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);

    this.theEventProducer = theEventProducer;

    if (M11Debug.Invocations)  M11Debug.exit(this);
  }
  
  
  //////////////////////////////////////////////////////////////////////////////
  /**
  ** unRegisterEventProducer
  ** This method is called by an EventProducer to deregister as an event
  **  producer with the Application.
  ** @param       producer [in] - the EventProducer of Application.
  ** @return      void
  ** @exception   RegistrationException.
  */
  public void unRegisterEventProducer(IEventProducer producer)
      throws RegistrationException
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);

    // The producer argument is ignored. Deregistration goes through the producer stored at
    // registration, which throws if none was registered.
    theEventProducer.unRegisterEventConsumer(this);

    if (M11Debug.Invocations)  M11Debug.exit(this);
  }
  
  
  //////////////////////////////////////////////////////////////////////////////
  /**
  ** getConsumedEvents
  ** This method is call to getEvent supported by this EventConsumer.
  ** @param       void
  ** @return      Enumeration. The list of ObjectIds supported by this
  **                event consumer.
  */
  public Enumeration getConsumedEvents()
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);
    
    Vector consumedEvents = new Vector();


    //
    // consume application shutdown event
    //
    consumedEvents.addElement(FinalShutdown.kOid);

    if (M11Debug.Invocations)  M11Debug.exit(this);
    
    return consumedEvents.elements();
  }
  
  
  //////////////////////////////////////////////////////////////////////////////
  /**
  ** Update
  ** This method is called by an EventBus when it needs to send
  **       a message to the Applicaton.
  ** @param       anEvent
  **
  */
  public void update(Event anEvent)
  {

    if (M11Debug.Invocations)  M11Debug.enter(this);

    // FinalShutdown is the only event listed in getConsumedEvents, so other oids fall through with
    // no action.
    if (anEvent.getObjectId().equals(FinalShutdown.kOid))
    {
      if (null != theApplication.theDataBus)
      {
        if(M11Debug.Development)
        {
          M11Debug.log("sending StopMonitoring message");
        }

        Object obj = null;

        try
        {
          // A null value is passed, because only the oid carries meaning for StopMonitoring.
          // Failures are logged only, so shutdown still proceeds to Terminate.
          theApplication.theDataBus.set(StopMonitoring.kOid, obj);
        }
        catch(Exception e)
        {
          if(M11Debug.Critical)
          {
            M11Debug.log("Could not stop monitoring. " + e);
          }
        }

      } // end if databus given


	  // Terminate is set on this component itself. That stops all components, including this one,
	  // and its stop() wakes the thread sleeping in begin(). StopMonitoring is sent first so
	  // monitoring ends before the components are stopped.
	  try
	  {
		  set(Terminate.kOid, new Object());
	  }
	  catch(Exception e)
	  {
		  if(M11Debug.Development)
		  {
			M11Debug.log("update: terminate set failed");
		  }
	  }

	}

    if (M11Debug.Invocations)  M11Debug.exit(this); 

  }


  //////////////////////////////////////////////////////////////////////////////
  /**
  ** set
  ** This method is called to set a property of this M11Component.
  ** @param       ObjectId [in] - the oid of the property to set
  ** @param       Object   [in] - the value of the property
  ** @return      SetResult
  ** @exception   InvalidObjectIdException for bad oids
  */
  public SetResult set(ObjectId anOid, Object aValue) throws InvalidObjectIdException
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);
    
    SetResult result = new SetResult();
    
    if (anOid.equals(Terminate.kOid))
    {
      theComponentManager.stopAllComponents();
      // stopAllComponents is called synchronously on the caller's thread. When reached from
      // update(), the whole stop sequence runs inside event delivery.
      result.setSuccessful(true);
    }
    else if (anOid.equals(Debug.kOid))
    {
      try
      {
       // This re-reads the debug settings from permanent storage, so changes stored since startup
       // take effect. If any read or cast fails, the remaining settings are left as they were.
       DEBUG.SetLogging( (Boolean) thePermanentStorage.readData( getComponentID(), kDebugLoggingEnabledIdentifier ) );
       DEBUG.SetTracing( (Boolean) thePermanentStorage.readData( getComponentID(), kDebugTracingEnabledIdentifier ) );
       DEBUG.SetOutputStream(
         DEBUG.CreateFileOutputStream( (String) thePermanentStorage.readData(  getComponentID(), kDebugLoggingFileName) )
       );
      }
      catch( Exception e)
      {
        if (M11Debug.Development)  M11Debug.log("Application could not get debug info from permanent storage");
      }
    }
    else
    {
      if (M11Debug.Development)  M11Debug.log("set: Bad object ID.");

      throw new InvalidObjectIdException();
    }

    if (M11Debug.Invocations)  M11Debug.exit(this);
    
    return result;
  }



  //////////////////////////////////////////////////////////////////////////////
  /**
  ** get
  ** This method is called to get the value for the pared Oid.
  ** @param       ObjectId [in] - the oid of the property to get
  ** @return      GetResult
  ** @exception   InvalidObjectIdException for bad oids
  */
  public GetResult get(ObjectId anOid) throws
    InvalidObjectIdException, CommunicationException
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);
    
    GetResult result = new GetResult();
    
    if (anOid.equals(Listof.kOid))
    {
      result.setValue(theComponentManager.get(anOid));
    }
    else if (anOid.equals(CurrentDirectory.kOid))
    {
        result.setValue(theDirectory.getFullApplicationDirectory());
    }
    else if (anOid.equals(ComponentDirectory.kOid))
    {
        result.setValue(theDirectory.getFullComponentDirectory());
    }
    else if (anOid.equals(ExeDirectory.kOid))
    {
        result.setValue(theDirectory.getExeDirectory());
    }
    else if (anOid.equals(Name.kOid))
    {
      result.setValue(new String(theApplicationName));
    }
    else if (anOid.equals(M11VersionNumber.kOid))
    {
      result.setValue(new String(theArchitectureVersion));
    }
    else
    {
      if (M11Debug.Development)  M11Debug.log("get: Bad object ID.");

      throw new InvalidObjectIdException();
    }
    
    if (M11Debug.Invocations)  M11Debug.exit(this);

    return result;
  }


  //////////////////////////////////////////////////////////////////////////////
  /**
  ** get
  ** This returns an object to allow the user to perform get operations on the
  **  operation. This method is used to determine what operations r available.
  ** @param       ObjectId [in] - the oid of the property to get
  ** @param       aType    [in] - the kind of result requested (0 to 3)
  ** @return      GetResult The result[availability[oid, type]] of this get
  **               operation.
  ** @exception   InvalidObjectIdException for bad oids
  */
  public GetResult get(ObjectId anOid, int aType)
      throws InvalidObjectIdException, CommunicationException
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);
    
    Availability a = null;
    GetResult result;
    
    // aType selects the query. 0 is a plain get, 1 asks about availability, and 2 and 3 always
    // return an error result. Any other value throws.
    switch (aType)
    {
      case 0 :
        result = this.get(anOid);
        break;
        
      case 1 :
      
        // Only Listof, Add and Remove report as available, even though get(ObjectId) accepts other
        // oids, such as Name.
        if (anOid.equals(Listof.kOid))
        {
          a = new Availability(true);
          result = new GetResult();
          result.setValue(a);
        }
        else if (anOid.equals(Add.kOid))
        {
          a = new Availability(true);
          result = new GetResult();
          result.setValue(a);
        }
        else if (anOid.equals(Remove.kOid))
        {
          a = new Availability(true);
          result = new GetResult();
          result.setValue(a);
        }
        else
        {
          //
          // All other Oids are not available
          //
          a = new Availability(false);
          result = new GetResult();
          result.setValue(a);
        }
        break;
        
      case 2 :
        result = new GetResult();
        result.setError();
        break;
        
      case 3 :
        result = new GetResult();
        result.setError();
        break;
      default:
        if (M11Debug.Development)  M11Debug.log("get: Bad object ID or type (anOid, type)");
        throw new InvalidObjectIdException();
    }

    if (M11Debug.Invocations)  M11Debug.exit(this);
    
    return result;
  }



  //////////////////////////////////////////////////////////////////////////////
  /**
  ** get
  ** Getting a property with an argument is not supported by this
  **   M11Component.
  ** @param       ObjectId [in] - the oid of the property to get
  ** @param       Object   [in] - the argument of the get
  ** @exception   InvalidObjectIdException always
  */
  public GetResult get(ObjectId anOid, Object anObject) throws
    InvalidObjectIdException
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);

    if (M11Debug.Invocations)  M11Debug.exit(this);
    
    throw new InvalidObjectIdException();
  }


  //////////////////////////////////////////////////////////////////////////////
  /**
  ** getSupportedOids
  ** This method is called to return supported Oids in this version of the
  **   M11Component.
  ** @return      Enumeration. The list of ObjectIds supported by this
  **                component.
  */
  public Enumeration getSupportedOids()
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);
    
    if (M11Debug.Invocations)  M11Debug.exit(this);

    return theSupportedOids.elements();
  }

  //////////////////////////////////////////////////////////////////////////////
  public static void notifyPowerSuspend()
  {
	  if(OEMDebug.OEM) OEMDebug.log("Request received from OS to suspend.");

	  // Two events are sent with the same oid. The second, built with false, is the "starting"
	  // stage that follows the "pending" one, and the order matters to consumers.
	  Event aHibernationPendingEvent  = new Event(OSPowerSuspend.kOid);
	  Event aHibernationStartingEvent = new Event(OSPowerSuspend.kOid, false);

	  if ((theApplication != null) && (theApplication.theEventBus != null))
	  {
		  theApplication.theEventBus.update(aHibernationPendingEvent);
          theApplication.theEventBus.update(aHibernationStartingEvent);
		  if(OEMDebug.OEM) OEMDebug.log("OSPowerSuspend event sent.");
	  }
  }

  //////////////////////////////////////////////////////////////////////////////
  /**
  ** PicardApplication
  ** Internal private constructor.
  ** @param       void
  ** @return      void
  */
  private PicardApplication()
  {
    if (M11Debug.Invocations)  M11Debug.enter(this);

    if (M11Debug.Invocations)  M11Debug.exit(this);
  }


  //////////////////////////////////////////////////////////////////////////////
  /**
  ** begin
  ** This method is the main method for this Application. It will create all
  **  internal aplication services, call the init method and start method on all
  **  registered components, and then sleep until terminate is called and it is
  **  notified to wake up.
  ** @param       aConfigFileName
  ** @return      void
  ** @exception   MissingResourceException, Error getting default properties.
  */
  private void begin(String aConfigFileName)
    throws MissingResourceException
  {
    // This runs before storage and components are created, so every later reader sees a config
    // file already rewritten in the current class format.
    verifyAndUpdateConfigFile(aConfigFileName);
    
    if(OEMDebug.OEM) enableWatchDog();
    
    if (M11Debug.Invocations)  M11Debug.enter(this);

    // The supported oid list is built on every begin(), so getSupportedOids throws
    // NullPointerException if it is called before begin() runs.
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
    
    
    //
    // Create permanent storage using the PermanentStorageFactory.
    //

    try
    {
       // Passes the storageValue to the factory which returns
       // a thePermanentStorage
       thePermanentStorage = PermanentStorageFactory.Create(storageValue);
    }
    catch(Exception e)
    {
      System.out.println("Application.begin error: " + e.toString());
    }

    try
    {
       // If storage creation failed above, thePermanentStorage is null here. Only
       // StorageEntryException is caught, so a null storage ends begin() with an exception.
       theApplicationName =(String) thePermanentStorage.readData(this.getComponentID(),kApplicationNameIdentifier );
    }
    catch( StorageEntryException e)
    {
      if (M11Debug.Development)  M11Debug.log("Application Name or copyright was not found - using default.");
    }

    try
    {
      DEBUG.SetLogging( (Boolean) thePermanentStorage.readData( getComponentID(), kDebugLoggingEnabledIdentifier ) );
      DEBUG.SetTracing( (Boolean) thePermanentStorage.readData( getComponentID(), kDebugTracingEnabledIdentifier ) );
      DEBUG.SetOutputStream(
        DEBUG.CreateFileOutputStream( (String) thePermanentStorage.readData(  getComponentID(), kDebugLoggingFileName) )
      );
    }
    catch( Exception e)
    {
      if (M11Debug.Development)  M11Debug.log("Application could not get debug info from permanent storage");
    }

    theDirectory = new Directory(thePermanentStorage);
    
    if (M11Debug.Development)  M11Debug.log("Created thePermanentStorage");
    
    theDataBus = new DataBus();
    theEventBus = new EventBus();
    
    if (M11Debug.Development)  M11Debug.log("Created EventBus DataBus");

    //
    // create and initialize ComponentManager
    //
    theComponentManager = new M11ComponentManager();
    theComponentManager.init(theDataBus, theEventBus, thePermanentStorage);
    
    if (M11Debug.Development)  M11Debug.log("Created theComponentManager");
    
    theComponentFactory = new ComponentFactory();


    //
    // Create all M11Components
    //
    Vector componentList = theComponentFactory.createAll();
    startMicroLinkSlave(componentList);
    // The application registers itself as a component so that the component manager's stop
    // sequence reaches its stop() and releases the sleeping thread.
    componentList.addElement(this);
    Enumeration componentStructsList = componentList.elements();
    
    Vector components = new Vector();
    while (componentStructsList.hasMoreElements())
    {
      // The cast fails with ClassCastException if the factory returns anything that is not an
      // IM11Component.
      components.addElement((IM11Component) componentStructsList.nextElement());
    }
    
    if (M11Debug.Development)  M11Debug.log("Created all components");

    theComponentManager.addM11Components(components);

    // AllComponentsStarted is published only after start() returns, and theAllStartedFlag is set
    // after that. A JNI poll of isStartupComplete can therefore see false briefly even after the
    // event has gone out.
    theComponentManager.start(); //NOTE: called without parameters

    if (M11Debug.Development)  M11Debug.log(" ");
    if (M11Debug.Development)  M11Debug.log("Application:   All components have received started call. ");
    if (M11Debug.Development)  M11Debug.log(" ");

	//Make sure that all components are started before sending the event
	theEventBus.update(new Event(AllComponentsStarted.kOid));


    // Set the AllStartedFlag to true, indicating that all components
    // have been started.
    theAllStartedFlag = true;
	
	if(OEMDebug.OEM) OEMDebug.log("All components have started.");
	
        //
	// sleep
        //
	try
	{
	    // If stop() has already notified before this point, the wait is skipped. stop() is the
	    // only notifier shown, and it is reached through stopAllComponents once Terminate is set.
	    synchronized(theSleepObject)
	    {
	      while (!theStopNotified)
	        theSleepObject.wait();
	    }
        }
        catch( Exception e)
	{
	    if( M11Debug.Development ) {M11Debug.log(    "Application Terminated");}
	}

	if( M11Debug.Development) M11Debug.log(    "Application Terminated");
   
  }
  
  /**
   * The MicroLink power source reaches the UPS through the agent's MicroLink slave, held with the
   * agent's UPS state machine by the agent's component manager: when comps.m11 lists it, they are
   * made and the slave starts talking to the UPS before the components start.
   */
  private void startMicroLinkSlave(Vector aComponentList)
  {
    for (Object component : aComponentList)
    {
      if (component instanceof MicroLinkPowerSource)
      {
        IAgentHsm hsm = new AgentHsmEngine(thePermanentStorage);
        PCBE_M11ComponentManager componentManager = new PCBE_M11ComponentManager(thePermanentStorage, hsm);
        MicrolinkSlaveConfigurationData configData = new MicrolinkSlaveConfigurationData(thePermanentStorage);
        IMicroLinkSlave slave = new MicroLinkSlaveComponent(configData, hsm);
        componentManager.setMicrolinkSlaveComponent(slave);
        slave.addDataUpdateListener(new UpsHSMSignalGenerator(hsm, configData));
        slave.addDataUpdateListener(new RuntimeChangeListener(hsm));
        slave.startTranslator();
        return;
      }
    }
  }

  private void verifyAndUpdateConfigFile(String aConfigFileName)
  {
    boolean needToUpgrade = false;
    java.io.FileInputStream fis;
    java.io.ObjectInputStream ois;
    java.io.ObjectOutputStream oos;
    try
    {
      fis = new java.io.FileInputStream(aConfigFileName);
      ois = new java.io.ObjectInputStream(fis);
      // Reading the object only probes whether the file deserializes under the current class
      // definitions. The result is discarded, and the stream is left open on this path.
      Object oldConfiguration = ois.readObject();
    }
    catch(java.io.InvalidClassException e)
    {
      // An InvalidClassException is the only outcome that triggers the rewrite. Any other failure,
      // including a missing file, returns without touching the file.
      needToUpgrade = true;
      if (M11Debug.Development)  M11Debug.log("Old m11.cfg file, starting upgrade. Exception: " + e);
    }
    catch(Exception e)
    {
      if (M11Debug.Development)  M11Debug.log("Can not read M11.cfg file");
      if (M11Debug.Development) M11Debug.log(e);
      return;
    }
    if(needToUpgrade == true)
    {
      try
      {
        fis = new java.io.FileInputStream(aConfigFileName);
        // The compatibility stream reads the old serialized form. The object is then written back
        // through a plain ObjectOutputStream over the same path, so the next start reads it
        // without the upgrade step. If the write fails partway, the file may be left truncated.
        ois = new CompabilityObjectInputStream(fis);
        Object oldConfiguration = ois.readObject();
        ois.close();
        oos = new java.io.ObjectOutputStream(new java.io.FileOutputStream(aConfigFileName));
        oos.writeObject(oldConfiguration);
        oos.close();
      }
      catch(Exception eee)
      {
        eee.printStackTrace();
        // Upgrade failures are logged at critical severity but not rethrown, so startup continues
        // with whatever file is on disk.
        M11Debug.log(M11Debug.kSeverityCritical, "Can not update M11.cfg to new format", eee);
      }
    }
  }
  


private void enableWatchDog()
{
	//
	//  Make sure the thread has been ended before
	//    trying to started it again.
	//
	disableWatchDog();

	theWatchDog = new WatchDogThread("WatchDog Thread");
	theWatchDog.start();
}

private void disableWatchDog()
{
	if(theWatchDog != null)
	{
		theWatchDog.interrupt();
		theWatchDog = null;
	}
}

public static void notifyPowerResume()
{
	if(OEMDebug.OEM) OEMDebug.log("OS returned from suspend state.");

	// The resume events mirror suspend: first the clear event, then the variant built with false.
	Event aHibernationClearEvent = new Event(OSPowerResume.kOid);
	Event aHibernationClearingEvent = new Event(OSPowerResume.kOid, false);

	if ((theApplication != null) && (theApplication.theEventBus != null))
	{
		theApplication.theEventBus.update(aHibernationClearEvent);
		theApplication.theEventBus.update(aHibernationClearingEvent);
		if(OEMDebug.OEM) OEMDebug.log("Power resume, hibernation pending clear, and hibernation starting clear events sent.");
	}
}

} // end class PicardApplication
