/*
 * Settles the outcome of each connection attempt. Results enter through either queueRequest
 * overload, which wraps the agent, the ConnectionResult and an optional message in a request on
 * the inherited queue. completeConnection takes one request back and acts on the agent's state at
 * that moment. For a new connection, success moves the agent to kReadyForProfile and queues the
 * profile apply, while each listed failure removes the connection, dispatches a matching event and
 * reports a failed add. For a reconnection, success goes straight to kReady and retryable failures
 * schedule another attempt, while results in any other state are only logged.
 */
package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.components.AgentCommunication.Interfaces.IACMRequest;
import com.meldevo.m11.debug.M11Debug;

/**********************************************************************************************
 ** This class manages the completion of connections to agents. When a connection to an agent
 ** has been attempted and a result is returned by the AgentConnectionManager, this class
 ** will take the agent into the protocol according to the state the agent then has.
 **
 **********************************************************************************************/

public class ACMCompleteConnectionsSubsystem extends BaseACMSubsystem
{

    /******************************************************************************************
     ** Default constructor, no externally visible work or any consequence
     ******************************************************************************************/

    public ACMCompleteConnectionsSubsystem ()
    {
        super();
    }

    /******************************************************************************************
     ** Queues the result of a completed connection attempt.
     ******************************************************************************************/

    public void queueRequest (String theAgent, AgentConnectionManager.ConnectionResult theResult)
    {
        if(M11Debug.Invocations)
            M11Debug.enter(this);

        // This form leaves theExtendedMessage null; only the kAlreadyManaged branch of
        // completeConnection reads it, for its log line and event.
        CompleteConnectionRequest tempRequest = new CompleteConnectionRequest();
        tempRequest.theAgent = theAgent;
        tempRequest.theResult = theResult;

        // completeConnection casts every dequeued request to CompleteConnectionRequest, so both
        // overloads must queue only this type.
        queueRequest(tempRequest);

        if(M11Debug.Invocations)
            M11Debug.exit(this);
    }


    /******************************************************************************************
     ** Queues the result of a completed connection attempt, with an extended info message
     ** concerning the connection.
     ******************************************************************************************/

    public void queueRequest (String theAgent, AgentConnectionManager.ConnectionResult theResult, String theExtendedMessage)
    {
        if(M11Debug.Invocations)
            M11Debug.enter(this);

        // Use this form for kAlreadyManaged results, whose message is logged and passed on to
        // dispatchAlreadyManaged.
        CompleteConnectionRequest tempRequest = new CompleteConnectionRequest();
        tempRequest.theAgent = theAgent;
        tempRequest.theResult = theResult;
        tempRequest.theExtendedMessage = theExtendedMessage;

        queueRequest(tempRequest);

        if(M11Debug.Invocations)
            M11Debug.exit(this);
    }


    /******************************************************************************************
     ** This method does the actual work of taking an agent connection into the protocol
     ** when a request to complete the connection is received
     ******************************************************************************************/

    public void completeConnection ()
    {
        if(M11Debug.Invocations)
            M11Debug.enter(this);

        // Results are compared by reference against the AgentConnectionManager constants, and the
        // branch taken depends on the state read once below, before any change.
        CompleteConnectionRequest tempRequest = (CompleteConnectionRequest) dequeueRequest();

        ConnectionStateManager tempStateManager = AgentCommunicationManager.ACM().
                getConnectionManager().getStateManager();

        ConnectionStateManager.State tempState = tempStateManager.getState(tempRequest.theAgent);

        ACMEventProducer tempEventDispatcher = AgentCommunicationManager.ACM().getEventDispatcher();

        // A result counts as a new-connection outcome only in kNewConnectionPending;
        // ACMAddAgentsSubsystem sets that state before queueing its own node-limit refusal, so
        // that refusal also lands in this branch.
        if (tempState == ConnectionStateManager.kNewConnectionPending)
        {
            if (tempRequest.theResult == AgentConnectionManager.kSuccessful)
            {
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment, tempRequest.theAgent,
                            "Established connection");
                // The state is set before the apply request is queued because
                // ACMApplyProfilesSubsystem.applyProfile acts only on agents in kReadyForProfile.
                tempStateManager.setState(tempRequest.theAgent,
                        ConnectionStateManager.kReadyForProfile);

                // The apply request is queued before the established event is dispatched, so the
                // profile step is already waiting when listeners hear of the connection.
                AgentConnection tempConnection = tempStateManager.getConnection(tempRequest.theAgent);

                AgentCommunicationManager.ACM().queueApplyProfileRequest(tempRequest.theAgent);
                tempEventDispatcher.dispatchNetCommEstablished(tempConnection.getAgentAddress());
            }
            else if (tempRequest.theResult == AgentConnectionManager.kConnectionRefused)
            {
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment, tempRequest.theAgent,
                            "Connection attempt refused");

                // Each failure branch fetches the connection before removeConnection so its
                // address is still available for the event afterwards, and every one ends with
                // notifyFailedAdd.
                AgentConnection tempConnection = tempStateManager.getConnection(tempRequest.theAgent);

                tempStateManager.removeConnection(tempRequest.theAgent);

                // Refused connections, connection errors and kConnectionPending all report the
                // same could-not-connect event.
                tempEventDispatcher.dispatchCouldNotConnect(tempConnection.getAgentAddress());
                AgentCommunicationManager.ACM().notifyFailedAdd(tempRequest.theAgent);
            }
            else if (tempRequest.theResult == AgentConnectionManager.kBadSecurity)
            {
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment, tempRequest.theAgent,
                            "Security info does not match (Remote agent closed connection)");

