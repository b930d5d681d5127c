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
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.TimeOnBatteryThresholdExceeded;
import com.meldevo.m11.ds.powersource.state.LowBattery;

import java.util.Vector;

/**
* This class watches the state of the power source.  When a power loss occurs it 
* starts a timer which counts down a configurable amount of time.  The timer is
* cancelled if power is re-sourced back to the mains.  If the timer expires before 
* power is re-sourced back to the mains then an event is thrown.  This class also
* provides the time elapsed on battery when <code>get</code> is called. 
*
* @see         TimeOnBatteryThreshold
*/
public class TimeOnBattery extends BaseDataObject implements IDataObject, IStateDataObject, IPowerSourceThreadable {

	private IPowerSourceDataSource 	theDataSource;
	private IStateMonitor 			theStateMonitor;
	
	private static final String 	kDataObjectName = "TimeOnBattery";
	private static final ObjectId   kObjectId = com.meldevo.m11.ds.powersource.battery.TimeOnBattery.kOid;
	
	//data object ids to be monitored
	private static final ObjectId	kStatusRegId = com.meldevo.m11.ds.powersource.state.StatusRegister.kOid;
	private static final ObjectId	kTimeOnBatteryThresholdId = com.meldevo.m11.ds.powersource.battery.TimeOnBatteryThreshold.kOid;
	
	private static final int		kOnBattery = 2;
	private static final int		kLowBatteryState = 1;
	private static final ObjectId 		kThresholdExceededEvent = TimeOnBatteryThresholdExceeded.kOid;
	
	private static final String		kSignalFromAccessory = "K"; //input line fail cause signalled by the accessory

	private static final String 	kThreadName = "TimeOnBattery Thread";
	
	private Long					theCachedTimestamp = null;
	private Integer					theCachedThreshold = null;
	private PowerSourceThread		theTimerThread = null;
	private boolean					theThresholdEventTrue = false;
	private boolean                                      theThreadFirstPassFlag = true;

	public TimeOnBattery(IPowerSourceDataSource dataSource, IStateMonitor stateMonitor) {
		
		if (M11Debug.Invocations)  { M11Debug.enter(this); }
		
		theStateMonitor = stateMonitor;
		theDataSource = dataSource;

		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
		
		if (M11Debug.Invocations)  { M11Debug.exit(this); }
	}
	
	public GetResult getData(ObjectId oid, int type) throws InvalidObjectIdException,
	                                                        NotInitializedException {
		
		if (M11Debug.Invocations)  { M11Debug.enter(this); }
		
		if (oid == null || !oid.equals(kObjectId)){
			throw new InvalidObjectIdException();
		}
		
		GetResult result = new GetResult();
		
		switch (type) {
		case 0: //value
			if (theCachedTimestamp != null) {
				Long timeElapsed = new Long(timeElapsed());
				// The elapsed seconds are narrowed to int; this only loses data after about 68
				// years on battery.
				result.setValue(new Integer((int) timeElapsed.longValue()));
			} else {
				throw new NotInitializedException();
			}
			break;
		
		case 1: //availability
			// Available only while a battery period is being timed.
			result.setValue(new Availability(theCachedTimestamp != null));
			break;
		
		case 3: //formatter
			result.setValue(new ElapsedTimeFormatter(kDataObjectName));
			break;
		default:
			result.setError();
		}
		
		if (M11Debug.Invocations)  { M11Debug.exit(this); }
		
		return result;
	}
	
	public Vector dataChangeNotify(ObjectId oid, Object data) {
	
		if (M11Debug.Invocations)  { M11Debug.enter(this); }
		Vector notifications = new Vector();
		
		if (oid != null) {
			
			//changes to state register
			if (oid.equals(kStatusRegId)) 
				processStatusRegisterChange((Integer)data, notifications); 
			
			//changes to time on battery threshold
			else if (oid.equals(kTimeOnBatteryThresholdId)) 
				processThresholdChange((Integer)data , notifications);
		}
		
		if (M11Debug.Invocations)  { M11Debug.exit(this); }
		return notifications;
	}
	
	private void processStatusRegisterChange (Integer theStatusRegister, Vector theNotifications) {
		
		if (M11Debug.Invocations) { M11Debug.enter(this); }
		
		//get the power source online status
		Integer stateCode = DeviceState.getOnlineState(theStatusRegister, theDataSource);
		
		//not timing yet and we are on battery
		if ((theCachedTimestamp == null) && (stateCode.intValue() == kOnBattery)) {		
			
			//get time on battery threshold from datasource
			getTimeOnBatteryThreshold();
			
			// If the threshold cannot be read, no timestamp is cached, so the value stays
			// unavailable and the next on-battery report tries again.
			if (theCachedThreshold != null) {
				
				//get current system time
				theCachedTimestamp = new Long(System.currentTimeMillis());
				startTimer(theCachedThreshold.longValue());	
			}
		}
		
		else
			if ((theCachedTimestamp != null) && (stateCode.intValue() != kOnBattery)) {
				// The timer is killed before the timestamp is cleared because the callback and
				// timeElapsed both depend on the cached state.
				killTimer();
				theCachedTimestamp = null;
				
				//if threshold event already thrown then send recovery event
				if (theThresholdEventTrue) {		
					theThresholdEventTrue = false;
					Event recoveryEvent = new Event(kThresholdExceededEvent, false, EventFormatter.getEventFormatter());
					theStateMonitor.throwEvent(recoveryEvent);
				}
			}
		if (M11Debug.Invocations) { M11Debug.exit(this); }
	}
	
