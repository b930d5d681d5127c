/*
 * Keeps a persisted list of scheduled shutdown entries and, on its own thread, orders an admin
 * shutdown ten minutes before the next enabled entry starts. It also maps a string shutdown
 * condition to and from the shutdown trigger list, and returns the first command file registered
 * for the shutdown-starting event. init() loads the schedule. set() saves a new one and wakes the
 * thread through theSyncLock. update() starts the thread once an active AllComponentsStarted event
 * arrives. Each pass of the thread cleans the schedule, picks the earliest entry that is not
 * overlapped, adjusts its length for DST, waits, then sets ShutdownNow; stop() ends the thread.
 */
package com.meldevo.m11.components.ShutdownBehavior;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.InsufficientRuntimeAvailable;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowRuntimeRemaining;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.TimeOnBatteryThresholdExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown.ScheduleEntry;
import com.meldevo.m11.ds.services.ShutdownBehavior.ShutdownCommandFile;
import com.meldevo.m11.ds.services.ShutdownBehavior.ShutdownCondition;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.ListOfCommandObjects;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
import com.meldevo.m11.ds.services.picard.ShutdownNow;
import com.meldevo.m11.ds.services.shutdownGroup.AddShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.RemoveShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.ShutdownTriggers;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Shutdown behavior is used to schedule an admin shutdown approximately 
 * 10 minutes before the ScheduledShutdown takes place.
 * 
 * Shutdown Behavior also manages the shutdown condition and provides the ShutdownCommandFile.
 *
 */
