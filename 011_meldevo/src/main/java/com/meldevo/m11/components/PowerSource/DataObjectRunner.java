package com.meldevo.m11.components.PowerSource;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.PowerSource.DataObjects.SimpleSignalingCommunicator;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObjectRunner;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceThreadable;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.device.DetectDevice;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * 
 * DataObjectRunner provides a thread that continuously runs through a list of data
 * objects and updates them.
 * The update interval is read from the permanent storage at construction,
 * or the default above is used if no entry is stored or it is below the minimum.
 */

class DataObjectRunner implements IDataObjectRunner, IPowerSourceThreadable 
{



	/**
	 *  Private attributes used by this class.
	 */
	private IPermanentStorage thePermanentStorage;

	private IStateMonitor theStateMonitor;
	// key of the update interval in the permanent storage
	private static final String kUpdateInterval = "UpdateInterval";
	// minimum update interval
	private static final int kMinUpdateInterval = 20;
	// define default update interval
	private static final int kDefaultUpdateInterval = 20;

	// number of invalid responses tolerated before
	// declaring the failure as a dropped connection
	private static final int kResyncCount = 5;

	// name of the thread
	private static final String kThreadName = "Data Object Runner Thread";

	private ComponentID theComponentId;
	// the update thread
	private PowerSourceThread theThread = null;

	// update interval read from the permanent storage
	private Integer theUpdateInterval;
	// keeps track of invalid response count
	private int theInvalidResponseCount = 0;
	
	// data objects waiting to be updated
	private Vector theDataObjects = new Vector();


	/**
	 * Counter limits for the "running..." log: at 20 ms per pass, 300000 passes is about 6000
	 * seconds between messages; the simple-signaling limit is ten times longer.
	 */
	private static final int kSmartCounterLimit = 300000;
	private static final int kSimpleCounterLimit =3000000;
	private int theThreadCounter=0;
	private int theCounterLimit=kSmartCounterLimit;
	// constructor
	public DataObjectRunner(IConfiguration configuration,			
							IStateMonitor theStateMonitor)
	{
		if (M11Debug.Invocations) 
		{
			M11Debug.enter(this);
		}
		// reference the state monitor
		this.theStateMonitor = theStateMonitor;

		// reference the permanent Storage
		thePermanentStorage = configuration.getPermanentStorage();
		// assign component ID
		theComponentId = configuration.getComponentId();
		// access interval from permanentStorage
		try	
		{
			// Only a StorageEntryException falls back to the default; a stored value that is not
			// an Integer fails the cast with a ClassCastException, which is not caught here.
			theUpdateInterval =
	    		(Integer)thePermanentStorage.readData(theComponentId, kUpdateInterval);	
	    	// if updateInterval is below the minimum interval, use the default value
	    	if (theUpdateInterval.intValue() < kMinUpdateInterval)
	    	{				
	    		// The minimum and default are both 20, so any stored value below 20 becomes 20 and
	    		// the interval is never shorter than 20.
	    		theUpdateInterval = new Integer(kDefaultUpdateInterval);
			}
		}
		
		catch (StorageEntryException e)
		{
			// no stored entry, so use the default.
			theUpdateInterval = new Integer(kDefaultUpdateInterval);
		}


		if (M11Debug.Invocations) 
		{
			M11Debug.exit(this);
		}

	}
	
/**
 * insert a data object at the end of the list
 */
	public synchronized void insert(IUpdatable updatable)
	{
		if (M11Debug.Invocations) 
		{
			M11Debug.enter(this);
		}

		// Null objects are dropped so remove() can use null to mean the list is empty.
		if (updatable != null)
		{

			theDataObjects.add(updatable);

		}

		if (M11Debug.Invocations) 
		{
			M11Debug.exit(this);
		}
	}

/**
 * remove the data object from the front of the list
 */

