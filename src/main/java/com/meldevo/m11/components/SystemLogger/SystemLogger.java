package com.meldevo.m11.components.SystemLogger;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.arch.storage.PermanentStorage;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements the System Logger Component.
 */
public class SystemLogger implements IM11Component, IComponent
{
    //*********************
    // Static Members
    //*********************

    /**
     * Constant value for the name of the componente:  "SystemLogger".
     */
    private static final String kComponentName = "SystemLogger";

    /**
     * Constant value for the ID of this component: "SystemLogger".
     */
    private static final String kComponentID = "SystemLogger";  

    /**
     * Constant value for the name of the executable:  "SystemLoggerExe".
     */
    private static final String kExecutableIdentifier = "SystemLoggerExe";

    /**
     * Constant value for the symbol # which is used for comments.
     */
    private static final char kCommentSymbol = '#';

    /**
     * Constant value for the space character: " ".
     */
    private static final char kSpaceCharacter = 0x20;

    /**
     * Constant value for the version of this component:  "1.0.0".
     */
    private static final String kComponentVersion = "1.0.0";

    /**
     * Constant value for the name of the event mapping file.
     * The value is "EventMappingsFile".
     */
    private static final String kEventMappingsFileIdentifier =
	"EventMappingsFile";

    //**************************
    // private variables
    //**************************

    /**
     * Event mapping file.
     */
    private String theEventMappingsFile="EventMappings.txt";

    /**
     * Trigger event consumer.
     */
    private Trigger theTriggers=null;

    /**
     * M11 Component state indicator.
     */
    private M11ComponentSynchronizer theState=null;

    /**
     * Data source.
     */
    private IDataSource theDataSource=null;

    /**
     * Provides functionality for permanent data storage.
     */
    private IPermanentStorage thePermanentStorage;

    /**
     * Logger component.
     */
    private Logger theLogger=null;

    //***************************
    // IComponent methods
    //***************************
	
    /**
     * Get the component ID.
     * @return the ComponentID object consisting of the value "SystemLogger".
     */
    public ComponentID getComponentID()
    {
    	return new ComponentID ( kComponentID );
    }
    
    /**
     * Get the component name.
     * @return the component name value:  "SystemLogger".
     */
    public String getComponentName()
    {
    	return kComponentName;
    }
    
    /**
     * Get the component version.
     * @return the component version value: "1.0.0".
     */
    public String getComponentVersion()
    {
    	return kComponentVersion;
    }

    /**
     * Get the Object ID from the component, passing the  
     * M11Component.kOid as value, and returning itself in 
     * case of success.
     * @param anInstanceID is the instance ID.
     * @throws InvalidObjectIdException if the arg does not 
     * match any valid data source ID.
     */
    public Object getInstanceOf(ObjectId anInstanceID) 
		throws InvalidObjectIdException
    {
		Object retvalue=null;
		if( anInstanceID.equals( M11Component.kOid ) ) {
		    retvalue = this;

		} else {
		    DEBUG.Log(kComponentName, "Invalid Instance",
			      new ParameterDebugModel( anInstanceID ));
		    throw new InvalidObjectIdException();
		}
		return retvalue;
    }

    /**
     * Get the data source from the component, passing the interface
     * of the component and returning itself in case of success.
     * @param anInterfaceID is the interface ID.
     * @throws InvalidObjectIdException if the arg does not match
     * any valid data source ID.
     */
    public Object getInterface(ObjectId anInterfaceID)
	throws InvalidObjectIdException
    {
		Object retvalue=null;
		if ( anInterfaceID.equals( DataSource.kOid ) ) {
			retvalue = this;
		} else if( anInterfaceID.equals( EventConsumer.kOid ) ) {
			retvalue = theTriggers;
		} else if( anInterfaceID.equals( DataConsumer.kOid ) ) {
			retvalue = this;
		} else {
			DEBUG.Log(kComponentName, 
				"getInterface: bad interfac ID (anInterfaceID)",
				new ParameterDebugModel( anInterfaceID ));
			throw new InvalidObjectIdException(
				"Interface Not Supported");
		}
		return retvalue;
    }
    
