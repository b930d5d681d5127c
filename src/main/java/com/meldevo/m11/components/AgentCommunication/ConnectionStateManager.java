package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.debug.M11Debug;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

//---------- ConnectionStateManager ----------
//
// The ConnectionStateManager class handles the maintenance
// of AgentConnection objects and has a notion of the state
// of the connection overall (rather than individually for 
// each connection object).
public class ConnectionStateManager
{
	// list of all the AgentConnection's grouped together
	//   key       agent name
	//   value     AgentConnection object
	HashMap theConnections = new HashMap();
	
	// ---------- ConnectionState ----------
	// 
	// This class is used to quickly encapsulate connection
	// state.
	static class State
	{
		/**
		 * States are compared with ==, so only the constants below are valid. theName is used only
		 * by toString for logging.
		 */
		String theName;
		State(String name)
		  {theName = name;}
		@Override
		public String toString()
		  {return theName;}
	}

	// valid AgentConnection states
	public static final State kNoConnection = new State("No Connection");
	/**
	 * getState returns kNoConnection for any agent absent from the map; it is the "unknown agent"
	 * answer.
	 */
	public static final State kNewConnectionPending = new State("New Connection Pending");
	public static final State kReconnectionPending = new State("Reconnection Pending");
	public static final State kWaitingToReconnect = 
		new State("Waiting To Reconnect");
	/**
	 * The managed (persisted) states are kReady, kReconnectionPending and kWaitingToReconnect. The
	 * connected states are kReady, kReadyForProfile and kProfileApplyPending.
	 */
	public static final State kReadyForProfile = new State("Ready For Profile");
	public static final State kProfileApplyPending = new State("Profile Apply Pending");
	public static final State kReady = new State("Ready");


  // ---------- constructor ----------
  // Params:
  //   none
  // Returns:
  //   none
  // Throws:
  //   Nothing.  Just creating a hashtable won't hurt us
  //   
	public ConnectionStateManager()
	{
	  // There is nothing to be done, really.
	}
	

	// ---------- addConnection ----------
	// Params:
	//   theConnection     The connection to add to our connection list
	//   theState          The state of this connection
	// Returns:
	//   none
	// Throws:
	//   none
	//
	// This function will add a connection to the internal list of all 
	// connections.
	public void addConnection(AgentConnection theConnection,
														State theState)
	{
    // ---------- entry ----------
    if (M11Debug.Invocations)   M11Debug.enter(this);   
    
	  // set the state of the connection
	  theConnection.setState(theState);
	  
	  // add the the connection to our list
	  theConnections.put(theConnection.getAgent(), theConnection);
    	
    // ---------- exit ----------
    if (M11Debug.Invocations)   M11Debug.exit(this);
	}
	
	// ---------- removeConnection ----------
	// Params:
	//   theConnection     The connection to remove from our connection list
	// Returns:
	//   none
	// Throws:
	//   none
	//
	// This function will remove a connection from the internal list of all
	// connections
	public void removeConnection(AgentConnection theConnection)
	{
    // ---------- entry ----------
    if (M11Debug.Invocations)   M11Debug.enter(this);   
    
	  // The removal is keyed by getAgent(), so it removes whatever connection is registered under
	  // that name, even a different object.
	  theConnections.remove(theConnection.getAgent());
	  
	  // ---------- exit ----------
	  if (M11Debug.Invocations)   M11Debug.exit(this);
	}
	  
	  
	  
	// ---------- removeConnection ----------
	// Params:
	//   agentName          The agent for this connection
	// Returns:
	//   none
	// Throws:
	//   none
	//
	// This function will remove a connection from the internal list of all
	// connections
	public void removeConnection(String agentName)
	{
    // ---------- entry ----------
    if (M11Debug.Invocations)   M11Debug.enter(this);   
    
	  // An unknown name is a no-op.
	  theConnections.remove(agentName);

    // ---------- exit ----------
    if (M11Debug.Invocations)   M11Debug.exit(this);
	}

