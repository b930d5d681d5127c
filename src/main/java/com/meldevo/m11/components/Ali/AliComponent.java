/*
 * Hosts a component that hands out a DataSourceAdapter through the framework's interface lookup
 * and, once every component has started, resets the application to defaults once per permanent
 * store. init creates the M11ComponentSynchronizer and the adapter that shares it; start and stop
 * move the synchronizer between running and stopped, and the adapter refuses requests unless it
 * reads running. When update receives an active AllComponentsStarted event, updateDefaults reads a
 * Boolean flag from permanent storage. If that flag is missing or false, a background thread sends
 * ResetApplicationToDefaults through the adapter and the flag is written as true.
 */
package com.meldevo.m11.components.Ali;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;

import java.util.Enumeration;
import java.util.Vector;

public class AliComponent implements IComponent, IM11Component, IEventConsumer
{
    /**
     * Serves both as the name returned by getComponentName and as the ComponentID key under which
     * the defaults flag is read and written, so changing it changes where getDefaultsSetFlag
     * looks.
     */
    private static final String kComponentName = "AliComponent";
    private static final String kComponentVersion = "1.0.0";

    public static final String  kDebugGroupId     = "Ali";

    /**
     * Holds producers passed to registerEventProducer; null arguments are skipped, and the same
     * producer registered twice is stored twice because Vector allows duplicates.
     */
    private Vector                   theEventProducers;    
    private IPermanentStorage thePermanentStorage;
    /**
     * Shared with the DataSourceAdapter: start and stop write its state here, and the adapter
     * reads it before each value lookup or set.
     */
    private M11ComponentSynchronizer theSynchronizer;
    private DataSourceAdapter theDataSourceAdapter;
    /**
     * Storage key of the Boolean that records whether the defaults reset has already been
     * requested.
     */
    public static final String kDefaultsSetFlag = "DefaultValuesSetFlag";
    


    /**
     * Sleep time in milliseconds between retries to allow data source
     * to respond to a valid request.
     */
    protected static final int kRequestTimeout = 1000;

    /**
     * Number of retries to allow data source to respond to a valid request.
     */
    protected static final int kRequestRetryCount = 3;
    
    /**
     * Only the producer vector is created here; the synchronizer, adapter and storage stay null
     * until init runs, so start or stop before init would fail on the null synchronizer.
     */
    public AliComponent()
    {
    	theEventProducers = new Vector();
    	
        if ( M11Debug.Invocations )
        {
            M11Debug.enter( this );
        }
        
        if ( M11Debug.Invocations )
        {
            M11Debug.exit( this );
        }
    }
    
    /**
     * get an instance of the input Object ID
     *  
     * @param oid The objectId whose implementation we want.
     */
    public Object getInstanceOf(ObjectId oid) throws InvalidObjectIdException
    {
        if ( M11Debug.Invocations )
            M11Debug.enter( this );
        
        Object theInstance = null;
        
        // Only the M11Component OID maps to an instance, and that instance is this object itself;
        // any other OID throws, unlike getInterface, which returns null.
        if ( oid.equals( M11Component.kOid ) )
        {
            theInstance = this;
        }
        else
        {
            throw new InvalidObjectIdException();
        }
        
        if ( M11Debug.Invocations )
            M11Debug.exit( this );
        return theInstance;
    }
    
	/*
	 * @see com.meldevo.m11.arch.component.IComponent#init(IPermanentStorage)
	 */
    public void init(IPermanentStorage permanentStorage)
    {
        if ( M11Debug.Invocations )
            M11Debug.enter( this );

        thePermanentStorage = permanentStorage;

        //init objects
        theSynchronizer = new M11ComponentSynchronizer();
        // The adapter gets the same synchronizer and this component's ID, so the data objects it
        // builds with a ComponentID store their values under this component's name.
        theDataSourceAdapter = new DataSourceAdapter( theSynchronizer, getComponentID(), thePermanentStorage );


        if ( M11Debug.Invocations )
            M11Debug.exit( this );
    }

    /**
     * @see com.meldevo.m11.arch.component.IComponent#start()
     */
    public void start()
    {
        if ( M11Debug.Invocations )
            M11Debug.enter( this );

        // 2 = running
        theSynchronizer.setState( 2 );

        if ( M11Debug.Invocations )
            M11Debug.exit( this );
    }
    
    /**
     * @see com.meldevo.m11.arch.component.IComponent#stop()
     */
    public void stop()
    {
        if ( M11Debug.Invocations )
            M11Debug.enter( this );
            
        // 1 = stopped
        theSynchronizer.setState( 1 );

        if ( M11Debug.Invocations )
            M11Debug.exit( this );
    }

