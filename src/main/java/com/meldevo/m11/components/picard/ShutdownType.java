/*
 * Exposes one integer setting as a data object, backed by the owning component's permanent
 * storage. Reads load the value from storage on first use and cache it in a field. Writes replace
 * the cached value and then persist it under a fixed key for this component's ID. Read failures
 * are swallowed and leave the value null, so the next read tries storage again; write failures are
 * reported through the set result rather than thrown.
 */
package com.meldevo.m11.components.picard;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;

/**
 * Holds the shutdown type, kept in the component's permanent storage
 **/
public class ShutdownType implements IDataObject
{
    private static final String kShutdownType = "ShutdownType";

    private Integer theShutdownType;
    private PicardComponent thePicardComponent;

    ShutdownType(PicardComponent aPicardComponent)
    {
        thePicardComponent = aPicardComponent;
    }

    /**
     * @see IDataObject#getValue(ObjectId)
     **/
    public Object getValue(ObjectId aOid) throws CommunicationException
    {
        if (null == theShutdownType)
        {
            getShutdownType();
        }

        return (theShutdownType);
    }

    /**
     * The auxiliary argument is ignored and the result is the same as the single-argument read.
     */
    public Object getValue(ObjectId aOid, Object aAux) throws CommunicationException
    {
        return getValue(aOid);
    }

    public void setValue(ObjectId aOid, Object aValue, SetResult aResult) throws InvalidValueException, CommunicationException
    {
        if (aValue instanceof Integer)
        {
            // The cache is updated before the storage write, so a failed write still leaves
            // getValue returning the new value for this instance.
            theShutdownType = (Integer)aValue;
            IPermanentStorage permStore = thePicardComponent.getPermanentStorage();

            ComponentID thisID = thePicardComponent.getComponentID();

            try
            {
                permStore.writeData(thisID, kShutdownType, theShutdownType);
                aResult.setSuccessful(true);
            }
            catch (Exception permanentStorageException)
            {
                aResult.setSuccessful(false);
            }
        }
        else
        {
            // Any non-Integer value, including null, is rejected before the cache or storage is
            // touched.
            throw new InvalidValueException();
        }
    }

    /**
     * @see IDataObject#getAvailability(ObjectId)
     **/
    public IAvailability getAvailability(ObjectId aOid)
    {
        return (new Availability(true));
    }

    /**
     * @see IDataObject#getAllowedValues(ObjectId)
     **/
    public IAllowedValues getAllowedValues(ObjectId aOid)
    {
        return (null);
    }

    /**
     * @see IDataObject#getFormatter(ObjectId)
     **/
    public IFormatter getFormatter(ObjectId aOid)
    {
        return (null);
    }

    private void getShutdownType()
    {
        try
        {
            // Any exception here leaves the field unchanged, including a ClassCastException from a
            // stored non-Integer value.
            theShutdownType = (Integer)(thePicardComponent.getPermanentStorage().readData(thePicardComponent.getComponentID(), kShutdownType));
        }
        catch (Exception exception)
        {
            // don't do anything here
        }
    }
}
