package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.state.LowRuntime;

import java.util.Vector;

/**
 * The Class RemainingTimeLimitExpired.
 */
public class RemainingTimeLimitExpired extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{
    
    /** The the device translator. */
    private IDeviceTranslator theDeviceTranslator;
    
    /** The the power source. */
    private IPowerSourceDataSource thePowerSource;

    /** The the cached value. */
    private Boolean theCachedValue = Boolean.FALSE;
    
    /** The The Cached Low Battery Runtime Threshold. */
    private Integer theCachedLowBatteryRuntimeThreshold = null;
    
    /** The Constant kDataObjectName. */
    private static final String kDataObjectName = "RemainingTimeLimitExpired";

    /** The Constant kObjectId. */
    private static final ObjectId kObjectId = LowRuntime.kOid;
    
    /** The oid of the Input Line Fail Cause DO. */
    private static final ObjectId kInputLineFailCauseOid = com.meldevo.m11.ds.powersource.input.InputLineFailCause.kOid;
    
    /** The oid of the Runtime Remaining DO. */
    private static final ObjectId kRuntimeRemainingOid = com.meldevo.m11.ds.powersource.battery.RuntimeRemaining.kOid;
    
    /** The oid of the Low Batter Runtime setting DO. */
    private static final ObjectId kLowBatteryRuntimeOid = com.meldevo.m11.ds.powersource.configuration.LowBatteryRuntime.kOid;
    
    /** the battery system, looked up from the data model registry */
    IBatterySystem theBatterySystem = null;
    

    /**
     * Instantiates a new remaining time limit expired.
     *
     * @param theDeviceTranslator the the device translator
     * @param powerSource the power source
     */
    public RemainingTimeLimitExpired(IDeviceTranslator theDeviceTranslator, IPowerSourceDataSource powerSource)
    {
        this.theDeviceTranslator = theDeviceTranslator;
        
        thePowerSource = powerSource; 

        setDataObjectName(kDataObjectName);
        setDynamic(true);

        addSupportedOid(kObjectId);
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject#getData(com.meldevo.m11.arch.ObjectId, int)
     */
    @Override
    public GetResult getData(ObjectId anObjectId, final int attribute) throws InvalidObjectIdException, NotInitializedException {
        if (!supportsOid(anObjectId)) 
        {
            DEBUG.Trace("RemainingTimeLimitExpired invalid oid exception");
            throw new InvalidObjectIdException();
        }
 
        GetResult result = new GetResult();
        Object value = null;
        switch (attribute)
        {
            case 0:
                if (theCachedValue == null) throw new NotInitializedException();
                value = theCachedValue; 
                result.setValue(value);
                break;
            case 1:
                value = (theCachedValue == null) ? kNotAvailable : kAvailable;     //no reason to query ML for status, if it has been read ok before, those values cached are still ok
                result.setValue(value);
                break;
            case 3:
                value = new TranslatingFormatter(this);
                result.setValue(value);
                break;
            default:
                         result.setError();
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject#getNonCachedData(com.meldevo.m11.arch.ObjectId)
     */
    @Override
    public GetResult getNonCachedData(ObjectId anObjectId)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException
    {
        if (!supportsOid(anObjectId))
        {
            if (M11Debug.Development) M11Debug.log("RemainingTimeLimitExpired invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        Integer remainingRuntime = -1;

        // The battery system is looked up lazily and kept once found; while the registry has none,
        // every read retries the lookup and reports FALSE.
        if (theBatterySystem == null)
        {
            theBatterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);
        }
        
        if (theBatterySystem != null)
        {
            // The threshold is refreshed on every read. If it is null while a runtime is
            // available, the unboxing comparison below throws NullPointerException.
            theCachedLowBatteryRuntimeThreshold = theBatterySystem.getLowRuntimeWarningSetting();
            try
            {
                remainingRuntime = theBatterySystem.getRuntimeRemaining();
            } catch (DataModelException e)
            {
                M11Debug.log("Could not get runtime remaining, setting to null to match pre existing behaviour");
                // A null runtime makes the low-runtime test false, the same as an unknown runtime.
                remainingRuntime = null;   //force this to null, to match the behaviour of other runtime null traps
            }
        }

        // Low runtime only when the runtime is known, non-negative and strictly below the
        // threshold. Example: threshold 120 with 119 gives TRUE, with 120 gives FALSE. -1 means no
        // reading.
        if ((remainingRuntime != null) && (remainingRuntime > -1) && (remainingRuntime < theCachedLowBatteryRuntimeThreshold))
        {
            if (M11Debug.Development) M11Debug.log(String.format("Remaining runtime is less then %d sec, signalling LOW BATTERY",theCachedLowBatteryRuntimeThreshold));
            result.setValue(Boolean.TRUE);
        }
        else
            result.setValue(Boolean.FALSE);

        return result;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject#updateData()
     */
    @Override
    public Vector updateData() throws InvalidValueException, CommunicationException {
        Vector events = null;
        DataChange dataChange = null;

        Boolean val = null;
        try
        {
            GetResult result = getNonCachedData(kObjectId);
           val = (Boolean)result.getValue();
        }
        catch (InvalidObjectIdException e)
        {
            throw new CommunicationException(e.getMessage(), e);
        }
        catch (ClassCastException e)
        {
            throw new InvalidValueException(e.getMessage(), e);
        }
        // The event vector is null when the value has not changed, so callers must handle null.
        if (null == theCachedValue || !theCachedValue.equals(val))
        {
            theCachedValue = val;
            events = new Vector();
            events.addElement(new DataChange(kObjectId, theCachedValue));
        }
        return events;
    }

    /**
     * Checks if the remaining runtime in the usage data is below the low battery threshold.
     * @param data the data
     * @return true, if is low battery present
     */
    private boolean isLowBatteryPresent(IUsageData data) {
        boolean val = false;   

        int remainingRuntime = 0;
        if (data != null 
                && data.isDataPresent() 
                && theCachedLowBatteryRuntimeThreshold != null)
        {
            if (null != data.toInteger()) 
            {
                remainingRuntime = data.toInteger();
            } 

            if (remainingRuntime < theCachedLowBatteryRuntimeThreshold)
            {
                if (M11Debug.Development) M11Debug.log(String.format("Remaining runtime is less then %d sec, signalling LOW BATTERY",theCachedLowBatteryRuntimeThreshold));
                val = true;
            }
        }    
        return (val);
    }



    /**
     * Reads the low battery runtime threshold from the power source into the cache.
     */
    private void getLowBatteryRuntimeThreshold()
    {
        try
        {

            GetResult result = thePowerSource.get(kLowBatteryRuntimeOid);

            if (!result.hasError() && (result.getValue() instanceof String))
            {
                String value = (String)result.getValue();
                theCachedLowBatteryRuntimeThreshold =  Integer.valueOf(value);
            }

        } catch (Exception e)
        {
            //if this threw an exception, the cached threshold is left unchanged
                if (M11Debug.Development) M11Debug.log("Could not retrieve LowBatteryRuntimeThreshold, Exception: " + e.getMessage());
        }

    }

}
