/*
 * Publishes a fixed protocol label as a read-only data object for the USB power source. The
 * constructor gives the base class its name and one supported oid. Both read methods reject any
 * other oid before answering. getData returns the label, its availability or a formatter,
 * depending on data type, and getNonCachedData returns the same constant.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.identification.PowerSourceID;

public class PowerSouceName extends BaseDataObject implements IReadableDataObject
{
    /**
     * The value for data type 0 and for getNonCachedData; because it is constant, this object has
     * no cache and no update step.
     */
    private final static String kProtocol = "UPSLink";
    private static final String kDataObjectName = "PowerSouceName";
    private static final ObjectId kObjectId = PowerSourceID.kOid; 

    public PowerSouceName()
    {
        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId);
        if(M11Debug.Development)
            M11Debug.log("Created PowerSouceName for USBPowerSource, protocol= "+kProtocol);
    }

    /**
     * Availability is always kAvailable, since the value never depends on a device read; data type
     * 2 falls to default and marks the result as an error instead of throwing.
     */
    public GetResult getData(ObjectId oid, int dataType) throws InvalidObjectIdException, NotInitializedException
    {
        if (!supportsOid (oid))
        {
            if(M11Debug.Development)
                M11Debug.log("PowerSouceName invalid oid exception");

            throw new InvalidObjectIdException();
        }

        GetResult gr = new GetResult();
        switch (dataType)
        {
            case 0: // value
                gr.setValue(kProtocol);
                break;
            case 1: // availability
                gr.setValue(kAvailable);
                break;
            case 3: // formatter
                gr.setValue(new SimpleFormatter(this));
                break;

            default:
                // unknown data type
                gr.setError();
                break;
        }

        return gr;
    }

    /**
     * Takes no data type and always yields the protocol label, so an uncached read matches a
     * cached value read.
     */
    public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        if (!supportsOid (oid))
        {
            if(M11Debug.Development)
                M11Debug.log("PowerSouceName invalid oid exception");

            throw new InvalidObjectIdException();
        }
        GetResult gr = new GetResult();
        gr.setValue(kProtocol);
        return  gr;
    }
}

// END: PowerSouceName.java
