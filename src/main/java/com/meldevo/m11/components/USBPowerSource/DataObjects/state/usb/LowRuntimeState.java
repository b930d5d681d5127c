/*
 * Keeps a three-valued runtime condition, 0 sufficient, 1 insufficient and 2 low, and turns its
 * changes into events. dataChangeNotify caches the latest runtime remaining, low-runtime threshold
 * and status register values. Once all three are present, it dispatches on the current condition
 * to one of three transition methods, which compare runtime with threshold and check the
 * on-battery mode. Each transition that changes the condition passes theLastEvent to
 * undoLastEvent, raises the new event and stores it as theLastEvent.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.state.usb;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.InsufficientRuntimeAvailable;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowRuntimeRemaining;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.SufficientRuntimeAvailable;
import com.meldevo.m11.ds.powersource.battery.LowRuntimeThreshold;
import com.meldevo.m11.ds.powersource.battery.RuntimeRemaining;
import com.meldevo.m11.ds.powersource.state.StatusRegister;
import com.meldevo.m11.ds.powersource.state.StatusRegisterData;

import java.util.Vector;

public class LowRuntimeState extends BaseStateDataObject implements IReadableDataObject, IStateDataObject
{
    private IPowerSourceDataSource thePowerSource;
    /**
     * All three start null, and no transition is evaluated until each has been set by a
     * notification or, for the threshold, loaded by getThreshold.
     */
    private Integer theCachedRuntime = null;
    private Integer theCachedThreshold = null;
    private Integer theCachedStatusRegister = null;
    private Event theLastEvent = null;

    private static final String kDataObjectName = "LowRuntimeState";
    
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.LowRuntimeState.kOid;
    private static final ObjectId kLowRuntimeThresholdId = LowRuntimeThreshold.kOid;
    private static final ObjectId kRuntimeRemainingId = RuntimeRemaining.kOid;
    private static final ObjectId kStatusRegisterId = StatusRegister.kOid;

    private static final ObjectId kLowRuntimeEventId = LowRuntimeRemaining.kOid;
    private static final ObjectId kInsufficientRuntimeEventId = InsufficientRuntimeAvailable.kOid;
    private static final ObjectId kSufficientRuntimeEventId = SufficientRuntimeAvailable.kOid;

    private static final Integer kLowRuntime = new Integer(2);
    private static final Integer kInsufficientRuntime = new Integer(1);
    private static final Integer kSufficientRuntime = new Integer(0);

    /**
     * Current condition, starting at sufficient, so the first evaluation can only move to
     * insufficient or low.
     */
    private Integer theCachedValue = kSufficientRuntime;

    public LowRuntimeState(IPowerSourceDataSource thePowerSource)
    {
        this.thePowerSource = thePowerSource;
        
        setDataObjectName(kDataObjectName);
        
        addSupportedOid(kObjectId);
    }
    
	/**
	 * Reports the condition held in theCachedValue, which starts non-null, so availability and
	 * cached data answer even before any notification. Format 3 returns a formatter for any
	 * supported oid.
	 */
	public GetResult getData(ObjectId anOid, int aFormat)
			 throws InvalidObjectIdException, NotInitializedException
	{
	    if (!supportsOid(anOid))
	    {
			    DEBUG.Trace("LowRuntimeState invalid oid exception");
	        throw new InvalidObjectIdException();
	    }
	        
	    GetResult theResult = new GetResult();
	    
	    switch (aFormat)
	    {
	        case 1: // availability
	            
	            if (theCachedValue == null)
	                theResult.setValue(BaseDataObject.kNotAvailable);
	            else
	                theResult.setValue(BaseDataObject.kAvailable);
	            
	            break;
	            
	        case 0: // cached data
	            
	            if (theCachedValue == null)
	    			throw new NotInitializedException();
	    			
	    		theResult.setValue(theCachedValue);
	            break;
	        
	        case 3: // formatted
	        
	            theResult.setValue(new TranslatingFormatter(this));
	            break;
	            
	        default:
	            theResult.setError();
	            break;
	    }

	    return theResult;
	}

    /**
     * Returns null, caching nothing, for null data, a non-Integer value or an unrelated oid; it
     * also returns null while any of the three inputs is missing or when a transition leaves the
     * condition unchanged.
     */
    public Vector dataChangeNotify(ObjectId anOid, Object theData)
    {
        Vector theResult = null;
        
        if (theData != null)
        {
            if (kLowRuntimeThresholdId.equals(anOid))
            {
                if (theData instanceof Integer)
                    theCachedThreshold = (Integer) theData; 
                else
                    return null;
            }
            else
            if (kRuntimeRemainingId.equals(anOid))
            {
                if (theData instanceof Integer)
                {
                    theCachedRuntime = (Integer) theData;
                    // A runtime value can arrive before any threshold notification, so the
                    // threshold is fetched from the data source on demand.
                    getThreshold();
                }
                else
                    return null;
            }
            else
            if (kStatusRegisterId.equals(anOid))
            {
                if (theData instanceof Integer)
                    theCachedStatusRegister = (Integer) theData;
                else
                    return null;
            }
            else
                return null;

            if ((theCachedStatusRegister != null)
                && (theCachedRuntime != null)
                && (theCachedThreshold != null))
            {
                if (theCachedValue.equals(kSufficientRuntime))
                {
                    theResult = transitionFromSufficient();
                }
                else
                if (theCachedValue.equals(kInsufficientRuntime))
                {
                    theResult = transitionFromInsufficient();
                }
                else
                {
                    theResult = transitionFromLow();
                }
            }
        }
        
        return theResult;
    }

    /**
     * Loads the threshold only if none is cached; any exception, including a value that is not an
     * Integer, is swallowed and leaves it null, so dataChangeNotify simply waits for a later
     * notification.
     */
    private void getThreshold()
    {
        if (theCachedThreshold == null)
        {
            // load it
            try
            {
                theCachedThreshold = (Integer) thePowerSource.get(kLowRuntimeThresholdId).getValue();
            }
            catch(Exception e)
            {
                return;
            }
        }
    }
    
    /**
     * Decodes the cached raw register on each call; callers run only after dataChangeNotify has
     * confirmed it is non-null.
     */
    private boolean onBattery()
    {
        // UPS mode 2 = on battery
        return (new StatusRegisterData(theCachedStatusRegister).getUpsMode() == 2);
    }
    
    /**
     * Strict comparison: runtime equal to the threshold counts as not sufficient, for example
     * threshold 300 with runtime 300.
     */
    private boolean sufficientRuntime()
    {
        return (theCachedThreshold.intValue() < theCachedRuntime.intValue());
    }
    
    /**
     * From sufficient, runtime at or below the threshold moves to low when on battery and to
     * insufficient otherwise; null is returned while runtime is still sufficient.
     */
    private Vector transitionFromSufficient()
    {
        Vector theEvents = null;
        
        if (!sufficientRuntime())
        {
            theEvents = new Vector();
            if (onBattery())
            {
                theCachedValue = kLowRuntime;
                // undo last event
                undoLastEvent(theEvents, theLastEvent);
                theLastEvent = makeEvent(kLowRuntimeEventId);
                theEvents.addElement(theLastEvent);
            }
            else
            {
                theCachedValue = kInsufficientRuntime;
                // undo last event
                undoLastEvent(theEvents, theLastEvent);
                theLastEvent = makeEvent(kInsufficientRuntimeEventId);
                theEvents.addElement(theLastEvent);
            }
        }
        
        return theEvents;
    }

    /**
     * From insufficient, the condition changes only when runtime recovers, to sufficient, or when
     * the UPS goes on battery, to low; staying short while on line returns null.
     */
    private Vector transitionFromInsufficient()
    {
        Vector theEvents = null;

        if (sufficientRuntime())
        {
            theEvents = new Vector();
            theCachedValue = kSufficientRuntime;
            // undo last event
            undoLastEvent(theEvents, theLastEvent);
            theLastEvent = makeEvent(kSufficientRuntimeEventId);
            theEvents.addElement(theLastEvent);
        }
        else
        if (onBattery())
        {
            theEvents = new Vector();
            theCachedValue = kLowRuntime;
            // undo last event
            undoLastEvent(theEvents, theLastEvent);
            theLastEvent = makeEvent(kLowRuntimeEventId);
            theEvents.addElement(theLastEvent);
        }
        
        return theEvents;
    }

    /**
     * Mirror of transitionFromInsufficient: leaving battery while runtime stays short moves back
     * to insufficient. Example: threshold 120, runtime 90 and mode 2 give low; a mode 1 register
     * then gives insufficient; runtime 200 then gives sufficient.
     */
    private Vector transitionFromLow()
    {
        Vector theEvents = null;

        if (sufficientRuntime())
        {
            theEvents = new Vector();
            theCachedValue = kSufficientRuntime;
            // undo last event
            undoLastEvent(theEvents, theLastEvent);
            theLastEvent = makeEvent(kSufficientRuntimeEventId);
            theEvents.addElement(theLastEvent);
        }
        else
        if (!onBattery())
        {
            theEvents = new Vector();
            theCachedValue = kInsufficientRuntime;
            // undo last event
            undoLastEvent(theEvents, theLastEvent);
            theLastEvent = makeEvent(kInsufficientRuntimeEventId);
            theEvents.addElement(theLastEvent);
        }
        
        return theEvents;
    }
}
