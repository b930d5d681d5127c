package com.meldevo.m11.ds.services.dataLoggingGroup;

import java.io.IOException;

/**
 * Storage behind a data log; FileLogRangeAccessor reads single elements through getElementAt by
 * absolute index.
 */
public interface ILogger
{
	/**
	 * Sets the location of the log file.
	 * 
	 * @param theLogFileLocation the new location of the log file
	 * @throws IOException if the location could not be applied
	 */
	public void setLogFileLocation(String theLogFileLocation) throws IOException;

	/**
	 * @return the location of the log file
	 */
	public String getLogFileLocation();

	/**
	 * Truncates the file that is the cause of this logger to exist
	 * @throws IOException if the file could not be erased
	 */
	public void eraseLogFile() throws IOException;

	/**
	 * Retrieves the data that is logged.
	 * 
	 * @return the logged data
	 */
	public Object getLoggedData();

	/**
	 * Retrieves a range of the logged data.
	 * 
	 * @param theStartPoint the index where the range starts
	 * @param theEndPoint the index where the range ends
	 * @param theOrder the order in which the range is accessed
	 * @return the logged data in the given range
	 */
	public Object getRangeLoggedData(int theStartPoint, int theEndPoint, String theOrder);

	/**
	 * @return the total number of elements in this logger
	 */
	public int size();

	/**
	 * Retrieves the element at the specified index from the underlying collection.
	 * 
	 * @param index the position the element should be retreived from
	 * @return the element from the internal collection that is logged
	 * @throws IOException if the internal reader has a problem on reading
	 */
	public Object getElementAt(int index) throws IOException;
}
