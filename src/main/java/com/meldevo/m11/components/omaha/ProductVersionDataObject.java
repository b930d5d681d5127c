/*
 * Read-only data object that reports the product version held by the ServiceManager singleton; the
 * container passed to the constructor is not kept, writes are always refused, and it always
 * reports itself available with no allowed values or formatter.
 */
package com.meldevo.m11.components.omaha;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.pcns.ServiceManager;

/**
 * A data object representing the product version information
 */

public class ProductVersionDataObject implements IDataObject
{
    /**
     * The constructor
     * @param component The component containing the data object
     */
                                 
    ProductVersionDataObject(IDataSourceContainer component)
    {
    }
    
    /**
     * @see IDataObject#getValue()
     */

    @Override
    public Object getValue() throws CommunicationException
    {
        // The version is read from ServiceManager on every call, so nothing is cached here.
        return ServiceManager.getInstance().getProductVersion().getVersion();
    }

    /**
     * @see IDataObject#setValue(java.lang.Object, com.meldevo.m11.arch.datasource.SetResult)
     */

    @Override
    public void setValue(Object value, SetResult result)
            throws InvalidValueException, CommunicationException
    {
        // Every write is rejected whatever the value, and the SetResult is left untouched.
        throw new InvalidValueException();
    }

    /**
     * @see IDataObject#getAvailability()
     */

    @Override
    public IAvailability getAvailability()
    {
        // No condition is checked; the value is reported available at all times.
        return Availability.AVAILABLE;
    }

    /**
     * @see IDataObject#getAllowedValues()
     */

    @Override
    public IAllowedValues getAllowedValues()
    {
        // Null means no allowed-value set is offered, which fits a value that cannot be set.
        return null;
    }

    @Override
    public IFormatter getFormatter()
    {
        // No formatter is supplied, so the version is passed on as returned.
        return null;
    }
}
