package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.debug.M11Debug;

/**
 * Holds a flag in memory that is set through setValue and checked against the output state from
 * the data source; theDataStore is stored but not read here.
 */
public class SinglePowerFailedState implements IDataObject
{

    private DataStore theDataStore;

    private IDataSource theDataSource;

    /**
     * Starts false and holds its value until the next setValue.
     */
    private boolean theSinglePowerFailedStatus = false;

    /**
     * Class constructor.
     * 
     * @param theDataStore
     *            the DataStore object for the SinglePowerFailedState object
     * @param theDataSource
     *            the data source used to read the output state
     */
    public SinglePowerFailedState(DataStore theDataStore, IDataSource theDataSource)
    {
        this.theDataStore = theDataStore;
        this.theDataSource = theDataSource;
    }

    /**
     * This method is used to obtain the single power failed state.
     * 
     * @return a Boolean with the last state that was set.
     * @exception CommunicationException
     *                declared by the IDataObject interface.
     */
    public Object getValue() throws CommunicationException
    {
        Object failedStatus = null;

        // Returns the cached flag without reading the UPS, so this never throws.
        failedStatus = new Boolean(theSinglePowerFailedStatus);

        return failedStatus;
    }

    /**
     * This method is used to set the single power failed state. The value to
     * be passed here is a Boolean flag. The state becomes true only if the flag
     * is true and the output state is 2; otherwise it becomes false.
     */
    public void setValue(Object newValue, SetResult result) throws InvalidValueException, CommunicationException
    {
        try
        {
            Integer otherInputState = null;
            // A null data source, a null value or a value that is not an Integer throws here and
            // is handled by the catch.
            otherInputState = (Integer) (this.theDataSource.get(com.meldevo.m11.ds.powersource.output.OutputState.kOid).getValue());
            // A newValue that is not a Boolean throws ClassCastException here, and a null one
            // throws when unboxed below; both are handled by the catch.
            Boolean iSinglePowerFailedStatus = (Boolean) newValue;
            // The flag can only become true while the output state is 2; any other output state
            // clears it.
            if (otherInputState.intValue() == 2)
            {
                if (iSinglePowerFailedStatus)
                {
                    theSinglePowerFailedStatus = true;
                }
                else
                {
                    theSinglePowerFailedStatus = false;
                }
            }
            else
            {
                theSinglePowerFailedStatus = false;
            }
            result.setSuccessful(true);
        }
        catch (Exception e)
        {
            // Any failure clears the flag, so an error never leaves a stale true behind.
            theSinglePowerFailedStatus = false;
            result.setSuccessful(false);
            M11Debug.log(e);
        }
    }

    /**
     * Always reports available, because the value comes from memory and not from the UPS.
     */
    public IAvailability getAvailability()
    {
        return (new Availability(true));
    }

    /**
     * Used to determine if the there are any allowed values for this data
     * object. Allo9wed values indicate that the value of the data object is
     * used to determine the values of other data objects in its group. As such
     * the allowed values for this data object are null.
     * 
     * @return Always returns null.
     */
    public IAllowedValues getAllowedValues()
    {
        return null;
    }

    /**
     * Used to determine if there is a formatter for this data object.
     * 
     * @return null.
     */
    public IFormatter getFormatter()
    {
        // No formatting is required
        return null;
    }
}
