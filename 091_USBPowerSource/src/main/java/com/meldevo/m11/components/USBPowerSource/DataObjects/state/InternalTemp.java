/*
 * Tracks the internal battery temperature against a warning threshold and a high threshold, and
 * turns changes into warning, fault and in-range events. dataChangeNotify routes temperature and
 * threshold updates into cached Float fields. processTempChange also fetches any threshold that is
 * still missing from the power source before it caches the temperature. Each accepted change runs
 * checkViolations, a three-state machine (normal, warning, fault) that moves at most one step per
 * call, hands the previous event to undoLastEvent and records the new one. getData exposes the
 * warning and fault flags under two registered OIDs once a temperature has been cached.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.state;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureWarning;
import com.meldevo.m11.ds.powersource.battery.InternalBatteryTemp;
import com.meldevo.m11.ds.powersource.device.HiInternalTempThreshold;
import com.meldevo.m11.ds.powersource.device.InternalBatteryTempExceeded;
import com.meldevo.m11.ds.powersource.device.InternalBatteryTempWarning;
import com.meldevo.m11.ds.powersource.device.InternalTempWarningThreshold;

import java.util.Vector;

public class InternalTemp
    extends BaseStateDataObject
    implements IReadableDataObject, IStateDataObject
{
    /**
     * Last temperature seen; it stays null until the first temperature notification and gates both
     * getData attributes.
     */
    private Float                    theCachedTemp;
    private Float                    theCachedWarningThreshold;
    private Float                    theCachedHiThreshold;
    /**
     * isInWarning and isInFault are never both TRUE, because every transition in checkViolations
     * that sets one clears the other or leaves it false; FALSE/FALSE means normal.
     */
    private Boolean                  isInWarning;
    private Boolean                  isInFault;
    /**
     * Event most recently emitted; it is passed to undoLastEvent before the next event is added.
     */
    private Event                    theLastEvent;
    private IPowerSourceDataSource   thePowerSource;

    private static final ObjectId      kFaultEventId               = InternalTemperatureExceeded.kOid;
    private static final ObjectId      kWarningEventId             = InternalTemperatureWarning.kOid;
    private static final ObjectId      kNormalEventId              = InternalTemperatureInRange.kOid;
    private static final ObjectId      kInternalTempId             = InternalBatteryTemp.kOid;
    private static final ObjectId      kWarningTempThresholdId     = InternalTempWarningThreshold.kOid;
    private static final ObjectId      kHiTempThresholdId          = HiInternalTempThreshold.kOid;
    private static final String        kDataObjectName             = "InternalTemp";
    private static final ObjectId      kBatteryTempExceededId      = InternalBatteryTempExceeded.kOid;
    private static final ObjectId      kBatteryTempWarningId       = InternalBatteryTempWarning.kOid;
    
    private static final String        kWarningTemp                = "WarningTemp";
    private static final String        kHiTemp                     = "HiTemp";

    public InternalTemp( IPowerSourceDataSource powerSourceDataSource )
    {
        theCachedTemp               = null;
        theCachedWarningThreshold   = null;
        theCachedHiThreshold        = null;
        isInWarning                 = Boolean.FALSE;
        isInFault                   = Boolean.FALSE;
        theLastEvent                = null;
        thePowerSource              = powerSourceDataSource;

        setDataObjectName( kDataObjectName );
        // Only these two OIDs are served by getData; the temperature and threshold OIDs are inputs
        // to dataChangeNotify only.
        addSupportedOid(kBatteryTempExceededId);
        addSupportedOid(kBatteryTempWarningId);
    }

    public GetResult getData( ObjectId oid, int attributeSelector ) throws InvalidObjectIdException,
                                                                           NotInitializedException
    {
        if( !supportsOid( oid ) )
        {
            DEBUG.Trace( "InternalTemp invalid oid exception" );
            throw new InvalidObjectIdException();
        }

	    GetResult newGetResult = new GetResult();

	    switch (attributeSelector)
	    {
            
	    	// The value reported is the fault or warning flag matching the OID, not the temperature; it stays unavailable
	    	// until a first temperature has been cached.
	    	case 0: // value
            {
                if (null != theCachedTemp)
                {
                    // Any supported OID other than the warning one gets the fault flag.
                    newGetResult.setValue( kBatteryTempWarningId.equals( oid ) ? isInWarning : isInFault );
                }
                else
                {
                    throw new NotInitializedException();
                }
                
                break;
            }

            case 1: // availability
            {
                // Availability follows the cached temperature alone, not whether the thresholds
                // are known.
                newGetResult.setValue( null == theCachedTemp ? kNotAvailable
                                                             : kAvailable );
                break;
            }

            default:
                // Selectors other than 0 and 1 yield an error result rather than an exception.
                newGetResult.setError();
        }

        return newGetResult;
    }

    public Vector dataChangeNotify( ObjectId oid, Object newValue ) 
    {
        // Always returns a vector, empty when the OID is null or unrelated; newValue is cast to
        // Float for all three recognised OIDs.
        Vector notifyVector = new Vector();
        if(oid != null)
        {
            if(oid.equals(kInternalTempId))
            {
                notifyVector.addAll(processTempChange((Float)newValue));
            }
            else if(oid.equals(kWarningTempThresholdId))
            {
                notifyVector.addAll(processThresholdChange(((Float)newValue), kWarningTemp));
            }
            else if(oid.equals(kHiTempThresholdId))
            {
                notifyVector.addAll(processThresholdChange(((Float)newValue), kHiTemp));
            }
        }
        return notifyVector;
    }

    private Vector processTempChange( Float temp )
    {
        Vector notifyVector = new Vector();
        // A repeated identical temperature is ignored, so no event is emitted again for it.
        if((null == theCachedTemp) || (!theCachedTemp.equals(temp)))
        {
            //  pull in the other thresholds if necessary. 
            if(null == theCachedHiThreshold)
            {
                try
                {
                    // Thresholds are fetched only while still unknown. An error result or any
                    // exception leaves the field null, and the fetch is tried again on the next
                    // temperature change; until then the predicates that need that threshold
                    // report false.
                    GetResult hiTempThreshResult = thePowerSource.getNonCached(kHiTempThresholdId);
                    if(!hiTempThreshResult.hasError())
                    {
                        theCachedHiThreshold = (Float)hiTempThreshResult.getValue();
                    }
                }
                catch(Exception e)
                {
                }
            }
            if(null == theCachedWarningThreshold)
            {
                try
                {
                    GetResult warningTempThreshResult = thePowerSource.getNonCached(kWarningTempThresholdId);
                    if(!warningTempThreshResult.hasError())
                    {
                        theCachedWarningThreshold = (Float)warningTempThreshResult.getValue();    
                    }
                }
                catch(Exception e)
                {
                }
            }
            
            // The temperature must be cached before checkViolations runs, since every predicate
            // reads theCachedTemp.
            theCachedTemp = new Float(temp.floatValue());
            notifyVector.addAll(checkViolations());
        }
        return notifyVector;
    }

    private Vector processThresholdChange( Float newThresh, String threshType)
    {
        Vector notifyVector = new Vector();
        // Only the cached threshold named by threshType is replaced, and only when it differs from
        // newThresh; an equal value emits nothing.
        if((null == theCachedHiThreshold) || (!theCachedHiThreshold.equals(newThresh)))
        {
            if(threshType.equals(kHiTemp))
            {
                theCachedHiThreshold = new Float(newThresh.floatValue());
                notifyVector.addAll(checkViolations());
            }
        }
        if((null == theCachedWarningThreshold) || (!theCachedWarningThreshold.equals(newThresh)))
        {
            if(threshType.equals(kWarningTemp))
            {
                theCachedWarningThreshold = new Float(newThresh.floatValue());
                notifyVector.addAll(checkViolations());
            }
        }
        return notifyVector;
    }
    private Vector checkViolations() 
    {
        Vector notifyVector = new Vector();
        Event newEvent = null;
        // Branch order matters: the else-if chain makes at most one transition per call. Worked
        // example with warning 45 and high 60: 50 from normal gives warning, then 65 gives fault,
        // 55 gives warning again, and 40 gives normal; 65 straight from normal skips warning and
        // gives fault.
        if(!isInFault && !isInWarning && isWarning()) 
        {
            /*  transition from normal to warning */
            isInWarning = Boolean.TRUE;
            undoLastEvent(notifyVector, theLastEvent);
            newEvent = makeEvent(kWarningEventId);
            notifyVector.addElement(newEvent);
            theLastEvent = newEvent;
        }
        else if(!isInFault && isInWarning && isHiExceeded()) 
        {
            /*  transition from warning to fault */
            isInFault = Boolean.TRUE;
            isInWarning = Boolean.FALSE;
            undoLastEvent(notifyVector, theLastEvent);
            newEvent = makeEvent(kFaultEventId);
            notifyVector.addElement(newEvent);
            theLastEvent = newEvent;
        }
        else if(!isInFault && !isInWarning && isHiExceeded())
        {
            /*  transition from normal to fault */
            isInFault = Boolean.TRUE;
            undoLastEvent(notifyVector, theLastEvent);
            newEvent = makeEvent(kFaultEventId);
            notifyVector.addElement(newEvent);
            theLastEvent = newEvent;
        }
        else if(!isInFault && isInWarning && isNormal()) 
        {
            /*  transition from warning to normal */
            isInWarning = Boolean.FALSE;
            undoLastEvent(notifyVector, theLastEvent);
            newEvent = makeEvent(kNormalEventId);
            notifyVector.addElement(newEvent);
            theLastEvent = newEvent;
        }
        else if(isInFault && !isInWarning && isWarning()) 
        {
            /*  transition from fault to warning */
            isInFault = Boolean.FALSE;
            isInWarning = Boolean.TRUE;
            undoLastEvent(notifyVector, theLastEvent);
            newEvent = makeEvent(kWarningEventId);
            notifyVector.addElement(newEvent);
            theLastEvent = newEvent;
        }
        else if(isInFault && !isInWarning && isNormal())
        {
            /*  transition from fault to normal */
            isInFault = Boolean.FALSE;
            undoLastEvent(notifyVector, theLastEvent);
            newEvent = makeEvent(kNormalEventId);
            notifyVector.addElement(newEvent);
            theLastEvent = newEvent;
        }
        return notifyVector;
    }

    private boolean isHiExceeded()
    {
        boolean isHiExceeded = false;
        // The high threshold is inclusive: with a high threshold of 60, a temperature of exactly
        // 60 counts as exceeded.
        if((null != theCachedHiThreshold) && (null != theCachedTemp))
        {
            if(theCachedTemp >= theCachedHiThreshold)
            {
                isHiExceeded = true;
            }
        }
        //else default value is false
        return isHiExceeded;
    }
    
    private boolean isWarning()
    {
        boolean isWarning = false;
        // temperatures at or above the warning threshold but below the
        // hi threshold are warnings.
        if( theCachedWarningThreshold != null && theCachedHiThreshold!= null && theCachedTemp != null)
        {
            // All three values are required; with the warning threshold unknown, a normal state
            // can still jump straight to fault through isHiExceeded.
            if(theCachedTemp >= theCachedWarningThreshold && theCachedTemp < theCachedHiThreshold)
            {
                isWarning = true;
            }
        }
        //else default value is false
        return isWarning;
        
    }
    
    private boolean isNormal()
    {
        boolean isNormal = false;

        // Normal depends only on the warning threshold, so the transitions back to normal can fire
        // even while the high threshold is unknown.
        if((null != theCachedWarningThreshold) && (null != theCachedTemp))
        {
            if(theCachedTemp < theCachedWarningThreshold)
            {
                isNormal = true;
            }
        }
        //else default value is false
        return isNormal;        
    }
    
}
