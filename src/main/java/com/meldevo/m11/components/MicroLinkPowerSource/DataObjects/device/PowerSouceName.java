/*
 * Supplies the power source's identification string: the fixed protocol name, extended with the
 * device's series number when the translator can report one. The string is worked out once, in the
 * constructor, and both read paths return it without contacting the device again. The name and the
 * series number are static, so every instance shares them and each construction rewrites them.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.identification.PowerSourceID;

/**
 * The Class PowerSouceName.
 *
 * This class is used to provide the ID for the slave device.
 * The ID is the protocol name, followed by the microlink series
 * identifier when one can be established.
 */
public class PowerSouceName extends BaseDataObject implements IReadableDataObject
{

    /** The Constant kProtocol. */
    private static final String kProtocol = "MicroLink";
    
    /** The PowerSourcePName providing the protocol name. */
    private static String theProtocolName = kProtocol;

    /** The Constant kDataObjectName. */
    private static final String kDataObjectName = "PowerSouceName";

    /** The Constant kObjectId. */
    private static final ObjectId  kObjectId = PowerSourceID.kOid; 
    
    /** The microlink series identifier of the attached device. */
    private static int theSeriesIdentifier = -1;

    /**
     * Instantiates a new power souce name.
     *
     * @param theDeviceTranslator the the device translator
     */
    public PowerSouceName(IDeviceTranslator theDeviceTranslator)
    {
        super();

        setDataObjectName(kDataObjectName);
        // Marked not dynamic, since the name is fixed once construction is done.
        setDynamic(false);
        // The identification id is the only one the read methods accept.
        addSupportedOid(kObjectId);
        
        try
        {
            // Queried once here; a communication failure is not rethrown, so construction still
            // succeeds and the series number falls back to -1.
            theSeriesIdentifier = theDeviceTranslator.getMicrolinkSeriesID();
        } catch (CommunicationException e)
        {
            if (M11Debug.Development) M11Debug.log("unable to establish MicrolinkSeriesID, setting ID to -1");
            theSeriesIdentifier = -1;
        }

        // Any non-negative series number is appended: 3 gives "MicroLink:3" and 0 gives
        // "MicroLink:0", while -1 leaves the plain protocol name.
        if (theSeriesIdentifier > -1)
        {
            theProtocolName = kProtocol + ":" +String.valueOf(theSeriesIdentifier);
        }
        
        if (M11Debug.Development) M11Debug.log("Created PowerSouceName for MicroLinkPowerSource, protocol= " + theProtocolName);
    }
    
    /* (non-Javadoc)
     * @see com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject#getData(com.meldevo.m11.arch.ObjectId, int)
     */
    @Override
    public GetResult getData(ObjectId anObjectId, final int attribute) throws InvalidObjectIdException, NotInitializedException 
    {
        if (!supportsOid(anObjectId)) 
        {
            if (M11Debug.Development) M11Debug.log("PowerSouceName invalid oid exception");
            throw new InvalidObjectIdException();
        }
        
        GetResult result = new GetResult();
        Object value = null;
        switch (attribute)
        {
            // Attribute 0 is the name string, and attribute 1 always reports available because
            // nothing here depends on a live read.
            case 0:
                value = theProtocolName;
                result.setValue(value);
                break;
            case 1:
                value = kAvailable;
                result.setValue(value);
                break;
            // Attribute 3 returns a new formatter wrapping this object on each call; attribute 2
            // and any others fall through to the error result.
            case 3:
                value = new SimpleFormatter(this);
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
    public GetResult getNonCachedData(ObjectId anObjectId) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        if (!supportsOid(anObjectId))
        {
            if (M11Debug.Development) M11Debug.log("PowerSouceName invalid oid exception");
            throw new InvalidObjectIdException();
        }
        
        GetResult result = new GetResult();
        // The uncached read returns the same string as attribute 0, with no query to the
        // translator.
        result.setValue(theProtocolName); 
        return result;
    }
}
