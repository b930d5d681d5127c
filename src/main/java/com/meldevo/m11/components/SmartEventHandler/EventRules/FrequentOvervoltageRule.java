/*
 * Raises a FrequentOvervoltage event for a server when its active SmartTrimEnabled events occur
 * too often within a short or a long time window, and clears it when the counts drop below lower
 * limits. processEvent is the entry point and branches on the incoming event's OID: trim events
 * record timestamps and test both the raise and clear conditions; periodic status checks first
 * retry pending agent queries and then test only the clear condition; communication events put a
 * server in the queue for a query. The query asks the agent, through the data source, whether
 * Smart Trim is active, and seeds one timestamp if it is. setValue lets a confirmation clear an
 * active event and discard that server's history.
 */
package com.meldevo.m11.components.SmartEventHandler.EventRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.SmartEventHandler.EventFormatter;
import com.meldevo.m11.ds.Consolidator.Servers.CommunicateToAgent;
import com.meldevo.m11.ds.Consolidator.Servers.ServerAddress;
import com.meldevo.m11.ds.Consolidator.SmartEvents.ConfirmFrequentOvervoltage;
import com.meldevo.m11.ds.events.consolidatorEvents.Communications.NetworkCommStatusChanged;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimEnabled;
import com.meldevo.m11.ds.events.internalEvents.checkSmartEventStatus;
import com.meldevo.m11.ds.events.smartEvents.FrequentOvervoltage;
import com.meldevo.m11.ds.powersource.state.SmartTrimActivated;
import com.meldevo.m11.ds.services.protocol.AgentRequest;

