/*
 * Polls the device with a one-letter inquiry command and turns the first hex digit of its
 * two-character reply into a four-bit contact mask, which it caches as an Integer. updateData
 * drives the polling: it calls getNonCachedData, stores a changed mask and notifies the state
 * monitor under the combined OID. getData answers for each of the four per-contact OIDs by testing
 * that contact's bit in the cached mask. Value requests throw NotInitializedException until
 * updateData has cached a mask, and again after an empty reply has cleared it.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.environment.EnvironmentCommunicationStatus;
import com.meldevo.m11.ds.environment.contacts.ContactPosition1;
import com.meldevo.m11.ds.environment.contacts.ContactPosition2;
import com.meldevo.m11.ds.environment.contacts.ContactPosition3;
import com.meldevo.m11.ds.environment.contacts.ContactPosition4;
import com.meldevo.util.OEMDebug.OEMDebug;

public class ContactPositions
        extends BaseDataObject
        implements IDataObject, IUpdatable
{
    // definitions
    
    private IStateMonitor theStateMonitor;
    /**
     * Passed to InquiryDataObject.inquiryGetNonCached for each poll of the device.
     */
    private IDeviceTranslator theDeviceTranslator = null;
    
    private final static String kUPSLinkCommand = "i";
    
    private static final ObjectId kContact1Id = ContactPosition1.kOid;
    private static final ObjectId kContact2Id = ContactPosition2.kOid;
    private static final ObjectId kContact3Id = ContactPosition3.kOid;
    private static final ObjectId kContact4Id = ContactPosition4.kOid;
    private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.contacts.ContactPositions.kOid;
    private static final ObjectId kCommLostId = EnvironmentCommunicationStatus.kOid;
    
    private static final String kDataObjectName = "ContactPositions";
    
    private static final String kNoCard = "";
    
    /**
     * Bit n-1 belongs to contact n. contactMasks lists the masks in the same order, so index 0 to
     * 3 matches contacts 1 to 4.
     */
    private static final int kContact1Mask = 0x01;
    private static final int kContact2Mask = 0x02;
    private static final int kContact3Mask = 0x04;
    private static final int kContact4Mask = 0x08;
    
    private static final int[] contactMasks =
            {
                    kContact1Mask,
                    kContact2Mask,
                    kContact3Mask,
                    kContact4Mask
            };
    
    // Other member variables
    private static final int kContactAlarm = 1;
    /**
     * Per-contact result values: kContactAlarm (1) when the contact's bit is set, kContactNormal
     * (2) when it is clear.
     */
    private static final int kContactNormal = 2;
    
    /**
     * Null until the first successful updateData, and reset to null by an empty device reply.
     */
    private Integer theCachedValue;
    
    // Instance Methods
    
    /**
     * Constructor for ContactPositions
     */
    public ContactPositions(IStateMonitor theStateMonitor, IDeviceTranslator theDeviceTranslator)
    {
        super();
        
        this.theDeviceTranslator = theDeviceTranslator;
        this.theStateMonitor = theStateMonitor;
        
        setDataObjectName(kDataObjectName);
        addSupportedOid(kContact1Id);
        addSupportedOid(kContact2Id);
        addSupportedOid(kContact3Id);
        addSupportedOid(kContact4Id);
        // Five OIDs are registered, but getData accepts only the four per-contact ones, and
        // getNonCachedData accepts only the combined kObjectId.
        addSupportedOid(kObjectId);
    }
    
    /**
     * Get the value of this ContactPositions.
     * Returns GetResult with the position of the requested contact
     * if successful.
     *
     * @param oid the ObjectId of this data object
     * @param attrMask the attribute mask
     * @return the value of this data object.
     */
    public GetResult getData(ObjectId oid, int attrMask)
            throws InvalidObjectIdException, NotInitializedException
    {
        // Passing the combined kObjectId to getData throws InvalidObjectIdException.
        if ((oid == null) || (!oid.equals(kContact1Id) &&
                !oid.equals(kContact2Id) &&
                !oid.equals(kContact3Id) &&
                !oid.equals(kContact4Id)))
            throw new InvalidObjectIdException();
        
        GetResult result = new GetResult();
        switch (attrMask)
        {
            case 0:
                if (theCachedValue == null)
                {
                    // An empty cache throws here rather than returning an error result, unlike
                    // masks 1 and 3, which still answer.
                    throw new NotInitializedException();
                }
                else if (oid.equals(kContact1Id))
                {
                    result.setValue(new Integer(contactPosition(0)));
                }
                else if (oid.equals(kContact2Id))
                {
                    result.setValue(new Integer(contactPosition(1)));
                }
                else if (oid.equals(kContact3Id))
                {
                    result.setValue(new Integer(contactPosition(2)));
                }
                else if (oid.equals(kContact4Id))
                {
                    result.setValue(new Integer(contactPosition(3)));
                }
                else
                {
                    result.setValue(new Integer(theCachedValue.intValue()));
                }
                break;
            
            case 1:
                // Availability is just whether a mask is cached, so it turns false after an empty
                // reply.
                result.setValue(new Availability(theCachedValue != null));
                break;
            
            case 3:
                // attrMask 3 returns a formatter built from the data object's name instead of a
                // value.
                result.setValue(new TranslatingFormatter(kDataObjectName));
                break;
            
            default:
                result.setError();
                break;
        }
        
        return result;
    }
    
    /**
     * Get the value of this ContactPositions, does not use cached value.
     * Queries the device.
     * Returns GetResult with the contact bits as an Integer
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
        
        // The raw reply passes through cleanResponse before any check, so the checks below see the
        // cleaned string.
        String responseStr =
                cleanResponse(InquiryDataObject.inquiryGetNonCached(theDeviceTranslator, kUPSLinkCommand));
        
        // The reply must be exactly two hex characters, and only the first is decoded. For
        // example, "5A" gives "5", which is 5 or binary 0101, so contacts 1 and 3 read as alarm
        // and contacts 2 and 4 as normal.
        if ((responseStr != null) && validateResponse(responseStr))
        {
            int cntValue = Integer.parseInt(responseStr.substring(0, 1), 16);
            result.setValue(new Integer(cntValue));
        }
        else
        {
            // Only an empty reply clears the cache and sends the value 3 for kCommLostId. A null
            // or malformed reply just yields an error result, and the cache keeps its old mask.
            if ("".equals(responseStr))
            {
                theCachedValue = null;
                theStateMonitor.dataChangeNotify(kCommLostId, new Integer(3));
            }
            
            if (OEMDebug.OEM) OEMDebug.log("ContactPositions unknown response " + responseStr);
            result.setError();
        }
        
        return result;
    }
    
    /**
     * Updatable interface implementation
     *
     * Update content of the cached value.
     */
    public void updateData() throws InvalidValueException
    {
        try
        {
            GetResult getResult = getNonCachedData(kObjectId);
            // An error result escapes updateData as InvalidValueException, because only
            // CommunicationException and InvalidObjectIdException are caught below.
            if (getResult.hasError())
                throw new InvalidValueException();
            
            Integer theCntVal = (Integer)getResult.getValue();
            // The monitor is notified only when the mask changes, so repeated polls with the same
            // reply stay silent.
            if ((theCachedValue == null) || (!theCachedValue.equals(theCntVal)))
            {
                theCachedValue = theCntVal;
                theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
            }
        }
        catch (CommunicationException e)
        {
            // On a communication failure the cache keeps its last mask, and the monitor receives
            // the value 2 under kDetectDeviceId.
            DEBUG.Trace("ContactPositions comm err");
            theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
        }
        catch (InvalidObjectIdException e)
        {
            DEBUG.Trace("ContactPositions invalid object id");
        }
    }
    
    /**
     * Is ContactPositions dynamic?
     *
     * @return <code>true</code> if this data object is dynamic
     */
    public boolean isDynamic()
    {
        return true;
    }
    
    private boolean validateResponse(String theResponse)
    {
        // Both the length and the hex check must pass; a one- or three-character reply is rejected
        // even if it is all hex digits.
        return ((theResponse.length() == 2) && (isHexString(theResponse)));
    }
    
    private int contactPosition(int theNum)
    {
        //theNum is from [0..3]
        int result = kContactNormal;
        // The cache must be non-null, which getData checks before calling this. For example, with
        // a cached 0x05, contact index 2 gives 0x05 & 0x04 = 0x04, which equals the mask, so the
        // result is alarm; index 1 gives 0, so the result is normal.
        int bitMask = theCachedValue.intValue() & contactMasks[theNum];
        if (bitMask == contactMasks[theNum])
            result = kContactAlarm;
        
        return result;
    }
}
