/*
 * Takes transports received from agents and handles them later, one per call. queueRequest wraps a
 * transport in a TransportRequest and puts it on the queue inherited from BaseACMSubsystem, and
 * each processTransport call takes one back off. Processing looks up the connection for the
 * transport's destination host and, if its state allows, walks the transport's requests in order.
 * Get, allowed-values and set responses are matched by UID to pending requests held by that
 * connection, and their results are filled in. Asynchronous events become Event objects that go to
 * the ACM event producer, which delivers them to the bus on its own dispatch thread.
 */
package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.AgentCommunication.Interfaces.IACMRequest;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.Servers.ServerAddress;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import com.meldevo.m11.ds.services.protocol.AgentTransport;
import com.meldevo.m11.ds.services.protocol.EventContainer;

import java.util.Vector;

public class ACMIncomingTransportsSubsystem extends BaseACMSubsystem {
    /**
     * This overload only wraps the transport. processTransport casts every dequeued request to
     * TransportRequest, so anything else put on this subsystem's queue would fail that cast.
     */
    public void queueRequest (AgentTransport anAgentTransport) {
        if (M11Debug.Invocations) M11Debug.enter(this);
        
        TransportRequest aLoadRequest = new TransportRequest();
        
        aLoadRequest.theTransport   = anAgentTransport;
        
        queueRequest(aLoadRequest);
        
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    public void processTransport () {
        if (M11Debug.Invocations) M11Debug.enter(this);
        
        // Each call handles exactly one queued transport.
        TransportRequest aTransportRequest  = (TransportRequest) dequeueRequest();
        
        AgentCommunicationManager.ACM().getConnectionManager();
        // Connection state is looked up by the host address string, the same key used for
        // getConnection below.
        ConnectionStateManager stateManager = AgentCommunicationManager.ACM().getConnectionManager().getStateManager();
        com.meldevo.m11.components.AgentCommunication.ACMEventProducer anEventProducer = AgentCommunicationManager.ACM().getEventDispatcher();
        
        // The destination address of the transport is the agent key. It is read again for each
        // state check and for the event's address binding.
        String anAgentHostAddress = aTransportRequest.theTransport.getDestinationAddress().getHostAddress();
        // Only connections in the profile-apply-pending or ready state take incoming requests.
        // Otherwise the whole transport is dropped.
        if ((stateManager.getState(anAgentHostAddress) == ConnectionStateManager.kProfileApplyPending) ||
        	(stateManager.getState(anAgentHostAddress) == ConnectionStateManager.kReady)) {
        	// The pending requests looked up below belong to this connection, so a UID only
        	// matches requests sent on it.
        	AgentConnection aConnection = stateManager.getConnection(anAgentHostAddress);
        
            // Request types handled here are 1 get response, 9 allowed-values response, 2 set
            // response and 8 asynchronous event. Other types are logged and skipped.
            for (AgentRequest anAgentRequest: (Vector<AgentRequest>) aTransportRequest.theTransport.getRequestList()) {
                // Get response
                if (anAgentRequest.getRequestType() == 1) {
                    String anAgentRequestUID = anAgentRequest.getRequestUID();
                    if (anAgentRequestUID != null) {
                        // The pending entry is removed before its kind is checked. A response
                        // whose kind does not match still uses up the entry.
                        PendingRequest aPendingRequest = aConnection.removePendingRequest(anAgentRequestUID); 
                        // Only a pending get (isSet false) takes the value. The whole AgentRequest
                        // is stored, not just its value, so the waiting side can read the UID,
                        // value and exception itself.
                        if ((aPendingRequest != null) && (aPendingRequest.isSet() == false)) {
                            aPendingRequest.getResult().setValue(anAgentRequest);
                        }
                        else {
                            if (M11Debug.Critical) M11Debug.log(M11Debug.kSeverityCritical,anAgentRequest,"No pending get with the specified UID");
                        }
                    }
                    else {
                        if (M11Debug.Critical) M11Debug.log(M11Debug.kSeverityCritical,anAgentRequest,"Incoming GetResponse has no UID");
                    }
                }
                
                // Allowed values response
                else if (anAgentRequest.getRequestType() == 9) {
                    String anAgentRequestUID = anAgentRequest.getRequestUID();
                    if (anAgentRequestUID != null) {
                        // Allowed-values responses use the same rule as gets, isSet false, so they
                        // match pending entries created as non-set requests.
                        PendingRequest aPendingRequest = aConnection.removePendingRequest(anAgentRequestUID); 
                        if ((aPendingRequest != null) && (aPendingRequest.isSet() == false)) {
                            aPendingRequest.getResult().setValue(anAgentRequest);
                        }
                        else {
                            if (M11Debug.Critical) M11Debug.log(M11Debug.kSeverityCritical,anAgentRequest,"No pending get-allowed with the specified UID");
                        }
                    }
                    else {
                        if (M11Debug.Critical) M11Debug.log(M11Debug.kSeverityCritical,anAgentRequest,"Incoming AllowedValuesResponse has no UID");
                    }
                }            

                // Set response
                else if (anAgentRequest.getRequestType() == 2) {
                    String anAgentRequestUID = anAgentRequest.getRequestUID();
                    if (anAgentRequestUID != null) {
                        PendingRequest aPendingRequest = aConnection.removePendingRequest(anAgentRequestUID); 
                        // A set only succeeds when the agent returned no exception. The response
                        // is passed on in both cases.
                        if ((aPendingRequest != null) && (aPendingRequest.isSet() == true)) {
                            if (anAgentRequest.getException() == null) {
                                // setResult is the set-side holder. It gets a success flag and the
                                // full response, so the caller can see the agent's exception on
                                // failure.
                                aPendingRequest.setResult().setSuccessful(true, anAgentRequest);
                            }
                            else {
                                aPendingRequest.setResult().setSuccessful(false, anAgentRequest);
                            }
                        }
                        else {
                            if (M11Debug.Critical) M11Debug.log(M11Debug.kSeverityCritical,anAgentRequest,"No pending set with the specified UID");
                        }
                    }
                    else {
                        if (M11Debug.Critical) M11Debug.log(M11Debug.kSeverityCritical,anAgentRequest,"Incoming SetResponse has no UID");
                    }
                }
                
                // Asynchronous event
                else if (anAgentRequest.getRequestType() == 8) {
                    ObjectId anObjectId = anAgentRequest.getObjectId();
                    
                    // These are the defaults when the value is not a usable EventContainer. For
                    // example, a String value fails the cast, the exception is caught and logged,
                    // and the event goes out as active with no formatted text. A null value passes
                    // the cast but fails on getActiveFlag, with the same result.
                    boolean anEventActiveFlag = true;
                    String anEventFormattedText = null;
                    Object anEventValue = anAgentRequest.getValue();
                    try {
                        EventContainer anEventContainer = (EventContainer) anEventValue;
                        anEventActiveFlag = anEventContainer.getActiveFlag();
                        anEventFormattedText = anEventContainer.getFormattedText();
                    } catch (Exception theException) { 
                        if (M11Debug.Critical) M11Debug.log(theException);
                    }
                        
                    Event anEvent;
                    // When formatted text is present, it is wrapped in a StringFormatter and given
                    // to the event. Otherwise the two-argument constructor is used.
                    if (anEventFormattedText != null) {
                        anEvent = new Event(anObjectId,anEventActiveFlag,new StringFormatter(anEventFormattedText));
                    } 
                    else {
                        anEvent = new Event(anObjectId,anEventActiveFlag);
                    }

		    // The active flag is also bound as a Boolean under the event's own object id, so
		    // consumers can read it from the bindings.
		    anEvent.addVariableBinding(new VariableBinding(anObjectId,new Boolean(anEventActiveFlag)));
		    // The destination address of the transport names the agent the event came from.
		    anEvent.addVariableBinding(new VariableBinding(ServerAddress.kOid,aTransportRequest.theTransport.getDestinationAddress()));
             
                    // Dispatch the Event 
                    anEventProducer.dispatchEvent(anEvent);
                }

                else {
                    if (M11Debug.Critical) M11Debug.log(M11Debug.kSeverityCritical,anAgentRequest,"Incoming AgentRequest type is not supported");
                }
            }
        }
        
      else {
        // The whole transport is dropped, responses included. Any pending requests it would have
        // answered are not filled here.
        if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,aTransportRequest.theTransport,"Incoming transport discarded because the connection state does not allow incoming transports");
      }
      
        
        if (M11Debug.Invocations) M11Debug.exit(this);
    }
    
    /**
     * This holder exists only so a transport can sit in the base queue, which takes IACMRequest
     * objects. It carries no other state.
     */
    private class TransportRequest implements IACMRequest {
        public AgentTransport theTransport;
    }
}
