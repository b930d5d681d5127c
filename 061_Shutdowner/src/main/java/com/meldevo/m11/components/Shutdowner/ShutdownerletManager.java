package com.meldevo.m11.components.Shutdowner;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.factory.ComponentFactory;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.events.internalEvents.shutdownerlets.AppShutConfig;
import com.meldevo.m11.ds.host.directory.ExeDirectory;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.OSshutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.AskConfigAgain;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Enabled;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Group;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.ID;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.RecommendConfig;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.ShutdownerletDirectory;
import com.meldevo.util.OEMDebug.OEMDebug;
import com.meldevo.util.thread.SingleThreadedComponentWorker;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 * <p>The ShutdownerletManager loads all registered shutdownerlets and
 *  exposes them as a service to other entities who wish to retrieve
 *  or set shutdownerlet configuration.
 *
 */
public class ShutdownerletManager implements IDataSource, Runnable {
        /**
         * The Shutdownerlet directory, where all the shutdownerlets
         * are located.
         */
	private static final String kShutdownerlet_Directory =
        "shutdownerlets";

        /**
         * The file name which describes all the shutdownerlets.
         */
	private static final String kShutdownerlet_File  =
        "shutdownerlets" + ".m11";

        /**
         * The Component Factory that will instantiate the shutdownerlets.
         */
	private ComponentFactory theShutdownerletFactory = null;

        /**
         * The permanent storage for this particular application run.
         */
	private IPermanentStorage thePermanentStorage;

        /**
         * The loaded m11components keyed by component id.
         */
	private Hashtable theShutdownerlet_m11components = null;

        /**
         * The loaded shutdownerlet data sources keyed by their ID value.
         */
	private Hashtable theShutdownerlet_dataSources = null;

        /**
         * The loaded data consumers keyed by component id.
         */
	private Hashtable theShutdownerlet_dataConsumers = null;

        /**
         * The path to the shutdownerlet directory relative to the main directory
         */
	private String theRelativePathShutdownerletDirectory;

        /**
         * The path to the executable directory relative to the main directory
         */
	private String theRelativeExeDirectory;

        /**
         * A reference to the event consumer.
         */
	private IEventConsumer theEventConsumer;

        /**
         * A reference to a SingleThreadedComponentWorker which re-evaluates
         * the shutdownerlet configuration on its own thread.
         */
	private SingleThreadedComponentWorker  theSTCW;

        /**
         * A reference to the Thread for the SingleThreadedComponentWorker
         */
	private Thread theSTCWThread;