    /**
     * Retrieve the event mapping data.
     * @return a Hashtable object that contains all the event mapping
     * data.
     */
    public Hashtable get_event_mappings() 
    {
		Hashtable EvtAndMappingTbl = new Hashtable();
    
		try
		{
			BufferedReader inputFile = new BufferedReader(new InputStreamReader(new FileInputStream(theEventMappingsFile)));
			String line = null;
			int eof=0;

			try{line = inputFile.readLine();}
			catch (Exception e) {eof = 1;};
			while (eof == 0)
			{
				try
				{
					// An empty line makes charAt throw, which the catch below swallows, so blank
					// lines are skipped.
					if ( line.charAt( 0 ) != kCommentSymbol )
					{
						Object[] strVector = null;
						String ObjectId = null;
						String Event = null;
						String Desc = null;
						int posFCommentSymbol = 0;
						int posLCommentSymbol = 0;
						
						// The id ends at the first space; a line with no space or starting with a
						// space gives a position of 0 or less and is skipped.
						posFCommentSymbol = line.indexOf( kSpaceCharacter );
						posLCommentSymbol = line.indexOf( kCommentSymbol);
						if (posFCommentSymbol > 0)
						{
							ObjectId = line.substring(0,posFCommentSymbol);
							// The event text runs from after the first space up to the character
							// before the first '#', so one separator before '#' is dropped; for
							// "A1 E2 #text" the event is "E2". A line with no '#' throws and is
							// skipped.
							Event = line.substring(posFCommentSymbol+1,posLCommentSymbol-1);
							// Everything after the first '#' is the description, spaces included.
							Desc = line.substring(posLCommentSymbol+1,line.length());
			
							// A repeated id replaces the earlier line's mapping, so the last
							// occurrence wins.
							EvtAndMappingTbl.put(ObjectId, new MappingTable(Event,Desc));
						}
					}
				}
				catch (Exception e) {};
				// readLine returns null at end of file, which ends the loop; a null first line is
				// not checked here and throws in the body, which is caught, before this read ends
				// the loop.
				try{line = inputFile.readLine();if (line == null) eof=1;}
				catch (Exception e) {eof=1;};
			}
		}
		catch (Exception e) {};
		
		// A missing or unreadable file yields an empty table, so no triggers are added and nothing
		// is logged.
		return EvtAndMappingTbl;
    }
   
    /**
     * Initializes the component, getting the instance of an 
     * IPermanentStorage object.
     * @param aPStorage is the data storage.
     * @throws ComponentFailureException if an error occured.
     */
    public void init( IPermanentStorage aPStorage )
	throws ComponentFailureException 
    {
		thePermanentStorage = aPStorage;

		DEBUG.Trace("In SystemLogger:  In Init ");
		// The Trigger must exist before getInterface hands it out as the EventConsumer, and before
		// start wires its consumer.
		theTriggers = new Trigger();

    }

