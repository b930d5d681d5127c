package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.ds.events.internalevents.powersource.OperationalEvents;
import com.meldevo.m11.ds.powersource.OIdEventMapping;
import com.meldevo.pcns.ServiceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for any event aggregator rule manager that does the event aggregation.  The state update rules and firing 
 * logic rules are run upon a FlexRulesCompleteOnPacket event, the remainder of the rules are run upon all other events.
 * Derived classes must implement the initRules() method that will initialize the rule object lists for a specific
 * usage context.
 *
 */
public abstract class EventAggregatorRuleManager
{
	private static final Logger logger = LogManager.getLogger(EventAggregatorRuleManager.class);

	private M11SideEventBus theM11Side = null;	// Event Bus to the M11 Side. 
	/**
	 * Event Bus to M11 Data Source. How will I respond to queries and commands on the M11 side?
	 * I use this to get data or send data to the M11 DS and thus may trigger the sending of events to the M11 side.
	 */
	private DataBusAggregator theDataBus = null;
	public AggregatorState theAggregatorState = null; 
	protected List<IEventRule> theInputEventRules = null;       // List of event rules to run
	protected List<IRule> theStateUpdateRules = null;           // List of state update rules to run
	protected List<IRule> theFiringLogicRules = null;           // List of firing logic rules to run
	protected ServiceManager services;
	
	public AggregatorState getTheAggregatorState() {
	    return theAggregatorState;
	}

	/**
	 * Initialize the rule lists for a specific context.
	 */

	protected abstract void initRules();

	/**
	 * Perform event aggregation.
	 */
	public void aggregateEvent(Event e, int psid) {

		// Events with a null id are ignored. FlexRulesCompleteOnPacket drives only the state
		// update and firing rules, and never the input rules.
		ObjectId eid = e.getObjectId();
		// Run state update rules
		if (OperationalEvents.FlexRulesCompleteOnPacket.getObjectId().equals(eid) ) {

		    // Run State Update Rules and Firing Logic Rules under the state lock
		    synchronized (theAggregatorState) {
		    	for (IRule s : theStateUpdateRules)
		    		s.calculate();
	
		    // Run Firing Logic Rules
		    	// The firing rules run in list order while holding the state lock. A rule can
		    	// therefore see state changes made by rules earlier in the list on the same
		    	// packet.
		    	for( IRule f: theFiringLogicRules) {
		    		logger.trace("calculate:" + f.getClass().getName());
		    	  	f.calculate();	    			    		
				}    	
		    }

		} else if (eid != null) {

		    // Run Event rules //		
		    for (IEventRule s : theInputEventRules){			
		    
		    	Iterator<ObjectId> ii = s.getConsumedEvents();	
			    while (ii.hasNext()) {
			    	ObjectId ei = ii.next();

					// A consumed id matches when it equals the event id or is a prefix of it, so
					// one entry can cover a whole family of events. If a rule lists several ids
					// that all match, update() runs once for each of them.
					if (!ei.equals(eid) && !ei.isPrefixOf(eid)) continue;
			    	logger.debug("Running rule for event " + eid.toString() + " from PS " + psid); 
					s.update(e, psid);
		    	}
		    }
		}
	}

	/**
	 * Send an event out onto the EventBus.
	 */

	public void dispatchEvent(Event e) {

		// The state is recorded before the event is sent, so a reader of the state sees it as
		// active before the M11 side gets the event. theM11Side must be set before the first
		// dispatch.
		theAggregatorState.setEventActive(e.getObjectId(), e.isActive());

		theM11Side.sendEventToM11(e);
	}

	/**
	 * The rule lists and the shared state are created before initRules() is called, because the
	 * subclass fills these lists during construction. Any field a subclass sets in its own
	 * constructor is not yet assigned when initRules() runs.
	 */
	public EventAggregatorRuleManager(@NonNull ServiceManager sm) {
	    this.services = sm;
		theInputEventRules = new ArrayList<IEventRule>();
		theStateUpdateRules = new ArrayList<IRule>();
		theFiringLogicRules = new ArrayList<IRule>();
		theAggregatorState = new AggregatorState();

		OIdEventMapping oem = new OIdEventMapping();
		oem.initMap();
		
		// initRules() is called from the base constructor. Only fields set here, such as services,
		// are visible to it.
		initRules();
		
	    // Every rule gets the same manager and the same AggregatorState, so input rules write into
	    // the state that the state update and firing rules read. A rule added to a list after
	    // construction is never wired up this way.
	    for( IEventRule e : theInputEventRules) {
	    	e.setEventAggregatorRuleManager(this);
	    	e.setAggregatorState(theAggregatorState);
	    }

	    for( IRule e : theStateUpdateRules) {
	    	e.setEventAggregatorRuleManager(this);
	    	e.setAggregatorState(theAggregatorState);
	    }

	    for( IRule e : theFiringLogicRules) {
	    	e.setEventAggregatorRuleManager(this);
	    	e.setAggregatorState(theAggregatorState);
	    }	    
	}

	public void setM11Side(M11SideEventBus M11Side) {
	    theM11Side = M11Side;
	}
	
	public void setDataBusAggregator(DataBusAggregator DataBusAggregator) {
	    theDataBus = DataBusAggregator;
	}

	/**
	 * dsid is an index into the responses gathered for oid. Any failure in the lookup, including
	 * an index out of range, is reported as InvalidObjectIdException.
	 */
	public Object dataBusGet(int dsid, ObjectId oid) throws InvalidObjectIdException {
		Vector v=theDataBus.gatherPSResponses(oid);
		try
		{
			return v.elementAt(dsid);
		}
		catch(Exception e)
		{
			throw new InvalidObjectIdException();
		}
	}
    
    public SetResult dataBusSet(ObjectId oid, Object data)
			    	throws InvalidValueException, InvalidObjectIdException, CommunicationException {
		return theDataBus.setPSData(oid, data);
    }
    
    public IDataSource getM11DataSource() {
    	return theDataBus.getM11DataSource();
    }
}
