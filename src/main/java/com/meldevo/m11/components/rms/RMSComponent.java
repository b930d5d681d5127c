package com.meldevo.m11.components.rms;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.Servers.ServerAddress;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.rms.CountryCodes;
import com.meldevo.m11.ds.rms.GetRegistration;
import com.meldevo.m11.ds.rms.Group;
import com.meldevo.m11.ds.rms.IsActive;
import com.meldevo.m11.ds.rms.IsAvailable;
import com.meldevo.m11.ds.rms.LoginRMS;
import com.meldevo.m11.ds.rms.PhoneTypes;
import com.meldevo.m11.ds.rms.RMSFileException;
import com.meldevo.m11.ds.rms.RMSSubmitted;
import com.meldevo.m11.ds.rms.RMSTaskException;
import com.meldevo.m11.ds.rms.RMSUserName;
import com.meldevo.m11.ds.rms.Regions;
import com.meldevo.m11.ds.rms.RegistrationData;
import com.meldevo.m11.ds.rms.RegistrationResponse;
import com.meldevo.m11.ds.rms.TimeZones;
import com.meldevo.m11.ds.rms.UpdateRegistration;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Component that exposes RMS registration data through the data source interface, consumes
 * application events and hands long-running requests to a single RMSWorker thread. The worker and
 * its thread exist only when the default timezone and locale pass RMSIsAvailable at init and start
 * has run.
 */
public class RMSComponent implements IM11Component, IComponent, IDataSource, IDataConsumer, IEventConsumer {
    static public final String kComponentName = "rms";
    static public final String kComponentVersion = "4.5";
    static public final ComponentID kComponentId = new ComponentID( RMSComponent.kComponentName);
    private static final String kRMSPropertyName = "com.apc.rms.api.propLocation";
	private static final String kRMSPropertyValue = "/com/meldevo/m11/components/rms/";
    private IEventProducer theEventProducer;
    private IPermanentStorage theStorage;
    private IDataSource theDataSource;
    private RegistrationStore theRegistrationStore;
    private boolean theAvailableFlag; // indicates if the RMS component is available, based on the default timezone and locale
    // locale language
    private String theLocaleLanguage = "en";
    private final static String kEastern = "Eastern Standard Time";
    private final static String kCentral = "Central Standard Time";
    private final static String kMountain = "Mountain Standard Time";
    private final static String kPacific = "Pacific Standard Time";
    private final static Locale kUS = Locale.US;
    private final static Locale kCanada = Locale.CANADA;
    //current events table
    private Hashtable theEventsTable;
    //current registration
    private Registration theRegistration;
    private AssetManager theAssetManager;
    private RMSWorker theWorker;
    private Thread theRMSWorkerThread;
    /*
     * Initialise the RMS component.
     */
	public void init(IPermanentStorage theStorage) throws ComponentFailureException {
		if( M11Debug.Invocations)
				M11Debug.enter( this);
		// The availability check runs once here; a later change of default timezone or locale does
		// not change theAvailableFlag.
		if( RMSIsAvailable())
			theAvailableFlag = true;
        // The property is set before any RMS object is built here, so classes created below that
        // read it see this location.
        System.setProperty(kRMSPropertyName, kRMSPropertyValue);
        this.theStorage = theStorage;
        theRegistrationStore = new RegistrationStore(theStorage);
        theAssetManager = new AssetManager(theRegistrationStore);
        theRegistration = new Registration(theRegistrationStore, theAssetManager);
        try {
            DataManager dm = new DataManager();
            // If DataManager fails, theEventsTable stays null and update skips its variable
            // binding scan, logging only in development builds.
            theEventsTable = dm.getRMSWorkerOids();
        } catch (RMSFileException e) {
            if( M11Debug.Development) M11Debug.log("" + e);
        } catch (Exception e) {
            if( M11Debug.Development) M11Debug.log("" + e);
        }
		if( M11Debug.Invocations)
				M11Debug.exit( this);
	}

