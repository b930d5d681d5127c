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

/**
 * Data object for the first contact's violation-enable flag, kept in permanent storage under
 * kConfigurationKey and cached after the first read or a successful write.
 */
public class ContactViolationEnable1
        extends BaseDataObject
        implements IDataObject
{
    // definitions
    
    private IStateMonitor theStateMonitor;
    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentId;
    
    private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.contacts.ContactViolationEnable1.kOid;
    private static final String kConfigurationKey = "ContactViolationEnable1";
    private static final String kDataObjectName = "ContactViolationEnable1";
    /**
     * With no stored entry the flag reads as disabled.
     */
    private static final boolean kDefaultValue = false;
    
    // Other member variables
    
    private Boolean theCachedValue;
    private String theCurrentValue = null;
    
    // Instance Methods
    
    /**
     * Constructor for ContactViolationEnable1
     */
    public ContactViolationEnable1(IConfiguration theConfig, IStateMonitor theStateMonitor)
    {
        super();
        
        this.theStateMonitor = theStateMonitor;
        this.thePermanentStorage = theConfig.getPermanentStorage();
        this.theComponentId = theConfig.getComponentId();
        
        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId);
    }
    
    /**
     * Get the value of this ContactViolationEnable1.
     * Returns GetResult with the enable flag as a Boolean
     * if successful.
     *
     * @param oid the ObjectId of this data object
     * @param attrMask the attribute mask
     * @return the value of this data object.
     */
    public GetResult getData(ObjectId oid, int attrMask)
            throws InvalidObjectIdException, NotInitializedException
    {
        // A null oid is checked first so equals is never called on null.
        if ((oid == null) || (!oid.equals(kObjectId)))
            throw new InvalidObjectIdException();
        
        GetResult result = new GetResult();
        switch (attrMask)
        {
            case 0:
                // The cache is filled lazily on the first value request; if the read throws, the
                // cache stays null and an error result is returned.
                if (theCachedValue == null)
                {
                    try
                    {
                        result = getNonCachedData(kObjectId);
                        theCachedValue = (Boolean)result.getValue();
                    }
                    catch (Exception e)
                    {
                        DEBUG.Trace("ContactViolationEnable1 Exception");
                        result = new GetResult();
                        result.setError();
                        return result;
                    }
                }
                
                // A fresh Boolean is returned so the caller does not share the cached instance.
                result.setValue(new Boolean(theCachedValue.booleanValue()));
                break;
            
            case 1:
                // Attribute 1 reports availability, which is true only once a value has been
                // cached.
                result.setValue(new Availability(theCachedValue != null));
                break;
            
            default:
                result.setError();
                break;
        }
        
        return result;
    }
    
    /**
     * Get the value of this ContactViolationEnable1, does not use cached value.
     * Reads the value from permanent storage.
     * Returns GetResult with the enable flag as a Boolean.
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
        // Starts as the default so a missing storage entry reads as disabled.
        Boolean responseBoolean = new Boolean(kDefaultValue);
        
        //return the default
        try
        {
            responseBoolean = (Boolean)thePermanentStorage.readData(theComponentId, kConfigurationKey);
        }
        catch (StorageEntryException e)
        {
            //just use the default value
        }
        
        // No check is made here; whatever storage returns is passed on as the value.
        result.setValue(responseBoolean);
        
        return result;
    }
    
    /**
     * Set the value of ContactViolationEnable1
     *
     * @param theOid    the ObjectId of this data object
     * @param theValue  the Object containing the data
     * @param theResult the SetResult object for this operation
     */
    public void setData(ObjectId theOid, Object theValue, SetResult theResult)
            throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        if ((theOid == null) ||
                (!theOid.equals(kObjectId)))
            throw new InvalidObjectIdException();
        
        // Only Boolean values are accepted, so storage never receives another type under this key.
        if ((theValue == null) ||
                (theValue instanceof Boolean == false))
            throw new InvalidValueException();
        
        try
        {
            thePermanentStorage.writeData(theComponentId, kConfigurationKey, theValue);
        }
        catch (StorageEntryException e)
        {
            DEBUG.Trace("ContactViolationEnable1 Storage Entry Exception");
            // The result is marked failed before throwing so the caller sees the failure even if
            // it only inspects theResult.
            theResult.setSuccessful(false);
            throw new CommunicationException(e);
        }
        
        Boolean theTempValue = (Boolean)theValue;
        
        // Listeners are notified only when the flag actually changes, so rewriting the same value
        // sends no event.
        if ((theCachedValue == null) || (!theCachedValue.equals(theTempValue)))
        {
            theCachedValue = theTempValue;
            theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
        }
        
        theResult.setSuccessful(true);
    }
}
