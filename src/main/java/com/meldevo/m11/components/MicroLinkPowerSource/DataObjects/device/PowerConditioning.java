/*
 * Tracks whether the power source's boost and trim conditioning modes are active, exposing each as
 * a Boolean under its own object id. updateData reads one integer status from the device through
 * getNonCachedData. It tests two bits of that integer with isActiveStatus and stores the results
 * in the two cached fields. getData only ever answers from those caches, so its values are as
 * fresh as the last updateData call. Each poll returns DataChange entries only for flags that
 * differ from the cache, boost before trim, or null when neither changed.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.device.SmartBoostStatus;
import com.meldevo.m11.ds.powersource.device.SmartTrimStatus;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class PowerConditioning.
 */
public class PowerConditioning extends BaseStateDataObject implements IReadableDataObject, IUpdatableDataObject
{
    
    /** The the logger. */
    private static final Logger theLogger = LogManager.getLogger(PowerConditioning.class);
    
    /** The the device translator. */
    private IDeviceTranslator theDeviceTranslator;
    
    /** The the cached trim value. */
    private Boolean theCachedTrimValue = Boolean.FALSE;
    
    /** The the cached boost value. */
    private Boolean theCachedBoostValue = Boolean.FALSE;
    
    /** The Constant kDataObjectName. */
    private static final String kDataObjectName = "PowerConditioning";

    /** The Constant kSmartTrimId. */
    private static final ObjectId kSmartTrimId = SmartTrimStatus.kOid;

    /** The Constant kSmartBoostId. */
    private static final ObjectId kSmartBoostId = SmartBoostStatus.kOid;
    
    /** The Constant kMLIndexBoost. */
    public static final int kMLIndexBoost = 32;
    
    /** The Constant kMLIndexTrim. */
    public static final int kMLIndexTrim = 64;

