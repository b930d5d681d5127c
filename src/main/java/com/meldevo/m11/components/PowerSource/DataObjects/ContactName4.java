/*
 * Stores the fourth contact's name, limited to 16 characters, in permanent storage and keeps a
 * cached copy for reads. A value request loads the cache lazily from storage through
 * getNonCachedData; an unreadable entry gives the default "Device 4". A write is checked,
 * persisted and only then cached, and a state-monitor notification goes out only when the cached
 * name differs from the new one.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

public class ContactName4
        extends BaseDataObject
        implements IDataObject
{
    // definitions
    
    private IStateMonitor theStateMonitor;
    /**
     * Storage handle and component id are taken from the configuration once; the pair plus
     * kConfigurationKey addresses the single stored entry.
     */
    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentId;
    
    private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.contacts.ContactName4.kOid;
    private static final String kConfigurationKey = "ContactName4";
    private static final String kDataObjectName = "ContactName4";
    /**
     * Returned when the storage read throws StorageEntryException; being 8 characters, it always
     * passes verifyValue.
     */
    private static final String kDefaultValue = "Device 4";
    
    // Other member variables
    
    
    private String theCachedValue;
    private String theCurrentValue = null;
    
    // Instance Methods
    
    /**
     * Constructor for ContactName4
     */
    public ContactName4(IConfiguration theConfig, IStateMonitor theStateMonitor)
    {
        super();
        
        this.theStateMonitor = theStateMonitor;
        this.thePermanentStorage = theConfig.getPermanentStorage();
        this.theComponentId = theConfig.getComponentId();
        
        setDataObjectName(kDataObjectName);
        // The single OID registered here is the only one the three public methods accept; anything
        // else, null included, raises InvalidObjectIdException.
        addSupportedOid(kObjectId);
    }
    
    /**
     * Get the value of this ContactName4.
     * Returns GetResult with the contact name
     * if successful.
     *
     * @param oid the ObjectId of this data object
     * @param attrMask the attribute mask
     * @return the value of this data object.
     */
    public GetResult getData(ObjectId oid, int attrMask)
            throws InvalidObjectIdException, NotInitializedException
    {
        if ((oid == null) || (!oid.equals(kObjectId)))
            throw new InvalidObjectIdException();
        
        GetResult result = new GetResult();
        switch (attrMask)
        {
            // attrMask 0 returns the name, loading it from storage on first use.
            case 0:
                if (theCachedValue == null)
                {
                    // Exceptions from the load are swallowed after a trace, so a failed load costs
                    // only this request: the cache remains null and the next request retries.
                    try
                    {
                        result = getNonCachedData(kObjectId);
                        theCachedValue = (String)result.getValue();
                    }
                    catch (Exception e)
                    {
                        DEBUG.Trace("ContactName4 Exception");
                    }
                }
                
                // The null test turns a failed load into an error result instead of a null value.
                if (theCachedValue != null)
                    result.setValue(new String(theCachedValue));
                else
                    result.setError();
                break;
            
            // Availability reflects only whether the cache is filled, so it reports false until a
            // value request or setData has run once.
            case 1:
                result.setValue(new Availability(theCachedValue != null));
                break;
            
            // Unsupported masks give an error result.
            default:
                result.setError();
                break;
        }
        
        return result;
    }
    
    /**
     * Get the value of this ContactName4, does not use cached value.
     * Reads the value from permanent storage.
     * Returns GetResult with the contact name
     * if successful.
     *
     * @param theOid the ObjectId of this data object
     * @return the value of this data object.
     */
    public GetResult getNonCachedData(ObjectId theOid)
            throws InvalidObjectIdException, CommunicationException
    {
        if ((theOid == null) || (!theOid.equals(kObjectId)))
            throw new InvalidObjectIdException();
        
        GetResult result = new GetResult();
        // The default is assigned first so that a failing read falls through with it.
        String responseString = kDefaultValue;
        
        try
        {
            responseString = (String)thePermanentStorage.readData(theComponentId, kConfigurationKey);
        }
        catch (StorageEntryException e)
        {
            //just use the default value
        }
        
        // A stored name longer than 16 characters gives an error result. Because getData then
        // keeps its cache null, each later request reads storage again.
        if (verifyValue(responseString))
            result.setValue(responseString);
        else
            result.setError();
        
        return result;
    }
    
    /**
     * Set the value of ContactName4
     *
     * @param theOid    the ObjectId of this data object
     * @param theValue  the Object containing the data
     * @param theResult the SetResult object for this operation
     */
    public void setData(ObjectId theOid, Object theValue, SetResult theResult)
            throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        if ((theOid == null) || (!theOid.equals(kObjectId)))
            throw new InvalidObjectIdException();
        
        // Rejecting null here keeps verifyValue from calling length() on null.
        if (theValue == null)
        {
            DEBUG.Trace("Verification failed");
            throw new InvalidValueException();
        }
        
        // A value that is not a String throws ClassCastException at this cast instead of
        // InvalidValueException.
        String tempValue = (String)theValue;
        
        if (verifyValue(tempValue) == false)
            throw new InvalidValueException();
        
        try
        {
            // Writing before caching means a failed write changes neither the cache nor the
            // monitor; the caller sees setSuccessful(false) and a CommunicationException.
            thePermanentStorage.writeData(theComponentId, kConfigurationKey, tempValue);
        }
        catch (StorageEntryException e)
        {
            DEBUG.Trace("ContactName4 Storage Entry Exception");
            theResult.setSuccessful(false);
            throw new CommunicationException(e);
        }
        
        // The monitor hears of a set only when the name changes. Since the cache starts null, the
        // first set after construction always notifies.
        if ((theCachedValue == null) || (!tempValue.equals(theCachedValue)))
        {
            theCachedValue = tempValue;
            theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
        }
        
        theResult.setSuccessful(true);
    }
    
    private boolean verifyValue(String theValue)
    {
        boolean verified = true;
        
        // The limit is inclusive: 16 characters pass and 17 are rejected. A null argument would
        // throw NullPointerException.
        if (theValue.length() > 16)
        {
            if (OEMDebug.OEM) OEMDebug.log("ContactName4 unknown response " + theValue);
            verified = false;
        }
        
        return verified;
    }
}
