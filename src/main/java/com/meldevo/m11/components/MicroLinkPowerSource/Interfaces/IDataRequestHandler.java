package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;

/**
 * Interface for model request handling that collapses many of component's
 * services into one that returns a data object family value
 * The returned value must be a single data object for the request's oid; the
 * latter can be such that there is only one data object associated with it
 * (example get NumPhases) or at least one (for array data objects; example get
 * OutletRestartDelay)
 * This interface does not directly map into any model service although Get is
 * the most appropriate method. The reason for this inclusive approach is that
 * these last service methods (getting additional parameters in addition to the
 * actual value) is not necessary a better way to handle data object or enforce
 * arch principles. A better (significantly cleaner, less error prone) approach
 * might be to have one call a convenient API on the data source to get these
 * extra paremeters.
 */
public interface IDataRequestHandler
{
    /**
     * Get the requested data object value
     *
     * @param oid Input object id
     * @return Object Returned value of the given object id (it is expected that
     * this is a basic data member wither Integer, String or List as
     * appropriate)
     */
    public Object getValue(ObjectId oid);


    /**
     * Get data object's allowed values
     *
     * @param oid Input object id
     * @return IAllowedValues Returned allowed values
     */
    public IAllowedValues getAllowedValues(ObjectId oid);


    /**
     * Get data object's access mask (read/ write)
     *
     * @param oid Input object id
     * @return int Returned access mask
     */
    public int getAccessMask(ObjectId oid);


    /**
     * Get data object's value status
     *
     * @param oid Input object id
     * @return int Returned value status
     */
    public int getValueStatus(ObjectId oid);


    /**
     * Get a formatter for the given oid
     *
     * @param oid Input object id
     * @return IFormatter Returned value formatter
     */
    public IFormatter getValueFormatter(ObjectId oid);


    /**
     * Set value for the given data object
     *
     * @param oid Input object id
     * @param value Value to be set
     *
     * @return int Returned status as defined in IWritableDataObject interface
     */
    public int setValue(ObjectId oid, Object value);

}
