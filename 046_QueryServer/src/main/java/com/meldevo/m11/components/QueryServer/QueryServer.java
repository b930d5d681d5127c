package com.meldevo.m11.components.QueryServer;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.components.QueryServer.FloatDatabase.FloatDatabase;
import com.meldevo.m11.components.QueryServer.TimestampDatabase.TimestampDatabase;
import com.meldevo.m11.components.QueryServer.TimestampDatabase.TimestampDatabaseFile;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.services.QueryServer.Query;
import com.meldevo.m11.ds.services.QueryServer.TrackEvent;
import com.meldevo.m11.ds.services.QueryServer.UntrackEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class QueryServer implements
          com.meldevo.m11.arch.m11component.IM11Component,
		  com.meldevo.m11.arch.component.IComponent,
		  com.meldevo.m11.arch.datasource.IDataSource,
		  com.meldevo.m11.arch.datasource.IDataConsumer,
		  com.meldevo.m11.arch.event.IEventConsumer,
		  Runnable {
		  	
	private static final String kComponentName = "QueryServer";
    final static ComponentID kComponentID = new ComponentID(kComponentName);
	private static final String kComponentVersion = "1.0.0";

    /**
     * This is the storage entry that set() writes the tracked event list to.
     */
    private static final String kTrackedEventsEntry = "TrackedEvents";					// Entry in the PermanentStorage DB to store which Events to track
    /**
     * init() reads this entry as a Vector of oid Strings.
     */
    private static final String kTrackedDataEntry = "TrackedData";						// Entry in the PermanentStorage DB to store which Data to track
    
	private boolean theStartedFlag;
	private Vector theTrackedEvents = null;					// The List of Events being tracked.
	private HashMap theTrackedData = null;					// The List of Data being tracked.
    private IPermanentStorage thePermanentStorage;			// For storing the List of EventOids
	private com.meldevo.m11.arch.event.IEventProducer theEventProducer;
    private com.meldevo.m11.arch.datasource.IDataSource theDataSource;
    private TimestampDatabase theDatabase;					// The implementation of the database engine
	private	Thread theDataCollectionThread = null;			// What thread it is running in
	
    /**
     * This is the sampling period of run() in milliseconds.
     */
    public static final int k5Sec = 5000;
    
	public static final String kCountCommand = "count";
	public static final String kListCommand = "list";
	public static final String kChartCommand = "chart";

	public static final String kFromClause = "from";
	public static final String kSinceClause = "since";
	public static final String kResolutionClause = "resolution";
	
	
	public static final String kBadCommandResponse =  "ERR!BAD_COMMAND:Query command not recognized";
	public static final String kParseErrorResponse = "ERR!PARSE:General Error parsing query string";
	public static final String kBadNumberResponse = "ERR!BAD_NUMBER:Didn't find a number where one was expected in the query string";

	/**
	 * Every successful response begins with this prefix.
	 */
	public static final String kOkResponse = "OK!*|";								// Prefix of every successful response; items are separated after the |
	
	/**
	 * This is 86,400,000 ms, which still fits in an int.
	 */
	private static final int kMillisPerDay = 24 * 60 * 60 * 1000;
	private static final int kBestResolution = 5;
	

	public QueryServer() {
	}

	/*
	 * M11 Methods
	 */
	
	public Object getInstanceOf(ObjectId oid) throws InvalidObjectIdException {
        Object result = null;
        if (oid == null)
			throw new InvalidObjectIdException();
		else if (oid.equals(M11Component.kOid))
			result = this;
        else if (oid.equals(Component.kOid))
            result = this;
		else
			throw new InvalidObjectIdException();
		return result;
    }
    
    public void init(IPermanentStorage thePermanentStorage) throws com.meldevo.m11.arch.component.ComponentFailureException {
    	this.thePermanentStorage = thePermanentStorage;

    	// Load the event timestamp database
    	theDatabase = TimestampDatabaseFile.loadOrCreateDatabase();

    	// Initialize the Event Tracking List from storage, or with a fixed set of events
    	try {
    		theTrackedEvents = new Vector((Vector)thePermanentStorage.readData(getComponentID(), kTrackedEventsEntry));
    	} catch (Exception e) {
    	theTrackedEvents = new Vector();
    	// These four events are tracked when the storage holds no readable list; TrackEvent
    	// and UntrackEvent changes are persisted and read back at the next init.
    	theTrackedEvents.add(com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery.kOid);
		theTrackedEvents.add(com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed.kOid);
		theTrackedEvents.add(com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationNotEstablished.kOid);
		theTrackedEvents.add(com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureExceeded.kOid);
    	}


    	// Initialize the Data Tracking HashMap
    	try {
    		// Any failure here falls through to the catch: a missing entry, a value that is not a
    		// Vector, or an element that is not a String. The catch then leaves only the Input
    		// Line Voltage tracked, dropping any keys read so far.
    		Vector keys = (Vector)thePermanentStorage.readData(getComponentID(), kTrackedDataEntry);
    		theTrackedData = new HashMap();
    		for(Enumeration e = keys.elements(); e.hasMoreElements(); ) {
    			theTrackedData.put((String)e.nextElement(), new FloatDatabase());
    		}
    	} catch (Exception e) {
    		// Pre-load our database with the Input Line Voltage
    		theTrackedData = new HashMap();
    		theTrackedData.put(com.meldevo.m11.ds.powersource.input.InputLineVoltage.kOid.toString(), new FloatDatabase());
    	}
        
    }

    public void start() throws com.meldevo.m11.arch.component.ComponentFailureException {
    	theStartedFlag = true;
    	theDataCollectionThread = new Thread(this, "QueryServer Thread");
    	theDataCollectionThread.start();
    }
    
    public void start(ITemporaryStorage temporaryStorage) throws com.meldevo.m11.arch.component.ComponentFailureException {
   		start();
    }
    
    public void stop() {
        if (theStartedFlag) {
        	// The flag is cleared before the interrupt, so the woken thread sees false and leaves
        	// its loop instead of sleeping again.
        	theStartedFlag = false;
        	if (theDataCollectionThread != null) {
	        	// Without the interrupt, stop() would wait for the rest of the current 5000 ms
	        	// sleep before the thread noticed.
	        	theDataCollectionThread.interrupt();			// Boot ourselves out of the Pauses
	        	theDataCollectionThread = null;
        	}
        }
   	}
   	
    public void stop(ITemporaryStorage temporaryStorage) {
    	stop();
   	}
    
    public void suspend() {
	}

    public void resume() {
	}

	/*
	 * Component Methods
	 */
    	
    public Object getInterface(ObjectId oid) throws InvalidObjectIdException {
        Object result = null;
        if (oid == null)
			throw new InvalidObjectIdException();
		else if (oid.equals(M11Component.kOid))
			result = this;
        else if (oid.equals(Component.kOid))
            result = this;
		else if (oid.equals(DataSource.kOid))
            result = this;
		else if (oid.equals(DataConsumer.kOid))
            result = this;
		else if (oid.equals(EventConsumer.kOid))
			result = this;
		else
			throw new InvalidObjectIdException("Interface Not Supported");

		return result;
    }
    
    /**
     * @return the Name of the Component
     */
    public String getComponentName() {
		return kComponentName;
	}

    /**
     * @return the static ComponentID 
     */
	public ComponentID getComponentID() {
		return kComponentID;
	}

    /**
     * @return Get The Version of this Component
     */
	public String getComponentVersion() {
		return kComponentVersion;
	}

    /**
     * Component Method - NOT USED for this component
     */
	@Override
	public GetResult get(ObjectId oid) throws InvalidObjectIdException, com.meldevo.m11.arch.CommunicationException {
		throw new InvalidObjectIdException();
	}
	
    /**
     * Run a Query string passed as the argument and return the response as the value
     */
    public com.meldevo.m11.arch.datasource.GetResult get(ObjectId oid, java.lang.Object argument) throws InvalidObjectIdException, com.meldevo.m11.arch.CommunicationException, com.meldevo.m11.arch.InvalidValueException {
    	GetResult result = new GetResult();
    	// Before start() or after stop(), no query runs and the result is only marked as an error.
    	if (theStartedFlag) {
	    	// A null argument is rejected before the oid is checked.
	    	if (argument == null)
				throw new InvalidObjectIdException();
			
			if(oid.equals(Query.kOid)) {
		        // Only an exact String is accepted here; any other type, subclass included, gives
		        // InvalidValueException.
		        if(argument.getClass() == String.class) {
		          	result.setValue(doQuery((String)argument));
		        } else {
		        	throw new InvalidValueException();
		        }
		        
		    } else {
		        throw new InvalidObjectIdException();
		    }
	    } else {
	    	result.setError();
	    }
	    
	    return result;
    }
	
    /**
     * Request a GET along with an index
     * UNSUPPORTED in this Implementation
     */
    public GetResult get(ObjectId deviceOid, int outletId) throws InvalidObjectIdException, com.meldevo.m11.arch.CommunicationException {
        throw new InvalidObjectIdException();
    }
    

    /**
     * @see com.meldevo.m11.arch.datasource.IDataSource#set(com.meldevo.m11.arch.ObjectId, java.lang.Object)
     */
    public SetResult set(ObjectId oid, Object value) throws com.meldevo.m11.arch.InvalidValueException, com.meldevo.m11.arch.InvalidObjectIdException, com.meldevo.m11.arch.CommunicationException {
    	SetResult result = new SetResult();
    	// Before start() or after stop(), nothing is tracked or untracked and the result is
    	// unsuccessful.
    	if (theStartedFlag) {
	    	if  (oid == null) 
				throw new InvalidObjectIdException();

			if(oid.equals(TrackEvent.kOid)) {
				if (!(value instanceof ObjectId))
					throw new InvalidValueException();

				try {
        			theEventProducer.unRegisterEventConsumer(this);
					// The consumer is unregistered before the list changes and registered again
					// afterwards, so registration is always redone against the list as it now
					// stands, including after a rollback.
					theTrackedEvents.add(value);
					try {
						thePermanentStorage.writeData(getComponentID(), kTrackedEventsEntry, theTrackedEvents);
						theEventProducer.registerEventConsumer(this);
						result.setSuccessful(true);
			        } catch (Exception e) {
						// A failed write undoes the add, so memory keeps matching what was last
						// persisted, and the consumer is still re-registered.
						theTrackedEvents.remove(value);		// Remove it from the Vector
						theEventProducer.registerEventConsumer(this);
						result.setSuccessful(false);
			        }
				} catch (RegistrationException e) {
					// A RegistrationException can also come from the re-register inside the inner
					// catch, after the list has already been restored.
					result.setSuccessful(false);
				}
				
			} else if(oid.equals(UntrackEvent.kOid)) {
				if (!(value instanceof ObjectId))
					throw new InvalidValueException();

				try {
        			theEventProducer.unRegisterEventConsumer(this);
					theTrackedEvents.remove(value);

					try {
						thePermanentStorage.writeData(getComponentID(), kTrackedEventsEntry, theTrackedEvents);
						theEventProducer.registerEventConsumer(this);
						result.setSuccessful(true);
					} catch (Exception e) {
    	    			// A failed write restores the removed id, so memory keeps matching what
    	    			// was last persisted, and the consumer is still re-registered.
    	    			theTrackedEvents.add(value);		// Re-Add it to the Vector
						theEventProducer.registerEventConsumer(this);
						result.setSuccessful(false);
					}
        		} catch (RegistrationException e) {
					result.setSuccessful(false);
        		}
	    	} else {
	            throw new InvalidObjectIdException();
	        }
    	} else {
    		result.setSuccessful(false);
    	}
    	
    	return result;
	}

    /**
     * Get the list of supported Oids: the QueryServer Group only.
     * 
     * @see com.meldevo.m11.arch.component.IComponent#getSupportedOids()
     */
    public Enumeration getSupportedOids() {
    	Vector oids = new Vector();
    	oids.addElement(com.meldevo.m11.ds.services.QueryServer.Group.kOid);
		return oids.elements();
    }
    
	/*
	 * EventConsumer Methods
	 */
	
	/**
	 * @see com.meldevo.m11.arch.event.IEventConsumer#registerEventProducer(com.meldevo.m11.arch.event.IEventProducer)
	 */
	public void registerEventProducer(com.meldevo.m11.arch.event.IEventProducer theEventProducer) throws RegistrationException {
		this.theEventProducer = theEventProducer;
		
		try {
			// A failed registration is ignored, so theEventProducer is kept even when this
			// consumer is not registered with it.
			this.theEventProducer.registerEventConsumer(this);
		} catch (RegistrationException e) {
			
		}
	}
	
	/**
	 * @see com.meldevo.m11.arch.event.IEventConsumer#unRegisterEventProducer(com.meldevo.m11.arch.event.IEventProducer)
	 */
	public void unRegisterEventProducer(com.meldevo.m11.arch.event.IEventProducer theEventProducer) throws RegistrationException {
		try {
			this.theEventProducer.unRegisterEventConsumer(this);
		} catch (RegistrationException e) {
			
		}
	}
	
	public Enumeration getConsumedEvents() {
		Enumeration result;
		// Before init() has built the list, an empty enumeration is returned instead of null.
		if (theTrackedEvents != null) {
			result = theTrackedEvents.elements();
		} else {
			Vector v = new Vector();
			result = v.elements();
		}
		return result;
	}
	
	/**
	 * @see com.meldevo.m11.arch.event.IEventConsumer#update(com.meldevo.m11.arch.event.Event)
	 */
	public void update(Event theEvent) {
		// Check to see if the Event is Active
		if (theEvent != null && theEvent.isActive()) {
			ObjectId oid = theEvent.getObjectId();
			theDatabase.add(oid);
		}
	}
	
    public void setDataSource(com.meldevo.m11.arch.datasource.IDataSource theDataSource) {
        this.theDataSource = theDataSource;
    }

	/*
	 * Runnable Methods
	 */

	@Override
	public void run () {
		// The loop rechecks the flag only once per pass, so after stop() the thread ends when its
		// current sleep is interrupted and it finishes one more sampling pass.
		for (;theStartedFlag;) {
            try {
                Thread.sleep(k5Sec);	// Pause for 5 Seconds
            } catch (InterruptedException e) {
                // Woken up by stop()
            }
			
			// Each tracked key is sampled on its own, so a failed get, a null source or a value
			// that is not a Float skips only that key for this pass.
			for (Iterator iter = theTrackedData.keySet().iterator(); iter.hasNext(); ) {
				try {
					String strOid = ((String)iter.next());
			        com.meldevo.m11.arch.ObjectId oid = new ObjectId(strOid);
					Float f = (Float)theDataSource.get(oid).getValue();
					((FloatDatabase)theTrackedData.get(strOid)).dataPoint(f);
				} catch (Exception e) {
				}
			}
		}
	}
	
	/*
	 * QUERY Methods
	 */

	public String doQuery(String query) {
		String response;
		// Queries split on single spaces, for example "count * since 2" or "chart * resolution
		// 10". A missing token anywhere below surfaces as NoSuchElementException and becomes
		// kParseErrorResponse.
		StringTokenizer st = new StringTokenizer(query, " ");

		try {
			String command = st.nextToken();
			if (command.equalsIgnoreCase(kCountCommand)) {
				response = doCountCommand(st);
			} else if (command.equalsIgnoreCase(kListCommand)) {
				response = doListCommand(st);
			} else if (command.equalsIgnoreCase(kChartCommand)) {
				response = doChartCommand(st);
			} else {
				response = kBadCommandResponse;
			}
		} catch (NoSuchElementException e) {
			response = kParseErrorResponse;
		}
		return response;
	}
	
	private String doCountCommand(StringTokenizer st) throws NoSuchElementException {
		String which = st.nextToken();										// If this fails it will throw up
		Vector wantedEvents = null;
		Date startDate = null;

		// "*" means every currently tracked event. Otherwise the token is a comma list of oids
		// with no spaces in it.
		if (which.equals("*")) {											// If this is "all" then just get all the tracked events
			wantedEvents = (Vector)theTrackedEvents.clone();				// Just do a little defensive copying. . . .
		} else {
			wantedEvents = new Vector();									// Else put together a list by parsing them out.
			StringTokenizer st2 = new StringTokenizer(which, ",");
			while (st2.hasMoreTokens()) {
				String oidString = st2.nextToken();
				wantedEvents.add(new ObjectId(oidString));
			}
		}

		// Date(0) is the epoch, so without a since clause every stored timestamp counts.
		startDate = new Date(0);
		
		// Unknown clause words are skipped without consuming an argument. A clause word given as
		// the last token throws and becomes a parse error.
		while (st.hasMoreTokens()) {										// Go through any optional start and stop time
			String clause = st.nextToken();
			if (clause.equalsIgnoreCase(kFromClause)) {						// Fetch the plain old start date. . . .
				String startString = st.nextToken();						// This parameter is ignored!
			} else if(clause.equalsIgnoreCase(kSinceClause)) {				// Pull in the number of days to go back
				String daysBackString = st.nextToken();
				try {
					// Worked example: "since 2" gives now minus 2 * 86,400,000 = now minus
					// 172,800,000 ms. daysBack is a long, so the product is done in long
					// arithmetic. A negative value moves the start into the future.
					long daysBack = Long.parseLong(daysBackString);			// Convert the string to a long
					long milliTime = System.currentTimeMillis();			// Get the current time in milliseconds from the epoch.
					startDate = new Date(milliTime - (daysBack * kMillisPerDay));
				} catch (NumberFormatException e) {
					return kBadNumberResponse;
				}
			}
		}

		// The response has the form OK!*|oid:count;oid:count, with entries in the order the ids
		// were requested.
		String response = kOkResponse;
		boolean isFirstTime = true;
		for (Iterator events = wantedEvents.iterator(); events.hasNext(); ) {
			ObjectId eventId = (ObjectId)events.next();
			if (isFirstTime) {
				isFirstTime = false;
				response += eventId.toString() + ":";
			} else {
				response += ";" + eventId.toString() + ":";
			}
			response += Integer.toString(theDatabase.getCount(eventId, startDate));
		}
		return response;
	}
	
	private String doListCommand(StringTokenizer st) throws NoSuchElementException {
		String which = st.nextToken();										// If this fails it will throw up
		Vector wantedEvents = null;
		Date startDate = null;

		// "*" means every currently tracked event. Otherwise the token is a comma list of oids
		// with no spaces in it.
		if (which.equals("*")) {// all
			wantedEvents = (Vector)theTrackedEvents.clone();				// Just do a little defensive copying. . . .
		} else {
			wantedEvents = new Vector();									// Else put together a list by parsing them out.
			StringTokenizer st2 = new StringTokenizer(which, ",");
			while (st2.hasMoreTokens()) {
				String oidString = st2.nextToken();
				wantedEvents.add(new ObjectId(oidString));
			}
		}

		// Date(0) is the epoch, so without a since clause the whole stored history is listed.
		startDate = new Date(0);
		
		while (st.hasMoreTokens()) {
			String clause = st.nextToken();
			if (clause.equalsIgnoreCase(kFromClause)) {						// Fetch the plain old start date. . . .
				String startString = st.nextToken();						// This parameter is ignored!
			} else if(clause.equalsIgnoreCase(kSinceClause)) {				// Pull in the number of days to go back
				String daysBackString = st.nextToken();
				try {
					long daysBack = Long.parseLong(daysBackString);			// Convert the string to a long
					long milliTime = System.currentTimeMillis();			// Get the current time in milliseconds from the epoch.
					startDate = new Date(milliTime - (daysBack * kMillisPerDay));
				} catch (NumberFormatException e) {
					return kBadNumberResponse;
				}
			}
		}

		// The response has the form OK!*|oid:date,date;oid:date. An event with no timestamps
		// yields "oid:" with nothing after it.
		String response = kOkResponse;
		boolean isFirstTime = true;
		// Timestamps are formatted in GMT so the output does not depend on the server's time zone.
		// SimpleDateFormat is created per call because it is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		for (Iterator events = wantedEvents.iterator(); events.hasNext(); ) {
			ObjectId eventId = (ObjectId)events.next();
			if (isFirstTime) {
				isFirstTime = false;
				response += eventId.toString() + ":";
			} else {
				response += ";" + eventId.toString() + ":";
			}
			Vector wantedDates = theDatabase.getList(eventId, startDate);
			boolean inListIsFirstTime = true;
			for (Iterator dates = wantedDates.iterator(); dates.hasNext(); ) {
				Date date = (Date)dates.next();
				String dateString = sdf.format(date);
				if (inListIsFirstTime) {
					inListIsFirstTime = false;
					response += dateString;
				} else {
					response += ("," + dateString);
				}
			}
		}
		return response;
	}
	
	private String doChartCommand(StringTokenizer st) throws NoSuchElementException {
		String which = st.nextToken();										// If this fails it will throw up
		Vector wantedEvents = null;
		// If no resolution clause is given, the chart uses kBestResolution, which is 5.
		int resolution = kBestResolution;									// Default chart resolution

		// The chart works on tracked data keys, not events. Ids stay Strings because
		// theTrackedData is keyed by ObjectId.toString().
		if (which.equals("*")) {// all
			wantedEvents = new Vector(theTrackedData.keySet());
		} else {
			wantedEvents = new Vector();									// Else put together a list by parsing them out.
			StringTokenizer st2 = new StringTokenizer(which, ",");
			while (st2.hasMoreTokens()) {
				String oidString = st2.nextToken();
				wantedEvents.add(oidString);
			}
		}

		while (st.hasMoreTokens()) {
			String clause = st.nextToken();
			if (clause.equalsIgnoreCase(kFromClause)) {						// Fetch the plain old start date. . . .
				String startString = st.nextToken();						// This parameter is ignored!
			} else if(clause.equalsIgnoreCase(kResolutionClause)) {				// Pull in the chart resolution
				String resolutionString = st.nextToken();
				try {
					resolution = Integer.parseInt(resolutionString);
				} catch (NumberFormatException e) {
					return kBadNumberResponse;
				}
				// Zero or a negative resolution is rejected, as is any value that does not parse
				// as an int.
				if (resolution <= 0) {
					return kBadNumberResponse;
				}
			}
		}

		// The response has the form OK!*|id:p,p;id:p, where each point is written with toString().
		String response = kOkResponse;
		boolean isFirstTime = true;

		for (Iterator events = wantedEvents.iterator(); events.hasNext(); ) {
			String dataId = (String)events.next();
			FloatDatabase dataDatabase = (FloatDatabase)theTrackedData.get(dataId);
			// A single unknown id fails the whole query, discarding any entries already built.
			if (dataDatabase == null) {
				return kParseErrorResponse;
			}
			if (isFirstTime) {
				isFirstTime = false;
				response += dataId + ":";
			} else {
				response += ";" + dataId + ":";
			}
			Vector wantedData = dataDatabase.getChart(resolution);
			boolean inListIsFirstTime = true;
			for (Iterator points = wantedData.iterator(); points.hasNext(); ) {
				Object point = points.next();
				if (inListIsFirstTime) {
					inListIsFirstTime = false;
					response += point.toString();
				} else {
					response += ("," + point.toString());
				}
			}
		}
		return response;
	}

}