        /**
         * The default constructor will instantiate the shutdownerlets.
         * We require that an instance of the OS shutdown
         * shutdownerlet exists, by verifying this as a valid data source.
         * Data consumers are then provided with a pointer to the ShutdownerletManager.
         * Once data consumers are wired, shutdownerlets are started.
         *
         * @exception InvalidValueException raised if an instance of the
         * OS Shutdownerlet is not found in the datastores.
         */
	public ShutdownerletManager(IPermanentStorage thePermanentStorage)
		throws InvalidValueException
	{
                /* Begin Trace:  Constructor */
                if( M11Debug.Invocations )
                      M11Debug.enter( this );

                /* Start a worker thread for handling event arrivals */
		theSTCW = new SingleThreadedComponentWorker();
		// The worker thread is started before anything else so that events and configuration
		// changes queued by update(), set() and setAll() always have a consumer; the thread name
		// is the class name.
		theSTCWThread = new Thread(theSTCW, getClass().toString());
		theSTCWThread.start();

                /* Receive and maintain pointer to permanent storage */
                this.thePermanentStorage = thePermanentStorage;

               /* Instantiate managed classes */
		theShutdownerletFactory = new ComponentFactory();
		// These tables are filled only while the constructor runs; every later enumeration sees
		// the set of shutdownerlets that wired successfully at startup.
		theShutdownerlet_m11components = new Hashtable();
                theShutdownerlet_dataSources = new Hashtable();
                theShutdownerlet_dataConsumers = new Hashtable();

                /* Establish the shutdownerlet description file */
		try{
		 // Any failure to read the description file becomes an InvalidValueException, so no
		 // shutdownerlet is created without it.
		 theShutdownerletFactory.setComponentFile(kShutdownerlet_File);
		}catch(Exception e){
                  // The exception is logged only when critical logging is on; the thrown exception
                  // carries no detail of the cause.
                  if( M11Debug.Critical )
		    M11Debug.log("" + e +" Could not find component directory");
                  throw new InvalidValueException
                            ("Directory not found");
                }

                /* Create and start loaded shutdownerlets */
		create_shutdownerlets();
		// Shutdownerlets are started only after every component has been created and wired, so
		// each one already has this manager as its data source when start() runs.
		start_shutdownerlets(thePermanentStorage);
		
                /* Verify that we have an instance of the OS Shutdowner */ 
		boolean foundOS_Shutdownerlet = false;
                /* Iterate through all managed data sources */
		Enumeration datasources = theShutdownerlet_dataSources.elements();
		// A data source whose ID cannot be read throws out of the whole search, so sources after
		// it are not checked and the constructor then fails as if no OS shutdownerlet were loaded.
		try{
			/* Compare each data source's ID to the OS Shutdowner ID */
                        while(datasources.hasMoreElements() &&
                              !foundOS_Shutdownerlet){
                        // The loop stops at the first data source whose ID value matches the OS
                        // shutdown ID; the ID values are compared with equals(), not by
                        // reference.
                        if( OSshutdown.kOid.equals((ObjectId)
                           ((IDataSource)datasources.nextElement())
                           .get(ID.kOid).getValue() ) )
				foundOS_Shutdownerlet = true;
                        }
		}catch(Exception e){
                  if( M11Debug.Critical )
		    M11Debug.log("" +e +" Error finding OS Shutdownerlet");
                }
		// Construction is refused unless the OS shutdownerlet was loaded, wired as a data source
		// and answered its ID; by this point the other shutdownerlets have already been
		// initialised and started, and the worker thread is already running.
		if(!foundOS_Shutdownerlet){
                  if( M11Debug.Critical )
		    M11Debug.log("Error finding OS Shutdownerlet");
		  throw new InvalidValueException("OS Shutdown component not found");
		}

                /* End Trace:  Constructor */
                if( M11Debug.Invocations )
                      M11Debug.exit( this );

	}

        /**
         * Receive and maintain a pointer to the relative path of the executable directory.
         */

	public void setRelativeDirectory( String theRelativeExeDirectory )
        {
		/* Begin Trace:  setRelativeDirectory */
                if( M11Debug.Invocations )
                      M11Debug.enter( this );

		// The value is stored as given and returned unchanged by get(ExeDirectory.kOid).
		this.theRelativeExeDirectory = theRelativeExeDirectory;

		/* End Trace:  setRelativeDirectory */
                if( M11Debug.Invocations )
                      M11Debug.exit( this );

	}

        /**
         * Receive an event consumer and register it with all loaded shutdownerlet
         * event producers.
         */
	public void setEventConsumer(IEventConsumer theEventConsumer)
        {
		/* Begin Trace:  setEventConsumer */
                if( M11Debug.Invocations )
                      M11Debug.enter( this );

		/* Maintain pointer */
                this.theEventConsumer = theEventConsumer;
		
                /* Wire up event producers */
		wireShutdownerletEventProducers(theEventConsumer);


		if(OEMDebug.OEM)
		  OEMDebug.log("Event Consumer set in Shutdownerlet Manager");


		/* End Trace: setEventConsumer */
                if( M11Debug.Invocations )
                      M11Debug.exit( this );

	}

        /**
         * Set the local directory which contains m11 component files in the
         * shutdownerlet directory.
         */
	public void setComponentDirectory(String directory)
        {
		/* Begin Trace:  setComponentDirectory */
                if( M11Debug.Invocations )
                      M11Debug.enter( this );


		// The stored path is the given directory followed by the platform separator and the
		// shutdownerlets subdirectory name.
		theRelativePathShutdownerletDirectory = new String(directory
				+ File.separator
				+ kShutdownerlet_Directory);

		/* End Trace */
                if( M11Debug.Invocations )
                      M11Debug.exit( this );

	}

