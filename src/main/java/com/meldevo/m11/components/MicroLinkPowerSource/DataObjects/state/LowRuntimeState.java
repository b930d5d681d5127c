package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.InsufficientRuntimeAvailable;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowRuntimeRemaining;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.SufficientRuntimeAvailable;
import com.meldevo.m11.ds.powersource.battery.LowRuntimeThreshold;
import com.meldevo.m11.ds.powersource.battery.RuntimeRemaining;
import com.meldevo.m11.ds.powersource.state.StatusRegister;
import com.meldevo.m11.ds.powersource.state.StatusRegisterData;

import java.util.Vector;

/**
 * This is the LowRuntimeState.  When the runtime remaining drops to or below
 * the low runtime threshold it raises the LowRuntimeRemaining event while on
 * battery, or the InsufficientRuntimeAvailable event otherwise.  When the
 * runtime remaining goes above the threshold it raises the
 * SufficientRuntimeAvailable event.  Reading the value is no longer supported.
 */

public class LowRuntimeState extends BaseStateDataObject implements IReadableDataObject, IStateDataObject
{
    ///////////////////////////////////////////////////////////////////////////
    // private data members
    ///////////////////////////////////////////////////////////////////////////
    private IPowerSourceDataSource thePowerSource;
    /**
     * The three cached inputs start as null and must all be filled before sufficientRuntime or
     * onBattery runs, since both unbox them and throw NullPointerException on null.
     */
    private Integer theCachedRuntime = null;
    private Integer theCachedThreshold = null;
    private Integer theCachedStatusRegister = null;
    /**
     * This holds the one event now in effect; each transition undoes it before adding its
     * replacement, so only one runtime event stays outstanding.
     */
    private Event theLastEvent = null;
    private static final String kDataObjectName =
        LowRuntimeState.class.getSimpleName();
    private static final ObjectId kObjectId =
        com.meldevo.m11.ds.powersource.battery.LowRuntimeState.kOid;
    private static final ObjectId kLowRuntimeThresholdId =
        LowRuntimeThreshold.kOid;
    private static final ObjectId kRuntimeRemainingId = RuntimeRemaining.kOid;
    private static final ObjectId kStatusRegisterId = StatusRegister.kOid;
    private static final ObjectId kLowRuntimeEventId =
        LowRuntimeRemaining.kOid;
    private static final ObjectId kInsufficientRuntimeEventId =
        InsufficientRuntimeAvailable.kOid;
    private static final ObjectId kSufficientRuntimeEventId =
        SufficientRuntimeAvailable.kOid;
    /**
     * The state codes rank severity: 2 low runtime while on battery, 1 insufficient runtime while
     * not on battery, 0 sufficient.
     */
    private static final Integer kLowRuntime = 2;
    private static final Integer kInsufficientRuntime =
        1;
    private static final Integer kSufficientRuntime =
        0;
    /**
     * The state starts as sufficient, so the first transition is always checked through
     * transitionFromSufficient.
     */
    private Integer theCachedValue = kSufficientRuntime;
    
    ///////////////////////////////////////////////////////////////////////////
    // public methods
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * This inline constructor sets the objects's data members.
     * 
     * @param aPowerSource The power source data source.
     */
    
    public LowRuntimeState(IPowerSourceDataSource aPowerSource)
    {
        this.thePowerSource = aPowerSource;
        setDataObjectName(kDataObjectName);
        
        // add the supported object id to the list
        addSupportedOid(kObjectId);
        
        return;
        
    }   /* public LowRuntimeState(IPowerSourceDataSource aPowerSource) */
    
    /**
     * Reading this OID is no longer supported; this method always throws.
     * 
     * @param aOid The OID of the data to be returned.
     * @param aSelector The selector of the data to be returned.
     * @return Never returns normally.
     * @exception InvalidObjectIdException
     *                - raised if the OID is not supported, and also for the
     *                supported OID since it is no longer readable.
     * @exception NotInitializedException - declared by the interface.
     */
    public GetResult
        getData(ObjectId aOid, int aSelector)
            throws InvalidObjectIdException,
                NotInitializedException
    {
        // retrieve the value if the OID is supported
        if (supportsOid(aOid))
            {
            // The OID is still registered as supported, so a request for it lands here and is
            // rejected with its own message instead of the generic invalid OID exception.
            throw new InvalidObjectIdException("LowRuntimeState.kOid no longer supported");
            
            }
        else
            {
            // oid is invalid, raise an exception
            if (M11Debug.Development)
                {
                M11Debug.log(kDataObjectName + " invalid oid exception");
                
                }   /* if (M11Debug.Development) */
            
            throw new InvalidObjectIdException();
            
            }   /* if (supportedOid) */
        
    }
    
