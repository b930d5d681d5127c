/*
 * Carries agent get and set requests through a queue and on to each agent's connection. The two
 * queueRequest overloads wrap a request and its result holder in an OutgoingRequest and pass it to
 * the inherited queue. Later, processOutgoingRequest takes one entry off that queue and checks the
 * target agent's connection state. It then either fails the result at once, or registers a pending
 * request and writes the request to the connection.
 */
package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.AgentCommunication.Interfaces.IACMRequest;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.protocol.AgentRequest;

public class ACMOutgoingRequestsSubsystem extends BaseACMSubsystem
{
	/**
	 * Pairs a request with the result holder that receives its outcome; isSet tells which holder
	 * is filled, and the other stays null.
	 */
	private class OutgoingRequest implements IACMRequest
	{
		public AgentRequest theRequest;
		public SetResult theSetResult;
		public GetResult theGetResult;
		public boolean isSet;
	}
	
	public void queueRequest(AgentRequest theRequest, GetResult theResult)
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		OutgoingRequest anOutgoingRequest = new OutgoingRequest();
		anOutgoingRequest.theRequest = theRequest;
		anOutgoingRequest.theGetResult = theResult;
		anOutgoingRequest.isSet = false;
		
		queueRequest(anOutgoingRequest);
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}
	
	public void queueRequest(AgentRequest theRequest, SetResult theResult)
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		OutgoingRequest anOutgoingRequest = new OutgoingRequest();
		anOutgoingRequest.theRequest = theRequest;
		anOutgoingRequest.theSetResult = theResult;
		anOutgoingRequest.isSet = true;
		
		queueRequest(anOutgoingRequest);
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}	
	
	public void processOutgoingRequest()
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		// Each call handles one queued entry, and the cast relies on this subsystem queueing only
		// OutgoingRequest objects.
		OutgoingRequest anOutgoingRequest = (OutgoingRequest)dequeueRequest();
		AgentCommunicationManager.ACM().getConnectionManager();
		ConnectionStateManager theStateManager = AgentCommunicationManager.ACM().getConnectionManager().getStateManager();
		String theAgent = anOutgoingRequest.theRequest.getDestinationAddress().getHostAddress();
		
		// Only agents in the profile-apply-pending or ready state get the request written; in any
		// other state the caller's result is failed without writing.
		if((theStateManager.getState(theAgent) != ConnectionStateManager.kProfileApplyPending && 
		   theStateManager.getState(theAgent) != ConnectionStateManager.kReady))
		{
			if(M11Debug.IO)
			{
				M11Debug.log(M11Debug.kSeverityIO, anOutgoingRequest.theRequest, "Request discarded because target agent is invalid");
			}
			if(anOutgoingRequest.isSet)
			{
				anOutgoingRequest.theSetResult.setSuccessful(false);
			}
			else
			{
				anOutgoingRequest.theGetResult.setError();
			}
			
		}
		else
		{
			AgentConnection theConn = theStateManager.getConnection(theAgent);
			
			// A request without an ID gets one built from a fresh Object's default toString (class
			// name and hash code) followed by the current time in milliseconds, so the pending
			// entry has a key.
			if(anOutgoingRequest.theRequest.getRequestUID() == null)
			{
				Object o = new Object();
				anOutgoingRequest.theRequest.setRequestUID(o.toString() + System.currentTimeMillis());
			}
			
			PendingRequest aPendingRequest;
			if(anOutgoingRequest.isSet)
			{
				aPendingRequest = new PendingRequest(anOutgoingRequest.theRequest.getRequestUID(), anOutgoingRequest.theSetResult);
			}
			else
			{
				aPendingRequest = new PendingRequest(anOutgoingRequest.theRequest.getRequestUID(), anOutgoingRequest.theGetResult);
			}
			
			// The pending entry, keyed by the request ID, is added before the write, so it is in
			// place when the request goes out.
			theConn.addPendingRequest(aPendingRequest);
			
			theConn.write(anOutgoingRequest.theRequest);
		}
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}
}