	private synchronized IUpdatable remove()
	{
		if (M11Debug.Invocations) 
		{
			M11Debug.enter(this);
		}

		IUpdatable updatable = null;

		try
		{
			// Vector.remove(0) on an empty list throws ArrayIndexOutOfBoundsException, which is
			// swallowed so the method returns null instead.
			updatable = (IUpdatable) theDataObjects.remove(0);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{

		}

		if (M11Debug.Invocations) 
		{
			M11Debug.exit(this);
		}

		return updatable;
	}


	/**
 	* clear the list
 	*/
	private synchronized void reset()
	{
		if (M11Debug.Invocations) 
		{
			M11Debug.enter(this);
		}

		theDataObjects.clear();

		if (M11Debug.Invocations) 
		{
			M11Debug.exit(this);
		}
	}
	
	/**
	 * Not synchronized; it reads theThread and the list without holding the lock that stop() and
	 * insert() take.
	 */
	public void start()
	{
		
		if (M11Debug.Invocations) 
		{
			M11Debug.enter(this);
		}
		
		if (theThread != null)
		{
			// Restarting always replaces a running thread except when the first object is a
			// SimpleSignalingCommunicator; that one is left running and the call returns.
			// An empty list while a thread exists is treated as a plain restart.
			if(!theDataObjects.isEmpty() &&
				((IUpdatable)theDataObjects.firstElement()) instanceof SimpleSignalingCommunicator)
			{
				if (OEMDebug.OEM)
				{
					OEMDebug.log("SimplesignalingCommunicator is running, do not restart DataObjectRunner.");	
				}
				return;
			}
			else
			{
				// stop() also clears the list, so any objects inserted before this restart are
				// discarded.
				this.stop();
			}
		}
		
		try
		{
			// Raises the log-counter limit for simple signaling; an empty list throws here and is
			// ignored, keeping the current limit.
			if(((IUpdatable)theDataObjects.firstElement()) instanceof SimpleSignalingCommunicator)
			{
				theCounterLimit=kSimpleCounterLimit;
			}
		}
		catch(Exception e)
		{}
		
		if (OEMDebug.OEM)
		{
			OEMDebug.log("DataObjectRunner thread start :"+theDataObjects.size());	
		}
		// instatiate a Power Source Thread
		theThread = new PowerSourceThread(this,theUpdateInterval.longValue(),kThreadName);
		// start the thread
		theThread.start();

		if (M11Debug.Invocations) 
		{
			M11Debug.exit(this);
		}

	}		


	/**
 	* stop the thread and clear the list
 	*/
	public synchronized void stop() 
	{
		if (M11Debug.Invocations) 
		{
			M11Debug.enter(this);
		}

		if (theThread != null)
		{
			// The reference is cleared as well as interrupted because threadEntry() checks for a
			// null thread before working and before re-inserting.
			theThread.interrupt();
			theThread = null;
			if (OEMDebug.OEM)
			{
				OEMDebug.log("stop");
			}
			

		}

		// The list is cleared even when no thread was running.
		reset();

		if (M11Debug.Invocations) 
		{
			M11Debug.exit(this);
		}

	}






	/**
 	* update the next data object in the list and
	* re-insert it if it is dynamic
 	*/
	public void threadEntry()
	{
			if (M11Debug.Invocations) 
			{
				M11Debug.enter(this);
			}

			IUpdatable updatable = null;
			// point to the Updatable Data Object

			if (theThread!=null && 
				!theThread.isInterrupted() && 
				theStateMonitor.isCommEstablishedState()) 
			{
				try
				{
					updatable = remove();

					if (updatable != null)
					{

						// if an object has been removed, then attempt to update it.
						synchronized (this)
						{
							// Holding the lock during the update keeps stop() and insert() from
							// running in the middle of it.
							updatable.updateData();
						}

						// reset the number of invalid exception thrown by
						// updatData method.
						theInvalidResponseCount = 0;
					}	
	
				}
	
				catch (InvalidValueException invalidException)
				{
	
					// if the invalid responses thrown by updateData method 
					// exceed kResyncCount or the exception message is EepromParams,
					// then lost the connection.
					if (++theInvalidResponseCount > kResyncCount ||
						invalidException.getMessage()!= null && 
						invalidException.getMessage().equals("EepromParams"))
					{

						if (OEMDebug.OEM)
						{
							OEMDebug.log("Communication will be lost. Invalid response. " +
								theInvalidResponseCount);	
						}
						theInvalidResponseCount = 0;
						// change the state to unidentified device
						theStateMonitor.dataChangeNotify(
							DetectDevice.kOid, new Integer(2));

					}
	
	
				}
	
	
				// A dynamic object goes back at the end only if the thread was not stopped during
				// the update, so a stopped runner does not refill the list that stop() cleared.
				if (theThread != null && !theThread.isInterrupted())
				{
					if (updatable != null && updatable.isDynamic())
					{
						// then re-insert the object back in the array for future update.
						insert(updatable); 
					}
				}
			}
			
			// Periodic liveness log; the counter wraps back to 0 once it exceeds the limit.
			if(++theThreadCounter > theCounterLimit)
			{
				theThreadCounter=0;
				if (OEMDebug.OEM)
				{
					OEMDebug.log(theDataObjects.size() +": running...");
					
				}	
			}

			
			if (M11Debug.Invocations) 
			{
				M11Debug.exit(this);
			}
		
	}


}
