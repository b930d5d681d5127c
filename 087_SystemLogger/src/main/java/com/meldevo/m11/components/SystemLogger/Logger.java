/*
 * Runs an external command for each trigger event: the event's object id, as a string, keys the
 * shared table, whose entry supplies an event value and a description that follow the executable's
 * whitespace-split tokens as two final arguments. Cancellations are ignored, and any failure,
 * including a missing entry, is swallowed.
 */
package com.meldevo.m11.components.SystemLogger;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.debug.M11Debug;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class Logger implements ITriggerConsumer
{
	private String 	theExecutable;
	private Hashtable theEventMappingTable;

	public Logger(String anExecutable, Hashtable anEventMappingTable)
	{
		this.theExecutable = anExecutable;
		this.theEventMappingTable = anEventMappingTable;
	}

	public void triggerOccurred(Event anEvent, int aDelayTime)
	{
			// The delay time is not used, so the command runs at once.
			LogNow(anEvent.getObjectId());
	}

	public synchronized void triggerCanceled(Event anEvent)
	{
		// ignore
	}

	// runs the executable with the mapped event and its description, each as a single argument
	private void LogNow(ObjectId anEventOID)
	{
		try
		{
			MappingTable thisMapping = (MappingTable)theEventMappingTable.get(anEventOID.toString());

			// Used only for the debug log; the actual arguments are built separately below.
			String stringToExec = theExecutable + " " + thisMapping.getEvent() + " " + "\"" + thisMapping.getDescription() + "\"";

			StringTokenizer execTokens = new StringTokenizer(theExecutable);
			// Two extra slots hold the event and description, so "logger -v" gives an array of
			// four.
			String[] execArgs = new String[execTokens.countTokens() + 2];
			int argIndex = 0;
			while (execTokens.hasMoreTokens())
			{
				execArgs[argIndex++] = execTokens.nextToken();
			}
			execArgs[argIndex++] = String.valueOf(thisMapping.getEvent());
			execArgs[argIndex] = String.valueOf(thisMapping.getDescription());

			Runtime localRunTime;
			localRunTime = Runtime.getRuntime();

			if (M11Debug.Development)
			{
				M11Debug.log(M11Debug.kSeverityDevelopment, stringToExec);
			}

			try
			{
				localRunTime.exec(execArgs);
			}
			catch(Exception e)
			{
				// just ignore it...
			}
		}
		catch(Exception e)
		{
			// we won't do anything
		}
	}
}
