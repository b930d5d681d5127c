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

public class QueryConsolidator implements IM11Component, IComponent, IDataSource, IDataConsumer, IEventConsumer
{
    // Method: public Object getInstanceOf(ObjectId oid);
    // Description: This method is called by the component manager to query the 
    //              component for references to the M11Component, Component and
	//              IComponent interfaces. 
    public Object getInstanceOf(ObjectId oid) throws InvalidObjectIdException
    {
        if (oid == null)
        {
            throw new InvalidObjectIdException();
        }
        // Only the M11Component and Component interfaces are served here; the data and event
        // interfaces are available through getInterface.
        if (oid.equals(M11Component.kOid))
        {
            return this;  
        }
        else if (oid.equals(Component.kOid))
        {
            return this;  
        }
        else
        {
            throw new InvalidObjectIdException();
        }
    }

    // Method: public void init(IPermanentStorage storage)
    // Description: This method is called by the component manager to allocate
    //              storage space for any resource that is required by the 
    //              component.
	private static final String kComponentName = "QueryConsolidator";
	/**
	 * This ID keys the permanent-storage entry, so changing the name moves where tracked events
	 * are saved.
	 */
	static final ComponentID kComponentID = new ComponentID(kComponentName);
	private static final String kComponentVersion = "1.0.0";

	private static final String kTrackedEventsEntry = "TrackedEvents";

	// The tracked events is a vectors of ObjectId.
	private boolean theStartedFlag;
	private Vector theTrackedEvents;
	private IPermanentStorage thePermanentStorage;
	private IEventProducer theEventProducer;
	private IDataSource theDataSource;

	private TimestampDatabase theDatabase;

	public void init(IPermanentStorage storage) throws ComponentFailureException
	{
		thePermanentStorage = storage;
		theDatabase = TimestampDatabaseFile.loadOrCreateDatabase();
		try
		{
			// Any exception while reading the stored list falls back to the four default smart
			// events; that default is not written back here.
			theTrackedEvents = (Vector) thePermanentStorage.readData(getComponentID(), kTrackedEventsEntry);
		}
		catch (Exception e)
		{
			theTrackedEvents = new Vector();
			theTrackedEvents.add(FrequentOvervoltage.kOid);
			theTrackedEvents.add(FrequentUndervoltage.kOid);
			theTrackedEvents.add(ExtendedOvervoltage.kOid);
			theTrackedEvents.add(ExtendedUndervoltage.kOid);
		}
	}

    // Method: public void start(ITemporaryStorage storage)
    // Description: This method is called by the component manager to start
    //              the services performed by the component.
    public void start() throws ComponentFailureException { theStartedFlag = true; }
    /**
     * The temporary storage is ignored; this overload only toggles the started flag.
     */
    public void start(ITemporaryStorage storage) throws ComponentFailureException { start(); }

    // Method: public void stop()
    // Description: This method is called by the component manager to gracefully
    //              stop any service performed by the component.
    public void stop() { theStartedFlag = false; }
    public void stop(ITemporaryStorage storage) { stop(); }

    // Method: public void suspend();
    // Description: This method is called by the component manager to put the 
	//              component in the suspend state. 
    public void suspend() {}

    // Method: public void resume();
    // Description: This method is called by the component manager to put the 
	//              component in the resume state.
    public void resume() {}

    // Method: public Object getInterface(ObjectId oid);
    // Description: This method is called by the components registered as 
	//              consumers of this component's services in order to query
	//              a reference to the IDataSource, IDataConsumer or IEventConsumer 
	//              interfaces. 
    public Object getInterface(ObjectId oid) throws InvalidObjectIdException
    {
        if (oid == null)
        {
            throw new InvalidObjectIdException();
        }
        if (oid.equals(M11Component.kOid))
        {
            return this;
        }
        else if (oid.equals(Component.kOid))
        {
            return this;
        }
        else if (oid.equals(DataSource.kOid))
        {
            return this;
        }
		else if (oid.equals(DataConsumer.kOid))
		{
			return this;
		}
        else if (oid.equals(EventConsumer.kOid))
        {
            return this;
        }
        else
        {
            throw new InvalidObjectIdException("Interface Not Supported");
        }
    }

