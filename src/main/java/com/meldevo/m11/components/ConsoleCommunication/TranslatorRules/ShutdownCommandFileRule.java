/*
 * Formats a shutdown command file for the console as "path,event,initialDelay,periodicInterval".
 * getJavaType throws for every id, so the text is never parsed back by this rule.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.services.ShutdownBehavior.ShutdownCommandFile;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;

public class ShutdownCommandFileRule
	implements ITranslatorRule
{
	private final static String kDelim = ",";

	// ***********************************************************************
	// *****                    ITranslatorRule CONTRACT                 *****
	// ***********************************************************************

	public Object getJavaType(ObjectId oid, String string)
		throws InvalidObjectIdException
	{
		throw new InvalidObjectIdException();
	}

	public String getString(ObjectId oid, Object obj)
		throws InvalidObjectIdException, InvalidValueException
	{
		StringBuffer sb = null;

		if (!oid.equals(ShutdownCommandFile.kOid))
			throw new InvalidObjectIdException();

		try
		{
			// A non-CommandFile value fails the cast and becomes InvalidValueException. A null obj
			// passes the cast but then throws NullPointerException at getPath, which is not
			// caught.
			CommandFile commandFile = (CommandFile) obj;

			// Fields are joined with commas and not escaped, so a comma inside the path cannot be
			// told apart from a field break.
			sb = new StringBuffer(commandFile.getPath() + kDelim);
			// A null event would throw NullPointerException here, outside the ClassCastException
			// handling.
			sb.append(commandFile.getEventToExecuteOn().toString() + kDelim);
			sb.append(commandFile.getInitialDelay() + kDelim);
			sb.append(commandFile.getPeriodicInterval());
		}
		catch (ClassCastException cce)
		{
			throw new InvalidValueException(cce);
		}

		return sb.toString();
	}
}
