/*
 * Holds the data source handed over through setDataSource; getDataSource returns null until one is
 * set.
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;

public class DataConsumerAdapter implements IDataConsumer {

	public void setDataSource(IDataSource theDataSource) {
		this.theDataSource = theDataSource;
	}
	
	public IDataSource getDataSource() {
		return theDataSource;
	}

	private IDataSource theDataSource = null;
}