    /**
     * This method is called by the Data Source when a data object's value has
     * changed.
     * 
     * @param aOid
     *                The OID of the value which has changed.
     * @param aValue
     *                The object containing the value which has changed.
     */
    public Vector dataChangeNotify(ObjectId aOid, Object aValue)
    {
        // setup the return value
        Vector Result = null;
        
        /****
         * DO NOT IMPLEMENT CODE IN THIS METHOD UNLESS SPECIFICALLY NEEDED.
         */
        
        return (Result);
        
    }   /* dataChangeNotify ( aOid, aValue ) */
    
    ///////////////////////////////////////////////////////////////////////////
    // private methods
    ///////////////////////////////////////////////////////////////////////////
    
    
    private void getThreshold()
    {        
        // The threshold is fetched once and then kept; a later threshold change is not picked up
        // here.
        if( theCachedThreshold == null )
        {
            try
            {
                // Any failure, including a value that is not an Integer, is swallowed and leaves
                // the cache null, so the next call tries again.
                theCachedThreshold = (Integer)
                        thePowerSource.get(kLowRuntimeThresholdId).getValue();
            }
            catch (Exception e) {
            }
        }
        
        return;
        
    }
    
    
    /**
     * The status register cache must be non-null here, since it is passed straight into
     * StatusRegisterData.
     */
    private boolean onBattery()
    {
        // UPS mode 2 is on battery
        return(new StatusRegisterData(theCachedStatusRegister).getUpsMode() ==
               2);
        
    }   /* onBattery() */
    
    
    /**
     * Equal values count as not sufficient: a threshold of 5 with 5 remaining is low, and 6
     * remaining is sufficient.
     */
    private boolean sufficientRuntime()
    {
        return(theCachedThreshold < theCachedRuntime);
        
    }   /* sufficientRuntime() */
    
    
    /**
     * Returns null when runtime is still sufficient, so callers must treat null as "no events".
     */
    private Vector transitionFromSufficient()
    {
        Vector eventList = null;
        
        if( !sufficientRuntime() )
        {
            eventList = new Vector();
            
            // Battery state chooses between the two insufficient codes: on battery gives low
            // runtime (2), otherwise insufficient (1).
            if( onBattery() )
            {
                theCachedValue = kLowRuntime;
                
                // The previous event is undone before the new one is added, so the list holds the
                // undo first and the new event last.
                undoLastEvent(eventList, theLastEvent);
                
                theLastEvent = makeEvent(kLowRuntimeEventId);
                eventList.addElement(theLastEvent);
            }
            else
            {
                theCachedValue = kInsufficientRuntime;
                
                undoLastEvent(eventList, theLastEvent);
                
                theLastEvent = makeEvent(kInsufficientRuntimeEventId);
                eventList.addElement(theLastEvent);
            }
        }
        
        return(eventList);
    }
    
    
    /**
     * From insufficient (1), recovery goes to sufficient; if runtime is still short and the unit
     * is now on battery, it escalates to low (2). Otherwise nothing changes and null is returned.
     */
    private Vector transitionFromInsufficient()
    {
        Vector eventList = null;
        
        if( sufficientRuntime() )
        {
            eventList = new Vector();
            
            theCachedValue = kSufficientRuntime;
            
            undoLastEvent(eventList, theLastEvent);
            
            theLastEvent = makeEvent(kSufficientRuntimeEventId);
            eventList.addElement(theLastEvent);
        }
        else if( onBattery() )
        {
            eventList = new Vector();
            
            theCachedValue = kLowRuntime;
            
            undoLastEvent(eventList, theLastEvent);
            
            theLastEvent = makeEvent(kLowRuntimeEventId);
            eventList.addElement(theLastEvent);
        }
        
        return(eventList);
    }
    
    
    /**
     * From low (2), recovery goes to sufficient; if runtime is still short but the unit is off
     * battery, it steps down to insufficient (1).
     */
    private Vector transitionFromLow()
    {
        Vector eventList = null;
        
        if( sufficientRuntime() )
        {
            eventList = new Vector();
            theCachedValue = kSufficientRuntime;
            
            undoLastEvent(eventList, theLastEvent);
            
            theLastEvent = makeEvent(kSufficientRuntimeEventId);
            eventList.addElement(theLastEvent);
        }
        else if( !onBattery() )
        {
            eventList = new Vector();
            theCachedValue = kInsufficientRuntime;
            
            undoLastEvent(eventList, theLastEvent);
            
            theLastEvent = makeEvent(kInsufficientRuntimeEventId);
            eventList.addElement(theLastEvent);
        }
        
        return(eventList);
    }   /* transitionFromLow() */
    
    
}   /* class LowRuntimeState */
