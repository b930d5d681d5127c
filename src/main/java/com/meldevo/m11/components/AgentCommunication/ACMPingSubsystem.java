/*
 * Schedules keep-alive pings to every connected agent connection every 15 seconds. A caller polls
 * timeToPing and calls ping when it returns true; ping then pushes the deadline 15 seconds ahead.
 */
package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

public class ACMPingSubsystem 
{
	/**
	 * Zero means no deadline yet; timeToPing is then true at once, while getNextPingTime sets the
	 * deadline 15000 ms ahead.
	 */
	private long theNextPingTime = 0;
	private static final int kPingInterval = 15000;
	
	public long getNextPingTime()
	{
		
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		if(theNextPingTime == 0)
		{
			theNextPingTime = System.currentTimeMillis() + kPingInterval;
		}
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		
		return theNextPingTime;
	}
	
	public boolean timeToPing() 
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
			M11Debug.exit(this);
		}
		
		return (System.currentTimeMillis() > theNextPingTime);
	}
	
	public void ping() 
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		Vector theConnections = AgentCommunicationManager.ACM().getConnectionManager().getStateManager().getConnectedConnections();
		
		// Null entries in the connected list are skipped.
		for(AgentConnection aConn : (Vector<AgentConnection>)theConnections)
		{
			if(aConn != null)
			{
				aConn.ping();
			}
		}
		
		theNextPingTime = System.currentTimeMillis()+kPingInterval;
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}	
}
