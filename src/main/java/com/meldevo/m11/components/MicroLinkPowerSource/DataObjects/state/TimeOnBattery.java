/*
 * Tracks how long power has been on battery and raises a threshold event once that time passes a
 * configured limit. AC presence and threshold values arrive through dataChangeNotify, which caches
 * them and hands off to processStatusChange or processThresholdChange. Losing AC records a start
 * timestamp and starts a daemon thread that sleeps for the threshold plus one second, then pushes
 * the exceeded event to the power source. Regaining AC stops the thread and clears the timestamp,
 * and if the event had fired it sends the event again, built with a false flag. getData derives
 * elapsed seconds from the cached timestamp, so a value is available only while on battery with a
 * known threshold.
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

/*****************************************************************************************
 * Data object to present the duration of time power was OnBattery. The value is computed
 * from the ACPresent notifications and the elapsed system time, and a threshold event is
 * fired from an internal thread once the TimeOnBatteryThreshold has been exceeded.
 ******************************************************************************************/
public class TimeOnBattery extends BaseStateDataObject
                                    implements IReadableDataObject, IStateDataObject, Runnable {
    
    private IPowerSourceDataSource thePowerSource;
    /**
     * Milliseconds the countdown thread sleeps, set by start as (seconds + 1) * 1000; it is read
     * only when sleep is called, so a later change does not alter a sleep already in progress.
     */
    private long theExpirationTime = 1;

    private Integer theCachedThreshold = null;
    private Boolean theCachedACPresent = null;
    /**
     * System.currentTimeMillis() at the start of the countdown; null while on AC or when no
     * threshold could be found, which makes getData report 0 and not available.
     */
    private Long theCachedTimestamp = null;
    
    private Thread thisThread = null;
    /**
     * Cleared by stop and by the thread after firing; after a firing it stays false while
     * thisThread stays set.
     */
    private boolean theContinueFlag = true;
    /**
     * Set by the countdown thread after it fires and cleared on AC return, so the event is re-sent
     * at most once per firing.
     */
    private boolean theThresholdEventTrue;
    
    static private final String kDataObjectName = "TimeOnBattery";
    static private final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.TimeOnBattery.kOid;
    
    static private final ObjectId kTimeOnBatteryThresholdId = TimeOnBatteryThreshold.kOid;
    static private final ObjectId kACPresentId = ACPresent.kOid;
    static private final ObjectId kThresholdExceededEvent = TimeOnBatteryThresholdExceeded.kOid;

    static private final int kLowBatteryState = 1;
    private static final String kSignalFromAccessory = "K";
    
    /***********************************************************************************
     * Constructor
     **********************************************************************************/
    public TimeOnBattery(IPowerSourceDataSource thePowerSource) {
        
        this.thePowerSource = thePowerSource;
        
        this.setDataObjectName(kDataObjectName);
        // This oid is the only one getData accepts.
        addSupportedOid(kObjectId);
    }

    /*************************************************************************************
     * Get method returning true seconds for this observed instance of an On Battery Event. 
     **********************************************************************************/
    @Override
    public GetResult getData(ObjectId pOid, int pIndex) throws InvalidObjectIdException, NotInitializedException {
        if(!supportsOid(pOid)) {
            if (M11Debug.Development) M11Debug.log("TimeOnBattery invalid oid exception");
            throw(new InvalidObjectIdException());
        }
        GetResult theResult = new GetResult();
        switch(pIndex) {
         
            case 0: // value
                // Whole seconds from timeElapsed, narrowed to int.
                if ( theCachedTimestamp != null )
                    theResult.setValue(Long.valueOf(timeElapsed()).intValue());
                else
                    theResult.setValue(0);
                break;
            case 1: // is available
                theResult.setValue((theCachedTimestamp == null ? kNotAvailable : kAvailable));
                break;
            case 3: // long format
                theResult.setValue(new ElapsedTimeFormatter(this));
                break;
            // Index 2 and any index other than 0, 1 and 3 yield an error result.
            default:
                theResult.setError();
        }
        return(theResult);
        
    }

    /********************************************************************************************
     * Note the time when the ACPresent value becomes false (PowerLost)
     * Get the threshold returned by TimeOnBatteryThreshold and use in separate thread for 
     * Threshold event.
     ********************************************************************************************/
    @Override
    public Vector dataChangeNotify(ObjectId pOid, Object pObjectValue) {
        // Null values and oids other than the two cached ones are ignored; the casts expect a
        // Boolean for ACPresent and an Integer for the threshold.
        if ( pObjectValue != null) {
           if ( kACPresentId.equals(pOid) ) {
              theCachedACPresent = (Boolean) pObjectValue;
              processStatusChange();
           } else if ( kTimeOnBatteryThresholdId.equals(pOid)){
              theCachedThreshold = (Integer) pObjectValue;
              processThresholdChange();
           }
        }
        // Nothing is returned here; events reach the power source through addEvent instead.
        return(null);
    }
    
    /********************************************************************************************
     * Process ACPresent
     * If present, stop the internal counter and clear a fired threshold event; if not, start
     * the internal counter for threshold time.
     *******************************************************************************************/
    private void processStatusChange() {
       if ( theCachedACPresent != null ) {
           if ( theCachedACPresent ) {
              // The thread is interrupted before the timestamp is cleared, so a countdown cannot
              // fire after AC has returned.
              stop();
              theCachedTimestamp = null;
              if ( theThresholdEventTrue ) {
                 theThresholdEventTrue = false;
                 /***********************************************************************************
                  * ThresholdEvent is true - fire the event back to PowerSource.
                  **********************************************************************************/
                 IIndependentPowerSource thePowerSource = (IIndependentPowerSource) this.thePowerSource;
                 Vector thePowerSourceEvents = new Vector();
                 thePowerSourceEvents.addElement(new Event(kThresholdExceededEvent, false,
                           EventFormatter.getEventFormatter()));
                 thePowerSource.addEvent(thePowerSourceEvents);
              }
           } else {
              // Queries the data source only when no threshold has been cached yet.
              getTimeOnBatteryThreshold();
              // Without a threshold no timestamp is set and no countdown runs, so the value stays
              // not available for this outage.
              if ( theCachedThreshold != null ) {
                 // Each AC-false notification restarts the clock from now.
                 theCachedTimestamp = System.currentTimeMillis();
                 start(theCachedThreshold);
              }
           }
       }
    }
    
    /********************************************************************************************
     * Process ThresholdChange
     * Just change or start the countdown process.
     *******************************************************************************************/
    private void processThresholdChange() {
       long theSeconds = 0;
       if ( theCachedACPresent != null ) {
          if ( !theCachedACPresent ) {
             // A null thread means no countdown began in this outage, for example because the
             // threshold was unknown when AC was lost, so the clock starts at this notification
             // rather than at the loss of AC.
             if ( thisThread == null ) {
                theCachedTimestamp = System.currentTimeMillis();
                start(theCachedThreshold);
             } else if ( theContinueFlag ) {
                stop();
                // Remaining time is the new threshold minus elapsed seconds, floored at 0;
                // threshold 300 with 120 s elapsed gives 180, which start turns into 181000 ms,
                // while 120 s against a threshold of 90 gives 0, or 1000 ms.
                if ( theCachedThreshold > timeElapsed() ) theSeconds = theCachedThreshold - timeElapsed();
                start(theSeconds);
             }
          }
       }
    }
    
    /********************************************************************************************
     * Start an internal thread using seconds as delay. 
     *******************************************************************************************/
    private void start(long theSeconds) {
       // The extra second means a threshold of 60 sleeps 61000 ms.
       theExpirationTime = (theSeconds + 1) * 1000;
       // If a thread already exists, only theExpirationTime is updated and no second thread is
       // created.
       if ( thisThread == null ) {
          theContinueFlag = true;
          thisThread = new Thread(this, "TimeOnBatteryDO");
          // A daemon thread does not keep the JVM alive.
          thisThread.setDaemon(true);
          thisThread.start();
       }
    }

    private void stop() {
       theContinueFlag = false;
       if( null != thisThread ) {
          // Interrupting wakes the sleep; dropping the reference lets the next start create a
          // fresh thread.
          thisThread.interrupt();
          thisThread = null;
       }
    }

    /********************************************************************************************
     * Implement the threaded Delay process to fire the threshold event.
     *******************************************************************************************/
    @Override
    public void run() {
       while ( theContinueFlag ) {
          try {
             // The loop sleeps once: it either fires and clears the flag, or is interrupted and
             // breaks.
             Thread.sleep(theExpirationTime);
             /***********************************************************************************
              * Fire the event back to PowerSource.
              **********************************************************************************/
             IIndependentPowerSource thePowerSource = (IIndependentPowerSource) this.thePowerSource;
             Vector thePowerSourceEvents = new Vector();
             thePowerSourceEvents.addElement(makeEvent(kThresholdExceededEvent));
             thePowerSource.addEvent(thePowerSourceEvents);
             // Set only after the event is handed over, so AC return knows the event went out.
             theThresholdEventTrue = true;
             theContinueFlag = false;
          }
          catch ( java.lang.InterruptedException e ) {
             // stop clears thisThread before a replacement may be started, so a superseded thread
             // finds a different reference here and leaves the flag, which the new thread needs
             // true, untouched.
             if ( thisThread == Thread.currentThread() ) theContinueFlag = false;
             break;
          }
       }
    }
    
    /********************************************************************************************
     * Measure "Elapsed-seconds On-Battery."
     *******************************************************************************************/
    private long timeElapsed() {
       // Requires theCachedTimestamp to be non-null; 125500 ms since the timestamp gives 125
       // seconds.
       return( ( System.currentTimeMillis() - theCachedTimestamp ) / 1000 );
    }

    /********************************************************************************************
     * Get the threshold once from its data object. This will be reset through ChangeNotify.
     *******************************************************************************************/
    private void getTimeOnBatteryThreshold() {
       // A cached value is kept until a notification replaces it.
       if ( theCachedThreshold == null ) {
          try {
             GetResult theResult = thePowerSource.get(kTimeOnBatteryThresholdId);
             // An error result or any exception leaves the threshold null, so no countdown starts.
             if ( !theResult.hasError() ) theCachedThreshold = (Integer) theResult.getValue();
          } catch ( Exception ex ) {
          }
       }
    }
}
