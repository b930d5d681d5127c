package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.InvalidValueException;

/**
 * This interface declares behaviors for objects that can log information.
 */
public interface ILogger
{
	/**
	 * Logs the data object supplied to this method
	 * 
	 * @param data object to write to wrapped log
	 * @throws InvalidValueException if there is a problem logging the data
	 */
	public void log(Object data) throws InvalidValueException;
	
	/**
	 * Sets the maximum size of this logger
	 * 
	 * @param size the maximum size that this logger can contain
	 */
	public void setLogMaximumSize(int size);

	/**
	 * Sets the Location of this logger to a new location
	 * 
	 * @param location the new wrapped location of the logger
	 * @throws InvalidValueException if the logger could not be adapted to a new location
	 */
	public void setLogLocation(String location) throws InvalidValueException;

	/**
	 * Retrieves wrapped loggerd data
	 * 
	 * @return an instance of an accessor
	 */
	public ILogAccessor getLoggedData();

	/**
	 * @return the location where this logger files
	 */
	public String getLocation();

	/**
	 * @return the maximum size of this logger
	 */
	public int getLogMaximumSize();

	/**
	 * Erases the wrapped log writers loggin file
	 */
	public void eraseLog();
}
