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
 * Component that manages the shutdown condition and runs the scheduled
 * shutdowns in a background thread.
 */
public class ShutdownBehavior implements IM11Component, IComponent, IDataSource,
                                 IDataConsumer, IEventConsumer, Runnable {
    // Component Identification
    private static final String kComponentName = "ShutdownBehavior";
    /* package */ static final ComponentID kComponentID =
                                             new ComponentID(kComponentName);
    private static final String kComponentVersion = "1.0.0";

    // Persistent storage
    private IPermanentStorage   thePermanentStorage;

    // synchronization
    private Object              theSyncLock             = new Object();
    
    // External interfaces
    private IDataSource         theDataSource   = null;
    private IEventProducer      theEventProducer = null;
    
    // Scheduled shutdown thread
    private boolean             theQuitFlag = false;
    private Thread              theScheduleThread = null;

    // Schedule Shutdown data
    private ScheduleShutdown    theScheduleShutdown = new ScheduleShutdown();
    private boolean             theUserChangedSchedule = false;

    // Private constants
    private static final String kScheduleShutdownEntry = "ScheduleShutdown";

    // Time constants
    private static final int k30Sec = 30000;
    private static final int kSecondsInMinute = 60;
    private static final int kMinutesInHour = 60;
    private static final int kHoursInDay = 24;
    private static final int kDaysInWeek = 7;
    private static final int kMinutesInDay = kMinutesInHour * kHoursInDay;
    private static final int kMinutesInWeek = kMinutesInDay * kDaysInWeek;
    private static final int kAdminShutdownDelta = -10; // create artificial timing bias

////////////////////////////////////////////////////////////////////////////////
// Simple Component Archetecture forwarding functions.

    public Object
    getInstanceOf( final ObjectId inOid )
                    throws InvalidObjectIdException         {

        // get the interface based on the object ID
        Object result = null;
        if ( inOid.equals(M11Component.kOid) )
            result = this;
        else if ( inOid.equals(Component.kOid) )
            result = this;
        else  {
            DEBUG.Log(kComponentName, "Invalid Instance");
            throw new InvalidObjectIdException();
            }

        return result;
        
        } // getInstanceOf()


    public void
    init( final IPermanentStorage inPermanentStorage )
               throws ComponentFailureException            {

        // save inititialization info
        thePermanentStorage     = inPermanentStorage;

        // Initialize Members
        try  	{
            // Loads the stored schedule; on any read failure the field is null, which get()
            // reports as an empty schedule and run() treats as disabled.
            theScheduleShutdown = (ScheduleShutdown)thePermanentStorage.readData(kComponentID,kScheduleShutdownEntry);	    
            } // try
        catch (Exception E)  {
            theScheduleShutdown = null;
            if ( OEMDebug.OEM )  OEMDebug.log("Could not read the shutdown schedule from the permanent storage.");
            } // catch

        } // init()

    public void start()
               throws ComponentFailureException            {
        } // start()
        
    
    public void start ( ITemporaryStorage ITS )
                        throws ComponentFailureException {
        
        start();
        
        }
    
    
    public void
    stop() {

        // call for an orderly shutdown of the scheduled shutdown thread
        theQuitFlag = true;
        if ( OEMDebug.OEM )  OEMDebug.log("Stopping the shutdown schedule thread...");
        if ( theScheduleThread != null )  {
            theScheduleThread.interrupt();
            try  {
                // Blocks until run() returns, so no shutdown can be ordered after stop() finishes.
                theScheduleThread.join();
                } // try
            catch (InterruptedException ex)  {
                if ( OEMDebug.OEM )  OEMDebug.log(ex);
                } // catch
            } // if
        
        } // stop()

    public void
    stop ( ITemporaryStorage ITS ) {
        
        stop();
        
        }
    
    
    
    public void
    suspend()   {
    }

    public void
    resume()    {
    }

////////////////////////////////////////////////////////////////////////////////
// public IComponent Interfaces


    public Object getInterface(final ObjectId inOid)
                               throws InvalidObjectIdException  {
        Object result = null;

        // get the interface based on the object ID
        if ( inOid.equals(M11Component.kOid) )
            result = this;
        else if ( inOid.equals(Component.kOid) )
            result = this;
        else if ( inOid.equals(DataSource.kOid) )
            result = this;
        else if ( inOid.equals(DataConsumer.kOid) )
            result = this;
        else if ( inOid.equals(EventConsumer.kOid) )
            result = this;
        else  {
            throw new InvalidObjectIdException("Interface Not Supported");
            }

        return result;
        } // getInterface()


    public String
    getComponentName()      {
        return(kComponentName);
        } // getComponentName()

    public ComponentID
    getComponentID()        {
        return(kComponentID);
        } // getComponentID()

    public String
    getComponentVersion()   {
        return(kComponentVersion);
        } // getComponentVersion()

////////////////////////////////////////////////////////////////////////////////
// get and set functions.

    public GetResult
    get(final ObjectId inOid)
        throws InvalidObjectIdException, CommunicationException  {
        GetResult returnValue = new GetResult();

        if ( inOid.equals(ShutdownCondition.kOid) )  {
						// The Shutdown Conditions will be one instance of the shutdown trigger event or another
						String shutdownCondition = null;
						boolean immediate = false;
						boolean timed = false;
						boolean runLimit = false;
						
		        // The trigger list is cloned so iterating it cannot clash with changes made by the
		        // data source.
		        Vector triggers = (Vector)((Vector)theDataSource.get(ShutdownTriggers.kOid).getValue()).clone();
		        Iterator iter = triggers.iterator();
		        VariableBinding binding;
		        ObjectId objectId;
		        while(iter.hasNext())
		        {
		        	binding = (VariableBinding) iter.next();
		        	objectId = binding.getObjectId();
		        	if(objectId.equals(PowerFailed.kOid))
		        	{
		        		immediate = true;
		        	}
		        	else if(objectId.equals(TimeOnBatteryThresholdExceeded.kOid))
		        	{
		        		timed = true;
		        	}
		        	else if(objectId.equals(InsufficientRuntimeAvailable.kOid))
		        	{
		        		runLimit = true;
		        	}
		        }
		        
		        // Precedence: a PowerFailed trigger wins over a timed trigger, and with neither
		        // the condition is reported as run_limit, also for an empty list.
		        if(immediate)
		        {
		        	shutdownCondition = "immediately";
		        }
		        else if(timed)
		        {
		        	shutdownCondition = "timed";
		        }
		        else
		        {
		        	shutdownCondition = "run_limit";
		        }
		        
		        returnValue.setValue(shutdownCondition);
        }
        	else if ( inOid.equals(ScheduleShutdown.kOid) )  {
            if ( theScheduleShutdown == null )
                returnValue.setValue(new ScheduleShutdown());
            else
                returnValue.setValue(theScheduleShutdown);
            } // else if ( inOid.equals(ScheduleShutdown.kOid) )
        else if ( inOid.equals(ShutdownCommandFile.kOid) )  {
            // return the current shutdown command file
            try  {
				Hashtable commandObjects = (Hashtable) theDataSource.get(ListOfCommandObjects.kOid).getValue();
				
				// Command lists are keyed by the string form of the event OID.
				Vector commandObjectVect = (Vector) commandObjects.get(ShutdownStarting.kOid.toString());
				
				// No command list, or an empty first slot, for ShutdownStarting is reported as an
				// unsupported OID.
				if(commandObjectVect == null)
				{
					throw new InvalidObjectIdException();
				}
				
				// Only the first command object registered for ShutdownStarting is returned; an
				// empty Vector throws ArrayIndexOutOfBoundsException here.
				CommandFile commandFile = (CommandFile) commandObjectVect.get(0);
				
				if(commandFile == null)
				{
					throw new InvalidObjectIdException();
				}
				
				returnValue.setValue(commandFile);
            } // try
            catch (CommunicationException CE)  {
							System.out.println("Exception " + CE.getMessage() + " " + CE.getClass());
              throw new CommunicationException();
              } // catch
            } // if ( inOid.equals(ShutdownCommandFile.kOid) )
        else  {
            throw new InvalidObjectIdException();
            }

        return(returnValue);
        } // get()


    public GetResult
    get(final ObjectId inOid, final Object inIndex)
        throws InvalidObjectIdException, CommunicationException, InvalidValueException {

        throw new InvalidObjectIdException();
        } // get()


    public GetResult
    get(final ObjectId inOid, final int inIndex)
        throws InvalidObjectIdException, CommunicationException  {

        throw new InvalidObjectIdException();

        } // get()


    public SetResult
    set(final ObjectId inOid, final Object inNewValue)
        throws  InvalidValueException, InvalidObjectIdException, CommunicationException {

        SetResult result = new SetResult();

        if ( inOid.equals(ShutdownCondition.kOid) )  {
            // validate the instance of the Value to be set.
            if( inNewValue.getClass() != String.class ) throw new InvalidValueException();

            String newShutdownCondition = (String)inNewValue;
            
            // Handle immediate
            if(newShutdownCondition.equalsIgnoreCase("immediately"))
            {
	            try {
		            // Adding PowerFailed alone is enough for "immediately", since it takes
		            // precedence when the condition is read back.
		            VariableBinding b = new VariableBinding(PowerFailed.kOid, new Integer(0));
		            theDataSource.set(AddShutdownTrigger.kOid, b);
		            
                result.setSuccessful(true);
	            } catch(Exception e) {
	            	result.setSuccessful(false);
	            }
            }
            // Handle Timed
            else if(newShutdownCondition.equalsIgnoreCase("timed"))
            {
            	try {
            		// Each step runs in order; a failure part way leaves the earlier trigger
            		// changes in place while the result reports failure.
            		VariableBinding b = new VariableBinding(PowerFailed.kOid, new Integer(0));
		            theDataSource.set(RemoveShutdownTrigger.kOid, b);
		            
		            b = new VariableBinding(TimeOnBatteryThresholdExceeded.kOid, new Integer(0));
		            theDataSource.set(AddShutdownTrigger.kOid, b);
		            
		            b = new VariableBinding(LowRuntimeRemaining.kOid, new Integer(0));
		            theDataSource.set(AddShutdownTrigger.kOid, b);
		            
		            result.setSuccessful(true);
	            } catch(Exception e) {
	            	result.setSuccessful(false);
	            }
            }
            // Handle run_limit
            else if(newShutdownCondition.equalsIgnoreCase("run_limit"))
            {
            	try {
	            	// remove power failed( immediate )
	            	VariableBinding b = new VariableBinding(PowerFailed.kOid, new Integer(0));
		            theDataSource.set(RemoveShutdownTrigger.kOid, b);
		            
		            // remove timed
		            b = new VariableBinding(TimeOnBatteryThresholdExceeded.kOid, new Integer(0));
		            theDataSource.set(RemoveShutdownTrigger.kOid, b);
		            
		            b = new VariableBinding(LowRuntimeRemaining.kOid, new Integer(0));
		            theDataSource.set(AddShutdownTrigger.kOid, b);
		            
		            result.setSuccessful(true);
	            } catch(Exception e) {
	            	result.setSuccessful(false);
	            }
            }
            else
            {
            	throw new InvalidValueException();
            }
            }
            else if ( inOid.equals(ScheduleShutdown.kOid) )  {
            // validate the instance of the Value to be set
            if( inNewValue.getClass() != ScheduleShutdown.class ) throw new InvalidValueException();

            ScheduleShutdown newSchedule = (ScheduleShutdown)inNewValue;
            if ( OEMDebug.OEM )  OEMDebug.log("Received a new scheduled shutdown list.");
            
            // Update permanent storage
            try  {
                // A failed write is only logged; the new schedule is still used in memory and the
                // call still reports success.
                thePermanentStorage.writeData(kComponentID,
                                              kScheduleShutdownEntry,
                                              newSchedule);	    
                } // try            

            catch (Exception E)  {
                if ( OEMDebug.OEM )  OEMDebug.log(E); 
                } // catch

            // Save this choice of schedule
            synchronized (theSyncLock)  {
                theScheduleShutdown = newSchedule;
                theUserChangedSchedule = true;
                // Wakes the schedule thread whether it is parked on a disabled schedule or in a 30
                // second wait slice.
                theSyncLock.notify();
                } // synchronized
            
            result.setSuccessful(true);
            }
        else  {
            throw new InvalidObjectIdException();
            }

        return result;
        
        } // set()


    public Enumeration
    getSupportedOids()       {

        Vector oidList = new Vector();
        oidList.addElement(ShutdownCondition.kOid);
        oidList.addElement(ScheduleShutdown.kOid);
        oidList.addElement(ShutdownCommandFile.kOid);
        Enumeration e = oidList.elements();
        return(e);

        } // getSupportedOids()


////////////////////////////////////////////////////////////////////////////////
// DataConsumer Interface
    public void
    setDataSource(final IDataSource inDataSource) {

        // save the Data Source interface
        theDataSource = inDataSource;

        // all done
        return;
        }  // setDataSource()

////////////////////////////////////////////////////////////////////////////////
// EventConsumer Interface
    public void
    registerEventProducer(final IEventProducer inEventProducer)
                          throws RegistrationException {

        // save event producer
        theEventProducer = inEventProducer;

        // register only for the events we wish to consume
        theEventProducer.registerEventConsumer(this);

        // all done
        return;

        } // registerEventProducer()

    public void
    unRegisterEventProducer(final IEventProducer inEventProducer)
                            throws RegistrationException {

        // cancel the registration
        theEventProducer.unRegisterEventConsumer(this);

        // clear the event producer
        theEventProducer = null;

        // all done
        return;

        } // unRegisterEventProducer()

    public Enumeration
    getConsumedEvents()    {

        // the list of consumed events is built every time that it is returned
        Vector oidList = new Vector();
        // Only the all-started event is consumed, so the schedule thread starts after the data
        // sources it reads are available.
        oidList.add(AllComponentsStarted.kOid);
        // return the list
        return(oidList.elements());

        } // getConsumedEvents()

    public void
    update(final Event inEvent)     {

        // start the scheduled shutdown thread on an active event
        if ( inEvent.isActive() )  {
            // A new thread is started on every active event that is delivered; the thread only
            // ends through stop().
            theScheduleThread = new Thread(this);
            theScheduleThread.start();
            } // if ( inEvent.isActive() )

        // all done
        return;

        } // update()

////////////////////////////////////////////////////////////////////////////////
//  Scheduled shutdown thread

    public void
    run()   {
        if ( OEMDebug.OEM )  OEMDebug.log("The scheduled shutdown thread started.");
        
        // keep running until told to quit
        while ( !theQuitFlag )  {
            // get the next scheduled shutdown and if nessary go to sleep til then
            Date nextShutdown = null;
            long nextShutdownLengthMinutes = 0;
            boolean nextShutdownEnabled = false;
            // Kept as a fallback; when a schedule is present it is refreshed under the lock below.
            Calendar nowZulu = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

            synchronized(theSyncLock)  {
                // With no schedule or a disabled one, the thread parks until set() stores a new
                // schedule and calls notify().
                if ( (theScheduleShutdown == null) || !theScheduleShutdown.getEnable() )  {
                    nextShutdownEnabled = false;
                    try  {
                        theSyncLock.wait();
                        } // try
                    catch (InterruptedException ex)  {
                        if ( OEMDebug.OEM )  OEMDebug.log(ex);
                        // Interrupted here means stop() was called; theQuitFlag is already set, so
                        // the loop test ends the thread.
                        continue;
                        } // catch
                    continue;
                    } // if ( (theScheduleShutdown == null)                
                
                if ( theScheduleShutdown != null )  {
                    // Get the current time
                    nowZulu = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    
                    ScheduleShutdown.ScheduleEntry next = nextEntry(theScheduleShutdown, nowZulu);
                    // With no future, non-overlapped entry the loop restarts after a change or
                    // 30 seconds, so a still-enabled schedule does not re-check without pause.
                    if ( next == null )  {
                        if ( OEMDebug.OEM )  OEMDebug.log("No defined next shutdown, restarting scheduled shutdown thread loop.");
                        try  {
                            theSyncLock.wait(k30Sec);
                            } // try
                        catch (InterruptedException ex)  {
                            if ( OEMDebug.OEM )  OEMDebug.log(ex);
                            } // catch
                        continue;
                        } // if ( next == null )

                    // Initialize the thread state
                    nextShutdownEnabled = next.getEnable();
                    int periodicity = next.getPeriodicity();
                    nextShutdown = next.getStartDate();
                    nextShutdownLengthMinutes = next.getLengthMinutes();

                    // Cleared under the lock so only changes made after this entry was chosen
                    // cancel the coming wait.
                    theUserChangedSchedule = false;
                    } // if ( theScheduleShutdown != null )
                } // synchronized(theSyncLock)

            // if scheduled shutdowns have not been enabled then start up again
            if ( !nextShutdownEnabled )  {
                if ( OEMDebug.OEM )  OEMDebug.log("Shutdown disabled, restarting scheduled shutdown thread loop.");
                continue;
                } // if ( !nextShutdownEnabled ) 
 
            
            if(M11Debug.Development) {
							 M11Debug.log(M11Debug.kSeverityDevelopment, theScheduleShutdown, "Shutdown is scheduled");
            	M11Debug.log(M11Debug.kSeverityDevelopment, nowZulu.getTime(), "now_zulu");
            	}
            
            
            Calendar nextShutdownZulu = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            nextShutdownZulu.setTime(nextShutdown);
            if(M11Debug.Development) {
            	M11Debug.log(M11Debug.kSeverityDevelopment, nextShutdownZulu.getTime(), "next_shutdown_zulu (before advancing)");
              }
            
            
            Calendar shutdownInitiateZulu = (Calendar)nextShutdownZulu.clone();
            // Shutdown is initiated 10 minutes before the scheduled time, e.g. a 02:00 GMT entry
            // starts waiting to end at 01:50.
            shutdownInitiateZulu.add(Calendar.MINUTE, kAdminShutdownDelta);
            
            if(M11Debug.Development) {
            	M11Debug.log(M11Debug.kSeverityDevelopment, shutdownInitiateZulu.getTime(), "shutdown_initiate_zulu");
            	}
            
            // the period for only knows granuarity of 6 minutes
            long nextShutdownLength = nextShutdownLengthMinutes;
            // Rounds the off-period up to a whole multiple of 6 minutes, e.g. 7 minutes gives
            // (7+5)/6 = 2 rounds = 12 minutes, and 12 stays 12.
            long rounds = (nextShutdownLength + 5) / 6;
            nextShutdownLength = rounds * 6;
            // A zero or negative length would otherwise give an off-period of 0 minutes, so the
            // minimum is one 6-minute round.
            if (nextShutdownLength <= 0) {
              nextShutdownLength = 6;
            	}
            
            if(M11Debug.Development) {
            	M11Debug.log(M11Debug.kSeverityDevelopment, "next_shutdown_length_minutes: " + nextShutdownLength);
            	}
            

            // wait for when the shutdown shall initiate!
            if ( OEMDebug.OEM )  OEMDebug.log("Shutdown initiation time: " + shutdownInitiateZulu.getTime());
            if ( OEMDebug.OEM )  OEMDebug.log("Shutdown duration in minutes: " + nextShutdownLength);

            boolean chunkTheSleep = false;
            
            // Compares the default-zone "now" with a GMT calendar; Calendar.before compares the
            // absolute instant, so the time zones do not skew it.
            while(Calendar.getInstance().before(shutdownInitiateZulu) && !theQuitFlag) {
            	// check if we have changed the schedule.
            	synchronized(theSyncLock) {
	                // Waits in 30 second slices so a schedule change, a stop or the arrival of the
	                // initiation time is noticed within 30 seconds.
	                if ( !theUserChangedSchedule )  {
	                    try  {
	                       	// Woken early by notify() in set() when the user stores a new
	                       	// schedule.
	                       	theSyncLock.wait(k30Sec);
	                        } // try
	                    catch (InterruptedException ex)  {
	                    		OEMDebug.log(ex);
	                        // An interrupt comes from stop(), so it ends the thread instead of
	                        // continuing the wait.
	                        theQuitFlag = true;
	                        } // catch
                        } else { break; 
                       }
	            	}
            	}
            
            // the waiting has finished, shutdown the system
            if ( !theQuitFlag )  {

                // verify that shutdown hasn't been cancelled
                synchronized(theSyncLock)  {
                    // A schedule change while waiting aborts this shutdown; the outer loop then
                    // recomputes the next entry from the new schedule.
                    if ( theUserChangedSchedule )  {
                        if ( OEMDebug.OEM )  OEMDebug.log("The shutdown scheduled has been changed, shutdown process aborted.");
                        continue;
                        } // if ( theUserChangedSchedule )
                
                
                    // We must find out if an admin shutdown is under way.  If so
                    // then we must supress this scheduled shutdown!  actul_shutdown_delta_ms
                    // must account for 1000ms resolution of shutdown command.

                    // Account for rounding in the shutdown command
                    long nextShutdownResTime = new Date().getTime();
                    // Rounds the current time to the nearest whole second, e.g. ...12.600 s
                    // becomes ...13.000 and ...12.400 becomes ...12.000, so the delta below
                    // matches the whole-second delay of the shutdown command.
                    long remainder = nextShutdownResTime % 1000;
                    if (remainder >= 500)  {
                        nextShutdownResTime = nextShutdownResTime + (1000 - remainder);
                        }
                    else  {
                        nextShutdownResTime = nextShutdownResTime - remainder;
                        }
                    	
                        
                    // Milliseconds left until the scheduled time, clamped at zero when the
                    // initiation window has already passed it.
                    long nextShutdownDelta = nextShutdown.getTime() - nextShutdownResTime;
                    if (nextShutdownDelta < 0)  nextShutdownDelta = 0;
                    if ( OEMDebug.OEM ) { OEMDebug.log("Actual shutdown delta in milliseconds: " + nextShutdownDelta); }
                    
                    ShutdownNow adminShutdown;
                    try  {
                        adminShutdown = (ShutdownNow)theDataSource.get(ShutdownNow.kOid).getValue();
                        } // try
                    catch (Exception E)  {
                        if(M11Debug.Critical) M11Debug.log(E);
                        adminShutdown = null;
                        } // catch

                    // A non-null ShutdownNow value means a shutdown is already under way, so only
                    // one is ordered at a time.
                    if ( adminShutdown == null )  {
                        if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, "ShutdownBehavior.run(): Ordering admin shutdown.  actual_shutdown_delta_ms: " + nextShutdownDelta);
                        if ( OEMDebug.OEM )  OEMDebug.log("Calling for the admin shutdown...");
                        // send an admin shutdown call, delay converted from milliseconds to seconds
                        adminShutdown = new ShutdownNow((int)(nextShutdownDelta/1000), InverterShutoffType.kUPSRestartsAfterDelay, (int)nextShutdownLength * 60);
	                    	try {
	                    		theDataSource.set(ShutdownNow.kOid, adminShutdown);
	                      } catch (Exception e) {
	                        if(M11Debug.Critical) M11Debug.log(e);
	                      }
	            		} // if
                    else if ( adminShutdown != null )  {
                        if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, "ShutdownBehavior.run(): Admin shutdown already in progress.  Scheduled shutdown supressed.");

                        if ( OEMDebug.OEM )  OEMDebug.log("Admin shutdown in process: canceling scheduled shutdown.");
                        // ignore it if an admin shutdown is in progress
                        } // else if ( adminShutdown != null )
                    
                        // Reschedule or delete this shutdown based on its scheduled time
                          cleanSchedule(theScheduleShutdown, nextShutdownZulu);
                    } // synchronized(theSyncLock)

                } // if ( !theQuitFlag )
            } // while ( !theQuitFlag )
        
    
        }  // run()


