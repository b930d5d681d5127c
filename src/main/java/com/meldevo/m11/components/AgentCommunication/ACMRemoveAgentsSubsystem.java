/*
 * Queues agent removals by name and performs one per removeAgent call. That call takes the next
 * entry from the inherited queue and asks the connection manager to remove that agent's
 * connection.
 */
package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.components.AgentCommunication.Interfaces.IACMRequest;
import com.meldevo.m11.debug.M11Debug;

public class ACMRemoveAgentsSubsystem extends BaseACMSubsystem
{
	private class RemoveAgentRequest implements IACMRequest
	{
		public String theAgent;
	}
	
	public void queueRequest(String theAgent)
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		RemoveAgentRequest aRequest = new RemoveAgentRequest();
		aRequest.theAgent = theAgent;
		
		queueRequest(aRequest);
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}

	public void removeAgent()
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		// The cast relies on this subsystem queueing only RemoveAgentRequest objects.
		RemoveAgentRequest theRequest = (RemoveAgentRequest)dequeueRequest();
		
		AgentCommunicationManager.ACM().getConnectionManager().removeConnection(theRequest.theAgent);
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}
	
}
