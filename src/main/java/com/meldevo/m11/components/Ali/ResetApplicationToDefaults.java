/*
 * Acts as a write-only trigger. Any setValue call, whatever its value, re-registers two
 * update-related events with the broadcaster and the mail service through the container's data
 * source, then reports success. Each helper fetches the data source from the container at the time
 * it runs. Reads return null.
 */
package com.meldevo.m11.components.Ali;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.consolidatorEvents.AutoUpdate.NotifyOnlyUpdateAvailable;
import com.meldevo.m11.ds.events.consolidatorEvents.AutoUpdate.UpdateAvailable;
import com.meldevo.m11.ds.services.SMTPMailer.RegisterForEvent;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEvent;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.RegisterBroadcastEvent;

public class ResetApplicationToDefaults implements IDataObject {
	private IDataSourceContainer theDataSourceContainer;
	
	ResetApplicationToDefaults(IDataSourceContainer theDataSourceContainer)
	{
		this.theDataSourceContainer = theDataSourceContainer;				
	}
	
	@Override
	public Object getValue(ObjectId whichObject) throws CommunicationException {
		return null; // can't read
	}
	
	public Object getValue(ObjectId id, Object element) throws CommunicationException
	{
		return getValue(id);
	}

	/**
	 * Neither whichObject nor newValue is examined. The broadcaster reset always runs before the
	 * emailer reset, and theResult must not be null because it is written on every call.
	 */
	@Override
	public void setValue(ObjectId whichObject, Object newValue, SetResult theResult)
			throws InvalidValueException, CommunicationException {
		// it doesn't matter what the value is, it's what this does

		// reset broadcast events
		setBroadcasterDefaults();
		
		// reset emailer event registrations
		setEmailerDefaults();
	
		// failures are only logged, so success is always reported
		theResult.setSuccessful(true);
	}

	@Override
	public IAvailability getAvailability(ObjectId whichObject) {
		return new Availability(true);
	}

	@Override
	public IAllowedValues getAllowedValues(ObjectId whichObject) {
		return null;
	}

	@Override
	public IFormatter getFormatter(ObjectId whichObject) {
		return null;
	}
	
	/**
	 * Registers BroadcastEvent objects for NotifyOnlyUpdateAvailable and then UpdateAvailable by
	 * setting each one on RegisterBroadcastEvent.kOid. Both sets share one try block, so if the
	 * first throws, the second is skipped. The exception is logged only in development builds.
	 */
	private void setBroadcasterDefaults()
	{
		// This call sits outside the try, so a failure to obtain the data source propagates out of
		// setValue.
		IDataSource theDataSource = theDataSourceContainer.getDataSource();
		try{
			// NotifyOnlyUpdateAvailable
			BroadcastEvent theEvent = new BroadcastEvent(NotifyOnlyUpdateAvailable.kOid);
			theDataSource.set(RegisterBroadcastEvent.kOid, theEvent);
			// UpdateAvailable
			theEvent = new BroadcastEvent(UpdateAvailable.kOid);
			theDataSource.set(RegisterBroadcastEvent.kOid, theEvent);
		}
		catch(Exception e)
		{
			if (M11Debug.Development)
			{
				M11Debug.log("[setBroadcasterDefaults] " + e.toString());
			}
		}
	}
	
	/**
	 * Registers the two update event IDs with the mail service by setting each on
	 * RegisterForEvent.kOid, UpdateAvailable first. As in the broadcaster helper, an exception on
	 * the first set skips the second and is logged only in development builds.
	 */
	private void setEmailerDefaults()
	{
		IDataSource theDataSource = theDataSourceContainer.getDataSource();
		try{
			// UpdateAvailable
			theDataSource.set(RegisterForEvent.kOid, UpdateAvailable.kOid);
			// NotifyOnlyUpdateAvailable
			theDataSource.set(RegisterForEvent.kOid, NotifyOnlyUpdateAvailable.kOid);
		}
		catch(Exception e)
		{
			if (M11Debug.Development)
			{
				M11Debug.log("[setBroadcasterDefaults] " + e.toString());
			}
		}
	}	
}
