/*
 * Exposes a fixed product version string as a read-only data object. getValue returns the version
 * constant, and any write is rejected with InvalidValueException. The object always reports itself
 * available, with no allowed-values set and no formatter. The container passed to the constructor
 * is not stored, so the value never comes from a data source.
 */
package com.meldevo.m11.components.omaha;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;

public class  ProductVersion
        implements IDataObject {
    //  Public Constants
    public static final String kProductVersionNumber = "4.3.0";
    /**
     * The build number sits beside the version, but no method of this class returns it; it is
     * reached only by referring to the constant directly.
     */
    public static final String kProductBuildNumber = "7966";

    /************************************************************************************************************
     *                      Constructors
     ************************************************************************************************************/
    /**
     * @param aDataSourceContainer The container object that allows access to
     *                             the data source providing the values for this
     *                             object.
     */
    ProductVersion(IDataSourceContainer aDataSourceContainer) {
    }

    /************************************************************************************************************
     *                      IDataObject Methods
     ************************************************************************************************************/
    public Object getValue()
            throws CommunicationException {
        // Returns the same constant on every call without touching any data source, so nothing
        // here can raise the declared CommunicationException.
        return kProductVersionNumber;
    }

    /**
     * Set is not allowed on this object so the InvalidValueException thrown.
     */
    public void setValue(Object aValue, SetResult aResult)
            throws InvalidValueException, CommunicationException {
        // The exception is thrown before aResult is touched, so the caller's SetResult keeps
        // whatever state it had.
        throw new InvalidValueException();
    }

    public IAvailability getAvailability() {
        return Availability.AVAILABLE;
    }

    public IAllowedValues getAllowedValues() {
        // A null here means no allowed-values set constrains this object; since setValue rejects
        // every write, none is needed.
        return null;
    }

    public IFormatter getFormatter() {
        return null;
    }
}
