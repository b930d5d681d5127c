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
import com.meldevo.m11.ds.environment.temperature.HiTempThresholdProbe1;
import com.meldevo.m11.ds.environment.temperature.LowTempThresholdProbe1;
import com.meldevo.m11.ds.environment.temperature.TempProbe1;
import com.meldevo.m11.ds.environment.temperature.TempViolationProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.TempInRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe1;

import java.util.Vector;

/**
 * Processing of a change to the temperature value.
 * Generate an event if the temperature threshold is exceeded
 * or reenters range from a fault condition.
 */
public class TempProbe1State
    extends BaseStateDataObject
    implements IReadableDataObject, IStateDataObject
{
    /**
     * Source used to read the thresholds directly when the first temperature arrives.
     */
    private IPowerSourceDataSource   theDataSource;

    private static final ObjectId      kHiThresholdId       = HiTempThresholdProbe1.kOid;
    private static final ObjectId      kLowThresholdId      = LowTempThresholdProbe1.kOid;
    private static final ObjectId      kTempId              = TempProbe1.kOid;
    private static final ObjectId      kFaultEventId        = TempOutOfRangeProbe1.kOid;
    private static final ObjectId      kNormalEventId       = TempInRangeProbe1.kOid;
    private static final ObjectId      kTempViolationId     = TempViolationProbe1.kOid;
    private static final String        kDataObjectName      = "TempProbe1";

    private Float                   theCachedTempValue;
    private Float                   theCachedHiThreshold;
    private Float                   theCachedLowThreshold;
    /**
     * Primitive flag; it is reported only while a temperature is cached.
     */
    private boolean                 isInFault;
    private Event                   theLastEvent;


	/**
     *
     * Creation of the object which returns the status of the
     * temperature, normal or fault.
     * 
     */
    public TempProbe1State(IPowerSourceDataSource dataSource)
    {
        theCachedTempValue          = null;
        theCachedHiThreshold        = null;
        theCachedLowThreshold       = null;
        isInFault                   = false;
        theLastEvent                = null;
        theDataSource              = dataSource;

        setDataObjectName( kDataObjectName );        
        addSupportedOid( kTempViolationId );
    }

    
    /**
     *  Process a receipt of change of threshold - store the new value,
     *  and check for violations.
     */
    private Vector processHiThresholdChange( Float newThreshold )
    {
        Vector notifyVector = new Vector();

        // An unchanged threshold is ignored, so the same value sent again produces no events.
        if ((null == theCachedHiThreshold) || (!theCachedHiThreshold.equals(newThreshold)))
        {
            theCachedHiThreshold = new Float( newThreshold.floatValue() );
            notifyVector.addAll( checkViolations() );
        }

        return notifyVector;
    }
    
        
    /**
     *  Process a receipt of change of threshold - store the new value,
     *  and check for violations.
     */
    private Vector processLowThresholdChange( Float newThreshold )
    {
        Vector notifyVector = new Vector();

        if ((null == theCachedLowThreshold) || (!theCachedLowThreshold.equals(newThreshold)))
        {
            theCachedLowThreshold = new Float( newThreshold.floatValue() );
            notifyVector.addAll( checkViolations() );
        }

        return notifyVector;
    }


    /**
     * Process a receipt of change of temperature value - store the new value,
     * and check for violations.
     */
    private Vector processTempChange( Float temp )
    {
        Vector notifyVector = new Vector();

        // Null temperatures are possible here only in principle, since the dispatcher drops null
        // values before this method is called.
        if ((null == theCachedTempValue) || (!theCachedTempValue.equals(temp)))
        {
            if (temp != null)
            {
                // Thresholds are loaded only on the transition from no reading to a reading,
                // replacing any thresholds cached earlier by notifications.
                if (null == theCachedTempValue)
                {
                    initCachedValues ();
                }
                theCachedTempValue = temp;
            }
            else
            {
                theCachedTempValue = null;
            }

            notifyVector.addAll( checkViolations() );
        }

        return notifyVector;
    }


    /**
     *  Check the current value of the temperature against the thresholds
     *  and generate an event onto the vector if a state change has
     *  occurred
     */
    private Vector checkViolations()
    {
        Vector notifyVector = new Vector();
        Event newEvent = null;

        // Losing the reading while in fault retracts the fault event without emitting an in-range
        // event, leaving no active event.
        if (isInFault  && theCachedTempValue == null)
        {
            isInFault = false;
            undoLastEvent(notifyVector, theLastEvent);
        }
        else if(!isInFault && isViolation()) 
        {
            // transition from normal to temp violation
            isInFault = true;
            undoLastEvent(notifyVector, theLastEvent);

            newEvent = makeEvent( kFaultEventId );
            notifyVector.addElement( newEvent );
            theLastEvent = newEvent;
        }
        else if(isInFault && !isViolation()) 
        {
            // transition from temp violation to normal
            isInFault = false;
            undoLastEvent(notifyVector, theLastEvent);

            newEvent = makeEvent( kNormalEventId );
            notifyVector.addElement( newEvent );
            theLastEvent = newEvent;
        }

        return notifyVector;
    }


    /**
     * @return TRUE  A violation has occured deemed to exists if 
     *               the current temperature does not lie within the range of
     *               the high and low thresholds
     *               FALSE No violation.
     */
    private boolean isViolation()
    {
        boolean isViolation = false;

        // Either bound may be missing; a null threshold simply does not constrain that side of the
        // range.
        if(theCachedTempValue != null)
        {
            if( (theCachedHiThreshold != null) && (theCachedTempValue > theCachedHiThreshold) )
            {
                isViolation = true;
            }

            if( (theCachedLowThreshold != null) && (theCachedTempValue < theCachedLowThreshold) )
            {
                isViolation = true;
            }
        }

        return isViolation;
    }


    /**
     * Dispatches to the appropriate routine for processing a
     * change of value.
     */
    public Vector dataChangeNotify( ObjectId oid, Object newValue )
    {
        Vector notifyVector = new Vector();

        // Null values are dropped here, and the result is always a vector, never null.
        if ( oid != null && newValue != null )
        {
            if ( oid.equals (kHiThresholdId) )
            {
                notifyVector.addAll( processHiThresholdChange( (Float)newValue ) );
            }
            else if ( oid.equals (kLowThresholdId) )
            {
                notifyVector.addAll( processLowThresholdChange( (Float)newValue ) );
            }
            else if ( oid.equals (kTempId) )
            {
                notifyVector.addAll( processTempChange( (Float)newValue ) );
            }
        }

        return notifyVector;
    }


    /**
     * Initialize values for processing analysis
     */
    private void initCachedValues ()
    {
        try
        {
            // Each threshold is read independently, so a failure on one leaves the other loaded,
            // and the failed one stays null until a change notification supplies it.
            GetResult newHiTemp = theDataSource.getNonCached(kHiThresholdId);
            if (!newHiTemp.hasError())
            {
                Float newThreshold = (Float)newHiTemp.getValue ();
                theCachedHiThreshold = new Float( newThreshold.floatValue() );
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
            GetResult newLowTemp = theDataSource.getNonCached (kLowThresholdId);
            if (!newLowTemp.hasError())
            {
                Float newThreshold = (Float)newLowTemp.getValue ();
                theCachedLowThreshold = new Float( newThreshold.floatValue() );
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
    
    /**
     *  @param oid - Specifies which data is requested.
     *  @param attributeSelector - Determines what attribute of the data is requested.
     */
    public GetResult getData( ObjectId oid, int attributeSelector )
        throws InvalidObjectIdException, NotInitializedException
    {
        // The requested OID is compared directly with the violation OID, not checked with the
        // supported OID list.
        if (oid == null || !oid.equals (kTempViolationId))
            throw new InvalidObjectIdException();

	    GetResult newGetResult = new GetResult();

	    switch (attributeSelector)
	    {
	    	case 0: // value
            {
                if (null != theCachedTempValue)
                {
                    newGetResult.setValue(new Boolean (isInFault));
                }
                else
                {
                    throw new NotInitializedException();
                }

                break;
            }

            case 1: // availability
            {
                // Availability follows whether a temperature is cached, matching the value case,
                // which throws until a temperature exists.
                newGetResult.setValue (new Availability(theCachedTempValue != null));
                break;
            }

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
}
