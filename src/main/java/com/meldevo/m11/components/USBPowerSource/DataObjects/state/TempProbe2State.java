/*
 * Derives a temperature-violation flag for probe 2 from its temperature and its high and low
 * thresholds, and emits out-of-range and in-range events. dataChangeNotify sends each of the three
 * oids to a process method. That method updates the matching cache only when the value differs,
 * then calls checkViolations. checkViolations compares the stored flag with isViolation and, on a
 * transition, retracts theLastEvent before emitting the new event. The first temperature reading
 * makes initCachedValues fetch both thresholds straight from the data source. getData serves the
 * flag only once a temperature is cached.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.state;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.ds.environment.temperature.HiTempThresholdProbe2;
import com.meldevo.m11.ds.environment.temperature.LowTempThresholdProbe2;
import com.meldevo.m11.ds.environment.temperature.TempProbe2;
import com.meldevo.m11.ds.environment.temperature.TempViolationProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.TempInRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe2;

import java.util.Vector;

public class TempProbe2State extends BaseStateDataObject implements IReadableDataObject, IStateDataObject
{
    private IPowerSourceDataSource theDataSource;

    private static final ObjectId kHiThresholdId = HiTempThresholdProbe2.kOid;
    private static final ObjectId kLowThresholdId = LowTempThresholdProbe2.kOid;
    private static final ObjectId kTempId = TempProbe2.kOid;
    private static final ObjectId kFaultEventId = TempOutOfRangeProbe2.kOid;
    private static final ObjectId kNormalEventId = TempInRangeProbe2.kOid;

    private static final ObjectId kObjectId = TempViolationProbe2.kOid;
    private static final String kDataObjectName = "TempProbe2";

    /**
     * A null temperature means no reading yet; null thresholds mean no limit on that side.
     */
    private Float theCachedTempValue;
    private Float theCachedHiThreshold;
    private Float theCachedLowThreshold;

    /**
     * True while the last check found the temperature outside a threshold.
     */
    private boolean isInFault = false;

    private Event theLastEvent = null;

    public TempProbe2State(IPowerSourceDataSource dataSource)
    {
        theDataSource = dataSource;

        setDataObjectName(kDataObjectName);

        addSupportedOid(kObjectId);
    }

    /**
     * Reads both thresholds uncached. An error result, an exception or a non-Float value (its cast
     * fails inside the try) leaves that threshold null, which isViolation ignores.
     */
    private void initCachedValues()
    {
        try
        {
            GetResult temp = theDataSource.getNonCached(kHiThresholdId);

            if(!temp.hasError())
            {
                Float tempVal = (Float)temp.getValue();
                theCachedHiThreshold = new Float(tempVal.floatValue());
            }
            else
            {
                theCachedHiThreshold = null;
            }
        }
        catch(Exception e)
        {
            theCachedHiThreshold = null;
        }

        try
        {
            GetResult temp = theDataSource.getNonCached(kLowThresholdId);
            if(!temp.hasError())
            {
                Float tempVal = (Float)temp.getValue();
                theCachedLowThreshold = new Float(tempVal.floatValue());
            }
            else
            {
                theCachedLowThreshold = null;
            }
        }
        catch(Exception e)
        {
            theCachedLowThreshold = null;
        }
    }

    @Override
    public GetResult getData(ObjectId oid, int field) throws InvalidObjectIdException, NotInitializedException
    {
        GetResult res = null;

        // A null or unknown oid throws InvalidObjectIdException rather than returning an error
        // result.
        if((oid != null) && (oid.equals(kObjectId)))
        {
            res = new GetResult();

           switch(field)
           {
           case 0: // stored value
               // The flag is meaningless until a temperature arrives, so reading it throws until
               // then.
               if(theCachedTempValue == null)
               {
                   throw new NotInitializedException();
               }

               res.setValue(new Boolean(isInFault));
               break;

           case 1: // availability
               res.setValue(new Availability((theCachedTempValue != null)));
               break;

           case 3: // formatter
               res.setValue(new TranslatingFormatter(this));
               break;

           default:
               res.setError();
               break;
           }
        }
        else
        {
            throw new InvalidObjectIdException();
        }

        return res;
    }

    public Vector dataChangeNotify(ObjectId oid, Object value)
    {
        Vector res = new Vector();

        // Null values are ignored, and values for the three oids must be Float or the cast throws.
        if((oid != null) && (value != null))
        {
            if(oid.equals(kHiThresholdId))
            {
                Float theVal = (Float)value;
                res.addAll(processHiThresholdChange(theVal));
            }
            else if(oid.equals(kLowThresholdId))
            {
                Float theVal = (Float)value;
                res.addAll(processLowThresholdChange(theVal));
            }
            else if(oid.equals(kTempId))
            {
                Float theVal = (Float)value;
                res.addAll(processTempChange(theVal));
            }
        }

        return res;
    }

    private Vector processTempChange(Float theVal)
    {
        Vector res = new Vector();

        // A first reading always counts as a change, because the cache is null.
        boolean tempChanged = ((theCachedTempValue == null) || (!theCachedTempValue.equals(theVal)));

        if(tempChanged)
        {
            if(theVal != null)
            {
                // Runs only on the first reading and replaces any thresholds cached earlier by
                // notifications.
                if(theCachedTempValue == null)
                {
                    //make sure threshold values are initialized
                    initCachedValues();
                }

                theCachedTempValue = theVal;
            }
            else
            {
                theCachedTempValue = null;
            }

            res.addAll(checkViolations());
        }

        return res;
    }

    private Vector processHiThresholdChange(Float theVal)
    {
        Vector res = new Vector();

        // A threshold that equals the cached one triggers no check and no event.
        boolean hiThresholdChanged = ((theCachedHiThreshold == null) || (!theCachedHiThreshold.equals(theVal)));

        if(hiThresholdChanged)
        {
            theCachedHiThreshold = theVal;

            res.addAll(checkViolations());
        }

        return res;
    }

    private Vector processLowThresholdChange(Float theVal)
    {
        Vector res = new Vector();

        boolean lowThresholdChanged = ((theCachedLowThreshold == null) || (!theCachedLowThreshold.equals(theVal)));

        if(lowThresholdChanged)
        {
            theCachedLowThreshold = theVal;

            res.addAll(checkViolations());
        }

        return res;
    }

    /**
     * Three transitions are checked in order. A fault whose temperature was cleared is retracted
     * without an in-range event. Entering a violation emits out-of-range. Leaving it emits
     * in-range. Otherwise an empty vector is returned.
     */
    private Vector checkViolations()
    {
        Vector res = new Vector();
        Event theEvent = null;

        if(isInFault && (theCachedTempValue == null))
        {
            isInFault = false;

            //undo the last event
            undoLastEvent(res, theLastEvent);
        }
        else if(!isInFault && isViolation())
        {
            isInFault = true;

            //undo the last event
            undoLastEvent(res, theLastEvent);

            // Example: with high 40, low 10 and temperature 45, isViolation is true, so an
            // out-of-range event is emitted. A later 30 emits in-range, and a repeated 30 is
            // filtered before this method.
            theEvent = makeEvent(kFaultEventId);

            res.addElement(theEvent);
            theLastEvent = theEvent;
        }
        else if(isInFault && !isViolation())
        {
            isInFault = false;

            //undo the last event
            undoLastEvent(res, theLastEvent);

            theEvent = makeEvent(kNormalEventId);

            res.addElement(theEvent);
            theLastEvent = theEvent;
        }

        return res;
    }

    private boolean isViolation()
    {
        boolean res = false;

        if(theCachedTempValue != null)
        {
            // Comparisons are strict, so a temperature exactly at a threshold is not a violation.
            if(((theCachedHiThreshold != null) && (theCachedTempValue.floatValue() > theCachedHiThreshold.floatValue()))
            || ((theCachedLowThreshold != null) && (theCachedTempValue.floatValue() < theCachedLowThreshold.floatValue())))
            {
                    res = true;
            }
        }

        return res;
    }
}
