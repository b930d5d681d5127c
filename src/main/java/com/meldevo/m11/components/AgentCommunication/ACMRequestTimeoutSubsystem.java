/*
 * Asks every connected agent connection to purge its expired pending requests, every 30 seconds.
 * Callers poll timeToPurge and call purgeRequests when it returns true; purgeRequests then sets
 * the next deadline.
 */
package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.debug.M11Debug;

import java.util.Iterator;
import java.util.Vector;

public class ACMRequestTimeoutSubsystem 
{
	/**
	 * -1 means no deadline yet; timeToPurge is then true at once, and getNextPurgeTime sets the
	 * deadline 30000 ms ahead.
	 */
	private long theNextPurgeTime = -1;
	private static final int kPurgeInterval = 30000;
	
	public long getNextPurgeTime()
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		if(theNextPurgeTime == -1)
		{
			theNextPurgeTime = System.currentTimeMillis()+kPurgeInterval;
		}
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		
		return theNextPurgeTime;
	}
	
	public boolean timeToPurge() 
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
			M11Debug.exit(this);
		}
		
		return (System.currentTimeMillis() > theNextPurgeTime);
	}
	
	public void purgeRequests() 
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		Vector theConnections = AgentCommunicationManager.ACM().getConnectionManager().getStateManager().getConnectedConnections();
		
		for(Iterator i = theConnections.iterator(); i.hasNext(); )
		{
			AgentConnection theConn = (AgentConnection)i.next();
			
			theConn.purgeExpiredRequests();
		}
		
		theNextPurgeTime = System.currentTimeMillis()+kPurgeInterval;
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}
}