	private void processThresholdChange (Integer newThreshold, Vector theNotifications) {
		
		if (M11Debug.Invocations) { M11Debug.enter(this); }
		
		long	newTimer = 0;
		
		//we have an active timer
		if (theTimerThread != null) {
			//kill the current timer running
			killTimer();
			
			//restart with the time remaining under the new threshold
			if (newThreshold.longValue() > timeElapsed()) {
				newTimer = ( newThreshold.longValue() - timeElapsed() );
			}
			
			theCachedThreshold = newThreshold;
			startTimer(newTimer);
		}

		if (M11Debug.Invocations) { M11Debug.exit(this); }
	}

	//kill the timer (called by power restored routine)
	private void killTimer() {
		if (M11Debug.Invocations)  { M11Debug.enter(this); }
		
		if (theTimerThread != null) {
			theTimerThread.interrupt();
			theTimerThread = null;
			theThreadFirstPassFlag = true;
		}
		
		if (M11Debug.Invocations)  { M11Debug.exit(this); }
	}
	
	private void startTimer(long timeleft) {
		if (M11Debug.Invocations)  { M11Debug.enter(this); }

		if (theTimerThread != null) {
			killTimer();
		}
		
		// allow threshold event to be raised 1 second after its set value
		theTimerThread = new PowerSourceThread(	this,(timeleft + 1) * 1000, kThreadName );
		theTimerThread.setDaemon(true);
		theTimerThread.start();

		if (M11Debug.Invocations)  { M11Debug.exit(this); }
	}
	
	private long timeElapsed() {
		if (M11Debug.Invocations)  { M11Debug.enter(this); }

		if (M11Debug.Invocations)  { M11Debug.exit(this); }

		// Whole seconds since going on battery, truncated; callers must ensure the timestamp is
		// non-null.
		return (System.currentTimeMillis() - theCachedTimestamp) / 1000;
	}
	
	//read "TimeOnBatteryThreshold" from datasource
	private void getTimeOnBatteryThreshold() {
		if (M11Debug.Invocations) { M11Debug.enter(this); }
		
		try
		{
			GetResult theThreshold = theDataSource.get(kTimeOnBatteryThresholdId);
			
			if (theThreshold != null) 
				if (!theThreshold.hasError())
					theCachedThreshold = (Integer) theThreshold.getValue();
		}
		
		catch (Exception e) {}
		
		if (M11Debug.Invocations) { M11Debug.exit(this); }
	}

	/**
	 * The first call after start only clears the first-pass flag; the event is thrown on the
	 * second call, which relies on the thread calling back once at start and again when its period
	 * has run.
	 */
	public void threadEntry() {

		if (M11Debug.Invocations)  { M11Debug.enter(this); }
		
		Event event = null;
		
		//if timer not cancelled
		if ((theTimerThread != null) && ! theTimerThread.isInterrupted()) { 
			//if it's not the 1st pass
			if (!theThreadFirstPassFlag) {
				//timer expired so throw threshold reached event
				event = makeEvent(kThresholdExceededEvent);
				
				//threshold exceeded event thrown at this point
				theThresholdEventTrue = true;
				theStateMonitor.throwEvent(event);
				
				killTimer();
			}
			//its the first execution of the thread
			else 
				theThreadFirstPassFlag = false;
		}
	
		if (M11Debug.Invocations)  { M11Debug.exit(this); }
	}

	
	/**
	 * True only when the accessory signalled the input failure and the low battery state is set;
	 * any read failure counts as false.
	 */
	private boolean isGracefulShutdown () {
		
		boolean gracefulShutdown = false;
		boolean lowBattery = false;
		boolean sourceIsSignal = false;
		
		try {
			GetResult inputLineFailStatus = theDataSource.get(com.meldevo.m11.ds.powersource.input.InputLineFailCause.kOid);

			if (inputLineFailStatus != null && !inputLineFailStatus.hasError()) {
				String inputLineFailToken = (String)inputLineFailStatus.getValue();
			
				if ((inputLineFailToken != null) && inputLineFailToken.equals(kSignalFromAccessory)) 
					sourceIsSignal = true;
			}
			
			GetResult lowBatteryStatus = theDataSource.get(LowBattery.kOid);
			
			if(lowBatteryStatus != null && !lowBatteryStatus.hasError()) 
				if (((Integer)lowBatteryStatus.getValue()).intValue() == kLowBatteryState)
					lowBattery = true;
				}

		//DS Exception
		catch (Exception e) {}
			
		//Accessory - K signal and low battery
		if (lowBattery && sourceIsSignal) 
			gracefulShutdown = true;
		
		return gracefulShutdown;
	} 
}
