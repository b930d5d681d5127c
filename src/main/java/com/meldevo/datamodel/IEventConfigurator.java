package com.meldevo.datamodel;

import com.meldevo.m11.arch.datasource.IDataSource;

/**
 * The event configurator data model: it reads from the M11 data source which events are set to
 * act.
 */
public interface IEventConfigurator
{
    /**
     * The source from which the configurator reads which events are set to act.
     */
    public void setDataSource(IDataSource aDataSource);
}
