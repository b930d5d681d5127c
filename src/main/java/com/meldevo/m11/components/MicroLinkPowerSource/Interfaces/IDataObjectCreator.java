package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import java.util.Vector;

/**
 * Interface for object creating Data Objects
 */
public interface IDataObjectCreator
{
    /**
     * Create persistent data objects - skeletons to be used in services like
     * Settings and Config+ (this IDataObject-based wrapper is used to manage
     * access methods and per instance content parameters in one object)
     *
     * @param dataSource Input data source to be used by the DOs for
     * communication with the device so they can operate
     * @return Vector Returned list of DOs
     *
     * @pre list of supported OIDs by the device has already been determined and
     * this mapper can be created
     * @post created DOs are ready to to be added to the PS data source
     */
    public Vector<IDataObject> createPersistentDataObjects(
            IPowerSourceDataSource dataSource);


    /**
     * Create transient (non-permanent) data objects - skeletons to be used in
     * data source for get/set data services; (this IDataObject-based wrapper is
     * used to manage access methods and per instance content parameters in one
     * object)
     *
     * @param dataSource Input data source to be used by the DOs for
     * communication with the device so they can operate
     * @return Vector Returned list of DOs
     *
     * @pre list of supported OIDs by the device has already been determined and
     * this mapper can be created
     * @post created DOs are ready to to be added to the PS data source
     */
    public Vector<IDataObject> createTransientDataObjects(
            IPowerSourceDataSource dataSource);


    /**
     * Create environment data objects - skeletons to be used in data source for
     * get/set data services; (this IDataObject-based wrapper is used to manage
     * access methods and per instance content parameters in one object) These
     * are data objects dealing with the environment/environment monitoring
     * probes all under one umbrella
     *
     * @param dataSource Input data source to be used by the DOs for
     * communication with the device so they can operate
     * @return Vector Returned list of DOs
     *
     * @pre list of supported OIDs by the device has already been determined and
     * this mapper can be created
     * @post created DOs are ready to to be added to the PS data source
     */
    public Vector<IDataObject> createEnvironmentDataObjects(
            IPowerSourceDataSource dataSource);
}
