/*
 * Starts the profile apply step for agents whose connection has just been established.
 * queueRequest wraps an agent name on the inherited queue, and applyProfile takes one back. When
 * the agent is in kReadyForProfile, applyProfile moves it to kProfileApplyPending and issues a set
 * of ApplyProfileQuietly.kOid to that agent through the manager. A started set is registered with
 * the manager as a pending apply, while a failed start reports the failure and drops the
 * connection. An agent in any other state is only logged.
 */
package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.AgentCommunication.Interfaces.IACMRequest;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Control.ApplyProfileQuietly;

/****************************************************************************************************
 ** This subsystem handles the queueing and dequeueing of ApplyProfile commands to be executed on a
 ** newly accepted agent connection
 **
 ****************************************************************************************************/

public class ACMApplyProfilesSubsystem extends BaseACMSubsystem
{


    /****************************************************************************************************
     ** Default constructor--no work or any consequence
     ****************************************************************************************************/

    public ACMApplyProfilesSubsystem ()
    {
        super();
    }


    /****************************************************************************************************
     ** Queues a request to apply a profile to the given agent
     ****************************************************************************************************/

    public void queueRequest (String theAgent)
    {
        if(M11Debug.Invocations)
            M11Debug.enter(this);

        ApplyProfileRequest tempRequest = new ApplyProfileRequest();
        tempRequest.theAgent = theAgent;

        queueRequest(tempRequest);

        if(M11Debug.Invocations)
            M11Debug.exit(this);
    }


    /****************************************************************************************************
     ** Dequeues a request to apply a profile to an agent and initiates it (sets agent to the
     ** ProfileApplyPending state and adds the request to the ACM's pending profile apply list)
     ****************************************************************************************************/

    public void applyProfile ()
    {
        ApplyProfileRequest tempRequest = (ApplyProfileRequest) dequeueRequest();

        if(M11Debug.Invocations)
            M11Debug.enter(this);

        ConnectionStateManager tempStateManager = AgentCommunicationManager.ACM().
                getConnectionManager().getStateManager();

        ConnectionStateManager.State tempState = tempStateManager.getState(tempRequest.theAgent);

        // kReadyForProfile is set by ACMCompleteConnectionsSubsystem when a new connection
        // succeeds; requests for agents in any other state are logged and dropped without retry.
        if (tempState == ConnectionStateManager.kReadyForProfile)
        {
            // The state moves to pending before doSet, so a second queued request for the same
            // agent fails the state check above instead of starting another apply.
            tempStateManager.setState(tempRequest.theAgent,
                    ConnectionStateManager.kProfileApplyPending);

            SetResult tempResult = AgentCommunicationManager.ACM().
                    doSet(ApplyProfileQuietly.kOid,tempRequest.theAgent);

            // A null SetResult means the set could not be started: the connection is fetched first
            // so its address is still known for the failure event, then it is killed and removed
            // from the state manager.
            if (tempResult == null)
            {
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment, tempRequest.theAgent,
                            "Unable to initiate profile apply");

                AgentConnection tempConnection = tempStateManager.getConnection(tempRequest.theAgent);
                AgentCommunicationManager.ACM().getEventDispatcher().dispatchProfileApplyFailed(
                        tempConnection.getAgentAddress());

                tempConnection.kill();
                tempStateManager.removeConnection(tempRequest.theAgent);
            }
            else
            {
                if (M11Debug.IO)
                    M11Debug.log(M11Debug.kSeverityIO,tempRequest.theAgent, "Profile Apply initiated");

                // This agent and SetResult pair matches what
                // ACMCompleteProfileAppliesSubsystem.registerRequest stores for later completion
                // checks.
                AgentCommunicationManager.ACM().registerPendingProfileApply(tempRequest.theAgent,tempResult);
            }
        }
        else
        {
            if (M11Debug.Critical)
                M11Debug.log(M11Debug.kSeverityCritical, tempState, "Profile apply requested on " +
                        tempRequest.theAgent +", but agent is not in ReadyForProfile state");
        }

        if(M11Debug.Invocations)
            M11Debug.exit(this);
    }


    private class ApplyProfileRequest implements IACMRequest
    {
        public String theAgent;
    }

}
