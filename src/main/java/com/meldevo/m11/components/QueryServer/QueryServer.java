/*
 * Records when selected events turn active and samples selected numeric data points on a timer,
 * then answers text queries about both. Active events that arrive through update() are timestamped
 * into a TimestampDatabase. A background thread started by start() polls each tracked data key
 * from the data source every five seconds and stores the value in that key's FloatDatabase.
 * Queries arrive as strings through get() with the Query OID, and doQuery() sends them to the
 * count, list or chart handler, each of which builds a reply starting with "OK!*|". set() with the
 * TrackEvent or UntrackEvent OID edits the tracked event list and saves it to permanent storage,
 * where init() reads it back. init() must run before start() or any query, and setDataSource()
 * must be called before sampling can record anything.
 */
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
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationNotEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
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
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Several callers share one instance: theTrackedData is read by the collection thread, while
 * theTrackedEvents and theDatabase are used by update(), set() and the query handlers.
 */
public class QueryServer implements IM11Component, IComponent, IDataSource, IDataConsumer, IEventConsumer, Runnable {

    private static final String kComponentName = "QueryServer";
    /**
     * Passed to readData and writeData as the owner key, so the stored entries below are scoped to
     * this component.
     */
    static final ComponentID kComponentID = new ComponentID(kComponentName);
    private static final String kComponentVersion = "1.0.0";

    /**
     * Storage entry holding the whole Vector of tracked event ObjectIds; set() rewrites it after
     * every change.
     */
    private static final String kTrackedEventsEntry = "TrackedEvents";
    /**
     * Storage entry holding a Vector of data key strings; it is only read, in init().
     */
    private static final String kTrackedDataEntry = "TrackedData";

    /**
     * Set by start() and cleared by stop(); get() and set() refuse work while it is false, and
     * run() loops only while it is true.
     */
    private boolean theStartedFlag;

    /**
     * Vector of ObjectIds; getConsumedEvents() hands out an enumeration over it, while count and
     * list work on a clone.
     */
    private Vector theTrackedEvents = null;

    /**
     * Maps a data key string to its FloatDatabase; entries are added only in init(), so the key
     * set stays fixed while run() iterates it.
     */
    private HashMap theTrackedData = null;

    private IPermanentStorage thePermanentStorage;

    private IEventProducer theEventProducer;
    private IDataSource theDataSource;

    /**
     * Receives the OIDs of active events in update() and answers getCount and getList for the
     * count and list commands.
     */
    private TimestampDatabase theDatabase;

    private Thread theDataCollectionThread = null;
	
    /**
     * Milliseconds slept between sampling passes in run().
     */
    public static final int k5Sec = 5000;

    /**
     * Command words are compared case-insensitively in doQuery().
     */
    public static final String kCountCommand = "count";
    public static final String kListCommand = "list";
    public static final String kChartCommand = "chart";

    public static final String kFromClause = "from";
    public static final String kSinceClause = "since";
    public static final String kResolutionClause = "resolution";

	
    /**
     * Error replies are returned as the query value in place of an "OK" reply, not through
     * GetResult.setError().
     */
    public static final String kBadCommandResponse = "ERR!BAD_COMMAND:Query command not recognized";
    public static final String kParseErrorResponse = "ERR!PARSE:General Error parsing query string";
    public static final String kBadNumberResponse = "ERR!BAD_NUMBER:Didn't find a number where one was expected in the query string";
    /**
     * Every successful reply starts with this prefix, followed by entries of the form key:data
     * separated by semicolons.
     */
    public static final String kOkResponse = "OK!*|";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int; it is multiplied by a long day
     * count, so the product is computed in long.
     */
    private static final int kMillisPerDay = 86400000;

