package com.meldevo.m11.components.ConsoleCommunication;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.AutoUpdate.RetrieveGUIUpdate;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import com.meldevo.util.connection.IReadNotification;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * BaseConnectionSecurityPolicy defines methods for 
 * connections to use to allow, drop or fake 
 * messages incoming to the M11 system.
 */
public abstract class BaseConnectionSecurityPolicy 
	implements IReadNotification, IEventPostCallback {

	/**
	 * Communication Manager
	 */
	protected ConsoleCommunicationManager theManager = null;

	/**
	 * Action values
	 */
	protected static class Action {}
	/**
	 * Actions are compared by identity, so these three instances are the only valid values and
	 * subclasses must return one of them rather than a new Action.
	 */
	protected final static Action kDrop  = new Action();
	protected final static Action kFake  = new Action();
	protected final static Action kAllow = new Action();
	
	/**
	 * Direction values
	 */
	protected static class Direction {}
	/**
	 * Directions are compared by identity like Actions; only these two instances exist.
	 */
	protected final static Direction kFromConsole = new Direction();
	protected final static Direction kToConsole   = new Direction();

	/**
	 * Construct a ConnectionSecurityPolicy object. This will setup 
	 * the objects needed by the policy for connection security
	 * @param manager
	 */
	public BaseConnectionSecurityPolicy(ConsoleCommunicationManager manager) { 
		theManager = manager;
	}
	
	/**
	 * Secure and write data to the console
	 *
	 * @param     outgoingTransport
	 * @param     conn
	 */
	public boolean write(ConsoleTransport outgoingTransport, ConsoleConnection conn) {
		try {
	        if (M11Debug.Invocations){M11Debug.enter(this);}
			
			boolean success = false;
			// A null transport or connection is logged and treated as a failed write, never as an
			// exception.
			if ((outgoingTransport != null) && (conn != null)) {
				// Only kAllow lets the transport through; kFake and kDrop both leave it unwritten
				// and the method returns false.
				if ( secureOutgoingTransport(outgoingTransport) == kAllow ) {
					try {
						if (M11Debug.IO) {M11Debug.log(M11Debug.kSeverityIO, 
								outgoingTransport, "Writing to console");}
						conn.write(outgoingTransport);
						success = true;
					} catch (IOException ex) {
						if (M11Debug.IO) {M11Debug.log(M11Debug.kSeverityIO, ex);}
						// An IOException is reported to the connection instead of being thrown, so
						// callers see only the false return value.
						conn.notifyException(ex);
					}
				} else {
					if (M11Debug.IO) {M11Debug.log(M11Debug.kSeverityIO, 
							outgoingTransport, 
							"Outgoing Transport dropped due to security policy.");}
				}
			} else {
				if (M11Debug.IO) {M11Debug.log(M11Debug.kSeverityIO, 
						"Console connection of ConsleTransport is null");}
			}
			
			return success;
		} finally {
	        if (M11Debug.Invocations){M11Debug.exit(this);}
		}
	}

	/**
	 * Notification when a transport is read from a console. Each request
	 * in it is checked against the security policy and the accepted ones
	 * are handed to the communication manager as a composite request.
	 *
	 * @param     obj
	 */
	public void notifyRead(Object obj) {
        if (M11Debug.Invocations){M11Debug.enter(this);}
        
		ConsoleTransport incomingTransport = null;
		try {
			// Any object that is not a ConsoleTransport is logged and ignored, so nothing is
			// forwarded to the manager for it.
			incomingTransport = (ConsoleTransport) obj;
			if (M11Debug.IO) {M11Debug.log(M11Debug.kSeverityIO, 
					incomingTransport, "Read from console");}
		} catch (ClassCastException ex) {
			if (M11Debug.IO) {M11Debug.log(M11Debug.kSeverityIO, ex);}
			if (M11Debug.IO) {M11Debug.log(M11Debug.kSeverityIO, "Recieved an invalid object from connection");}
			return;
		}
 
		// run through each command in the ConsoleTransport for security 
		// processing
		Long uniqueId = theManager.getUniqueId();
		HashMap results = new HashMap(10);
		Vector requests = incomingTransport.getRequestList();
		Vector acceptedRequests = new Vector();
		int count = 0;
		for (AgentRequest requestObject : (Vector<AgentRequest>)requests ) {
			// Every request, whether later dropped or not, gets an id of the form uniqueId:index,
			// e.g. "42:0", "42:1", so the index follows its position in the original list.
			requestObject.setRequestUID(uniqueId.toString() + ":" + count++);
			Action action = determineAction(requestObject.getRequestType(), 
					kFromConsole, requestObject.getObjectId());
			if (action == kAllow) {
				Object result = null;
				// request types 1 and 9 are handled as gets, type 2 as a set
				if ( (requestObject.getRequestType() == 1) 
						|| (requestObject.getRequestType() == 9) ) {
					result = theManager.processGet(requestObject);
				}
				else if (requestObject.getRequestType() == 2) {
					if (requestObject.getObjectId().equals(RetrieveGUIUpdate.kOid)) {
						if (M11Debug.Development){M11Debug.log(M11Debug.kSeverityDevelopment, 
								"Handling RetrieveGUIUpdate special case");}
						// Contains network info for this console
						requestObject.setValue(incomingTransport.getSourceAddress().getHostAddress() 
								+ ":" + incomingTransport.getSourcePort());
					}
					result = theManager.processSet(requestObject);
				}
				else {
					if (M11Debug.IO) {M11Debug.log(M11Debug.kSeverityIO, 
							requestObject, "Recieved an invalid RequestType");}
				}
				acceptedRequests.add(requestObject);
				// Results are keyed by object id, so two requests on the same oid keep only the
				// later result.
				results.put(requestObject.getObjectId(), result);
			} else if (action == kFake) {
				// Only type 1 requests can be faked; a kFake action on any other type drops the
				// request.
				if (requestObject.getRequestType() == 1) {
					if (M11Debug.IO) {M11Debug.log(M11Debug.kSeverityIO, 
							requestObject, "Faking response to this agent request");}
					Object result = fakeGetData(requestObject.getObjectId(), 
							requestObject.getValue());
					acceptedRequests.add(requestObject);
					results.put(requestObject.getObjectId(), result);
				} else {
					if (M11Debug.IO) {M11Debug.log(M11Debug.kSeverityIO, 
							requestObject, "Dropping this agent request due to security policy");}
				}
			} else {
				if (M11Debug.IO) {M11Debug.log(M11Debug.kSeverityIO, 
						requestObject, "Dropping this agent request due to security policy");}
			}
		}
		// The transport is changed in place so that only allowed or faked requests remain in it.
		incomingTransport.setRequestList(acceptedRequests);
		CompositeRequest request = new CompositeRequest(incomingTransport, results);
		// A constructor never returns null, so this check always passes and the else branch does
		// not run.
		if (request != null) {
			theManager.addToRequestMonitor(request);
		} else {
			if (M11Debug.IO) {M11Debug.log(M11Debug.kSeverityIO, 
					"Unable to create CompositeRequest");}
		}
			
        if (M11Debug.Invocations){M11Debug.exit(this);}
	}

	/**
	 * Method for IEventPostCallback interface. The event is checked
	 * against the security policy before it is posted.
	 * @param event
	 */
	public void postEvent(Event event) { 
        if (M11Debug.Invocations){M11Debug.enter(this);}
		// Events are always checked as coming from the console, whatever their actual source.
		if ( determineAction(event, kFromConsole) == kAllow ) {
			theManager.postEvent(event);
		} else {
			if (M11Debug.IO) {M11Debug.log(M11Debug.kSeverityIO, 
					event, "Event dropped due to security policy.");}
		}
        if (M11Debug.Invocations){M11Debug.exit(this);}
	}

	/**
	 * Write a fake response back to the console the transport
	 * belongs to.
	 *
	 * @param     incomingTransport
	 */
	protected void writeFakeResponse(ConsoleTransport incomingTransport) {
		ConsoleConnection conn = theManager.findConnection(incomingTransport);
		if ( conn != null ) {
			if (M11Debug.IO) {M11Debug.log(M11Debug.kSeverityIO, 
					incomingTransport, "Writing fake response");}
			// The incoming transport itself is written back, so it is still subject to
			// secureOutgoingTransport and may be dropped.
			write(incomingTransport, conn);
		} else {
			if (M11Debug.IO) {M11Debug.log(M11Debug.kSeverityIO, 
					incomingTransport, "Connection to specified console does not exist");}
		}
	}

    /**
     * Analyze the outgoing transport for security reasons 
     * and determine whether it may be written.
     *
     * @param     outgoingTransport
     * @return    Action
     */
	protected abstract Action secureOutgoingTransport(ConsoleTransport outgoingTransport);

    /** 
	 * Determines action to take based on the properties of the event
	 * without the components having to understand every source that
	 * could be sending the events.
	 *
	 * @param     event
	 * @param     direction
	 * @return    Action
	 */
	protected abstract Action determineAction(Event event, Direction direction);  

    /**
     * Check to see if the user has the ability to perform this PUT or GET request.
     *
     * @param     requestType
     * @param     direction
     * @param     oid
     * @return    Action
     */
	protected abstract Action determineAction(int requestType, Direction direction, ObjectId oid);

    /**
     * Fake a get response
     *
     * @param     oid
     * @param     value
     */
	protected abstract GetResult fakeGetData(ObjectId oid, Object value);

    /**
     * Fake a set response
     *
     * @param     oid
     * @param     value
     */
	protected abstract SetResult  fakeSetData(ObjectId oid, Object value);
}