        /**
         * The method that the dedicated thread will execute when using the
         * SingleThreadedComponentWorker.  This will synchronize events related
         * to changes in the Shutdownerlet Configuration.
         */
	public void run()
        {
		/* Begin Trace: run */
                if( M11Debug.Invocations )
                      M11Debug.enter( this );


		// The sleep runs on the worker thread, so each queued request delays the next one by 10
		// seconds. For example, three requests queued together produce their AppShutConfig events
		// roughly 10, 20 and 30 seconds later.
		try{
                    /* Delay Processing by 10 seconds */ 
	 	    Thread.sleep(10 * 1000);
                    /* Shutdownerlets are recommended or not recommended */
		    recommendConfig();
		}catch(Exception e){
                  // Any failure while sleeping or evaluating is swallowed, so no AppShutConfig
                  // event is sent for that request.
                  if( M11Debug.Development )
		    M11Debug.log("Unable to determine status for App Shutdown Configuration Event");
         	}
                /* End Trace */
                if( M11Debug.Invocations )
                      M11Debug.exit( this );

	}

        /**
         * Return the set of events the ShutdownerletManager consumes.
         */
	public Enumeration getConsumedEvents()
        {
        /* Begin Trace:  getConsumedEvents */
                if( M11Debug.Invocations )
                      M11Debug.enter( this );

	// Only these two event kinds are consumed; each active one queues a configuration
	// re-evaluation.
	Vector v = new Vector();
	v.add(AllComponentsStarted.kOid);
	v.add(CommunicationEstablished.kOid);



        /* End Trace:  getConsumedEvents */
                if( M11Debug.Invocations )
                      M11Debug.exit( this );

	return v.elements();
	}

        /**
         * Receive events from the event consumer.
         */
	public void update(Event e)
        {
		/* Begin Trace:  update */
                if( M11Debug.Invocations )
                      M11Debug.enter( this );


		// Null events are ignored, and the exit trace is written only for non-null events.
		if(e != null){
		  if(e.isActive()){
                    /* Add to queue for processing by SingleThreadedComponentWorker */
		    if(M11Debug.M11) M11Debug.logUpdate(this,e);
		    // Only active events trigger a re-evaluation; the event itself is not queued, only
		    // this manager as a Runnable, so every consumed event kind leads to the same
		    // recommendConfig() pass.
		    theSTCW.add(this);
		  }


		  /* End Trace:  update */
                  if( M11Debug.Invocations )
                      M11Debug.exit( this );

	        }

        }

        /**
         * Determine whether any shutdownerlet recommends the current
         * configuration and report the result as an AppShutConfig event.
         */
	public void recommendConfig()
        {
		/* Begin Trace:  recommendConfig */
                if( M11Debug.Invocations )
                      M11Debug.enter( this );


		VariableBinding vb = new VariableBinding();
	
                /* Vector of all Boolean values of RecommendConfig from all shutdownerlets */
		Enumeration hundredths = getAll(RecommendConfig.kOid).elements();
		// The result starts as false, so with no shutdownerlets, or none answering, the event
		// reports that no configuration is recommended.
		Boolean okToUse = new Boolean(false);

                /* See if any shutdownerlet is recommended, break on first occurance */
		while(hundredths.hasMoreElements()){
			// Each binding value is expected to be a Boolean; any other type throws
			// ClassCastException out of this method.
			vb = (VariableBinding) hundredths.nextElement();
			okToUse = (Boolean) vb.getValue();
			// One recommending shutdownerlet is enough to report true; later bindings are not
			// read.
			if(okToUse.booleanValue())
			 break;	
		}

                /* Push the result to the event consumer */
                theEventConsumer.update(new Event(AppShutConfig.kOid,okToUse.booleanValue()));


                /* End Trace:  recommendConfig */
                if( M11Debug.Invocations )
                      M11Debug.exit( this );

	}