	/*
     * @see com.meldevo.m11.arch.m11component.IM11Component#getInterface(ObjectId)
     */
    public Object getInterface(ObjectId anObjectId)
    {
        if ( M11Debug.Invocations )
            M11Debug.enter( this );

        Object anInterface = null;
        
        // These are independent ifs, not else-if: DataSource and DataConsumer both resolve to the
        // single adapter, EventConsumer resolves to this component, and any other OID leaves the
        // result null.
        if ( anObjectId.equals( DataSource.kOid ) )
        {
            anInterface = theDataSourceAdapter;
        }
        if ( anObjectId.equals( DataConsumer.kOid ) )
        {
            anInterface = theDataSourceAdapter;
        }
        if ( anObjectId.equals( EventConsumer.kOid ) )
        {
            anInterface = this;
        }

        if ( M11Debug.Invocations )
            M11Debug.exit( this );

        return anInterface;
    }
    
    /**
     * Returns the permanent storage object for this component.
     * @return IPermanentStorage
     */
    public IPermanentStorage getPermanentStorage()
    {
        if ( M11Debug.Invocations )
            M11Debug.enter( this );

        if ( M11Debug.Invocations )
            M11Debug.exit( this );

        return thePermanentStorage;
    }
    
    /*
     * @see com.meldevo.m11.arch.component.IComponent#getComponentID()
     */
    public ComponentID getComponentID()
    {
        if ( M11Debug.Invocations )
            M11Debug.enter( this );

        if ( M11Debug.Invocations )
            M11Debug.exit( this );

        // A new ComponentID is built from the fixed name on each call; permanent storage reads and
        // writes in this class pass this value as their key.
        return new ComponentID( kComponentName );
    }

	/*
	 * @see com.meldevo.m11.arch.component.IComponent#getComponentName()
	 */
     public String getComponentName()
    {
        if ( M11Debug.Invocations )
            M11Debug.enter( this );

        if ( M11Debug.Invocations )
            M11Debug.exit( this );

        return kComponentName;
    }

    public String getComponentVersion()
    {
        if ( M11Debug.Invocations )
            M11Debug.enter( this );

        if ( M11Debug.Invocations )
            M11Debug.exit( this );

        return kComponentVersion;
    }
    
    
    /**
     * Registers an event producer
     * @param aEventProducer event producer to be added
     */
    public void registerEventProducer( IEventProducer aEventProducer )
    {
        if ( M11Debug.Invocations )
            M11Debug.enter( this );

        if ( aEventProducer != null )
        {
            theEventProducers.addElement( aEventProducer );
        }

        if ( M11Debug.Invocations )
            M11Debug.exit( this );
    }

    /**
     * Unregisters an event producer
     * @param aEventProducer event producer to be removed
     */
    public void unRegisterEventProducer( IEventProducer aEventProducer )
    {
        if ( M11Debug.Invocations )
            M11Debug.enter( this );
            
        if ( aEventProducer != null )
        {
            theEventProducers.removeElement( aEventProducer );
        }
        
        if ( M11Debug.Invocations )
            M11Debug.exit( this );
    }
    
    /**
     * Declares AllComponentsStarted as the only consumed event; a fresh vector is built on each
     * call.
     */
    public Enumeration getConsumedEvents()
    {
        if ( M11Debug.Invocations )
            M11Debug.enter( this );

        Vector theLocalEventVector = new Vector();
        theLocalEventVector.addElement( AllComponentsStarted.kOid );

        if ( M11Debug.Invocations )
            M11Debug.exit( this );

        return theLocalEventVector.elements();
    }

    /**
     * @see com.meldevo.m11.arch.event.IEventConsumer#update(Event)
     */
    public void update(Event anEvent)
    {
        if ( M11Debug.Invocations )
            M11Debug.enter( this );

        //ignore null or inactive events
        if ( null == anEvent || !anEvent.isActive() )
        {
            return;  
        }
            
        ObjectId theEventOid = anEvent.getObjectId();
        
        //ignore events without an object id
        if ( null == theEventOid )
        {
            return;
        }

        //if statement for when all components get started
        if ( AllComponentsStarted.kOid.equals( theEventOid ) )
        {
        	// Runs on the caller's thread: it reads storage, starts the reset thread and then
        	// blocks for about one second inside setDefaultsSetFlag before update returns.
        	updateDefaults();
        }

    	
        if ( M11Debug.Invocations )
            M11Debug.exit( this );
    }

    
    public Boolean getDefaultsSetFlag()
    {
        if ( M11Debug.Invocations )
            M11Debug.enter( this );
        
        Boolean outputResult = null;
        
        try
        {
            // If readData throws or returns something other than a Boolean, the result stays null,
            // and updateDefaults treats null the same as false.
            Object defaultsSetFlagObject = thePermanentStorage.readData( getComponentID(), kDefaultsSetFlag );
            if( defaultsSetFlagObject instanceof Boolean )
            {
            	outputResult = (Boolean) defaultsSetFlagObject;
            }
        }
        catch ( Exception e )
        {
            if ( M11Debug.Development )
                M11Debug.log( "Error reading from permanent storage" );

            outputResult = null;
        }
        
        if ( M11Debug.Invocations )
            M11Debug.exit( this );
        return outputResult;
    }
    
    
    public boolean setDefaultsSetFlag( Boolean setDefaultsSetFlag )
    {
        if ( M11Debug.Invocations )
            M11Debug.enter( this );
        
        boolean result = true;
        
        //short pause before writing to permanent storage
        try
        {
            // Pauses the calling thread for one second before the write; an interrupt only cuts
            // the pause short, and the write still takes place.
            Thread.sleep( 1000 );
        }
        catch (Exception exception)
        {
            //no need to handle this
        }
        
        
        try
        {
            // Only StorageEntryException is caught and turned into a false return; any other
            // runtime exception from writeData reaches the caller.
            thePermanentStorage.writeData( getComponentID(), kDefaultsSetFlag, setDefaultsSetFlag );
            if ( M11Debug.Development )
                M11Debug.log( "write DefaultsSetFlag ok");
        }
        catch ( StorageEntryException e )
        {
            if ( M11Debug.Development )
                M11Debug.log( "Error writing to permanent storage: " + e.toString() );
            result = false;
        }

        if ( M11Debug.Invocations )
            M11Debug.exit( this );
        return result;
    }
    
