package com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink;

import com.meldevo.lib.microlink.SlaveEngine;
import com.meldevo.lib.microlink.interfaces.IMicroLinkSlaveClient;
import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageDescriptorFactory;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParameters;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolResourceLoader;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageDescriptorFactory;
import com.meldevo.m11.debug.M11Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for MicroLink slave clients: a SlaveEngine pushes updates into a queue, and one update
 * thread per instance drains that queue through processUpdate().
 */
public abstract class MicroLinkSlaveClient implements Runnable, IMicroLinkSlaveClient
{
	/**
	 * Lets the owner decide, from the execution counter given at construction, whether this
	 * instance is still current and may deliver its data.
	 */
	interface IMicroLinkSlaveClientRunner
   {
      boolean shouldIRun(long theExecutionCounter);
   };

	protected Object theCommStateTaskMutex;

	//Each subclass has a handle to its runner, which decides from
	//theAssociatedExecutionCounter whether that subclass is still in a
	//valid state and should keep running.
	protected long theAssociatedExecutionCounter;
	protected ICommParameters theCommParameters;

	/**
	 * Additions happen under this instance's lock, and run() reads and removes entries under it too.
	 */
	protected List<IMicrolinkUpdate> theUpdateQueue = new ArrayList<IMicrolinkUpdate>();
	protected boolean theActiveFlag = false;
	protected Thread theUpdateThread = null;
	protected IPermanentStorage thePermanentStorage;
	protected ComponentID theComponentId;
	protected IUsageDescriptorFactory theXmlInterpreter;
	protected SlaveEngine theSlaveEngine;
	protected IMicroLinkSlaveClientRunner theRunner;
	protected IProtocolResourceLoader theResourceLoader;

	public MicroLinkSlaveClient(
		 long theExecutionCounter,
		 Object theCommStateTaskMutex,
		 IMicroLinkSlaveClientRunner theRunner,
		 IPermanentStorage thePermanentStorage, 
		 ComponentID theComponentId, 
		 ICommParameters theParameters,
		 IProtocolResourceLoader theResourceLoader
		 )
	 {
		this.theAssociatedExecutionCounter = theExecutionCounter;
		// Shared with other clients and used by subclasses around publishing data, so a stopped
		// instance cannot publish after a newer one has started.
		this.theCommStateTaskMutex = theCommStateTaskMutex;
		this.theRunner     = theRunner;
		this.theResourceLoader = theResourceLoader;
		this.theXmlInterpreter = new UsageDescriptorFactory();
		this.theCommParameters = theParameters;
		this.thePermanentStorage = thePermanentStorage;
		this.theComponentId = theComponentId;
	 }

	 /**
	  * Can be called more than once, from outside or from the update thread itself; nulling the
	  * engine and the thread makes repeat calls do nothing.
	  */
	 public void stopProcessing()
	 {
		 Thread aTempThread = null;
		 synchronized (this)
		 {
			 theActiveFlag = false;
			 // Wakes the update thread from wait() so that it sees the cleared flag and leaves
			 // run().
			 notifyAll();

			 if (theSlaveEngine != null)
			 {
			 	theSlaveEngine.stopSlaveEngine();
			 	theSlaveEngine = null;
			 }

			 if (theUpdateThread != null)
			 {
			 	// term() runs while the lock is held, before the thread reference is dropped.
			 	term();
			 	aTempThread = theUpdateThread;
				theUpdateThread = null;
			 }
		 }

		 if (aTempThread != null)
	 	 {
	 		// Interrupting outside the lock keeps the lock short; the interrupt can also end a
	 		// wait() or sleep inside processUpdate().
	 		aTempThread.interrupt();
	 	 }
	 }

	 /**
	  * Starts the update thread only if none exists, but builds a new SlaveEngine on every call.
	  */
	 public void startProcessing()
	 {
		 synchronized (this)
		 {
			 if (M11Debug.Development) M11Debug.log("Starting MicroLinkSlaveClient Thread (theUpdateThread)");
			 theActiveFlag = true;
			 if (theUpdateThread == null)
			 {
			  theUpdateThread = new Thread(this, getThreadName());
			  theUpdateThread.start();
			  // init() runs after the thread has started. The lock is still held here, so the
			  // first queued update cannot be processed before init() returns.
			  init();
			 }

			 if (M11Debug.Development) M11Debug.log("Starting SlaveEngine");
			 theSlaveEngine = new SlaveEngine(this, thePermanentStorage, theComponentId);
			 theSlaveEngine.startSlaveEngine(theCommParameters, theResourceLoader);
		 }
	 }

	 public void run()
	 {
		 try
		 {
			 //This is a new runner and it has not stopped yet.
			 while (theActiveFlag == true)
			 {
				 //While there are items to process...
				 //The inner test is used so that we do not processes updates if we are no longer valid.
				 while (theActiveFlag == true)
				 {
					 // Items are handled in arrival order. This removal is done under the same lock
					 // that microlinkUpdate() holds while adding.
					 IMicrolinkUpdate aUpdate;
					 synchronized (this)
					 {
						 if (theUpdateQueue.size() == 0 || theActiveFlag == false) break;
						 aUpdate = theUpdateQueue.remove(0);
					 }
					 processUpdate(aUpdate);

				 }

				 //Now wait for something to happen...
				 synchronized (this)
				 {
					 try
					 {
						 //Check theActiveFlag in case one or more stopProcessing()
						 //calls came when were processing and will have done their
						 //cleanup and then should not call wait until we are re-run
						 //with a new instance of this class.
						 while (theUpdateQueue.size() == 0 && theActiveFlag == true)
						 {
							 // Any exception, including an interrupt, is swallowed here; the outer
							 // loop then checks the flag again.
							 wait();
						 }
				 }
					 catch (Exception e)
					 {
				 	}
				}
			}
			// A thread that leaves the loop on its own also releases the engine and calls term().
			stopProcessing();  //do any necessary cleanup...
		}
		catch (Exception e)
		{
			if (M11Debug.Development) M11Debug.log(getThreadName() + e);
		}
	 }

	 /**
	  * Callback from the SlaveEngine. An update is dropped when this client is inactive or the
	  * runner reports that it is no longer current.
	  */
	 public void microlinkUpdate(IMicrolinkUpdate theUpdate)
	 {
		 synchronized(this)
		 {
			 //The inner test is used so that we do not processes updates if we are no longer valid.
			 if (theActiveFlag == true && theRunner.shouldIRun(theAssociatedExecutionCounter))
			 {
			 	theUpdateQueue.add(theUpdate);
			 	notifyAll();
			 }
		 }
	 }

	 protected abstract void processUpdate(IMicrolinkUpdate up);
	 protected abstract void init();
	 protected abstract void term();
	 protected abstract String getThreadName();

}
