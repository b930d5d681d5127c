/*
 * Runs the configured broadcast executable for one event on its own thread, either once or
 * repeatedly. run sends once and, when the event has a positive periodic interval, waits and sends
 * again until cancelBroadcast clears the enabled flag. run, cancelBroadcast and isBroadcastEnabled
 * share this object's monitor. Because wait releases that monitor, a cancel waits for any send in
 * progress to finish and then wakes the waiting thread through interrupt. broadcast_message builds
 * an argument array from the executable, the formatted event, the application name and a recipient
 * marker, and launches one process for each recipient group.
 */
package com.meldevo.m11.components.SimpleBroadcaster;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastAddressList;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 *  This thread launches the broadcast executable for an event, once or
 *  periodically until cancelled.
 */
public class DelayedBroadcaster extends Thread {

	private static final int kSecondsToMilliSecondsConversion = 1000;	
	/**
	 * Lowest repeat period in milliseconds; shorter positive intervals are raised to it.
	 */
	private static final int kMinimumAllowedInterval = 30000;	
	private static final String kComponentName = "DelayedBroadcaster";
	
	private static final String kFieldSeparator = " ";
	private static final String kAllRecipients = "ALL";
	private static final String kDomainRecipients = "DOMAIN";
	/**
	 * The trailing space is removed with trim before this value is used as an argument.
	 */
	private static final String kSpecificRecipients = "SPECIFIC ";

	private String theApplicationName;
	/**
	 * Cleared only by cancelBroadcast and read through isBroadcastEnabled, both under this
	 * object's lock.
	 */
	private boolean theBroadcastIsEnabled = true;
	private BroadcastEvent theBroadcastEvent;
	private Event theEvent;
	private String theExecutable;
	private IDataSource theDataSource;
	
	public DelayedBroadcaster(String applicationName, String executable, BroadcastEvent broadcastEvent, Event theEvent, IDataSource aDataSource) {
		// A null name becomes the text "null" here.
		theApplicationName = String.valueOf(applicationName);
		theExecutable = executable;
		theBroadcastEvent = broadcastEvent;
		this.theEvent = theEvent;
		theDataSource = aDataSource;
	}

	public synchronized void run() {
		// For example, 10 seconds gives 10000 ms, which is raised to 30000. Zero or a negative
		// interval means a single send.
		int anInterval = theBroadcastEvent.getPeriodicInterval() * kSecondsToMilliSecondsConversion;
		
		if ((anInterval > 0) && (anInterval < kMinimumAllowedInterval)) {
			anInterval = kMinimumAllowedInterval;
		}
		
		boolean contiuneToSend = true;	
		// The message is sent before the first check, so a broadcast goes out at least once. The
		// flag is re-read only after a wait.
		while(contiuneToSend) {
			contiuneToSend = false;
			broadcast_message();
			if (anInterval > 0) {
				try {
					// The wait ends at the timeout, or early when cancelBroadcast interrupts the
					// thread. Either way the flag decides whether to send again.
					wait(anInterval);
				} catch (InterruptedException theInterruptException) {}
				contiuneToSend = isBroadcastEnabled();
			}
		}
	}

	public synchronized void cancelBroadcast(ObjectId eventBeingCancelTriggerId) {
		// A cancel for any other event id is ignored.
		if (theEvent.getObjectId().equals(eventBeingCancelTriggerId)) {
			theBroadcastIsEnabled = false;
			interrupt();
		}
	}
	
	public ObjectId getTriggerId() {
		return theEvent.getObjectId();	
	}
	
	private synchronized boolean isBroadcastEnabled() {
		return theBroadcastIsEnabled;
	}