    private void updateDefaults()
    {
        if ( M11Debug.Invocations )
            M11Debug.enter( this );
        
        //check whether the defaults have been set before
        Boolean defaultsSetFlag = getDefaultsSetFlag();

        // Example: on a first run with no stored flag, the read gives null and the reset is
        // requested; on a later run the flag reads TRUE and this block is skipped.
        if( defaultsSetFlag == null || defaultsSetFlag.equals(Boolean.FALSE ) )
        {
            if ( M11Debug.Development )
                M11Debug.log( "Setting defaults" );

            DefaultValueSetThread theDefaultValueThread = new DefaultValueSetThread( theDataSourceAdapter );
            // The thread name is the class's toString, such as "class
            // com.meldevo.m11.components.Ali.AliComponent".
            Thread setDefaultThread = new Thread( theDefaultValueThread, this.getClass().toString());
            // The thread starts before the flag is written, so the one-second pause and the flag
            // write overlap with the reset request instead of waiting for its outcome.
            setDefaultThread.start();
            //problems encountered in setting defaults are only logged by the thread
            //assume default set was successful
            setDefaultsSetFlag( Boolean.TRUE );
        }

        if ( M11Debug.Invocations )
            M11Debug.exit( this );
    }
       
	/** DefaultValueSetThread - This class starts a thread to change the defaults on a specific data
	 * source.
	 */	 	
	 private class DefaultValueSetThread implements Runnable
	 {
        /**
         * The DataSource the defaults are reset on.
         */
        private DataSourceAdapter theDefaultValueThreadDataSource;


		/**
		 * DefaultValueThread - constructor
		 */
		 DefaultValueSetThread( DataSourceAdapter theDataSourceAdapter )
		 {
            if ( M11Debug.Invocations )
            {
                M11Debug.enter( this );
            }

            theDefaultValueThreadDataSource = theDataSourceAdapter;

            if ( M11Debug.Invocations )
            {
                M11Debug.exit( this );
            }
		 }

		/**
		 * runs the thread then exits
		 */
		 public void run()
		 {
            if ( M11Debug.Invocations )
                M11Debug.enter( this );
            
            // send the message
            if( theDefaultValueThreadDataSource != null )
            {
                try
                {
                    // Goes through the adapter's synchronized set, which finds the
                    // ResetApplicationToDefaults data object and passes it this SetResult. If the
                    // component is not in running state, set throws CommunicationException, which
                    // the catch below logs.
                    SetResult theSetResult =theDefaultValueThreadDataSource.set( 
                    com.meldevo.m11.ds.services.picard.ResetApplicationToDefaults.kOid, 
                    new Object() );
                    
                    // Polls up to kRequestRetryCount times with kRequestTimeout sleeps, so it
                    // waits about three seconds at most. For example, if the result is done after
                    // the first sleep, the loop ends with i equal to 1. An interrupted sleep still
                    // counts as one try.
                    for ( int i = 0; ! theSetResult.isDone() && i < kRequestRetryCount; i++ )
                    {
                        try
                        {
                            Thread.sleep( kRequestTimeout );
                        }
                        catch ( InterruptedException e )
                        {
                            // we will just try again
                        }
                    }

                    // A finished but unsuccessful set and a timeout log the same message, so the
                    // log alone does not tell them apart.
                    if ( theSetResult.isDone() )
                    {
                        if ( ! theSetResult.wasSuccessful() )
                        {
                            if ( M11Debug.Development )
                                M11Debug.log( "Setting defaults failed" );
                        }
                    }
                    else
                    {
                        // We timed out
                        if ( M11Debug.Development )
                            M11Debug.log( "Setting defaults failed" );
                    }
                }
                catch ( Exception anException )
                {
                    // Prints to standard error whatever the debug flags are, and the debug log
                    // entry follows only in development builds.
                    anException.printStackTrace();
                    if ( M11Debug.Development )
                        M11Debug.log( "[DefaultValueSetThread] " + anException.toString() );
                }
            }
            else
            {
                if ( M11Debug.Development )
                    M11Debug.log( "[DefaultValueSetThread] Invalid DataSource" );
            }

            if ( M11Debug.Invocations )
                M11Debug.exit( this );
		 }

	}
}
