package com.meldevo.components.MicrolinkSlave.protocols.microlink;

import com.meldevo.components.MicrolinkSlave.Device.UsageDescriptorFactory;
import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParameters;
import com.meldevo.components.MicrolinkSlave.Interfaces.IProtocolResourceLoader;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptorFactory;
import com.meldevo.lib.microlink.SlaveEngine;
import com.meldevo.lib.microlink.interfaces.IMicroLinkSlaveClient;
import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base class for all microlink slave clients. It implements IMicroLinkSlaveClient to expose the interface to send
 * data to the microlink slave engine
 */
public abstract class MicroLinkSlaveClient implements Runnable, IMicroLinkSlaveClient
{
    /**
     * Decides per update whether this client should still act on data tagged with its execution
     * counter; consulted both when queuing an update and before pushing model data to the protocol
     * client.
     */
    interface IMicroLinkSlaveClientRunner
    {
        boolean shouldIRun(long executionCounter);
    }

    //********************* static variables **********************************
    private static final Logger theLogger = Logger.getLogger(MicroLinkSlaveClient.class);

    //********************* instance variables ********************************
	/**
	 * The queue of microlink updates that we add updates to when we receive them, and pull updates from
	 * to process when we get time to work on them
	 */
	protected List<IMicrolinkUpdate> theUpdateQueue = new ArrayList<IMicrolinkUpdate>();

	/**
	 * The counter that is associated with this microlink slave client, that keeps us from processing 
     * commState messages that may have been in the synchronized queue before the slave which owned us 
     * was shutdown
	 */ 
	protected long theAssociatedExecutionCounter;

    /**
     * These instance variables are shared by our holder
     */
	protected IMicroLinkSlaveClientRunner theRunner;
	/**
	 * Lock shared with the holder; the monitor subclass holds it while re-checking the runner and
	 * calling updateData, so a stop coordinated on the same lock cannot interleave with a data
	 * push.
	 */
	protected Object theCommStateTaskMutex;

    /**
     * Communication parameters handed to the slave engine when it is started
     */
    protected ICommParameters theCommParameters;

	/**
	 * Flag that indicates this client is active. This is used to determine when to notify the lock
	 * when a microlink update is placed on our queue. This is needed to avoid a race condition on
	 * the queue checking. Note that the flag does not indicate the life of the thread itself, as it
	 * will continue to sit around after it no longer wants to process microlink protocol stuff, or it
	 * will get killed externally, as slaves are reused until explicitly freed by the slave manager.  
	 */
	protected boolean theActiveFlag = false;
	
	/**
	 * The worker thread that runs this clients main while(1) loop polling the queue
	 */
	protected Thread theUpdateThread = null;

    /**
     * translates our FQUN names into their Microlink page and index values...Used only when allowing outside
     * agents to write data back out. We need to convert their FQUN to a og and usage
     */
    protected IUsageDescriptorFactory theXmlInterpreter;

    /**
     * Our slave engine this client is associated with (created at startProcessing)
     */
    protected SlaveEngine theSlaveEngine;

    /**
     * Passed to the slave engine together with the comm parameters every time startProcessing
     * creates a new engine.
     */
    protected IProtocolResourceLoader theResourceLoader;

    /**
     * Initialized Slave client. Assumes that the startProcessing() method will be called to start thread processing
     * of microlink updates. execution counter is used to tell if we should be processing our microlink data when we
     * get our own thread processing time...subclasses specific which is used
     *
     * @param theAssociatedExecutionCounter execution counter...subclasses specify what it is for
     * @param theCommStateTaskMutex microlink shutdown synchronization object for comm state task...subclass protocol
     * client needs to pass up our updates
     *
     */
    public MicroLinkSlaveClient(
                                long theAssociatedExecutionCounter,
                                Object theCommStateTaskMutex,
                                IMicroLinkSlaveClientRunner theRunner,
                                ICommParameters commParams,
                                IProtocolResourceLoader theResourceLoader)
    {
        this.theAssociatedExecutionCounter = theAssociatedExecutionCounter;
        this.theCommStateTaskMutex = theCommStateTaskMutex;
        this.theRunner = theRunner;
        this.theResourceLoader = theResourceLoader;
        theXmlInterpreter = new UsageDescriptorFactory();
        theCommParameters = commParams;
    }

