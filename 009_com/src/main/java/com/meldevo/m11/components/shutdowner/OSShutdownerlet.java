/*
 * Stands in for the operating-system component: its lifecycle hooks are empty and every get and
 * set throws InvalidObjectIdException, so no result object is ever returned.
 */
package com.meldevo.m11.components.Shutdowner;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Former component for the interaction between the PCBE and the operating system.
 * It is no longer supported: all get and set requests are rejected with an
 * InvalidObjectIdException.
 */
public class OSShutdownerlet
{
	private static final Logger theLogger = LogManager.getLogger(OSShutdownerlet.class);
	/**
	 * Fetched from DataModelRegistry and cast when each instance is constructed, before init is
	 * called.
	 */
	private IPCBESettings thePcbeSettings = (IPCBESettings) DataModelRegistry.getDataModel(IPCBESettings.class);

	/**
	 * Leaves the storage untouched, so calling init changes no state.
	 */
	public void init(IPermanentStorage aStorage)
	{
	}

	private void initDataModels()
	{
	}

	/**
	 * The consumer is not kept, so no events reach it.
	 */
	public void registerEventConsumer(IEventConsumer aConsumer)
	{
	}

	public GetResult get(ObjectId anObjectId, int anInt)
	   throws InvalidObjectIdException
	{
		throw new InvalidObjectIdException("OSShutdownerlet no longer supported");
	}

	public GetResult get(ObjectId anObjectId)
	   throws InvalidObjectIdException
	{
		throw new InvalidObjectIdException("OSShutdownerlet no longer supported");
	}

	/**
	 * Only overload that records entry in debug tracing, when M11Debug.Invocations is set; its
	 * message differs from the others.
	 */
	public GetResult get(ObjectId anObjectId, Object aFilter)
	   throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

		throw new InvalidObjectIdException("This component does not support this method.");
	}

	/**
	 * The new value is never applied; callers receive the exception instead of a SetResult.
	 */
	public SetResult set(ObjectId anObjectId, Object aNewValue)
	   throws InvalidObjectIdException
	{
		throw new InvalidObjectIdException("OSShutdownerlet no longer supported");
	}

}
