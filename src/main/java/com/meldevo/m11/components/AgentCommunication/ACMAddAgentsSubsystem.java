/*
 * Turns add-agent requests into connection attempts in two steps. queueRequest wraps an agent name
 * in a private request object on the inherited queue, and each later addAgent call takes one
 * request back and decides what happens to it. An agent with no connection is refused once the
 * managed count has reached the node limit. An agent that already has a state is reported by that
 * state. Any other agent is handed to the connection manager to start a connection. Refusals and
 * duplicates go back to the manager as queued completed-connect results.
 */
package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.components.AgentCommunication.Interfaces.IACMRequest;
import com.meldevo.m11.debug.M11Debug;

/*******************************************************************************************
 ** This class handles requests to add agents.
 **
 *******************************************************************************************/
public class ACMAddAgentsSubsystem extends BaseACMSubsystem
{

    /*****************************************************************************************
     ** Default constructor, no externally visible work
     *****************************************************************************************/

    public ACMAddAgentsSubsystem ()
    {
        super();
    }


    /******************************************************************************************
     ** Queue a request to add an agent
     ******************************************************************************************/

    public void queueRequest (String theAgent)
    {
        if(M11Debug.Invocations)
            M11Debug.enter(this);

        // Wrapping the name lets the shared base queue carry it; addAgent casts back to this type,
        // so only AddAgentRequest objects may be queued here.
        AddAgentRequest tempRequest = new AddAgentRequest();
        tempRequest.theAgent = theAgent;

        queueRequest(tempRequest);

        if(M11Debug.Invocations)
            M11Debug.exit(this);
    }


    /******************************************************************************************
     ** Initiate a connection to an agent
     ******************************************************************************************/

    public void addAgent ()
    {
        if(M11Debug.Invocations)
            M11Debug.enter(this);

        // theAgent is read with no null check, so call this once for each request queued by
        // queueRequest.
        AddAgentRequest tempRequest = (AddAgentRequest) dequeueRequest();

        ConnectionStateManager tempStateManager = AgentCommunicationManager.ACM().
                getConnectionManager().getStateManager();

        AgentConnectionManager tempConnectionManager = AgentCommunicationManager.ACM().
                getConnectionManager();

        // The limit check applies only to agents with no connection; an agent that is already
        // connected or pending is reported by its current state instead.
        if (tempStateManager.getAgentCount() >= tempConnectionManager.getNodeLimit()
                && tempStateManager.getState(tempRequest.theAgent)
                == ConnectionStateManager.kNoConnection)
        {
            // The state is set to pending before the result is queued because completeConnection
            // acts on results only while the agent is in kNewConnectionPending; there the
            // kExceedsNodeLimit result removes the connection and reports the node limit. Example:
            // with a limit of 10 and 10 agents counted, an eleventh new name ends up here.
            tempStateManager.setState(tempRequest.theAgent,
                            ConnectionStateManager.kNewConnectionPending);

            AgentCommunicationManager.ACM().queueCompletedConnect(tempRequest.theAgent,
                    AgentConnectionManager.kExceedsNodeLimit);
        }
        else if (tempStateManager.getState(tempRequest.theAgent)
                != ConnectionStateManager.kNoConnection)
        {
            // Any state other than kNoConnection lands here: a pending new connection is reported
            // as kConnectionPending, and every other state as kAlreadyConnected.
            if (tempStateManager.getState(tempRequest.theAgent)
                    == ConnectionStateManager.kNewConnectionPending)
            {
                AgentCommunicationManager.ACM().queueCompletedConnect(tempRequest.theAgent,
                        AgentConnectionManager.kConnectionPending);
            }
            else
            {
                AgentCommunicationManager.ACM().queueCompletedConnect(tempRequest.theAgent,
                        AgentConnectionManager.kAlreadyConnected);
            }
        }
        else
        {
            tempConnectionManager.initiateConnection(tempRequest.theAgent);
        }

        if(M11Debug.Invocations)
            M11Debug.exit(this);
    }


    private class AddAgentRequest implements IACMRequest
    {
        public String theAgent;
    }

}
