package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.DEBUG;

/******************************************************************************
 * Class:    LightsTest<P>
 * Overview: DataObject implementation for LightsTest<P>
 ******************************************************************************/
public class LightsTest extends BaseDataObject implements IWritableDataObject
{
    /**
     * Translator that carries the start command to the device; set once in the constructor and not
     * checked for null.
     */
    private IDeviceTranslator theDeviceTranslator;
    private static final String     kDataObjectName = "LightsTest";

    /**
     * The single object id this data object answers to; it is also the key string sent to the
     * translator.
     */
    private static final ObjectId   kObjectId       = com.meldevo.m11.ds.powersource.control.LightsTest.kOid;

    /*************************************************************************
     * Constructor:LightsTest<P>
     * Description: Constructor
     * @param       theDeviceTranslator, IDeviceTranslator
     * @return      none
     *************************************************************************/
    public LightsTest(IDeviceTranslator theDeviceTranslator)
    {
            this.theDeviceTranslator = theDeviceTranslator;

            setDataObjectName(kDataObjectName);
            // Marked dynamic, as are the other readings here, while ManufactureDate is marked
            // static.
            setDynamic(true);
            addSupportedOid(kObjectId);
    }

    /*************************************************************************
     * Method: setData
     * Description: start the lights test on the hardware
     * @param       id, power source object id
     *              value, ignored; the test is started by writing 1
     *              result, the result passed back to caller
     * @return      null, no data change events are produced
     * @exception   InvalidObjectIdException, this class does not support this
     *                                        object id.
     *              CommunicationException, exception related to device
     *                                      communications occurred
     *              InvalidValueException, an invalid value input parameters
     *                                     occurred
     *************************************************************************/
    public DataChange setData(ObjectId id, Object value, SetResult result)
        throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        // The id is checked before the result, so an unsupported id raises
        // InvalidObjectIdException even when result is null.
        if(!supportsOid(id))
        {
            DEBUG.Trace("LightsTest" + " invalid oid exception");
            throw new InvalidObjectIdException();
        }
        else
        if(null == result)
        {
                // Only a null result is refused here; the value argument is never looked at.
                DEBUG.Trace("LightsTest" + " invalid value exception");
                throw new InvalidValueException();
        }
        else
        {
            try
            {
                // The written value is always the Integer 1, whatever the caller passed in value.
                theDeviceTranslator.writeToDevice(kObjectId.toString(), new Integer(1));
            }
            catch(Exception e)
            {
                // Any failure from the translator is rethrown as one of the three declared
                // exception types, keeping the original as the cause; anything not recognised
                // becomes a CommunicationException.
                if(e instanceof InvalidObjectIdException)
                         throw new InvalidObjectIdException(e);
                else
                if(e instanceof InvalidValueException)
                         throw new InvalidValueException(e);
                else
                         throw new CommunicationException(e);

            }
        }

        // This is reached only when the write did not throw, so success means the command was
        // accepted, not that the test has finished.
        result.setSuccessful(true);

        // Null is returned because starting a test changes no cached value here.
        return null;
    }
}