	/**
	 * Start RMS Component
	 */
	public void start() throws ComponentFailureException {
		if( M11Debug.Invocations)
				M11Debug.enter( this);
        // setDataSource must be called before start, otherwise start fails here even when RMS is
        // not available.
        if ((theStorage == null) || (theDataSource == null)) {
        	throw new ComponentFailureException("Error: " + "Either permanent storage or data source is null");
        }        	
        
        // When RMS is not available no worker is created, so a get or set that queues an
        // RMSTask finds a null theWorker.
        if (theAvailableFlag) {
            theWorker = new RMSWorker(theRegistrationStore,
                                    theDataSource,
                                    theRegistration,
                                    theAssetManager);            
            theRMSWorkerThread = new Thread(theWorker);
            theRMSWorkerThread.start();
            // The data source is handed to the registration and asset manager only after the
            // worker thread has started, so a task picked up straight away may run before they
            // have it.
            theRegistration.setDataSource(theDataSource);
            theAssetManager.setDataSource(theDataSource);
        }
		
		if( M11Debug.Invocations)
			M11Debug.exit( this);
	}
	
	public void stop() {
		
		if( M11Debug.Invocations)
			M11Debug.enter( this);

		// The worker thread is not joined here; stop only signals the worker and drops the
		// reference, so a later get or set finds a null worker.
		if (theWorker != null) {
			theWorker.stop();
			theWorker = null;
		}
		
		if( M11Debug.Invocations)
			M11Debug.exit( this);
	}
	
	
	/*
	   public  getInterface()
	        public Object getInterface( ObjectId theObjId) throws InvalidObjectIdException
	   Return a reference to the specified interface. In case the requested interface is not supported a
	   InvalidObjectIdException will be thrown.
	*/
    @Override
	public Object getInterface(ObjectId theObjId) throws InvalidObjectIdException {
		if( M11Debug.Invocations)
				M11Debug.enter( this);

		Object anInterface = null;
		
		if( null == theObjId) {
			throw new InvalidObjectIdException( "<null> interface specified");
		} else if ( theObjId.equals( DataSource.kOid)) {
			// Return the data source interface
			anInterface = this;
        } else if ( theObjId.equals( DataConsumer.kOid)) {
            // Return the data consumer interface
            anInterface = this;
        } else if ( theObjId.equals( EventConsumer.kOid)) {
				// Return the event consumer interface
				anInterface = this;
        } else if ( theObjId.equals( EventProducer.kOid)) {
				// Return the event producer interface
				anInterface = this.theRegistration;
		
		} else {
			throw new InvalidObjectIdException( "Interface Not Supported");
		}
		
		if( M11Debug.Invocations)
				M11Debug.exit( this);

		return anInterface;
	}
	
	
	/*
	   public getComponentName
	        public String getComponentName()
	   This method returns the API component name. E.g."SMS Component" for the SMS Component, or "SNMP Component"
	   for the SNMP component.
	 */
	public String getComponentName() {
		if( M11Debug.Invocations)
				M11Debug.enter( this);
		
		
		if( M11Debug.Invocations)
				M11Debug.exit( this);
		
		return kComponentName;
	}
	
	/*
	   public getComponentVersion()
	        public String getComponentVersion()
	   This method returns the component version. e.g. "1.0". In case the component version is only available in 
       a version control format such as "1.2.3.4", the majority of the version (1.2.3) will be deducted and only 
       the minority (4) given to the M1 extensions framework.
	*/
	public String getComponentVersion() {
		if( M11Debug.Invocations)
				M11Debug.enter( this);
		
		
		if( M11Debug.Invocations)
				M11Debug.exit( this);

		return kComponentVersion;
	}
	
	/*
	public getComponentID()
		public ComponentID getComponentID()
	This method returns the API unique component identifier. This identifier must ensure uniqueness in the 
    entire API software bundle universe. This identification will be determined by the API build system in a
    manner that will be transparent to the component.
	*/
	public ComponentID getComponentID() {
		if( M11Debug.Invocations)
				M11Debug.enter( this);
		
		
		if( M11Debug.Invocations)
				M11Debug.exit( this);
		
		return kComponentId;
	}
	