        /**
         * Get the value of an Object Id from all Shutdownerlets
         *
         *@return Vector containing VariableBindings or length (size) 0 if error or no vb's exist
         */
	public Vector getAll( ObjectId anObjectId )
        {

		/* Begin Trace:  getAll */
                if( M11Debug.Invocations )
                      M11Debug.enter( this );


		ObjectId dataSourceOID = null;

		// Each binding pairs the shutdownerlet's own ID with the requested value, so callers can
		// tell which shutdownerlet answered.
		Vector theGatheredBindings = new Vector();

                /* All shutdownerlet datasources enumerator */
		Enumeration enumeration = theShutdownerlet_dataSources.elements();

                /* DS Debug */
		if(M11Debug.Development)
                  M11Debug.log(M11Debug.kSeverityDevelopment,"******BEGINNING SHUTDOWNERLET GETALL() REQUEST FOR " 
			+anObjectId);

		// A shutdownerlet that fails either get is skipped, so the result can be shorter than the
		// number of loaded shutdownerlets and never holds a binding for a failed source.
		while(enumeration.hasMoreElements()){
		  try{
			IDataSource dS = (IDataSource)enumeration.nextElement();
                        /* ShutdownerletID */
			dataSourceOID = (ObjectId) dS.get(ID.kOid).getValue();

			if(M11Debug.Development)
			  M11Debug.log(M11Debug.kSeverityDevelopment,"Retrieving from "+dataSourceOID);		
                        /* Get OID Value from the shutdownerlet */			
                	Object o = dS.get(anObjectId).getValue();
			
			if(M11Debug.Development)
			  M11Debug.log(M11Debug.kSeverityDevelopment,
				       "Retrieved from  "
				       +dataSourceOID+
				       ".  Value is "
				       +o);
                        /* Accumulate Values */
			theGatheredBindings.addElement(
			      new VariableBinding(dataSourceOID,o));
		  }catch(Exception e){
			// dataSourceOID still holds the previous shutdownerlet's ID when the failing source's
			// own ID could not be read, so this log line can name the wrong source.
			if(M11Debug.Development)
			  M11Debug.log("Error retrieving OID "
				       +anObjectId+
				       " from "
				       +dataSourceOID);		
		  }
		}

                /* DS Debug */
		if(M11Debug.Development)
                  M11Debug.log(M11Debug.kSeverityDevelopment,"******ENDED SHUTDOWNERLET GETALL() REQUEST FOR " 
					+anObjectId);


		/* End Trace:  getAll */
                if( M11Debug.Invocations )
                      M11Debug.exit( this );

		return theGatheredBindings;
	}

        /**
         * Get formatters from all Shutdownerlets by Object Id
         *
         * @return Vector of variableBindings or length (size) 0 if no formatters exist
         */
	public Vector getAllFormatters(ObjectId anObjectId)
        {
		/* Begin Trace:  getAllFormatters */
                if( M11Debug.Invocations )
                      M11Debug.enter( this );


		ObjectId dataSourceOID = null;
		Vector theGatheredBindings = new Vector();
                /* Enumeration of shutdownerlet datasources */
             	Enumeration enumeration = theShutdownerlet_dataSources.elements();

		// Same skipping rule as getAll(): a source that fails to answer is left out of the result.
		while(enumeration.hasMoreElements()){
		  try{
			IDataSource dS = (IDataSource)enumeration.nextElement();
			dataSourceOID = (ObjectId) dS.get(ID.kOid).getValue();
                        /* Get Formatter (get type 3) */
                	Object o = dS.get(anObjectId,3).getValue();
			
                        /* Gather results from all Shutdownerlets */
			theGatheredBindings.addElement(new VariableBinding(dataSourceOID,o));
		  }catch(Exception e){
			if(M11Debug.Critical)
			  M11Debug.log("Error retrieving formatter for "+dataSourceOID);
		  }
		}
		/* End Trace:  getAllFormatters */
                if( M11Debug.Invocations )
                      M11Debug.exit( this );

		return theGatheredBindings;
	}

        /**
         *   Set all objects of the same name in the shutdowner list.  This method does not return an error if
         *   all sets were not successful, only some. So the getAll() method should be used, so the end user/calling
         *   class can determine the veracity of the call
         *
         */

