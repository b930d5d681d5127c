package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidValueException;

import java.util.Vector;

/**
 * Interface for a data object that is able to bring itself up to date
 * This interface is added on top of the IDataObect one to allow many data
 * objects to inherit a single data object type rather then having to define
 * many different data object types.
 */
public interface IUpdatableDataObject
{
    /**
     * COMMAND!
     * Update data object
     *
     * @return Collection of dataChangeEvents returned by DO implementation
     *
     * @throws InvalidValueException Invalid value returned from device
     * @throws CommunicationException Error during setting of value in device
     *
     * @pre the data cache contains the previous data values; basically, it is
     * expected that this will be the public portion of the device data cache
     * @post error is thrown or the data object has been updated with the newly
     * retrieved value; all Change callbacks have been made
     */
    public Vector updateData()
            throws InvalidValueException, CommunicationException;


    /**
     * Is this a dynamic data object (do we need to perform updateData when
     * resynching)?
     *
     * @return boolean True indicates that data object is dynamic; false
     * indicates that data object is it is not
     */
    public boolean isDynamic();

}