	/*
	public getInstanceOf()
		public Object getInstanceOf( ObjectId theObjId) throws InvalidObjectIdException
	This method returns a new instance of the given interface. In case the given interface ID cannot be found, 
	the get request shall throw the appropriate exception.
	*/
	public Object getInstanceOf(ObjectId theObjId) 
    throws InvalidObjectIdException {
		if( M11Debug.Invocations)
				M11Debug.enter( this);

		Object anInterface = null;
		
		if( null == theObjId) {
			throw new InvalidObjectIdException();
		} else if ( theObjId.equals( M11Component.kOid)) {
			// Return the interface of the M11 component
			anInterface = this;
        } else if ( theObjId.equals( Component.kOid)) {
            // Return the interface of the component itself to be able to access the component specific interface
            anInterface = this;
		} else {
			throw new InvalidObjectIdException();
		}
		
		if( M11Debug.Invocations)
			M11Debug.exit( this);

		return anInterface;
	}
	
	// IDataSource methods
	
	
	/*
	    public setDataSource()
	        public void setDataSource( IDataSource theDataSource)
	    This method must be called by an IDataConsumer to make it possible for the IDataConsumer to access the 
	    remaining data sources.
	 */
	public void setDataSource(IDataSource theDataSource) {
		if( M11Debug.Invocations)
				M11Debug.enter( this);

		this.theDataSource = theDataSource;
		if( M11Debug.Invocations)
			M11Debug.exit( this);
	}
	
	/*
	public get()
		public GetResult get( ObjectId theObjId)
		throws InvalidObjectIdException, CommunicationException
	This method returns the value of an object attribute. The object id is given by the object id of the 
	attribute.
	It is generally recommended that the Get operation for ObjectIds that may require some time to return may 
	throw a TaskPending exception and process the request in an asynchronous manner.
				
		*/
	public GetResult get(ObjectId theObjId) 
	throws InvalidObjectIdException, CommunicationException {
		// Requests that need the RMS service are queued as RMSTask objects on the worker and
		// return the same GetResult at once; the worker fills it in later. Requests answered from
		// local data set the value before returning. A null theObjId throws NullPointerException
		// rather than InvalidObjectIdException.
		if( M11Debug.Invocations)
				M11Debug.enter( this);
        RMSTask aTask = null;
	       	GetResult result = new GetResult();       	
	    	if ( theObjId.equals( RegistrationData.kOid)) {
	    	    // Retrieve the RMS registration data for this PDS
	    	    try {
	    	        aTask = new RMSTask(theObjId, result, null);
	    	        if (theWorker == null)
	    	            result.setError();
	    	        else
	    	            theWorker.addTask(aTask);   
	    	    } catch ( RMSTaskException e) {
	    	        result.setError();
                    if( M11Debug.Critical)
                            M11Debug.log("Error creating RMS task.  Get " + theObjId + " not performed");    	            
	    	    }
	    	} else if( theObjId.equals( IsActive.kOid)) {
	    	    // Returns true if the RMS component is running
                try {
                    aTask = new RMSTask(theObjId, result, null);
                    if (theWorker == null)
                        result.setError();
                    else
                        theWorker.addTask(aTask);   
                } catch ( RMSTaskException e) {
                    result.setError();
                    if( M11Debug.Critical)
                            M11Debug.log("Error creating RMS task.  Get " + theObjId + " not performed");
                }
	        } else if( theObjId.equals( IsAvailable.kOid)) {
	            // Return true if the RMS component is available
	            result.setValue( new Boolean( theAvailableFlag));
	        } else if( theObjId.equals( RMSSubmitted.kOid)) {
	            // Returns true if the RMS Component has been registered/submitted and is active
	            result.setValue( new Boolean( theRegistration.isRmsSubmitted()));
	        } else if( theObjId.equals( RegistrationResponse.kOid)) {
	            // Returns the RMS registration response document
                try {
                    aTask = new RMSTask(theObjId, result, null);
                    theWorker.addTask(aTask);   
                } catch ( RMSTaskException e) {
                    result.setError();
                    if( M11Debug.Critical)
                            M11Debug.log("Error creating RMS task.  Get " + theObjId + " not performed");
                }
	        } else if( theObjId.equals( Regions.kOid)) {
	            // returns a list of the supported regions
	            result.setValue( getRegions());
	        } else if( theObjId.equals( PhoneTypes.kOid)) {
	            // returns the types of phones
	            result.setValue( getPhoneTypes());
	        } else if( theObjId.equals( CountryCodes.kOid)) {
	            // returns a list of supported countries
	            result.setValue( getCountryCodes());
	        } else if( theObjId.equals( TimeZones.kOid)) {
	            // returns a list of supported timezones
	            result.setValue( getTimeZones());
	        } else if( theObjId.equals( RMSUserName.kOid)) {
	            // returns the RMS username
                try {
                    aTask = new RMSTask(theObjId, result, null);
                    theWorker.addTask(aTask);   
                } catch ( RMSTaskException e) {
                    result.setError();
                    if( M11Debug.Critical)                    
                            M11Debug.log("Error creating RMS task.  Get " + theObjId + " not performed");
                }
	        } else {
	            // Unknown object ids are reported through the result's error flag, not by throwing
	            // InvalidObjectIdException.
	            result.setError();
	        }
	    	if( M11Debug.Invocations)
	    			M11Debug.exit( this);
	    	return result;
	}
	