	public void setAll(ObjectId anObjectId,Object anObject)
	{

		/* Begin Trace: setAll */
                if( M11Debug.Invocations )
                      M11Debug.enter( this );


		IDataSource dS = null;
		if(M11Debug.Development)
                  M11Debug.log(M11Debug.kSeverityDevelopment,"******BEGINNING SHUTDOWNERLET SETALL() REQUEST FOR OID="
		 + anObjectId
		 + " AND VALUE="
		 + anObject);

                /* Enumeration of Shutdownerlet Datasources */
                Enumeration enumeration = theShutdownerlet_dataSources.elements();

		// Each shutdownerlet is set independently; a failure on one is logged and the loop goes
		// on, and the SetResult of each call is discarded.
		while(enumeration.hasMoreElements()){
		  try{
                	dS = (IDataSource)enumeration.nextElement();

			if(M11Debug.Development)
			 M11Debug.log(M11Debug.kSeverityDevelopment,
				      "Setting value to "
				      +dS);		
                        /*Set Value */
			dS.set(anObjectId, anObject).wasSuccessful();

			if(M11Debug.Development)
			  M11Debug.log(M11Debug.kSeverityDevelopment,
				       "Set value to "
				       +dS);		
		  }catch(Exception e){
			if(M11Debug.Development)
                	  M11Debug.log("setAll:  cannot set "
			    +anObjectId+
			    " to "
			    +dS);		
			}
		}

		// Changing AskConfigAgain or Enabled can change which shutdownerlets recommend the
		// configuration, so a re-evaluation is queued whether or not any of the sets succeeded.
		if(anObjectId.equals(AskConfigAgain.kOid)
			||anObjectId.equals(Enabled.kOid)
			)
		 theSTCW.add(this);

		if(M11Debug.Development)
                  M11Debug.log(M11Debug.kSeverityDevelopment,
		 "******ENDED SHUTDOWNERLET SETALL() REQUEST FOR OID="
		 + anObjectId
		 + " AND VALUE="
		 + anObject);

		/* End Trace:  setAll*/
                if( M11Debug.Invocations )
                      M11Debug.exit( this );

	}


        /**
         * Forward a set request to the shutdownerlet with the given ID
         */

	public com.meldevo.m11.arch.datasource.SetResult set(ObjectId ID ,ObjectId anObjectId,Object anObject)
	       throws InvalidValueException,
                      com.meldevo.m11.arch.CommunicationException,
                      InvalidObjectIdException
	{
		/* Begin Trace:  set */
                if( M11Debug.Invocations )
                      M11Debug.enter( this );

		if(M11Debug.Development)
                  M11Debug.log(M11Debug.kSeverityDevelopment,
		 "Setting Value for OID="
		 + anObjectId
		 + ", VALUE="
		 + anObject
		 + " TO "
		 + ID.toString());

		com.meldevo.m11.arch.datasource.SetResult myResult = null;

                /* Retrieve Result from set */
		myResult = ((IDataSource) theShutdownerlet_dataSources.get(ID.toString())).set(anObjectId,anObject);

		// As in setAll(), a re-evaluation is queued after these two OIDs change; it runs only if
		// the set above did not throw.
		if(anObjectId.equals(AskConfigAgain.kOid)
			||anObjectId.equals(Enabled.kOid)
			)
		 {
		  theSTCW.add(this);
		 }

		if(M11Debug.Development)
                  M11Debug.log(M11Debug.kSeverityDevelopment,
		 "Successfully Set Value for OID="
		 + anObjectId
		 + ", VALUE="
		 + anObject
		 + " TO "
		 + ID.toString());

		/* End Trace:  set */
                if( M11Debug.Invocations )
                      M11Debug.exit( this );

		return myResult;

	}

        /**
         *   get() values held by the Shutdownerlet Manager itself.  Only the OIDs of ExeDirectory
         *   and ShutdownerletDirectory are supported. Use getAll() for shutdownerlet values.
         */

	public GetResult get(ObjectId anObjectId) throws InvalidObjectIdException,CommunicationException
	{

		/* Begin Trace: get */
                if( M11Debug.Invocations )
                      M11Debug.enter( this );

		GetResult getResult = new GetResult();

		// Both values stay null until setRelativeDirectory() and setComponentDirectory() have been
		// called.
		if(anObjectId.equals(ExeDirectory.kOid))
			getResult.setValue(theRelativeExeDirectory);
		else if(anObjectId.equals(ShutdownerletDirectory.kOid))
			getResult.setValue(theRelativePathShutdownerletDirectory);
		else{
                  if( M11Debug.Critical )
			M11Debug.log("Invalid OID: "+anObjectId);
		  	// Any other OID is rejected, including shutdownerlet OIDs, which must go through
		  	// getAll() or get(ObjectId, Object).
		  	throw new InvalidObjectIdException();
		}	

		/* End Trace:  get */
                if( M11Debug.Invocations )
                      M11Debug.exit( this );

		return getResult;
	}

        /**
         * Get values for OIDs supporting different functionality.
         */