                AgentConnection tempConnection = tempStateManager.getConnection(tempRequest.theAgent);

                tempStateManager.removeConnection(tempRequest.theAgent);

                tempEventDispatcher.dispatchBadSecurity(tempConnection.getAgentAddress());
                AgentCommunicationManager.ACM().notifyFailedAdd(tempRequest.theAgent);
            }
            else if (tempRequest.theResult == AgentConnectionManager.kAlreadyManaged)
            {
                // The extended message is used in both the log line and the event; if the
                // two-argument queueRequest was used it is null.
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment, tempRequest.theAgent,
                            "Agent is already managed by " + tempRequest.theExtendedMessage);

                AgentConnection tempConnection = tempStateManager.getConnection(tempRequest.theAgent);

                tempStateManager.removeConnection(tempRequest.theAgent);

                tempEventDispatcher.dispatchAlreadyManaged(tempConnection.getAgentAddress(),tempRequest.theExtendedMessage);
                AgentCommunicationManager.ACM().notifyFailedAdd(tempRequest.theAgent);
            }
            else if (tempRequest.theResult == AgentConnectionManager.kConnectionError)
            {
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment, tempRequest.theAgent,
                            "Connection error.");

                AgentConnection tempConnection = tempStateManager.getConnection(tempRequest.theAgent);

                tempStateManager.removeConnection(tempRequest.theAgent);

                tempEventDispatcher.dispatchCouldNotConnect(tempConnection.getAgentAddress());
                AgentCommunicationManager.ACM().notifyFailedAdd(tempRequest.theAgent);
            }
            else if (tempRequest.theResult == AgentConnectionManager.kAlreadyConnected)
            {
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment, tempRequest.theAgent,
                            "Already connected.");

                AgentConnection tempConnection = tempStateManager.getConnection(tempRequest.theAgent);

                tempStateManager.removeConnection(tempRequest.theAgent);

                // kAlreadyConnected and kReconnectionPending both report the agent as already on
                // the list.
                tempEventDispatcher.dispatchAlreadyOnList(tempConnection.getAgentAddress());
                AgentCommunicationManager.ACM().notifyFailedAdd(tempRequest.theAgent);
            }
            else if (tempRequest.theResult == AgentConnectionManager.kExceedsNodeLimit)
            {
                // This branch also handles the node-limit refusal that
                // ACMAddAgentsSubsystem.addAgent queues after marking the agent
                // kNewConnectionPending.
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment, tempRequest.theAgent,
                            "Adding this agent would exceed node limit.");

                AgentConnection tempConnection = tempStateManager.getConnection(tempRequest.theAgent);

                tempStateManager.removeConnection(tempRequest.theAgent);

                tempEventDispatcher.dispatchReachedNodeLimit(tempConnection.getAgentAddress());
                AgentCommunicationManager.ACM().notifyFailedAdd(tempRequest.theAgent);
            }
            else if (tempRequest.theResult == AgentConnectionManager.kUnknownHost)
            {
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment, tempRequest.theAgent,
                        "Unknown host name.");

                AgentConnection tempConnection = tempStateManager.getConnection(tempRequest.theAgent);

                tempStateManager.removeConnection(tempRequest.theAgent);

                tempEventDispatcher.dispatchUnknownHost(tempConnection.getAgentAddress());
                AgentCommunicationManager.ACM().notifyFailedAdd(tempRequest.theAgent);
            }
            else if (tempRequest.theResult == AgentConnectionManager.kConnectionPending)
            {
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment, tempRequest.theAgent,
                            "Already attempting a connection to this agent.");

                AgentConnection tempConnection = tempStateManager.getConnection(tempRequest.theAgent);

                tempStateManager.removeConnection(tempRequest.theAgent);

                tempEventDispatcher.dispatchCouldNotConnect(tempConnection.getAgentAddress());
                AgentCommunicationManager.ACM().notifyFailedAdd(tempRequest.theAgent);
            }
            else if (tempRequest.theResult == AgentConnectionManager.kReconnectionPending)
            {
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment, tempRequest.theAgent,
                            "Already attempting a reconnection to this agent.");

                AgentConnection tempConnection = tempStateManager.getConnection(tempRequest.theAgent);

                tempStateManager.removeConnection(tempRequest.theAgent);

                tempEventDispatcher.dispatchAlreadyOnList(tempConnection.getAgentAddress());
                AgentCommunicationManager.ACM().notifyFailedAdd(tempRequest.theAgent);
            }
            else
            {
                // An unrecognised result leaves the agent in kNewConnectionPending with its
                // connection in place; nothing is removed or dispatched.
                if (M11Debug.Critical)
                    M11Debug.log(M11Debug.kSeverityCritical, tempRequest.theAgent,
                            "Unhandled Connect result.");
            }
        }
        else if (tempState == ConnectionStateManager.kReconnectionPending)
        {
            // A reconnection skips the profile apply step: success sets kReady directly and only
            // the net-comm-established event is sent, with no added-agent notification.
            if (tempRequest.theResult == AgentConnectionManager.kSuccessful)
            {
                tempStateManager.setState(tempRequest.theAgent, ConnectionStateManager.kReady);
                AgentConnection tempConnection = tempStateManager.getConnection(tempRequest.theAgent);

                    AgentCommunicationManager.ACM().getEventDispatcher().
                        dispatchNetCommEstablished(tempConnection.getAgentAddress());
            }
            else if ((tempRequest.theResult == AgentConnectionManager.kConnectionRefused) ||
                        (tempRequest.theResult == AgentConnectionManager.kBadSecurity) ||
                        (tempRequest.theResult == AgentConnectionManager.kAlreadyManaged) ||
                        (tempRequest.theResult == AgentConnectionManager.kConnectionError))
            {
                // These four results are treated as retryable: the agent waits in
                // kWaitingToReconnect and another attempt is queued, so the connection is kept.
                tempStateManager.setState(tempRequest.theAgent, ConnectionStateManager.kWaitingToReconnect);
                AgentCommunicationManager.ACM().queueReconnectionAttempt(tempRequest.theAgent);
            }
            else if ((tempRequest.theResult == AgentConnectionManager.kAlreadyConnected) ||
                    (tempRequest.theResult == AgentConnectionManager.kConnectionPending) ||
                    (tempRequest.theResult == AgentConnectionManager.kReconnectionPending))
            {
                // These results are logged only; the agent stays in kReconnectionPending.
                if (M11Debug.Critical)
                    M11Debug.log(M11Debug.kSeverityCritical, tempRequest.theAgent,
                            "Got an AlreadyConnected, ConnectionPending, or ReconnectionPending" +
                                    " result when attempting a reconnect");
            }
            else if ((tempRequest.theResult == AgentConnectionManager.kExceedsNodeLimit) ||
                    (tempRequest.theResult == AgentConnectionManager.kUnknownHost))
            {
                // Node-limit and unknown-host results end the reconnection by removing the
                // connection, with no event and no failed-add notice.
                tempStateManager.removeConnection(tempRequest.theAgent);
            }
            else
            {
                if (M11Debug.Critical)
                    M11Debug.log(M11Debug.kSeverityCritical, tempRequest.theAgent,
                            "Unhandled Connect result.");
            }
        }
        else
        {
            // Results for agents in any other state, such as kReady or kNoConnection, are logged
            // and discarded; the state is not touched.
            if (M11Debug.Critical)
                M11Debug.log(M11Debug.kSeverityIO, "Got a completed connection from " +
                        tempRequest.theAgent + " in a state where no connection attempt was pending");
        }

        if(M11Debug.Invocations)
            M11Debug.exit(this);
    }



    /**
     * One queued connection outcome; theExtendedMessage is null unless the three-argument
     * queueRequest was used.
     */
    private class CompleteConnectionRequest implements IACMRequest
    {
        public String theAgent;
        public AgentConnectionManager.ConnectionResult theResult;
        public String theExtendedMessage;
    }

}