	/*
	public get()
		public GetResult get( ObjectId theObjId, int theIndex)
		throws InvalidObjectIdException, CommunicationException
	This method operates the same as the get(ObjectId) method but in addition returns a specific item in case 
    a variable is of ordered type. Practically speaking it should be possible to substitute the call 
    get(<oid<) by get (<oid>, 0). The index is zero-based.
	*/

	public GetResult get(ObjectId theObjId, int theIndex)
			throws InvalidObjectIdException, CommunicationException {
		if( M11Debug.Invocations)
				M11Debug.enter( this);
		
		if( M11Debug.Invocations)
				M11Debug.exit( this);
		
		// Indexed gets are not supported for any object id; every call throws.
		throw new InvalidObjectIdException();
	}
	
	/*
	public get()
		public GetResult get( ObjectId theObjId, Object theIndex)
		throws InvalidObjectIdException, CommunicationException,
		InvalidValueException
	This method operates the same as the get(ObjectId) method but in addition returns a specific item in case 
	a variable is of ordered type. The Object in this case must be of type integer.
	It is generally recommended that the Get operation for ObjectIds that may require some time to return may 
	throw a TaskPending exception and process the request in an asynchronous manner.
	*/ 
	public GetResult get(ObjectId theObjId, Object theIndex) 
    throws InvalidObjectIdException, CommunicationException,
		InvalidValueException {
		// Only LoginRMS is accepted here; theIndex is passed to the task as its payload rather
		// than used as an index.
		if( M11Debug.Invocations)
				M11Debug.enter( this);
		RMSTask aTask = null;
		
		GetResult result = new GetResult();
    	if ( theObjId.equals( LoginRMS.kOid)) {
    	    // Log in to RMS
    	    try {
    	        aTask = new RMSTask(theObjId, result, theIndex);
    	        theWorker.addTask(aTask);   
    	    } catch ( RMSTaskException e) {
    	        result.setError();
                if( M11Debug.Critical)
                        M11Debug.log("Error creating RMS task.  Set " + theObjId + " not performed");	        
    	    }
    	} else {
    		result.setError();
    	}
		
		if( M11Debug.Invocations)
				M11Debug.exit( this);
		return result;
	}
	