    /**
     * Called to gather all components internal objects.  Retrieves the event
     * mappings file name and the executable name, then created instances of the Logger,
     * and M11ComponentSynchronizer objects. Finally the trigger consumer is set to the logger, and a
     * trigger is added for each event in the list. Each key value is retrieved from the 
     * event mappings file.
     * @throws ComponentFailureException if an error occured.
     */
    private void initialize_internal_objects() throws ComponentFailureException
    {
		String myExeName=null;

		try
		{
			// Both settings must be present in permanent storage; if either read throws, start
			// fails with ComponentFailureException.
			theEventMappingsFile = (String)thePermanentStorage.readData(getComponentID(), kEventMappingsFileIdentifier);
			myExeName = (String)thePermanentStorage.readData(getComponentID(),kExecutableIdentifier);
		}
		catch (Exception e)
		{
			DEBUG.Log(kComponentName, "initialize_internal_objects:  could not GET application name or exe directory");
			DEBUG.Trace("SystemLogger initialize_internal_objects:  could not GET application name or exe directory");
			throw new ComponentFailureException();
		}

		DEBUG.Trace("In SystemLogger:  setting up logger");
		// Reads the file named by the stored setting, so this must follow the reads above.
		Hashtable listMapOfEvents = this.get_event_mappings();
		theLogger =  new Logger(myExeName,listMapOfEvents);
		
		DEBUG.Trace("In SystemLogger:  initializing triggers");
		// The consumer is set before any trigger is added, so a matching event never reaches a
		// null consumer.
		theTriggers.setConsumer(theLogger);
		theState = new M11ComponentSynchronizer( 1 ); 
			
		Enumeration eventList = listMapOfEvents.keys();
		ObjectId oid = null;
		VariableBinding vbinding = null;
		// Each mapping-file id becomes a trigger with delay value 0; ids that fail to parse as an
		// ObjectId are silently skipped.
		while ( eventList.hasMoreElements() )
		{
			try
			{	
				String key = (String)eventList.nextElement();				
				oid = new ObjectId (key);
				// The Integer value is what Trigger reads back as the delay and passes on as the
				// counter.
				vbinding = new VariableBinding( oid,  new Integer( 0 ));
				theTriggers.addTrigger(vbinding);
			}
			catch (Exception e) {};
		}
	   
    }
   
    /**
     * Resume the processing of the component, restoring 
     * the component to an operational state.
     */
    public void resume()
    {
		theState.setState( 2 );
    }
   
    /**
     * Starts the component processing.  This method completes any
     * necessary setup and starts data processing.  
     * @throws ComponentFailureException if an error occurs.
     */
    public void start() throws ComponentFailureException
    {
	    initialize_internal_objects();
		DEBUG.Trace("In SystemLogger:  Started ");
		theState.setState( 2 );
    }
   
    /**
     * Starts the component after previous operation.  
     * This method gathers the previous state information and starts 
     * components processing.
     * @param aTStorage is the temporary storage.
     * @throws ComponentFailureException if an error occurs.
     */
    public void start(ITemporaryStorage aTStorage) 
	throws ComponentFailureException
    {
		Vector vec = aTStorage.getVector();

		// The element order must match the order written by stop(ITemporaryStorage): state,
		// triggers, logger, storage.
		theState = (M11ComponentSynchronizer)vec.elementAt(0);
		theTriggers =  (Trigger) vec.elementAt(1);
		theLogger = (Logger) vec.elementAt(2);
		// The cast requires the stored object to be a PermanentStorage, not just any
		// IPermanentStorage.
		thePermanentStorage = (PermanentStorage)vec.elementAt(3);

		// start rebuilds the logger, synchronizer and triggers from storage, replacing the
		// restored state, logger and trigger consumer.
		start();
    }

    /**
     * Stop the component processing.
     */
    public void stop()
    {
		// State 1 is the value used here on stop, and on start before setState(2).
		theState.setState( 1 );
		theDataSource = null;
		// Unregisters from the producer; calling stop twice throws a NullPointerException because
		// theTriggers is null after the first call.
		theTriggers.stop();
		theTriggers = null;
		theLogger = null;
    }
  
    /**
     * Stop the component processing.
     * @param aTStorage is the temporary storage.
     */
    public void stop( ITemporaryStorage aTStorage )
    {
	   Vector vec = new Vector ();

	   vec.addElement( theState );
	   vec.addElement( theTriggers );
	   vec.addElement( theLogger );
	   vec.addElement( thePermanentStorage );

	   // The vector is saved before stop clears the fields, so it keeps the live references.
	   aTStorage.saveVector( vec);
	   this.stop();
    }

    /**
     * Suspend the component processing.
     */
    public void suspend()
    {
		theState.setState( 3 );
    }
   
}
