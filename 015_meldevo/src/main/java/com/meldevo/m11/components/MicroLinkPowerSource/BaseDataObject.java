package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.debug.M11Debug;

import java.util.Enumeration;
import java.util.Vector;

public class BaseDataObject implements IDataObject 
{	
    private static final String kDefaultTemplateName = "template";
    private String baseDataObjectName;
    private Vector<ObjectId> baseSupportedOids = new Vector<ObjectId>();
    private boolean baseDynamic = false;
    protected static final Availability kAvailable = new Availability(true);
    protected static final Availability kNotAvailable = new Availability(false);
	/**
  	 * Some writes take longer than others, so the UPS is polled
  	 * until the value is updated.
  	 */
	private static final int kNumberOfPollingAttempts = 5; 
	private static final int kPollingDelay = 100;// ms

	
   /**
     * Create a data object.
     */
    protected BaseDataObject() 
    {
    }

    /**
     * Return if a given Oid is supported
     * @param theOid
     * @return boolean true indicates that the operation is supported on this object
     */
    protected boolean supportsOid(ObjectId theOid) 
    {
        boolean aReturnValue = false;

        if ((baseSupportedOids != null) && (theOid != null)) {
            for (int lpCount = 0; lpCount < baseSupportedOids.size(); lpCount++) {
                if (theOid.equals((ObjectId) baseSupportedOids.elementAt(lpCount))) {
                    aReturnValue = true;
                    break;
                }
            }
        }

        return aReturnValue;
    }

    /**
     * Indicate that this data object is dynamic
     * @param aValue boolean value (<code>true</code> indicates this data object is dynamic)
     */
    protected void setDynamic(boolean aValue)
    {
        baseDynamic = aValue;
    }
    /**
     * Retrieves boolean indicating whether or not the data object is dynamic
     * @return boolean 
     */
	public boolean isDynamic()
    {
        return baseDynamic;
    }

    /**
     * Set the name of this data object
     * @param aValue String
     */
    protected void setDataObjectName(String aValue) 
    {
        baseDataObjectName = aValue;
    }
    /**
     * Add an object id to the supported object ids for the data object
     * @param theOid ObjectId
     */
    protected void addSupportedOid(ObjectId theOid) 
    {
        baseSupportedOids.addElement(theOid);
    }
    
    /**
     * Get the supported data object identifiers for this dataObject
     * @return Enumeration
     */
    @Override
	public Enumeration<ObjectId> getSupportedOids() 
    {
        Enumeration<ObjectId> aReturnValue = null;
        if (baseSupportedOids != null) {
            aReturnValue = baseSupportedOids.elements();
        }
        return aReturnValue;
    }
    
    /* (non-Javadoc)
     * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataObject#getDataObjectName()
     */
    @Override
	public String getDataObjectName() 
    {
        return baseDataObjectName;
    }
    
    /* (non-Javadoc)
     * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataObject#getTemplateNameForValue(java.lang.Object)
     */
    @Override
	public String getTemplateNameForValue(Object theValue) 
    {
        String aTemplateName = kDefaultTemplateName;

        return aTemplateName;
    }

    /**
     * Any set bit in the mask gives true, so the mask is meant to hold a single bit.
     */
    protected boolean getBooleanValue(String _methodName, IUsageData iUsageData, long bitMaskOfTheOneBitToTest) throws InvalidValueException {
        Long longValue = iUsageData.toLong();

        // A null from toLong means the value could not be read as a number, and is reported as
        // invalid.
        if (longValue != null) {
            return ((longValue.longValue() & bitMaskOfTheOneBitToTest) != 0);
        } else {
            if (M11Debug.Development) M11Debug.log(_methodName + " validate failed " + iUsageData);
            throw new InvalidValueException();
        }
    }
    
    /**
     * Poll the UPS hardware for the incoming value to make sure that an update was received.
     * It it fails after the number of attempts, return false.
     * @param theOid the incoming object Identifier
     * @param theValue the value to check for in the hardware
     * @return true on success, otherwise false
     * @throws CommunicationException 
     * @throws InvalidValueException 
     */
    protected boolean isUPSDataCurrent(ObjectId theOid, Object theValue) throws CommunicationException, InvalidValueException
    {
    	boolean noError = false;
    	// Locking on this keeps two polls of the same object from running at once; the sleeps hold
    	// the lock, so other synchronized callers can wait up to about 5 × 100 ms.
    	synchronized(this)
    	{
	    	// loop through trying to verify that the value was updated. try this for as many times as
	    	// it is told to.
	    	for (int i = 0; i < kNumberOfPollingAttempts; i++)
	    	{
	            if (M11Debug.Development) M11Debug.log("Checking UPS has been updated for OID: " + theOid.toString());
	    		GetResult aGetResult = null;
	    		try 
	    		{
	    			// The base getNonCachedData returns null, so unless a subclass overrides it
	    			// this line throws NullPointerException.
	    			aGetResult = getNonCachedData(theOid); 
	    			if (aGetResult.hasError()) 
	    			{
	    	                throw new InvalidValueException();
	    			}
	    		} catch (InvalidObjectIdException e) 
	    		{
	    			//
    				// Don't Care
                }
	
	    		// Values are compared through their toString forms, so an incoming value must
	    		// format exactly as the device value does (for example 5 and 5.0 do not match).
	    		String aUPSValue = aGetResult.getValue().toString();
	    		String aIncomingValue = theValue.toString();
	    		
	    		if (M11Debug.Development) M11Debug.log(">> UPSValue: " + aUPSValue + " incomingValue: " + aIncomingValue);
	    		if (aUPSValue.equals(aIncomingValue)) 
	    		{
	    			noError = true;
	    			break;
	    		} else 
	    		{
	    			try 
	    			{
	    				// There is a delay only after a mismatch, so a value that never matches
	    				// costs at least 5 × 100 ms = 500 ms.
	    				Thread.sleep(kPollingDelay);
	    			}
	    			catch (Exception lpException) 
	    			{
	    				; // don't care;
	    			}
	    		}    		
			}	    	
    	}
    	return noError;
    }
    
    /**
     * Make sure that the data object does not ever return cache data.
     * Some values are masked, by passing only a partial value, the UPS would mask out and execute the requested command, but never return anything about the mask.
     * In such conditions, the process must retrieve the full value from the device.
     * @param oid the element ID to retrieve (de-cached)
     * @return GetResult - live data from the UPS
     * @throws InvalidObjectIdException
     * @throws CommunicationException
     * @throws InvalidValueException
     */
    protected GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
    	// Returns null; subclasses that poll with isUPSDataCurrent must override this to read
    	// straight from the device.
    	return null; //default case... should be overridden for all calls...
    }
}
