package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.ElapsedTimeFormatter;
import com.meldevo.m11.components.PowerSource.Formatters.EventFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceThreadable;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.components.PowerSource.PowerSourceThread;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

/**
 * This class provides the methods for querying the time
 * spent on battery.
 *
 */

public class SimpleTimeOnBattery
	extends BaseDataObject
	implements IDataObject, IStateDataObject, IPowerSourceThreadable
{

	/**
	 * The SimpleTimeOnBattery's are backed by an IPowerSourceDataSource,
	 * and notify an IStateMonitor of changes.
	 */
	private IPowerSourceDataSource theDataSource;
	private IStateMonitor theStateMonitor;

	/**
	 * The name of the SimpleTimeOnBattery.
	 */
	private static final String kDataObjectName = "SimpleTimeOnBattery";

	/**
	 * Object IDs
	 */
	private static final ObjectId kObjectId = 
										com.meldevo.m11.ds.powersource.battery.TimeOnBattery.kOid;

	private static final ObjectId kStatusRegId = 
										com.meldevo.m11.ds.powersource.state.StatusRegister.kOid;
	private static final ObjectId kTimeOnBatteryThresholdId =
										com.meldevo.m11.ds.powersource.battery.TimeOnBatteryThreshold.kOid;

	// event IDs to be thrown
	private static final ObjectId kThresholdExceededEvent = 
										com.meldevo.m11.ds.events.flexEvents.powerSource.battery.TimeOnBatteryThresholdExceeded.kOid;

	/**
	 * Name of the timer thread
	 */
	private static final String kThreadName = 
										"Simple Time On Battery Thread";

	// The in memory copy of timestamp when on battery and of threshold
	private Long theCachedTimestamp = null;
	/**
	 * The threshold, in seconds, is read from the data source once each time the unit goes on
	 * battery.
	 */
	private Integer theCachedThreshold = null;

	// The timer thread
	private PowerSourceThread theTimerThread = null;
	
	// The threshold event state
	private boolean theThresholdEventTrue = false;

	public SimpleTimeOnBattery(
		IPowerSourceDataSource aDataSource,
		IStateMonitor aStateMonitor)
	{
		if (M11Debug.Invocations)
		{ M11Debug.enter(this);}

		theStateMonitor = aStateMonitor;
		theDataSource = aDataSource;

		// Set the name of the dataObject.
		setDataObjectName(kDataObjectName);

		// Add the list of ObjectIds this object understands.
		addSupportedOid(kObjectId);

		if (M11Debug.Invocations)
		{ M11Debug.exit(this);}

	} // end SimpleTimeOnBattery() constructor

	// ================================================================
    // IDataObject methods
    // ================================================================
	/**
	 * Retrieve the time on battery in seconds. This can throw an exception
	 * if the value is unknown (not on battery).
	 * 
	 * @param <b>anObjectId</b> The ObjectId to get.
	 * @param <b>aDataRequested</b> The type of information requested.
	 * @return GetResult containing time on battery in integer seconds
	 * @exception NotInitializedException if time on battery unknown (not on battery)
	 * @exception InvalidObjectIdException if called for anything other than the standard oid
	 */
	public GetResult getData(
		ObjectId anObjectId,
		int aDataRequested)
		throws
			InvalidObjectIdException,
			NotInitializedException
	{
		if (M11Debug.Invocations)
		{ M11Debug.enter(this);}

		if ((null == anObjectId) || !(anObjectId.equals(kObjectId)))
		{
			throw new InvalidObjectIdException();
		}

		GetResult toReturn = new GetResult();
		Long timeElapsed = null;

		switch(aDataRequested)
		{
			// value
			case 0:
				if (theCachedTimestamp != null)
				{
					timeElapsed = new Long(timeElapsed());
					toReturn.setValue(new Integer(timeElapsed.intValue()));
				}
				else
				{
					throw new NotInitializedException();
				}
				break;

			// availability
			case 1:
				toReturn.setValue(new Availability(theCachedTimestamp != null));
				break;

			// formatter
			case 3:
				toReturn.setValue(new ElapsedTimeFormatter(kDataObjectName));
				break;

			default:
				toReturn.setError();
				break;
		}
		if (M11Debug.Invocations)
		{ M11Debug.exit(this);}
		return toReturn;

	} // end getData()

	// ================================================================
	// IStateDataObject Methods
	// After install, observe status register OID and throw events
    // ================================================================

	public Vector dataChangeNotify(ObjectId anOid, Object anObject)
	{
		if (M11Debug.Invocations)
		{ M11Debug.enter(this);}

		Vector toReturn = new Vector();

		// Make sure nulls don't bomb us out
		if (anOid != null)
		{
			if (anOid.equals(kStatusRegId))
			{
				processStatusRegisterChange ((Integer) anObject, toReturn);
			}
			else if (anOid.equals(kTimeOnBatteryThresholdId))
			{
				processThresholdChange ((Integer) anObject, toReturn);
			}
		} // end if oid not null

		if (M11Debug.Invocations)
		{ M11Debug.exit(this);}

		return toReturn;

	} // end dataChangeNotify


	private void processStatusRegisterChange(Integer anInteger, Vector theVector)
	{
		if (M11Debug.Invocations)
		{ M11Debug.enter(this);}

		boolean onBattery = SimpleSignalingDeviceState.onBattery(anInteger);

		// A timestamp that is not null means the unit is being timed as on battery; this is the
		// only place it is set.
		if ( (theCachedTimestamp == null) && (onBattery) )	
		{
			// If not already on battery and the status register now says on battery
			// Newly on battery so get the timestamp and set cached value
			getTimeOnBatteryThreshold();	
			// Without a readable threshold no timing starts, and the data stays unavailable for
			// this battery period.
			if (theCachedThreshold != null)
			{
				theCachedTimestamp = new Long (System.currentTimeMillis());
				startTimer(theCachedThreshold.longValue()); 
			}
		} // end if new battery
		else if ( (theCachedTimestamp != null) && (!onBattery) )
		{
			// Back off battery, so get rid of timer
			killTimer();
			theCachedTimestamp = null;
			
			// The event state needs to get reset
			if (theThresholdEventTrue)
			{
				theThresholdEventTrue = false;
				Event anEvent = new Event(
					kThresholdExceededEvent, 
					false, 
					EventFormatter.getEventFormatter());
				theStateMonitor.throwEvent(anEvent);
			}
			theCachedTimestamp = null;
		} // end if on line and need to cancel old timer

		if (M11Debug.Invocations)
		{ M11Debug.exit(this);}
	} // end method processStatusRegisterChange

	private void processThresholdChange(Integer anInteger, Vector theVector)
	{
		if (M11Debug.Invocations)
		{ M11Debug.enter(this);}

		long timerDelay = 0;
		
		// Only do anything here if the timer is running
		if (theTimerThread != null)
		{
			// Clear old timer state
			killTimer();
			
			// If threshold still valid, adjust timer
			if(anInteger.longValue() > timeElapsed())
			{
				timerDelay = anInteger.longValue()-timeElapsed();
			}
			
			// Remember to reset cached value before starting the timer
			theCachedThreshold = anInteger;
			startTimer(timerDelay);
		}
		
		if (M11Debug.Invocations)
		{ M11Debug.exit(this);}

	} // end method processThresholdChange

	// Interrupt the timer thread if it exists
	private void killTimer()
	{
		if (M11Debug.Invocations)
		{ M11Debug.enter(this);}

		if (theTimerThread != null)
		{
			theTimerThread.interrupt();
			theTimerThread = null;
		}

		if (M11Debug.Invocations)
		{ M11Debug.exit(this);}

	} // end method killTimer

	// Start the timer thread 
	private void startTimer(long timerDelay)
	{
		if (M11Debug.Invocations)
		{ M11Debug.enter(this);}

		if (theTimerThread != null)
		{
			killTimer();
		}
		// The delay is turned from seconds to milliseconds with one extra second, so elapsed time
		// has surely reached the threshold when the thread checks it, for example 300 s gives
		// 301000 ms.
		theTimerThread = new PowerSourceThread(this,
												((timerDelay+1)*1000),
												kThreadName);
		// A daemon thread does not keep the JVM running at shutdown.
		theTimerThread.setDaemon(true);
		theTimerThread.start();
		
		if (M11Debug.Invocations)
		{ M11Debug.exit(this);}

	} // end method startTimer


	private long timeElapsed()
	{
		if (M11Debug.Invocations)
		{ M11Debug.enter(this);}
		if (M11Debug.Invocations)
		{ M11Debug.exit(this);}

		// Whole seconds since going on battery; the caller must make sure the timestamp is not
		// null.
		return (System.currentTimeMillis() - theCachedTimestamp)/1000;
	}

	/**
	 * Gets the time on battery threshold from the Data Source and sets it in cache.
	 * Errors are ignored; the cached threshold is then left unchanged.
	 */
	private void getTimeOnBatteryThreshold()
	{
		if (M11Debug.Invocations)
		{ M11Debug.enter(this);}

		// Get a reference to hold the returned value from get.
	  	GetResult aResult = null;

	  	try
	  	{
	  		aResult = theDataSource.get(kTimeOnBatteryThresholdId);
		 	if ( (aResult != null) && (!aResult.hasError()) )
		 	{
		 		theCachedThreshold = (Integer)aResult.getValue();
		 	}
		}
		catch (Exception ex)
		{
		}

		if (M11Debug.Invocations)
		{ M11Debug.exit(this);}

	} // end getTimeOnBatteryThreshold();

	public void threadEntry()
	{
		if (M11Debug.Invocations)
		{ M11Debug.enter(this);}

		// A timer that was killed or replaced raises no event, even if its thread still runs.
		if ( (theTimerThread != null) && (!theTimerThread.isInterrupted()) )
		{
			if (timeElapsed() >= theCachedThreshold.longValue())
			{
				Event anEvent = makeEvent(kThresholdExceededEvent);
				theStateMonitor.throwEvent(anEvent);
				// Recorded so that going back on line can send a matching false event.
				theThresholdEventTrue = true;
				killTimer();
			}
		}

		if (M11Debug.Invocations)
		{ M11Debug.exit(this);}

	} // end threadEntry

} // end class SimpleTimeOnBattery