	public com.meldevo.m11.arch.datasource.GetResult get(com.meldevo.m11.arch.ObjectId anObjectId,int get_Type) 
                        throws InvalidObjectIdException,
                               com.meldevo.m11.arch.CommunicationException
	{

		if(M11Debug.Invocations)
		   M11Debug.enter( this );

		com.meldevo.m11.arch.datasource.GetResult result = new GetResult();

                // Get type 0 is a plain value get, 1 reports this manager as available, 2 and 3
                // return an error result, and any other type throws.
                switch(get_Type){
                        case 0: 
			{
				result = get(anObjectId);
				break;
			}
                        case 1: result.setValue(new Availability(true));
            				    break;
                        case 2:	
			{		  
				// A fresh result is built here and marked as an error rather than thrown, so
				// callers must check the result.
				result = new GetResult();
				result.setError();		      
				break;
			}
                        case 3:
			{
				result = new GetResult();
				result.setError();
				break;
			}
			default:
			{
                                 if( M11Debug.Development )
				   M11Debug.log("Invalid get type");
				 throw new InvalidObjectIdException();
			}
		}

		if(M11Debug.Invocations)
		  M11Debug.exit(this);
		
		return result;


	}

        /**
         * Forward get request to appropriate shutdownerlet.
         *
         * @return GetResult 
         */	
	
	public com.meldevo.m11.arch.datasource.GetResult get(com.meldevo.m11.arch.ObjectId anObjectId,Object myObject)
		 throws InvalidObjectIdException,
                       com.meldevo.m11.arch.CommunicationException,
                       InvalidValueException
	{
		/* Begin Trace: get */
                if( M11Debug.Invocations )
                      M11Debug.enter( this );


		if(M11Debug.Development)
                  M11Debug.log(M11Debug.kSeverityDevelopment,
		 "Shutdownerlet Manager working to forward get of "
		 + anObjectId
		 + " to the appropriate shutdownerlet");	

		GetResult result = new GetResult();

		// The second argument must be a VariableBinding whose ObjectId names the target
		// shutdownerlet and whose value, if not null, is passed on with the request.
		if(!(myObject instanceof VariableBinding)){
			throw new InvalidValueException();
		}
		// Only OIDs ordered after the shutdownerlet group OID are forwarded; others throw
		// InvalidObjectIdException.
		if(anObjectId.isGreaterThan(Group.kOid)){

		VariableBinding vB = (VariableBinding) myObject;
		ObjectId oid = vB.getObjectId();
		Object o = vB.getValue();

		Enumeration enumeration = theShutdownerlet_dataSources.elements();

		/* Determine appropriate Shutdownerlet */
		IDataSource dS =null;
		boolean searching = true;

		// Shutdownerlets are matched by the ID they report, using equals(); a source that throws
		// while answering its ID ends the search with the exception.
		while(enumeration.hasMoreElements() && searching){
			dS =(IDataSource) enumeration.nextElement();
			if((oid.equals((ObjectId)((IDataSource) dS).get(ID.kOid).getValue())))
				searching = false;
		}

		// When no ID matched, dS still points at the last source enumerated, so the searching
		// flag, not dS, decides whether a match was found.
		if(searching || (dS == null) ){
			throw new InvalidObjectIdException("Did not find shutdownerlet to support this OID");
		}

		if(M11Debug.Development)
                  M11Debug.log(M11Debug.kSeverityDevelopment,
		 "Found shutdownerlet "
		 + oid
		 + " to retrieve "
		 + anObjectId);	

		/* Forward request */
		if(o != null){
                	if(M11Debug.Development)
			  M11Debug.log(M11Debug.kSeverityDevelopment,
			   "Forwarding request to "
			   + oid + 
			     ".get(anObjectId, aValue)");	
			// The whole binding is forwarded rather than just its value, so the shutdownerlet
			// receives the same argument this method was given.
			result = dS.get(anObjectId,myObject);
		}else{
			if(M11Debug.Development)
                  	  M11Debug.log(M11Debug.kSeverityDevelopment,
		   	  "Forwarding request to "
		   	  + oid + ".get(anObjectId) ... aValue was null");	
			// A null binding value selects the one-argument get on the shutdownerlet.
			result = dS.get(anObjectId);
		}

		/* End Trace: get */
                if( M11Debug.Invocations )
                      M11Debug.exit( this );

		return result; 
		}else{
	if(M11Debug.Development)
       	  M11Debug.log(M11Debug.kSeverityDevelopment,
		   	"ObjectId not supported by any loaded shutdownerlets\n" +
			"Shtudownerlet" +
			"Manager get(OID, Value) is used to forward requests to shutdownerlets." +
			"  Valid OIDs must be greater than com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup");	

			throw new InvalidObjectIdException("OID not supported in get(ObjectID, Object) interface");
		}
	
	}

