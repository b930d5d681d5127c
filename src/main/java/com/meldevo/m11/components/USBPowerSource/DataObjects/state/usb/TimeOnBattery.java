package com.meldevo.m11.components.USBPowerSource.DataObjects.state.usb;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Formatters.ElapsedTimeFormatter;
import com.meldevo.m11.components.USBPowerSource.Formatters.EventFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.TimeOnBatteryThresholdExceeded;
import com.meldevo.m11.ds.powersource.battery.TimeOnBatteryThreshold;
import com.meldevo.m11.ds.powersource.state.ACPresent;

import java.util.Vector;

/**
 *
 *
 *    Description:
 *    The TimeOnBattery Object performs the necessary
 *    processing to generate the Time On Battery
 *    event. This DataObject generates the "time on
 *    battery threshold exceeded" by starting a timer
 *    when appropriate.
 *
 */
public class TimeOnBattery extends BaseStateDataObject
           implements IReadableDataObject, IStateDataObject, Runnable {

    ////////////////////////////////////////////////////////////////
    // data members
    ////////////////////////////////////////////////////////////////
    private IPowerSourceDataSource thePowerSource;
    /**
     * Delay in milliseconds for the timer thread; start() always overwrites it before a thread is
     * created.
     */
    private long theExpirationTime = 1;

    private Integer theCachedThreshold = null;
    private Boolean theCachedACPresent = null;
    private Long theCachedTimestamp = null;

    private Thread thisThread = null;
    private boolean theContinueFlag = true;

    private boolean theThresholdEventTrue;

    ////////////////////////////////////////////////////////////////
    // constants
    ////////////////////////////////////////////////////////////////
    private static final String kDataObjectName = "TimeOnBattery";

    private static final ObjectId kObjectId = com.meldevo.m11.ds.
                         powersource.battery.TimeOnBattery.kOid;

    private static final ObjectId kTimeOnBatteryThresholdId =
                             TimeOnBatteryThreshold.kOid;

    private static final ObjectId kACPresentId = ACPresent.kOid;

    private static final ObjectId kThresholdExceededEvent =
                             TimeOnBatteryThresholdExceeded.kOid;

    ////////////////////////////////////////////////////////////////
    /// Construction & initialization
    ////////////////////////////////////////////////////////////////

    /**
     * Constructor for TimeOnBattery
     */
    public TimeOnBattery(IPowerSourceDataSource powerSource) {
        super();
        thePowerSource = powerSource;
        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId);
    }

    ////////////////////////////////////////////////////////////////
    // IDataObject implementations
    ////////////////////////////////////////////////////////////////

    /**
     * getData used to query dataObject values.
     * Supports query for DATA, STATUS and VALUE selectors.
     *
     * @param oid - oid of data requested
     * @param selector - selector indicating type of data requested
     *
     * @return GetResult - include requested data or error condition
     * @exception  InvalidObjectIdException - if oid not supported
     *             NotInitializedException - data not available
     */
     public GetResult getData(ObjectId oid, int selector)
                  throws InvalidObjectIdException, NotInitializedException {

        if (!supportsOid(oid)) {
            DEBUG.Trace("TimeOnBattery invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        switch (selector) {
            case 0: // data
                if (theCachedTimestamp == null) {
                   throw new NotInitializedException();
                }
                // Seconds since the switch to battery, narrowed to int for the DATA value.
                Long time = new Long(timeElapsed());
                result.setValue(new Integer(time.intValue()));
                break;
            case 1: // status
                result.setValue(theCachedTimestamp == null ? BaseDataObject.kNotAvailable : BaseDataObject.kAvailable);
                break;
            case 3: // value
                result.setValue(new ElapsedTimeFormatter(this));
                break;
            default:
                result.setError();
                break;
         }
         return result;
    }

    /**
     * dataChangeNotify called upon receiving a data change event
     *
     * @param oid of data object that changed
     * @param new value for the data object
     *
      * @return null since event to be generated done elsewhere
     */
    public Vector dataChangeNotify(ObjectId oid, Object newValue) {

        if (newValue != null) {
           if (kACPresentId.equals(oid)) {
               // Casts assume AC present arrives as Boolean and the threshold as Integer; another
               // type throws ClassCastException to the caller.
               theCachedACPresent = (Boolean)newValue;
               processStatusChange();
           }
           else if ( kTimeOnBatteryThresholdId.equals(oid)) {
               theCachedThreshold = (Integer)newValue;
               processThresholdChange();
           }
        }

        return null;   // events are added directly to the power source
    }

    private void processStatusChange() {
        if (theCachedACPresent != null) {
            if (theCachedACPresent.booleanValue()) {
                // time on battery thresh hold stop
                stop();
                // Clearing the timestamp makes DATA throw NotInitializedException and STATUS
                // report not available while on AC.
                theCachedTimestamp = null;

                // If the threshold event was raised during this battery period, returning to AC
                // sends the same event id with false to clear it.
                if (theThresholdEventTrue) {
                    theThresholdEventTrue = false;
                    IIndependentPowerSource pSource = (IIndependentPowerSource)thePowerSource;
                    Vector events = new Vector();
                    events.addElement(new Event(kThresholdExceededEvent,
                    false,
                    EventFormatter.getEventFormatter()));
                    pSource.addEvent(events);
                }
            }
            else {
                // start time on battery threshold timer
                getTimeOnBatteryThreshold();
                if (theCachedThreshold != null) {
                    theCachedTimestamp =
                    new Long(System.currentTimeMillis());
                    start(theCachedThreshold.longValue());
                }
            }
        }
    }

    private void processThresholdChange() {
        long newtime = 0;

        // if on battery
        if ( theCachedACPresent != null &&
             !theCachedACPresent.booleanValue()) {
            // On a threshold change the timer is restarted only while on battery; on AC the new
            // value is just cached.
            if (thisThread == null) {
                // if time on battery threshold timer not running
                // start timer with new threshold value
                theCachedTimestamp = new Long(System.currentTimeMillis());
                start(theCachedThreshold.longValue());
            }
            else {
                // if timer running

                // change time for additional delay
                if (theContinueFlag) {
                    stop();

                    // Remaining time is the new threshold minus seconds already elapsed, e.g.
                    // threshold 300 after 120 s gives 180; if already exceeded it stays 0, so the
                    // event fires after about one second.
                    if (theCachedThreshold.longValue() > timeElapsed()) {
                        newtime = theCachedThreshold.longValue() - timeElapsed();
                    }

                    start(newtime);
                }
            }
        }

    }

    private void start(long value) {
        // make delay time in milliseconds
        theExpirationTime = (value+1) * 1000;

        // A new expiration time only takes effect through a new thread; stop() must run first to
        // clear the existing one.
        if (thisThread == null) {
            theContinueFlag = true;
            thisThread = new Thread(this);
            thisThread.setDaemon(true);
            thisThread.start();
        }
    }

    private void stop() {
        theContinueFlag = false;
        if (null != thisThread) {
            // Interrupting ends the sleep; the InterruptedException handler leaves the loop so
            // run() exits without raising the event.
            thisThread.interrupt();
            thisThread = null;
        }
    }

    private void suspend() {
    }

    private void resume() {
    }

   // Runnable interface implementation
    public void run() {
        // The loop runs at most one sleep: either the event fires and the flag is cleared, or the
        // interrupt leaves the loop.
        while (theContinueFlag) {
            try {
                // sleep is static, so this always sleeps the running timer thread whatever
                // thisThread refers to.
                thisThread.sleep(theExpirationTime);
                IIndependentPowerSource pSource = (IIndependentPowerSource)thePowerSource;
                Vector events = new Vector();
                events.addElement(makeEvent(kThresholdExceededEvent));
                pSource.addEvent(events);
                // Records that the event was raised so the return to AC can send the matching
                // false event.
                theContinueFlag = false;
                theThresholdEventTrue = true;
            } catch (InterruptedException e) {
                break;
            }
        }
    }

   // internal methods
    private long timeElapsed () {
        // Integer division truncates to whole seconds, e.g. 2500 ms gives 2. Throws
        // NullPointerException if no timestamp is cached.
        return((System.currentTimeMillis() -
                theCachedTimestamp.longValue()) / 1000);
    }

    // private methods
    private void getTimeOnBatteryThreshold() {
        if (theCachedThreshold == null) {
            try {
                GetResult result = thePowerSource.get(kTimeOnBatteryThresholdId);
                // On error or exception the threshold stays null and the caller skips starting the
                // timer.
                if (!result.hasError()) {
                    theCachedThreshold = (Integer)result.getValue();
                }
            } catch(Exception e) {
                 // do nothing
            }
        }
    }

}
