package com.meldevo.m11.components.QueryConsolidator;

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
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.components.QueryConsolidator.TimestampDatabase.TimestampDatabase;
import com.meldevo.m11.components.QueryConsolidator.TimestampDatabase.TimestampDatabaseFile;
import com.meldevo.m11.ds.Consolidator.Servers.CommunicateToAgent;
import com.meldevo.m11.ds.Consolidator.Servers.Config.ManagerServerList;
import com.meldevo.m11.ds.Consolidator.Servers.ServerAddress;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.smartEvents.ExtendedOvervoltage;
import com.meldevo.m11.ds.events.smartEvents.ExtendedUndervoltage;
import com.meldevo.m11.ds.events.smartEvents.FrequentOvervoltage;
import com.meldevo.m11.ds.events.smartEvents.FrequentUndervoltage;
import com.meldevo.m11.ds.services.QueryServer.Group;
import com.meldevo.m11.ds.services.QueryServer.Query;
import com.meldevo.m11.ds.services.QueryServer.TrackEvent;
import com.meldevo.m11.ds.services.QueryServer.UntrackEvent;
import com.meldevo.m11.ds.services.protocol.AgentRequest;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This class supports the query server, which is a distributed service that
 * provides a query interface for agents on remote networks. QueryConsolidator
 * listens to "interesting" events and keeps track of when they occur. It
 * also provides a service that issues "count", "list" and "chart" queries
 * over a list of servers.<BR>
 * <BR>
 *
 */