        /**
         * Return supported oids, in this case, just that of the ShutdownerletDirectory.
         *
         * @return Enumeration of supported oids
         */
	 public Enumeration getSupportedOids()
	 {
		/* Begin Trace: getSupportedOids */
                if( M11Debug.Invocations )
                      M11Debug.enter( this );


		// Only ShutdownerletDirectory is listed, although get() also answers ExeDirectory.
		Vector v = new Vector();
		v.addElement(ShutdownerletDirectory.kOid);

		/* End Trace:  getSupportedOids */
                if( M11Debug.Invocations )
                      M11Debug.exit( this );

		return v.elements();

	 }

        /**
         * Set call is not supported
         */

	   public SetResult set(ObjectId anObjectId, Object anObject)
		  throws InvalidValueException,
                         InvalidObjectIdException, 
                         CommunicationException
	   {
                /* Begin Trace: set */
                if( M11Debug.Invocations )
                      M11Debug.enter( this );


                if( M11Debug.Development )
  		 M11Debug.log("Received call to unsupported set");

                /* End Trace: set */
                if( M11Debug.Invocations )
                      M11Debug.exit( this );

		// This manager holds no settable values of its own; callers use set(ID, OID, value) or
		// setAll() for shutdownerlets.
		throw new InvalidObjectIdException();
	   }

        
        ///////////////////////////////////////////////////////////
        /////////Private Methods///////////////////////////////////
        ///////////////////////////////////////////////////////////



        /**
         * Start shutdownerlets, passing the permanent storage as a parameter.
         */
	private void start_shutdownerlets(IPermanentStorage anIPermanentStorage)
        {
		 /* Begin Trace: start_shutdownerlets */
                if( M11Debug.Invocations )
                      M11Debug.enter( this );


		Enumeration thereAreShutdownerlets = theShutdownerlet_m11components.elements();
		IM11Component im_component = null;

		// init() always runs before start(); a ComponentFailureException from either leaves that
		// shutdownerlet in the table and moves on to the next. Other exceptions are not caught
		// here and end the constructor.
		while(thereAreShutdownerlets != null && thereAreShutdownerlets.hasMoreElements()){
		   try{
			/* Retrieve Shutdownerlet */
			im_component = (IM11Component) thereAreShutdownerlets.nextElement();
                        /* Call init and start */
			im_component.init(anIPermanentStorage);
			im_component.start();
		   }catch(ComponentFailureException cFE){
                     if( M11Debug.Critical )
			M11Debug.log("A shutdownerlet failed to start");
			continue;
		   }
		}


                /* End Trace: start_shutdownerlets*/
                if( M11Debug.Invocations )
                      M11Debug.exit( this );

	}


        /**
         * Creates all shutdownerlets listed in the shutdownerlet description file
         * (shutdownerlets.m11)
         */
	private void create_shutdownerlets()
        {

                /* Begin Trace: create_shutdownerlets*/
                if( M11Debug.Invocations )
                      M11Debug.enter( this );


		// Every component listed in the description file is created here; those that are not
		// M11Components or that expose no data source are dropped.
		Vector data = theShutdownerletFactory.createAll();

		Enumeration dEnum = data.elements();

		while(dEnum.hasMoreElements()){

		 IComponent component = (IComponent) dEnum.nextElement();

	  /** 
                  *  Shutdownerlet must be a M11Component */

		 try{
			// A component without the M11Component interface throws InvalidObjectIdException and
			// is skipped; other exceptions are not caught.
			IM11Component im_component =
			 (IM11Component) component.getInstanceOf(M11Component.kOid);
	                /* Get Shutdownerlet Component ID */
	        	ComponentID componentName = (ComponentID)im_component.getComponentID();
			/* Wire data sources and data consumers */
			boolean isOKShutdownerlet = wireShutdownerlet(im_component);
			/* If wired successfully, store shutdownerlet */
			if(isOKShutdownerlet)
                	 theShutdownerlet_m11components.put(componentName.toString()
                                                  ,im_component);
		 }catch(InvalidObjectIdException inval){
                   if( M11Debug.Critical )
		     M11Debug.log("Failed to create a shutdownerlet");
			continue;
		 }
		}

                /* End Trace: create_shutdownerlets*/
                if( M11Debug.Invocations )
                      M11Debug.exit( this );

	}