public class ShutdownBehavior implements IM11Component, IComponent, IDataSource, 
                                          IDataConsumer, IEventConsumer, 
                                          Runnable 
{
    private static final   String       kComponentName             = "ShutdownBehavior";
    /**
     * Component identity. Together with kScheduleShutdownEntry it is also the key under which the
     * schedule is read from and written to permanent storage.
     */
    static        final   ComponentID   kComponentID               = new ComponentID(kComponentName);
    private static final   String       kComponentVersion          = "1.0.0";
    
    /**
     * Set by init(). It is used to load the schedule there and to persist it from set() and
     * cleanSchedule(), so init() must run before either of those.
     */
    private                IPermanentStorage thePermanentStorage  = null;
    
    /**
     * Monitor that guards theScheduleShutdown and theUserChangedSchedule between set() and the
     * schedule thread. The thread waits on it, and set() notifies it to cut a wait short.
     */
    private                Object         theSyncLock                  = new Object();
    /**
     * Supplied by setDataSource(). Every read of the trigger list, the command objects and
     * ShutdownNow, and every trigger or ShutdownNow write, goes through it, so it must be set
     * before get(), set() or the thread use it.
     */
    private                IDataSource    theDataSource                = null;
    private                IEventProducer theEventProducer             = null;
    /**
     * Set once by stop() and never cleared, so after stop() any schedule thread started later
     * leaves its loop at once.
     */
    private                boolean        theQuitFlag                  = false;
    /**
     * Holds the thread created by the most recent active event in update(), so that stop() can
     * interrupt and join it.
     */
    private                Thread         theScheduleThread            = null;
    
    /**
     * Replaced in init() by the stored schedule, or by null when reading fails. Both get() and
     * run() treat null as having no schedule.
     */
    private                ScheduleShutdown theScheduleShutdown        = new ScheduleShutdown();
    /**
     * Set by set() when a new schedule arrives and cleared by run() when it takes an entry. While
     * it is true, run() abandons any pending wait and restarts its loop.
     */
    private                boolean          theUserChangedSchedule     = false;
    private static final   String           kScheduleShutdownEntry     = "ScheduleShutdown";
    
    /**
     * Thirty seconds in milliseconds. This is the longest single timed wait of the schedule
     * thread, so its time-based checks run at least this often.
     */
    private static final   int           k30Sec                        = 30000;
    private static final   int           kSecondsInMinute              = 60;
    /**
     * Added, in minutes, to an entry's start to get the moment the admin shutdown is initiated.
     */
    private static final   int           kAdminShutdownDelta           = -10;    // minutes
    
    
    // IM11Component
    public Object              getInstanceOf(ObjectId anId)
                               throws InvalidObjectIdException
    {
        Object retVal = null;
        
        // Only the M11Component and Component ids are answered, both with this object. Any other
        // id is logged and rejected with InvalidObjectIdException.
        if (anId.equals(M11Component.kOid))
        {
            retVal = this;
        }            
        else if (anId.equals(Component.kOid))
        {
            retVal = this;
        }
        else
        {
            DEBUG.Log(kComponentName, "Invalid Instance");
            throw new InvalidObjectIdException();
        }
        return retVal;
    }
    
    
    // IComponent 
    public void                init(IPermanentStorage anIPermanentStorage) 
                               throws ComponentFailureException 
    {
        // Stored before the read, so storage stays available for later writes even when the read
        // below fails.
        thePermanentStorage = anIPermanentStorage;
        
        try 
        {
            // Overwrites the field initializer. If readData() returns null or throws,
            // theScheduleShutdown ends up null: get() then reports an empty ScheduleShutdown, and
            // run() waits for set().
            this.theScheduleShutdown = (ScheduleShutdown)thePermanentStorage.readData(kComponentID, kScheduleShutdownEntry);
        }
        catch (Exception e)
        {
            theScheduleShutdown = null;
            if (OEMDebug.OEM)
            {
                OEMDebug.log("Could not read the shutdown schedule from the permanent storage.");
            }
        }
    }
    
    /**
     * Nothing is started here; the schedule thread is created by update() when the
     * AllComponentsStarted event arrives.
     */
    public void                start() throws ComponentFailureException 
    {
    }
    
    /**
     * The temporary storage is ignored; this simply delegates to start().
     */
    public void                start(ITemporaryStorage anITemporaryStorage) 
                               throws ComponentFailureException 
    {
        start();
    }
    
    public void                stop() 
    {
        // The flag makes the body run once; any later call does nothing.
        if (!theQuitFlag)
        {
            // Set before the interrupt, so that run() sees the flag at its loop test once it
            // leaves any wait.
            theQuitFlag = true;
            
            if (OEMDebug.OEM)
            {
                OEMDebug.log("Stopping the shutdown schedule thread...");
            }
            
            if (theScheduleThread != null)
            {
                // The interrupt breaks the thread out of theSyncLock.wait(). join() then blocks
                // until run() has returned. If the caller is itself interrupted during join(), the
                // wait is abandoned and only logged.
                theScheduleThread.interrupt();
                try
                {
                    theScheduleThread.join();
                }
                catch (InterruptedException ie)
                {
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log(ie);
                    }
                }
                
                theScheduleThread = null;
            }
        }
    }
    
    /**
     * The temporary storage is ignored; this delegates to stop().
     */
    public void                stop(ITemporaryStorage anITemporaryStorage) 
    {
        stop();
    }
    
    /**
     * Suspend and resume do nothing, so the schedule thread keeps running across them.
     */
    public void                suspend() {}
    public void                resume() {}
    
    public Object              getInterface(ObjectId anId)
                               throws InvalidObjectIdException
    {
        Object retVal = null;
        // Answers the same two ids as getInstanceOf() plus DataSource, DataConsumer and
        // EventConsumer, each with this object. Any other id raises InvalidObjectIdException.
        if (anId.equals(M11Component.kOid))
        {
            retVal = this;
        }            
        else if (anId.equals(Component.kOid))
        {
            retVal = this;
        }
        else if (anId.equals(DataSource.kOid))
        {
            retVal = this;
        }
        else if (anId.equals(DataConsumer.kOid))
        {
            retVal = this;
        }
        else if (anId.equals(EventConsumer.kOid))
        {
            retVal = this;
        }
        else
        {
            throw new InvalidObjectIdException("Interface Not Supported");
        }
        return retVal;
    }
    
    public String              getComponentName()
    {
        return kComponentName;
    }
    
    public ComponentID         getComponentID()
    {
        return kComponentID;
    }
    
    public String              getComponentVersion()
    {
        return kComponentVersion;
    }
    
    
    // IDataSource 
    public GetResult           get(ObjectId anOid) 
                               throws InvalidObjectIdException, CommunicationException
    {
        // One result object is filled by whichever branch matches. Unsupported ids throw rather
        // than returning it empty.
        GetResult result = new GetResult();
        
        if (anOid.equals(ShutdownCondition.kOid))
        {
            String shutdownCondition = null;
            
            // Get list of shutdown triggers and look for the relevent ones
            // The set of values for the shutdown condition variable is 
            // { immediately, timed, run_limit }
            boolean lowBat = false;
            boolean onBatTime = false;
            boolean runtime = false;
            
            // The trigger list is read through the data source and cloned before iteration, so the
            // loop walks its own vector rather than the one returned.
            Vector tempShutdownTriggers = 
                (Vector) theDataSource.get(
                    ShutdownTriggers.kOid).getValue();
            
            // loop through all trigger inputs to check for our specific cases
            Vector localShutdownTriggers = (Vector)(tempShutdownTriggers.clone());
            VariableBinding tempVb = null;
            
            for (Iterator iter = localShutdownTriggers.iterator(); iter.hasNext();)
            {
                tempVb = (VariableBinding) iter.next();
                ObjectId anOid2 = tempVb.getObjectId();
                // Only the object id of each binding matters, not its value. Each flag is set if
                // its event id appears anywhere in the list.
                if (anOid2.equals(PowerFailed.kOid))
                {
                    lowBat = true;
                }
                else if (anOid2.equals(TimeOnBatteryThresholdExceeded.kOid))
                {
                    onBatTime = true;
                }
                else if (anOid2.equals(InsufficientRuntimeAvailable.kOid))
                {
                    runtime = true;
                }
            }
            
            // determine which option best describes the settings
            if (lowBat)
            {
                // PowerFailed takes precedence over TimeOnBatteryThresholdExceeded; with neither
                // present, including an empty list, the answer is run_limit. For example, triggers
                // {TimeOnBatteryThresholdExceeded, PowerFailed} give immediately.
                shutdownCondition = "immediately";
            }
            else if (onBatTime)
            {
                shutdownCondition = "timed";
            }
            else
            {
                shutdownCondition = "run_limit";
            }
            
            result.setValue(shutdownCondition);
        }
        else if (anOid.equals(ScheduleShutdown.kOid))
        {
            // With no schedule loaded, a fresh ScheduleShutdown is returned instead of null.
            if (theScheduleShutdown == null)
            {
                result.setValue(new ScheduleShutdown());
            }
            else
            {
                result.setValue(theScheduleShutdown);
            }
        }
        else if (anOid.equals(ShutdownCommandFile.kOid))
        {
            try
            {
                // get list of command objects
                Hashtable listOfCommandObjects = 
                    (Hashtable) theDataSource.get(ListOfCommandObjects.kOid).getValue();
                
                // get array of shutdown reason commands
                Vector commandFileArray = (Vector) listOfCommandObjects.get(
                    (ShutdownStarting.kOid).toString());
                
                // The Hashtable is keyed by the string form of the ShutdownStarting id, and a
                // missing key is reported as an unsupported id. If the vector is empty, get(0)
                // below throws ArrayIndexOutOfBoundsException, which is not caught here.
                if (commandFileArray == null)
                {
                    throw new InvalidObjectIdException();
                }
                    
                // only the first command file is returned
                CommandFile retVal = (CommandFile) commandFileArray.get(0);
                
                // A null first element is also reported as an unsupported id.
                if (retVal == null)
                {
                    throw new InvalidObjectIdException();
                }
                    
                result.setValue(retVal);
            }
            catch (CommunicationException ce)
            {
                // Communication failures from the data source are printed to standard output and
                // rethrown wrapped in a new CommunicationException. The InvalidObjectIdExceptions
                // above pass straight out.
                System.out.println("Exception " + ce.getMessage() + " " + ce.getClass());
                
                throw new CommunicationException(ce);
            }
        }
        else
        {
            // The id is none of ShutdownCondition, ScheduleShutdown or ShutdownCommandFile.
            throw new InvalidObjectIdException();
        }
        return result;
    }
    
    public GetResult           get(ObjectId anOid, Object aMask) 
                               throws InvalidObjectIdException, 
                                      CommunicationException, InvalidValueException
    {
        // Masked reads are not supported for any id.
        throw new InvalidObjectIdException();
    }

    public GetResult           get(ObjectId anOid, int anInterval) 
                               throws InvalidObjectIdException, 
                                      CommunicationException
    {
        // Interval reads are not supported for any id.
        throw new InvalidObjectIdException();
    }


    // IDataConsumer 
    public SetResult           set(ObjectId anOid, Object anObject) 
                               throws InvalidValueException, 
                                      InvalidObjectIdException, 
                                      CommunicationException
    {
        // Unrecognized ids or values throw. Failures of the downstream data-source calls return an
        // unsuccessful result instead.
        SetResult result = new SetResult();
        
        if (anOid.equals(ShutdownCondition.kOid))
        {
            // The value must be exactly of class String; a null value throws NullPointerException
            // at getClass().
            if (anObject.getClass() == String.class)
            {
                String shutdownCondition = (String)anObject;
                
                // Matching is case-insensitive. The immediately branch only adds PowerFailed and
                // removes nothing, so existing timed or runtime triggers stay; get() still reports
                // immediately, because PowerFailed wins there.
                if (shutdownCondition.equalsIgnoreCase("immediately"))
                {
                    // Add powerFailed to triggers
                    try
                    {
                        // Each trigger is sent as a binding of its event id to the value 0.
                        VariableBinding anotherVb = new VariableBinding(PowerFailed.kOid, new Integer(0));
                        theDataSource.set(AddShutdownTrigger.kOid, anotherVb);
                    
                        result.setSuccessful(true);
                    }
                    catch (Exception e)
                    {
                        // Any failure marks the result unsuccessful instead of throwing.
                        result.setSuccessful(false);
                    }
                }
                else if (shutdownCondition.equalsIgnoreCase("timed"))
                {
                    try
                    {
                        //Remove powerFailed  from triggers
                        VariableBinding anotherVb = new VariableBinding(PowerFailed.kOid, new Integer(0));
                        // PowerFailed is removed first, then TimeOnBatteryThresholdExceeded and
                        // LowRuntimeRemaining are added. If a later call fails, the earlier ones
                        // have already taken effect and the result only reports failure.
                        theDataSource.set(RemoveShutdownTrigger.kOid, anotherVb);
                        // Add timeOnBatteryThresholdExceeded to triggers
                        anotherVb = new VariableBinding(
                            TimeOnBatteryThresholdExceeded.kOid, new Integer(0));
                        theDataSource.set(AddShutdownTrigger.kOid, anotherVb);
                        // Add lowRuntimeRemaining to triggers
                        anotherVb = new VariableBinding(LowRuntimeRemaining.kOid, new Integer(0));
                        theDataSource.set(AddShutdownTrigger.kOid, anotherVb);
                    
                        result.setSuccessful(true);
                    }
                    catch (Exception e)
                    {
                        result.setSuccessful(false);
                    }
                }
                else if (shutdownCondition.equalsIgnoreCase("run_limit"))
                {
                    try
                    {
                        //Remove powerFailed  from triggers
                        VariableBinding anotherVb = new VariableBinding(PowerFailed.kOid, new Integer(0));
                        // After PowerFailed and TimeOnBatteryThresholdExceeded are removed, get()
                        // falls through to run_limit, because neither id remains in the trigger
                        // list.
                        theDataSource.set(RemoveShutdownTrigger.kOid, anotherVb);
                        // Remove timeOnBatteryThresholdExceeded from triggers
                        anotherVb = new VariableBinding(
                            TimeOnBatteryThresholdExceeded.kOid, new Integer(0));
                        theDataSource.set(RemoveShutdownTrigger.kOid, anotherVb);
                        // Add lowRuntimeRemaining to triggers
                        anotherVb = new VariableBinding(LowRuntimeRemaining.kOid, new Integer(0));
                        theDataSource.set(AddShutdownTrigger.kOid, anotherVb);
                    
                        result.setSuccessful(true);
                    }
                    catch (Exception e)
                    {
                        result.setSuccessful(false);
                    }
                }
                else
                {
                    // Invalid value
                    throw new InvalidValueException();
                }
            }
            else
            {
                // invalid value
                throw new InvalidValueException();
            }
        }
        else if (anOid.equals(ScheduleShutdown.kOid))
        {
            // The value must be exactly of class ScheduleShutdown, so subclasses are rejected;
            // null throws NullPointerException.
            if (anObject.getClass() == ScheduleShutdown.class)
            {
                ScheduleShutdown scheduleShutdown = (ScheduleShutdown)anObject;
                
                if (OEMDebug.OEM)
                {
                    OEMDebug.log("Received a new scheduled shutdown list.");
                }

                // always save what is asked for...
                try 
                {
                    // The schedule is persisted before the handoff. A storage failure is only
                    // logged, and the new schedule still takes effect in memory.
                    thePermanentStorage.writeData(kComponentID, kScheduleShutdownEntry, scheduleShutdown);
                }
                catch (Exception ee)
                {
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log(ee);
                    }
                }
                
                // hand the new schedule to the schedule thread and wake it up
                synchronized (theSyncLock)
                {
                    // Set under the lock, so the thread never sees the new schedule without the
                    // flag. notify() wakes the thread from whichever wait it is in, and the flag
                    // makes its timing loop drop the entry it was waiting on.
                    theScheduleShutdown = scheduleShutdown;
                    theUserChangedSchedule = true;
                    theSyncLock.notify();
                }
                // Success is reported even when the write to permanent storage failed.
                result.setSuccessful(true);
            }
            else
            {
                throw new InvalidValueException();
            }
        }
        else
        {
            throw new InvalidObjectIdException();
        }
        
        return result;
    }
    
    /**
     * Returns Enumeration of Oids supported
     * @return Supported Oids
     */
    public Enumeration         getSupportedOids()
    {
        // Lists the same three ids that get() answers; set() accepts only ShutdownCondition and
        // ScheduleShutdown.
        Vector supportedOids = new Vector();
        
        supportedOids.addElement(ShutdownCondition.kOid);
        supportedOids.addElement(ScheduleShutdown.kOid);
        supportedOids.addElement(ShutdownCommandFile.kOid);
        
        return supportedOids.elements();
    }

    
    // IDataSource 
    public void                setDataSource(IDataSource anIDataSource)
    {
        theDataSource = anIDataSource;
    }
    
    
    // IEventConsumer 
    /**
     * Called to register an IM11Component as a producer of events.  
     * Via the registerEventConsumer method
     * @param anIEventProducer IEventProducer to be registered.
     * @throws RegistrationException
     */
    public void                registerEventProducer(IEventProducer anIEventProducer) throws RegistrationException
    {   
        // Stored so that unRegisterEventProducer() can detach later. Registering back with the
        // producer is what lets update() receive the consumed events.
        theEventProducer = anIEventProducer;
        
        theEventProducer.registerEventConsumer(this);
    }
    
    /**
     * Called to unregister an IEventProducer.
     * @param anIEventProducer IEventProducer to be unregistered
     * @throws RegistrationException
     */
    public void                unRegisterEventProducer(IEventProducer anIEventProducer)
      throws RegistrationException
    {
        // Unregisters from the stored producer, whatever producer is passed in. Without a prior
        // registration, theEventProducer is null and this throws NullPointerException.
        theEventProducer.unRegisterEventConsumer(this);
        
        theEventProducer = null;
    }
    
    /**
     * returns Enumeration of Oids consumed
     * @return Oids consumed
     */
    public Enumeration         getConsumedEvents()
    {
        Vector consumedEvents = new Vector();
        // Only AllComponentsStarted is listed, and update() treats any active event it receives as
        // the start signal.
        consumedEvents.add(AllComponentsStarted.kOid);
        
        return consumedEvents.elements();
    }
    
    /**
     * Update method called by IEventProducer
     * @param anEvent Event that has occured 
     */
    public void                update(Event anEvent)
    {
        // Only an active event starts a thread. Each such event creates a new thread and replaces
        // the reference kept for stop().
        if (anEvent.isActive())
        {
            theScheduleThread = new Thread( this, this.getClass().toString());
        
            theScheduleThread.start();
        }
    }
    
    
    // Runnable 
    public void                run()
    {
        if (OEMDebug.OEM)
        {
            OEMDebug.log("The scheduled shutdown thread started.");
        }
        
        // Each pass reads the schedule under the lock, computes the timing outside it, waits for
        // the initiation time, and then orders the shutdown under the lock. The loop ends once
        // theQuitFlag is set.
        while (!theQuitFlag)
        {
            boolean        enable            = false;
            Date           startDate         = null;
            long           lengthMinutes     = 0;
            ScheduleEntry  targetEntry       = null;
            // Replaced below when the schedule is enabled; otherwise the value is not used.
            Calendar       now               = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            
            // Sync on user access
            synchronized (theSyncLock)
            {
                // if the schedule is missing or disabled, wait for the user to change it
                if ((theScheduleShutdown == null) || (!theScheduleShutdown.getEnable()))
                {
                    enable = false;
                    
                    try
                    {
                        // Waits with no timeout until set() notifies. An interrupt comes from
                        // stop(), and continue returns to the loop test, which then sees
                        // theQuitFlag.
                        theSyncLock.wait();
                    }
                    catch (InterruptedException ie)
                    {
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log(ie);
                        }
                        continue;
                    }
                }
                
                // Checked again because the wait above can end with a schedule that is still null
                // or disabled. In that case enable stays false and the pass restarts.
                if ((theScheduleShutdown != null) && theScheduleShutdown.getEnable())
                {
                    // walk the list of entries for the next earliest entry
                    now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    
                    // nextEntry() also cleans the schedule and may write it to storage, all while
                    // holding the lock. A concurrent set() waits at its synchronized block until
                    // this finishes.
                    targetEntry = nextEntry(theScheduleShutdown, now);
                    
                    if (targetEntry == null)
                    {
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log("No defined next shutdown, restarting scheduled shutdown thread loop.");
                        }
                        
                        // With no upcoming enabled entry, wait for a change or 30 seconds, then
                        // start the loop over, where a disabled or missing schedule waits again.
                        try
                        {
                            theSyncLock.wait(k30Sec);
                        }
                        catch (InterruptedException ie)
                        {
                            if (OEMDebug.OEM)
                            {
                                OEMDebug.log(ie);
                            }
                        }
                        continue;
                    }
                    
                    // Values are copied out under the lock. Clearing the flag here means that only
                    // changes made after this pick can abort the wait below.
                    enable = targetEntry.getEnable();
                    startDate = targetEntry.getStartDate();
                    lengthMinutes = targetEntry.getLengthMinutes();
                    theUserChangedSchedule = false;
                }
            }
            // sync lock release
            
            
            if (!enable)
            {
                if (OEMDebug.OEM)
                {
                    OEMDebug.log("Shutdown disabled, restarting scheduled shutdown thread loop.");
                }
                
                continue;
            }
            
            if (M11Debug.Development)
                M11Debug.log(M11Debug.kSeverityDevelopment, theScheduleShutdown, "Shutdown is scheduled");

            // at this  point, the next shutdown should be valid...
            if (M11Debug.Development)
                M11Debug.log(M11Debug.kSeverityDevelopment, now.getTime(), "now_zulu");
            
            // GMT calendar for the moment the shutdown is due. Its clone is moved ten minutes
            // earlier to give the initiation time, so a start of 03:00 gives initiation at 02:50.
            Calendar next_shutdown_zulu = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            next_shutdown_zulu.setTime(startDate);
            
            if (M11Debug.Development)
                M11Debug.log(M11Debug.kSeverityDevelopment, next_shutdown_zulu.getTime(), "next_shutdown_zulu (before advancing)");
            
            Calendar shutdown_initiate_zulu = (Calendar)next_shutdown_zulu.clone();
            shutdown_initiate_zulu.add(Calendar.MINUTE, kAdminShutdownDelta);
            
            if (M11Debug.Development)
                M11Debug.log(M11Debug.kSeverityDevelopment, shutdown_initiate_zulu.getTime(), "shutdown_initiate_zulu");
            
            // compare start and end of the shutdown in the local time zone to detect DST transitions
            Calendar lStart = Calendar.getInstance();
            lStart.setTime(targetEntry.getStartDate());
            
            Calendar lEnd = Calendar.getInstance();
            lEnd.setTime(targetEntry.getStartDate());
            lEnd.add(Calendar.MINUTE, (int)targetEntry.getLengthMinutes());
            
            if (lStart.getTimeZone().inDaylightTime(lStart.getTime()) && 
                !lEnd.getTimeZone().inDaylightTime(lEnd.getTime()))
            {
                // on the transition from DST to standard time the
                // DST savings are added to the shutdown duration
                int dstAdjust = lStart.getTimeZone().getDSTSavings() / 60000;
                
                if (OEMDebug.OEM)
                {
                    OEMDebug.log("A DST to ST transition has been detected to occur during the next shutdown.");
                }
                
                if (OEMDebug.OEM)
                {
                    OEMDebug.log("Shutdown duration to be adjusted by " + dstAdjust + " mins.");
                }
                
                lengthMinutes += dstAdjust;
            }
            else if (!lStart.getTimeZone().inDaylightTime(lStart.getTime()) && 
                     lEnd.getTimeZone().inDaylightTime(lEnd.getTime()))
            {
                // on the transition from standard time to DST the savings are subtracted,
                // as long as the shortened end still falls into DST
                int dstAdjust = (lEnd.getTimeZone().getDSTSavings() / 60000) * -1;
                
                lEnd.add(Calendar.MINUTE, dstAdjust);
                
                if (lEnd.getTimeZone().inDaylightTime(lEnd.getTime()))
                {
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log("A ST to DST transition has been detected to occur during the next shutdown.");
                    }
                    
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log("Shutdown duration to be adjusted by " + dstAdjust + " mins.");
                    }
                    
                    lengthMinutes += dstAdjust;
                }
            }
            
            
            // note: round up to a multiple of 6 minutes (1/10 of an hour);
            //       a non-positive length becomes 6 minutes
            long next_shutdown_length_minutes = lengthMinutes;
            // Integer division rounds up to a multiple of 6. For example, 20 gives (20 + 5) / 6 *
            // 6 = 24, 61 gives 66 / 6 * 6 = 66, and 60 stays 60.
            next_shutdown_length_minutes =  ( next_shutdown_length_minutes + 5 ) / 6 * 6; 
            if (next_shutdown_length_minutes <= 0)
            {
                next_shutdown_length_minutes = 6;
            }
            
            if (M11Debug.Development)
                M11Debug.log(M11Debug.kSeverityDevelopment, "next_shutdown_length_minutes: " + next_shutdown_length_minutes);
            
            if (OEMDebug.OEM)
            {
                OEMDebug.log("Shutdown initiation time: " + shutdown_initiate_zulu.getTime());
                OEMDebug.log("Shutdown duration in minutes: " + next_shutdown_length_minutes);
            }
            
            // Wait until shutdown_initiate_zulu to activate shutdown.
            // Use 30 second periods while testing user interrupts.
            while ((Calendar.getInstance().before(shutdown_initiate_zulu)) && (!theQuitFlag))
            {
                synchronized (theSyncLock)
                {
                    // Leaves the timing loop; the check after it sees the same flag and restarts
                    // the outer loop with the new schedule.
                    if (theUserChangedSchedule) 
                    {
                        break;
                    }
                    else
                    {
                        try 
                        {
                            theSyncLock.wait(k30Sec);
                        }
                        catch (InterruptedException anIE)
                        {
                            OEMDebug.log(anIE);
                            // An interrupt here comes from stop(), and setting the flag ends both
                            // loops.
                            theQuitFlag = true;
                        }
                    }
                }
            }
            
            // Reached either because of the quit flag, which ends the thread, or because the
            // initiation time arrived or the schedule changed; those two cases are handled under
            // the lock.
            if (!theQuitFlag)
            {
                // No user input or interupt .. set the admin comm level shutdown
                synchronized (theSyncLock)
                {
                    // A change made between leaving the wait and taking the lock is caught here
                    // too. The pass is then abandoned without ordering a shutdown or cleaning the
                    // schedule.
                    if (theUserChangedSchedule)
                    {
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log("The shutdown scheduled has been changed, shutdown process aborted.");
                        }
                        continue;
                    }
                    
                    // round the current time to the nearest second
                    final int kMSInS = 1000;
                    // Rounds to the nearest whole second. For example, 1234567 ms has remainder
                    // 567, which is at least 500, so it becomes 1235000; 1234400 has remainder 400
                    // and becomes 1234000.
                    long now_ms = new Date().getTime();
                    long delta_now = now_ms - (now_ms / kMSInS) * kMSInS;
                    
                    if (delta_now >= (long)(kMSInS / 2))
                    {
                        now_ms = now_ms + (kMSInS - delta_now);
                    }
                    else
                    {
                        now_ms = now_ms - delta_now;
                    }
                    
                    // Milliseconds from the rounded now to the entry's start. If the thread woke
                    // on time this is about 600000, or ten minutes; if the start has already
                    // passed, it is clamped to 0 below.
                    long actual_shutdown_delta_ms = next_shutdown_zulu.getTime().getTime() - now_ms;
                    
                    if (actual_shutdown_delta_ms < 0)
                    {
                        actual_shutdown_delta_ms = 0; 
                    }
                    
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log("Actual shutdown delta in milliseconds: " + actual_shutdown_delta_ms);
                    }
                    
                    ShutdownNow currentAdminShutdown = null;
                    
                    // Get current admin shutdown, if any
                    try
                    {
                        // Any pending admin shutdown is read back through the data source. A
                        // failed read is logged and leaves null, so it is handled as if none were
                        // pending.
                        currentAdminShutdown = 
                            (ShutdownNow)theDataSource.get(ShutdownNow.kOid).getValue();
                    }
                    catch (Exception e)
                    {
                        if (M11Debug.Critical)
                            M11Debug.log(e);
                    }
                    
                    // if currently no admin shutdown, set the shutdown
                    if (currentAdminShutdown == null)
                    {
                        if (M11Debug.Development)
                            M11Debug.log(M11Debug.kSeverityDevelopment, "ShutdownBehavior.run(): Ordering admin shutdown.  actual_shutdown_delta_ms: " + actual_shutdown_delta_ms);
                    
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log("Calling for the admin shutdown...");
                        }
                        
                        // Passes the remaining delay in whole seconds, the restart-after-delay
                        // shutoff type, and the rounded length in seconds. For example, a 600000
                        // ms delay and a 24-minute length give 600 and 1440.
                        ShutdownNow adminShutdown = 
                            new ShutdownNow((int)(actual_shutdown_delta_ms / 1000),
                                            InverterShutoffType.kUPSRestartsAfterDelay,
                                            (int)next_shutdown_length_minutes * kSecondsInMinute);
                        
                        try
                        {
                            // A failed set is only logged. The schedule is still cleaned below, so
                            // this occurrence is not retried.
                            theDataSource.set(ShutdownNow.kOid, adminShutdown);
                        }
                        catch (Exception e)
                        {
                            if (M11Debug.Critical)
                                M11Debug.log(e);
                        }
                    }
                    else
                    {
                        if (M11Debug.Development)
                            M11Debug.log(M11Debug.kSeverityDevelopment, "ShutdownBehavior.run(): Admin shutdown already in progress.  Scheduled shutdown supressed.");
                        
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log("Admin shutdown in process: canceling scheduled shutdown.");
                        }
                    }
                    
                    // clean up the schedule with regard to periodic entries
                    cleanSchedule(theScheduleShutdown, next_shutdown_zulu);
                }
            }
        }
    }

    
    /**
     * Returns the enabled entry with the earliest start strictly after the given time that
     * overlapped() does not reject, or null if there is none. Cleaning first moves periodic
     * entries past that time and drops expired one-time ones, so every enabled periodic entry is
     * then a candidate.
     */
    private ScheduleEntry nextEntry(ScheduleShutdown anIScheduleShutdown, 
                                    Calendar anICalendar)
    {
        // first, clean the schedule if needed, if weekly or daily and past the period
        this.cleanSchedule(anIScheduleShutdown, anICalendar);
        
        ScheduleEntry  lTargetEntry     = null;
        Calendar       lTargetStart     = null;
        Calendar       lSchedStart      = null;
        
        for (Iterator iter = anIScheduleShutdown.iterator(); iter.hasNext();)
        {
            ScheduleEntry lSchedEntry = (ScheduleEntry)(iter.next());
            
            // if disabled, skip
            if (!lSchedEntry.getEnable())
            {
                continue;
            }
            
            // keep the earliest enabled entry that starts after the given time
            lSchedStart = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            lSchedStart.setTime(lSchedEntry.getStartDate());
            
            // An entry starting exactly at the given time is not chosen. Only an entry earlier
            // than the current best is tested for overlap.
            if (lSchedStart.after(anICalendar))
            {
                if (lTargetStart == null || lTargetStart.after(lSchedStart))
                {
                    // if overlapped, skip this entry
                    if (!this.overlapped(anIScheduleShutdown, lSchedEntry))
                    {
                        lTargetStart = lSchedStart;
                        lTargetEntry = lSchedEntry;
                    }
                    else
                    {
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log("Skipping overlapped scheduled shutdown.");
                        }
                    }
                }
            }
        }
        
        if (lTargetEntry != null)
        {
            if (OEMDebug.OEM)
            {
                OEMDebug.log("Next scheduled shutdown:");
                OEMDebug.log("Execution time: " + lTargetEntry.getStartDate().toString());
                OEMDebug.log("Shutdown duration: " + lTargetEntry.getLengthMinutes());
                OEMDebug.log("Periodicity: " + lTargetEntry.getPeriodicity());
            }
        }
        else
        {
            if (OEMDebug.OEM)
            {
                OEMDebug.log("No next scheduled shutdown.");
            }
        }

        return lTargetEntry;
    }

    
    /**
     * Returns a millisecond correction, judged in the default zone. Moving from standard time into
     * DST gives minus the savings, moving out of DST gives plus the savings, and 0 if either
     * argument is null or both dates share a DST state. Adding whole days to a GMT calendar keeps
     * the UTC hour, so with a one-hour saving, a 01:00 local standard-time start reads 02:00 in
     * DST; the -3600000 bias returns it to 01:00.
     */
    private int getDaylightSavingsBias(Calendar aCurrentDate, 
                                           Calendar aNextDate) 
    {
        int retVal = 0;
        
        if (aCurrentDate != null && aNextDate != null)
        {
            Calendar lCurrent = Calendar.getInstance();
            Calendar lNext = Calendar.getInstance();
                
            lCurrent.setTime(aCurrentDate.getTime());
            lNext.setTime(aNextDate.getTime());
            
            if (!lCurrent.getTimeZone().inDaylightTime(lCurrent.getTime()) &&
                lNext.getTimeZone().inDaylightTime(lNext.getTime()))
            {
                // standard time to DST: move the next date back
                retVal = lNext.getTimeZone().getDSTSavings() * -1;
            }
            
            // Moving out of DST adds the savings, shifting the UTC instant later so that the local
            // hour is kept.
            if (lCurrent.getTimeZone().inDaylightTime(lCurrent.getTime()) &&
                !lNext.getTimeZone().inDaylightTime(lNext.getTime()))
            {
                retVal = lNext.getTimeZone().getDSTSavings();
            }
        }
        
        return retVal;
    }
    
    /**
     * Updates the schedule in place up to the given time and leaves disabled entries alone.
     * Enabled one-time entries at or before that time are removed; enabled daily and weekly
     * entries at or before it move to their first occurrence after it, with a DST correction. Any
     * change is written to permanent storage, and a failed write is only logged.
     */
    private void cleanSchedule(ScheduleShutdown anIScheduleShutdown, Calendar anICalendar)
    {
        if (OEMDebug.OEM)
        {
            OEMDebug.log("Cleaning the shutdown schedule based on the following time: " + anICalendar.getTime());
        }
        
        boolean lWriteUpdate = false;
        Iterator lIter = anIScheduleShutdown.iterator();
        
        while (lIter.hasNext())
        {
            ScheduleEntry lEntry = (ScheduleEntry) lIter.next();
            
            // we only care about enabled shutdowns
            if (!lEntry.getEnable())
            {
                continue;
            }
            
            // Periodicity codes are 2 for one-time, 1 for weekly and 0 for daily. Entries with
            // other values are neither removed nor advanced.
            if (lEntry.getPeriodicity() == 2) // one-time
            {
                // in this case we want to remove the entry from the list
                Calendar lEntryDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                lEntryDate.setTime(lEntry.getStartDate());
                
                // A start equal to the cut-off also counts as expired. Removing through the
                // iterator lets the walk continue.
                if (!lEntryDate.after(anICalendar))
                {
                    lIter.remove();
                    lWriteUpdate = true;
                    
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log("Removing expired one-time shutdown.");
                    }
                }
            }
            else if (lEntry.getPeriodicity() == 1) // weekly
            {
                Calendar lCurrentDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                Calendar lNextDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    
                // lCurrentDate keeps the stored start for the DST comparison, while lNextDate is
                // advanced.
                lCurrentDate.setTime(lEntry.getStartDate());
                lNextDate.setTime(lEntry.getStartDate());
                
                // advance by whole periods until the next date is after the given time
                if (!lNextDate.after(anICalendar))
                {
                    // Whole weeks are added until the date is strictly after the cut-off. For
                    // example, an entry stored 10 days before the cut-off, at the same time of
                    // day, moves forward 2 weeks to 4 days after it.
                    while (!lNextDate.after(anICalendar))
                    {
                        lNextDate.add(Calendar.WEEK_OF_YEAR, 1);
                    }
                    
                    // adjust for daylight savings
                    int lBiasAdjust = getDaylightSavingsBias(lCurrentDate, lNextDate);
                    
                    if (lBiasAdjust != 0)
                    {
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log("Adjusting scheduled shutdown by " + lBiasAdjust + " milliseconds for DSL transition.");
                        }
                        
                        lNextDate.add(Calendar.MILLISECOND, lBiasAdjust);
                    }
                    
                    // The entry is changed in place, so the schedule object held by run() sees the
                    // new start at once.
                    lEntry.setStartDate(lNextDate.getTime());
                    
                    lWriteUpdate = true;
                    
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log("Weekly scheduled shutdown rescheduled for: " + lNextDate.getTime().toString());
                    }
                }
            }
            else if (lEntry.getPeriodicity() == 0) // daily
            {
                Calendar lCurrentDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                Calendar lNextDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    
                lCurrentDate.setTime(lEntry.getStartDate());
                lNextDate.setTime(lEntry.getStartDate());
                
                // advance by whole periods until the next date is after the given time
                if (!lNextDate.after(anICalendar))
                {
                    // Example: a start at 02:00 on day D with a cut-off at 10:00 on day D+2 steps
                    // through D+1 and D+2 to D+3 at 02:00, the first occurrence after the cut-off.
                    while (!lNextDate.after(anICalendar))
                    {
                        lNextDate.add(Calendar.DAY_OF_YEAR, 1);
                    }
                    
                    // adjust for daylight savings
                    int lBiasAdjust = getDaylightSavingsBias(lCurrentDate, lNextDate);
                    
                    if (lBiasAdjust != 0)
                    {
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log("Adjusting scheduled shutdown by " + lBiasAdjust + " milliseconds for DSL transition.");
                        }
                        
                        lNextDate.add(Calendar.MILLISECOND, lBiasAdjust);
                    }
                    
                    lEntry.setStartDate(lNextDate.getTime());
                    
                    lWriteUpdate = true;
                    
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log("Daily scheduled shutdown rescheduled for: " + lNextDate.getTime().toString());
                    }
                }
            }
        }
        
        // Evaluated after the walk, so a schedule emptied by removals, or empty from the start, is
        // disabled and written. run() then waits for set(), because getEnable() is false.
        if (anIScheduleShutdown.numEntries() == 0)
        {
            anIScheduleShutdown.setEnable(false);
            lWriteUpdate = true;
        }
        
        if (lWriteUpdate)
        {
            try 
            {
                // Writes the same object that run() holds, including any changes made through
                // nextEntry().
                thePermanentStorage.writeData(kComponentID, kScheduleShutdownEntry, anIScheduleShutdown);
            }
            catch (Exception ee)
            {
                if (OEMDebug.OEM)
                {
                    OEMDebug.log(ee);
                }
                
            }
        }
    }

    /**
     * Tells whether anEntry should yield to another list entry whose span intersects its own. With
     * equal periodicities the earlier start wins, and at equal starts the longer length wins; with
     * different periodicities isPeriodicityOverlap() decides. Every list entry is compared,
     * disabled ones included. anEntry is also compared with itself, which never marks it, because
     * equal starts with equal lengths fail the shorter-length test.
     */
    private boolean overlapped(ScheduleShutdown anIScheduleShutdown, ScheduleEntry anEntry)
    {
        Iterator        lIter     = anIScheduleShutdown.iterator();
        boolean         overlapped   = false;
        Calendar        lEntryStart  = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Calendar        lListEntryStart  = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        ScheduleEntry   lListEntry = null;
        
        lEntryStart.setTime(anEntry.getStartDate());
        
        while (lIter.hasNext())
        {
            lListEntry = (ScheduleEntry) lIter.next();
            
            // One matching entry is enough; the flag is never reset, so later entries cannot clear
            // it.
            if (overlapCheck(anEntry, lListEntry))
            {
                if (isPeriodicitySame(anEntry, lListEntry))
                {
                    lListEntryStart.setTime(lListEntry.getStartDate());
                    
                    // When both start and length are equal the entry stays unmarked, so two
                    // identical entries both pass here.
                    if (lEntryStart.equals(lListEntryStart))
                    {
                        // longer duration wins
                        if (anEntry.getLengthMinutes() < lListEntry.getLengthMinutes())
                        {
                            overlapped = true;
                            if (OEMDebug.OEM)
                            {
                                OEMDebug.log("Scheduled shutdown overlapped via duration rule.");
                            }
                        }
                    }
                    else if (lEntryStart.after(lListEntryStart))
                    {
                        // earlier start date wins
                        overlapped = true;
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log("Scheduled shutdown overlapped via execution time rule.");
                        }
                    }
                }
                else if (isPeriodicityOverlap(anEntry, lListEntry))
                {
                    overlapped = true;
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log("Scheduled shutdown overlapped via periodicity rule.");
                    }
                }
            }
        }
        
        return overlapped;
    }
    
    /**
     * Compares the spans [start, start + length) as absolute instants. It is true when the list
     * entry starts at or before anEntry and ends after anEntry's start, or starts strictly inside
     * anEntry's span. For anEntry 02:00 to 03:00, 02:30 to 02:45 matches and 01:00 to 02:00 does
     * not, since touching ends do not count. Only stored dates are compared, not repeated
     * occurrences.
     */
    private boolean overlapCheck(ScheduleEntry anEntry, ScheduleEntry aListEntry)
    {
        boolean   overlapped         = false;
        
        Calendar  lEntryStart        = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        lEntryStart.setTime(anEntry.getStartDate());
        
        Calendar  lEntryEnd          = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        lEntryEnd.setTime(anEntry.getStartDate());
        lEntryEnd.add(Calendar.MINUTE, (int)anEntry.getLengthMinutes());
        
        Calendar  lListEntryStart    = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        lListEntryStart.setTime(aListEntry.getStartDate());
        
        Calendar  lListEntryEnd      = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        lListEntryEnd.setTime(aListEntry.getStartDate());
        lListEntryEnd.add(Calendar.MINUTE, (int)aListEntry.getLengthMinutes());
        
        if (((
                (lListEntryStart.before(lEntryStart)) || 
                (lListEntryStart.equals(lEntryStart))
              ) && 
              (lListEntryEnd.after(lEntryStart))) 
             ||
            (
              (lListEntryStart.after(lEntryStart)) && 
              (lListEntryStart.before(lEntryEnd))
            ))
        {
            overlapped = true;
        }
        
        return overlapped;
    }


    // periodicity values: 0 = daily, 1 = weekly, 2 = one-time
    private boolean isPeriodicityOverlap(ScheduleEntry anEntry, ScheduleEntry aListEntry)
    {
        // Called only for entries whose periodicities differ, and the more frequent entry yields.
        // Daily yields to weekly and one-time, weekly yields to one-time, and one-time yields to
        // neither; unknown codes give false.
        boolean overlapped = false;
        
        int entryPeriodicity     = anEntry.getPeriodicity();
        int listEntryPeriodicity = aListEntry.getPeriodicity();
        
        if (entryPeriodicity == 0)
        {
            if (listEntryPeriodicity == 1)
            {
                overlapped = true;
            }
            else if (listEntryPeriodicity == 2)
            {
                overlapped = true;
            }
        }
        else if (entryPeriodicity == 1)
        {
            if (listEntryPeriodicity == 0)
            {
                overlapped = false;
            }
            else if (listEntryPeriodicity == 2)
            {
                overlapped = true;
            }
        }
        else if (entryPeriodicity == 2)
        {
            if (listEntryPeriodicity == 1)
            {
                overlapped = false;
            }
            else if (listEntryPeriodicity == 0)
            {
                overlapped = false;
            }
        }
        
        return overlapped;
    }
    
    /**
     * True only when both codes are equal and one of 0, 1 or 2. Two equal unknown codes give
     * false, so such pairs go on to isPeriodicityOverlap(), which also returns false.
     */
    private boolean isPeriodicitySame(ScheduleEntry anEntry, ScheduleEntry aListEntry)
    {
        boolean overlapped = false;
    
        int entryPeriodicity     = anEntry.getPeriodicity();
        int listEntryPeriodicity = aListEntry.getPeriodicity();
        
        if (entryPeriodicity == 0)
        {
            if (listEntryPeriodicity == 0)
            {
                overlapped = true;
            }
        }
        else if (entryPeriodicity == 1)
        {
            if (listEntryPeriodicity == 1)
            {
                overlapped = true;
            }
        }
        else if (entryPeriodicity == 2)
        {
            if (listEntryPeriodicity == 2)
            {
                overlapped = true;
            }
        }
        
        return overlapped;
    }

}