public class QueryConsolidator implements IM11Component,
                                          IComponent,
                                          IDataSource,
                                          IDataConsumer,
                                          IEventConsumer{
    /**
     * The name of the application QueryConsolidator.
     */
    private static final String kComponentName =  "QueryConsolidator";
    /**
     * The identifier of this component inside the M11 architecture.
     */
    static final ComponentID kComponentID = new ComponentID(kComponentName);
    /**
     * The initial version of the application.
     */
    private static final String kComponentVersion = "1.0.0";
    /**
     * Key to store the event data structure in permanent storage.
     */
    private static final String kTrackedEventsEntry = "TrackedEvents";
    ///////////////////////////////////////////////////////////////////////////
    // PRIVATE VARIABLES
    //////////////////////////////////////////////////////////////////////////
    /**
     * True if the component is started.
     */
    private boolean theStartedFlag;
    /**
     * Vector of the events that are currently being tracked.
     */
    private Vector theTrackedEvents;
    /**
     * Permanent storage
     */
    private IPermanentStorage thePermanentStorage;
    /**
     * Reference to Framework IEventProducer
     */
    private IEventProducer theEventProducer;
    /**
     * Reference to Framework IDataSource provided by our parent agent.
     */
    private IDataSource theDataSource;
    /**
     * Timestamp log file
     */
    private TimestampDatabase theDatabase;
    ///////////////////////////////////////////////////////////////////////////
    // PUBLIC CONSTANTS
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Command keyword for a count command.
     */
    public static final String kCountCommand = "count";
    /**
     * Command keyword for a list command.
     */
    public static final String kListCommand = "list";
    /**
     * Command keyword for a chart command.
     */
    public static final String kChartCommand = "chart";
    /**
     * Keyword to specify which systems the query must be run upon.
     */
    public static final String kFromClause = "from";
    /**
     * Keyword to specify the earliest timestamp to show.
     */
    public static final String kSinceClause = "since";
    /**
     * Keyword to specify what resolution to use when generating the chart.
     */
    public static final String kResolutionClause = "resolution";
    /**
     * Response from doQuery() when the command was not recognized.
     */
    public static final String kBadCommandResponse = "ERR!BAD_COMMAND:" +
                                                     "Query command not recognized";
    /**
     * Response from doQuery() when the query string could not be parsed.
     */
    public static final String kParseErrorResponse = "ERR!PARSE:"+
                                                     "General Error parsing query string";
    /**
     * Response from doQuery() when a number was expected and wasn't found.
     */
    public static final String kBadNumberResponse = "ERR!BAD_NUMBER:" +
                                                    "Didn't find a number where one was expected in the query string";
    /**
     * Base response for a successful query.
     */
    public static final String kOkResponse = "OK";
    /**
     * Number of milliseconds per day
     */
    private static final int kMillisPerDay = 86400000; //24*60*60*1000
    ///////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    ///////////////////////////////////////////////////////////////////////////

    public QueryConsolidator() {
    }

    public Object getInstanceOf(ObjectId theId) throws InvalidObjectIdException{
        Object theInstance = null;

        if(theId == null)
            throw new InvalidObjectIdException();

        // Only the component and M11 component ids resolve here, both to this object. Any other id
        // throws.
        if(theId.equals(M11Component.kOid))
            theInstance = this;
        else if(theId.equals(Component.kOid))
            theInstance = this;
        else
            throw new InvalidObjectIdException();

        return theInstance;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Initializes the component.
    ///////////////////////////////////////////////////////////////////////////
    public void init(IPermanentStorage permanentStorage) throws ComponentFailureException {
        thePermanentStorage = permanentStorage;

        //Allocate our database
        theDatabase = TimestampDatabaseFile.loadOrCreateDatabase();

        //Restore the tracked events from permanent storage
        try{
            // Any failure to read, including a missing entry or a wrong type, falls back to the
            // four default voltage events.
            theTrackedEvents = (Vector)thePermanentStorage.readData(getComponentID(),
                                                                              kTrackedEventsEntry);
        }catch(Exception ex){
            //Start with the default events
            theTrackedEvents = new Vector();
            theTrackedEvents.add(FrequentOvervoltage.kOid);
            theTrackedEvents.add(FrequentUndervoltage.kOid);
            theTrackedEvents.add(ExtendedOvervoltage.kOid);
            theTrackedEvents.add(ExtendedUndervoltage.kOid);
        }
    }

    public void start() throws ComponentFailureException {
        // The started flag gates all get and set requests.
        theStartedFlag = true;
    }

    public void start(ITemporaryStorage tmpStorage) throws ComponentFailureException {
        start();
    }

    public void stop() {
        theStartedFlag = false;
    }

    public void stop(ITemporaryStorage theTemporaryStorage) {
        stop();
    }

    public void suspend() {}
    public void resume() {}

    /*
     * (non-Javadoc)
     * @see com.meldevo.m11.arch.component.IComponent#getInterface(com.meldevo.m11.arch.ObjectId)
     */
    public Object getInterface(ObjectId theId) throws InvalidObjectIdException{
        Object theInterface = null;
        if(theId == null)
            throw new InvalidObjectIdException();
        // Every supported interface is served by this same object.
        if(theId.equals(M11Component.kOid))
            theInterface = this;
        else if(theId.equals(Component.kOid))
            theInterface = this;
        else if(theId.equals(DataSource.kOid))
            theInterface = this;
        else if(theId.equals(DataConsumer.kOid))
            theInterface = this;
        else if(theId.equals(EventConsumer.kOid))
            theInterface = this;
        else
            throw new InvalidObjectIdException( "Interface Not Supported" );

        return theInterface;
    }

    /**
     * Returns the Human readable name of this component
     * @return The name of this component
     */
    public String getComponentName(){
        return kComponentName;
    }

    /**
     * Returns the Component ID of this component
     * @return The identifier of this application
     */
    public ComponentID getComponentID(){
        return kComponentID;
    }

    /**
     * Returns the version of this component
     * @return The version of this application
     */
    public String getComponentVersion(){
        return kComponentVersion;
    }

    ///////////////////////////////////////////////////////////////////////////
    // IDataSource IMPLEMENTATION
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Queries always need a value, so this flavor of get is not supported.
     *
     * @param theCommand - id of the object
     * @return Nothing, ever, because we always throw an exception.
     */
    public GetResult get(ObjectId theCommand) throws InvalidObjectIdException,
                                                     CommunicationException {
        // Queries need a query string, so the value-less get is always rejected.
        throw new InvalidObjectIdException();
    }

    /**
     * Handle requests from users of this component. Since no data is stored in
     * the component, all requests pertain to executing queries. Only the Query
     * oid is supported.
     *
     * @param theCommand - The ObjectId defining what request the user is making.
     * @param theValue - The value related to the request, for queries it's a
     *                   String with specific query information.
     * @return - The output of the query.
     */
    public GetResult get(ObjectId theCommand,
                         Object theValue) throws InvalidObjectIdException,
                                                 CommunicationException,
                                                 InvalidValueException {

        GetResult returnResult = new GetResult();

        // Queries run only between start and stop. Otherwise an error result is returned instead
        // of an exception.
        if(theStartedFlag){
            //The only command we support is Query
            if(theValue == null)
                throw new InvalidObjectIdException();
            else if(theCommand.equals(Query.kOid) == false)
                throw new InvalidObjectIdException();
            else{
                // The value must be exactly a String. Subclasses cannot occur, and other types are
                // rejected.
                if(theValue.getClass() != String.class)
                    throw new InvalidValueException();

                returnResult.setValue(doQuery((String)theValue));
            }
        }else
            returnResult.setError();

        return returnResult;
    }

    /**
     * All objects in this application are leaf objects that have no
     * indices.  Therefore, we always return an InvalidObjectIdException
     * to indicate that this object doesn't support the get(ObjectID, integer)
     * flavor of get.
     *
     * @param theObjectId - id of the object
     * @param theInstance - index
     * @return Nothing, ever, because we always throw an exception.
     */
    public GetResult get(ObjectId theObjectId, int theInstance)
    throws InvalidObjectIdException, CommunicationException{
        throw new InvalidObjectIdException();
    }

    /**
     * Handle requests to track and untrack events. Tracked events will be stored
     * for later querying. The only objectIds supported are TrackEvent and
     * UntrackEvent. The value associated with the requests is the ObjectId for
     * the event to track or untrack.
     *
     * @param theOid - The ObjectID defining what request the user is making.
     * @param theValue - The value associated with the set request, the
     *                   ObjectId of the event to track or untrack.
     * @return - Success or failure of the request.
     */
    public SetResult set(ObjectId theOid,
                         Object theValue) throws InvalidValueException,
                                                 InvalidObjectIdException,
                                                 CommunicationException {

        SetResult returnResult = new SetResult();

        if(theStartedFlag){
            // This null check runs only when the component is started. A stopped component answers
            // with an unsuccessful result rather than an exception.
            if(theOid == null)
                throw new InvalidObjectIdException();

            if(theOid.equals(TrackEvent.kOid)){
                if(theValue instanceof ObjectId)
                    try{
                        //Unregister ourself as an event consumer
                        theEventProducer.unRegisterEventConsumer(this);

                        //Perform the operation
                        theTrackedEvents.add(theValue);

                        //Track our event database change
                        try{
                            // The whole Vector is persisted under one key, which init reads back
                            // on the next start.
                            thePermanentStorage.writeData(getComponentID(), 
                                                                         kTrackedEventsEntry, 
                                                                         theTrackedEvents);
                            
                            //Register ourself as an event consumer
                            theEventProducer.registerEventConsumer(this);
                            // The add does not check for an existing entry, so tracking the same
                            // oid twice leaves it in the list twice.
                            returnResult.setSuccessful(true);
                        }catch(Exception ex){
                            /*
                             *There is no real way to recover from this exception,
                             *but by backing out our in-memory configuration and
                             *re-registering ourself as a consumer, the server will
                             *look the same as before.
                             */
                            theTrackedEvents.remove(theValue);
                            theEventProducer.registerEventConsumer(this);
                            returnResult.setSuccessful(false);
                        }
                        
                    }catch(RegistrationException ex){
                        // A registration failure leaves the in-memory list as it was at that point
                        // and reports failure.
                        returnResult.setSuccessful(false);
                    }
                else
                    throw new InvalidValueException();
            }else if(theOid.equals(UntrackEvent.kOid)){
                if(theValue instanceof ObjectId)
                    try{
                        //Unregister ourself as an event consumer
                        theEventProducer.unRegisterEventConsumer(this);
                        
                        //Perform the operation
                        theTrackedEvents.remove(theValue);
                        
                        //Track our event database change
                        try{
                            thePermanentStorage.writeData(getComponentID(), 
                                                                         kTrackedEventsEntry, 
                                                                         theTrackedEvents);

                            //Register ourself as an event consumer
                            theEventProducer.registerEventConsumer(this);                            
                            returnResult.setSuccessful(true);
                        }catch(Exception ex){
                            /*
                             *There is no real way to recover from this exception,
                             *but by backing out our in-memory configuration and
                             *re-registering ourself as a consumer, the server will
                             *look the same as before.
                             */
                            theTrackedEvents.add(theValue);
                            theEventProducer.registerEventConsumer(this);
                            returnResult.setSuccessful(false);
                        }
                    }catch(RegistrationException ex){
                        returnResult.setSuccessful(false);
                    }
                else
                    throw new InvalidValueException();
            }else
                throw new InvalidObjectIdException();
        }else
            returnResult.setSuccessful(false);

        return returnResult;
    }

    /**
     * Returns the list of supported Oid's
     *
     * @return - An enumerator producing the supported OIDs
     */
    public Enumeration getSupportedOids(){
        Vector supportedOids = new Vector();

        // Only Group is advertised, although get answers Query and set answers TrackEvent and
        // UntrackEvent.
        supportedOids.addElement(Group.kOid);

        return supportedOids.elements();
    }

    ///////////////////////////////////////////////////////////////////////////
    // IEventConsumer IMPLEMENTATION
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Register the event producer with the component to obtain references
     * to the Event production to register with the component.
     *
     * @param theProducer The producer of events
     * @throws RegistrationException
     */
    public void registerEventProducer(IEventProducer theProducer)throws RegistrationException{

        //Store a reference to the event producer
        theEventProducer = theProducer;

        //register interest in events
        try{
            // A registration failure is swallowed, so the caller never sees it.
            theEventProducer.registerEventConsumer(this);
        }catch(RegistrationException ex){
            //Something has gone wrong
        }
    }

    /**
     * Unregister the event producer from the component to remove
     * references to the Event production
     *
     * @param diffProducer The producer of events
     * @throws RegistrationException
     */
    public void unRegisterEventProducer(IEventProducer diffProducer)throws RegistrationException{
        //Unregister our interest for the events
        try{
            // The stored producer is unregistered, not the argument.
            theEventProducer.unRegisterEventConsumer(this);
        }catch(RegistrationException ex){
            ///Something has gone wrong
        }
    }

    /**
     * Returns a list of all the events that this consumer is interested in
     *
     * @return An enumeration of the events that it's interested in
     */
    public Enumeration getConsumedEvents(){
        Vector events = null;

        // Before init, or when nothing was restored, an empty enumeration is returned.
        if(theTrackedEvents != null)
            events = theTrackedEvents;
        else
            events = new Vector();

        // The live tracked Vector is enumerated, not a copy.
        return events.elements();
    }

    /**
     * Update the state of the consumer with the received event
     *
     * @param e - Event to update consumer state with
     */
    public void update(Event e){
        ObjectId event;
        InetAddress originator = null;
        VariableBinding binding = null;
        Enumeration bindings = null;

        //Proceed only for active events
        if(e != null && e.isActive()){

            event = e.getObjectId();

            //Find the address of the server the event came from
            bindings = e.getVariableBindings();
            // The first ServerAddress binding whose value is an InetAddress is used. A value of
            // another type fails the cast, and the search goes on.
            while(bindings.hasMoreElements()){
                binding = (VariableBinding)bindings.nextElement();
                if(binding.getObjectId().equals(ServerAddress.kOid)){
                    try{
                        originator = (InetAddress)binding.getValue();
                    }catch(Exception ex){
                        continue;
                    }
                    break;
                }
            }

            // Events with no originating address are not stored.
            if(event != null && originator != null)
                theDatabase.add(originator, event);
        }
    }

    /**
     * Stores a reference to the given data source. This is called directly from
     * the parent agent's start method, NOT from the framework.
     */
    public void setDataSource(IDataSource theDataSource){
        this.theDataSource = theDataSource;
    }

    ///////////////////////////////////////////////////////////////////////////
    // PRIVATE HELPER METHODS
    ///////////////////////////////////////////////////////////////////////////
    /**
     * The doQuery method will take the query statement and perform
     * the correct query by calling the appropriate query sub-method.
     * The syntax of the query string is as follows:
     *
     *   <command> <oid list> [<option name> <option value> ...]
     *
     * where the command is one of: "list", "count", or "chart". The oid list
     * is "*" or a comma separated list of oids. The following keywords may be
     * used as options:
     *   "from" - followed by a comma separated list of servers, or "*" for
     *            the configured manager server list.
     *   "since" - followed by a number. This gives a date in terms of
     *             days from the current date. The query only includes
     *             events or counts that happened on or after this date.
     *   "resolution" - followed by a value that is passed on to the
     *                  servers for a chart command.
     *
     * Syntax of return string for successful queries:
     *   OK!<SERVER>|<OID>:<DATA>;<OID>:<DATA>...!<SERVER>|...
     *
     * Syntax for failed query:
     *   ERR!<ERROR_CODE>:<ERROR_TEXT>
     *
     * @param theParseString - the query statement
     * @return Response to the query
     */
    private String doQuery(String theParseString){
        String ret = "";
        StringTokenizer tok = null;

        // Tokens are split on single spaces only. An empty query throws NoSuchElementException and
        // yields the parse error.
        tok = new StringTokenizer(theParseString, " ");
        try{
            String next = tok.nextToken();

            // Command words are matched case-insensitively. Option words are matched the same way,
            // but the oid list and server names are used as given.
            if(next.equalsIgnoreCase(kCountCommand))
                ret = doCountCommand(tok);
            else if(next.equalsIgnoreCase(kListCommand))
                ret = doListCommand(tok);
            else if(next.equalsIgnoreCase(kChartCommand))
                ret= doChartCommand(tok);
            else
                ret = kBadCommandResponse;
        }catch(NoSuchElementException ex){
            ret = kParseErrorResponse;
        }
        return ret;
    }

    /**
     * This method processes the count command, parsing the results and issuing
     * the commmand to remote ManagerAgents.
     *
     * @param theTok - a StringTokenizer containing the query statement
     * @return The query string to pass back to the caller.
     */
    private String doCountCommand(StringTokenizer theTok)throws NoSuchElementException{
        boolean first = true;
        String failure = null;
        String remoteString = null;
        String since = null;
        String next = theTok.nextToken();

        Vector oids = new Vector();
        Vector servers = null;
        // Without a since clause, the cutoff stays at the epoch, so every stored timestamp is
        // counted.
        Date sinceDate = new Date(0);

        //Seed the result string to return
        String ret = null;

        //first token is an oid list
        remoteString = processOidList(next, oids);

        while(theTok.hasMoreTokens()){
            next = theTok.nextToken();
            // Unknown option words are skipped silently. A repeated option replaces the earlier
            // value. An option with no following token throws NoSuchElementException, which
            // doQuery turns into the parse error.
            if(next.equalsIgnoreCase(kSinceClause)){
                //the next token is a number
                next = theTok.nextToken();
                try{
                    long temp = Long.parseLong(next);

                    //compute sinceDate
                    long currTime = System.currentTimeMillis();
                    // "since N" means N whole days before now. For example, since 7 gives now
                    // minus 7 * 86400000 = 604800000 ms. The product is computed in long
                    // arithmetic because the parsed value is a long. A negative N moves the date
                    // into the future.
                    sinceDate = new Date(currTime - (temp * (long)kMillisPerDay));
                    since = next;
                }catch(NumberFormatException ex){
                    // A bad number is recorded but parsing continues. The final answer is the
                    // bad-number error, and no server is asked.
                    failure = kBadNumberResponse;
                }
            }else if(next.equalsIgnoreCase(kFromClause)){
                //the next token is an ip address or a group name
                next = theTok.nextToken();

                servers = parseServerList(next);
            }
        }

        if(failure == null){
            ret = kOkResponse;
            if(servers == null)
                servers = parseServerList("*");

            Iterator iter = servers.iterator();
            while(iter.hasNext()){
                InetAddress currAddr = (InetAddress)iter.next();

                // Each server opens its own section as "!address|" inside the one result string.
                ret += "!" + currAddr.getHostAddress() + "|";
                first = true;
                Iterator oidIter = oids.iterator();
                while(oidIter.hasNext()){
                    ObjectId currOid = (ObjectId)oidIter.next();

                    if(first){
                        first = false;
                        ret += currOid.toString() + ":";
                    }else
                        ret += ";" + currOid.toString() + ":";

                    int count = theDatabase.getCount(currAddr,currOid,sinceDate);
                    ret += Integer.toString(count);
                }

                // A null remote string means every requested oid is tracked locally, so no remote
                // request is sent. The remote query uses the raw "since" token, not the computed
                // date.
                if(remoteString != null){
                    String reqString = "";
                    if(since != null)
                        reqString = "COUNT " + remoteString + " SINCE " + since;
                    else
                        reqString = "COUNT " + remoteString;

                    try{
                        String results = (String)doGet(currAddr,Query.kOid,reqString);

                        if(results != null){
                            // Remote pairs follow local pairs, so a ";" separator is needed only
                            // when at least one local oid was written.
                            if(first == false)
                                ret += ";";

                            // The remote reply is expected to start with "OK!*|". The first five
                            // characters are cut off, so only its "oid:data" pairs are appended to
                            // this server's section. Replies without that prefix add nothing.
                            if(results.startsWith("OK!*|"))
                                ret += results.substring(5);
                        }
                    }catch(ClassCastException ex){
                        //results did not come back in the right format. ignore these.
                    }
                }
            }
        }else
            ret = failure;

        return ret;
    }

    /**
     * This method processes the list command, listing the timestamps of the
     * locally tracked events and issuing the command to remote ManagerAgents
     * for the others.
     *
     * @param theTok - a StringTokenizer containing the query statement
     * @return The query string to pass back to the caller.
     */
    private String doListCommand(StringTokenizer theTok)throws NoSuchElementException{
        boolean first = true;
        String failure = null;
        String remoteString = null;
        String since = null;
        String next = theTok.nextToken();

        Vector oids = new Vector();
        Vector servers = null;
        // Without a since clause, the cutoff stays at the epoch, so every stored timestamp is
        // listed.
        Date sinceDate = new Date(0);

        //Seed the result string to return
        String ret = null;

        //first token is an oid list
        remoteString = processOidList(next, oids);

        while(theTok.hasMoreTokens()){
            next = theTok.nextToken();
            // Unknown option words are skipped silently. A repeated option replaces the earlier
            // value. An option with no following token throws NoSuchElementException, which
            // doQuery turns into the parse error.
            if(next.equalsIgnoreCase(kSinceClause)){
                //the next token is a number
                next = theTok.nextToken();
                try{
                    long temp = Long.parseLong(next);

                    //compute sinceDate
                    long currTime = System.currentTimeMillis();
                    sinceDate = new Date(currTime - (temp * (long)kMillisPerDay));
                    since = next;
                }catch(NumberFormatException ex){
                    // A bad number is recorded but parsing continues. The final answer is the
                    // bad-number error, and no server is asked.
                    failure = kBadNumberResponse;
                }
            }else if(next.equalsIgnoreCase(kFromClause)){
                //the next token is an ip address or a group name
                next = theTok.nextToken();

                servers = parseServerList(next);
            }
        }

        if(failure == null){
            ret = kOkResponse;

            if(servers == null)
                servers = parseServerList("*");

            Iterator iter = servers.iterator();
            while(iter.hasNext()){
                InetAddress currAddr = (InetAddress)iter.next();

                ret += "!" + currAddr.getHostAddress() + "|";
                Vector dates = null;

                first = true;
                Iterator oidIter = oids.iterator();
                // List timestamps are always rendered in GMT, in the form MM/dd/yyyy HH:mm:ss,
                // whatever the host time zone is.
                SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                while(oidIter.hasNext()){
                    ObjectId currOid = (ObjectId)oidIter.next();

                    if(first){
                        first = false;
                        ret += currOid.toString() + ":";
                    }else
                        ret += ";" + currOid.toString() + ":";

                    boolean rfirst = true;
                    dates = theDatabase.getList(currAddr,currOid,sinceDate);
                    Iterator dateIter = dates.iterator();

                    while(dateIter.hasNext()){
                        Date currDate = (Date)dateIter.next();
                        String dString = fmt.format(currDate);
                        // Timestamps for one oid are joined with ",", while oids are separated by
                        // ";".
                        if(rfirst){
                            rfirst = false;
                            ret += dString;
                        }else
                            ret += "," + dString;
                    }
                }

                // A null remote string means every requested oid is tracked locally, so no remote
                // request is sent. The remote query forwards the raw "since" token.
                if(remoteString != null){
                    String reqString = "";
                    if(since != null)
                        reqString = "LIST " + remoteString + " SINCE " + since;
                    else
                        reqString = "LIST " + remoteString;

                    String results = (String)doGet(currAddr,Query.kOid,reqString);

                    if(results != null){
                        // Remote pairs follow local pairs, so a ";" separator is needed only when
                        // at least one local oid was written.
                        if(first == false)
                            ret += ";";

                        // The remote "OK!*|" prefix (five characters) is stripped so the remote
                        // pairs join this server's section. Other replies are dropped.
                        if(results.startsWith("OK!*|"))
                            ret += results.substring(5);
                    }
                }
            }
        }else
            ret = failure;

        return ret;
    }


    /**
     * Adds the requested oids that are tracked here to theOids and returns
     * the remaining ones as a comma separated list to ask the remote servers
     * for. "*" adds all tracked events and is passed on as is.
     *
     * @param theOidString - "*" or a comma separated list of oids
     * @param theOids - receives the locally tracked oids
     * @return The oids for the remote servers, or null if there are none.
     */
    private String processOidList(String theOidString,Vector theOids){
        String retVal = null;

        // "*" adds every locally tracked event and is also forwarded unchanged, so remote servers
        // report all of theirs.
        if(theOidString.equals("*")){
            retVal = "*";
            theOids.addAll(theTrackedEvents);
        }else{
            //tokenize on commas
            StringTokenizer tok = new StringTokenizer(theOidString,",");
            while(tok.hasMoreTokens()){
                String next = tok.nextToken();
                boolean found = false;
                ObjectId temp = new ObjectId(next);

                Iterator iter = theTrackedEvents.iterator();
                while(iter.hasNext() ){
                    ObjectId currMatch = (ObjectId)iter.next();
                    // Matching uses the string form of the oid. Tracked oids stay local, and all
                    // others are gathered into a comma list for the remote servers.
                    if(currMatch.toString().equals(next)){
                        found = true;
                        break;
                    }
                }
                if(found)
                    theOids.add(temp);
                else{
                    if(retVal == null)
                        retVal = temp.toString();
                    else
                        retVal += "," + temp.toString();
                }
            }
        }

        return retVal;
    }

    private String doChartCommand(StringTokenizer theTok)
    throws NoSuchElementException{
        // The oid list for a chart is not checked against tracked events. It is passed verbatim to
        // every server.
        String oidString = theTok.nextToken();

        Vector servers = null;
        String resolution = null;

        //remaining tokens are options
        while(theTok.hasMoreTokens()){
            // Options other than from and resolution are ignored. A missing value after an option
            // throws NoSuchElementException, which becomes the parse error.
            String next = theTok.nextToken();
            if(next.equalsIgnoreCase(kFromClause)){
                //next token is an ip address or group name
                next = theTok.nextToken();
                servers = parseServerList(next);
            }else if(next.equalsIgnoreCase(kResolutionClause)){
                //the next token is a number
                next = theTok.nextToken();
                resolution = next;

            }
        }

        String ret = kOkResponse;

        if(servers == null)
            servers = parseServerList("*");

        Iterator iter = servers.iterator();
        while(iter.hasNext()){
            InetAddress currAddr = (InetAddress)iter.next();
            ret += "!" + currAddr.getHostAddress() + "|";

            String reqString = "";
            if(resolution != null)
                reqString = "CHART " + oidString + " RESOLUTION " + resolution;
            else
                reqString = "CHART " + oidString;

            String results = (String)doGet(currAddr,Query.kOid,reqString);

            // A chart is built only from remote replies. Each successful reply loses its "OK!*|"
            // prefix, and the rest follows this server's "!addr|" header.
            if(results != null && results.startsWith("OK!*|")){
                ret += results.substring(5);
            }
        }
        
        return ret;
    }

    private Vector parseServerList(String theServerList){
        String servers = theServerList;

        // "*" is replaced by the configured manager server list. If that lookup fails, the string
        // stays "*", and resolving it fails below.
        if(servers.equals("*")){
            try{
                GetResult theNameList = theDataSource.get(ManagerServerList.kOid);
                servers = (String)theNameList.getValue();
            }catch(Exception ex){
            }
        }

        Vector all = new Vector();
        StringTokenizer tok = new StringTokenizer(servers,",");
        while(tok.hasMoreTokens()){
            try{
                String curIP = tok.nextToken();
                // Names that cannot be resolved are skipped. The list may end up empty, and the
                // query then answers just "OK".
                InetAddress newIP = InetAddress.getByName(curIP);
                all.add(newIP);
            }catch(Exception ex){}
        }
        return all;
    }

    private Object doGet(InetAddress theAddress,
                         ObjectId theOid,
                         Object theMessage){

        Object retObj = null;

        try{
            AgentRequest msg = new AgentRequest();
            msg.setRequestType(1);
            msg.setObjectId(theOid);
            msg.setValue(theMessage);
            // The request UID is the default toString of a new Object, that is, the class name
            // plus a hash code.
            msg.setRequestUID((new Object()).toString());
            msg.setDestinationAddress(theAddress);
            GetResult gr = theDataSource.get(CommunicateToAgent.kOid,msg);
            AgentRequest rsp = (AgentRequest)gr.getValue();
            // A reply carrying an exception, or any failure while sending, gives null, which
            // callers treat as no remote data.
            if(rsp.getException() == null)
                retObj = rsp.getValue();
        }catch(Exception ex){}

        return retObj;
    }
    
}
