package com.meldevo.m11.components.Omaha;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentNoCommunicationSinceLastReboot;
import com.meldevo.m11.ds.events.flexEvents.environment.IntegratedEnvCommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.MonitoringStarted;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.powersource.identification.FirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.services.eventLoggingGroup.RegisterEventToLog;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Main class of the Omaha component
 * 
 */
public class OmahaComponent implements IComponent, IM11Component,
 IEventConsumer
{

  // The name of this component.
  private static final String kOmahaComponentName = "Omaha";

  // The version of this component.
  private static final String kComponentVersion = "1.0.0";
  
  /**
   * These flag names are keys in permanent storage under this component's ID. Renaming one makes
   * previously stored flags unreadable, so the matching defaults would be written again.
   */
  public static final String kDebugGroupId = "Omaha";
  
  /**
   * These two flags will be used to identify if the default values have already
   * been set. For the environmental card we have a separate check.
   */  
  public static final String kDefaultsSetFlag = "DefaultValuesSetFlag";
  
  /**
   * This flag indicates whether an update installation has occured before
   */
  public static final String kUpdateInstallSetFlag = "UpdateInstallSetFlag";
  
  /**
   * This flag will be used to indicate if communication has been registered as True
   * in the event logging group
   */
  public static final String kCommEstablishedSetFlag = "CommEstablishedSetFlag";
  
  /**
   * This flag indicates if default settings for the environmental sensor card have 
   * been written to the UPS
   */
  public static final String kDefaultsEnvironmentSetFlag =
    "DefaultEnvironmentValuesSetFlag";

  public static final String kResourceBundleEventNameBasename =
    "com.meldevo.m11.components.Omaha.I18n.OmahaEventNames";
  public static final String kResourceBundleEventDescBasename =
    "com.meldevo.m11.components.Omaha.I18n.OmahaEventDescriptions";
  public static final String kResourceBundleGroupNamesBasename =
    "com.meldevo.m11.components.Omaha.I18n.OmahaEventGroups";
  public static final String kResourceBundleEventActionNamesBasename =
    "com.meldevo.m11.components.Omaha.I18n.OmahaEventActions";

  // The Synchronizer is needed to keep this components state.
  private M11ComponentSynchronizer theSynchronizer;

  // Permanent storage.
  private IPermanentStorage thePermanentStorage;

  // The DataSource adapter.
  private DataSourceAdapter theDataSource;

  private Vector theEventProducers;

  /**
   * Keeps the model string of the UPS.
   */
  private String theModelName = null;

  /**
   * Firmware revision to identify particular type of UPS.
   */
  private String theFirmwareRevision;

  /**
   * Availability flag to identify whether the environmental card is
   * present on the UPS.
   */
  private boolean theEnvironmentalCardAvailability = false;

  /*
   * Availability flag to identify whether the integrated environmental
   * sensor is present on the UPS.
   */
  private boolean theIntegratedEnvCardAvailability = false;

  // The default install group.
  public static final int kGroupOne = 1;
  
  /**
   * Set the default install group to group 1. Needed for determining if 
   * installation is an update
   */
  private static Integer theInstallGroup = new Integer( kGroupOne );
  
  //
  // Request timeout and retry count settings for the datasource set method.
  protected static final int kRequestTimeout = 1000;
  /**
   * Used twice: as the sleep length while waiting for a null data source, and as the poll interval
   * for SetResult. With 1000 ms and 3 retries, a set is given about 3 seconds to complete.
   */
  protected static final int kRequestRetryCount = 3;
  
  /**
   * Constructor
   */
  public OmahaComponent()
  {
    if( M11Debug.Development )
    {
      M11Debug.log( "Omaha created" );
    }
    theSynchronizer = null;

    theDataSource = null;

    theEventProducers = new Vector();
  }

  /**
   * Implementation of getInstanceOf.
   */
  public Object getInstanceOf( ObjectId theObjectId )
    throws InvalidObjectIdException
  {
    Object theResult = null;

    // If the Object ID is equal to M11Component then return the reference to
    // this class.
    if( theObjectId.equals( M11Component.kOid ) )
    {
      theResult = this;
    }
    else
    {
      throw new InvalidObjectIdException();
    }
    return theResult;
  }

  /**
   * Implementation of the init method.
   */
  public void init( IPermanentStorage thePermanentStorage )
  {
    //
    // Cache the permanent storage.
    this.thePermanentStorage = thePermanentStorage;

    //
    // Create the synchronizer.
    theSynchronizer = new M11ComponentSynchronizer();

    //
    // Create the DataSource adapter.
    theDataSource = new DataSourceAdapter( theSynchronizer, this );

    // Read the install group from storage
    try
    {
      // The install group is read from the PacketRepeater component's storage, not from Omaha's
      // own. Any failure keeps the current value.
      ComponentID packetRepeaterID = new ComponentID( "PacketRepeater" );
      Object storageValue = this.thePermanentStorage.readData( packetRepeaterID, "InstallGroup" );
      if( storageValue instanceof Integer  )
      {
         theInstallGroup = (Integer)storageValue;
      }
    }
    catch( Exception ex )
    {
      // if anything goes wrong we continue without install group
    }
    
    //
    // Build the DataSource's object tree.
    theDataSource.buildObjectTree(theInstallGroup);

  }

  /**
   * Implementation of start.
   */
  public void start()
  {
    // 2 = started
    theSynchronizer.setState( M11ComponentSynchronizer.kRunningState );
  }

  /**
   *  Implementation of start.
   */
  public void start(ITemporaryStorage theTemporaryStorage)
  {
    //
    // We don't need the temporary storage. Just call the normal start method.
    start();
  }

  /**
   * Implementation of stop.
   */
  public void stop()
  {
    // 1 = stopped
    theSynchronizer.setState( M11ComponentSynchronizer.kStoppedState );
  }

  /**
   * Implementation of stop.
   */
  public void stop(ITemporaryStorage theTemporaryStorage)
  {
    //
    // We don't need the temporary storage. Just call the normal stop method.
    stop();
  }

  /**
   * Implementation of suspend.
   */
  public void suspend()
  {
    // 3 = suspended
    theSynchronizer.setState( M11ComponentSynchronizer.kSuspendedState );
  }

  /**
   * Implementation of resume.
   */
  public void resume()
  {
    // Only a suspended component resumes. Calling resume from stopped (1) leaves the state
    // unchanged.
    if( theSynchronizer.getState() == M11ComponentSynchronizer.kSuspendedState )
    {
      theSynchronizer.setState( M11ComponentSynchronizer.kRunningState );
    }
  }

  /**
   * Implementation of getInterface.
   */
  public Object getInterface( ObjectId theObjectId )
  {
    // Both the DataSource and the DataConsumer interfaces are served by the same adapter. An
    // unrecognised ID returns null.
    Object theResult = null;

    if( theObjectId.equals( DataSource.kOid ) )
    {
      theResult = theDataSource;
    }

    if( theObjectId.equals( DataConsumer.kOid ) )
    {
      theResult = theDataSource;
    }

    if( theObjectId.equals(EventConsumer.kOid) )
    {
      theResult = this;
    }

    return theResult;
  }

  public ComponentID getComponentID()
  {
    return new ComponentID( kOmahaComponentName );
  }

  public String getComponentName()
  {
    return kOmahaComponentName;
  }

  public String getComponentVersion()
  {
    return kComponentVersion;
  }

  public void registerEventProducer( IEventProducer theEventProducer )
  {
    if( theEventProducer != null )
    {
      theEventProducers.addElement( theEventProducer );
    }
  }

  public void unRegisterEventProducer( IEventProducer theEventProducer )
  {
    if( theEventProducer != null )
    {
      theEventProducers.removeElement( theEventProducer );
    }
  }

  public Enumeration getConsumedEvents()
  {
    Vector theOidVec = new Vector();

    //
    // add all the events you consume !
    theOidVec.addElement( AllComponentsStarted.kOid );
    theOidVec.addElement( MonitoringStarted.kOid );
    theOidVec.addElement( CommunicationEstablished.kOid );
    theOidVec.addElement( EnvironmentNoCommunicationSinceLastReboot.kOid );
    theOidVec.addElement( EnvironmentCommunicationEstablished.kOid );
    theOidVec.addElement( EnvironmentCommunicationLost.kOid );
    theOidVec.addElement( IntegratedEnvCommunicationEstablished.kOid );

    return theOidVec.elements();
  }

  /**
   * implementation of event consumer, updates object if a relevant event arrives
   */
  public void update( Event theEvent )
  {
    // Inactive events are ignored, so a cleared condition never triggers defaults or a Flex list
    // refresh.
    if( theEvent == null || !theEvent.isActive() )
    {
      return;
    }
    ObjectId theEventID = theEvent.getObjectId();

    if( theEventID != null )
    {
      if( theEventID.equals( AllComponentsStarted.kOid ) )
      {
        // Registers CommunicationEstablished for logging once. The stored kCommEstablishedSetFlag
        // stops this from repeating on later startups.
        updateDefaults( kCommEstablishedSetFlag );
      }
      else if( theEventID.equals( CommunicationEstablished.kOid ) 
        || theEventID.equals( MonitoringStarted.kOid ) )
      {
        // This is the data source handed to the adapter through setDataSource, not the adapter
        // itself. If it was never set, the get below throws and the whole block is skipped.
        IDataSource theDataSourceReference = theDataSource.getDataSource();
        try
        {
          //
          // Get the UPS model name
          GetResult result = theDataSourceReference.get( ModelName.kOid );
          // If the model name cannot be read, none of the following steps run: no firmware read,
          // no list refresh and no defaults.
          theModelName = (String)result.getValue();

          try
          {
            // find out the firmware revision of the product
            result = theDataSourceReference.get( FirmwareRevision.kOid );
            // A firmware read failure is tolerated. The previous firmware value is kept and
            // processing continues.
            theFirmwareRevision = (String)result.getValue();
          }
          catch( Exception ex )
          { 
            if( M11Debug.Development )
            {
               M11Debug
                .log("[update] can't get F/W rev :" 
                  + theFirmwareRevision);
            }
          }
        
          //
          // Reset Flex event list (this will activate
          // the appropriate objects on the data source)
          theDataSourceReference.get( com.meldevo.m11.ds.services.omaha.FlexEventList.kOid );
          
          //
          // Set all default configuration values.
          updateDefaults( kDefaultsSetFlag );
                
          //
          // Set all default environment settings
          updateDefaults( kDefaultsEnvironmentSetFlag );

          // Order matters. Application defaults are written before environment defaults, and
          // update-install defaults run last. The update-install step runs only when that flag was
          // stored explicitly as FALSE.
          updateDefaults( kUpdateInstallSetFlag );
        }
        catch( Exception e )
        {
          
          if( M11Debug.Development )
          {
            M11Debug.log( "[update] "+e.toString() );
          }
        }
        
      }
      else if( theEventID.equals( EnvironmentCommunicationEstablished.kOid ) ||
               theEventID.equals( EnvironmentCommunicationLost.kOid) )
      {
        //
        // Set the environment flag availability to true
        // The UPS supports environmental data
        theEnvironmentalCardAvailability = true;
        
        //
        // get the datasource reference from the component which provides the DS
        IDataSource theDataSourceReference = theDataSource.getDataSource();
        try
        {
          //
          // Reset Flex event list (this will activate
          // the appropriate objects on the data source)
          theDataSourceReference.get( com.meldevo.m11.ds.services.omaha.FlexEventList.kOid );
        }
        catch( Exception e )
        {
          
          if( M11Debug.Development )
          {
            M11Debug.log( "[update] "+e.toString() );
          }
        }
      }
      else if( theEventID.equals( IntegratedEnvCommunicationEstablished.kOid ) )
      {
        //
        // Set the environment flag availability to true
        // The UPS supports environmental data
        theIntegratedEnvCardAvailability = true;
        
        //
        // get the datasource reference from the component which provides the DS
        IDataSource theDataSourceReference = theDataSource.getDataSource();
        try
        {
          //
          // Reset Flex event list (this will activate
          // the appropriate objects on the data source)
          theDataSourceReference.get( com.meldevo.m11.ds.services.omaha.FlexEventList.kOid );
        }
        catch( Exception e )
        {
          
          if( M11Debug.Development )
          {
            M11Debug.log( e.toString() );
          }
        }
      }
    }
  }

  /**
   * Returns the model name of the UPS.
   */
  public String getUPSModel()
  {
    return theModelName;
  }

  /**
   * Returns the firmware revision of the UPS.
   * @return The firmware revision as string.
   */
  public String getFirmwareRevision()
  {
    return theFirmwareRevision;
  }

  /**
   * Returns if the environmental card is present on the UPS.
   * @return TRUE if present FALSE otherwise.
   */
  public boolean isEnvironmentalCardAvailable()
  {
    return theEnvironmentalCardAvailability;
  }

  /**
   * Returns if the integrated sensor is present on the UPS.
   * @return true - if integrated sensor is present, false - otherwise. 
   */
  public boolean isIntegratedEnvCardAvailable()
  {
    return theIntegratedEnvCardAvailability;
  }

  /**
   * Reads the flag's value from permanent storage
   * @param theFlagName A constant containing the flag's name
   */
  public Boolean getFlag( String theFlagName )
  {
    Boolean theResult = null;
    try
    {
      //
      //  read the data from storage
      Object thePermData = thePermanentStorage
         .readData( getComponentID(), theFlagName );

      if( thePermData instanceof Boolean)
      {
         theResult = ( Boolean ) thePermData;
      }
    }
    catch( Exception e )
    {
      if( M11Debug.Development )
      {
         M11Debug.log( "Error reading from permanent storage" );
      }
      theResult = null;
    }
    
    return theResult;
  }
      
  /**
   * Writes the flag's value to permanent storage
   * @param theFlagName A constant containing the flag's name
   * @param theFlagValue Boolean new value
   */
  public boolean setFlag( String theFlagName, Boolean theFlagValue )
  {
    // Only a StorageEntryException gives false. Any other runtime exception from storage
    // propagates to the caller.
    boolean theResult = true;
    try
    {
      thePermanentStorage.writeData( getComponentID(), theFlagName, theFlagValue );
    }
    catch( StorageEntryException e )
    {
      if( M11Debug.Development )
      {
         M11Debug.log( "Error writing to permanent storage: " + e.toString() );
      }
      theResult = false;
    }

    return theResult;
  }
   
  /**
   * This method checks if we need to reset the OMAHA objects to their defaults. The decision
   * is made based on the stored flag indicating the defaults were already set.
   * @param theSetIdentifier a string identifying the particular set
   */
  private void updateDefaults( String theSetIdentifier )
  {
    Boolean theFlagValue = getFlag( theSetIdentifier  );
    // Runs when the flag is null or FALSE. The exception is kUpdateInstallSetFlag with a null
    // flag: a fresh install never applies update defaults, and only an explicit FALSE triggers
    // them.
    if( (theFlagValue == null || theFlagValue.equals( Boolean.FALSE ))
        && !(theFlagValue == null && theSetIdentifier.equals(kUpdateInstallSetFlag)) )
    {
      if( M11Debug.Development )
      {
        String msg = "Omaha: Setting Default Values";
        if( theSetIdentifier.equals( kDefaultsEnvironmentSetFlag ))
        {
           msg = "Omaha: Setting Environmental Default Values";
        }
        else if( theSetIdentifier.equals( kUpdateInstallSetFlag ))
        {
           msg = "Omaha: Setting Update Install Default Values";
        }
        M11Debug.log( msg );
      }
      
      //
      // Write default values; run() executes on the calling thread.
      //
      
      DefaultValueSetThread theDefaultSet;
      theDefaultSet = new DefaultValueSetThread( 
        this, theDataSource, theSetIdentifier );
      // run() is called directly, so the work blocks the caller, which may be the event thread,
      // for up to about 3 seconds per set.
      theDefaultSet.run();

       //
       // Write permanent flag for that set that defaults are set
       if( theDefaultSet.theSucceeded )
       {
         setFlag( theSetIdentifier, Boolean.TRUE );
       }
    }
  }
  
  public static boolean isShutdownSupported()
  {
    //
    // This method determines whether or not to support setting
    // (and hence execution) of shutdown Flexible Events.
    
    boolean theResult = true;
    // Install groups above 1 disable shutdown Flexible Events. Group 1, or any lower value, allows
    // them.
    if (theInstallGroup.intValue() > kGroupOne)
    {
      theResult = false;
    }
    return theResult;
  }
  
  /**
   * Inner class providing default value models writing to the data source
   */
  private static class DefaultValueSetThread extends Thread
  {
    private IDataSource theDataSource;
    private String theSetIdentifier;
    private final OmahaComponent owner;
    private boolean theSucceeded = false;
    
    DefaultValueSetThread(OmahaComponent owner, IDataSource theDataSource, String theSetIdentifier )
    {
      this.owner= owner;
      this.theDataSource = theDataSource;
      this.theSetIdentifier = theSetIdentifier;
    }
    
    public void run()
    {
      //
      // We may be called before the data source is ready,
      // that's why we wait here.
      while( theDataSource == null )
      {
        try
        {
          sleep( kRequestTimeout );
        }
        catch( InterruptedException e )
        {;}
      }
      
      if( theDataSource != null )
      {
        try
        {
          SetResult theSetResult = null;
          // Each flag name maps to one set request. An identifier that matches none leaves
          // theSetResult null, so nothing is awaited.
          if( 0 == theSetIdentifier.compareTo( kDefaultsEnvironmentSetFlag ) )
          {
            theSetResult =
              theDataSource.set( com.meldevo.m11.ds.services.omaha.ResetEnvironmentToDefaults.kOid, null );
          }
          else if( 0 == theSetIdentifier.compareTo( kDefaultsSetFlag ) )
          {
            theSetResult =
              theDataSource.set( com.meldevo.m11.ds.services.omaha.ResetApplicationToDefaults.kOid, null );
          }
          else if( 0 == theSetIdentifier.compareTo( kCommEstablishedSetFlag ) )
          {
            // Sends a binding of the CommunicationEstablished OID with value 0 to
            // RegisterEventToLog, on the bus: the adapter serves only Omaha's own objects.
            VariableBinding binding = new VariableBinding( 
              CommunicationEstablished.kOid, new Integer(0) );
            theSetResult =
              owner.theDataSource.getDataSource().set( RegisterEventToLog.kOid, binding );
          }
          else if( 0 == theSetIdentifier.compareTo( kUpdateInstallSetFlag ) )
          {
           theSetResult =
             theDataSource.set( com.meldevo.m11.ds.services.omaha.ResetApplicationToDefaults.kOid, "update" );
          }
          
          //
          // Wait for the set to complete, at most kRequestRetryCount times.
          if( theSetResult != null )
          {
            int theRequestCount = 0;
            // Polls at most kRequestRetryCount times, kRequestTimeout ms apart. A set that
            // finishes later is still reported as failed.
            while( !theSetResult.isDone() && theRequestCount < kRequestRetryCount )
            {
              try
              {
                Thread.sleep( kRequestTimeout );
              }
              catch( InterruptedException e )
              {;}
              theRequestCount++;
            }
            
            if( !theSetResult.isDone() )
            {
              if( M11Debug.Development )
              {
                M11Debug.log( "Setting defaults failed" );
              }
            }
            else
            {
              theSucceeded = theSetResult.wasSuccessful();
              if( !theSucceeded && M11Debug.Development )
              {
                M11Debug.log( "Setting defaults failed" );
              }
            }
          }
        } /* try */
        catch( Exception e )
        {
          if( M11Debug.Development )
          {
            M11Debug.log( "[DefaultValueSetThread] "+e.toString() );
          }
        }
      }
      else
      {
        if( M11Debug.Development )
        {
          M11Debug.log( "[DefaultValueSetThread] Invalid DataSource" );
        }
      }
    } /* run() */
    
  } /* private class DefaultValueSetThread */

}
