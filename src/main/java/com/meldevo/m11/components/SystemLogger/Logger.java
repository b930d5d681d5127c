package com.meldevo.m11.components.SystemLogger;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.debug.DEBUG;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class logs the specified events to the exe.
 */
public class  Logger implements ITriggerConsumer 
{  

	//**************************
	// private variables
	//**************************

	/**
	 * Executable name.
	 */
	private String theExecutable;

	/**
	 * List of the events to map for logging.
	 */
	private Hashtable theEventMappingTable;

	/**
	 * Constructor for the Logger class.
	 * @param anExecutable is the executable name.
	 * @param aListMapOfEvents is the list of events to map for logging.
	 */
	public Logger(String anExecutable,Hashtable aListMapOfEvents) 
	{
		theExecutable =  anExecutable;
		theEventMappingTable = aListMapOfEvents;
	}
	
	/**
	 * Performs a log 
	 * @param anObjectId is the object id.
	 */
	private void LogNow(ObjectId anObjectId)
	{
		try {
			// A missing mapping makes map null, so the dereference below throws and the outer
			// catch drops the event without logging anything.
			MappingTable map = (MappingTable)theEventMappingTable.get(anObjectId.toString());
			 // Runs exe with the event and the description, each as a single argument; for exe
			 // "log.sh", event "E1" and description "Disk full" the trace reads: log.sh E1 "Disk full".
			 String exeString = new StringBuffer(String.valueOf(theExecutable)).append(" ").append(map.getEvent()).append(" \"").append(map.getDescription()).append("\"").toString();
			 StringTokenizer exeTokens = new StringTokenizer(String.valueOf(theExecutable));
			 String[] exeArgs = new String[exeTokens.countTokens() + 2];
			 int argIndex = 0;
			 while (exeTokens.hasMoreTokens())
			 	exeArgs[argIndex++] = exeTokens.nextToken();
			 exeArgs[argIndex++] = String.valueOf(map.getEvent());
			 exeArgs[argIndex] = String.valueOf(map.getDescription());
			 Runtime r = Runtime.getRuntime();
			 DEBUG.Trace(exeString);

			 // Failure to launch the process is ignored, so a missing executable never reaches the
			 // caller.
			 try{r.exec(exeArgs);}
			 catch (Exception e){};
		}
		catch (Exception e)
		{
			return;	// don't log
		}
		return;
	}
	
	//***************************
	// ITriggerConsumer
	//****************************
	
	/** 
	 * Method to process the Event determined to be cancelled 
	 * in the IEventConsumer Class.
	 * @param anEvent is the event which is going to be cancelled.
	 */
	public synchronized void triggerCanceled(Event anEvent){}

	/**
	 * Method to process the Event determined to be triggered 
	 * in the IEveneConsumer Class.
	 * @param anEvent is the Event which is going to be triggered.
	 * @param aCounterValue is the counter value.
	 */
	public void triggerOccurred(Event anEvent, int aCounterValue)
	{
		// The counter value is not used; only the object id picks the mapping.
		ObjectId id = anEvent.getObjectId();
		LogNow(id);
	}
   
}