	// ---------- getState ----------
	// Params:
	//   agentName          The agent for this connection
	// Returns:
	//   theState the state of this connection
	// Throws:
	//   none
	//
	// This function gets the state of a particular connection
	public State getState(String agentName)
	{
    // ---------- entry ----------
    if (M11Debug.Invocations)   M11Debug.enter(this);   

	  // default return value
	  State theState = kNoConnection;
	  
	  // get the connection object, if it's there
	  AgentConnection theConnection = (AgentConnection) theConnections.get(agentName);
	  
	  // set return value dependent on valid get
	  if (theConnection != null)
	  {
	    // An unknown or null agentName finds no entry, so the default kNoConnection is returned.
	    theState = theConnection.getState();
	  }
    // ---------- exit ----------
    if (M11Debug.Invocations)   M11Debug.exit(this);
    
	  return theState;
	}

	// ---------- setState ----------
	// Params:
	//   agentName          The agent for this connection
	//   theState           The new state of this connection
	// Returns:
	//   none
	// Throws:
	//   none
	//
	// This function will set the state of a particular connection.
	// If the connection does not exist, we won't complain.
	public void setState(String agentName, State newState)
	{
    // ---------- entry ----------
    if (M11Debug.Invocations)   M11Debug.enter(this);   

		// get the connection object, if it's there
    AgentConnection theConnection = (AgentConnection) theConnections.get(agentName);
    
    // set the state only if the connection exists
    if (theConnection != null)
    {
    	// Agents not in the map are silently ignored; no entry is created.
    	theConnection.setState(newState);
    }

    // ---------- exit ----------
    if (M11Debug.Invocations)   M11Debug.exit(this);
	}	


	// ---------- getAgentCount ----------
	// Params:
	//   none
	// Returns:
	//   int               The number of connections managed
	// Throws:
	//   none
	//
	// This function will return the number of agents 
	public int getAgentCount()
	{
    // ---------- entry ----------
    if (M11Debug.Invocations)   M11Debug.enter(this);   

    // ---------- exit ----------
    if (M11Debug.Invocations)   M11Debug.exit(this);
    
    // ---------- return size of list ----------
    return theConnections.size();
	}