        /**
         * Wire the shutdownerlets data sources and data consumers.
         * Store off as maintained pointers for future use.
         */

        private boolean wireShutdownerlet(IM11Component aShutdownerlet)
        {
                /* Begin Trace:  wireShutdownerlet */
                if( M11Debug.Invocations )
                      M11Debug.enter( this );

		IDataSource dataSource = null;
		boolean hasDS = false;

                String componentName = null;

         /** 
           *  First get the IDataSource interface to hook up to this manager. **/

		try{
                  
			dataSource = (IDataSource) aShutdownerlet.getInterface(DataSource.kOid);
	                componentName =  (String) aShutdownerlet.getComponentName();
			// A shutdownerlet must expose a data source that answers its ID; two shutdownerlets
			// reporting the same ID share one key, and the later one replaces the earlier.
			if(dataSource != null){
			/* Store off pointer to IDataSource */
			ObjectId dataSourceOid = (ObjectId) dataSource.get(ID.kOid).getValue();
                   	// The key is the ID's string form, matching the lookup in set(ID, OID, value).
                   	theShutdownerlet_dataSources.put(dataSourceOid.toString(),dataSource);
                                // hasDS is set only after the data source is stored, so a failure
                                // before this line leaves the component unwired and rejected.
                                hasDS = true;
                        if(OEMDebug.OEM)
                   	  OEMDebug.log("Shutdownerlet Data Source interface wired: "
				       +componentName+
				       " (ShutdownerletManager)");
			}
			}catch(Exception anException){
                          if( M11Debug.Critical )
			    M11Debug.log("Failed to wire shutdownerlet: "
				       +componentName);


			}
           /** 
           *   Next get the IDataConsumer interface to hook up to the ShutdownerletManager **/
			//Did the data source wire up?  Then protect against not having one
		if(hasDS){
	 	 // The data consumer is optional; failing to wire it is logged but the shutdownerlet is
	 	 // still accepted because it already has a data source.
	 	 try{
			IDataConsumer dataConsumer = (IDataConsumer) aShutdownerlet.getInterface(DataConsumer.kOid);
			if(dataConsumer != null){
			   /* Point data provider to this interface */
		          dataConsumer.setDataSource((IDataSource)this);
			   ComponentID componentID = (ComponentID)aShutdownerlet.getComponentID();
			   /* And hold on to it */
                   	  theShutdownerlet_dataConsumers.put(componentID,dataConsumer);
                          if(OEMDebug.OEM)
			   OEMDebug.log("Shutdownerlet Data Consumer interface wired: "
				     +componentName+
				     " (ShutdownerletManager)");
			}
  		 }catch(Exception cne){
                           if( M11Debug.Critical )
			    M11Debug.log("Failed to wire data consumer: "
			 +componentName);
		 }
	       }


               /* End Trace:  wireShutdownerlet */
                if( M11Debug.Invocations )
                      M11Debug.exit( this );

	return hasDS;
	}


       /**
        * Attach an Event Consumer. 
        *
        * The event consumer is registered with every loaded shutdownerlet
        * that exposes an event producer interface.
        */
	private void wireShutdownerletEventProducers(IEventConsumer anEventConsumer)
        {

		// Only shutdownerlets that passed wireShutdownerlet() are registered; calling this more
		// than once registers the consumer again with each producer.
		Enumeration shutdownerlets = theShutdownerlet_m11components.elements();
		IM11Component dataProcessor = null;

		while(shutdownerlets != null && shutdownerlets.hasMoreElements()){
		 try{
		   dataProcessor = (IM11Component) shutdownerlets.nextElement();
                   /* Extract Event Producer interface */
		   IEventProducer eventProducer = (IEventProducer) dataProcessor.getInterface(EventProducer.kOid);

		   if(eventProducer != null){
		     eventProducer.registerEventConsumer(anEventConsumer);
                     String componentName = (String)dataProcessor.getComponentName();
                     if(OEMDebug.OEM)
                       OEMDebug.log("Shutdownerlet Event Producer interface wired: "
                                     +componentName+
                                     " (ShutdownerletManager)");
		    }
		 }catch(Exception anException){
                   // A failure with one shutdownerlet is logged and the remaining ones are still
                   // wired.
                   if( M11Debug.Critical )
		     M11Debug.log(anException);
		 }
		}

        }


}
