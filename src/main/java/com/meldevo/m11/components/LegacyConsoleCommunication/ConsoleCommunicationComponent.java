/*
 * Wraps a ConsoleCommunicationManager as a component with a lifecycle. init builds the manager
 * from permanent storage along with a thread to run it, start launches that thread, and stop shuts
 * the manager down, interrupts the thread and drops both references. Calls must come in that
 * order, because start uses the thread that init creates and getInterface hands out the manager.
 * getInterface returns the same manager for both the data-consumer and event-consumer ObjectIds,
 * and getInstanceOf returns this component for the component ObjectId.
 */
package com.meldevo.m11.components.LegacyConsoleCommunication;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;

public class ConsoleCommunicationComponent implements IComponent, IM11Component
{
	static final String				kComponentName		        = "LegacyConsoleCommunication";
	/**
	 * Built from the name constant, so the ID and the name from getComponentName always agree.
	 */
	static final ComponentID		kComponentId                = new ComponentID(kComponentName);
    private static final String	    kComponentVersion	        = "1.0.0";
    public static final String		kDebugGroupId		        = kComponentName;
    
	private ConsoleCommunicationManager	theConsoleCommManager;
	private Thread						    theConsoleCommManagerThread;

	public ConsoleCommunicationComponent() {
	}

	public void init(IPermanentStorage iPermStorage) throws ComponentFailureException {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		theConsoleCommManager = new ConsoleCommunicationManager(iPermStorage);
		// The manager runs as a Runnable on its own thread; the thread is only created here and is
		// started later, in start.
		theConsoleCommManagerThread = new Thread(theConsoleCommManager);
		
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	public void start() throws ComponentFailureException {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		// Requires init first. A Thread can be started only once, and stop sets this field to
		// null, so starting again needs a fresh init.
		theConsoleCommManagerThread.start();

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * The temporary storage argument is not used; this simply delegates to start().
	 */
	public void start(ITemporaryStorage iTransientStorage) throws ComponentFailureException {
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		
		start();
		
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	public void stop() {
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		
	  	if (theConsoleCommManager != null)
		{
		  // The manager is stopped before its thread is interrupted, and both fields are set to
		  // null so a repeated stop does nothing.
		  theConsoleCommManager.stop();
		  theConsoleCommManager = null;
		}   
      
		if(theConsoleCommManagerThread != null) {
		  theConsoleCommManagerThread.interrupt();
		  theConsoleCommManagerThread = null;
		}
		
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	public void stop(ITemporaryStorage iTransientStorage) {
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		stop();
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	public void suspend() {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
			M11Debug.exit(this);
		}
	}

	public void resume() {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
			M11Debug.exit(this);
		}
	}

	public Object getInterface(ObjectId inId) throws InvalidObjectIdException {
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		
		Object	oReturn = null;
		// Both consumer ObjectIds map to the one manager, which serves as both data and event
		// consumer; the result is null before init or after stop.
		if ( inId.equals(DataConsumer.kOid) )
		{
			oReturn = theConsoleCommManager;
		} // End if
		else if ( inId.equals(EventConsumer.kOid) )
		{
			oReturn = theConsoleCommManager;
		} // End else if
		else
		{
			// Any other ObjectId throws here, whereas getInstanceOf returns null for an unknown
			// ObjectId.
			throw new InvalidObjectIdException();
		} // end Else
		
		if (M11Debug.Invocations)
			M11Debug.exit(this);
		
		return oReturn;
	}

	public Object getInstanceOf(ObjectId inId) {
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		
		Object	oReturn = null;
		// Any ObjectId other than the component ObjectId yields null.
		if ( inId.equals(M11Component.kOid) )
		{
			oReturn = this;
		} // End if
		
		return oReturn;
	}

	public String getComponentName() {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
			M11Debug.exit(this);
		}
		return kComponentName;
	}

	public ComponentID getComponentID() {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
			M11Debug.exit(this);
		}
		return kComponentId;
	}

	public String getComponentVersion() {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
			M11Debug.exit(this);
		}
		return kComponentVersion;
	}


}
