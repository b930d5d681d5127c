package com.meldevo.m11.components.omaha;

import com.meldevo.m11.arch.datasource.IDataSource;

/**
 * An object that holds the data source the Omaha data objects read and write through.
 */
public interface IDataSourceContainer
{
    /**
     * @return the data source used by this object.
     */
    public IDataSource getDataSource();
}
