/*
 * Stores the data source passed to setDataSource so that other objects can read it later;
 * getDataSource returns null until a source has been set.
 */
package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;

public class DataConsumerAdapter implements IDataConsumer {
    private IDataSource theDataSource = null;

    public DataConsumerAdapter() {
    }

    @Override
    public void setDataSource(IDataSource a_datasource) {
        theDataSource = a_datasource;
    }

    public IDataSource getDataSource() {
        return theDataSource;
    }
}
