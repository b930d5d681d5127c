package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OutputLoadInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OutputLoadThresholdExceeded;
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;
import com.meldevo.m11.ds.powersource.output.OutputLoadThreshold;

import java.util.Vector;

/**
 * This is the OutputLoadState.  It raises an event when the output load
 * exceeds the output load threshold and another when it returns into range.
 */

public class OutputLoadState extends BaseStateDataObject
implements IReadableDataObject, IStateDataObject
{
    ///////////////////////////////////////////////////////////////////////////
    // private data members
    ///////////////////////////////////////////////////////////////////////////
    private IPowerSourceDataSource thePowerSource;
    /**
     * The load and threshold are cached on their own, because either one can change first and the
     * violation test needs both.
     */
    private Float theCachedLoad = null;
    private Integer theCachedThreshold = null;
    /**
     * Null means no load state has been decided yet; getData selector 0 throws and selector 1
     * reports not available until then.
     */
    private Boolean theCachedValue = null;
    private static final ObjectId kFaultEventId =
        OutputLoadThresholdExceeded.kOid;
    private static final ObjectId kNormalEventId =
        OutputLoadInRange.kOid;
    private static final ObjectId kOutputLoadId =
        OutputLineLoad.kOid;
    private static final ObjectId kLoadThresholdId =
        OutputLoadThreshold.kOid;
    private static final String kDataObjectName =
        OutputLoadState.class.getSimpleName();
    private static final ObjectId kObjectId =
        com.meldevo.m11.ds.powersource.output.OutputLoadState.kOid;
    
    ///////////////////////////////////////////////////////////////////////////
    // public methods
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * This inline constructor sets the objects's data members.
     * 
     * @param aPowerSource The power source data source.
     */
    
    public OutputLoadState(IPowerSourceDataSource aPowerSource)
    {
        this.thePowerSource = aPowerSource;
        setDataObjectName(kDataObjectName);
        
        // add the supported object id to the list
        addSupportedOid(kObjectId);
        
        return;
        
    }   /* public OutputLoadState(IPowerSourceDataSource aPowerSource) */
    
    /**
     * This method returns the data value of an OID.
     * 
     * @param aOid The OID of the data to be returned.
     * @param aSelector The selector of the data to be returned
     *                (0 value, 1 availability, 3 formatter).
     * @return The data value of the OID is returned.
     * @exception InvalidObjectIdException
     *                - raised if the OID is not supported.
     * @exception NotInitializedException - raised if the value is requested
     *                before it has been determined.
     */
    public GetResult
        getData(ObjectId aOid, int aSelector)
            throws InvalidObjectIdException,
                NotInitializedException
    {
        // retrieve the value if the OID is supported
        if (supportsOid(aOid))
            {
            GetResult Result = new GetResult();
            
            switch (aSelector)
                {
                case 0:
                    // The value is null only before the first processAllChanges call.
                    if (this.theCachedValue != null)
                        Result.setValue(theCachedValue);
                    else
                        throw new NotInitializedException();
                    break;
        
                case 1:
                    Result.setValue(
                        (null != this.theCachedValue) ? kAvailable : kNotAvailable);
                    break;
        
                // Selector 2 is not handled and falls through to the default error result.
                case 3:
                    // create new translating formatter that will ask us to format for it
                    Result.setValue(new TranslatingFormatter(this));
                    break;
                    
                default:
                    Result.setError();
                    }
            
                // return the appropriate selector value
                return Result;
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
         * CACHE THE CHANGED VALUE FOR LATER USE.
         ******/
        
        if ((kOutputLoadId.equals(aOid)) && (aValue instanceof Float))
            {
            // A notification whose value is not a Float is ignored, even when the OID matches.
            Result = processLoadChange((Float)aValue);
            }   /* if ((kOutputLoadId.equals(aOid)) && (aValue instanceof Float)) */
        
        else
        if ((kLoadThresholdId.equals(aOid)) && aValue instanceof Integer)
            {
            Result = processThresholdChange((Integer)aValue);
            }   /* if ((kLoadThresholdId.equals(aOid)) && ( aValue instanceof Integer ) ) */
        
        return (Result);
        
    }   /* dataChangeNotify ( aOid, aValue ) */
    
    ///////////////////////////////////////////////////////////////////////////
    // private methods
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * Process the load change.
     * 
     * @param aValue
     *                The changed load data.
     */
    private Vector processLoadChange(Float aValue)
    {
        // The threshold is fetched uncached only while it is still unknown; the loaded value is
        // checked against it afterwards.
        if( theCachedThreshold == null )
        {
            try
            {
                GetResult oResult =
                    thePowerSource.getNonCached(kLoadThresholdId);
                
                // A read with an error, or one that throws, leaves the threshold null, so no
                // violation can be reported until a threshold arrives.
                if (!oResult.hasError() )
                {
                    theCachedThreshold = (Integer) oResult.getValue();
                }
            }
            catch (Exception e)
            {
            }
        }
        
        theCachedLoad = aValue;
        
        // Even when the threshold is still missing, the load is cached first so that a later
        // threshold change can be checked against it.
        return(processAllChanges());
    }
    
    /**
     * Process the threshold change.
     * 
     * @param aValue
     *                The changed threshold data.
     */
    private Vector processThresholdChange(Integer aValue)
    {
        theCachedThreshold = aValue;
        
        return(processAllChanges());
    }
    
    /**
     * Process all the changes.
     */
    private Vector processAllChanges()
    {
        Vector result = null;
        Event ourEvent = null;
        
        // declare what the load violation is
        Boolean loadViolation = isLoadViolation();
        
        // if it isn't what we previously cached
        if (!loadViolation.equals(theCachedValue))
        {
            // determine which event to create based on the violation status
            if( loadViolation.equals(Boolean.TRUE) )
            {
                ourEvent = makeEvent(kFaultEventId);
            }
            else
            {
                // only generate an event if we had an transition out of a
                // fault state.  Don't produce the normal type event on powerup.
                if (null != theCachedValue)
                    ourEvent = makeEvent(kNormalEventId);
            }
                
            if( null != ourEvent )
            {
                result = new Vector();
                
                // Undo comes before the new event so that listeners first clear the previous
                // condition.
                undoLastEvent(result, theLastEvent);
                
                result.addElement(ourEvent);
                theLastEvent = ourEvent;
            }
            
            // This is updated even when no event is made, which moves the state out of null on the
            // first evaluation.
            theCachedValue = loadViolation;
        }
        
        return(result);
    }
    
    /**
     * Is there a load violation.
     * 
     * @return boolean True if there is a load violation.
     */
    private Boolean isLoadViolation()
    {
        // Compared as floats, and strictly greater: a load of 80.0 against a threshold of 80 is in
        // range, and 80.5 is a violation.
        return( (null != theCachedLoad) && (null != theCachedThreshold) &&
                ( theCachedLoad.floatValue() > theCachedThreshold.floatValue() ) ) ? 
                        Boolean.TRUE : Boolean.FALSE;
    }
    
}   /* class OutputLoadState */
