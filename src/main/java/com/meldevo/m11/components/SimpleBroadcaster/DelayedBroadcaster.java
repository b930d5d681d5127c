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

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/** 
 * This class broadcasts message to recipients on an m11.
 *
 * A DelayedBroadcaster instance only exists as long as is necessary to
 * broadcast the message, and then terminates; a periodic broadcast
 * repeats until it is cancelled.
 *
 */
public class DelayedBroadcaster extends Thread
{

	private static final int kSecondsToMilliSecondsConversion = 1000;
	private static final int kMinimumAllowedInterval = 30 * kSecondsToMilliSecondsConversion;

	private static final String kComponentName = "DelayedBroadcaster" ;
	private static final String kFieldSeparator = " ";
	private static final String kAllRecipients = "ALL";
	private static final String kDomainRecipients = "DOMAIN";
	private static final String kSpecificRecipients = "SPECIFIC ";

	private String theApplicationName;
	private boolean theBroadcastIsEnabled = true;
	private BroadcastEvent theBroadcastEvent;
	private Event theEvent;
	private String theExecutable;
	private IDataSource theDataSource;
	private int theBroadcastType;
	private String theBroadcastAddress;
	private String theMessage;

	private boolean theTestFlag = false;
	private SetResult theSetResult;

	/** 
	 * This class broadcasts an event notification.
	 * @param theApplicationName: string name to disambiguate Applications in Broadcast messages
	 * @param theExecutable: command name of broadcaster
	 * @param theBroadcastEvent: TimeBased controlled broadcast of a triggering BroadcastEvent.
	 * @param theEvent: The actual triggered event.
	 * @param theDataSource: DataSource containing the broadcast addresses list
	 */
	public DelayedBroadcaster(String theApplicationName, String theExecutable,
	BroadcastEvent theBroadcastEvent, Event theEvent, IDataSource theDataSource)
	{
		this.theApplicationName = theApplicationName;
		this.theExecutable = theExecutable;
		this.theBroadcastEvent = theBroadcastEvent;
		this.theEvent = theEvent;
		this.theDataSource = theDataSource;
	}

	/** 
	 * This class broadcasts a test message.
	 * @param theApplicationName: string name to disambiguate Applications in Broadcast messages
	 * @param theExecutable: command name of broadcaster
	 * @param broadcastType: ALL SPECIFIC DOMAIN or BOTH.
	 * @param broadcastAddress: target for the SPECIFIC transmission
	 * @param message: message to be transmitted
	 * @param theSetResult: indicates whether broadcast was successful
	 */
	public DelayedBroadcaster(String theApplicationName, String theExecutable,
	int broadcastType, String broadcastAddress, String message, 
	SetResult theSetResult)
	{
		this.theApplicationName = theApplicationName;
		this.theExecutable = theExecutable;
		this.theBroadcastType = broadcastType;
		this.theBroadcastAddress = broadcastAddress;
		this.theMessage = message;
		theTestFlag = true;
		this.theSetResult = theSetResult;
	}

	/** 
	 * This method broadcasts a Event.
	 */
	public synchronized void run()
	{
		if (theTestFlag)
		{
			this.broadcast_test_message();
		}
		else
		{
			// The interval is in seconds; 45 gives 45000 ms, and 10 gives 10000 ms, which is then
			// raised to 30000 ms.
			int nextRetryPeriod = 
				this.theBroadcastEvent.getPeriodicInterval() 
												* kSecondsToMilliSecondsConversion;
			
			// A non-zero period is raised to the minimum allowed interval.
			if( 0 < nextRetryPeriod
			&&  kMinimumAllowedInterval > nextRetryPeriod)
			{
				nextRetryPeriod = kMinimumAllowedInterval;
			}

			boolean timeToRepeat = true;
			while(timeToRepeat)
			{
				timeToRepeat = false;
				this.broadcast_message();
				
				//--
				// A time period of zero bypasses sleep; message is sent once and only once.
				if( 0 < nextRetryPeriod)
				{
					try
					{
						// wait releases this object's lock, so cancelBroadcast can run while the
						// thread waits; its interrupt ends the wait early.
						wait(nextRetryPeriod);
					}
					catch (InterruptedException exception) {}

					// Read through the synchronized getter so a cancel made on another thread is
					// seen; an interrupt without a cancel still repeats.
					timeToRepeat = this.isBroadcastEnabled(); //--Set to false via cancelBroadcast method
				}
			}
		}
	}