////////////////////////////////////////////////////////////////////////////////

////////////////////////////////////////////////////////////////////////////////
// private member functions

   /**
    * return the next selectable entry in the input list.  
    *
    * If no selectable entry is available return null.
    *
    * Caller must synchronize.  This function is designed for use in the
    * scheduled shutdown thread.
    */
    private ScheduleShutdown.ScheduleEntry
    nextEntry( final ScheduleShutdown inShutdownList, final Calendar inCurrentTime )  {
        // first clean the list of expired schedule shutdowns
        cleanSchedule(inShutdownList, inCurrentTime);
        
        // setup to figure out when the next scheduled shutdown will happen
        ScheduleShutdown.ScheduleEntry next = null;
        Calendar nextZulu = null;

        // Search for next free shutdown
        for ( Iterator scheduledShutdowns = inShutdownList.iterator();
            scheduledShutdowns.hasNext();  )  {
            ScheduleShutdown.ScheduleEntry current = (ScheduleShutdown.ScheduleEntry)scheduledShutdowns.next();
            
            // disabled events are ignored
            if ( !current.getEnable() ) continue;
            
            // See if we have scheduled a shutdown for the future
            Calendar currentZulu = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            currentZulu.setTime(current.getStartDate());
            // Only start times strictly after now qualify; the earliest non-overlapped one wins.
            if ( currentZulu.after(inCurrentTime) )  {
                // we have a shutdown after "now"
                if ( (nextZulu == null) || nextZulu.after(currentZulu) )  {
                    // this appears to be the closest shutdown time
                    if ( !overlapped(inShutdownList, current) )  {
                        // we have a winner!
                        next = current;
                        nextZulu = currentZulu;
                        } // if
                    else  {
                        if ( OEMDebug.OEM )  OEMDebug.log("Skipping overlapped scheduled shutdown.");
                        } // else
                    } // if
                } // if
            } // for            
            

        if ( next != null )  {
            if ( OEMDebug.OEM )  OEMDebug.log("Next scheduled shutdown:");
            if ( OEMDebug.OEM )  OEMDebug.log("Execution time: " + next.getStartDate().toString());
            if ( OEMDebug.OEM )  OEMDebug.log("Shutdown duration: " + next.getLengthMinutes());
            if ( OEMDebug.OEM )  OEMDebug.log("Periodicity: " + next.getPeriodicity());
            } // if
        else  {
            if ( OEMDebug.OEM )  OEMDebug.log("No next scheduled shutdown.");
            } // else
            
         
        // return what was found
        return(next);
        } // nextEntry()


   /**
    * Remove expired one-time shutdown entries from the table and move
    * expired daily and weekly entries to their next start time.
    *
    * Caller must synchronize.
    */
    private void
    cleanSchedule( final ScheduleShutdown inShutdownList, final Calendar inCurrentTime )  {
          if ( OEMDebug.OEM )  OEMDebug.log("Cleaning the shutdown schedule based on the following time: " +
                                            inCurrentTime.getTime());
                                            
        boolean rescheduled = false;
        for ( Iterator scheduledShutdowns = inShutdownList.iterator();
              scheduledShutdowns.hasNext();  )  {
              	ScheduleShutdown.ScheduleEntry current =
              		 (ScheduleShutdown.ScheduleEntry)scheduledShutdowns.next();
            // disabled events are ignored
            if ( !current.getEnable() ) continue;
              	
            // Periodicity codes: 0 daily, 1 weekly, 2 one-time; other values are left untouched.
            if(current.getPeriodicity() == 2) { // one-time
            	Calendar currentZulu = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
              	currentZulu.setTime(current.getStartDate());
              	if(!currentZulu.after(inCurrentTime)) {
              	// The time has arrived to remove this expired entry
              	scheduledShutdowns.remove();
              	rescheduled = true;
              		if ( OEMDebug.OEM )  OEMDebug.log("Removing expired one-time shutdown.");
              	}
            }
            else if(current.getPeriodicity() == 1) { // weekly
            	Calendar currentZulu = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
              currentZulu.setTime(current.getStartDate());
              if(!currentZulu.after(inCurrentTime)) {
	              // Steps forward whole weeks until past now, e.g. a Monday start three weeks in
	              // the past advances three or four weeks.
	              while(!currentZulu.after(inCurrentTime)) {
	            	 currentZulu.add(Calendar.WEEK_OF_YEAR, 1);
	              }
	              
	              current.setStartDate(currentZulu.getTime());
              rescheduled = true;
             if ( OEMDebug.OEM )  OEMDebug.log("Weekly scheduled shutdown rescheduled for: " +
                                                  currentZulu.getTime().toString());
              }
            }
            else if(current.getPeriodicity() == 0) { // daily
            	Calendar currentZulu = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
              currentZulu.setTime(current.getStartDate());
              if(!currentZulu.after(inCurrentTime)) {
              // Steps forward whole days, so a long-stale entry moves past every missed day in one
              // call.
              while(!currentZulu.after(inCurrentTime)) {
              	currentZulu.add(Calendar.DAY_OF_YEAR, 1);
              }
              
              current.setStartDate(currentZulu.getTime());
              rescheduled = true;
                if ( OEMDebug.OEM )  OEMDebug.log("Daily scheduled shutdown rescheduled for: " +
                                                  currentZulu.getTime().toString());
              }
            }
            } // for
          // An empty list turns the whole schedule off, which parks the thread until a new
          // schedule is set.
          if(inShutdownList.numEntries() == 0) {
          	inShutdownList.setEnable(false);
          	rescheduled = true;
          }        
        
        // Update permanent storage
        if ( rescheduled )  {
            try  {
                thePermanentStorage.writeData(kComponentID,
                                              kScheduleShutdownEntry,
                                              inShutdownList);	    
                } // try
            catch (Exception E)  {
                if ( OEMDebug.OEM )  OEMDebug.log(E);
                } // catch
            } // if

        } // cleanSchedule()


   /**
    * Determine if the shutdown entry overlaps with any emtry in the list.
    * In case of an overlap, true is returned, false otherwise.
    *
    * Caller must synchronize.
    */
    private boolean
    overlapped(final ScheduleShutdown inShutdownList, final ScheduleShutdown.ScheduleEntry inCandidate)  {
        // no overlap yet
        boolean overlap = false;

        // iterate over each scheduled shutdown
        Iterator scheduledShutdowns = inShutdownList.iterator();
        Calendar candidateSD = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Calendar currentSD = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        ScheduleShutdown.ScheduleEntry current;
        
        candidateSD.setTime(inCandidate.getStartDate());
        
        // check the candidate to see if it conflicts with any entry in the table
        while(scheduledShutdowns.hasNext())
        {
			current = (ScheduleShutdown.ScheduleEntry)scheduledShutdowns.next();
			// Each entry is also compared with itself; equal start and length trip neither rule,
			// so an entry alone never counts as overlapped.
			if ( overlapCheck(inCandidate, current) )  {
				if(isPeriodicitySame(inCandidate, current))
				{
					// the periodicity is the same
					currentSD.setTime(current.getStartDate());
					// For the same periodicity and start, the shorter entry is the overlapped one;
					// equal lengths mark neither.
					if(candidateSD.equals(currentSD))
					{
						// this means we are starting exactly at the same time
						// disable the one with the shorter duration
						if(inCandidate.getLengthMinutes() < current.getLengthMinutes())
						{
							overlap = true;
							if ( OEMDebug.OEM ) OEMDebug.log("Scheduled shutdown overlapped via duration rule.");
						}
					} // if
					else
					{
						// different start time, disable the one with the later start time
						if(candidateSD.after(currentSD))
						{
							overlap = true;
							if ( OEMDebug.OEM ) OEMDebug.log("Scheduled shutdown overlapped via execution time rule.");
						}
					} // else
				} // if(isPeriodicitySame(inCandidate, current))
				else
				{
					// different period
					if(isPeriodicityOverlap(inCandidate, current))
					{
						// different period, disable the one with the less period
						overlap = true;
						if ( OEMDebug.OEM ) OEMDebug.log("Scheduled shutdown overlapped via periodicity rule.");
					}
				} // else
            } // if ( overlapCheck(inCandidate, current) )
        } // while
       
        // return the results
        return(overlap);
        } // overlapped()

    
   /**
    * Determine if two shutdown entries overlap.  This method compares the
    * scheduled start times and durations of the two shutdowns only.
    *
    * Returns true if the scheduled shutdowns overlap, false otherwise.
    *
    * Call must synchronize.
    */
    private boolean
    overlapCheck(final ScheduleShutdown.ScheduleEntry inEntry1, final ScheduleShutdown.ScheduleEntry inEntry2)  {
        // no overlap yet
        boolean overlap = false;
    
    		Calendar second_startTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            second_startTime.setTime(inEntry1.getStartDate());
        
        	Calendar second_endTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        	second_endTime.setTime(inEntry1.getStartDate());
        	second_endTime.add(Calendar.MINUTE, (int) inEntry1.getLengthMinutes());
                
       		Calendar current_startTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        	current_startTime.setTime(inEntry2.getStartDate());
        	
        	Calendar current_endTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        	current_endTime.setTime(inEntry2.getStartDate());
        	current_endTime.add(Calendar.MINUTE, (int) inEntry2.getLengthMinutes());
        	
        	// True when the second entry starts at or before the first and ends after the first
        	// starts, e.g. 01:00 for 60 minutes covers a 01:30 start.
        	if ((current_startTime.before(second_startTime) || current_startTime.equals(second_startTime) )
        			&& current_endTime.after(second_startTime))
        	{
        		// [current]----]--------[
        		//	   [second]---------]
        		overlap = true;
        	}
        	else if(current_startTime.after(second_startTime) && current_startTime.before(second_endTime))
        	{
        		// [current]---------]
        		//   [second]---]--------[
        		overlap = true;
        	}
                
        // return the final determination
        return(overlap);
        } // overlapCheck()
        
        
	private boolean
    isPeriodicityOverlap(final ScheduleShutdown.ScheduleEntry inEntry1, final ScheduleShutdown.ScheduleEntry inEntry2)  {
        // no overlap yet
        boolean overlap = false;
    
    		int second_period = inEntry1.getPeriodicity();
            int current_period = inEntry2.getPeriodicity();
        
        	// periodicity values: 0 = daily, 1 = weekly, 2 = once
        	if(second_period == 0) {
        		if(current_period == 1) {
        			overlap = true;
        		}
        		else if(current_period == 2) {
        			overlap = true;
        		}
              	}
            
            else if(second_period == 1) {
              if(current_period == 0) {
              	overlap = false;
              } else if(current_period == 2) {
              	overlap = true;
              }
              }
            
              else if(second_period == 2) {
              if(current_period == 1) {
              	overlap = false;
              }
              else if(current_period == 0) {
              			overlap = false;
              }
            }          	
                
        // return the final determination
        return(overlap);
    } // isPeriodicityOverlap()
    
    
    
    
    private boolean
    isPeriodicitySame(final ScheduleShutdown.ScheduleEntry inEntry1, final ScheduleShutdown.ScheduleEntry inEntry2)  {
        // not the same yet
        boolean same = false;
    
    		int second_period = inEntry1.getPeriodicity();
            int current_period = inEntry2.getPeriodicity();
            
            // periodicity values: 0 = daily, 1 = weekly, 2 = once
            if(second_period == 0) {
                    if(current_period == 0) {
                    same = true;
                    }
            }
            
            else if(second_period == 1) {
                    if(current_period == 1) {
                    same = true;
                    }
            }
            
            else if(second_period == 2) {
                    if(current_period == 2) {
                    same = true;
                    }
            }        
        
        // return the final determination
        return(same);
    } // isPeriodicitySame()
  
} // Class ShutdownBehavior
