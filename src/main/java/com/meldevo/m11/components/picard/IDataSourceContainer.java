package com.meldevo.m11.components.picard;

import com.meldevo.m11.arch.datasource.IDataSource;

/**
 * Gives the picard data objects the data source they reside in.
 */
public interface IDataSourceContainer
{
    /**
     * Returns the data source this object reads and writes through.
     */
    public IDataSource getDataSource();
}