	/** 
	 * This method cancels a pending broadcast.
	 * @param id: the broadcast trigger to be cancelled.
	 */
	public synchronized void cancelBroadcast(ObjectId id)
	{
		// A test broadcaster has no event, so calling this on one throws a NullPointerException.
		if (theEvent.getObjectId().equals(id))
		{
			theBroadcastIsEnabled = false;
			// Wakes the thread if it is waiting, so a cancelled periodic broadcast stops at once
			// rather than after its interval.
			this.interrupt();
		}
	}

	/** 
	 * This method gets the trigger id associated with the broadcaster
	 */
	public ObjectId getTriggerId()
	{
			// Only event broadcasters have a trigger; on a test broadcaster this throws a
			// NullPointerException.
			return theEvent.getObjectId();
	}

	/**
	 * Return the theBroadcastIsEnabled member, synchronized.
	 */
	private synchronized boolean isBroadcastEnabled()
	{
		return theBroadcastIsEnabled;
	}

	/**
	 * This method sends the broadcast message.
	 */
	private void broadcast_message()
	{
			IFormatter theFormatter = theEvent.getFormatter();
			try
			{
				String message = theFormatter.format(theEvent);

				// Broadcast types: 1 specific, 2 all, 3 both (all and specific), 4 domain
				int broadcastType = theBroadcastEvent.getBroadcastType();
				// Any type other than 1 to 4 matches no branch, and nothing is sent.
				if (2 == broadcastType
				||  3 == broadcastType)
				{
					this.send_broadcast_message(this.buildCommand(message, kAllRecipients));
				}
				if(4 == broadcastType)
				{
					this.send_broadcast_message(this.buildCommand(message, kDomainRecipients));
				}
				if (1 == broadcastType
				||  3 == broadcastType)
				{
					// Addresses are appended after the SPECIFIC marker, one argument each; the
					// message stays a single argument even if it contains spaces.
					Vector list = this.buildCommand(message, kSpecificRecipients.trim());
					Iterator collection = null;
					try
					{ 
						collection = (Iterator)theDataSource.get(BroadcastAddressList.kOid).getValue();
					}
					catch(Exception e) { ; /*Without an address list no specific broadcast is sent.*/}
					// An empty or missing address list sends nothing rather than a SPECIFIC
					// command with no recipients.
					if (null != collection &&
					collection.hasNext())
					{
						while(collection.hasNext())
						{
							String address = (String)collection.next();
							list.addElement(address);
						}
						this.send_broadcast_message(list);
					}
				}
			}
			catch (FormatterException exception)
			{
				//--Can't format a message - broadcast can't happen
				DEBUG.Log(kComponentName, "Format Exception for event: (event)",
					new ParameterDebugModel(theEvent));
			}
			catch (UnsupportedLocaleException exception1)
			{
				//--Can't format a message to the requested locale - broadcast can't happen
				DEBUG.Log(kComponentName, "Unsupported localed for event: (event)",
					new ParameterDebugModel(theEvent));
			}
	}