	/*
	public set()
		public SetResult set( ObjectId theObjId, Object theValue)
		throws InvalidValueException, InvalidObjectIdException,
		CommunicationException
	This method sets the value of the attribute corresponding to the given ObjectId to the value contained in 
    theValue. In case the given attribute is not supported a InvalidObjectIdException has to be thrown by the set operation. 
    In case the specified value is not correct an InvalidValueException has to be thrown. If there is a communication problem a 
    CommunicationException has to be thrown.
		It is generally recommended that the Set operation for ObjectIds that may require some time to set may throw a TaskPending 
		exception and process the set request in the best way possible.
	*/
    @Override
	public SetResult set(ObjectId theObjId, Object theValue) 
    throws InvalidValueException, InvalidObjectIdException,
    CommunicationException {
    	if( M11Debug.Invocations)
    			M11Debug.enter( this);
        RMSTask aTask = null;
        // Object ids not listed below fall through with a fresh SetResult and nothing queued, so
        // the caller cannot tell them apart from an accepted request.
        SetResult result = new SetResult();
        try {
	    	if ( theObjId.equals( RegistrationData.kOid)) {
	    	    // Submit the RMS registration data for this PDS
	    	    try {
	    	        aTask = new RMSTask(theObjId, result, theValue);
	    	        theWorker.addTask(aTask);   
	    	    } catch ( RMSTaskException e) {
	    	        result.setSuccessful(false);
                    if( M11Debug.Critical)
                    {    
                        M11Debug.log("Error creating RMS task.  Set " + theObjId + " not performed");	        
                    }
	    	    }
	    	} else if ( theObjId.equals( UpdateRegistration.kOid)) {
	    	    // Update the UpdateRegistration document
	    	    try {
                    aTask = new RMSTask(theObjId, result, theValue);
                    theWorker.addTask(aTask);   
                } catch ( RMSTaskException e) {
                    result.setSuccessful(false);
                    if( M11Debug.Critical)
                            M11Debug.log("Error creating RMS task.  Set " + theObjId + " not performed");	                
                }
	    	} else if ( theObjId.equals( GetRegistration.kOid)) {
	    	    // Send a GetRegistration document to RMS
                try {
                    aTask = new RMSTask(theObjId, result, theValue);
                    theWorker.addTask(aTask);   
                } catch ( RMSTaskException e) {
                    result.setSuccessful(false);
                    if( M11Debug.Critical)
                            M11Debug.log("Error creating RMS task.  Set " + theObjId + " not performed");	                
                }
	    	} else if( theObjId.equals( IsActive.kOid)) {
	            // Activate or inactivates the RMS component
                try {
                    aTask = new RMSTask(theObjId, result, theValue);
                    theWorker.addTask(aTask);   
                } catch ( RMSTaskException e) {
                	result.setSuccessful(false);
                    if( M11Debug.Critical)
                            M11Debug.log("Error creating RMS task.  Set " + theObjId + " not performed");	   
                }
	        }        
        } catch( NullPointerException e_NullPointerException ) {
        	if( M11Debug.Critical)
        			M11Debug.log( "Null pointer exception occurred in Set method");
        	if( M11Debug.Critical)
    			M11Debug.log( e_NullPointerException);
        	result.setSuccessful(false);
        } catch( Exception e) {
        	if( M11Debug.Critical)
        			M11Debug.log( "Exception occurred in Set method" + e);
        	if( M11Debug.Critical)
    			M11Debug.log( e);
        	result.setSuccessful(false);
        }
	
		if( M11Debug.Invocations)
				M11Debug.exit( this);
		
		return result;
	}
	
	/*
	public getSupportedOids()
		public Enumeration getSupportedOids()
	This method returns a vector of ObjectIDs each of which maps to the object ID of a supported. If in 
	subsets is not included, functionality will not be available.
	*/
    @Override
	public Enumeration getSupportedOids() {
		if( M11Debug.Invocations)
				M11Debug.enter( this);
		Vector aVector = new Vector();
		aVector.add( Group.kOid);
		
		if( M11Debug.Invocations)
				M11Debug.exit( this);
		
		// Only the group oid is advertised; the individual RMS oids handled by get and set are not
		// listed.
		return aVector.elements();
	}
	
	
    
    
	
	// IEventConsumer methods
	// to register itself with an IEventProducer so it can wait for events from the EventProducer
	//(from IEventProducer class) 
	// to unregister itself from an IEventProducer
	// to retrieve all the events currently consumed by the IEventConsumer
	
	/*
	registerProducer()
		void registerEventProducer( IEventProducer ) throws
			RegistrationException
	This method allows an IEventConsumer to register itself with an IEventProducer so it can wait for events 
	from the EventProducer.
			
	*/
	public void registerEventProducer(IEventProducer theEventProducer) throws RegistrationException {
		if( M11Debug.Invocations)
				M11Debug.enter( this);
		if( null == theEventProducer) {
			throw new RegistrationException();
		}
		
		this.theEventProducer = theEventProducer;
		// The producer reference is kept so unRegisterEventProducer can reach it; registering a
		// second producer replaces the stored one.
		this.theEventProducer.registerEventConsumer(this);
		
		if( M11Debug.Invocations)
				M11Debug.exit( this);
	}