  // ---------- getManagedAgents ----------
  // Params:
  //   none 
  // Returns:
  //   Vector of Strings - These are the agent names that
  //                       are managed by the AgentConnectionManager
  // Throws:
  //   none
  //
  // This function returns to the user a list of the names of all  
  // nodes that the AgentConnectionManager manages.  This includes 
  // nodes that are currently connected (kReady), disconnected 
  // and trying to reconnect (kReconnectionPending), and disconnected 
  // nodes that aren't trying to reconnect (kWaitingToReconnect).
  //
  // We will gather the states and test them for "managedness".  
  public Vector getManagedAgents()
  {
    // ---------- entry ----------
    if (M11Debug.Invocations)   M11Debug.enter(this);   

    // create the return vector
    Vector managedAgents = new Vector();
    
    // get a list of all the nodes that we manage    
    Set theAgents = theConnections.keySet();
    
    // iterate through agents    
    for (Iterator i = theAgents.iterator(); i.hasNext(); )
    {
      // HashMap is unsynchronized. Changing theConnections while this loop runs may throw
      // ConcurrentModificationException.
      String theAgentName = (String)i.next();
      
      // get the connection to this agent from the collection of 
      // agent connections
      AgentConnection theConnection = 
        (AgentConnection)theConnections.get(theAgentName);
      
      // see if we manage this node - check conditions for "managedness"
      if (theConnection != null)
      {
        // kNewConnectionPending, kReadyForProfile and kProfileApplyPending are left out, so agents
        // still making their first connection are not saved as managed.
        if ((theConnection.getState() == ConnectionStateManager.kReady) ||
            (theConnection.getState() == ConnectionStateManager.kReconnectionPending) ||
            (theConnection.getState() == ConnectionStateManager.kWaitingToReconnect))
        {
          // this node is managed, add it to our list of managed agents to return
          managedAgents.add(theAgentName);
        }
      }    
    }

    // ---------- exit ----------
    if (M11Debug.Invocations)   M11Debug.exit(this);
  
    // A new Vector is built on each call. Its order follows HashMap iteration, not the order
    // agents were added.
    return managedAgents;
  }
  
  
  // ---------- getConnectedConnections ----------
  // Params:
  //   none 
  // Returns:
  //   Vector of AgentConnection objects - these are the
  //                       connection objects for our connected
  //                       nodes
  // Throws:
  //   none
  //
  // This function returns to the user a list of the connection objects   
  // nodes that the AgentConnectionManager manages.  This includes 
  // nodes that are currently connected (kReady) and connected but
  // not completed profile (kProfileApplyPending or kReadyForProfile).
  public Vector getConnectedConnections()
  {
    // ---------- entry ----------
    if (M11Debug.Invocations)   M11Debug.enter(this);   

    // create the return vector
    Vector theConnectedNodes = new Vector();
    
    // get a list of all the nodes that we manage    
    Set theAgents = theConnections.keySet();
    
    // iterate through agents    
    for (Iterator i = theAgents.iterator(); i.hasNext(); )
    {
      String theAgentName = (String)i.next();
      
      // get the connection to this agent from the collection of 
      // agent connections
      AgentConnection theConnection = 
        (AgentConnection)theConnections.get(theAgentName);
      
      // see if we manage this node - check conditions for "connectedness"
      if (theConnection != null)
      {
        // The profile states count as connected, but kReconnectionPending and kWaitingToReconnect
        // do not.
        if ((theConnection.getState() == ConnectionStateManager.kReady) ||
            (theConnection.getState() == ConnectionStateManager.kProfileApplyPending) ||
            (theConnection.getState() == ConnectionStateManager.kReadyForProfile))
        {
          // this node is connected, add its connection to the list to return
          theConnectedNodes.add(theConnection);
        }
      }    
    }

    // ---------- exit ----------
    if (M11Debug.Invocations)   M11Debug.exit(this);
  
    return theConnectedNodes;
  }
  

  // ---------- getAllConnections ----------
  // Params:
  //   none 
  // Returns:
  //   Vector of AgentConnection objects - these are the
  //                       connection objects for all of our agents
  // Throws:
  //   none
  //
  // This function returns to the user a list of the connection objects   
  // for all of the nodes that the AgentConnectionManager manages (regardless
  // of state).
  public Vector getAllConnections()
  {
    // ---------- entry ----------
    if (M11Debug.Invocations)   M11Debug.enter(this);   

    // create the return vector
    Vector theConnectedNodes = new Vector(theConnections.values());
    
    // ---------- exit ----------
    if (M11Debug.Invocations)   M11Debug.exit(this);
  
    // This is a copy of the values, so later map changes do not alter it. The AgentConnection
    // objects themselves are shared.
    return theConnectedNodes;
  }

  // ---------- getConnection ----------
  // Params:
  //   agentName          The name of the agent we are interested in
  // Returns:
  //   AgentConnection    desired AgentConnection object or null
  //                      if the connection doesn't exist.
  // Throws:
  //   none
  //
  // This function returns the connection object for theName param.  If
  // there is no connection in the HashMap, we will return null.
  public AgentConnection getConnection(String agentName)
  {
    // ---------- entry ----------
    if (M11Debug.Invocations)   M11Debug.enter(this);   
    AgentConnection theConnection = null;

    // get the connection
    theConnection = (AgentConnection)theConnections.get(agentName);
    
    // ---------- exit ----------
    if (M11Debug.Invocations)   M11Debug.exit(this);

    // The result is null for an unknown agent. removeConnection and initiateConnection call this
    // only after getState returned a stored state.
    return theConnection;
  }
}
