package com.meldevo.m11.components.QueryServer;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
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
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.components.QueryServer.FloatDatabase.FloatDatabase;
import com.meldevo.m11.components.QueryServer.TimestampDatabase.TimestampDatabase;
import com.meldevo.m11.components.QueryServer.TimestampDatabase.TimestampDatabaseFile;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.powersource.input.InputLineVoltage;
import com.meldevo.m11.ds.services.QueryServer.Group;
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

public class QueryServer
	implements IM11Component, IComponent, IDataSource, IDataConsumer, IEventConsumer, Runnable {

	private static final String kComponentName = "QueryServer";
	static final ComponentID kComponentID = new ComponentID(kComponentName);
	private static final String kComponentVersion = "1.0.0";
	private static final String kTrackedEventsEntry = "TrackedEvents";
	private static final String kTrackedDataEntry = "TrackedData";
	
	private boolean theStartedFlag;
	private Vector theTrackedEvents=null;
	private HashMap theTrackedData=null;
	private IPermanentStorage thePermanentStorage;
	private IEventProducer theEventProducer;
	private IDataSource theDataSource;
	private TimestampDatabase theDatabase;
	private Thread theDataCollectionThread=null;
	
	
	public static final int k5Sec = 5*1000;
	
	// command constants
	public static final String kCountCommand = "count";
	public static final String kListCommand = "list";
	public static final String kChartCommand = "chart";

	// parameter constants
	public static final String kFromClause = "from";
	public static final String kSinceClause = "since";
	public static final String kResolutionClause = "resolution";
	
	// error messages
	public static final String kBadCommandResponse = "ERR!BAD_COMMAND:Query command not recognized";
	public static final String kParseErrorResponse = "ERR!PARSE:General Error parsing query string";
	public static final String kBadNumberResponse = "ERR!BAD_NUMBER:Didn't find a number where one was expected in the query string";
	public static final String kOkResponse = "OK!*|";


	// query defaults
	private static final int kMillisPerDay=(1000*60*60*24);
	private static final int kBestResolution = 5;
	
	public Object getInstanceOf(ObjectId objid)
		throws InvalidObjectIdException
	{
		Object theObject=null;
		
		if (objid == null) {
			throw new InvalidObjectIdException();
		} else if (objid.equals(M11Component.kOid)) {
			theObject=(IM11Component)this;
		} else if ( objid.equals(Component.kOid) ) {
			theObject=this;
		} else {
			throw new InvalidObjectIdException();
		}
		return theObject;
	}
	public void init(IPermanentStorage ps) throws ComponentFailureException {
		thePermanentStorage = ps;
		// Load the database (or create it if it's not there)
		theDatabase = TimestampDatabaseFile.loadOrCreateDatabase();

		// read in the tracked events list from permanent storage
		try {
			// Missing or unreadable stored entries fall back to defaults: the low-battery and
			// power-failed events.
			theTrackedEvents = (Vector)thePermanentStorage.readData(this.getComponentID(),kTrackedEventsEntry);
		} catch (Exception e) {
			// the entry wasn't there so create a new one
			theTrackedEvents = new Vector();
			theTrackedEvents.add(com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery.kOid);
			theTrackedEvents.add(com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed.kOid);
		}
		// what data items are we tracking?
		try {
			// Each stored name gets a fresh, empty FloatDatabase; stored sample values are not
			// reloaded here.
			Vector v = (Vector)thePermanentStorage.readData(getComponentID(), kTrackedDataEntry);
			theTrackedData = new HashMap();
			for ( Iterator it=v.iterator(); it.hasNext(); ) {
				theTrackedData.put((String)it.next(), new FloatDatabase());
			}
		}
		catch (Exception e) {
			// With no stored list only input line voltage is tracked.
			theTrackedData = new HashMap();
			theTrackedData.put(InputLineVoltage.kOid.toString(), new FloatDatabase());
		}

	}

	public void start() throws ComponentFailureException {
		// The flag is set before the thread starts so run() does not exit on its first check.
		theStartedFlag=true;
		theDataCollectionThread = new Thread(this);
		theDataCollectionThread.start();
	}
	
	public void start(ITemporaryStorage ts) throws ComponentFailureException {
		start();
	}
	
	public void stop() {
		// Clearing the flag ends run() after its current sleep, up to 5 seconds later; the thread
		// is not interrupted or joined.
		theStartedFlag=false;
	}
	
	public void stop(ITemporaryStorage ts) {
		stop();
	}
	
	public void suspend() {
		return;
	}
	
	public void resume() {
		return;
	}
	
	public Object getInterface(ObjectId objid)
		throws InvalidObjectIdException {

		Object theObject=null;
		
		if (objid == null) {
			throw new InvalidObjectIdException();
		} else if (objid.equals(M11Component.kOid)) {
			theObject=(IM11Component)this;
		} else if (objid.equals(Component.kOid)) {
			theObject=this;
		} else if (objid.equals(DataSource.kOid)) {
			theObject=this;
		} else if (objid.equals(DataConsumer.kOid)) {
			theObject=this;
		} else if (objid.equals(EventConsumer.kOid)) {
			theObject=this;
		} else {
			throw new InvalidObjectIdException("Interface Not Supported");
		}
		return theObject;
	}
	
	public String getComponentName() {
		return kComponentName;
	}
	
	public ComponentID getComponentID() {
		return kComponentID;
	}
	
	public String getComponentVersion() {
		return kComponentVersion;
	}


	public GetResult get(ObjectId oid)
		throws 	InvalidObjectIdException,
					CommunicationException { 
		
		throw new InvalidObjectIdException();
	}
	
	public GetResult get(ObjectId oid, Object p1)
		throws 	InvalidObjectIdException,
					CommunicationException,
					InvalidValueException 
	{
		// a GetResult declared to return
		GetResult	theResult = new GetResult();

		// Before start() a query returns an error result rather than throwing.
		if (!theStartedFlag) {
			theResult.setError();
		} else if (p1 == null) {
			throw new InvalidObjectIdException();
		} else if (oid.equals(Query.kOid)) {
			// Only an exact String is accepted as the query text.
			if ( p1.getClass() != String.class ) {
				throw new InvalidValueException();
			}
			theResult.setValue(doQuery((String)p1));
		} else {
			throw new InvalidObjectIdException();
		}
		return theResult;
	}
	
	public GetResult get(ObjectId oid, int index)
		throws 	InvalidObjectIdException,
					CommunicationException {


				throw new InvalidObjectIdException();
	}
	
	public SetResult set(ObjectId oid, Object o)
		throws 	InvalidValueException,
					InvalidObjectIdException,
					CommunicationException {

		// a SetResult declared to return
		SetResult theResult = new SetResult();
		// Before start() every set reports failure without inspecting the arguments.
		if (!theStartedFlag) {
			theResult.setSuccessful(false);
		} else if ( oid == null ) {
			throw new InvalidObjectIdException();
		}
		else if ( oid.equals(TrackEvent.kOid) ) {
			if ( !(o instanceof ObjectId) ) {
				throw new InvalidValueException();
			}
			try {
				// The consumer is unregistered while the list changes and re-registered
				// afterwards, presumably so the producer reads the new consumed-event list on
				// registration.
				theEventProducer.unRegisterEventConsumer(this);
				theTrackedEvents.add(o);
				try {
					// The updated list is persisted; if writing fails the in-memory change is
					// rolled back so memory and storage stay in agreement.
					thePermanentStorage.writeData(getComponentID(), kTrackedEventsEntry, theTrackedEvents);
					theEventProducer.registerEventConsumer(this);
					theResult.setSuccessful(true);
				} catch (Exception e) {
					// The rollback removes one matching entry; Vector.remove(Object) removes only
					// the first occurrence.
					theTrackedEvents.remove(o);
					theEventProducer.registerEventConsumer(this);
					theResult.setSuccessful(false);					
				}
			} catch (RegistrationException e) {
				theResult.setSuccessful(false);
			}
		}
		else if ( oid.equals(UntrackEvent.kOid) ) {
			if ( !(o instanceof ObjectId) ) {
				throw new InvalidValueException();
			}
			try {
				theEventProducer.unRegisterEventConsumer(this);
				// Only the first matching occurrence is removed, so a duplicate entry stays
				// tracked.
				theTrackedEvents.remove(o);
				try {
					thePermanentStorage.writeData(getComponentID(), kTrackedEventsEntry, theTrackedEvents);
					theEventProducer.registerEventConsumer(this);
					theResult.setSuccessful(true);
				} catch (Exception e) {
					theTrackedEvents.add(o);
					theEventProducer.registerEventConsumer(this);
					theResult.setSuccessful(false);					
				}
			} catch (RegistrationException e) {
				theResult.setSuccessful(false);
			}
		}
		else {
			throw new InvalidObjectIdException();
		}
		
		return theResult;
	}

	public Enumeration getSupportedOids() {
			
		Vector oidVec = new Vector();
		oidVec.addElement(Group.kOid);
		return oidVec.elements();
	}
	
	public void registerEventProducer(IEventProducer in) throws RegistrationException {
		theEventProducer = in;
		try {
			// A registration failure is swallowed, so this method never throws despite its
			// signature.
			theEventProducer.registerEventConsumer(this);
		} catch (RegistrationException e) {}
		return;
	}
	
	public void unRegisterEventProducer(IEventProducer in) throws RegistrationException	{
		try {
			theEventProducer.unRegisterEventConsumer(this);
		} catch (RegistrationException e) {}
		return;
	}
	
	public Enumeration getConsumedEvents() {
		Enumeration ret;
		if ( theTrackedEvents != null ) 	ret = theTrackedEvents.elements();
		else													ret = (new Vector()).elements();
		return ret;
	}
	
	public void update(Event in) {
		// Inactive events are ignored, so only activations are recorded.
		if ( in != null && in.isActive() ) {		// only respond to active events
						
			// find out what event it was
			ObjectId idOfEvent = in.getObjectId();
			// add it to the database
			theDatabase.add(idOfEvent);
		}
	}

	
	
	public void setDataSource(IDataSource in) {
		theDataSource=in;
	}



	public void run() {
		// this thread runs every k5Sec milliseconds while started.
		// each iteration it walks the tracked data items, pulling their
		// values from the data source and storing them in their databases
		while (theStartedFlag) {
			// The sleep comes first, so the first sample is taken about 5 seconds after start.
			try { Thread.sleep(k5Sec); } catch (InterruptedException ignore) {}
			Iterator it = theTrackedData.keySet().iterator();
			while(it.hasNext()) {
				try {
					String idString = (String)it.next();
					ObjectId id = new ObjectId(idString);
					// A failed read, missing data source or non-Float value skips that item for
					// this round; the loop continues with the rest.
					Float value = (Float)theDataSource.get(id).getValue();
					((FloatDatabase)theTrackedData.get(idString)).dataPoint(value);
				} catch (Exception ignore) {}
			}
		}
	}


	/* this is the core of the query execution process. First,
	 * it pulls off the command (the first field of a query is always
	 * the command name) and figures out what type of command it is.
	 * Then,depending on the command, it calls another method with
	 * this StringTokenizer
	 */
	 	public String doQuery(String queryString) {
	 		String result=kParseErrorResponse;
	 		StringTokenizer st = new StringTokenizer(queryString, " ");

	 		try {
				// The first space-separated token is the command, matched without regard to case;
				// an empty or all-space query runs out of tokens here and yields the parse-error
				// response.
				String commandString = st.nextToken();
				if (commandString.equalsIgnoreCase(kCountCommand)) {
					result = doCountCommand(st);
				} else if ( commandString.equalsIgnoreCase(kListCommand)) {
					result = doListCommand(st);
				} else if ( commandString.equalsIgnoreCase(kChartCommand)) {
					result = doChartCommand(st);
				} else {
					result = kBadCommandResponse;
				}
			} catch (NoSuchElementException e) {
				// take the default result ParseError
			}
			return result;
	 	}

	/*
	 * here's where we actually execute a count command. First, if there are
	 * any event objectids (we expect only one, but any # is OK), put them in
	 * a Vector. Second, if there are any parameters to the query, parse them
	 * and do the right thing.
	 */
	private String doCountCommand(StringTokenizer st)
		throws NoSuchElementException {
			
		// Select the list of events to be counted.
			String param = st.nextToken();
			ObjectId eventId;
			Vector objidList=null;
			Date sinceDate=new Date(0);
			
			if (!param.equals("*")) {
				objidList = new Vector();
				StringTokenizer objIDst = new StringTokenizer(param, ",");
				while (objIDst.hasMoreTokens()) {
					String tok = objIDst.nextToken();
					eventId = new ObjectId(tok);
					objidList.add(eventId);
				}
			} else {
				// A copy of the tracked list is counted, so a concurrent track or untrack request
				// cannot change the list while it is walked.
				objidList = (Vector)theTrackedEvents.clone();
			}

			while (st.hasMoreTokens()) {
				String currToken = st.nextToken();
				if (currToken.equalsIgnoreCase(kFromClause)) {
					// the from parameter is skipped
					st.nextToken();
				} else if (currToken.equalsIgnoreCase(kSinceClause)) {
					String currNo = st.nextToken();
					try {
						// A negative day count is accepted and moves the start date into the
						// future.
						long dateMillis = Long.parseLong(currNo);
						long currentMillis = System.currentTimeMillis();
						// "since N" means N whole days back from now, e.g. since 2 subtracts 2 *
						// 86,400,000 = 172,800,000 ms; the product is computed in long because
						// dateMillis is a long. Without a since clause every stored event counts,
						// back to the epoch.
						sinceDate = new Date(currentMillis - (dateMillis * kMillisPerDay));
					} catch (NumberFormatException e) {
						// Any non-numeric since value aborts the whole query; results already
						// built are discarded.
						return kBadNumberResponse;
					}
				}
			}

				{	
					// this initial value of result needs to be OK, and then append the event strings
					String result = kOkResponse;
					Iterator it = objidList.iterator();
					boolean firstEntry = true;
					while (it.hasNext()) {
						ObjectId id = (ObjectId)it.next();
						if (firstEntry) {
							// The reply is "OK!*|" followed by entries "id:count" joined by ";",
							// e.g. "OK!*|a:3;b:0".
							result = result + id.toString()+":";
							firstEntry=false;
						} else {
							result = result + ";" + id.toString()+":";
						}
		    			result = result + Integer.toString(theDatabase.getCount(id, sinceDate));
					}
					return result;
				}
	}
	
	/*
	 * here's where we actually execute a list command. First, if there are
	 * any event objectids (we expect only one, but any # is OK), put them in
	 * a Vector. Second, if there are any parameters to the query, parse them
	 * and do the right thing.
	 */
	private String doListCommand(StringTokenizer st)
		throws NoSuchElementException {
			
			// Select the list of events to be listed.
				String param = st.nextToken();
				ObjectId eventId;
				Vector objidList=null;
				Date sinceDate=new Date(0);
				
				if (!param.equals("*")) {
					objidList = new Vector();
					StringTokenizer objIDst = new StringTokenizer(param, ",");
					while (objIDst.hasMoreTokens()) {
						String tok = objIDst.nextToken();
						eventId = new ObjectId(tok);
						objidList.add(eventId);
					}
				} else {
					objidList = (Vector)theTrackedEvents.clone();
				}

				while (st.hasMoreTokens()) {
					String currToken = st.nextToken();
					if (currToken.equalsIgnoreCase(kFromClause)) {
						// the from parameter is skipped
						st.nextToken();
					} else if (currToken.equalsIgnoreCase(kSinceClause)) {
						String currNo = st.nextToken();
						try {
							long dateMillis = Long.parseLong(currNo);
							long currentMillis = System.currentTimeMillis();
							// Same day arithmetic as the count command: since 1 starts 86,400,000
							// ms before now.
							sinceDate = new Date(currentMillis - (((long)dateMillis) * kMillisPerDay));
						} catch (NumberFormatException e) {
							return kBadNumberResponse;
						}
					}
				}

					{	
						// this initial value of result needs to be OK, and then append the event strings
						String result = kOkResponse;
						ObjectId id;
						Iterator it = objidList.iterator();
						// dates are reported in GMT
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
						// Timestamps are formatted in GMT rather than the host time zone, so
						// replies do not depend on where the server runs.
						sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
						boolean firstEntry = true;
						while (it.hasNext()) {
							id = (ObjectId)it.next();
							if (firstEntry) {
								// Each entry is "id:" followed by its dates joined by ","; an
								// event with no dates leaves "id:" with nothing after it.
								result = result + id.toString()+":";
								firstEntry=false;
							} else {
								result = result + ";" + id.toString()+":";
							}
							Iterator dateIt = theDatabase.getList(id, sinceDate).iterator();
							boolean firstDate=true;
							while (dateIt.hasNext()) {
								Date d = (Date)dateIt.next();
								String sDate = sdf.format(d);
								if (firstDate) {
									result = result + sDate;
									firstDate=false;
								} else {
									result = result + "," + sDate;
								}
							}
						}
						return result;
					}
		}
		
		/*
		 * here's where we actually execute a chart command. First, if there are
		 * any data objectids (we expect only one, but any # is OK), put them in
		 * a Vector. Second, if there are any parameters to the query, parse them
		 * and do the right thing.
		 */
		private String doChartCommand(StringTokenizer st)
			throws NoSuchElementException {
				
				// Select the list of data items to be charted.
			String param = st.nextToken();
			Vector datalist=null;
			// Without a resolution clause charts use kBestResolution (5).
			int resolution = kBestResolution;

			if (!param.equals("*")) {
				datalist = new Vector();
				StringTokenizer objDst = new StringTokenizer(param, ",");
				while (objDst.hasMoreTokens()) {
					String tok = objDst.nextToken();
					datalist.add(tok);
				}
			} else {
				// "*" charts every tracked data name; the key set is copied into a new Vector
				// before iterating.
				datalist = new Vector(theTrackedData.keySet());
			}

			while (st.hasMoreTokens()) {
				String currToken = st.nextToken();
				if (currToken.equalsIgnoreCase(kFromClause)) {
					// the from parameter is skipped
					st.nextToken();
				} else if (currToken.equalsIgnoreCase(kResolutionClause)) {
					String currNo = st.nextToken();
					try {
						int i = Integer.parseInt(currNo);
						// Resolution must be at least 1; zero or a negative value is rejected
						// along with non-numbers.
						if (i < 1) {
							return kBadNumberResponse;
						}
						resolution = i;
					} catch (NumberFormatException e) {
						return kBadNumberResponse;
					}
				}
			}
			{	
				// this initial value of result needs to be OK,
				// and then append the event strings
				String result = kOkResponse;
				Iterator it = datalist.iterator();
				boolean firstEntry = true;
				while (it.hasNext()) {
					String datanameString = (String)it.next();
					if (firstEntry) {
						result = result + datanameString + ":";
						firstEntry=false;
					} else {
						result = result + ";" + datanameString+":";
					}
					FloatDatabase db = (FloatDatabase)theTrackedData.get(datanameString);
					// An untracked name still appears in the reply as "name:" but with no values.
					if (db == null) {
						continue;
					}
					Iterator meanIt = db.getChart(resolution).iterator();
					boolean firstValue=true;
					while (meanIt.hasNext()) {
						if (firstValue) {
							result = result + meanIt.next().toString();
							firstValue=false;
						} else {
							result = result + "," + meanIt.next().toString();
						}
					}
				}
				return result;
			}
		}
}