	/**
	 * This test method sends the broadcast message.
	 */
	private void broadcast_test_message()
	{
			boolean success = false;
			try
			{
				// Broadcast types: 1 specific, 2 all, 3 both (all and specific), 4 domain
				int broadcastType = theBroadcastType;
				if (2 == broadcastType
				||  3 == broadcastType)
				{
					// With type 3 a later SPECIFIC send overwrites this result, so the reported
					// success reflects the last send only.
					success =
						this.send_broadcast_message(this.buildCommand(theMessage, kAllRecipients));
				}
				if(4 == broadcastType)
				{
					success =
						this.send_broadcast_message(this.buildCommand(theMessage, kDomainRecipients));
				}
				if (1 == broadcastType
				||  3 == broadcastType)
				{
					Vector list = this.buildCommand(theMessage, kSpecificRecipients.trim());
					StringTokenizer collection = null;
					if (null != theBroadcastAddress)
					{
						// Addresses may be split by spaces, tabs, line breaks or commas; "a, b"
						// gives two addresses.
						collection = new StringTokenizer(theBroadcastAddress, " \t\n\r,");
					}
					if (null != collection &&
					collection.hasMoreTokens())
					{
						while(collection.hasMoreTokens())
						{
							String address = collection.nextToken();
							list.addElement(address);
						}
						success = this.send_broadcast_message(list);
					}
				}
			}
			catch (Exception exception)
			{
				// Any failure is reported as unsuccessful, but the code below sets the result
				// again from success, which stays false here.
				theSetResult.setSuccessful(false);
				M11Debug.log("Unable to send a test broadcast message");
			}
			if(success)
			{
				theSetResult.setSuccessful(true);
			}
			else
			{
				theSetResult.setSuccessful(false);
			}
	}

	/**
	 * This method issues a broadcast request to the operating system.
	 * @param command: the broadcast executable with all parameters.
	 */
	//--Returns true on success.
	private boolean send_broadcast_message(String command)
	{
		Vector arguments = null;
		if (null != command)
		{
			arguments = new Vector();
			// Splitting on whitespace breaks a message with spaces into several arguments, unlike
			// the Vector form built by buildCommand.
			StringTokenizer tokens = new StringTokenizer(command);
			while (tokens.hasMoreTokens())
			{
				arguments.addElement(tokens.nextToken());
			}
		}
		return this.send_broadcast_message(arguments);
	}

	/**
	 * Builds the broadcast executable with its message, application name
	 * and recipients, one element per argument.
	 */
	private Vector buildCommand(String message, String recipients)
	{
		Vector command = new Vector();
		// The executable string may hold a command with its own arguments; each
		// whitespace-separated part becomes one argument. A null executable becomes the word
		// "null".
		StringTokenizer executable = new StringTokenizer(String.valueOf(theExecutable));
		while (executable.hasMoreTokens())
		{
			command.addElement(executable.nextToken());
		}
		command.addElement(message);
		command.addElement(theApplicationName);
		command.addElement(recipients);
		return command;
	}

	/**
	 * This method issues a broadcast request to the operating system.
	 * @param command: the broadcast executable with all parameters.
	 */
	//--Returns true on success.
	private boolean send_broadcast_message(Vector command)
	{
		//Set success to true, and let errors set false.
		boolean successful = true;
		
		// A null command is counted as a success, since no error occurred.
		if (null != command)
		{
			StringBuffer text = new StringBuffer();
			for (int i = 0; i < command.size(); i++)
			{
				if (0 < i)
				{
					text.append(kFieldSeparator);
				}
				text.append(command.elementAt(i));
			}
			try
			{
				// Passing an array keeps each element a single argument, so a message with spaces
				// is not split again as a single command string would be.
				String[] cmdarray = new String[command.size()];
				command.copyInto(cmdarray);
				Runtime runtime = Runtime.getRuntime();
				DEBUG.Trace("$$$$$$$$$$$$$$ SimpleBroadcaster command");
				DEBUG.Trace(text.toString());
				DEBUG.Trace("$$$$$$$$$$$$$$$$$$$$$$$$$");
				// Success means only that the process started; its exit status and output are
				// never checked.
				runtime.exec(cmdarray);
			}
			catch (Exception exception)
			{
				successful = false;
				DEBUG.Log(kComponentName, "Could not launch broadcast executable: " +
									text.toString());
			}
		}
		return successful;
	}

}