	private void broadcast_message() {
		
		IFormatter aFormatter = theEvent.getFormatter();
		try {
			List aBaseBroadcastCommand = new ArrayList();
			// The executable string is split on whitespace, so it can include its own arguments.
			StringTokenizer anExecutableTokenizer = new StringTokenizer(String.valueOf(theExecutable));
			while (anExecutableTokenizer.hasMoreTokens()) {
				aBaseBroadcastCommand.add(anExecutableTokenizer.nextToken());
			}
			// The formatted event text becomes a single argument even if it contains spaces,
			// because the command is passed to exec as an array.
			aBaseBroadcastCommand.add(aFormatter.format(theEvent));
			aBaseBroadcastCommand.add(theApplicationName);
			int aBroadcastType = theBroadcastEvent.getBroadcastType();
			// Type 3 leads to two launches, one for ALL and one for SPECIFIC. Types other than 1
			// through 4 send nothing.
			if (2 == aBroadcastType || 3 == aBroadcastType) {
				List aBroadcastCommand = new ArrayList(aBaseBroadcastCommand);
				aBroadcastCommand.add(kAllRecipients);
				send_broadcast_message((String[])aBroadcastCommand.toArray(new String[aBroadcastCommand.size()]));
			}
			if (4 == aBroadcastType) {
				List aBroadcastCommand = new ArrayList(aBaseBroadcastCommand);
				aBroadcastCommand.add(kDomainRecipients);
				send_broadcast_message((String[])aBroadcastCommand.toArray(new String[aBroadcastCommand.size()]));
			}
			if ((1 == aBroadcastType) || (3 == aBroadcastType)) {		
				List aSpecificRecipients = new ArrayList(aBaseBroadcastCommand);
				aSpecificRecipients.add(kSpecificRecipients.trim());
				Iterator theSpecificAddressIterator = null;
				try
				{
					// Any failure while reading the address list leaves the iterator null, and the
					// SPECIFIC send is then skipped.
					theSpecificAddressIterator = (Iterator)theDataSource.get(BroadcastAddressList.kOid).getValue();
				}catch (Exception theException)
				{
					// intentionally empty
				}
				// An empty address list also means no launch.
				if (null != theSpecificAddressIterator && theSpecificAddressIterator.hasNext()) {
					while(theSpecificAddressIterator.hasNext()) {
						String aSpecifiedAddress = (String)theSpecificAddressIterator.next();
						aSpecificRecipients.add(String.valueOf(aSpecifiedAddress));
					}		
					send_broadcast_message((String[])aSpecificRecipients.toArray(new String[aSpecificRecipients.size()]));
				}
			}
		} catch (FormatterException aFormatException) {
			DEBUG.Log(kComponentName,"Format Exception for event: (event)",new ParameterDebugModel(theEvent));
		} catch (UnsupportedLocaleException anUnsupportedLocaleException) {
			DEBUG.Log(kComponentName,"Unsupported localed for event: (event)",new ParameterDebugModel(theEvent));
		}
	}


	private void send_broadcast_message(String theCommandString) {
		
		if (null != theCommandString) {
			StringTokenizer aTokenizer = new StringTokenizer(theCommandString);
			String[] aCommand = new String[aTokenizer.countTokens()];
			for (int i = 0; aTokenizer.hasMoreTokens(); i++) {
				aCommand[i] = aTokenizer.nextToken();
			}
			send_broadcast_message(aCommand);
		}
	}

	private void send_broadcast_message(String[] theCommand) {
		
		if (null != theCommand) {
			// The quoted text is built only for tracing and logging; exec receives the unquoted
			// array.
			StringBuffer aCommandText = new StringBuffer();
			for (int i = 0; i < theCommand.length; i++) {
				if (i > 0) {
					aCommandText.append(kFieldSeparator);
				}
				aCommandText.append("\"").append(theCommand[i]).append("\"");
			}
			String theCommandString = aCommandText.toString();
			try {
				Runtime aRuntime = Runtime.getRuntime();
				DEBUG.Trace("$$$$$$$$$$$$$$ SimpleBroadcaster command");
				DEBUG.Trace(theCommandString);
				DEBUG.Trace("$$$$$$$$$$$$$$$$$$$$$$$$$");
				// The returned Process is not kept, so the broadcast thread does not wait for the
				// executable to finish.
				aRuntime.exec(theCommand);
			} catch (Exception theException) {
				DEBUG.Log(kComponentName,
						new StringBuffer().append("Could not launch broadcast executable: ")
						.append(theCommandString)
						.toString());
			}
		}
	}
	
}
