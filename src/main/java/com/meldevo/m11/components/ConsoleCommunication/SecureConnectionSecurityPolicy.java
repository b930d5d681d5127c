/*
 * Allows every transport, event and request on a connection treated as secure, so nothing is
 * filtered or faked. Because each decision method returns kAllow, the fake methods are not
 * expected to be reached; they only log at critical level and return null.
 */
package com.meldevo.m11.components.ConsoleCommunication;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.debug.M11Debug;

public class SecureConnectionSecurityPolicy extends BaseConnectionSecurityPolicy
{
	/**
	 * Constructs an instance of this class with a reference to an <CODE>ConsoleCommunicationManager</CODE> object.
	 *
	 * @param aParent A reference to a <CODE>ConsoleCommunicationManager</CODE> object that creates this object.
	 */
	public SecureConnectionSecurityPolicy (final ConsoleCommunicationManager aParent)
	{
		super(aParent);
	}

	protected BaseConnectionSecurityPolicy.Action secureOutgoingTransport(final ConsoleTransport aRequest)
	{
		// Every outgoing transport passes, whatever its request type or number of requests.
		return BaseConnectionSecurityPolicy.kAllow;
	}

	protected BaseConnectionSecurityPolicy.Action determineAction(final Event aEvent,
																  final BaseConnectionSecurityPolicy.Direction aDirection)
	{
		// Every event passes in both directions, whatever its object id.
		return BaseConnectionSecurityPolicy.kAllow;
	}

	protected BaseConnectionSecurityPolicy.Action determineAction(final int aRequestType,
																  final BaseConnectionSecurityPolicy.Direction aDirection,
																  final ObjectId aObjectId)
	{
		// Every request type, direction and object id is allowed, so this policy never returns
		// kFake or kDrop.
		return BaseConnectionSecurityPolicy.kAllow;
	}

	protected void fakeResponse(final ConsoleTransport aRequest)
	{
		if (M11Debug.Critical)
			M11Debug.log("fakeResonse() should never be called for a secure connection");
	}

	protected GetResult fakeGetData(final ObjectId aObjectId, final Object aOriginalValue)
	{
		if (M11Debug.Critical)
			M11Debug.log("method  should never be called for a secure connection");
		// Returns null rather than an empty GetResult, so a caller reaching this has no value to
		// read.
		return null;
	}

	protected SetResult fakeSetData(final ObjectId aObjectId, final Object aOriginalValue)
	{
		if (M11Debug.Critical)
			M11Debug.log("method should never be called for a secure connection");
		// Returns null rather than a SetResult, so no success or failure flag is available.
		return null;
	}
}
