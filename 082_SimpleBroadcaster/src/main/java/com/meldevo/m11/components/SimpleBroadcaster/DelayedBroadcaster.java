/*
 * Launches an external broadcast program to deliver a message, either as an event repeated on a
 * timer or as a one-off test. The first constructor sets up event mode: run formats the event,
 * builds an argument list from the executable string, the text and the application name, appends a
 * recipient mode, executes it, then waits for the periodic interval and repeats until cancelled.
 * The second constructor sets up test mode, where run sends the given message once to the given
 * addresses and records success in the supplied result. Both modes share the argument-building
 * helpers and the exec call, and cancelBroadcast ends the event loop from another thread.
 */
package com.meldevo.m11.components.SimpleBroadcaster;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastAddressList;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class DelayedBroadcaster extends Thread {
	private static final int kSecondsToMilliSecondsConversion = 1000;
	/**
	 * Floor for a positive repeat interval, in milliseconds.
	 */
	private static final int kMinimumAllowedInterval = 30000;
	private static final String kComponentName = "DelayedBroadcaster";
	private static final String kFieldSeparator = " ";
	private static final String kAllRecipients = "ALL";
	private static final String kDomainRecipients = "DOMAIN";
	private static final String kSpecificRecipients = "SPECIFIC ";
	private String theApplicationName;
	/**
	 * Cleared by cancelBroadcast and read under the same monitor through isBroadcastEnabled, so
	 * the waiting thread sees the change.
	 */
	private boolean theBroadcastIsEnabled = true;
	private BroadcastEvent theBroadcastEvent;
	private Event theEvent;
	private String theExecutable;
	private IDataSource theDataSource;
	private int theBroadcastType;
	private String theBroadcastAddress;
	private String theMessage;
	/**
	 * Chooses which branch run takes; only the second constructor sets it.
	 */
	private boolean theTestFlag = false;
	private SetResult theSetResult;
	/**
	 * Creates a broadcaster that sends the formatted event, repeating it at the
	 * event's periodic interval.
	 */
	public DelayedBroadcaster(String anApplicationName,
							  String anExecutable,
							  BroadcastEvent aBroadcastEvent,
							  Event anEvent,
							  IDataSource aDataSource) {
		// String.valueOf turns a null name into the text "null", so the argument list always gets
		// an entry here.
		theApplicationName = String.valueOf(anApplicationName);
		theExecutable = anExecutable;
		theBroadcastEvent = aBroadcastEvent;
		theEvent = anEvent;
		theDataSource = aDataSource;
	}
	
	/**
	 * Creates a broadcaster that sends a single test message and reports the
	 * outcome in the given result.
	 */
	public DelayedBroadcaster(String anApplicationName,
			  				  String anExecutable,
			  				  int aBroadcastType,
			  				  String aBroadcastAddress,
			  				  String aMessage,
							  SetResult aSetResult) {
	theApplicationName = String.valueOf(anApplicationName);
	theExecutable = anExecutable;
	theBroadcastType = aBroadcastType;
	theBroadcastAddress = aBroadcastAddress;
	theMessage = aMessage;
	theTestFlag = true;
	theSetResult = aSetResult;
	}	

	public synchronized void run() {
		if (!theTestFlag) {
			// The event's interval is in seconds. For example, 10 becomes 10000 ms, which is below
			// the floor and is raised to 30000. Zero or a negative value skips the floor, so the
			// message is sent once and the loop ends.
			int interval = theBroadcastEvent.getPeriodicInterval() * kSecondsToMilliSecondsConversion;
			if (interval > 0 &&
					interval < kMinimumAllowedInterval) {
				interval = kMinimumAllowedInterval;
			}
			boolean is_broadcast = true;
			while(is_broadcast) {
				// The flag is cleared first, so a non-repeating event runs the loop body exactly
				// once.
				is_broadcast = false;
				broadcast_message(); 
				if (interval > 0) {
					try {
						// wait releases this monitor, which is what lets the synchronized
						// cancelBroadcast run during the pause. An interrupt ends the pause early
						// and is swallowed here.
						this.wait(interval);
					} catch (InterruptedException ie) {
					}
					// Re-checked only after a pause, so a cancel that arrives while a message is
					// being sent takes effect before the next send.
					is_broadcast = isBroadcastEnabled();
				}
			}
		}else {
			broadcast_test_message();
		}
		
	}



	/**
	 * Cancels any further broadcasts of the event with the given id.
	 */
	public synchronized void cancelBroadcast(ObjectId anObjectId) {
		// Only acts when the id matches this broadcaster's event, so the caller can offer the id
		// to several broadcasters.
		if (theEvent.getObjectId().equals(anObjectId)) {
			theBroadcastIsEnabled = false;
			// Wakes the thread from its wait so it exits at once instead of sleeping out the
			// interval.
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
		IFormatter theFormatter = theEvent.getFormatter();
		List command;
		try {
			command = executable_arguments();
			// The formatted text is added as one element, and exec passes each element as a
			// separate argument, so spaces inside the message do not split it.
			command.add(String.valueOf(theFormatter.format(theEvent)));
			command.add(theApplicationName);

			// addressing types: 1 = specific users, 2 = all users, 3 = both, 4 = domain
			int broadcast_addressing_type = theBroadcastEvent.getBroadcastType();
			if (2 == broadcast_addressing_type ||
				3 == broadcast_addressing_type) {
				// with_argument copies the list, so the shared base command is never changed. Type
				// 3 therefore produces two separate launches, one ALL and one SPECIFIC.
				send_broadcast_message(with_argument(command, kAllRecipients));
			}
			if (4 == broadcast_addressing_type) {
				send_broadcast_message(with_argument(command, kDomainRecipients));				
			}
			if (1 == broadcast_addressing_type ||
				3 == broadcast_addressing_type) {
				List specific_broadcast_command = with_argument(command, kSpecificRecipients.trim());
				Iterator theAddresses = null;
				try	{
					// The address source is read fresh on every repeat. A failed lookup leaves the
					// iterator null, which skips the specific send.
					theAddresses = (Iterator) 
						theDataSource.get(BroadcastAddressList.kOid).getValue();
				}
				catch (Exception e){
					//do not care about exception 
				}
				// With no addresses, the specific command is not launched at all.
				if (null != theAddresses &&
					theAddresses.hasNext()) {
					while(theAddresses.hasNext()) {
						String theAddress = (String)theAddresses.next();
						specific_broadcast_command.add(String.valueOf(theAddress));
					}
					send_broadcast_message(specific_broadcast_command);
				}

			}
		} catch (FormatterException fe) {
			DEBUG.Log(kComponentName, "Format Exception for event: (event)",
				new ParameterDebugModel(theEvent));
		} catch (UnsupportedLocaleException le) {
			DEBUG.Log(kComponentName, "Unsupported localed for event: (event)",
				new ParameterDebugModel(theEvent));
		}
	}
	
		private void broadcast_test_message() {
			// Stays false when nothing is launched, for example type 1 with an empty or null
			// address string, so the result then reports failure.
			boolean isSuggessfulExecute = false; 
			try{
				List command = executable_arguments();
				command.add(String.valueOf(theMessage));
				command.add(theApplicationName);

				int broadcast_addressing_type = theBroadcastType;
				if (2 == broadcast_addressing_type ||
						3 == broadcast_addressing_type) {
					// For type 3, the result reflects the specific send when any addresses are
					// present. Otherwise it reflects the ALL send.
					isSuggessfulExecute = send_broadcast_message(with_argument(command, kAllRecipients));
					}
					if (4 == broadcast_addressing_type) {
						isSuggessfulExecute = send_broadcast_message(with_argument(command, kDomainRecipients));				
						}
					if (1 == broadcast_addressing_type ||
							3 == broadcast_addressing_type) {
						
					List specific_broadcast_command = with_argument(command, kSpecificRecipients.trim());
					Iterator theAddresses = null;
					StringTokenizer theAddressParser = null;
					if (null != theBroadcastAddress) {
					// Addresses may be separated by spaces, tabs, newlines or commas. For example,
					// "a, b" yields "a" and "b".
					theAddressParser = new StringTokenizer(theBroadcastAddress, " \t\n\r,");
					}
					if (null != theAddressParser &&
							theAddressParser.hasMoreTokens()) {
						while(theAddressParser.hasMoreTokens()) {
							String theAddress = theAddressParser.nextToken();
							specific_broadcast_command.add(theAddress);
						}
						isSuggessfulExecute = send_broadcast_message(specific_broadcast_command);
					}
		
					}
			}catch (Exception e){
				// The flag is still false here, so the final check below also records failure.
				theSetResult.setSuccessful(false);
				M11Debug.log("Unable to send a test broadcast message");
			}
			if(isSuggessfulExecute){
				theSetResult.setSuccessful(true);
			}else{
				theSetResult.setSuccessful(false);
			}		
		}		
	private boolean send_broadcast_message(String aCommand) {
		if (null == aCommand) {
			return true;
		}
		// Splits the string on whitespace, so an argument that contains spaces cannot be kept as
		// one argument here.
		List theArguments = new ArrayList();
		StringTokenizer theTokens = new StringTokenizer(aCommand);
		while (theTokens.hasMoreTokens()) {
			theArguments.add(theTokens.nextToken());
		}
		return send_broadcast_message(theArguments);
	}

	private boolean send_broadcast_message(List aCommand) {
		// A null list counts as success because nothing was attempted.
		boolean is_suggessfulExecute = true; 
		if (null != aCommand) {
			// The joined line is used only for the trace and the error log. exec receives the list
			// elements unchanged.
			StringBuffer theCommandLine = new StringBuffer();
			for (Iterator it = aCommand.iterator(); it.hasNext();) {
				theCommandLine.append(it.next());
				if (it.hasNext()) {
					theCommandLine.append(kFieldSeparator);
				}
			}
			try {
				Runtime theRuntime = Runtime.getRuntime();
				DEBUG.Trace("$$$$$$$$$$$$$$ SimpleBroadcaster command");
				DEBUG.Trace(theCommandLine.toString());
				DEBUG.Trace("$$$$$$$$$$$$$$$$$$$$$$$$$");
				// The process is started without waiting for it, so success means only that the
				// launch did not throw.
				theRuntime.exec((String[]) aCommand.toArray(new String[aCommand.size()]));
			} catch (Exception e) {
				is_suggessfulExecute = false;
				DEBUG.Log(kComponentName, 
						  new StringBuffer().append("Could not launch broadcast executable: ").append(theCommandLine.toString()).toString());
			}
		}
		return is_suggessfulExecute;
	}

	private List executable_arguments() {
		List theArguments = new ArrayList();
		// For example, "bcast -q" becomes [bcast, -q]. A null executable becomes the single token
		// "null".
		StringTokenizer theTokens = new StringTokenizer(String.valueOf(theExecutable));
		while (theTokens.hasMoreTokens()) {
			theArguments.add(theTokens.nextToken());
		}
		return theArguments;
	}

	private List with_argument(List aCommand, String anArgument) {
		List theArguments = new ArrayList(aCommand);
		theArguments.add(anArgument);
		return theArguments;
	}
	

}
