/*
 * Pairs an ObjectId with a column title for data logging, plus an optional formatter that callers
 * attach after construction.
 */
package com.meldevo.m11.ds.services.dataLoggingGroup;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;

import java.io.Serializable;

public class DataLogColumn implements Serializable
{

	private ObjectId theOid;
	private String theTitle;
	private IFormatter theFormatter;

	public DataLogColumn(ObjectId oid, String title)
	{
		theOid = oid;
		theTitle = title;
		theFormatter = null;
	}

	public ObjectId getObjectId()
	{
		return theOid;
	}
	
	public String getTitle()
	{
		return theTitle;
	}
	
	public IFormatter getFormatter()
	{
		// Returns null until setFormatter is called, so callers must handle a column with no
		// formatter.
		return theFormatter;
	}

	public void setFormatter(IFormatter theFormatter)
	{
		this.theFormatter = theFormatter;
	}
}