    /**
     * Instantiates a new power conditioning.
     *
     * @param theDeviceTranslator the the device translator
     */
    public PowerConditioning(IDeviceTranslator theDeviceTranslator)
    {
        // The translator is kept for getNonCachedData, which is the only place this object queries
        // the device.
        this.theDeviceTranslator = theDeviceTranslator;
        
        // Registers the name with the base class and marks the object dynamic.
        setDataObjectName(kDataObjectName);
        setDynamic(true);
        
        // Only these two ids pass supportsOid in the methods below, and both are answered from one
        // shared status read.
        addSupportedOid(kSmartTrimId);
        addSupportedOid(kSmartBoostId);
        
        
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject#getData(com.meldevo.m11.arch.ObjectId, int)
     */
    @Override
    public GetResult getData(ObjectId anObjectId, final int attribute) throws InvalidObjectIdException, NotInitializedException 
    {
        // Rejects any id other than the two registered in the constructor before the caches are
        // touched.
        if (!supportsOid(anObjectId)) {
            if (M11Debug.Development) M11Debug.log("PowerConditioning invalid oid exception");
            throw new InvalidObjectIdException();
        }
        GetResult result = new GetResult();
        
        Object value = null;
        
        // Any id other than trim is taken as boost, which holds only because the check above has
        // already limited the id to the two registered ones.
        Boolean cachedValue = anObjectId.equals(kSmartTrimId) ? theCachedTrimValue : theCachedBoostValue;
        
        switch (attribute)
        {
            // Attribute 0 yields the cached flag itself; the caches start as FALSE, so before the
            // first update this reports FALSE rather than throwing.
            case 0:
                if (cachedValue == null) throw new NotInitializedException();
                value = cachedValue;    
                result.setValue(value);
                break;
            case 1:
                // Availability follows the cache alone: kNotAvailable is returned just when the
                // cached flag is null.
                value = (cachedValue == null) ? kNotAvailable : kAvailable;     //no reason to query ML for status, if it has been read ok before, those values cached are still ok
                result.setValue(value);
                break;
            // Any other attribute gives an error result instead of an exception.
            default:
                result.setError();
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject#getNonCachedData(com.meldevo.m11.arch.ObjectId)
     */
    @Override
    public GetResult getNonCachedData(ObjectId anObjectId) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        if (!supportsOid(anObjectId))
        {
            if (M11Debug.Development) M11Debug.log("PowerConditioning invalid oid exception");
            throw new InvalidObjectIdException();
        }
        
        GetResult result = new GetResult();
        
        IUsageData data = null;
        try
        {
            // The id's string form is the query key for the translator; updateData only ever asks
            // with the boost id.
            data = theDeviceTranslator.queryDevice(anObjectId.toString());
        } catch (Exception e)
        {
            // Failures keep their category: value and id exceptions are rewrapped as the same
            // type, and any other exception becomes a CommunicationException.
            if (e instanceof InvalidValueException)
                throw new InvalidValueException(e);
            else if (e instanceof InvalidObjectIdException)
                throw new InvalidObjectIdException(e);
            else
                throw new CommunicationException(e);
        }
        // A null response, or one with no data present, is treated as an invalid value, not as a
        // communication failure.
        if (data != null && data.isDataPresent())
        {
            // The result holds the raw status integer; decoding it into flags happens in
            // updateData.
            if (null != data.toInteger()) 
            {
                result.setValue(data.toInteger());
            } else {
                if (M11Debug.Development) M11Debug.log("PowerConditioning validate failed " + data);
                throw new InvalidValueException();
            }
        }
        else
        {
            if (M11Debug.Development) M11Debug.log("PowerConditioning not present " + data);
            throw new InvalidValueException();
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject#updateData()
     */
    @Override
    public Vector updateData() throws InvalidValueException, CommunicationException
    {
        Integer val = null;
        Vector dataChangeEvents = null;
        DataChange dataChange = null;
        try
        {
            // Only the boost id is queried; its integer carries both the boost and the trim bits,
            // so one device read serves both flags.
            GetResult result = getNonCachedData(kSmartBoostId);
            val = (Integer)result.getValue();
        }
        catch (InvalidObjectIdException e)
        {
            // The id here is fixed, so an id rejection is surfaced to the poller as a
            // communication failure.
            throw new CommunicationException(e.getMessage(), e);
        }
        catch (ClassCastException e)
        {
            // A non-Integer result from the device becomes an invalid value.
            throw new InvalidValueException(e.getMessage(), e);
        }
        // Mask 32 (0x20) selects boost: a status of 96 sets both flags, 32 sets boost only, 64
        // sets trim only, and 0 sets neither.
        Boolean active = isActiveStatus(kMLIndexBoost, val);
        //determine if the value has changed since the last read, prime to an event
        if (null == theCachedBoostValue || !theCachedBoostValue.equals(active))
        {
            // The cache is updated before the event is built, so getData reflects the new state
            // once this method returns.
            theCachedBoostValue = active;
            // The vector is created lazily, so a poll with no change returns null rather than an
            // empty vector.
            if (null == dataChangeEvents) dataChangeEvents = new Vector();
            dataChangeEvents.addElement(new DataChange(kSmartBoostId, theCachedBoostValue));
            theLogger.warn("Boost changed " + theCachedBoostValue.toString());
        }
        
        // The same status value is reused for trim with mask 64 (0x40), independent of the boost
        // result.
        active = isActiveStatus(kMLIndexTrim, val);
        //determine if the value has changed since the last read, prime to an event
        if (null == theCachedTrimValue || !theCachedTrimValue.equals(active))
        {
            theCachedTrimValue = active;
            if (null == dataChangeEvents) dataChangeEvents = new Vector();
            dataChangeEvents.addElement(new DataChange(kSmartTrimId, theCachedTrimValue));
            theLogger.warn("Trim changed " + theCachedTrimValue.toString());
        }
        
        // Returns null, or one or two changes with boost first.
        return dataChangeEvents;
    }
    
    /**
     * Checks if is active status.
     *
     * @param statusValue the status value
     * @param status the status
     * @return the boolean
     */
    private Boolean isActiveStatus(final int statusValue, Integer status)
    {
        Boolean retVal = null;
        // A nonzero bitwise AND means at least one bit of the mask is set in status; status is
        // unboxed here, so it must be non-null.
        if ((statusValue & status) != 0)
            retVal = Boolean.TRUE;
        else
            retVal = Boolean.FALSE;
        
        return retVal;
    }
    
}
