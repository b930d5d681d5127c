package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

import java.io.Serializable;
import java.util.Date;

/**
 * A serializable holder for an event's text, object id and date. The no-argument constructor
 * leaves all three fields null.
 */
public class FormattedEventInfo implements Serializable
{
	private String theEventText;
	private ObjectId theObjectId;
	private Date theDate;

	public FormattedEventInfo()
	{
	}

	public FormattedEventInfo(String eventText, ObjectId oid, Date eventDate)
	{
		// The date is stored as given, so changes the caller makes later to that Date object show
		// through here.
		this.theEventText = eventText;
		this.theObjectId = oid;
		this.theDate = eventDate;
	}

	/**
	 * @return the theDate
	 */
	public Date getDate()
	{
		return theDate;
	}

	/**
	 * @param theDate the theDate to set
	 */
	public void setDate(Date theDate)
	{
		this.theDate = theDate;
	}

	/**
	 * @return the theEventText
	 */
	public String getEventText()
	{
		return theEventText;
	}

	/**
	 * @param theEventText the theEventText to set
	 */
	public void setEventText(String theEventText)
	{
		this.theEventText = theEventText;
	}

	/**
	 * @return the theObjectId
	 */
	public ObjectId getObjectId()
	{
		return theObjectId;
	}

	/**
	 * @param theObjectId the theObjectId to set
	 */
	public void setObjectId(ObjectId theObjectId)
	{
		this.theObjectId = theObjectId;
	}
}