import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FrequentOvervoltageRule extends BaseEventRule implements IEventRule
{
	/**
	 * Key under which all six thresholds and periods are read from permanent storage, and the
	 * component passed to addEvent.
	 */
	private static final ComponentID kComponentID = new ComponentID("FrequentOverVoltage");
	private static final String kShortMaxThreshold = "ShortMaxThreshold";
	private static final String kShortMinThreshold = "ShortMinThreshold";
	private static final String kLongMaxThreshold = "LongMaxThreshold";
	private static final String kLongMinThreshold = "LongMinThreshold";
	private static final String kShortTimePeriod = "ShortTimePeriod";
	private static final String kLongTimePeriod = "LongTimePeriod";
	private static final int kShortMaxThresholdDefault = 5;
	private static final int kShortMinThresholdDefault = 2;
	private static final int kLongMaxThresholdDefault = 15;
	private static final int kLongMinThresholdDefault = 7;
	/**
	 * A queued server is queried at most this many times before it is dropped from the
	 * initialization queue.
	 */
	private static final int kMaxRetries = 5;
	private Long theShortTimePeriod;
	private Long theLongTimePeriod;
	private static final long kShortPeriodDefault = 86400000L; // 24 hours in milleseconds
	private static final long kLongPeriodDefault = 604800000L; // 7 days in milleseconds
	private Integer theShortMaxThreshold;
	private Integer theShortMinThreshold;
	private Integer theLongMaxThreshold;
	private Integer theLongMinThreshold;
	private static final String kRuleName = "FrequentOvervoltage";
	private IDataSource theDataSource;
	/**
	 * Maps each server InetAddress to a Vector of Date timestamps of its active trim events; a
	 * whole list is removed only by setValue.
	 */
	private Hashtable theServerList = new Hashtable(10);
	/**
	 * Maps a server InetAddress waiting to be queried to an Integer count of failed queries,
	 * starting at 0.
	 */
	private Hashtable theInitializationList = new Hashtable();


	/**
	 * Thresholds must be loaded here before any event is processed, because both counting methods
	 * unbox them without null checks.
	 */
	public FrequentOvervoltageRule(IPermanentStorage thePermanentStorage)
	{
		super(thePermanentStorage);
		initializeThresholds();
		initializeEventActiveList(kComponentID);
	}

	public synchronized Vector processEvent(Event anEvent)
	{
		Vector theOutgoingEvents = new Vector();
		Event toBeAdded = null;

		if (anEvent.getObjectId().equals(SmartTrimEnabled.kOid))
		{
			Enumeration varEnum = anEvent.getVariableBindings();
			while (varEnum.hasMoreElements())
			{
				VariableBinding binding = (VariableBinding)varEnum.nextElement();
				if (binding.getObjectId().equals(ServerAddress.kOid))
				{
					try
					{
						InetAddress address = (InetAddress) binding.getValue();
						if (address != null)
						{
							synchronized (theInitializationList)
							{
								// A trim event shows the server is already reporting, so any
								// pending query for it is dropped from the queue.
								theInitializationList.remove(address);
							}

							Vector eventList = (Vector)theServerList.get(address);
							if (eventList == null)
							{
								eventList = new Vector();
								theServerList.put(address, eventList);
								// A newly seen server gets an inactive entry first, so the
								// isEventActive lookup below is non-null and the raise check can
								// run on this same event.
								addEvent(kComponentID, address, false);
							}
							// Only active trim events add a timestamp, but inactive ones still
							// lead to a re-evaluation of the counts.
							if (anEvent.isActive())
							{
								eventList.add(anEvent.getTimestamp());
							}
							Boolean isEventActive = (Boolean) theEventActiveList.get(address);
							if (isEventActive != null)
							{
								// With the defaults, a fifth active trim event inside 24 hours
								// (short count 5 >= 5) raises the event; the active flag stops it
								// from being raised again until it clears.
								if (isFrequentOvervoltage(eventList) && (!isEventActive.booleanValue()))
								{
									System.out.println("Creating event for freq over voltage");
									toBeAdded = new Event(FrequentOvervoltage.kOid, true, EventFormatter.getEventFormatter());
									// The outgoing event carries the same ServerAddress binding as
									// the trim event, so receivers can tell which server it
									// concerns.
									toBeAdded.addVariableBinding(binding);
									theOutgoingEvents.add(toBeAdded);
									// set theEventActiveList
									addEvent(kComponentID, address, true);
								}
								else if (isEventActive.booleanValue() && isReturnedFromFrequentOvervoltage(eventList))
								{
									System.out.println("Creating event for coming off freq over voltage");
									toBeAdded = new Event(FrequentOvervoltage.kOid, false, EventFormatter.getEventFormatter());
									toBeAdded.addVariableBinding(binding);
									theOutgoingEvents.add(toBeAdded);
									// reset theEventActiveList
									addEvent(kComponentID, address, false);
								}
							}
						}
					}
					catch(ClassCastException ioExp)
					{
						// do nothing
					}
				}
			}
		}
		else if (anEvent.getObjectId().equals(checkSmartEventStatus.kOid))
		{
			// Queued servers are queried first, so any timestamp a query seeds is counted in the
			// loop below.
			checkForInitialization(); // check to see if there are any events to be initialized

			Enumeration keys = theServerList.keys();
			while (keys.hasMoreElements())
			{
				InetAddress address = (InetAddress) keys.nextElement();
				if (address != null)
				{
					Vector eventList = (Vector) theServerList.get(address);
					if (eventList != null)
					{
						// get the elements
						Enumeration listEnum = eventList.elements();
						// get the isEventActive
						Boolean isEventActive = (Boolean) theEventActiveList.get(address);

						if (isEventActive != null)
						{
							// Only the clear condition is tested here: as the windows slide
							// forward with time, old timestamps stop counting and an active event
							// can clear even when no new trim events arrive.
							if (isEventActive.booleanValue() && isReturnedFromFrequentOvervoltage(eventList))
							{
								System.out.println("Creating event for coming off freq over voltage");
								toBeAdded = new Event(FrequentOvervoltage.kOid, false, EventFormatter.getEventFormatter());
								toBeAdded.addVariableBinding(new VariableBinding(ServerAddress.kOid, address));
								theOutgoingEvents.add(toBeAdded);
								// reset theEventActiveList
								addEvent(kComponentID, address, false);
							}
						}
					}
				}
			}
		}
		else if (anEvent.getObjectId().equals(NetworkCommStatusChanged.kOid))
		{
			Enumeration varEnum = anEvent.getVariableBindings();
			Integer status = null;
			InetAddress address = null;

			while (varEnum.hasMoreElements())
			{
				VariableBinding binding = (VariableBinding)varEnum.nextElement();
				// The status value is carried in a binding keyed by the event's own OID.
				if (binding.getObjectId().equals(NetworkCommStatusChanged.kOid))
				{
					status = (Integer)binding.getValue();
				}
				if (binding.getObjectId().equals(ServerAddress.kOid))
				{
					address = (InetAddress)binding.getValue();
				}
			}
			if ((status != null) && (address != null))
			{
				if (status.intValue() == 1) // communication established
				{
					synchronized (theInitializationList)
					{
						// Putting the address again resets its retry count to 0, even if it was
						// already queued.
						theInitializationList.put(address, new Integer(0));
					}
				}
			}
		}
		else if (anEvent.getObjectId().equals(CommunicationEstablished.kOid))
		{
			if (anEvent.isActive())
			{
				Enumeration varEnum = anEvent.getVariableBindings();
				Integer status = null;
				InetAddress address = null;

				while (varEnum.hasMoreElements())
				{
					VariableBinding binding = (VariableBinding)varEnum.nextElement();
					if (binding.getObjectId().equals(NetworkCommStatusChanged.kOid))
					{
						status = (Integer)binding.getValue();
					}
					if (binding.getObjectId().equals(ServerAddress.kOid))
					{
						address = (InetAddress)binding.getValue();
					}
				}

				// Unlike the status-change branch, an active event with an address queues the
				// server whatever the status binding holds.
				if (address != null)
				{
					synchronized (theInitializationList)
					{
						// Add new event to list
						theInitializationList.put(address, new Integer(0));
					}
				}
			}
		}

		return theOutgoingEvents;
	}


  /**
  * Get the name of this rule
  **/

	public String getRuleName()
	{
	  return(kRuleName);
	}


  /**
  * Retrieve a list of supported OIDs
  **/

	public Vector getSupportedOids()
	{
	  Vector supOids = new Vector();

	  supOids.add(FrequentOvervoltage.kOid);
	  supOids.add(ConfirmFrequentOvervoltage.kOid);

	  return supOids;
	}


  /**
  * Set a datasource
  */
	public void setDataSource(IDataSource aDataSource)
	{
		theDataSource = aDataSource;
	}

  /**
  * Set a value
  */
	public Event setValue(ObjectId oid, InetAddress destAddress) throws InvalidObjectIdException, InvalidValueException
	{
	  // Only the confirmation OID is accepted; anything else is rejected with
	  // InvalidObjectIdException.
	  if (!oid.equals(ConfirmFrequentOvervoltage.kOid))
	  {
	  	throw(new InvalidObjectIdException());
	  }

	  Boolean isActive = (Boolean)theEventActiveList.get(destAddress);
	  if ((isActive != null) && isActive.booleanValue())
	  {
	  	// Removing the whole timestamp list means the server starts counting from zero; its next
	  	// trim event creates a fresh list.
	  	theServerList.remove(destAddress); // destroy all the contents

	  	Event toBeCreated = null;
	  	VariableBinding varBinding = new VariableBinding(ServerAddress.kOid, destAddress);

	  	toBeCreated = new Event(FrequentOvervoltage.kOid, false, EventFormatter.getEventFormatter());
	  	toBeCreated.addVariableBinding(varBinding);
	  	// reset theEventActiveList
	  	addEvent(kComponentID, destAddress, false);

	  	return toBeCreated;
	  }
	  // Confirming a server with no active event, or one never seen, fails with
	  // InvalidValueException.
	  throw(new InvalidValueException());
	}


  /**
   * Counts the timestamps later than now minus each period; a timestamp exactly on the cutoff is
   * not counted, and one in the short window is also counted in the long one. Returns true if
   * either count reaches its maximum threshold.
   */
  private boolean isFrequentOvervoltage(Vector theEventList)
  {
  	boolean frequentOvervoltage = false;
  	// get current date
  	Date currentDate = new Date();
  	Date shortComparisonDate = new Date(currentDate.getTime() - theShortTimePeriod.longValue());
  	Date longComparisonDate = new Date(currentDate.getTime() - theLongTimePeriod.longValue());
  	Enumeration listEnum = theEventList.elements();
  	int numberOfShort = 0;
  	int numberOfLong = 0;
  	while (listEnum.hasMoreElements())
  	{
  		Date entryDate = (Date) listEnum.nextElement();
  		if (entryDate.compareTo(shortComparisonDate) > 0)
  		{
  			numberOfShort += 1;
  		}
  		if (entryDate.compareTo(longComparisonDate) > 0)
  		{
  			numberOfLong += 1;
  		}
  	}

	// Either window alone is enough to raise: with defaults, 15 events over 7 days trigger even if
	// no two fall on the same day.
	if ((numberOfShort >= theShortMaxThreshold.intValue()) || (numberOfLong >= theLongMaxThreshold.intValue()))
	{
		frequentOvervoltage = true;
	}

  	return frequentOvervoltage;
  }

  /**
   * Uses the same window counts as isFrequentOvervoltage but returns true only when both counts
   * are below their minimum thresholds, which leaves a gap between the raise and clear levels.
   */
  private boolean isReturnedFromFrequentOvervoltage(Vector theEventList)
  {
  	boolean frequentOvervoltage = false;
  	// get current date
  	Date currentDate = new Date();
  	Date shortComparisonDate = new Date(currentDate.getTime() - theShortTimePeriod.longValue());
  	Date longComparisonDate = new Date(currentDate.getTime() - theLongTimePeriod.longValue());

  	Enumeration listEnum = theEventList.elements();
  	int numberOfShort = 0;
  	int numberOfLong = 0;

  	while (listEnum.hasMoreElements())
  	{
  		Date entryDate = (Date) listEnum.nextElement();
  		if (entryDate.compareTo(shortComparisonDate) > 0)
  		{
  			numberOfShort += 1;
  		}
  		if (entryDate.compareTo(longComparisonDate) > 0)
  		{
  			numberOfLong += 1;
  		}
  	}

  	// check the min Threshold
  	if ((numberOfShort < theShortMinThreshold.intValue()) && (numberOfLong < theLongMinThreshold.intValue()))
  	{
  		frequentOvervoltage = true;
  	}
  	return frequentOvervoltage;
  }
  
  /**
  * Initialize the trim thresholds from the permanent storage
  * If not there, use the default thresholds
  */
	private void initializeThresholds()
	{
		// Each value is read independently; a missing entry or any exception, including a failed
		// cast, falls back to that value's default alone.
		try
		{
			theShortMaxThreshold = (Integer)thePermanentStorage.readData(kComponentID, kShortMaxThreshold);
		}
		catch(Exception ex)
		{
			theShortMaxThreshold = new Integer(kShortMaxThresholdDefault);
		}

		try
		{
			theShortMinThreshold = (Integer)thePermanentStorage.readData(kComponentID, kShortMinThreshold);
		}
		catch(Exception ex)
		{
			theShortMinThreshold = new Integer(kShortMinThresholdDefault);
		}
		try
		{
			theLongMaxThreshold = (Integer)thePermanentStorage.readData(kComponentID, kLongMaxThreshold);
		}
		catch(Exception ex)
		{
			theLongMaxThreshold = new Integer(kLongMaxThresholdDefault);
		}

		try
		{
			theLongMinThreshold = (Integer)thePermanentStorage.readData(kComponentID, kLongMinThreshold);
		}
		catch(Exception ex)
		{
			theLongMinThreshold = new Integer(kLongMinThresholdDefault);
		}

		try
		{
			theShortTimePeriod = (Long)thePermanentStorage.readData(kComponentID, kShortTimePeriod);
		}
		catch(Exception ex)
		{
			theShortTimePeriod = new Long(kShortPeriodDefault);
		}

		try
		{
			theLongTimePeriod = (Long)thePermanentStorage.readData(kComponentID, kLongTimePeriod);
		}
		catch(Exception ex)
		{
			theLongTimePeriod = new Long(kLongPeriodDefault);
		}
	}

  /**
  * Method to call the data source to determine if the
  * Smart Trim feature has been turned on for a particular agent.
  */
	public boolean initializeAgent(InetAddress aServer)
	{
		// Read the boolean Value from the agent
		AgentRequest request = new AgentRequest();
		request.setDestinationAddress(aServer);
		request.setRequestType(1);
		request.setObjectId(SmartTrimActivated.kOid);
		// Request ID is built from a new object's default string plus the current time in
		// milliseconds.
		String theRequestUID = new Object().toString() + System.currentTimeMillis();
		request.setRequestUID(theRequestUID);
		boolean result = false;

		try
		{
			GetResult ev = theDataSource.get(CommunicateToAgent.kOid, request);
			AgentRequest newvalue = (AgentRequest)ev.getValue();
			Boolean theBooleanValue = null;

			theBooleanValue = (Boolean)newvalue.getValue();
			if (theBooleanValue != null)
			{
				result = true;
				// When Smart Trim is reported on, the current time is recorded as one trim event,
				// and it counts toward the thresholds like any other.
				if (theBooleanValue.booleanValue())
				{
					// get the event list
					Vector eventList = (Vector)theServerList.get(aServer);
					if (eventList == null)
					{
						eventList = new Vector();
						theServerList.put(aServer,eventList);
						// A new server gets an inactive entry so that later raise and clear checks
						// find a non-null flag.
						addEvent(kComponentID, aServer, false);
						
					}
					eventList.add(new Date());
				}
			}
		}
		catch(Exception exception)
		{
		}
		return(result);
	}


  /**
  * Method for checking if any servers need to be intialized
  */
	private void checkForInitialization()
	{
		Vector initializedServers = null;
		synchronized (theInitializationList)
		{
			Enumeration listEnum = theInitializationList.keys();
			while (listEnum.hasMoreElements())
			{
				int maxretries = 0;
				InetAddress address = (InetAddress) listEnum.nextElement();	
				Integer numberofretries = (Integer) theInitializationList.get(address);
				// Trace: a server is queued with 0; each failed query adds one; after the fifth
				// failure the count is 5, and the next pass drops it without another query.
				if (numberofretries.intValue() < kMaxRetries)
				{
					if (initializeAgent(address))
					{
						// Successful and exhausted servers are collected and removed only after
						// the loop, so the key enumeration is not changed while it is walked.
						if (initializedServers == null)
						{
							initializedServers = new Vector();
						}
						initializedServers.add(address);
					}
					else
					{
						theInitializationList.put(address, new Integer(numberofretries.intValue() + 1));
					} // initialize agent
				}
				else // max retries
				{
					if (initializedServers == null)
					{
						initializedServers = new Vector();
					}
					initializedServers.add(address);
				}
			} // while keys
	
			// remove initializedServers from the initialization list
			if (initializedServers != null)
			{
				Enumeration initEnum = initializedServers.elements();
				while (initEnum.hasMoreElements())
				{
					InetAddress address = (InetAddress)initEnum.nextElement();
					theInitializationList.remove(address);
				}
			}
		} // synchronized
	}


}
