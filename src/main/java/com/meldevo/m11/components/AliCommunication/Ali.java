package com.meldevo.m11.components.AliCommunication;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.util.AliDebug.AliDebug;

/**
 * AliCommunication implementation, for use with the Agent Layer Interface (ALI).
 * This class is responsible for bringing up the component and its
 * ServerConnectionManager, which listens for client connections. M11Component
 * interfaces are also supplied, allowing other components access when appropriate.
 */	  
public class Ali implements IComponent, IM11Component 
{
	//
	// ---- Attributes ---------------------
	//
	private static final String kComponentName = "AliCommunication";

	private static final ComponentID kComponentId = new ComponentID(kComponentName);
	
	private static final String kComponentVersion = "1.0.0";

	public static final String kDebugGroupId = "Ali";

	private Thread theConnectionThread;
	
	private IDataSource theDataSource;
	
	private ServerConnectionManager theConnectionManager;
  //
  // ---- Keys for permanent storage component ----
  //
  private static final String kListenerPort = "ListenerPort";

	/**
	 * Passed to ServerConnectionManager as its connection limit.
	 */
	private static final int kMaxConnections = 1;

	private static final Integer kDefaultListenerPort = new Integer(2161);
	//
	// ---- Constructor --------------------
	//	
	public Ali() 
	{
		if (AliDebug.Invocations) AliDebug.enter(this);
		if (AliDebug.Invocations) AliDebug.exit(this);
	}
	//
	// ---- Ali Interface ------------------
	//
	/**
	 * Read the listener port from permanent storage (falling back to the default
	 * port) and set up the connection manager and its thread.
	 */
	public void init (IPermanentStorage theStorage) throws ComponentFailureException
	{
		if (AliDebug.Invocations) AliDebug.enter(this);
		int theListeningPort;
    Object persistentListeningPort = null;
    try
    {
      persistentListeningPort = theStorage.readData (kComponentId, kListenerPort);
    }
    catch (StorageEntryException e)
    {
      if (AliDebug.IO) AliDebug.log (AliDebug.kSeverityIO, e);
      // A missing or unreadable entry is not fatal; the component falls back to port 2161.
      persistentListeningPort = kDefaultListenerPort;
    }
    // The stored entry must be an Integer; any other type makes this cast throw
    // ClassCastException, which is not caught here.
    theListeningPort = ((Integer)persistentListeningPort).intValue ();
		if (AliDebug.Development) AliDebug.log(AliDebug.kSeverityDevelopment, "ServerConnectionManager listening on port " + persistentListeningPort);
		theConnectionManager = new ServerConnectionManager(kMaxConnections, theListeningPort);
		// The thread is only created here, not started, so start(), stop() and getInterface() rely
		// on init() having run first; until then these fields are null.
		theConnectionThread = new Thread(theConnectionManager);
		if (AliDebug.Invocations) AliDebug.exit(this);
	}

	/**
	 * Start the thread which waits for connections from clients
	 */
	public void start() throws ComponentFailureException
	{
		if (AliDebug.Invocations) AliDebug.enter(this);
		// A Thread object can be started only once, so a second start() without a new init()
		// throws IllegalThreadStateException.
		theConnectionThread.start();
		if (AliDebug.Invocations) AliDebug.exit(this);
	}

	/**
	 * Unsupported M11 Method
	 */
	public void start(ITemporaryStorage theStorage) throws ComponentFailureException
	{
		if (AliDebug.Critical) AliDebug.log("Unsupported M11 Method called");
		// The storage argument is ignored; this behaves exactly like start().
		start();
	}

	/**
	 * Stop the thread which waits for connections from clients
	 */
	public void stop()
	{
		if (AliDebug.Invocations) AliDebug.enter(this);
		// The manager is stopped first, then the interrupt wakes the thread if it is blocked in
		// wait, sleep or join.
		theConnectionManager.stop();
		theConnectionThread.interrupt();
		if (AliDebug.Invocations) AliDebug.exit(this);
	}

	/**
	 * Unsupported M11 Method
	 */
	public void stop(ITemporaryStorage theStorage)
	{
		if (AliDebug.Critical) AliDebug.log("Unsupported M11 Method called");
		// The storage argument is ignored; this behaves exactly like stop().
		stop();
	}

	/**
	 * Unsupported M11 Method
	 */
	public void suspend()
	{
		// Only logs; the connection thread keeps running.
		if (AliDebug.Critical) AliDebug.log("Unsupported M11 Method called");
	}

	/**
	 * Unsupported M11 Method
	 */
	public void resume()
	{
		if (AliDebug.Critical) AliDebug.log("Unsupported M11 Method called");
	}

	/**
	 * Obtain objects provided by the Ali component.
	 */
	public Object getInterface(ObjectId theOid)
				throws InvalidObjectIdException
	{		
		if (AliDebug.Invocations) AliDebug.enter(this);
		Object theResult = null;
		if (theOid == null)
		{
			throw new InvalidObjectIdException();
		}
		// Both consumer ids return the same connection manager object, so data and event consumers
		// share one instance.
		if (theOid.equals(DataConsumer.kOid)) 
		{
			theResult = theConnectionManager;
		} 
		else if (theOid.equals(EventConsumer.kOid)) 
		{
			theResult = theConnectionManager;
		}
		else 
		{
			throw new InvalidObjectIdException();
		}
		if (AliDebug.Invocations) AliDebug.exit(this);
		return theResult;
	}

	/**
	 * Obtain objects provided by the Ali component.
	 */
	public Object getInstanceOf(ObjectId theOid)
	{
		if (AliDebug.Invocations) AliDebug.enter(this);
		Object theResult = null;
		// Unlike getInterface(), an unknown id yields null rather than an exception, while a null
		// id throws NullPointerException from equals.
		if (theOid.equals (M11Component.kOid))
		{
			theResult = this;
		}
		if (AliDebug.Invocations) AliDebug.exit(this);
		return theResult;		
	}
	// 
	// ---- IComponent Interface -----------
	// 
	public String getComponentName()
	{
		if (AliDebug.Invocations) AliDebug.enter(this);
		if (AliDebug.Invocations) AliDebug.exit(this);
		return kComponentName;
	}
	
	public ComponentID getComponentID()
	{
		if (AliDebug.Invocations) AliDebug.enter(this);
		if (AliDebug.Invocations) AliDebug.exit(this);
		return kComponentId;
	}

	public String getComponentVersion()
	{
		if (AliDebug.Invocations) AliDebug.enter(this);
		if (AliDebug.Invocations) AliDebug.exit(this);
		return kComponentVersion;
	}
}
