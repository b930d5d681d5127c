package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.components.USBPowerSource.Formatters.EventFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.ICommand;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObjectCreator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceDetector;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.MonitoringStarted;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.MonitoringStopped;
import com.meldevo.m11.ds.powersource.Group;
import com.meldevo.m11.ds.powersource.StopMonitoring;
import com.meldevo.m11.ds.powersource.device.DetectDevice;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The USBPowerSource represents any PowerSource used by the UPS that 
 * does not charge its own batteries and is not a network card. (USB UPS's)
 */
public class IndependentPowerSource implements IEventProducer,
                                            IIndependentPowerSource,
                                            IPowerSourceDataSource
{
   /** Class name for DEBUG */
   private final static String kClassName = "IndependentPowerSource";
   
   /** The Event sinnk registered with the UPSEventBus */
   private IEventConsumer     theEventBus;
   
   /** The Queue used to hold and retrieve Events */
   private EventQueue         theEventQueue;
   
   /** The Queue used to retrieve Updatable dataobjects */
   private DataObjectQueue    theDataObjectQueue;
   
   /** The Command Queue */
   private CommandQueue       theCommandQueue;
   
   /** The Smart configuration object */
   private IConfiguration     theConfiguration;
   
   /** The device specific implementation for talking and listening to the USBPowerSource */
   private IDeviceTranslator  theDeviceTranslator;

   /** The device specific implementation for translating DataObjectFactory */
   private IDataObjectCreator theDataObjectCreator;
   
   /** The device detector */
   private IDeviceDetector    theDeviceDetector;
   
   /** The USBPowerSource's component name (used for debug) */
   private String             theComponentName;

   /** A map of ObjectId to DataObjects for quick look up */
   private Hashtable          theDataObjectOidMap = new Hashtable();

   /** A collection of the IStateDataObjects */
   private Vector theStateDataObjects = new Vector();

   /** An Indicator of the Communcation status */
   private boolean            theIsCommunicatingFlag = false;

   /** Indicator of the first DO being sent */
   private boolean            theFirstEvent          = true;

   /** Prevent double stopping */
   private boolean theStoppedFlag = false;

   /** for undo (redo) command */
     private Event              theLastEvent           = null;

   /**
    * Creates a new USBPowerSource
    *
    * @param aConfiguration Smart configuration object
    * @param aTranslator a logical to physical device translator
    * @param aFactory the DataObject factory to be used by the USBPowerSource
    * @param aDetector the device detector
    */
   public IndependentPowerSource( IConfiguration    aConfiguration,
                                  IDeviceTranslator aTranslator,
                                  IDataObjectCreator aFactory,
                                  IDeviceDetector    aDetector )
   {
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      this.theConfiguration = aConfiguration;

      this.theComponentName = this.theConfiguration.getComponentId().getID();

      this.theDeviceTranslator = aTranslator;

      this.theDataObjectCreator = aFactory;

      this.theDeviceDetector = aDetector;

      this.theDataObjectQueue = new DataObjectQueue( this, this.theDeviceTranslator );
   }

   public void reset( IDeviceTranslator aTranslator,
                      IDataObjectCreator aFactory,
                      IDeviceDetector    aDetector ) throws IOException
   {
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      // stop all components; clear the stop flag and rebuild the lists the stop dropped, so a
      // later stop tears down the new detector, queues and translator
      this.stopCommunicating();
      this.theStoppedFlag = false;
      this.theStateDataObjects = new Vector();
      this.theDataObjectOidMap = new Hashtable();

      this.theDeviceTranslator = aTranslator;

      this.theDataObjectCreator = aFactory;

      this.theDeviceDetector = aDetector;

      // re-initialize our fields
      this.init();

      // start it all up
      this.startCommunicating();

      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
   }
// The first of the four state methods.
   /**
    * Creates/starts queue objects, 
    * adds the persistent objects to the UPSDataObjectQueue (if created),
    * and starts the event and command queues
    */
   public void init() throws IOException
   {
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }
      
      // Replaces the queue built in the constructor, so any data objects appended to the earlier
      // queue are not carried over; persistent objects are appended to this new one just below.
      this.theDataObjectQueue = new DataObjectQueue ( this, theDeviceTranslator ); 
      this.theEventQueue = new EventQueue( this );
      this.theCommandQueue = new CommandQueue( this ); 
      
      if ( M11Debug.Development == true )
      {
         M11Debug.log( this.theComponentName + " IPS creating persistent DOs" );
      }

      // Persistent data objects must be added after the queues exist, because addDataObjects
      // appends updatable objects to theDataObjectQueue and skips the append when that queue is
      // null.
      this.addDataObjects( this.theDataObjectCreator.createPersistentDataObjects( this ) );

      if ( M11Debug.Development == true )
      {
         M11Debug.log( this.theComponentName + " IPS starting event q");
      }
      
      /* Call start() on queue objects */
      if ( this.theEventQueue != null )
      {
         this.theEventQueue.start();
      }

      if ( M11Debug.Development == true )
      {
         M11Debug.log( this.theComponentName + " IPS starting command q" );
      }
      
      if ( this.theCommandQueue != null )
      {
         this.theCommandQueue.start();
      }
      
      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
   }
   
   // The second of the four state methods.
   /**
    * Starts/restarts the device detector
    */
   public void startCommunicating()
   {
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      if ( M11Debug.Development == true )
      {
         M11Debug.log( this.theComponentName + " IPS startcomm called, starting dev detect" );
      }

      /* This starts the device detector which will start the comm on the replaceable objets */
      if (this.theDeviceDetector != null)
      {
         this.theDeviceDetector.start( this, this );
      }
      
      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
   }
   
   // The third of the four state methods
   /**
    * Stops/clears/closes everything relating to DataObjects for this instance of UPS
    */
   public void stopCommunicating()
   {
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }
      // Only the first call does the shutdown; every later call returns at once until reset
      // clears the flag.
      if (theStoppedFlag == true)
      {
         if ( M11Debug.Invocations == true )
         {
            M11Debug.exit( this );
         }
         return;
      }

      theStoppedFlag = true;

      // The stop event is sent before the event queue and the bus links are torn down. If no event
      // has gone out yet, sendEvent first emits MonitoringStarted, so consumers always see a start
      // before the stop.
      sendEvent(new Event(MonitoringStopped.kOid, EventFormatter.getEventFormatter()));

      if ( M11Debug.Development == true )
      {
         M11Debug.log( this.theComponentName + " IPS stop comm called, stopping dev detect" );
      }

      if (this.theDeviceDetector != null)
      {
         this.theDeviceDetector.stop();
         // Fields are nulled after stopping so that the null checks in suspend, resume and the
         // detector callbacks turn into no-ops instead of touching stopped objects.
         this.theDeviceDetector = null;
      }

      if ( M11Debug.Development == true )
      {
         M11Debug.log( this.theComponentName + " IPS stopping DO q" );
      }
      
      if ( this.theDataObjectQueue != null )
      {
         this.theDataObjectQueue.stop();
         this.theDataObjectQueue = null;
      }
      
      if ( M11Debug.Development == true )
      {
         M11Debug.log( this.theComponentName + " IPS stopping event q" );
      }
      
      if ( this.theEventQueue != null )
      {
         this.theEventQueue.stop();
         this.theEventQueue = null;
      }
         
      if ( M11Debug.Development == true )
      {
         M11Debug.log( this.theComponentName + " IPS stopping command q" );
      }

      if ( this.theCommandQueue != null )
      {
         this.theCommandQueue.stop();
         this.theCommandQueue = null;
      }
         
      if ( this.theStateDataObjects != null )
      {
         this.theStateDataObjects.clear();
         // After this, theStateDataObjects stays null until reset rebuilds it.
         this.theStateDataObjects = null;
      }
      
      if ( this.theDataObjectOidMap != null )
      {
         this.theDataObjectOidMap.clear();
         this.theDataObjectOidMap = null;
      }

      if ( M11Debug.Development == true )
      {
         M11Debug.log( this.theComponentName + " IPS closing device" );
      }
      
      if ( this.theDeviceTranslator != null )
      {
         this.theDeviceTranslator.closeDevice();
         this.theDeviceTranslator = null;
      }
      
      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
   }
   
   // The fourth of the four state methods.
   /**
    * Suspends all aspects of communication for this instance of UPS 
    * (except we are kept running when a device is detected?)
    */
   public void suspendCommunicating()
   {
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }
      
      if ( M11Debug.Development == true )
      {
         M11Debug.log( this.theComponentName + " IPS suspend called" );
      }

      // While a device is connected only the data object polling is paused; with no device the
      // detector is stopped instead, since it is the only thing running on the device side.
      if ( this.theIsCommunicatingFlag == true )
      {
         if ( this.theDataObjectQueue != null )
         {
            this.theDataObjectQueue.suspend();
         }
      }
      else
      {
         if ( this.theDeviceDetector != null )
         {
            this.theDeviceDetector.stop();
         }
      }

      if ( this.theEventQueue != null )
      {
         this.theEventQueue.suspend();
      }
      
      if ( this.theCommandQueue != null )
      {
         this.theCommandQueue.suspend();
      }
      
      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
   }
   
   /**
    * Resumes (restarts) all aspects of communication for this instance of UPS
    */
   public void resumeCommunicating()
   {
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      if ( M11Debug.Development == true )
      {
         M11Debug.log( this.theComponentName + " IPS resume called" );
      }

      if ( this.theEventQueue != null )
      {
         this.theEventQueue.resume();
      }
      
      if ( this.theCommandQueue != null )
      {
         this.theCommandQueue.resume();
      }
      
      // Mirrors suspendCommunicating: a connected device gets its data object queue resumed,
      // otherwise detection is restarted to look for the device again.
      if ( this.theIsCommunicatingFlag == true )
      {
         if ( this.theDataObjectQueue != null )
         {
            this.theDataObjectQueue.resume();
         }
      }
      else
      {
         if ( this.theDeviceDetector != null )
         {
            this.theDeviceDetector.start( this, this );
         }
      }
      
      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
   }

   /**
    * Called by the detector when the device is detected.
    */
   public void deviceDetected()
   {
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      if ( M11Debug.Development == true )
      {
         M11Debug.log( this.theComponentName + " IPS device detected"  );
      }

      // The flag is set before the notification so that code reacting to the DetectDevice change
      // already sees the component as communicating.
      this.theIsCommunicatingFlag = true;
      
      // The value 1 is reported on DetectDevice here and 2 in deviceNotResponding; state data
      // objects tell the two cases apart by this value.
      this.dataChangeNotify( DetectDevice.kOid, new Integer( 1 ) );

      /** Start the queue checking the state of objects attached to USBPowerSource */
      if ( this.theDataObjectQueue != null )
      {
         this.theDataObjectQueue.start();
      }
      
      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
   }

   /**
    * Called by the detector when the device is not detected.
    */
   public void deviceNotResponding()
   {
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      if ( M11Debug.Development == true )
      {
         M11Debug.log( this.theComponentName + " IPS device not responding"  );
      }

      /* Drop the device's data objects and fall back to the persistent ones */
      if ( this.theIsCommunicatingFlag == true )
      {
         this.theIsCommunicatingFlag = false;

         if ( this.theStateDataObjects != null )
         {
            this.theStateDataObjects.clear();
         }
         
         if ( this.theDataObjectOidMap != null )
         {
            this.theDataObjectOidMap.clear();
         }

         // Device specific objects are dropped and only the persistent ones are restored, so gets
         // for oids served only by the device throw InvalidObjectIdException until the device is
         // detected again.
         this.addDataObjects( this.theDataObjectCreator.createPersistentDataObjects( this ) );
      }

      this.dataChangeNotify( DetectDevice.kOid, new Integer( 2 ) );

      /* This starts the device detector which will start the comm on the replaceable objets */
      if ( this.theDeviceDetector != null )
      {
         // Detection is restarted so that a returning device triggers deviceDetected again.
         this.theDeviceDetector.start( this, this );
      }

      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
   }
   
   /** 
    * This adds the list of events to the EventQueue
    * @param aVec the vector of Event objects to be added to the queue
    */
   public void addEvent(Vector aVec)
   {
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      if (null != aVec)
      {
         for ( Enumeration elements = aVec.elements(); elements.hasMoreElements(); )
         {
            if ( M11Debug.Development == true )
            {
               M11Debug.log( this.theComponentName + " IPS adding event" );
            }

            Event anEvent = (Event)elements.nextElement();
            if ( this.theEventQueue != null )
            {
               this.theEventQueue.append( anEvent );
            }
         }
      }
      
      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
   }

   /** 
    * Send the event to the EventConsumer
    * @param event the event to be sent
    */
   public void sendEvent(Event event)
   {
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      if ( M11Debug.Development == true )
      {
         M11Debug.log( this.theComponentName + " IPS sending event " + event );
      }
      
      // Null events are dropped, and so is every event sent while no consumer is registered; such
      // events are not kept for later delivery.
      if ((null != event) && (null != theEventBus))
      {
         // MonitoringStarted goes out exactly once per instance, directly ahead of the first event
         // that actually reaches the bus, because theFirstEvent is never set back to true.
         if (theFirstEvent)
         {
            theFirstEvent = false;
            Event monStartedEvent = new Event(MonitoringStarted.kOid, 
                                             EventFormatter.getEventFormatter());

            theEventBus.update(monStartedEvent);
         }

         this.theEventBus.update( event );
      }
      
      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
   }

   /**
    * This sends the new data to a slot which generates the appropriate event
    * @param aOid The ObjectId which changed
    * @param aValue The value of the new data
    */
   public synchronized void dataChangeNotify(ObjectId aOid, Object aValue)
   {
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      IStateDataObject stateDO;

      Enumeration statesEnum = null;
      if ( this.theStateDataObjects != null )
      {
         statesEnum = this.theStateDataObjects.elements();
      }
      
      while ( statesEnum != null && statesEnum.hasMoreElements() )
      {
         stateDO = (IStateDataObject)statesEnum.nextElement();
         // Each state object may return a vector of events; a null vector is ignored by addEvent.
         this.addEvent( stateDO.dataChangeNotify( aOid, aValue ) );
      }
      
      if ( M11Debug.Invocations == true ) 
      {
         M11Debug.exit( this );
      }
   }
   
   /**
    * getSupportedOids.
    * 
    * Interface method of IDataSource
    *
    * @return Enumeration
    */
   public Enumeration getSupportedOids()
   {
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      Vector vector = new Vector();

      vector.addElement( Group.kOid );
      // Both the power source group and the environment group are reported as supported, although
      // gets are resolved per oid through the data object map.
      vector.addElement( com.meldevo.m11.ds.environment.Group.kOid);
            
      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
      
      return vector.elements();
   }
   
   /**
    * get method with a timestamp.
    * 
    * Interface method of IDataSource
    *
    * @param anObjectId ObjectId to get the data for
    * @param aTimeStamp Timestamp to get the data for
    *
    * @throws InvalidObjectIdException invalid anObjectId
    * @throws CommunicationException if a USBPowerSource Communication problem occured
    *
    * @return GetResult result of the get operation
    */
   public GetResult get( ObjectId anObjectId, Object aTimeStamp ) 
                                                      throws InvalidObjectIdException, 
                                                      CommunicationException
   {
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }

      // The timestamped get always throws, whatever the oid; callers must use the instance based
      // get instead.
      throw new InvalidObjectIdException();
   }
   
   /**
    * get method without a timestamp - use current time.
    * 
    * Interface method of IDataSource
    *
    * @param anObjectId ObjectId to get the data for
    *
    * @throws InvalidObjectIdException invalid anObjectId
    * @throws CommunicationException if a USBPowerSource Communication problem occured
    *
    * @return GetResult result of the get operation
    */
   public GetResult get( ObjectId anObjectId ) 
                                 throws InvalidObjectIdException, 
                                 CommunicationException
   {
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
      // The literal 0 is an int, so Java picks the get(ObjectId, int) overload as an exact match
      // rather than boxing it for the timestamp form; this reads instance 0 of the oid.
      return this.get( anObjectId, 0 ); 
   }
    
   /**
    * Returns non-cached data. (don't return data that's still in the cache)
    *
    * @param anObjectId The ObjectId to get the data
    *
    * @throws InvalidObjectIdException If you requested an invalid ObjectId 
    * @throws CommunicationException If a USBPowerSource Communication problem occured
    * @throws InvalidValueException If you passed invalid parameters
    * 
    * @return GetResult
    */
   public GetResult getNonCached( ObjectId anObjectId ) 
                                  throws InvalidObjectIdException, 
                                         CommunicationException,
                                         InvalidValueException
   {
      /** A complicated solution would be to chedule a get cmd and wait for the result but that has its own
          problems. An easier solution is to try to get a handle to the data object that supports anObjectId
          and then invoke the getNonCachedData method directly */
      
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      IDataObject dataObject;
      GetResult result = new GetResult();
      
      // make sure we get a good dataObject
      dataObject = this.getSupportingObject( anObjectId );
      // A null or non-readable supporting object is rejected the same way as an unknown oid.
      if ( dataObject instanceof IReadableDataObject ) 
      {
         result = ( (IReadableDataObject)dataObject ).getNonCachedData( anObjectId );
      }
      else
      {
         if ( M11Debug.Development == true )
         {
            M11Debug.log( "Supporting object not readable data object" );
         }
         
         throw new InvalidObjectIdException();
      }

      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
      
      return result;
   }
   
   /**
    * an additional get method. This function looks at the oid supported by the ups
    * and determines which DataObject can give the get.
    * 
    * Interface method of IDataSource
    *
    * @param anObjectId ObjectId to get the data for
    *
    * @throws InvalidObjectIdException invalid anObjectId
    * @throws CommunicationException if a USBPowerSource Communication problem occured
    *
    * @return GetResult result
    */
   public GetResult get( ObjectId anObjectId, int aInstance ) 
                                                      throws InvalidObjectIdException, 
                                                      CommunicationException
   {
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      IDataObject dataObject;
      GetResult result = new GetResult();

      // make sure we get a good dataObject
      dataObject = this.getSupportingObject( anObjectId );
      
      if ( dataObject instanceof IReadableDataObject ) 
      {
         try
         {
            result = ( (IReadableDataObject)dataObject ).getData( anObjectId, aInstance );
         }
         catch( NotInitializedException e )
         {
            if (M11Debug.Critical == true)
            {
               M11Debug.log(e);
            }
            result.setError();
         }
      }
      else
      {
         if ( M11Debug.Development == true )
         {
            M11Debug.log( "Supporting object not readable data object" );
         }
         
         throw new InvalidObjectIdException();
      }

      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
      
      return result;
   }
   
    /**
     * set aValue for anObjectId.    
     * 
     * Interface method of ISetDataSource
     * 
     * @param anObjectId ObjectId to set the data for
     * @param aValue The new value for anObjectId
     * 
     * @throws InvalidObjectIdException If the ObjectId wasn't in the list of 
     *                                  supported ObjectId's
     * @throws InvalidValueException If the Value does not fit within the 
     *                               legal range for this ObjectId
     * @throws CommunicationException If a USBPowerSource Communication problem occured
     *
     * @return SetResult 
     */
   public SetResult set( ObjectId anObjectId, Object aValue ) 
                            throws InvalidValueException, 
                            InvalidObjectIdException, 
                            CommunicationException
   {
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      ICommand command;
      
      SetResult result = new SetResult();

      /* If a new StopMonitoring command is sent, stop no matter what */
      if ( anObjectId != null )
      {     
         // StopMonitoring runs on a separate thread so that the caller, which may be the event
         // processing thread, is not blocked by the shutdown. The returned result is marked
         // successful only later, when that thread finishes.
         if ( StopMonitoring.kOid.equals(anObjectId) )
         {
            DoStop ds = new DoStop(this, result);
            Thread dsThread = new Thread(ds);
            dsThread.start();
         }
         else
         {
            if ( aValue != null )
            {
               // put set into a command object and append to commandQueue
               command = new SetCommand( anObjectId, aValue, result );

               if ( this.theCommandQueue !=null )
               {
                  this.theCommandQueue.append( command );
               }
            }
            else
            {
               if ( M11Debug.Development == true )
               {
                  M11Debug.log( "aValue parameter was null for oid: " + anObjectId );
               }
                     
               // A null value is rejected at once for every oid except StopMonitoring, which
               // ignores its value.
               throw new InvalidValueException();
            }
         }
      }
      else
      {
         if ( M11Debug.Development == true )
         {
            M11Debug.log( "anObjectId parameter was null" );
         }
         
         throw new InvalidObjectIdException();
      }
        
      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
      
      return result;
   }

   /**
    * Take a vector of DataObjects to add to the various queues / data structures
    * This method will add the Dataobjects to 
    *  1. theDataObjectQueue (the list of updatable/readable objects)
    *  2. theStateDataObjects (the list of objects that need notification upon receipt)
    *  3. theDataObjectOidMap (the list of oid to DataBlock mapping for get and set)
    * @param aVec The list of DataObjects to be added
    */
   public void addDataObjects( Vector aVec )
   {
      IStateDataObject stateDO;
      IUpdatableDataObject updateDO;
      
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      if ( M11Debug.Development == true )
      {
         M11Debug.log( this.theComponentName + " IPS adding DOs" );
      }
      
      // aVec must not be null; the enumeration is taken without a check.
      for ( Enumeration elements = aVec.elements(); elements.hasMoreElements(); )
      {
         Object tempObj = elements.nextElement();
         
         // An object that is both a state and an updatable data object only goes into the state
         // list, because of the else-if, and is never polled by the data object queue.
         if ( tempObj instanceof IStateDataObject )
         {
            if ( M11Debug.Development == true )
            {
               M11Debug.log("USBPowerSource adding Istate DO");
            }
            
            stateDO = (IStateDataObject)tempObj;

            if ( this.theStateDataObjects != null )
            {
               this.theStateDataObjects.addElement( stateDO );
            }
         }
         else if ( tempObj instanceof IUpdatableDataObject )
         {
            if ( M11Debug.Development == true )
            {
               M11Debug.log("USBPowerSource adding IUpdate DO");
            }

            updateDO = (IUpdatableDataObject)tempObj;
            
            if ( this.theDataObjectQueue != null )
            {
               this.theDataObjectQueue.append( updateDO );
            }
         }
         
         // Every object is mapped whatever its kind, so each element must implement IDataObject or
         // the cast fails.
         this.addMapEntry( (IDataObject)tempObj );
      }
      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
   }
   
   /** 
    * This will add the dataObject to the Map 
    * The map maps oid.toString(); to DataObject for quick retrieval
    * Each oid supported by the data object is mapped separately.
    *
    * @param dataObject The dataObject being added to the map
    */
   private void addMapEntry( IDataObject dataObject ) 
   {
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      ObjectId tempOid;
      Enumeration tempEnum = dataObject.getSupportedOids();
          
      if ( tempEnum != null )
      {
         while ( tempEnum.hasMoreElements() )
         {
            tempOid = (ObjectId)tempEnum.nextElement();
            if ( this.theDataObjectOidMap != null )
            {
               // The key is the oid's string form, so lookups must use toString as well. If two
               // data objects support the same oid, the one added later replaces the earlier one.
               this.theDataObjectOidMap.put( tempOid.toString(), dataObject );
            }
         }
      }

      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
   }
    
   /**
    * returns a handle to the data object supporting anObjectId.
    * If there is no supporting object, it should throw InvalidObjectIdException
    *
    * @param anObjectId The oid which needs a supporting data object
    * 
    * @exception InvalidObjectIdException If there's no supporting object this is thrown
    * 
    * @return IDataObject the supporting DataObject
    */
   private IDataObject getSupportingObject( ObjectId anObjectId ) 
                                            throws InvalidObjectIdException
      {
      IDataObject tempDO = null;
      
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      if ( anObjectId != null && this.theDataObjectOidMap != null )
      {
         // A null oid or a cleared map leaves tempDO null, which is reported below as an invalid
         // oid.
         tempDO = (IDataObject) this.theDataObjectOidMap.get( anObjectId.toString() );
      }
      
      if ( null == tempDO )
      {
         throw new InvalidObjectIdException();
      }

      return tempDO;
   }
    
   /**
    * Execute-Command is called by the CommandQueue
    *
    * @param aCommand The command object to be executed
    */
   public void executeCommand( ICommand aCommand )
   {
      ObjectId tempOid;
      SetResult result;
      Object tempObj;
      
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      if ( null != aCommand )
      {
         if( aCommand instanceof SetCommand )
         {
            SetCommand temp = (SetCommand)aCommand;
            
            tempOid = temp.getObjectId();
            tempObj = temp.getValue();
            result = temp.getResult();
            this.performSetCommand( tempOid, tempObj, result);
         }
         else
         {
            // Only SetCommand is understood; any other command is completed with an error result.
            aCommand.setErrorResult();
         }
      }

      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
   }

   /**
    * Called by executeCommand to perform the set on a DataObject
    *
    * @param aOid The Oid to set the value for
    * @param aValue The value used to set the Oid
    * @param aResult THe result of the Set operation
    */
   synchronized private void performSetCommand( ObjectId aOid, Object aValue, SetResult aResult )
   {
      DataChange tempDataChange;
      IDataObject tempDO;
      
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      if ( M11Debug.Development == true )
      {
         M11Debug.log( this.theComponentName + " IPS performing set" );
      }

      if ( aResult != null)
      {
         if ( (aOid != null) &&  (aValue != null) )
         {
            try
            {
               tempDO = this.getSupportingObject( aOid );

               if ( tempDO instanceof IWritableDataObject ) 
               {
                  tempDataChange = ( (IWritableDataObject) tempDO ).setData( aOid, aValue, aResult );
                  
                  // Listeners are notified only when the data object reports a change and the set
                  // succeeded. The notified oid and value come from the returned change and may
                  // differ from the ones requested.
                  if ( tempDataChange != null && aResult.wasSuccessful() )
                  {
                     this.dataChangeNotify( tempDataChange.getObjectId(), tempDataChange.getValue() );
                  }
               }
               else
               {
                  DEBUG.Log( kClassName, "perform_set_command0:  bad set (ObjectId:" + aOid.toString() 
                                          + ",aValue:" + aValue.toString() + ")");
                  aResult.setSuccessful( false );
               }
            }
            catch (Exception e)
            {
               if ( M11Debug.Critical == true )
               {
                  M11Debug.log( "bad set (ObjectId:" + aOid.toString() + 
                           ",aValue:" + aValue.toString() + ")");
               }
               
               if ( M11Debug.Critical == true )
               {
                  M11Debug.log( e );
               }

               aResult.setSuccessful( false );
            }
         }
         else
         {
            // This branch can see nulls, so it relies on string concatenation, which prints
            // "null", instead of calling toString.
            DEBUG.Log( kClassName, "perform_set_command:  bad set (ObjectId:" + aOid + 
                       ",aValue:" + aValue + ")");
            aResult.setSuccessful( false );
         }
      }
      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
   }

   /**
    * registerEventConsumer takes an EventConsumer to be registered with this EventProducer.
    * 
    * Interface method IEventProducer, 
    *
    * @param aConsumer the EventConsumer to be registered
    * @exception RegistrationExceptionThrown if there was a failure registering the handler.
    */
   public void registerEventConsumer( IEventConsumer aConsumer ) 
                                      throws RegistrationException
   {
      if ( M11Debug.Invocations == true )
      {
          M11Debug.enter( this );
      }
      
      // Only one consumer is held; a new registration replaces the previous one.
      this.theEventBus = aConsumer;

      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
   }
    
    /**
     * unRegister takes an EventConsumer to be unregistered from this EventProducer.
     * 
     * Interface method IEventProducer, 
     *
     * @param aConsumer the EventConsumer to be registered
     *
     * @exception RegistrationException Thrown if there was a failure unregistering the handler.
     */
   public void unRegisterEventConsumer( IEventConsumer aConsumer ) 
                                            throws RegistrationException
   {
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }
      
      // The consumer is cleared whatever argument is passed, which stops all event delivery.
      this.theEventBus = null;
      
      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }
   }

   /**
    * When we receive an undoRequestEvent, we send an undoEvent
    */
   private Event undoLastEvent()
   {
      if ( M11Debug.Invocations == true )
      {
         M11Debug.enter( this );
      }

      Event toReturn = null;
      // Returns null when there is no last event; otherwise it builds a false-valued event for the
      // same oid.
      if (theLastEvent != null)
      {
         ObjectId oidToUndo = theLastEvent.getObjectId();
         toReturn = new Event( oidToUndo, false, EventFormatter.getEventFormatter());   
      }

      if ( M11Debug.Invocations == true )
      {
         M11Debug.exit( this );
      }

      return toReturn;
   }

   /** Service for doing stuff - does not block the event processort */
   private class DoStop implements Runnable
   {
      private IndependentPowerSource theIPS;
      private SetResult              theResult;
      
      public DoStop(IndependentPowerSource anIPS, SetResult aResult)
      {
         theIPS = anIPS;
         theResult = aResult;
      }
      
      /**
       * Synchronizes on the DoStop instance only, not on the power source, so it does not wait for
       * sets or notifications holding the power source's lock.
       */
      public synchronized void run()
      {
         theIPS.stopCommunicating();
         // Success is reported unconditionally, even when stopCommunicating returns early because
         // the component was already stopped.
         theResult.setSuccessful(true);
      }
   }
}
