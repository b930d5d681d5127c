package com.meldevo.m11.arch.datasource;

import com.meldevo.m11.arch.RegistrationException;

/**
 * This interface represents a means of registering and unregistering both data
 * validators and data sources with a data bus.
 */
public interface IDataBus
{
    /** FUNCTION
     * The registerDataSource(IDataSource) method allows
     * application objects which are implemented with the IDataSource
     * interface to associate themselves with the data bus.
     * Registered IDataSource objects will receive get and set messages
     * for the object IDs they support.
     *
     * @param aDataSource is the IDataSource object that receives
     * get and set messages
     */
    public void
    registerDataSource(IDataSource aDataSource)
    throws RegistrationException;

    /** FUNCTION
     * The registerDataValidator(IDataValidator) method
     * allows application objects implemented with the IDataValidator
     * interface to associate themselves with the data bus. Registered
     * IDataValidator objects will receive validate(ObjectId,Object) messages
     * when the object IDs they validate are modified.
     *
     * @param aValidator is the IDataValidator object that receives
     * validate messages
     */
    public void
    registerDataValidator(IDataValidator aValidator)
    throws RegistrationException;

    /** FUNCTION
     * The unRegisterDataSource(IDataSource) method will remove the IDataSource
     * object aDataSource from the data bus.
     *
     * @param aDataSource is the IDataSource object that gets
     * unregistered
     */
    public void
    unRegisterDataSource(IDataSource aDataSource)
    throws RegistrationException;

    /** FUNCTION
     * The unRegisterDataValidator(IDataValidator) method will remove the
     * IDataValidator object aValidator from the data bus.
     *
     * @param aValidator is the IDataValidator object to be removed
     */
    public void
    unRegisterDataValidator(IDataValidator aValidator)
    throws RegistrationException;
}
