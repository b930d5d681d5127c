package com.meldevo.m11.arch.datasource;

/**
 * This class enumerates the types of information that can be
 * retrieved from a DataSource object.
 */
public class DataSourceGetType
{
    /**
     * Selector codes for IDataSource.get(ObjectId, int).
     */
    public static final int kValue = 0;
    public static final int kAvailability = 1;
    public static final int kAllowedValues = 2;
    public static final int kGetFormatter = 3;
}
