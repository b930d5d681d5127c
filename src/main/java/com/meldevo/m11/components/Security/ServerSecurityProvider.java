package com.meldevo.m11.components.Security;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.ds.events.internalEvents.application.PasswordChanged;
import com.meldevo.m11.ds.services.Security.http.UserData;
import com.meldevo.m11.ds.services.Security.http.UserDataPacket;
import com.meldevo.m11.ds.services.Security.http.UserList;
import com.meldevo.util.SecurityProvider;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The agent's user on the data bus: UserList gives the user's name, UserData (with a name) the
 * user's data, and a UserDataPacket set to UserData replaces both and posts PasswordChanged. The
 * name stands in the permanent storage under Security, the password sealed by SecurityProvider;
 * a password given in the settings file ([Security] Password) is moved there at start.
 */
public class ServerSecurityProvider implements IDataSource, IEventProducer
{
	private static final String kUsernameEntry = "Username";
	private static final String kSection       = "Security";
	private static final String kPasswordName  = "Password";

	private IPermanentStorage theStorage;
	private Vector theEventConsumers = new Vector();

	public ServerSecurityProvider(IPermanentStorage aStorage)
	{
		theStorage = aStorage;
		// Runs once at construction, so a password given in the settings file is in the permanent
		// storage before any get or set reads it.
		SecurityProvider.getStringAndMoveFromIni(aStorage, kSection, kPasswordName);
	}

	public void stop()
	{
		// Drops every consumer. Later sets still succeed but notify no one.
		theEventConsumers.clear();
	}

	/**
	 * A missing entry and a stored value that is not a String both read as no user (null).
	 */
	private String getUsername()
	{
		try
		{
			Object theName = theStorage.readData(Security.kComponentID, kUsernameEntry);
			return (theName instanceof String) ? (String) theName : null;
		}
		catch (StorageEntryException e)
		{
			return null;
		}
	}

	public GetResult get(ObjectId anOid) throws InvalidObjectIdException
	{
		GetResult theResult = new GetResult();
		if (anOid.equals(UserList.kOid))
		{
			Vector theNames = new Vector();
			// With no stored user the result is an empty enumeration. There is never more than one
			// name.
			if (getUsername() != null)
			{
				theNames.addElement(getUsername());
			}
			theResult.setValue(theNames.elements());
			return theResult;
		}
		throw new InvalidObjectIdException();
	}

	public GetResult get(ObjectId anOid, Object aValue) throws InvalidObjectIdException
	{
		if (!anOid.equals(UserData.kOid))
		{
			return get(anOid);
		}
		GetResult theResult = new GetResult();
		String theName = getUsername();
		// The caller's value must equal the stored name exactly. No stored user, a null value or a
		// different name all give an error result rather than an exception.
		if (theName == null || !theName.equals(aValue))
		{
			theResult.setError();
			return theResult;
		}
		UserDataPacket thePacket = new UserDataPacket();
		thePacket.setUsername(theName);
		thePacket.setPassword(SecurityProvider.getSealedHashsetString(theStorage, kSection, kPasswordName));
		theResult.setValue(thePacket);
		return theResult;
	}

	public GetResult get(ObjectId anOid, int aMode) throws InvalidObjectIdException
	{
		// Mode 1 is an availability query that never throws. Any other mode is treated as a plain
		// get.
		if (aMode == 1)
		{
			GetResult theResult = new GetResult();
			theResult.setValue(new Availability(anOid.equals(UserList.kOid) || anOid.equals(UserData.kOid)));
			return theResult;
		}
		return get(anOid);
	}

	public SetResult set(ObjectId anOid, Object aValue) throws InvalidObjectIdException
	{
		if (!anOid.equals(UserData.kOid))
		{
			throw new InvalidObjectIdException();
		}
		SetResult theResult = new SetResult();
		// A packet without a username is refused before anything is written.
		if (!(aValue instanceof UserDataPacket) || ((UserDataPacket) aValue).getUsername() == null)
		{
			theResult.setSuccessful(false);
			return theResult;
		}
		UserDataPacket thePacket = (UserDataPacket) aValue;
		try
		{
			// The username is written first. If that write fails, the stored password is left as
			// it was and no event is posted.
			theStorage.writeData(Security.kComponentID, kUsernameEntry, thePacket.getUsername());
		}
		catch (StorageEntryException e)
		{
			theResult.setSuccessful(false);
			return theResult;
		}
		SecurityProvider.setSealedString(theStorage, kSection, kPasswordName, thePacket.getPassword());
		theResult.setSuccessful(true);
		Event theEvent = new Event(PasswordChanged.kOid);
		// Consumers are notified from a copy, so one that registers or unregisters inside update
		// does not disturb this loop.
		Enumeration theConsumers = ((Vector) theEventConsumers.clone()).elements();
		while (theConsumers.hasMoreElements())
		{
			((IEventConsumer) theConsumers.nextElement()).update(theEvent);
		}
		return theResult;
	}

	public Enumeration getSupportedOids()
	{
		Vector theOids = new Vector();
		theOids.addElement(UserList.kOid);
		theOids.addElement(UserData.kOid);
		return theOids.elements();
	}

	public void registerEventConsumer(IEventConsumer aConsumer) throws RegistrationException
	{
		theEventConsumers.addElement(aConsumer);
	}

	public void unRegisterEventConsumer(IEventConsumer aConsumer) throws RegistrationException
	{
		theEventConsumers.removeElement(aConsumer);
	}
}