	/*
	public unRegisterEventProducer()
		void unRegisterEventProducer( IEventProducer )
			throws RegistrationException
	This method allows an IEventConsumer to unregister itself from an IEventProducer. 
	If the objectCategory is uninitialised all events consumed from the indicated producer are unregistered. 
	If the producer is uninitialised then producer registrations are ignored and all events are unregistered for the 
	specified objectID’s category.
	*/
	public void unRegisterEventProducer(IEventProducer producer) throws RegistrationException {
		if( M11Debug.Invocations)
				M11Debug.enter( this);

		if( null == producer) {
			throw new RegistrationException();
		}
		
		// Remove the registration
		theEventProducer.unRegisterEventConsumer(this);
		
		if( M11Debug.Invocations)
				M11Debug.exit( this);
	}

	/*
	getConsumedEvents()
		Vector getConsumedEvents()
	This method allows an IEventConsumer to retrieve all the events currently consumed by the IEventConsumer.
	*/
    @Override
	public Enumeration getConsumedEvents() {
		if( M11Debug.Invocations)
				M11Debug.enter( this);
		Vector aVector = new Vector();
		aVector.add( com.meldevo.m11.ds.events.Group.kOid);
		
		if( M11Debug.Invocations)
				M11Debug.exit( this);

		return aVector.elements();
	}
	
	/*
	update()
		void update( Event )
	This method is called to inform the EventConsumer about an Event that the EventConsumer has to handle and process. 
	The Event is also passed to the EventConsumer in this method.
	*/
	public void update(Event theEvent) {
		if( M11Debug.Invocations)
				M11Debug.enter( this);
        // A null event is ignored without any log entry.
        if ( null == theEvent) {
        	// there is something wrong here
        } else {

            // The event oid starts as the event's own oid and is replaced by the last variable
            // binding whose oid is a key in theEventsTable. A ServerAddress binding supplies the
            // IP, and the last such binding wins.
            ObjectId anEventOid = theEvent.getObjectId();
            ObjectId aCurrentVBOid = null;
            VariableBinding aCurrentVB = null;
            InetAddress anIP = null;
            Enumeration anEnum = theEvent.getVariableBindings();
            if (theEventsTable != null) {
                while (anEnum.hasMoreElements() == true) {
                    aCurrentVB = (VariableBinding) anEnum.nextElement();
                    aCurrentVBOid = aCurrentVB.getObjectId();
                    if ( aCurrentVBOid.equals(ServerAddress.kOid)) {
                        anIP = (InetAddress) aCurrentVB.getValue();
                    } 
                    if (theEventsTable.get(aCurrentVBOid) != null) {
                        anEventOid = aCurrentVBOid;
                    }
                }
            } else {
                if( M11Debug.Development)
                        M11Debug.log("Events Table is null");
            }
            // AllComponentsStarted queues a task for the local host address; any failure,
            // including a null worker, is silently dropped.
            if ( anEventOid.equals( AllComponentsStarted.kOid)) {
                try {
                    // use the local host address
                    InetAddress anInetAddress = InetAddress.getLocalHost();                    
                    RMSTask aTask = new RMSTask(anInetAddress, anEventOid, theEvent.isActive());
                    theWorker.addTask(aTask);
                } catch (Exception e) {
                    
                }
               
            }
            try {
                // A task is queued only when the event carried a ServerAddress binding. An
                // AllComponentsStarted event that also carries one therefore queues two tasks.
                if(( anIP != null) && ( anEventOid != null)) {
                    RMSTask aTask = new RMSTask(anIP, anEventOid, theEvent.isActive());
                    theWorker.addTask(aTask);
                }
            } catch (Exception e) {
                if( M11Debug.Development)
                        M11Debug.log("Error occurred in sending RMS task to RMS worker");
                
            }
            
        }
		if( M11Debug.Invocations)
				M11Debug.exit( this);
    }


	// Supporting methods for the application
	
	/*
	getCountryCodes()
		public Vector getCountryCodes()
	This method returns, in a vector, a list of countries where servers can be activated. Based on 
	the RMS API developer resources, the list is made up from the internationally recognized ISO 3166 standards.
	
	*/
	