    //
    // IComponent interface definition -- BEGIN
    //
    public String getComponentName() { return kComponentName; }
    public ComponentID getComponentID() { return kComponentID; }
    public String getComponentVersion() { return kComponentVersion; }
    //
    // IComponent interface definition -- END
    //

	public GetResult get(ObjectId oid) throws InvalidObjectIdException, CommunicationException
	{
		// Queries must carry a value, so the plain get is rejected.
		throw new InvalidObjectIdException();
	}

	public GetResult get(ObjectId oid, Object value) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		GetResult result = new GetResult();

		// A stopped component answers every query with an error result and does not validate the
		// arguments.
		if (theStartedFlag == true)
		{

			// A missing query string is reported as InvalidObjectIdException, not
			// InvalidValueException.
			if (value == null) throw new InvalidObjectIdException();

			if (oid.equals(Query.kOid))
			{
				// Only a value whose class is exactly String is accepted; the String class is
				// looked up once and cached in class$java$lang$String.
				if (value.getClass() == (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = QueryConsolidator.class$("java.lang.String"))))
				{
					String query = (String) value;
					result.setValue(doQuery(query));
				}
				else throw new InvalidValueException();
			}
			else
			{
				throw new InvalidObjectIdException();
			}
		}
		else
		{
			result.setError();
		}

		return result;
	}

	public GetResult get(ObjectId oid, int index) throws InvalidObjectIdException, CommunicationException
	{
		throw new InvalidObjectIdException();
	}

	public SetResult set(ObjectId oid, Object value) throws InvalidValueException, InvalidObjectIdException, CommunicationException
	{
		SetResult result = new SetResult();

		if (theStartedFlag == true)
		{
			if (oid == null) throw new InvalidObjectIdException();
			if (oid.equals(TrackEvent.kOid))
			{
				if (value instanceof ObjectId)
				{
					try
					{
						// Unregister before changing the vector, because the producer may be
						// walking the enumeration from getConsumedEvents; re-register once the
						// change is settled.
						theEventProducer.unRegisterEventConsumer(this);  // Vector may be being used, so unregister.
						theTrackedEvents.add(value);
						try
						{
							thePermanentStorage.writeData(getComponentID(), kTrackedEventsEntry, theTrackedEvents);
							theEventProducer.registerEventConsumer(this);
							result.setSuccessful(true);
						}
						catch (Exception e)
						{
							// On a failed write the addition is undone so memory matches storage.
							// Vector.remove drops the first equal element, so if the id was
							// already tracked, one copy remains.
							theTrackedEvents.remove(value);
							theEventProducer.registerEventConsumer(this);
							result.setSuccessful(false);
						}
					}
					catch (RegistrationException e)
					{
						// Reached when unregistering fails (the vector is untouched) or when
						// re-registering fails.
						result.setSuccessful(false);
					}
				}
				else throw new InvalidValueException();
			}
			else if (oid.equals(UntrackEvent.kOid))
			{
				if (value instanceof ObjectId)
				{
					try
					{
						theEventProducer.unRegisterEventConsumer(this); // vector may be being used, so unregister.
						// Removing an id that is not tracked changes nothing, but the list is
						// still written back.
						theTrackedEvents.remove(value);
						try
						{
							thePermanentStorage.writeData(getComponentID(), kTrackedEventsEntry, theTrackedEvents);
							theEventProducer.registerEventConsumer(this);
							result.setSuccessful(true);
						}
						catch (Exception e)
						{
							// The rollback appends the id at the end, so its position in the list
							// can change.
							theTrackedEvents.add(value);
							theEventProducer.registerEventConsumer(this);
							result.setSuccessful(false);
						}
					}
					catch (RegistrationException e)
					{
						result.setSuccessful(false);
					}
				}
				else throw new InvalidValueException();
			}
			else
			{
				throw new InvalidObjectIdException();
			}
		}
		else
		{
			result.setSuccessful(false);
		}
		return result;
	}

	public Enumeration getSupportedOids()
	{
		Vector tempVector = new Vector();
		tempVector.addElement(Group.kOid);
		return tempVector.elements();
	}

	public void registerEventProducer(IEventProducer producer) throws RegistrationException
	{
		theEventProducer = producer;
		// A registration failure is swallowed; the producer is kept anyway.
		try
		{
			theEventProducer.registerEventConsumer(this);
		}
		catch (RegistrationException e)
		{
		}
	}

	public void unRegisterEventProducer(IEventProducer producer) throws RegistrationException
	{
		try
		{
			// Unregisters from the producer stored earlier, not the one passed in.
			theEventProducer.unRegisterEventConsumer(this);
		}
		catch (RegistrationException e)
		{
		}
	}

	public Enumeration getConsumedEvents()
	{
		Enumeration e;

		// Null when init has not run; an empty enumeration is returned then.
		if (theTrackedEvents != null)
		{
			e = theTrackedEvents.elements();
		}
		else
		{
			e = (new Vector()).elements();
		}

		return e;
	}

	public void update(Event event)
	{
		if ((event == null) || (event.isActive() == false)) return;  // we do not care about inactive events.

		// We will pull out the Agent Address and add to the database.

		Object objectId = event.getObjectId();
		InetAddress agentAddress = null;

		Enumeration e = event.getVariableBindings();
		while (e.hasMoreElements())
		{
			VariableBinding vb = (VariableBinding) e.nextElement();
			// Only the first ServerAddress binding holding an InetAddress is used; a value of
			// another type is skipped and the search continues. A null value ends the search and
			// the event is not recorded.
			if (vb.getObjectId().equals(ServerAddress.kOid))
			{
				try
				{
					agentAddress = (InetAddress) vb.getValue();
				}
				catch (Exception ex)
				{
					continue;  // not an address, keep looking.
				}
				break;
			}
		}

		// If have all the needed info, pass it to the database.

		if ((objectId != null) && (agentAddress != null))
		{
			theDatabase.add(agentAddress, (ObjectId) objectId);
		}

		return;
	}

	// DataSource is needed to communicate with remote agents.
	public void setDataSource(IDataSource ds)
	{
		theDataSource = ds;
	}

	// Non-public methods

	public static final String kCountCommand = "count";
	public static final String kListCommand = "list";
	public static final String kChartCommand = "chart";
	public static final String kFromClause = "from";
	public static final String kSinceClause = "since";
	public static final String kResolutionClause = "resolution";
	public static final String kBadCommandResponse = "ERR!BAD_COMMAND:Query command not recognized";
	public static final String kParseErrorResponse = "ERR!PARSE:General Error parsing query string";
	public static final String kBadNumberResponse = "ERR!BAD_NUMBER:Didn't find a number where one was expected in the query string";
	public static final String kOkResponse = "OK";

	private static final String kAllServers = "*";

	/**
	 * 24 * 60 * 60 * 1000.
	 */
	private static final int kMillisPerDay = 86400000;

	private String doQuery(String query)
	{
		// Need to get the command and execute it.

		String result;
		String errMsg = kParseErrorResponse;

		// An empty query, or a missing token anywhere in the sub-commands (a list, or a value
		// after FROM, SINCE or RESOLUTION), ends in NoSuchElementException and the parse-error
		// response.
		StringTokenizer st = new StringTokenizer(query," ");
		try
		{
			String command = st.nextToken();

			if (command.equalsIgnoreCase(kCountCommand))
			{
				result = doCountCommand(st);
			}
			else if (command.equalsIgnoreCase(kListCommand))
			{
				result = doListCommand(st);
			}
			else if (command.equalsIgnoreCase(kChartCommand))
			{
				result = doChartCommand(st);
			}
			else
			{
				result = kBadCommandResponse;
			}
		}
		catch (NoSuchElementException e)
		{
			result = errMsg;
		}

		return result;
	}

	// doCountCommand
	//   st still has the actual oid list.

	private String doCountCommand(StringTokenizer st) throws NoSuchElementException
	{
		String otherQueries = null;
		String errMsg = null;
		String oidList = st.nextToken();
		Vector oidVector = new Vector();
		Vector agentAddressVector = null;
		String timeString = null;
		Date timeConstraint = new Date(0);
		boolean firstPortion = true;

		// Parse the input into parts.

		otherQueries = processOidList(oidList,oidVector);

		// FROM and SINCE clauses may be in any order but only occur once, so just iterate through the
		// hole string.

		while (st.hasMoreTokens())
		{
			// Unknown words are skipped, and a repeated FROM or SINCE overrides the earlier one.
			String subString = st.nextToken();

			if (subString.equalsIgnoreCase(kFromClause))
			{
				agentAddressVector = parseServerList(st.nextToken());
			}
			else if (subString.equalsIgnoreCase(kSinceClause))
			{
				timeString = st.nextToken();
				try
				{
					long time = Long.parseLong(timeString);

					// Determine what the normalized time is.

					long now = System.currentTimeMillis();
					// SINCE is in days, e.g. "since 7" gives now minus 604800000 ms. Without SINCE
					// the constraint stays at epoch 0, meaning all records.
					timeConstraint = new Date(now - (time * kMillisPerDay));
				}
				catch (NumberFormatException e)
				{
					// A bad number does not stop parsing, but the whole reply becomes the
					// bad-number response.
					errMsg = kBadNumberResponse;
				}
			}
		}

		// If everything is Okay, gather the data.

		if (errMsg == null)
		{
			String result = kOkResponse;
			int count;

			if (agentAddressVector == null)
			{
				agentAddressVector = parseServerList(kAllServers);	// If no FROM clause set, default to all local devices.
			}

			// Iterate through the list of agent addresses.

			Iterator it = agentAddressVector.iterator();
			while (it.hasNext())
			{
				InetAddress ia = (InetAddress) it.next();

				// Process the oids on which we have data.

				result += "!" + ia.getHostAddress() + "|";  // Create the display portion
				Iterator itOids = oidVector.iterator();
				// Reset per agent; it also decides whether a ';' must separate local entries from
				// the remote content.
				firstPortion = true;
				while (itOids.hasNext())
				{
					ObjectId oid = (ObjectId) itOids.next();

					if (firstPortion == true)
					{
						firstPortion = false;

						result += oid.toString() + ":";
					}
					else
					{
						result += ";" + oid.toString() + ":";
					}

					count = theDatabase.getCount(ia, oid, timeConstraint);
					result += (Integer.toString(count));
				}

				// Process the query against the remote agent.

				if (otherQueries != null)
				{
					String request;
					// The raw day count is forwarded, so the agent applies it against its own
					// clock.
					if (timeString != null)
						request = "COUNT " + otherQueries + " SINCE " + timeString;
					else
						request = "COUNT " + otherQueries;
					try
					{
						// doGet returns null on any failure, and a non-String reply is ignored,
						// leaving the local entries only.
						String local_result = (String) doGet(ia,Query.kOid,request);
						if (local_result != null)
						{
							// replace result with old values + result if OK at front.
							if (firstPortion == false)  // separate from earlier count
							{
								result += ";";
							}
							// Only replies starting with "OK!*|" are merged, minus those 5
							// characters, e.g. "OK!*|<oid>:3" adds "<oid>:3"; any other reply is
							// dropped.
							if (local_result.startsWith("OK!*|"))
							{
								String content = local_result.substring(5);  // don't copy server address
								result += content;  // if error, already set.
							}
						}
					}
					catch (ClassCastException e)
					{
					}
				}
			}

			return result;
		}
		else return errMsg;
	}

	// doListCommand
	//   st still has the actual oid list.

	private String doListCommand(StringTokenizer st) throws NoSuchElementException
	{
		String otherQueries = null;
		String errMsg = null;
		String oidList = st.nextToken();
		Vector oidVector = new Vector();
		Vector agentAddressVector = null;
		String timeString = null;
		Date timeConstraint = new Date(0);
		boolean firstPortion = true;

		// Parse the input into parts.

		otherQueries = processOidList(oidList,oidVector);

		// FROM and SINCE clauses may be in any order but only occur once, so just iterate through the
		// hole string.

		while (st.hasMoreTokens())
		{
			String subString = st.nextToken();

			if (subString.equalsIgnoreCase(kFromClause))
			{
				agentAddressVector = parseServerList(st.nextToken());
			}
			else if (subString.equalsIgnoreCase(kSinceClause))
			{
				timeString = st.nextToken();
				try
				{
					long time = Long.parseLong(timeString);

					// Determine what the normalized time is.

					long now = System.currentTimeMillis();
					timeConstraint = new Date(now - (time * kMillisPerDay));
				}
				catch (NumberFormatException e)
				{
					errMsg = kBadNumberResponse;
				}
			}
		}

		// If everything is Okay, gather the data.

		if (errMsg == null)
		{
			String result = kOkResponse;

			if (agentAddressVector == null)
			{
				agentAddressVector = parseServerList(kAllServers);	// If no FROM clause set, default to all local devices.
			}

			// Iterate through the list of agent addresses.

			Iterator it = agentAddressVector.iterator();
			while (it.hasNext())
			{
				InetAddress ia = (InetAddress) it.next();

				// Process the oids on which we have data.

				result += "!" + ia.getHostAddress() + "|";  // Create the display portion
				Iterator itOids = oidVector.iterator();
				firstPortion = true;
				// Timestamps are formatted in GMT whatever the server zone, with commas between
				// them inside one oid entry.
				SimpleDateFormat tsSD = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				tsSD.setTimeZone(TimeZone.getTimeZone("GMT"));
				while (itOids.hasNext())
				{
					ObjectId oid = (ObjectId) itOids.next();
					if (firstPortion == true)
					{
						firstPortion = false;
						result += oid.toString() + ":";
					}
					else
					{
						result += ";" + oid.toString() + ":";
					}

					// Ok, let's try to make the entry.

					Vector timeStampVector = theDatabase.getList(ia, oid, timeConstraint);

					boolean firstTS = true;
					Iterator itTS = timeStampVector.iterator();
					while (itTS.hasNext())
					{
						Date d = (Date) itTS.next();
						String ts = tsSD.format(d);
						if (firstTS == true)
						{
							firstTS = false;
							result += ts;
						}
						else
						{
							result += "," + ts;
						}
					}
				}

				// Process the query against the remote agent.

				if (otherQueries != null)
				{
					String request;
					if (timeString != null)
						request = "LIST " + otherQueries + " SINCE " + timeString;
					else
						request = "LIST " + otherQueries;
					String local_result = (String) doGet(ia,Query.kOid,request);
					if (local_result != null)
					{
						// replace result with old values + result if OK at front.
						if (firstPortion == false)  // separate from earlier count
						{
							result += ";";
						}
						if (local_result.startsWith("OK!*|"))
						{
							String content = local_result.substring(5);  // don't copy server address
							result += content;  // if error, already set.
						}
					}
				}
			}

			return result;
		}
		else return errMsg;
	}

	/**
	 * Splits a comma list of ids; ids matching a tracked event by string form go into list for
	 * local lookup, the rest are joined with commas for forwarding to agents. Returns null when
	 * all ids are tracked, so no remote query is made. "*" puts every tracked event in list and
	 * forwards "*".
	 */
	private String processOidList(String oidListString, Vector list)
	{
		final String kStarString = "*";
		String otherQueries = null;

		if (oidListString.equals(kStarString) == false)
		{
			StringTokenizer st = new StringTokenizer(oidListString,",");
			while (st.hasMoreTokens())
			{
				String tempString = st.nextToken();
				ObjectId tempOid = new ObjectId(tempString);

				// See if it is in the set of tracked events.

				boolean trackedEvent = false;
				Iterator it = theTrackedEvents.iterator();
				while (it.hasNext())
				{
					ObjectId oid = (ObjectId) it.next();

					if (oid.toString().equals(tempString))
					{
						trackedEvent = true;
						break;
					}
				}

				if (trackedEvent == true)
				{
					list.add(tempOid);
				}
				else
				{
					if (otherQueries == null)
					{
						otherQueries = tempOid.toString();
					}
					else
					{
						otherQueries += ("," + tempOid.toString());
					}
				}
			}
		}
		else
		{
			list.addAll(theTrackedEvents);      // instead of going through the list, do it quick.
			otherQueries = kStarString;
		}

		return otherQueries;
	}

	// doChartCommand
	//   st still has the actual Identifier.

	private String doChartCommand(StringTokenizer st) throws NoSuchElementException
	{
		// CHART has no local data; every agent is asked, and RESOLUTION is forwarded without being
		// parsed.
		String errMsg = null;
		String identifier = st.nextToken();
		String resolutionString = null;
		Vector agentAddressVector = null;

		// FROM and RESOLUTION clauses may be in any order but only occur once, so just iterate through the hole string.

		while (st.hasMoreTokens())
		{
			String subString = st.nextToken();

			if (subString.equalsIgnoreCase(kFromClause))
			{
				agentAddressVector = parseServerList(st.nextToken());
			}
			else if (subString.equalsIgnoreCase(kResolutionClause))
			{
				resolutionString = st.nextToken();
			}
		}

		// If everything is Okay, gather the data.

		if (errMsg == null)
		{
			String result = kOkResponse;

			if (agentAddressVector == null)
			{
				agentAddressVector = parseServerList(kAllServers);	// If no FROM clause set, default to all local devices.
			}

			// Iterate through the list of agent addresses.

			Iterator it = agentAddressVector.iterator();
			while (it.hasNext())
			{
				InetAddress ia = (InetAddress) it.next();

				result += "!" + ia.getHostAddress() + "|";  // Create the display portion

				// Process the query against the remote agent.

				String request;
				if (resolutionString != null)
					request = "CHART " + identifier + " RESOLUTION " + resolutionString;
				else
					request = "CHART " + identifier;
				String local_result = (String) doGet(ia,Query.kOid,request);
				if (local_result != null)
				{
					// if not OK at front, just pretend we got nothing.
					if (local_result.startsWith("OK!*|"))
					{
						String content = local_result.substring(5);  // strip off OK and server address
						result += content;  // if error, already set.
					}
				}
			}

			return result;
		}
		else return errMsg;
	}

	/**
	 * "*" is replaced by the ManagerServerList string from the data source; if that fetch fails,
	 * "*" itself is tokenized. Names that fail to resolve are silently dropped, order and
	 * duplicates are kept, and an empty result makes the reply just "OK".
	 */
	private Vector parseServerList(String aListOfServers)
	{
		String list = aListOfServers;

		if (aListOfServers.equals(kAllServers) == true)
		{
			try
			{
				// If the server list is '*' then we should go ahead and download the ManagerServerList
				// from the Data Source -- definitions of all local servers.

				list = (String) theDataSource.get(ManagerServerList.kOid).getValue();
			}
			catch (Exception ex)
			{
			}
		}

		// Parse the list into it's parts.

		Vector result = new Vector();
		StringTokenizer st = new StringTokenizer(list,",");
		while (st.hasMoreTokens())
		{
			String tempString = st.nextToken();
			try
			{
				InetAddress ia = InetAddress.getByName(tempString);
				result.add(ia);
			}
			catch (Exception e)
			{
			}
		}

		return result;
	}

	/**
	 * Sends a request of type 1 through the data source to one agent and returns its value. Any
	 * exception, or an exception reported by the agent, yields null.
	 */
	private Object doGet(InetAddress deviceAddress, ObjectId oid, Object value)
	{
		try
		{
			// Construct an AgentRequest object.

			AgentRequest ar = new AgentRequest();
			ar.setRequestType(1);
			ar.setObjectId(oid);
			ar.setValue(value);
			// Object.toString gives the class name and identity hash code, which tells requests
			// apart in practice but is not guaranteed unique.
			ar.setRequestUID((new Object()).toString());
			ar.setDestinationAddress(deviceAddress);

			// Issue the gets.

			AgentRequest ar2 = (AgentRequest) theDataSource.get(CommunicateToAgent.kOid,ar).getValue();

			// Was there an exception.

			if (ar2.getException() == null)
			{
				return ar2.getValue();
			}
		}
		catch (Exception ex)
		{
		}

		return null;
	}

	// Class literal support
	static Class class$(String className)
	{
		try
		{
			// Turns a missing class into NoClassDefFoundError.
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class class$java$lang$String;
}
