package com.meldevo.m11.arch.datasource;

/**
 * This interface indicates to communications infrastructure that the
 * implementing class is a consumer of data.  The implementing
 * class is told which data source to use to retrieve info which it needs.
 *
 * @see com.meldevo.m11.arch.datasource.IDataSource
 */
public interface IDataConsumer
{
    /**
     * Tells the consumer which data source to use to get info it needs.
     *
     * @param theDataSource IDataSource
     */
    public void setDataSource(IDataSource theDataSource);
}