	public Vector getCountryCodes() {
		if( M11Debug.Invocations)
				M11Debug.enter( this);

		Vector aCodes = new Vector();
		Locale aDefault;
		String aCountryCode;
		Hashtable aTempTable = new Hashtable();
		Vector someValues = new Vector();
		String[] someCountries = Locale.getISOCountries();
		
		// Countries whose display name equals the bare ISO code have no localized name in the
		// runtime and are left out.
		for (int i = 0; i < someCountries.length; i++) {
			aDefault = new Locale(theLocaleLanguage, someCountries[i]);
			aCountryCode = aDefault.getDisplayCountry();
			
			if (aDefault.getCountry().equals(aCountryCode))
			{
			    // Do nothing
			} else {
				// Keys are display names, so two codes with the same display name collapse to one
				// entry, with the later code kept.
				aTempTable.put(aCountryCode, aDefault);			
			}
		}

		for (Enumeration anEnum = aTempTable.keys(); anEnum.hasMoreElements() == true;)
			someValues.add((String) anEnum.nextElement());
			
		// Sorting the names and then looking each one up returns the Locale objects in
		// alphabetical order of display name.
		Collections.sort(someValues);

		for (int i = 0; i < someValues.size(); i++) {
			aCodes.add((Locale) aTempTable.get((String)someValues.get(i)));
		}
		if( M11Debug.Invocations)
				M11Debug.exit( this);
		
		return aCodes;
	}
	
	/*
	getTimeZones()
		public Vector getTimeZones()
	Retrieve the timezones available in the local java runtime environment. This method is mainly a supporting method 
	for the RMS application.
	*/
	
	public Vector getTimeZones() {
		if( M11Debug.Invocations)
				M11Debug.enter( this);

		Vector timezones = new Vector();
		TimeZone tz;
		String[] tmpids;
		tmpids = TimeZone.getAvailableIDs();
		for(int i = 0; i < tmpids.length; i++)
		{
			// The TimeZone lookup result is not used; only the sorted ID strings are returned.
			tz = TimeZone.getTimeZone(tmpids[i]);
			timezones.addElement(tmpids[i]);
		}

		Collections.sort(timezones);
		if( M11Debug.Invocations)
				M11Debug.exit( this);
		
		
		return timezones;
	}
	
	/*
	getPhoneTypes()
		public Vector getPhoneTypes()
	This method retrieves the phone types available

	*/
	
	public Vector getPhoneTypes() {
		if( M11Debug.Invocations)
				M11Debug.enter( this);
		Vector phonetypes = new Vector();
		
		phonetypes.addElement("Office");
		phonetypes.addElement("Cell");
		phonetypes.addElement("Pager");
		phonetypes.addElement("Fax");
		phonetypes.addElement("Home");
		phonetypes.addElement("Other");
		if( M11Debug.Invocations)
				M11Debug.exit( this);
		
		return phonetypes;
	}
	
	
	/*
	getRegions()
		public Hashtable getRegions()
	This method retrieves the regions covered by RMS.
	
	*/
	
	public Hashtable getRegions() {
		if( M11Debug.Invocations)
				M11Debug.enter( this);
		Hashtable someRegions;
		someRegions = new Hashtable();

		// The empty table built above is replaced by whatever RegionResources returns.
		someRegions = RegionResources.getRegions();
		if( M11Debug.Invocations)
				M11Debug.exit( this);
		return someRegions;
		
	}
	
	private boolean RMSIsAvailable() {
		if( M11Debug.Invocations)
				M11Debug.enter( this);
		

		boolean isAvailable;
		isAvailable = false;
		String theTimezone;
		
		// This compares the long display name of the default zone in the default locale. A
		// non-English default locale or a daylight time name would not match these constants.
		theTimezone = TimeZone.getDefault().getDisplayName();
		/* If (theTimeZone = Eastern, Central, etc) && 
		 * (theResuorceLocale = canada || theResourceLocale = US))
		 */
		if (((theTimezone.equalsIgnoreCase(this.kEastern)) ||
		      theTimezone.equalsIgnoreCase(this.kCentral) ||
		      theTimezone.equalsIgnoreCase(this.kMountain) ||
		      theTimezone.equalsIgnoreCase(this.kPacific)) &&
		      ((Locale.getDefault().equals(kCanada)) ||
		              (Locale.getDefault().equals(kUS)))) {
			isAvailable = true;
		}
		if( M11Debug.Invocations)
			M11Debug.exit( this);

		return isAvailable;
	}
}