    /**
     * Stop this client processing...Shut off the UpdateThread
     */
    public void stopProcessing()
    {
        // The thread is captured under the lock but interrupted after release, so stopProcessing
        // never interrupts while holding this monitor.
        Thread theThreadToKill = null;
        synchronized (this)
        {
            // Clearing the flag before notifyAll lets the waiting run loop wake, see the flag
            // false and leave its wait loop.
            theActiveFlag = false;
            notifyAll();
            if (theSlaveEngine != null)
            {
                // The engine is dropped on every stop; a later startProcessing always builds a
                // fresh SlaveEngine.
                theSlaveEngine.stopSlaveEngine();
                theSlaveEngine = null;
            }
            if (theUpdateThread != null)
            {
                // term runs inside the lock and before the thread reference is cleared, so
                // subclasses see the client already inactive but still owning its thread.
                term();
                theThreadToKill = theUpdateThread;
                theUpdateThread = null;
            }
        }
        // run this outside of synch block to avoid lock contention
        if (theThreadToKill != null)
        {
            theThreadToKill.interrupt();
        }
    }

    /**
     * start this working on the microlink processing
     */
    public void startProcessing()
    {
        synchronized (this)
        {
            if (theLogger.isDebugEnabled())
            {
                theLogger.debug("Starting MicroLinkSlaveClient Thread (theUpdateThread)");
            }
            theActiveFlag = true;
            // A thread left from an earlier start is reused; only when none exists is a new one
            // started and init called.
            if (theUpdateThread == null)
            {
                theUpdateThread = new Thread(this, getThreadName());
                theUpdateThread.start();
                // init runs after the thread has started, so the first updates may be processed
                // before init finishes.
                init();
            }
            if (theLogger.isDebugEnabled())
            {
                theLogger.debug("Starting SlaveEngine");
            }
            // A new engine is made on each start even when the thread already existed; calling
            // start twice without stop replaces the previous engine reference without stopping it.
            theSlaveEngine = new SlaveEngine(this);

            theSlaveEngine.startSlaveEngine(theCommParameters, theResourceLoader);
        }
    }

    /**
     * Does nothing when no engine is running, such as before start or after stop.
     */
    public void sendShutdownStartedSignal()
    {
        if (theSlaveEngine != null)
        {
            theSlaveEngine.sendShutdownStartedSignal();
        }
    }
    /**
     * run the main thread of this microlink client
     */
    public void run()
    {
        try
        {
            // Loops until theActiveFlag is cleared by stopProcessing or by a subclass in
            // processUpdate.
            while (theActiveFlag)
            {
                // process all queued requests until queue is empty
                while (theUpdateQueue.size() > 0 && theActiveFlag)
                {
                    // Each update is removed under the lock that microlinkUpdate holds while
                    // adding and processed after release, so updates are drained one at a time
                    // in arrival order.
                    IMicrolinkUpdate update;
                    synchronized (this)
                    {
                        update = theUpdateQueue.remove(0);
                    }
                    processUpdate(update);
                }

                // go to sleep until we get another request added
                synchronized (this)
                {
                    try
                    {
                        // The emptiness check and wait share the lock with microlinkUpdate, so an
                        // add and its notifyAll cannot slip in between the check and the wait.
                        while (theUpdateQueue.size() == 0 && theActiveFlag)
                        {
                            wait();
                        }
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
            }
            // When the loop exits because a subclass cleared the flag, the thread stops itself;
            // interrupting its own thread afterwards is harmless because the loop is already done.
            stopProcessing();
        }
        catch (Exception e)
        {
            // Any exception ends the thread; the client is then left without a worker until a
            // later stop and start.
            theLogger.error(getThreadName() + e);
        }
    }

    /**
	 * Update callback from the microlink slave engine. notify lock on us because
	 * our parent may be stopped and restarted which would just create us again
	 * @param update microlink update we need to process
	 */
	public void microlinkUpdate(IMicrolinkUpdate update)
	{
		// Updates arriving while inactive, or for a counter the runner rejects, are dropped rather
		// than queued.
		synchronized( this )
		{
			// add update to our queue if we should. only do if its for our execution counter
			if( theActiveFlag && theRunner.shouldIRun(theAssociatedExecutionCounter) )
			{
				theUpdateQueue.add(update);
				notifyAll();
			}
		}
	}

	//********************** instance methods *********************************
	/**
	 * subclasses process the update microlink value
	 * @param update microlink value update
	 */
	protected abstract void processUpdate(IMicrolinkUpdate update);

    // Template Method Pattern
    protected abstract void init();
    protected abstract void term();
    protected abstract String getThreadName();
}
