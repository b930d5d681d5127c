package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.IndependentPowerSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.internalEvents.powerSource.XSleepInitialized;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * Get the extended sleep capability of the UPS.
 * Support is derived from the range of the standard sleep (delay before reboot):
 *   if its maximum is at least 359.9 hours, extended sleep is supported.
 * When the determination is done, updateData caches 0 if xSleep is not supported
 *   or 1 if it is supported, and sends an XSleepInitialized event to the power source.
 */
public class ExtendedSleep extends BaseDataObject 
        implements IReadableDataObject,
        IUpdatableDataObject
{
    /**
     * Used only to query the range of the standard sleep setting; getNonCachedData also queries
     * this object's own oid.
     */
    private IDeviceTranslator theDeviceTranslator;
    /**
     * Notified with XSleepInitialized at the end of every updateData call.
     */
    private IndependentPowerSource thePowerSource;
    
    /**
     * This object's cached data
     */
    private String theCachedValue;

    /**
     * Not dynamic: the support flag is worked out from the device's range rather than polled as a
     * changing value.
     */
    private static final String kDataObjectName = "ExtendedSleep";
    //   Standard sleep (delay before reboot), whose range determines xSleep support.
    private static final ObjectId kSleepOid = com.meldevo.m11.ds.powersource.configuration.DelayBeforeReboot.kOid;
    /**
     * The reference for this object
     */
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.control.ExtendedSleep.kOid;
    /**
     * The cached value is the string form of one of these two ints, "0" or "1".
     */
    private static final int kNotSupported = 0;
    private static final int kIsSupported = 1;

    // If the maximum sleep length is >= 359.9 hours (1,295,640 sec), then extended sleep is supported.
    private static final float kExtendedSleepHours = 359.9f;
    /**
     * 359.9 h × 3600 = 1,295,640 s, which is the threshold compared against the range maximum.
     */
    private static final float kHoursToSeconds = 3600.0f;
        
    /**
     * Unlike the sibling constructors, this one has no Javadoc; it stores both collaborators and
     * sets the object as not dynamic.
     */
    public ExtendedSleep(IDeviceTranslator theDeviceTranslator, IndependentPowerSource thePowerSource)
    {
        super();
        
        this.thePowerSource = thePowerSource;
        this.theDeviceTranslator = theDeviceTranslator;
        
        this.setDataObjectName(kDataObjectName);
        // The determination is made by updateData, not by regular polling.
        this.setDynamic(false);

        // Only the ExtendedSleep oid is registered; the sleep oid is queried directly and is never
        // served by this object.
        this.addSupportedOid(kObjectId);
    }
 
    ////////////////////////////////////////////////////////////////////////////
    // Methods for the GetInterface (IReadableDataObject) go here             //
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * This class returns the cached value at the specified location.
     * To get a description of the supported locations, see the 
     * <code>IReadableDataObject</code> interface. If the reference 
     * is invalid, it throws an exception.  
     * @param objId is the <code>ObjectId</code> of the data being queried.
     * @param location is the memory subspace of the accessed element. The 
     * possible values are: <code>cached value</code>, meaning the cached value 
     * is an exact copy of the data in the device layer; <code>available</code>, 
     * meaning the cached value is available; and <code>formatter</code>, 
     * meaning the cached value requires a formatting operation before returning
     * <code>getValue()</code> to the caller.  
     * @return the cached value, or the cached formatter, at the specified 
     * location within the memory structure; for an unknown location the 
     * result carries an error.
     * @throws InvalidObjectIdException if the oid passed in <code>objId</code> 
     * is invalid.
     * @throws NotInitializedException if the cached value is requested 
     * before it has been set.
     * @see IReadableDataObject
     */
    @Override
    public GetResult getData(ObjectId objId, int location) throws InvalidObjectIdException, NotInitializedException
    {
        // If the reference is not valid, throw a validation error.
        if (!this.supportsOid(objId))
        {
            // No trace is written here, unlike the sibling classes.
            throw new InvalidObjectIdException();
        }
        
        // Declare a GetResult to hold the result and formatter.
        GetResult result = new GetResult();
        
        // Locations 0, 1 and 3 are served; others give an error result.
        switch (location)
        {
            // If the caller wants the cached value return it in
            // the value part of the GetResult
            case 0:
                // If cache is invalid throw an exception
                if (null == theCachedValue)  
                {
                    // Stays null until updateData has run once.
                    throw new NotInitializedException();
                }
                // The value is the String "0" or "1", not an Integer, even though a
                // NumberFormatter is offered.
                result.setValue(theCachedValue);
                break;

            // If the caller wants to know the availability of this object
            // return one of the availability constants in the value part
            // of the GetResult
            case 1:
                // Reports available after the first updateData call, whatever its outcome.
                result.setValue(
                   (null == theCachedValue) ? kNotAvailable : kAvailable);
                break;

            // If the caller wants the formatter return our formatter
            // in the value part of the GetResult
            case 3:                
                // A new formatter is built on each request.
                result.setValue(new NumberFormatter(this));
                break;
 
            default:
                // If the location is unknown set an error
                // in the GetResult and return it to the caller
                result.setError();
                break;
        } 

        // Send back the result
        return result;
    }
    

    /**
     * This class retrieves the value of the element 
     * directly from the device translator and stores it in a new instance 
     * of the structure <code>GetResult</code>, which then returns it to the 
     * caller. If the device translator cannot deliver the data, it throws the 
     * corresponding exceptions.
     * @param objId the <code>ObjectId</code> of the queried item.
     * @return the <code>GetResult</code> structure with the element, and a null 
     * pointer to the formatter.
     * @throws com.meldevo.m11.arch.InvalidObjectIdException if the <code>objId</code> 
     * is invalid.
     * @throws com.meldevo.m11.arch.CommunicationException if the Device Layer 
     * returns an I/O exception.
     * @throws com.meldevo.m11.arch.InvalidValueException if the Device Layer
     * returns a data information that is corrupted or ill-formatted.
     * @see GetResult
     */
    @Override
    public GetResult getNonCachedData(ObjectId objId)
        throws InvalidObjectIdException, CommunicationException, 
            InvalidValueException 
    {
        // Only this object's own oid is accepted.
        if (!this.supportsOid(objId))
        {
            throw new InvalidObjectIdException();
        }
        // This reads the device value for this object's own oid; updateData does not use it.
        GetResult result = new GetResult();

        // A null answer fails the Integer test below.
        Object data = null;
        // Translator errors are mapped to the three framework exception types.
        try
        {
            data = theDeviceTranslator.queryDevice(kObjectId.toString());
        }
        catch (Exception invalidReference)
        {
            // The original exception is kept as the cause, with no logging.
            if (invalidReference instanceof InvalidValueException)
	            {
	                throw new InvalidValueException(invalidReference);
	            }
	            else if (invalidReference instanceof InvalidObjectIdException)
	            {
	                throw new InvalidObjectIdException(invalidReference);
	            }
	            else
	            {
	                throw new CommunicationException(invalidReference);
	            }
        }

        // Only an Integer is passed through.
        if (data instanceof Integer)
        {
	        result.setValue(data);			
			return result;  
        }
        
        // Anything else, null included, is traced and rejected.
        DEBUG.Trace("ExtendedSleep invalid type " + data);        
        throw new InvalidValueException();
    }


    ////////////////////////////////////////////////////////////////////////////
    // Methods for the IUpdatableDataObject go here                           //
    ////////////////////////////////////////////////////////////////////////////


    /**
     * The method determines whether extended sleep is supported, caches the 
     * result and notifies the power source.  
     * @return the Vector holding the DataChange of this object.
     * @exception InvalidValueException declared by the interface; failures of 
     * <code>queryRange()</code> are caught and treated as not supported.
     */
    @Override
    public Vector updateData()
        throws InvalidValueException
    {
	    // This variable is declared but never used.
	    Object data = null;	    
	        
		// The default is not supported, so any failure along the way gives "0".
		Integer extendedSleepStatus = new Integer (kNotSupported);
		
		// Integer array to hold the supported delay before reboot range
		Integer rawRangeData[] = null;
		
		// Query the supported range of the delay before reboot
	    try
        {
             // The cast assumes the translator returns an Integer[]. A different type raises
             // ClassCastException, which the catch below swallows.
             rawRangeData = (Integer[])theDeviceTranslator.queryRange(kSleepOid.toString());        
        }
	    catch( Exception e )
	    { 
	        // A failed query leaves extended sleep as not supported.
	    }

        // range[1] = maximum of the supported sleep range.
        // Anything >= 359.9hr is accepted as extended sleep supported.
	    if (rawRangeData != null && rawRangeData[1].intValue() > 0 && 
		        (rawRangeData[1].floatValue() >= (kExtendedSleepHours * kHoursToSeconds)))
	    { 
	        // Supported only when a range came back and its maximum is positive and at least
	        // 1,295,640 seconds. For example, a maximum of 1,296,000 passes, but 1,000,000 does
	        // not.
	        extendedSleepStatus = new Integer (kIsSupported);
	    }

	    // Convert the data to a formatted string.
	    theCachedValue = extendedSleepStatus.toString();

        // Put this new change in a vector
        Vector dataChange = new Vector();
        // A change is always reported, even when the value is the same as before.
        dataChange.addElement(new DataChange(kObjectId, theCachedValue));

        Event extendedSleepInitializedEvent = new Event(XSleepInitialized.kOid, true);
        // The event is sent on every call, whatever the outcome, so the power source learns that
        // the check has finished.
        thePowerSource.sendEvent(extendedSleepInitializedEvent);

        // No exception leaves this method, so reaching this log line means the cache and the event
        // were both set.
        if (OEMDebug.OEM)
        {
             OEMDebug.log("ExtendedSleep object initialized. (ExtendedSleep)"); // Do not localize this debug command.
        }
        

        // Return the DataChange
        return dataChange;
    }  
}
