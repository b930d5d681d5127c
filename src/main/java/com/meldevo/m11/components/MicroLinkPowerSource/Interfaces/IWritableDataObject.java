package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;

/**
 * Interface for writing data to  data object (runtime part); for data objects
 * that require the extra data (i.e. battery pack index), the separate
 * IWriteableDataObjectParam interface is implemented.
 * This interface (and the data object implementing it) is not used for static
 * data objects (those need not be writeable but, rather, read/write
 * configuration data stored by settings; that is, any write operations of
 * these objects is handled in php - directly)
 * Setting of a value of a data object may involve making several settings
 * (normally, there is only one, that is, the oid; but sometimes, their may be
 * more and they may be to other values (OIDs) then the oid given to this
 * method (this is the case with enumerated data objects where the value set in
 * the given oid and additional component with an undefined (at this level) OID
 * value is set as well(that is, an event is generated)
 * (the result parameter is used to prevent propagating values after something
 * got wrong). Note also that there may be generated as well. NOTE that the way
 * these generated events are generated also assures that (since these are
 * model events) and model reset operation requires getting data values (GetValues)
 * as its first step,the setting of the value will not be overwritten by a reset
 * as there are no queue ops during this operation (the change is in the cache
 * and also in the device) and the event will reach the model after reset has
 * happened and it will have the value needed at the beginning of reset
 * operation.
 */
public interface IWritableDataObject
{
    /**
     * Set data for the given data object
     *
     * @param oid Input oid of the data to get
     * @param value Input data value to set
     * @param result Output input indicating success/faisure/invalid range value, etc.
     *
     * @return DataChange  The data objects that were changed and the ones that failed
     *
     * @throws InvalidObjectIdException Invalid object id passed; OID is outside component boundaries
     * @throws CommunicationException Communication error during operation with a device where applicable
     * @throws InvalidValueException Internal error; typically interpreted as an exception, leads to an alarm
     *
     * @pre none of the input parameters is null; oid is valid object id for the
     * component and value is an member of the oid's allwed values (no range
     * checking done at runtime)
     * @post if InvalidObjectIdException is thrown, CommunicationException is
     * thrown or InvalidValueException is thrown, result contains
     * SET_RESULT_ERROR; otherwise, result is set to GET_RESULT_OK
     */
    public DataChange setData(ObjectId oid, Object value, SetResult result)
            throws InvalidObjectIdException, CommunicationException, InvalidValueException;

}
