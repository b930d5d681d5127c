/*
 * Keeps a fault flag for temperature probe 2 that is set while the cached reading is above the
 * high threshold or below the low one. Temperature and threshold changes arrive through
 * dataChangeNotify. Each handler stores the new value only when it differs from the cache and then
 * calls checkViolations, which emits an out-of-range or back-in-range event on each flip and
 * records it as theLastEvent. A confirmed loss of environment communication clears the fault, the
 * last event and the cached temperature, and getData exposes the flag, its availability and a
 * formatter.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.ds.environment.ConfirmEnvironmentCommLost;
import com.meldevo.m11.ds.environment.temperature.TempProbe2;
import com.meldevo.m11.ds.environment.temperature.TempViolationProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.TempInRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe2;

import java.util.Vector;

public class TempProbe2State extends BaseDataObject implements IDataObject, IStateDataObject {

    private IPowerSourceDataSource            theDataSource;
    private static final ObjectId             kHiThresholdId         = com.meldevo.m11.ds.environment.temperature.HiTempThresholdProbe2.kOid;
    private static final ObjectId             kLowThresholdId     = com.meldevo.m11.ds.environment.temperature.LowTempThresholdProbe2.kOid;
    private static final ObjectId             kTempId             = TempProbe2.kOid;

    private static final ObjectId             kFaultEventId        = TempOutOfRangeProbe2.kOid;
    private static final ObjectId             kNormalEventId        = TempInRangeProbe2.kOid;
    private static final ObjectId             kObjectId            = TempViolationProbe2.kOid;

    private static final String             kDataObjectName        = "TempProbe2";
    
    /**
     * Null until the first temperature arrives and again after communication loss; getData treats
     * null as not initialized.
     */
    private Float                            theCachedTempValue;
    private Float                            theCachedHiThreshold;
    private Float                            theCachedLowThreshold;
    
    private boolean                            isInFault = false;
    /**
     * The event most recently emitted; it is handed to undoLastEvent before the next one is added
     * and cleared on communication loss, always together with isInFault.
     */
    private Event                            theLastEvent = null;
    
    public TempProbe2State( IPowerSourceDataSource dataSource ) {
        theDataSource        = dataSource;
        setDataObjectName( kDataObjectName );
        addSupportedOid(kObjectId);
    }
    
    /**
     * Queries both thresholds without cache. A failed read, an error result, or a null value
     * (whose unboxing throws inside the try) leaves that bound null, so only the other bound is
     * enforced.
     */
    private void initCachedValues() {
        try {
            GetResult hiThresholdResult = theDataSource.getNonCached(kHiThresholdId);
            if( !hiThresholdResult.hasError() ) {
                Float value = (Float)hiThresholdResult.getValue();
                theCachedHiThreshold = new Float(value.floatValue());
            } else {
                theCachedHiThreshold = null;
            }
        }
        catch(Exception ex) {
            theCachedHiThreshold = null;
        }
        
        try {
            GetResult lowThresholdResult = theDataSource.getNonCached(kLowThresholdId);
            if( !lowThresholdResult.hasError() ) {
                Float value = (Float)lowThresholdResult.getValue();
                theCachedLowThreshold = new Float(value.floatValue());
            } else {
                theCachedLowThreshold = null;
            }
        }
        catch(Exception ex) {
            theCachedLowThreshold = null;
        }
    }
    
    /**
     * Only the violation object id is accepted. Attribute 0 gives the fault flag, 1 availability
     * and 3 a formatter; others give an error result.
     */
    public GetResult getData(ObjectId id, int attributeId ) throws InvalidObjectIdException, NotInitializedException {
        if(    (id == null)
            || !id.equals(kObjectId)) {
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        switch(attributeId) {
        case 0:
            if( theCachedTempValue != null ) {
                Boolean value = new Boolean( isInFault );
                result.setValue(value);
            } else {
                throw new NotInitializedException();
            }
            break;

        case 1:
            result.setValue( new Availability( (theCachedTempValue != null) ) );
            break;
            
        case 3:
            result.setValue(new TranslatingFormatter(kDataObjectName));
            break;
            
        default:
            result.setError();
            break;
        }
        return result;
    }

    /**
     * Values for other ids are ignored, and the casts below expect a Float for the temperature and
     * both thresholds.
     */
    public Vector dataChangeNotify(ObjectId id, Object newData) {
        Vector collectedEvents = new Vector();
        if(    (id != null) 
            && (newData!= null)) {
            if( id.equals(kHiThresholdId) ) {
                collectedEvents.addAll( processHiThresholdChange((Float)newData) );
            }
            else if( id.equals(kLowThresholdId) ) {
                collectedEvents.addAll( processLowThresholdChange((Float)newData) );
            }
            else if( id.equals(kTempId) ) {
                collectedEvents.addAll( processTempChange( (Float)newData) );
            }
            else if(id.equals(ConfirmEnvironmentCommLost.kOid)) {
                // Clears the fault so the next reading starts fresh. With the cached temperature
                // null, the following temperature is never skipped as unchanged, and it also
                // reloads the thresholds.
                undoLastEvent(collectedEvents, theLastEvent);
                isInFault = false;
                theLastEvent = null;
                theCachedTempValue = null;
            }
        }
        return collectedEvents;
    }

    private Vector processTempChange( Float newData ) {
        Vector events = new Vector();
                
        // Example: a cached 25.0 followed by a new 25.0 produces no events, but after a reset the
        // first 25.0 is still checked.
        if(    (theCachedTempValue == null) 
            || !newData.equals(theCachedTempValue) ) {
        
            if( theCachedTempValue == null ) {
                initCachedValues();
            }
            theCachedTempValue = new Float(newData.floatValue());
            events.addAll( checkViolations() );
        }
        
        return events;
    }
        
    private Vector processHiThresholdChange( Float newData ) {
        Vector events = new Vector();
        
        // Equal threshold values are skipped, so repeated notifications of the same threshold do
        // not recheck.
        if(    (theCachedHiThreshold == null) 
            || !theCachedHiThreshold.equals(newData) ) {
            theCachedHiThreshold = new Float(newData.floatValue());
            events.addAll( checkViolations() );
        }
        
        return events;
    }

    private Vector processLowThresholdChange( Float newData ) {
        Vector events = new Vector();
        
        if(    (theCachedLowThreshold == null) 
            || !theCachedLowThreshold.equals(newData) ) {
            theCachedLowThreshold = new Float(newData.floatValue());
            events.addAll( checkViolations() );
        }
        
        return events;
    }
    
    /**
     * Emits at most one new event per call, preceded by whatever undoLastEvent adds for the
     * previous one. Example: with thresholds 10.0 and 40.0, readings 41.0 then 39.0 give an
     * out-of-range event and then an in-range event, and a further 42.0 gives out-of-range again.
     */
    private Vector checkViolations() {
        Vector events = new Vector();
        
        Event newEvent = null;
        if( isProbeAttacthed() )
        {
            if( !isInFault && isViolation() )
            {
                isInFault = true;
                undoLastEvent(events, theLastEvent);
                newEvent = makeEvent(kFaultEventId);
                events.addElement(newEvent);
                theLastEvent = newEvent;
            }
            else if( isInFault && !isViolation() )
            {
                isInFault = false;
                undoLastEvent(events, theLastEvent);
                newEvent = makeEvent(kNormalEventId);
                events.addElement(newEvent);
                theLastEvent = newEvent;
            }
        }
        
        return events;
    }
    
    /**
     * Comparisons are strict and a missing bound is skipped; with only a low threshold of 5.0, 4.9
     * is a violation and 5.0 is not.
     */
    private boolean isViolation() {
        boolean answer = false;
        
        if(   (theCachedTempValue != null)
           && (   ((theCachedHiThreshold != null) && (theCachedTempValue.floatValue() > theCachedHiThreshold.floatValue()))
               || ((theCachedLowThreshold != null) && (theCachedTempValue.floatValue() < theCachedLowThreshold.floatValue())))) {
            answer = true;
        }
        
        return answer;
    }
    
    /**
     * The probe counts as attached when the data source returns a non-null temperature. An
     * exception or null means detached, and then checkViolations does nothing.
     */
    private boolean isProbeAttacthed() {
        boolean answer = false;

        Float    tempValue = null;
        try
        {
            tempValue = (Float)((IDataSource)(theDataSource)).get(TempProbe2.kOid).getValue();
        }catch(Exception ex )
        {}
                
        if(null != tempValue )
        {
            answer = true; 
        }
        return answer;
    }
}
