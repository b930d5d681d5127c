package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.AgentCommunication.Interfaces.IACMEventDispatcher;
import com.meldevo.m11.components.AgentCommunication.Interfaces.IACMEventListener;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.internalEvents.application.PasswordChanged;
import com.meldevo.util.SmartSecureSockets.SmartSecureSocketFactoryWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

//---------- AgentConnectionManager ----------

// The AgentConnectionManager manages individual TCP connects with M9 Agents
public class AgentConnectionManager
 implements IACMEventListener
{
  // the secure socket factory for secure connections with M9 Agents
  private SmartSecureSocketFactoryWrapper theSecureSocketFactory;
  
  // the name of the keystore holding the M9 certificates
  private static final String kTS = "commcert";
  
  // ---------- my component specific strings ----------
  // the component id of the ACM
  private ComponentID theComponentID;
  
  // the permanent storage interface that will be used by this component
  // to load/save its state
  private IPermanentStorage thePermanentStorage;

  // ---------- configurable parameters ----------
  // the default port the agents use to talk with the ACM
  private static final int kDefaultCommunicationPort = 2161;
  // the default node limit
  private static final int kDefaultNodeLimit = 5;
      
  // the current communication port being used for comm between ACM and agents
  private int theCommunicationPort;
  
  // the maximum number of nodes that we will manage
  private int theNodeLimit = kDefaultNodeLimit;
  
  // unused string field
  private String theSS = new String();
  
  // the username 
  private String theUsername;
  
  // the password
  private String thePassword;
  
  // ---------- tracking of connection state ----------
  // the connection state manager object
  private ConnectionStateManager theConnectionStateManager;
  
  // the event dispatcher
  private IACMEventDispatcher theACMEventDispatcher;
  
  // A list of Events for which we will notify(Event event)
  private Vector theEventListenList;

  // ---------- ConnectionResult inner class ----------
  // This class is used to communicate the results of a connection from the AgentConnection
  // object to the ACM to the caller.
  static class ConnectionResult
  {
  };
  
  // ---------- ConnectionResult constants ----------
  static ConnectionResult kSuccessful = new ConnectionResult();
  /**
   * These results carry no data and are told apart only by reference, so callers must compare with
   * == against these shared constants.
   */
  static ConnectionResult kAlreadyConnected = new ConnectionResult();
  static ConnectionResult kConnectionPending = new ConnectionResult();
  static ConnectionResult kReconnectionPending = new ConnectionResult();
  static ConnectionResult kUnknownHost = new ConnectionResult();
  static ConnectionResult kConnectionRefused = new ConnectionResult();
  static ConnectionResult kBadSecurity = new ConnectionResult();
  static ConnectionResult kAlreadyManaged = new ConnectionResult();
  static ConnectionResult kConnectionError = new ConnectionResult();
  static ConnectionResult kExceedsNodeLimit = new ConnectionResult();
  
    
  // accessors
  public ConnectionStateManager getStateManager() {return(theConnectionStateManager);}
  
  // ---------- constructor ----------
  // Params:
  //   thePermanentStorage  The permanent storage interface to use
  //   theComponentID       The id of the ACM component
  //   theACMEventDispatcher The event dispatcher to use
  // Returns:
  //   none
  // Throws:
  //   Nothing.  Storage errors fall back to defaults.
  public AgentConnectionManager(IPermanentStorage thePermanentStorage,
                                ComponentID theComponentID,
                                IACMEventDispatcher theACMEventDispatcher)
    throws ComponentFailureException
  {
    // The port and the node limit are read separately, and each falls back to its own default on
    // any error, so a missing port does not reset a stored node limit.
    if (M11Debug.Invocations)   M11Debug.enter(this);

    // get the permanent storage instance
    this.thePermanentStorage = thePermanentStorage;
    
    // save our component id
    this.theComponentID = theComponentID;
    
    // save the event dispatcher to use
    this.theACMEventDispatcher = theACMEventDispatcher;
        
    // instantiate the state manager
    theConnectionStateManager = new ConnectionStateManager();
    
    // ---------- Communication Port ----------
    // get the communication port to use for external comm (with agents)
    try
    {
      // Any failure here goes to the catch and selects kDefaultCommunicationPort (2161). This
      // includes a stored value that is not an Integer, which fails the cast.
      theCommunicationPort = ((Integer)this.thePermanentStorage.readData(this.theComponentID, "CommunicationPort")).intValue();
    }
    catch (Exception e)
    {
      if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, e);
      // set default communication port
      theCommunicationPort = kDefaultCommunicationPort;
    }

    // ---------- Node Limit ----------
    // retrieve the stored node limit
    try 
    {
      // decodeNodeLimit returns null when decoding fails. Unboxing that null into the int field
      // throws NullPointerException, and the catch turns it into kDefaultNodeLimit (5), so every
      // failure path ends at the default.
      theNodeLimit = decodeNodeLimit((SealedObject)this.thePermanentStorage.readData(this.theComponentID, "Nodes"));
    } 
    catch (Exception e)
    {
      if (M11Debug.IO)   M11Debug.log(M11Debug.kSeverityIO, e);
        
      // set default node limit
      theNodeLimit = kDefaultNodeLimit;
    }
    
    // set up the event listen list
    theEventListenList = new Vector();
    
    // PasswordChanged is the only event subscribed, and it is the only one notifyEvent acts on.
    theEventListenList.add(PasswordChanged.kOid);
    
    // From here on the dispatcher may call notifyEvent. That handler uses theSecureSocketFactory,
    // which is only built in initialize, so initialize has to run before a PasswordChanged event
    // arrives.
    this.theACMEventDispatcher.addEventListener(this, theEventListenList);
    
    if (M11Debug.Invocations)  M11Debug.exit(this);
  }
  
  // ---------- initialize ----------
  public void initialize()
  {
    // Get the username
    theUsername = AgentCommunicationManager.ACM().getUsername();
    
    // retrieve the password
    thePassword = AgentCommunicationManager.ACM().getPassword(theUsername);
    
    // ---------- secure socket ----------
    try
    {
      // The password from the ACM is the factory's secret, and kTS names the keystore with the
      // agent certificates. If construction throws, the error is only logged and the field keeps
      // its previous value (null on the first call). createSocketConnection and the
      // password-change handler both rely on this having succeeded.
      theSecureSocketFactory = new SmartSecureSocketFactoryWrapper(thePassword, 
          true,
          kTS);
      if (M11Debug.Development)   M11Debug.log("Initialize Agent ConnectionManager");
    }
    catch (Exception e)
    {
      if (M11Debug.Critical)   M11Debug.log(e);
          
      if (M11Debug.Critical)   M11Debug.log("Unable to initialize secure communications certificates");
    }
  }
    
  // Get the node limit
  public int getNodeLimit()
  {
    // This is either the decoded stored limit or kDefaultNodeLimit. It is not compared with the
    // current connection count here.
    if (M11Debug.Invocations)     M11Debug.enter(this);
    if (M11Debug.Invocations)     M11Debug.exit(this);
    return theNodeLimit;
  }

  // ---------- saveManagedAgentList ----------
  // Params:
  //   none
  // Returns:
  //   none
  // Throws:
  //   Nothing - Errors are handled internally.
  // Description:
  //   This function saves the list of agents that the ACM
  //   manages.  It does this by creating a Vector of 
  //   the managed agent names (Strings).  We then use
  //   this Vector (a Serializable Collection) and save it with
  //   the agent list key in the ACM's stuff.
  public void saveManagedAgentList()
  {
    // get a list from the connection state manager of the
    // agents that we are currently managing.
    Vector theManagedAgents = theConnectionStateManager.getManagedAgents();

    // Only agents in kReady, kReconnectionPending or kWaitingToReconnect are written (see
    // getManagedAgents), so pending first-time connections are never persisted. Write failures are
    // logged and dropped, which means the stored list can lag behind the in-memory state.
    try
    {
      thePermanentStorage.writeData(theComponentID, 
                                        "AgentList", 
                                        theManagedAgents);
    }
    catch (Exception e)
    {
      if (M11Debug.IO)   M11Debug.log(M11Debug.kSeverityIO, e);
        
      // Not much we can do here.
    }
  }
  
  // ---------- loadAndReconnectManagedAgentList ----------
  // Params:
  //   none
  // Returns:
  //   none
  // Throws:
  //   Nothing - Errors are handled internally.
  // Description:
  //   This function retrieves the saved list of agents that
  //   the ACM was managing.  It will mark the agents as "Managed",
  //   but not connected.  This will allow them to be removed without
  //   having to re-establish their existence.  We will also queue
  //   an immediate reconnection attempt for these agents.
  public void loadAndReconnectManagedAgentList()
  {
    // A missing "AgentList", a value that is not a Vector, or an element that is not a String
    // aborts the rest of the load. Agents processed before the failure keep their entries and
    // queued reconnects.
    try
    {
      Vector theManagedAgents = (Vector)thePermanentStorage.readData(theComponentID,
                                                 "AgentList");
    
      Enumeration eAgent = theManagedAgents.elements();
      while (eAgent.hasMoreElements())
      {
        // Agents already tracked in any state are skipped. Running this twice, or after a connect
        // for the same agent, adds no duplicate entry or reconnect.
        String agentName = (String)eAgent.nextElement();
        
        // make sure the connection isn't already there before creating it
        if (theConnectionStateManager.getState(agentName) ==
          ConnectionStateManager.kNoConnection)
        {
          // create a connection object for this agent
          AgentConnection newConnection = new AgentConnection(agentName);
          
          // mark it kWaitingToReconnect
          theConnectionStateManager.addConnection(
            newConnection, 
            ConnectionStateManager.kWaitingToReconnect);
    
          // queue an immediate reconnection attempt
          AgentCommunicationManager.ACM().queueImmediateReconnectionAttempt(agentName);
        }
      }
    }
    catch (Exception e)  
    {
      if (M11Debug.IO)   M11Debug.log(M11Debug.kSeverityIO, e);
        
      // Nothing much we can do, just go on
    }
  }

  // ---------- createSocketConnection ----------
  // Params:
  //   the InetAddress of the agent we want to connect to
  // Returns:
  //   Socket - the new socket
  // Throws:
  //   IOException - propagated from the socket factory
  // Description:
  //   This is a small wrapper around the call to 
  //   secure socket factory's createSocket function.   Since
  //   the ACM has the master copy of the the ssl context and 
  //   hence the secure socket factory's, it was decided to do 
  //   this through the ACM rather than make other components
  //   hang on to the ssl context and the factory.
  public Socket createSocketConnection(InetAddress agentAddress)
    throws IOException
  {
    if (M11Debug.Invocations)   M11Debug.enter(this);

    // Every agent is reached on the same theCommunicationPort; only the address varies. An
    // IOException from the factory passes straight to the caller.
    Socket newSocket = theSecureSocketFactory.createSocket(
        agentAddress,
        theCommunicationPort);
    
    if (M11Debug.Invocations)   M11Debug.exit(this);
    
    return newSocket;
  }

  // ---------- removeConnection ----------
  // This is a public interface to remove a connection.  It
  // is responsible for getting the notification out of any
  // removal (successful or failed).
  //
  // Params:
  //   theAgent - The agent we are removing.
  // Returns:
  //   nothing
  // Throws:
  //   nothing - all errors handled internally
  //
  public void removeConnection(String theAgent)
  {
    // ---------- entry ----------
    if (M11Debug.Invocations)   M11Debug.enter(this);
    
    // In the removal branches the entry is removed before saveManagedAgentList, so the saved list
    // already excludes this agent. kill comes last, after listeners have been told.
    // kNewConnectionPending, kReadyForProfile and kProfileApplyPending reach the final else, which
    // only logs; no removal or failure notification is sent for them.
    AgentConnection theConnection;
    // One producer is fetched up front and serves both the removed and the no-agent-to-remove
    // notifications.
    ACMEventProducer theProducer = AgentCommunicationManager.ACM().getEventDispatcher();
    
    // ---------- sanity checks ----------
    // When we are doing a remove, we are keying off of the "managed agent"
    // so we definitely need to have an agent name, but we don't know the
    // state (whether we are connected to the agent or not).
    
    //
    // ---------- effect removal ----------
    // What we need to do here depends on whether we think that
    // we are connected to the agent.
    //
    // If the agent is connected (kReady) or is going to become connected
    // (kReconnectionPending) we do the following:
    //  - remove the connection from our connection list
    //  - notify everyone of the managed agent change
    //  - save the list of managed agents
    //  - tell the connection to die
    // If the agent is waiting to reconnect (kWaitingToReconnect) we do
    // the same steps except killing the connection.
    // If we are unaware of this agent we need to 
    // notify everyone of failed removal (kNoAgentToRemove).
    if ((theConnectionStateManager.getState(theAgent) == 
      ConnectionStateManager.kReady) ||
      (theConnectionStateManager.getState(theAgent) == 
        ConnectionStateManager.kReconnectionPending))
    {
      // find this connection
      theConnection = theConnectionStateManager.getConnection(theAgent);
  
      // remove the connection from the list 
      theConnectionStateManager.removeConnection(theAgent);
  
      // notify the interested parties 
      theProducer.dispatchAgentRemoved(theConnection.getAgentAddress());
      
      // save this list back to non-vol storage
      saveManagedAgentList();
      
      // tell the agent connection to die gracefully
      theConnection.kill();

      // Communicate the removal
      AgentCommunicationManager.ACM().notifySuccessfulRemove(theAgent);
    }
    else if (theConnectionStateManager.getState(theAgent) ==
            ConnectionStateManager.kWaitingToReconnect)
    {
      // find this connection
      theConnection = theConnectionStateManager.getConnection(theAgent);
  
      // remove the connection from the list 
      theConnectionStateManager.removeConnection(theAgent);
  
      // notify the interested parties 
      theProducer.dispatchAgentRemoved(theConnection.getAgentAddress());
      
      // save this list back to non-vol storage
      saveManagedAgentList();
      
      // Communicate the removal
      AgentCommunicationManager.ACM().notifySuccessfulRemove(theAgent);
    }
    else if (theConnectionStateManager.getState(theAgent) ==
             ConnectionStateManager.kNoConnection)
    {
      // notify the interested parties of no removal
      theProducer.dispatchNoAgentToRemove(theAgent);
      
      // Communicate the lack of removal
      AgentCommunicationManager.ACM().notifyFailedRemove(theAgent);
    }
    else
    {
      // let the developer know that he made a mistake
      if (M11Debug.Critical)   M11Debug.log(M11Debug.kSeverityCritical, 
                                            theConnectionStateManager.getState(theAgent), 
                                            "Remove is not valid for this connection state.");
    }
    
    // ---------- exit ----------
    if (M11Debug.Invocations)   M11Debug.exit(this);
  }

  // ---------- initiateConnection ----------
  // This is a public interface to make a connection.  It is
  // responsible for getting the notification out of any results.
  //
  // Params:
  //   theAgent - The agent we are connecting to.
  // Returns:
  //   nothing
  // Throws:
  //   nothing - all errors handled internally
  //
  public void initiateConnection(String theAgent)
  {
    // ---------- entry ----------
    if (M11Debug.Invocations)   M11Debug.enter(this);
    
    // Only kNoConnection and kWaitingToReconnect start a connection attempt. Every other known
    // state just queues a result for the caller through the ACM.
    AgentConnection theConnection;
    
    // ---------- sanity checks ----------
    // When we are doing a connect, we are keying off of the "managed agent"
    // so we definitely need to have an agent name, but we don't know the
    // state (whether we are connected to the agent or not).
    
    // ---------- effect connection ----------
    ConnectionStateManager.State theState = theConnectionStateManager.getState(theAgent);
    // If we know nothing of the agent, go ahead and create attempt
    // a connection.  
    if (theState == ConnectionStateManager.kNoConnection)
    {
      // create a connection object for this agent
      theConnection = new AgentConnection(theAgent);
      
      // mark it kNewConnectionPending
      theConnectionStateManager.addConnection(theConnection, 
        ConnectionStateManager.kNewConnectionPending);
      
      // The connection is registered as kNewConnectionPending before the attempt starts. A
      // repeated initiateConnection for the same agent therefore reports kConnectionPending
      // instead of opening a second connection.
      theConnection.initiateConnection();
    }
    // if we know about the agent, but are waiting for a connection, try
    // an immediate reconnect
    else if (theState == ConnectionStateManager.kWaitingToReconnect)
    {
      // The state moves to kReconnectionPending before the attempt. A second request in the
      // meantime queues kReconnectionPending rather than starting another attempt.
      theConnectionStateManager.setState(theAgent,
        ConnectionStateManager.kReconnectionPending);
      
      theConnection = theConnectionStateManager.getConnection(theAgent);
      theConnection.initiateConnection();
    }
    else if ((theState == ConnectionStateManager.kNewConnectionPending) ||
             (theState == ConnectionStateManager.kReadyForProfile) ||
             (theState == ConnectionStateManager.kProfileApplyPending))
    {
      // No new attempt is made here; the caller is told the first connection is still in progress.
      AgentCommunicationManager.ACM().queueCompletedConnect(
                                            theAgent,
                                            kConnectionPending);
    }
    else if (theState == ConnectionStateManager.kReconnectionPending)
    {
      AgentCommunicationManager.ACM().queueCompletedConnect(
                                            theAgent,
                                            kReconnectionPending);
    }
    else if (theState == ConnectionStateManager.kReady)
    {
      AgentCommunicationManager.ACM().queueCompletedConnect(
                                            theAgent,
                                            kAlreadyConnected);
    }
    else
    {
      // let the developer know that this is not defined behavior
      if (M11Debug.Critical)   M11Debug.log(M11Debug.kSeverityCritical, 
                                            theState, 
                                            "Unsupported connection state");
    }
    
    // ---------- exit ----------
    if (M11Debug.Invocations)   M11Debug.exit(this);
  }
  
  // ---------- notifyEvent ----------
  // Params:
  //   theEvent - The event that just occurred
  // Returns:
  //   nothing
  // Throws:
  //   Nothing - all errors are handled internally.
  // Description:
  //   This function is called when any event happens in which we are interested.
  //   The processing for each event is as follows:
  //
  //     PasswordChanged       - Reload the username and password and
  //                             hand the new password to the socket factory
  //
  @Override
  public void notifyEvent(Event theEvent)
  {
    // activity indicator
    if (M11Debug.Invocations)   M11Debug.enter(this);

    // Handle PasswordChanged Event
    if (theEvent.getObjectId().equals(PasswordChanged.kOid) )
    {
      // reset the username, password and secure socket factory
      theUsername = AgentCommunicationManager.ACM().getUsername();
      // The username is re-read first because the password lookup is keyed by it. Sockets created
      // after setSS use the new secret.
      thePassword = AgentCommunicationManager.ACM().getPassword(theUsername);
      theSecureSocketFactory.setSS(thePassword);
    }
    if (M11Debug.Invocations)   M11Debug.exit(this);
  }
  
  // ---------- decodeNodeLimit ----------
  // Params:
  //   encodedNodeLimit   The sealed node limit
  // Returns:
  //   nodeLimit    The stored node Limit, or null if it could not be decrypted
  private Integer decodeNodeLimit(SealedObject encodedNodeLimit)
  {
    // This decrypts with a fixed DES key built in place. Any failure in key setup or decryption, a
    // null argument, or a sealed value that is not an Integer makes this return null instead of
    // throwing.
    if (M11Debug.Invocations)     M11Debug.enter(this);
    
    Integer nodeLimit = null;

    // ---------- decrypt Node Limit ----------
    byte[] cryptKey = { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
    DESKeySpec DESKeySpec;
    SecretKeyFactory secretKeyFactory;
    SecretKey secretKey;
    Cipher cipher;
    
    try 
    {
      DESKeySpec = new DESKeySpec(cryptKey);
      secretKeyFactory = SecretKeyFactory.getInstance("DES");
      secretKey = secretKeyFactory.generateSecret(DESKeySpec);
      // "DES" with no mode or padding uses the provider's defaults, which must match how the
      // stored value was sealed.
      cipher = Cipher.getInstance("DES");
      cipher.init(Cipher.DECRYPT_MODE, secretKey);
      
      // decrypt the node limit
      nodeLimit = (Integer)encodedNodeLimit.getObject(cipher);
    }
    catch (Exception e)
    {
      // Something bad happened
      if (M11Debug.Critical)   M11Debug.log(e);
    }
    
    if (M11Debug.Invocations)     M11Debug.exit(this);
        
    // A null result is unboxed by the constructor, which then falls back to the default limit.
    return (nodeLimit);
  }
}
