/*
 * Declares an event log's operations: appending events, bounding its size, setting and reporting
 * its location, reading entries through an ILogAccessor, and erasing everything.
 */
package com.meldevo.m11.components.eventlogger.logger;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.ds.services.eventlogginggroup.ILogAccessor;

public interface ILogger {
	void log(Object event) throws InvalidValueException;
	void setLogMaximumSize(int size);
	void setLogLocation(String location) throws InvalidValueException;
    ILogAccessor getLoggedData();
	String getLocation();
	int getLogMaximumSize();
	void eraseLog();
}
