/*
 * Tracks how many seconds the unit has run on battery since AC power was last lost, and raises a
 * threshold-exceeded event once that time passes a configured threshold. AC-presence and threshold
 * updates arrive through dataChangeNotify. Losing AC records a start timestamp and launches a
 * daemon thread that sleeps for the threshold, then queues the event. Regaining AC stops the
 * thread, clears the timestamp and, if the event had fired, queues a matching event with a false
 * value. A threshold change while on battery reschedules the timer for the remaining time, and
 * getData reports the elapsed seconds read from the shared timestamp.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.ElapsedTimeFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.EventFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.TimeOnBatteryThresholdExceeded;
import com.meldevo.m11.ds.powersource.battery.TimeOnBatteryThreshold;
import com.meldevo.m11.ds.powersource.state.ACPresent;

import java.util.Vector;

public class TimeOnBattery extends BaseStateDataObject implements IReadableDataObject, IStateDataObject, Runnable
{
    private IPowerSourceDataSource thePowerSource;
    /**
     * Sleep period for the timer thread, set by start from a threshold in seconds.
     */
    private long theExpirationTime = 1;//in milliseconds
    
    private Integer     theCachedThreshold = null;
    private Boolean     theCachedACPresent = null;
    /**
     * Wall-clock millisecond time at which AC was seen to drop; null while on AC or before any
     * loss, which getData reports as zero seconds and not available.
     */
    private Long        theCachedTimestamp = null;
    private Thread      thisThread = null;

    private boolean theContinueFlag = true;
    /**
     * Records that the exceeded event was sent, so the clearing event on AC return is queued at
     * most once per firing.
     */
    private boolean theThresholdEventTrue;
    
    private static final String kDataObjectName = "TimeOnBattery";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.TimeOnBattery.kOid;
    private static final ObjectId kTimeOnBatteryThresholdId = TimeOnBatteryThreshold.kOid;
    private static final ObjectId kACPresentId = ACPresent.kOid;
    private static final ObjectId kThresholdExceededEvent = TimeOnBatteryThresholdExceeded.kOid;
    private static final int kLowBatteryState = 1;

    private static final String kSignalFromAccessory   = "K"; 
    
    public TimeOnBattery(IPowerSourceDataSource aPowerSource)
    {
        thePowerSource = aPowerSource;

        setDataObjectName(kDataObjectName);

        addSupportedOid(kObjectId);
    }

    public GetResult getData(ObjectId id, int tid) throws InvalidObjectIdException, NotInitializedException
    {
        if (!supportsOid(id))
        {
        	if (M11Debug.Development) M11Debug.log("TimeOnBattery invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        // tid 0 gives whole elapsed seconds, 1 an availability flag, 3 a formatter; every other
        // tid, including 2, yields an error result.
        switch (tid)
        {
        	case 0:

                if(theCachedTimestamp != null)
                {
                    Long timeOnBattery = new Long(timeElapsed());
                    result.setValue(new Integer(timeOnBattery.intValue()));
                }
                else
                {
                    result.setValue(new Integer(0));
                }         
        		break;

        case 1:
            result.setValue( (theCachedTimestamp == null) ? kNotAvailable : kAvailable);
            break;

		case 3:
			result.setValue(new ElapsedTimeFormatter(this));
			break;
			
		default:
			result.setError();
			break;
        }
        return result;
    }

    // Caches AC presence and threshold changes and restarts the timer accordingly.
    public Vector dataChangeNotify(ObjectId objectId, Object value)
    {
        // Null values and object ids other than AC presence and threshold are ignored; the method
        // always returns null.
        if(value != null)
        {
            if (kACPresentId.equals(objectId))
            {
                theCachedACPresent = (Boolean)value;            
                processStatusChange();

            }
            else if(kTimeOnBatteryThresholdId.equals(objectId))
            {
                theCachedThreshold = (Integer)value;
                processThresholdChange();
            }
        } 
        return null;
    }

    private void processStatusChange()
    {
        if(theCachedACPresent != null)
        {
	        if(theCachedACPresent)
            {
                stop();
                theCachedTimestamp = null;
                // Only a previously fired event is cleared, by queuing the same event id with a
                // false value.
                if(theThresholdEventTrue)
                {
                    theThresholdEventTrue = false;
                    IIndependentPowerSource thePowerSource = (IIndependentPowerSource)this.thePowerSource;
                    Vector events = new Vector();
                    events.addElement(new Event(kThresholdExceededEvent, false, EventFormatter.getEventFormatter()));
                    thePowerSource.addEvent(events);                
                }            
            }
            else
            {
                // The threshold is fetched only if none is cached; if it still cannot be obtained,
                // no timestamp is set and no timer starts.
                getTimeOnBatteryThreshold();
                if(theCachedThreshold != null)
                {
                    theCachedTimestamp = new Long(System.currentTimeMillis());
                    start(theCachedThreshold.longValue());
                }
            }
        }
    } 

    private void processThresholdChange()
    {
        long newTimeOut = 0;
        if(theCachedACPresent != null && !theCachedACPresent)
        {
            // No timer yet means on battery without a running count, so counting restarts from now
            // with the full threshold.
            if(thisThread == null)
            {
            	theCachedTimestamp = new Long(System.currentTimeMillis());
                start(theCachedThreshold.longValue());
            }
            else if(theContinueFlag)
            {
                stop();
                // Example: threshold 300 s, elapsed 120 s gives a new timeout of 180 s; if elapsed
                // has reached the threshold the timeout stays 0 and the event fires after about
                // one second.
                if(theCachedThreshold.longValue() > timeElapsed())
                {
                    newTimeOut = theCachedThreshold.longValue() - timeElapsed();
                }
                start(newTimeOut);
            }
        }
    } 
    
    private void start(long aExpirationTime)
    {
        // Converts seconds to milliseconds with one extra second, e.g. 60 becomes 61000. If a
        // thread already exists only the stored period changes and no new thread starts.
        theExpirationTime = (aExpirationTime + 1) * 1000;
        if(thisThread == null)
        {
            theContinueFlag = true;
            thisThread = new Thread(this, "TimeOnBatteryDO");
            thisThread.setDaemon(true);
            thisThread.start();
            
        }
    }

    private void stop()
    {
        theContinueFlag = false;
        if(null != thisThread) 
        {
            // Interrupting breaks the sleep in run via InterruptedException, so a stopped timer
            // never queues the event.
            thisThread.interrupt();
            thisThread = null;
        }
    }

    public void run()
    {
        // The loop runs at most one full sleep: after the event is queued the flag is cleared and
        // it exits.
        while(theContinueFlag)
        {
            try
            {
                Thread.sleep(theExpirationTime);

                IIndependentPowerSource thePowerSource = (IIndependentPowerSource)this.thePowerSource;
                Vector events = new Vector();
                events.addElement(makeEvent(kThresholdExceededEvent));
                thePowerSource.addEvent(events);                
                theThresholdEventTrue = true;
                theContinueFlag = false;
            }
            catch(InterruptedException e)
            {
                break;
            }
        }
    }

    private long timeElapsed()
    {
        long currentTime = System.currentTimeMillis();
        // Integer division truncates to whole seconds, e.g. 90500 ms gives 90; the timestamp must
        // be non-null here.
        return (currentTime - theCachedTimestamp.longValue()) / 1000L;
    }

    private void getTimeOnBatteryThreshold()
    {
        if (theCachedThreshold == null)
        {
            try
            {
                GetResult rslt = thePowerSource.get(kTimeOnBatteryThresholdId);
                if (!rslt.hasError())
                {
                    theCachedThreshold = (Integer) rslt.getValue();
                }
            }
            catch (Exception e)
            {
            }
        }
    }
    
}
