/*
 * Turns connection failures into queued requests and later handles each one according to the
 * connection state recorded for the failing connection's agent. queueRequest(AgentConnection,
 * Exception) wraps the connection and its error and hands them to the inherited queue.
 * processConnectionError calls dequeueRequest once and looks up the agent's state in the
 * connection manager's state manager. Pending setups put the request back. Established connections
 * are killed and are either dropped or scheduled for reconnection. States that already reflect a
 * lost link only log the error.
 */
package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.components.AgentCommunication.Interfaces.IACMRequest;
import com.meldevo.m11.debug.M11Debug;

public class ACMConnectionErrorsSubsystem extends BaseACMSubsystem {

    /**
     * Pairs the failed connection with the exception that reported it, so both travel through the
     * inherited request queue as a single item.
     */
    private class ErrorRequest implements IACMRequest {
        public AgentConnection theConnection;
        public Exception theError;
    }

    /**
     * Producer side: builds an ErrorRequest and passes it to the inherited queueRequest overload
     * without inspecting any state, leaving the decision on what the error means to
     * processConnectionError.
     */
    public void queueRequest(AgentConnection theConnection, Exception theError) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        ErrorRequest theRequest = new ErrorRequest();
        theRequest.theConnection = theConnection;
        theRequest.theError = theError;
        if (M11Debug.IO)
            M11Debug.log(M11Debug.kSeverityIO, theConnection, "Connection Error queued");

        queueRequest(theRequest);

        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    public void processConnectionError() {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        // The cast relies on the dequeued item being an ErrorRequest, as built by queueRequest
        // above.
        ErrorRequest theRequest = (ErrorRequest) dequeueRequest();

        if (M11Debug.IO)
            M11Debug.log(M11Debug.kSeverityIO, theRequest.theConnection, "Processing connection error");

        if (M11Debug.IO)
            M11Debug.log(M11Debug.kSeverityIO, theRequest.theError);

        ConnectionStateManager theConnectionStateManager = AgentCommunicationManager
                .ACM().getConnectionManager().getStateManager();

        ACMEventProducer theEventDispatcher = AgentCommunicationManager.ACM()
                .getEventDispatcher();

        // State is looked up by the connection's agent, not by the connection object, so the
        // branches below act on whatever the state manager records for that agent.
        ConnectionStateManager.State theCurrentState = theConnectionStateManager.
        	getState(theRequest.theConnection.getAgent());

        if ((theCurrentState == ConnectionStateManager.kNewConnectionPending)
                || (theCurrentState == ConnectionStateManager.kReconnectionPending)) {
            if (M11Debug.Development)
                M11Debug
                        .log(M11Debug.kSeverityDevelopment,
                                theRequest.theConnection,
                                "Warning: a connection error was received on a connection in the Re/NewConnectionPending state");

            // Connection setup still in progress; retry this error later
            Thread.yield();
            // The same request object goes back on the queue unchanged, so a later
            // processConnectionError call sees it again and reevaluates it against the agent's
            // state at that time.
            queueRequest(theRequest);
        } else if ((theCurrentState == ConnectionStateManager.kReadyForProfile)
                || (theCurrentState == ConnectionStateManager.kProfileApplyPending)) {

            if (M11Debug.Development)
                M11Debug.log(M11Debug.kSeverityDevelopment,
                        theRequest.theConnection, "Connection Lost.");

            if (M11Debug.IO)
                M11Debug.log(M11Debug.kSeverityIO, theRequest.theError);

            // In the profile states the link is torn down and the connection record removed, with
            // no reconnection scheduled; listeners still receive a lost-communication event keyed
            // by agent address.
            theRequest.theConnection.kill();
            theConnectionStateManager.removeConnection(theRequest.theConnection);
            
            theEventDispatcher.dispatchNetCommLost(theRequest.theConnection
                    .getAgentAddress());

        } else if (theCurrentState == ConnectionStateManager.kReady) {
            if (M11Debug.Development)
                M11Debug
                        .log(M11Debug.kSeverityDevelopment,
                                theRequest.theConnection,
                                "Connection Lost.  Scheduling reconnction attempt.");

            if (M11Debug.IO)
                M11Debug.log(M11Debug.kSeverityIO, theRequest.theError);

            // A ready connection is killed but the agent is kept: its state becomes
            // kWaitingToReconnect before the reconnection is queued, so a further error for the
            // same agent lands in the ignore branch below and causes no second kill or event.
            theRequest.theConnection.kill();
            theConnectionStateManager.setState(theRequest.theConnection
                    .getAgent(), ConnectionStateManager.kWaitingToReconnect);
            AgentCommunicationManager.ACM().queueReconnectionAttempt(
                    theRequest.theConnection.getAgent());

            theEventDispatcher.dispatchNetCommLost(theRequest.theConnection
                    .getAgentAddress());

        } else if (theCurrentState == ConnectionStateManager.kWaitingToReconnect) {
            if (M11Debug.IO)
                M11Debug.log(M11Debug.kSeverityIO, theRequest.theConnection,
                        "Reconnect already scheduled -> Connection error ignored");
        } else if (theCurrentState == ConnectionStateManager.kNoConnection) {
            if (M11Debug.IO)
                M11Debug.log(M11Debug.kSeverityIO, theRequest.theConnection,
                        "Connection to Agent already gone -> Connection error ignored");

        } else {
            // Any other state value only gets a critical log; the request is dropped, not
            // requeued.
            if(M11Debug.Critical)
                M11Debug.log(M11Debug.kSeverityCritical, 
                        theRequest.theConnection,
                        "Unhandled connection state.");
        }

        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

}
