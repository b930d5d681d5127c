/*
 * Derives an output-load violation flag from the output line load and a load threshold, and emits
 * threshold-exceeded or in-range events when that flag flips. dataChangeNotify accepts load values
 * as Float and threshold values as Integer. A load change first fetches the threshold from the
 * power source if none is cached. Both paths end in processAllChanges, which recomputes the flag,
 * compares it with the cached one and emits at most one event. getData exposes the cached flag,
 * its availability and a TranslatingFormatter under the single registered OID.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.state;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OutputLoadInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OutputLoadThresholdExceeded;
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;
import com.meldevo.m11.ds.powersource.output.OutputLoadThreshold;

import java.util.Vector;

public class OutputLoadState
    extends BaseStateDataObject
    implements IReadableDataObject, IStateDataObject
{
    private Float                    theCachedLoad;
    private Integer                  theCachedThreshold;
    /**
     * Last computed violation flag; it is null until processAllChanges first runs, which is what
     * makes getData report not available.
     */
    private Boolean                  theCachedValue;
    
    private IPowerSourceDataSource   thePowerSource;

    private static final ObjectId      kFaultEventId               = OutputLoadThresholdExceeded.kOid;
    private static final ObjectId      kNormalEventId              = OutputLoadInRange.kOid;
    private static final ObjectId      kOutputLoadId               = OutputLineLoad.kOid;
    private static final ObjectId      kLoadThresholdId            = OutputLoadThreshold.kOid;
    private static final String        kDataObjectName             = "OutputLoadState";
    private static final ObjectId      kOutputLoadStateId          = com.meldevo.m11.ds.powersource.output.OutputLoadState.kOid;

    public OutputLoadState( IPowerSourceDataSource powerSourceDataSource )
    {
        theCachedLoad               = null;
        theCachedThreshold          = null;
        theCachedValue              = null;
        thePowerSource              = powerSourceDataSource;

        setDataObjectName( kDataObjectName );
        addSupportedOid(kOutputLoadStateId);
    }

    public GetResult getData( ObjectId oid, int attributeSelector ) throws InvalidObjectIdException,
                                                                           NotInitializedException
    {
        if( !supportsOid( oid ) )
        {
            DEBUG.Trace( "OutputLoadState invalid oid exception" );
            throw new InvalidObjectIdException();
        }

	    GetResult newGetResult = new GetResult();

	    switch (attributeSelector)
	    {
	    	case 0: // value
            {
                if (null != theCachedValue)
                {
                    newGetResult.setValue( theCachedValue );
                }
                else
                {
                    throw new NotInitializedException();
                }

                break;
            }

            case 1: // availability
            {
                newGetResult.setValue( null == theCachedValue ? kNotAvailable
                                                             : kAvailable );
                break;
            }
            
            // Selector 3 returns a new formatter wrapping this object on each call; selector 2 and
            // any other value fall to the error result.
            case 3: // formatter
            {
                newGetResult.setValue( new TranslatingFormatter( this ) );
                break;
            }
            
            default:
                newGetResult.setError();
        }

        return newGetResult;
    }

    public Vector dataChangeNotify( ObjectId oid, Object newValue )
    {
        // Returns null, not an empty vector, when the OID is unrelated or the value has the wrong
        // type.
        Vector notifyVector = null;
        if((kOutputLoadId.equals(oid)) && (newValue instanceof Float))
        { //change in load value.
            notifyVector = processLoadChange( (Float)newValue );
        }
        else if((kLoadThresholdId.equals(oid)) && (newValue instanceof Integer))
        { //change in load threshold.
            notifyVector = processThresholdChange( (Integer)newValue);
        }
        
        return notifyVector;
    }

    private Vector processLoadChange( Float newLoad )
    {
        if(null == theCachedThreshold)
        {
            try
            {
                // Fetched only while no threshold is cached; an error result or exception leaves
                // it null, so isLoadViolation reports FALSE until a threshold arrives.
                GetResult loadThreshResult = thePowerSource.getNonCached(kLoadThresholdId);
                if(!loadThreshResult.hasError())
                {
                    theCachedThreshold = (Integer)loadThreshResult.getValue();    
                }
            }
            catch(Exception e)
            {
            }
        }

        theCachedLoad = newLoad;

        return processAllChanges();
    }

    private Vector processThresholdChange( Integer newThreshold )
    {
        // The threshold is stored even if unchanged; processAllChanges then emits nothing because
        // the flag stays the same.
        theCachedThreshold = newThreshold;

        return processAllChanges();
    }

    private Vector processAllChanges()
    {
        Vector notifyVector = null;
        Event newEvent = null;

        Boolean currValue = isLoadViolation();
        // The first evaluation always differs from the null cache. TRUE emits a fault event, while
        // FALSE emits nothing but still caches FALSE, so later drops back to FALSE do emit a
        // normal event.
        if(!currValue.equals(theCachedValue))
        {
            if(currValue.equals(Boolean.TRUE))
            {
                newEvent = makeEvent( kFaultEventId );
            }
            else if (null != theCachedValue) // not first time.
            {
                newEvent = makeEvent( kNormalEventId );
            }
            if(null != newEvent)
            {
                notifyVector = new Vector();
                undoLastEvent(notifyVector, theLastEvent);
                notifyVector.addElement(newEvent);
                theLastEvent = newEvent;
            }
            theCachedValue = currValue;
        }
        // Null whenever no event was produced, including when the flag did not change.
        return notifyVector;
    }

    private Boolean isLoadViolation()
    {
        // The comparison is strictly greater: with threshold 80, a load of 80.0 is in range and
        // 80.5 is a violation. A missing load or threshold counts as no violation.
        return ((null != theCachedLoad) && (null != theCachedThreshold) &&
                (theCachedLoad.floatValue() > theCachedThreshold.floatValue())
               ? Boolean.TRUE : Boolean.FALSE);
    }
}
