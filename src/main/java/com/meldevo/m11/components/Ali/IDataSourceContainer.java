package com.meldevo.m11.components.Ali;

import com.meldevo.m11.arch.datasource.IDataSource;

/**
 * Interface for an object that contains a data source, providing a
 * common method for accessing it.
 */
public interface IDataSourceContainer
{
    /**
     * Method for accessing the data source that is used by this
     * object.
     * 
     * @return Data Source used by this object.
     */
    public IDataSource getDataSource();
}