    /**
     * Resolution passed to getChart when a chart query has no resolution clause.
     */
    private static final int kBestResolution = 5;

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.component.IComponent#getInstanceOf(com.meldevo.m11.arch.ObjectId)
     */
    public Object getInstanceOf(ObjectId theOid) throws InvalidObjectIdException {
        Object ret = null;
        
        if (theOid == null)
            throw new InvalidObjectIdException();
        
        // Only the two component OIDs resolve to this object; any other OID, like null, throws.
        if (theOid.equals(M11Component.kOid) || theOid.equals(Component.kOid))
            ret = this;
        else {
            throw new InvalidObjectIdException();
        }
        return ret;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.component.IComponent#init(com.meldevo.m11.arch.storage.IPermanentStorage)
     */
    public void init(IPermanentStorage aPermanentStorage) throws ComponentFailureException {

        this.thePermanentStorage = aPermanentStorage;

        // The database is loaded before any event can reach update(), which writes to it.
        theDatabase = TimestampDatabaseFile.loadOrCreateDatabase();

        // Default list of tracked events
        theTrackedEvents = new Vector();
        // These four defaults are used when nothing has been stored under kTrackedEventsEntry.
        theTrackedEvents.add(LowBattery.kOid);
        theTrackedEvents.add(PowerFailed.kOid);
        theTrackedEvents.add(CommunicationNotEstablished.kOid);
        theTrackedEvents.add(InternalTemperatureExceeded.kOid);

        // Load the list of tracked events written by set(); the defaults stay if none is stored
        try {
            // A stored Vector replaces the defaults completely rather than being merged with them;
            // any read failure or wrong type leaves the defaults in place.
            Vector stored = (Vector)thePermanentStorage.readData(getComponentID(), kTrackedEventsEntry);
            if (stored != null) {
                theTrackedEvents = stored;
            }
        }
        catch (Exception e) {}

        // Load the list of tracked data sources
        try {
            // Tracked data OIDs are read back here; tracked events are loaded above from what
            // set() has written under kTrackedEventsEntry.
            Vector temp = (Vector)thePermanentStorage.readData(getComponentID(), kTrackedDataEntry);
            // A null stored value makes temp.iterator() throw, which leads to the fallback below;
            // the fallback also discards any keys already added if a later element is not a
            // String.
            theTrackedData = new HashMap();
            Iterator i = temp.iterator();
            while(i.hasNext()) {
                String s = (String)i.next();
                theTrackedData.put(s, new FloatDatabase());
            }
        }
        catch (Exception e) {
            // Fallback map with the single input line voltage key, stored by its string form so
            // that run() can rebuild the ObjectId from it.
            theTrackedData = new HashMap();
            theTrackedData.put(InputLineVoltage.kOid.toString(), new FloatDatabase());
        }

    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.component.IComponent#start()
     */
    public void start() throws ComponentFailureException {
        // The flag is set before the thread starts, so the run() loop is entered on its first
        // check.
        theStartedFlag = true;

        theDataCollectionThread = new Thread(this, this.getClass().toString());
        theDataCollectionThread.start();
        }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.component.IComponent#start(com.meldevo.m11.arch.storage.ITemporaryStorage)
     */
    public void start(ITemporaryStorage theTemporaryStorage)
            throws ComponentFailureException {
        // The temporary storage is not used; this simply delegates to start().
        start();   
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.component.IComponent#stop()
     */
    public void stop() {
        // Only acts while started. The interrupt cuts the five-second sleep short, but run()
        // swallows it and makes one more sampling pass before it sees the cleared flag and exits.
        if (theStartedFlag) {
            theStartedFlag=false;
            if (theDataCollectionThread != null) {
                theDataCollectionThread.interrupt();
                theDataCollectionThread = null;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.component.IComponent#stop(com.meldevo.m11.arch.storage.ITemporaryStorage)
     */
    public void stop(ITemporaryStorage theTemporaryStorage) {
        stop();
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.component.IComponent#suspend()
     */
    public void suspend() {
        //Not implemented in M11
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.component.IComponent#resume()
     */
    public void resume() {
        //Not implemented in M11
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.m11component.IM11Component#getInterface(com.meldevo.m11.arch.ObjectId)
     */
    public Object getInterface(ObjectId theOid)
            throws InvalidObjectIdException {
        Object ret = null;
        
        if (theOid == null)
            throw new InvalidObjectIdException();
    
        // These five interface OIDs all resolve to this same object, because the class implements
        // every one of them itself.
        if (theOid.equals(M11Component.kOid))
            ret = this;
        else if (theOid.equals(Component.kOid))
            ret = this;
        else if(theOid.equals(DataSource.kOid))
            ret = this;
        else if(theOid.equals(DataConsumer.kOid))
            ret = this;
        else if(theOid.equals(EventConsumer.kOid))
            ret = this;
        else
            throw new InvalidObjectIdException("Interface Not Supported");
        return ret;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.m11component.IM11Component#getComponentName()
     */
    public String getComponentName() {
        return kComponentName;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.m11component.IM11Component#getComponentID()
     */
    public ComponentID getComponentID() {
        return kComponentID;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.m11component.IM11Component#getComponentVersion()
     */
    public String getComponentVersion() {
        return kComponentVersion;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.datasource.IDataSource#get(com.meldevo.m11.arch.ObjectId)
     */
    public GetResult get(ObjectId theOid) throws InvalidObjectIdException,
            CommunicationException {
            // Plain gets are not supported; queries need the overload that takes a query argument.
            throw new InvalidObjectIdException();
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.datasource.IDataSource#get(com.meldevo.m11.arch.ObjectId, java.lang.Object)
     */
    public GetResult get(ObjectId theOid, Object theObject)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException {
        GetResult ret = new GetResult();
        
        // While stopped, the result is marked as an error without looking at the arguments.
        if (this.theStartedFlag) {
            if (theObject == null)
                throw new InvalidObjectIdException();
            
            if (theOid.equals(Query.kOid)) {
                // The argument's class must be exactly String; a subclass would be rejected,
                // although String is final anyway.
                if (theObject.getClass() != String.class)
                    throw new InvalidValueException();
            }
            else {
                throw new InvalidObjectIdException();
            }
            // doQuery always returns a reply string, so parse failures reach the caller as error
            // text inside a successful GetResult.
            ret.setValue(doQuery( (String) theObject));
        }
        else {
            ret.setError();
        }
        return ret;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.datasource.IDataSource#get(com.meldevo.m11.arch.ObjectId, int)
     */
    public GetResult get(ObjectId theOid, int theIndex)
            throws InvalidObjectIdException, CommunicationException {
        // Indexed gets are not supported for any OID.
        throw new InvalidObjectIdException();
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.datasource.IDataSource#set(com.meldevo.m11.arch.ObjectId, java.lang.Object)
     */
    public SetResult set(ObjectId theOid, Object theObject)
            throws InvalidValueException, InvalidObjectIdException,
            CommunicationException {
        SetResult ret = new SetResult();
        // While stopped, every request reports failure without touching the list or storage.
        if (this.theStartedFlag) {
            if (theOid == null) {
                throw new InvalidObjectIdException();
            }
            if (theOid.equals(TrackEvent.kOid)) {
                if ( !(theObject instanceof ObjectId)) {
                    throw new InvalidValueException();
                }
                try {
                    // The consumer is unregistered before the list changes and registered again
                    // afterwards, so the producer sees the updated list. If this unregister
                    // throws, the list is left untouched and the result is false.
                    theEventProducer.unRegisterEventConsumer(this);
                    // Vector allows duplicates, so tracking an OID that is already tracked stores
                    // a second entry.
                    theTrackedEvents.add(theObject);
                    try {
                        thePermanentStorage.writeData(getComponentID(), kTrackedEventsEntry, theTrackedEvents);
                        theEventProducer.registerEventConsumer(this);
                        // Success is reported only when both the write and the re-registration
                        // succeed.
                        ret.setSuccessful(true);
                    }
                    catch (Exception e) {
                        // When the write fails, this removes the first equal entry, which undoes
                        // the add. If the re-registration below then throws, the outer catch
                        // reports false.
                        theTrackedEvents.remove(theObject);
                        theEventProducer.registerEventConsumer(this);
                        ret.setSuccessful(false);
                    }
                }
                catch (com.meldevo.m11.arch.RegistrationException ex) {
                    // This also catches a re-registration failure after a successful write, in
                    // which case the changed list is already stored but the result is false.
                    ret.setSuccessful(false);
                }
            }
            else if (theOid.equals(UntrackEvent.kOid)) {
                if ( !(theObject instanceof ObjectId)) {
                    throw new InvalidValueException();
                }
                try {
                    theEventProducer.unRegisterEventConsumer(this);
                    // Only the first matching entry is removed; untracking an OID that is not
                    // tracked still writes the list and reports success.
                    theTrackedEvents.remove(theObject);
                    try {
                        thePermanentStorage.writeData(getComponentID(), kTrackedEventsEntry, theTrackedEvents);
                        theEventProducer.registerEventConsumer(this);
                        ret.setSuccessful(true);
                    }
                    catch (Exception e) {
                        // The rollback appends the OID at the end, so after a failed write the
                        // list order can differ from before.
                        theTrackedEvents.add(theObject);
                        theEventProducer.registerEventConsumer(this);
                        ret.setSuccessful(false);
                    }
                }
                catch (com.meldevo.m11.arch.RegistrationException ex) {
                    ret.setSuccessful(false);
                }

            }
            else {
                throw new InvalidObjectIdException();
            }
        }
        else {
            ret.setSuccessful(false);
            }
        
        return ret;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.datasource.IDataSource#getSupportedOids()
     */
    public Enumeration getSupportedOids() {
        // Only Group.kOid is listed here, while get() answers on Query.kOid.
        Vector arg = new Vector();
        arg.addElement(Group.kOid);
        return arg.elements();
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.event.IEventConsumer#registerEventProducer(com.meldevo.m11.arch.event.IEventProducer)
     */
    public void registerEventProducer(IEventProducer theEventProducer)
            throws RegistrationException {

        // The producer is kept so that set() can unregister and register again later; a
        // registration failure here is swallowed.
        this.theEventProducer = theEventProducer;
        //Register with event producer
        try {
            this.theEventProducer.registerEventConsumer(this);
        }
        catch (com.meldevo.m11.arch.RegistrationException ex) {
        }
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.event.IEventConsumer#unRegisterEventProducer(com.meldevo.m11.arch.event.IEventProducer)
     */
    public void unRegisterEventProducer(IEventProducer theEventProducer)
            throws RegistrationException {
        try {
            // Unregisters from the producer stored by registerEventProducer, not from the
            // argument.
            this.theEventProducer.unRegisterEventConsumer(this);
        }
        catch (com.meldevo.m11.arch.RegistrationException ex) {
        }
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.event.IEventConsumer#getConsumedEvents()
     */
    public Enumeration getConsumedEvents() {
        Enumeration e;
        // theTrackedEvents is null until init() runs, so an empty enumeration is returned instead.
        if (theTrackedEvents != null) {       
            // The enumeration runs over the live Vector, not over a copy.
            e = theTrackedEvents.elements();
        }
        else {
            e = (new Vector()).elements();
        }
        return e;
    }

    public void update(Event event) {
        if (event != null) {
            // Only active events are timestamped; inactive events and a null event are ignored.
            if (event.isActive()) {
                ObjectId id = event.getObjectId();
                theDatabase.add(id);
            }
        }
    }

    public void setDataSource(IDataSource theDataSource) {
        this.theDataSource = theDataSource;
    }

    public void run() {
        while (theStartedFlag) {
            // Wait 5 seconds between reads
            try {
                // An interrupt from stop() ends the sleep early and the loop goes on to one more
                // pass.
                Thread.sleep(k5Sec);
            } catch (InterruptedException ex) {}
            // Try to add all the tracked data points to the database
            Iterator i = theTrackedData.keySet().iterator();
            while(i.hasNext()) {
                // Each key has its own try, so a failing get, a non-Float value or an unset data
                // source skips only that key for this pass.
                try {
                    String s = (String)i.next();
                    ObjectId id = new ObjectId(s);
                    Float value = (Float) theDataSource.get(id).getValue();
                    ((FloatDatabase)(theTrackedData.get(s))).dataPoint(value);
                }
                catch (Exception e) {}
            }
        }
    }

    public String doQuery(String theQuery) {
        // The parse error stays as the reply if any nextToken call runs out of tokens.
        String ret = kParseErrorResponse;   //assume the worst

        // StringTokenizer skips empty tokens, so repeated spaces between words act as one.
        StringTokenizer queryTokenizer = new StringTokenizer(theQuery, " ");

        try {
            // An empty or all-space query throws here and yields the parse error reply.
            String command = queryTokenizer.nextToken();

            if (command.equalsIgnoreCase(kCountCommand)) {
                ret = doCountCommand(queryTokenizer);
            }
            else if (command.equalsIgnoreCase(kListCommand)) {
                ret = doListCommand(queryTokenizer);
            }
            else if (command.equalsIgnoreCase(kChartCommand)) {
                ret = doChartCommand(queryTokenizer);
            }
            else {
                ret = kBadCommandResponse;
            }
        }
        catch (java.util.NoSuchElementException nsee) {}

        return ret;
    }

    private String doCountCommand(StringTokenizer theTokenizer) throws java.util.NoSuchElementException {

        // Syntax: count <* | oid,oid,...> [from x] [since days]. A missing target token throws,
        // which doQuery turns into the parse error reply.
        String arg = theTokenizer.nextToken();

        String from = null;
        // The epoch default means that with no since clause every recorded event is counted.
        Date since = new Date(0);

        Vector toReturn;

        if (arg.equals("*")) {
            // The clone is a snapshot, so a concurrent set() cannot change the list while the
            // reply is built.
            toReturn = (Vector)theTrackedEvents.clone();
        }
        else {
            toReturn = new Vector();
            // Explicit OIDs are taken as given and are not checked against the tracked list.
            StringTokenizer temp = new StringTokenizer(arg, ",");
            while (temp.hasMoreTokens()) {
                arg = temp.nextToken();
                toReturn.add(new ObjectId(arg));
            }
        }

        // Tokens that are neither clause keyword are skipped silently; "from" consumes the token
        // after it.
        while (theTokenizer.hasMoreTokens()) {
            arg = theTokenizer.nextToken();
            if (arg.equalsIgnoreCase(kFromClause)) {
                from = theTokenizer.nextToken();
                // Ignore the from clause - currently not used
            }
            else if (arg.equalsIgnoreCase(kSinceClause)) {
                arg = theTokenizer.nextToken();
                try {
                    long count;
                    count = Long.parseLong(arg);
                    long now = System.currentTimeMillis();
                    // Example: "since 7" gives now − 7 × 86,400,000 = now − 604,800,000 ms; a
                    // negative number moves since into the future.
                    long then = now - (count * kMillisPerDay);
                    since = new Date(then);
                }
                catch (java.lang.NumberFormatException nfe) {
                    // A non-numeric day count returns the bad number reply at once, even if later
                    // tokens are valid.
                    return this.kBadNumberResponse;
                }
            }
        }

        // For two OIDs A and B the reply takes the form "OK!*|A:3;B:0", with each count taken from
        // the timestamp database for records since the cutoff.
        arg = kOkResponse;

        boolean first = true;
        Iterator i = toReturn.iterator();
        while (i.hasNext()) {
            ObjectId id = (ObjectId)i.next();
            if (first) {
                first = false;
                arg = arg + id.toString() + ":";
            }
            else {
                arg = arg + ";" + id.toString() + ":";
            }
            int j = theDatabase.getCount(id, since);
            arg = arg + Integer.toString(j);
        }

        return arg;
    }

    /**
     * Target and clause parsing match doCountCommand; only the data per OID differs, being a list
     * of timestamps instead of a count.
     */
    private String doListCommand(StringTokenizer theTokenizer) throws java.util.NoSuchElementException {

        String arg = theTokenizer.nextToken();

        String from = null;
        Date since = new Date(0);

        Vector toReturn;

        if (arg.equals("*")) {
            toReturn = (Vector)theTrackedEvents.clone();
        }
        else {
            toReturn = new Vector();
            StringTokenizer temp = new StringTokenizer(arg, ",");
            while (temp.hasMoreTokens()) {
                arg = temp.nextToken();
                toReturn.add(new ObjectId(arg));
            }
        }

        while (theTokenizer.hasMoreTokens()) {
            arg = theTokenizer.nextToken();
            if (arg.equalsIgnoreCase(kFromClause)) {
                from = theTokenizer.nextToken();
                // Ignore the from clause - currently not used
            }
            else if (arg.equalsIgnoreCase(kSinceClause)) {
                arg = theTokenizer.nextToken();
                try {
                    long count;
                    count = Long.parseLong(arg);
                    long now = System.currentTimeMillis();
                    long then = now - (count * kMillisPerDay);
                    since = new Date(then);
                }
                catch (java.lang.NumberFormatException nfe) {
                    return this.kBadNumberResponse;
                }
            }
        }

        arg = kOkResponse;

        Iterator i = toReturn.iterator();
        boolean first = true;

        // Create a formatter to format the dates in the response

        final String kDateFormat = "MM/dd/yyyy HH:mm:ss";
        final String kTimeZone = "GMT";

        // A new formatter is built for each call, and times are rendered in GMT with the pattern
        // above whatever the host's zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(kDateFormat);
        dateFormat.setTimeZone(TimeZone.getTimeZone(kTimeZone));

        while (i.hasNext()) {
            ObjectId id = (ObjectId)i.next();
            if (first) {
                first = false;
                arg = arg + id.toString() + ":";
                }
            else {
                arg = arg + ";" + id.toString() + ":";
                }
            boolean first2 = true;
            // Timestamps for one OID are joined with commas, and OIDs are separated with
            // semicolons; an OID with no records appears as "oid:" with nothing after it.
            Iterator j = theDatabase.getList(id, since).iterator();
            while (j.hasNext()) {
                Date date = (Date)j.next();
                String dateString = dateFormat.format(date);

                if (first2) {
                    arg = arg + dateString;
                    first2 = false;
                }
                else {
                    arg = arg + "," + dateString;
                }
            }
        }

        return arg;
    }

    /**
     * Syntax: chart <* | key,key,...> [from x] [resolution n]. Keys are the tracked data strings;
     * a key that is not tracked gives the parse error reply.
     */
    private String doChartCommand(StringTokenizer theTokenizer) throws java.util.NoSuchElementException {

        // The keys here are raw data key strings, not ObjectIds, and must match the theTrackedData
        // keys exactly.
        String arg = theTokenizer.nextToken();

        String from = null;
        int resolution = kBestResolution;

        Vector toReturn;

        if (arg.equals("*")) {
            // The keys come from a HashMap's key set, so with "*" the order of entries in the
            // reply is not defined.
            toReturn = new Vector(theTrackedData.keySet());
        }
        else {
            toReturn = new Vector();
            StringTokenizer temp = new StringTokenizer(arg, ",");
            while (temp.hasMoreTokens()) {
                arg = temp.nextToken();
                toReturn.add(arg);
            }
        }

        while (theTokenizer.hasMoreTokens()) {
            arg = theTokenizer.nextToken();
            if (arg.equalsIgnoreCase(kFromClause)) {
                from = theTokenizer.nextToken();
                // Ignore the from clause - currently not used
            }
            else if (arg.equalsIgnoreCase(kResolutionClause)) {
                arg = theTokenizer.nextToken();
                try {
                    // Any int is accepted, including zero or a negative number, and is passed
                    // straight to getChart; only non-numeric text gives the bad number reply.
                    resolution = Integer.parseInt(arg);
                }
                catch (java.lang.NumberFormatException nfe) {
                    return this.kBadNumberResponse;
                }
            }
        }

        arg = kOkResponse;

        boolean first = true;
        Iterator i = toReturn.iterator();
        while (i.hasNext()) {
            String id = (String)i.next();
            if (first) {
                first = false;
                arg = arg + id.toString() + ":";
            }
            else {
                arg = arg + ";" + id.toString() + ":";
            }
            boolean first2 = true;
            FloatDatabase db = (FloatDatabase)theTrackedData.get(id);
            // An unknown key abandons the reply built so far and returns the parse error, even if
            // earlier keys were valid.
            if (db == null) {
                return kParseErrorResponse;
            }
            // The chart values are written with toString and joined by commas after "key:".
            Iterator j = db.getChart(resolution).iterator();
            while (j.hasNext()) {
                if (first2) {
                    first2 = false;
                    arg = arg + j.next().toString();
                }
                else {
                    arg = arg + "," + j.next().toString();
                }
            }
        }

        return arg;
    }

}
