/*
 * Schedules reconnection attempts for agents and carries them out one at a time. Each queued
 * attempt sits in theInProcessRequests with its due time. theNextReconnectTime caches the earliest
 * of those times, or -1 when none is waiting. A caller polls timeToReconnect and then calls
 * reconnectAgent, which starts at most one due attempt and recomputes the cached time from what
 * remains. The queue methods and reconnectAgent change the list and the cached time only while
 * holding the list's lock.
 */
package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.debug.M11Debug;

import java.util.Iterator;
import java.util.Vector;

public class ACMReconnectSubsystem 
{
	
	private class ReconnectRequest 
	{
		public String theAgent;
		public long theNextReconnectTime;
	}
	
	Vector theInProcessRequests = new Vector();
	
	private static final long kReconnectInterval = 60000;
	
	/**
	 * -1 means nothing is queued, so timeToReconnect returns false until an attempt is added.
	 */
	private long theNextReconnectTime = -1L;	
	
	public long getNextReconnectTime()
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
			M11Debug.exit(this);
		}
			
		return theNextReconnectTime;
	}
	
	public boolean timeToReconnect()
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		boolean theReconnect = false;
		
		if(theNextReconnectTime != -1)
		{
			theReconnect = (System.currentTimeMillis() > theNextReconnectTime);
		}
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		
		return theReconnect;
	}	
	
	public void queueReconnectionAttempt(String theAgent)
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		ReconnectRequest theRequest = new ReconnectRequest();
		
		theRequest.theAgent = theAgent;
		theRequest.theNextReconnectTime = System.currentTimeMillis()+kReconnectInterval;
		
		synchronized(theInProcessRequests)
		{
			theInProcessRequests.add(theRequest);
			
			// Only set when nothing is scheduled; every entry already queued is due no later than
			// this one, so the cached minimum stays right.
			if(theNextReconnectTime == -1L)
			{
				theNextReconnectTime = theRequest.theNextReconnectTime;
			}
		}
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}
	
	public void queueImmediateReconnectionAttempt(String theAgent)
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		ReconnectRequest theRequest = new ReconnectRequest();
		
		theRequest.theAgent = theAgent;
		theRequest.theNextReconnectTime = System.currentTimeMillis();
		
		synchronized(theInProcessRequests)
		{
			theInProcessRequests.add(theRequest);
			
			// An immediate attempt is due now, so it takes over the cached time unless something
			// is already due earlier; for example, a cached deadline 60 s out gives way to the
			// current time.
			if(theNextReconnectTime == -1L || theNextReconnectTime > theRequest.theNextReconnectTime)
			{
				theNextReconnectTime = theRequest.theNextReconnectTime;
			}
		}		
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}		
	}
	
	public void reconnectAgent() 
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		ReconnectRequest theRequest;
		boolean theReconnectAttempted = false;
		
		synchronized(theInProcessRequests)
		{
			Iterator theIterator = theInProcessRequests.iterator();
			// Stops after the first due entry, so each call makes at most one attempt even when
			// several are overdue.
			while(theIterator.hasNext() && !theReconnectAttempted)
			{
				theRequest = (ReconnectRequest)theIterator.next();
				
				// The check is strictly later than the due time, so an immediate attempt runs on a
				// call at least one millisecond after it was queued.
				if(System.currentTimeMillis() > theRequest.theNextReconnectTime)
				{					
					// The entry is removed before the state check, so an attempt found in the
					// wrong state is dropped rather than requeued.
					theIterator.remove();			
					
					ConnectionStateManager theStateManager =
						AgentCommunicationManager.ACM().getConnectionManager().getStateManager();
					
					// Only an agent waiting to reconnect is reconnected; its state becomes
					// reconnection-pending before initiateConnection is called.
					if(theStateManager.getState(theRequest.theAgent) == ConnectionStateManager.kWaitingToReconnect)
					{
						theStateManager.setState(theRequest.theAgent, ConnectionStateManager.kReconnectionPending);
					
						AgentConnection theConn = theStateManager.getConnection(theRequest.theAgent);
						
						if(M11Debug.IO)
						{
							M11Debug.log(M11Debug.kSeverityIO, theConn, "Attempting reconnection");
						}
						theConn.initiateConnection();
					} 
					else if(theStateManager.getState(theRequest.theAgent) == ConnectionStateManager.kNoConnection)
					{
						if(M11Debug.IO)
						{
							M11Debug.log(M11Debug.kSeverityIO, theRequest.theAgent, "Agent has been removed.  Ignoring reconnection request.");
						}
					}
					else
					{
						AgentConnection theConn = theStateManager.getConnection(theRequest.theAgent);
						
						if(M11Debug.Critical)
						{
							M11Debug.log(M11Debug.kSeverityCritical, theConn, "Attempting a reconnect in an inappropriate state.");
						}
					}
					
					theReconnectAttempted = true;
				}
			}
			
			// Recomputes the earliest due time from the remaining entries; for example, entries
			// due at 500 and 1000 leave 500, and an empty list leaves -1.
			theNextReconnectTime = -1L;
			
			if(!theInProcessRequests.isEmpty())
			{			
				Iterator theReconnectIterator = theInProcessRequests.iterator();
				
				while(theReconnectIterator.hasNext())
				{
					ReconnectRequest theReconnectRequest = (ReconnectRequest)theReconnectIterator.next();
					
					if(theNextReconnectTime == -1L)
					{
						theNextReconnectTime = theReconnectRequest.theNextReconnectTime;
					}					
					else if(theReconnectRequest.theNextReconnectTime < theNextReconnectTime)
					{
						theNextReconnectTime = theReconnectRequest.theNextReconnectTime;
					}
				}
			}
		}
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}
}
