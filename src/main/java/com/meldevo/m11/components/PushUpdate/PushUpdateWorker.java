/*
 * Keeps remote agents and attached consoles up to date by queueing update work and carrying it out
 * on a single consumer loop. A network status event queues an immediate agent check and registers
 * the address with an inner adapter, which re-queues it once a week. A console-attach event queues
 * an update notice for a console whose tagged version is older, and a set on the
 * retrieve-GUI-update id queues a push of the console update file. The loop in run takes entries
 * from a shared queue guarded by that queue's own monitor. For an agent it reads the agent's
 * version, posts a description to the update server, downloads the returned file and sends it to
 * the agent in 64 KiB packets. Every version comparison uses the server version parsed when the
 * all-components-started event arrives; until then no remote counts as older, so nothing is sent
 * or announced.
 */
package com.meldevo.m11.components.PushUpdate;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.CommunicateToConsole;
import com.meldevo.m11.ds.Consolidator.DevBuild;
import com.meldevo.m11.ds.Consolidator.GUID;
import com.meldevo.m11.ds.Consolidator.ProductVersion;
import com.meldevo.m11.ds.Consolidator.Servers.CommunicateToAgent;
import com.meldevo.m11.ds.Consolidator.Servers.NodeLimit;
import com.meldevo.m11.ds.Consolidator.Servers.ServerAddress;
import com.meldevo.m11.ds.events.consolidatorEvents.AutoUpdate.GUIUpdateAvailable;
import com.meldevo.m11.ds.events.consolidatorEvents.Communications.ConsoleAttached;
import com.meldevo.m11.ds.events.consolidatorEvents.Communications.ConsoleVersion;
import com.meldevo.m11.ds.events.consolidatorEvents.Communications.NetworkCommStatusChanged;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.services.AutoUpdate.AutoUpdateEnabled;
import com.meldevo.m11.ds.services.AutoUpdate.PushGUIUpdate;
import com.meldevo.m11.ds.services.AutoUpdate.PushUPSManagerUpdate;
import com.meldevo.m11.ds.services.AutoUpdate.RetrieveGUIUpdate;
import com.meldevo.m11.ds.services.AutoUpdate.UpdatePacket;
import com.meldevo.m11.ds.services.picard.DisplayLanguage;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import com.meldevo.m11.ds.services.protocol.ConsoleRequest;
import com.meldevo.m11.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This component takes care of pushing update packets to remote agents, and notifying the GUI that an update is available.
 */
public class PushUpdateWorker implements IDataConsumer, IEventConsumer, Runnable, IDataSource
{
	/**
	 * Key under which the update check URL is read from permanent storage in the constructor.
	 */
	private ComponentID theComponentID;
	private IPermanentStorage thePermanentStorage;
	/**
	 * Set by registerEventProducer; unRegisterEventProducer detaches this stored producer, not the
	 * one passed to it.
	 */
	private IEventProducer theEventProducer;
	/**
	 * Every read and write of server values, agent requests and console requests goes through this
	 * source. A call made before setDataSource has run fails, and the catch block around it logs
	 * or swallows the failure.
	 */
	private IDataSource theDataSource;
	/**
	 * Owns the weekly re-check list and runs on theCheckThread, which the constructor starts.
	 */
	private ThreadAdapter theThreadAdapter;
	private Thread theCheckThread;
	/**
	 * Queue of CheckListEntry objects. Every access synchronizes on this vector. Producers append
	 * and call notify, and run removes entries from index 0, so work is done in arrival order.
	 * This is a different list from the address list inside ThreadAdapter, which has the same
	 * name.
	 */
	private Vector theCheckList = new Vector();
	/**
	 * Set only by stop. Both the weekly loop and the work loop test it before each pass.
	 */
	private boolean theQuitFlag = false;
	/**
	 * 65536 bytes, or 64 KiB. It is the packet size for pushes and the buffer size for downloads.
	 */
	private final static int kBlockSize = 65536;
	private final static String kAgentProductName = "PBE Agent";
	private final static String kAgentComponent = "Agent";
	/**
	 * Relative directory, so it resolves against the process working directory. download cannot
	 * create a file here unless the directory already exists.
	 */
	private final static String kLocalUpdateDir = "ProductUpdates";
	/**
	 * Check URL used when reading the configured entry from storage throws.
	 */
	private final static String kAgentAutoUpdateCheckPath = "https://updates.example/autoupdate.cfm";
	private final static String kAgentCheckPathConfigEntry = "AgentUpdateCheckPath";
	/**
	 * Holds whatever readData returned, which may be the stored path or something else. It falls
	 * back to the default only when the read throws.
	 */
	private String theAgentAutoUpdateCheckPath;
	/**
	 * Exact reply line, compared ignoring case, with which the update server says there is nothing
	 * newer for the described agent.
	 */
	private String kNoUpdateAvailable = "No Update Available";
	private final static String kConsoleTag = "c";//suffix expected on console version strings that may be notified
	private final static String kVersionDelimiter = ".";
	/**
	 * The four numeric parts of the server's own product version. Each stays null until
	 * parseServerVersion fills it, and a null server part makes remoteIsOlderThanCurrent answer
	 * false at that level.
	 */
	private Integer theServerMajorVersion;
	private Integer theServerMinorVersion;
	private Integer theServerPatchVersion;
	private Integer theServerBuildVersion;
	/**
	 * Fixed relative path of the console update file that consolePush reads.
	 */
	private final static String kConsoleUpdateFile = kLocalUpdateDir + File.separatorChar + "consoleupdate.exe";
	private final static String kEntryCachedUpdateTable = "CachedUpdates";
	/**
	 * Field names in the form body that requestAgentUpdatePath posts, in the same order as it
	 * writes them.
	 */
	private final static String kProductNameField = "ProductName";
	private final static String kProductVersionField = "ProductVersion";
	private final static String kDevBuildField = "DevBuild";
	private final static String kOSNameField = "OSName";
	private final static String kOSVersionField = "OSVersion";
	private final static String kJVMVersionField = "JVMVersion";
	private final static String kLanguageField = "Language";
	private final static String kCountryField = "Country";
	private final static String kComponentField = "Component";
	private final static String kProductLevel = "ProductLevel";
	private final static String kServerUID = "ServerID";
	/**
	 * Agent versions that report the OS as one description string. check splits that string into a
	 * name and a version.
	 */
	private final static String k60Agent = "6.0";
	private final static String k601Agent = "6.0.1";
	private final static String k602Agent = "6.0.2";
	/**
	 * Substituted for the product name, OS name, OS version or server id when no value can be
	 * read.
	 */
	private final static String kUnknown = "Unknown";
	private final static String kDefaultLanguage = "English";
	private final static String kDefaultDevBuild = "0";
	private final static Integer k5NodeLimit = new Integer(5);
	/**
	 * Charset given to URLEncoder for every posted field value.
	 */
	private final static String kEncodingParam = "UTF-8";
	
	/**
	 * One unit of queued work. theRemote is the agent address or console id, and theType selects
	 * the handler that run calls.
	 */
	class CheckListEntry
	{
		public String theRemote;
		public int theType;
		/**
		 * Used only for kConsolePush. set returns this same object before the push happens, and
		 * run marks it successful once consolePush returns.
		 */
		public SetResult theSetResult;
		public final static int kAgentCheckAndPush = 1;
		public final static int kConsoleNotify = 2;
		public final static int kConsolePush = 3;
	}
	
	/**
	 * Re-queues an agent check for every registered address after each one-week wait. It wakes
	 * when the wait times out or when stop interrupts the thread. The interrupt is swallowed, so
	 * one last round of checks is queued before the quit flag is tested again.
	 */
	private class ThreadAdapter implements Runnable
	{
		/**
		 * 7 days × 24 h × 60 min × 60 s × 1000 ms = 604800000.
		 */
		private final static long kOneWeekInMilliseconds = 604800000;
		private final static long kDefaultStandardUpdateInterval = kOneWeekInMilliseconds;
		/**
		 * Host-address strings of agents that currently have network communication, kept apart
		 * from the outer work queue.
		 */
		Vector theCheckList = new Vector();
		/**
		 * Used only to call queueCheckAndPush, which puts the entries on the outer queue that run
		 * consumes.
		 */
		PushUpdateWorker theParent;
		
		public ThreadAdapter(PushUpdateWorker theParent)
		{
			this.theParent = theParent;
		}
		
		public void run()
		{
			if ( M11Debug.Invocations ) M11Debug.enter(this);
			if ( M11Debug.IO ) M11Debug.logThreadStart(this, "PushUpdate Check Thread");
			
			while( !theQuitFlag )
			{
				synchronized ( this )
				{
					try
					{
						// wait must be called while holding this object's monitor, so it sits
						// inside synchronized(this). It returns after one week or when the thread
						// is interrupted.
						wait(kDefaultStandardUpdateInterval);
					}
					catch(Exception e){ }
				}
				
				// Queues one check per stored address on each pass. With two connected agents, two
				// entries go onto the work queue each week.
				if ( theCheckList.size() > 0 )
				{
					Iterator iter = theCheckList.iterator();
					while ( iter != null && iter.hasNext() )
					{
						String remoteAddress = (String)iter.next();
						theParent.queueCheckAndPush(remoteAddress);
					}
				}
			}
			
			if ( M11Debug.Invocations ) M11Debug.exit(this);
		}
		
		/**
		 * No duplicate check is made, so each repeated connect event for the same address adds
		 * another copy, and that address is then queued once per copy each week.
		 */
		public void add(String theAddress)
		{
			if ( theAddress != null )
			{
				theCheckList.add(theAddress);
			}
		}
		
		/**
		 * Vector.remove(Object) removes only the first matching copy, so one disconnect cancels
		 * one prior add.
		 */
		public void remove(String theAddress)
		{
			if ( theAddress != null )
			{
				theCheckList.remove(theAddress);
			}
		}
		
	}
	
	/**
	 * Starts the weekly thread before the check path is read. That order is harmless because the
	 * thread's first action comes only after a week's wait.
	 */
	public PushUpdateWorker(IPermanentStorage thePermanentStorage, ComponentID theComponentID)
	{
		this.thePermanentStorage = thePermanentStorage;
		this.theComponentID = theComponentID;
		theThreadAdapter = new ThreadAdapter(this);
		theCheckThread = new Thread(theThreadAdapter);
		theCheckThread.start();
		try
		{
			// The value stored under the configured key, cast to String. If the read throws, the
			// catch below installs the default URL.
			theAgentAutoUpdateCheckPath = (String)thePermanentStorage.readData(theComponentID,kAgentCheckPathConfigEntry);
		}
		catch (Exception e)
		{
			theAgentAutoUpdateCheckPath = kAgentAutoUpdateCheckPath;
		}
	}
	
	/**
	 * Stops both loops through theQuitFlag. The interrupt cuts short the weekly wait, and run sees
	 * the flag the next time it tests it.
	 */
	public void stop()
	{
		theQuitFlag = true;
		if (theCheckThread != null) theCheckThread.interrupt();
		// Clearing the reference makes a second stop call skip the interrupt.
		theCheckThread = null;
	}
	
	public void setDataSource(IDataSource theDataSource)
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		this.theDataSource = theDataSource;
		if ( M11Debug.Invocations ) M11Debug.exit(this);
	}
	
	/**
	 * The producer is stored before registration, so the field stays set even if
	 * registerEventConsumer throws.
	 */
	public void registerEventProducer(IEventProducer theEventProducer) throws RegistrationException
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		this.theEventProducer = theEventProducer;
		this.theEventProducer.registerEventConsumer(this);
		if ( M11Debug.Invocations ) M11Debug.exit(this);
	}
	
	/**
	 * Detaches from the producer stored at registration and then forgets it. The argument is not
	 * used.
	 */
	public void unRegisterEventProducer(IEventProducer theEventProducer) throws RegistrationException
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		this.theEventProducer.unRegisterEventConsumer(this);
		this.theEventProducer = null;
		if ( M11Debug.Invocations ) M11Debug.exit(this);
	}
	
	/**
	 * The three event ids that update acts on. A new vector is built on every call.
	 */
	public Enumeration getConsumedEvents()
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		Vector theEvents = new Vector();
		theEvents.add(NetworkCommStatusChanged.kOid);
		theEvents.add(ConsoleAttached.kOid);
		theEvents.add(AllComponentsStarted.kOid);
		if ( M11Debug.Invocations ) M11Debug.exit(this);
		return theEvents.elements();
	}
	
	/**
	 * Dispatches on the event's ObjectId, compared as strings against the three consumed ids.
	 * Inactive events and other ids are ignored.
	 */
	public void update(Event event)
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		
		if ( event.isActive() )
		{
			if ( event.getObjectId().toString().equals(AllComponentsStarted.kOid.toString()) )
			{
				try
				{
					// Reads the server's own product version and splits it into the four version
					// fields that every later comparison needs.
					GetResult getResult = theDataSource.get(ProductVersion.kOid);
					String serverVersion = (String)getResult.getValue();
					parseServerVersion(serverVersion);
				}
				catch(Exception e) 
				{
					// If this fails, the version fields stay as they were, which is null if no
					// earlier parse succeeded, and no remote is then judged older.
					if(M11Debug.Development)M11Debug.log("error getting server version: " + e.getMessage());
				}
			}
			else if ( event.getObjectId().toString().equals(NetworkCommStatusChanged.kOid.toString()) )
			{
				// The status sits in the binding that carries the event's own id, and the agent
				// address sits in the ServerAddress binding. A later binding of the same id
				// overwrites an earlier one.
				Enumeration e = event.getVariableBindings();
				
				int status = 0; //only 1 means communication established
				InetAddress destinationAddress = null;
				while ( e.hasMoreElements() )
				{
					VariableBinding varbind = (VariableBinding)e.nextElement();
					if ( varbind.getObjectId().toString().equals(NetworkCommStatusChanged.kOid.toString()) )
					{
						status = ((Integer)( varbind.getValue() )).intValue();
					}
					else if ( varbind.getObjectId().toString().equals(ServerAddress.kOid.toString()) )
					{
						destinationAddress = ((InetAddress)( varbind.getValue() ));
					}
				}

				// Status 1 with an address queues an immediate check and registers the address for
				// weekly checks. Any other status with an address stops the weekly checks for it.
				// An event without an address changes nothing.
				if ( status == 1 && destinationAddress != null )
				{
					String remote = destinationAddress.getHostAddress();
					queueCheckAndPush(remote);
					theThreadAdapter.add(remote);
				}//end if status == 1
				else if ( destinationAddress != null )
				{
					String remote = destinationAddress.getHostAddress();
					theThreadAdapter.remove(remote);
				}//end else
			}
			else if (event.getObjectId().toString().equals(ConsoleAttached.kOid.toString()))
			{
				// The console id arrives as a String in the binding that carries the event id, and
				// the version arrives in the ConsoleVersion binding.
				Enumeration variableBindings = event.getVariableBindings();
				String remote = null;
				String theConsoleVersion = null;
				while(variableBindings.hasMoreElements())
				{
					VariableBinding varbind = (VariableBinding)variableBindings.nextElement();
					if(varbind.getObjectId().toString().equals(ConsoleAttached.kOid.toString()))
					{
						remote = (String)varbind.getValue();
					}
					else if(varbind.getObjectId().toString().equals(ConsoleVersion.kOid.toString()))
					{
						theConsoleVersion = (String)varbind.getValue();
					}
				}
				if ( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment, remote , "Console Attached"  );
				if ( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment, theConsoleVersion , "Console Version"  );
				// Only versions ending in the console tag qualify, and the tag is removed before
				// comparing. With server 6.1.3, "6.1.2c" becomes "6.1.2", patch 2 < 3, so a notice
				// is queued. With no ConsoleVersion binding, theConsoleVersion is null and
				// endsWith throws a NullPointerException out of update.
				if (theConsoleVersion.endsWith(kConsoleTag)
					&& remoteIsOlderThanCurrent(theConsoleVersion.substring(0, (theConsoleVersion.length() - 1))))
				{
					queueConsoleNotify(remote);
				}
			}
			
		}
		
		if ( M11Debug.Invocations ) M11Debug.exit(this);
	}
	
	/**
	 * Offers no plain reads: every id is rejected with an exception.
	 */
	public GetResult get(ObjectId theObjectId) throws InvalidObjectIdException, CommunicationException
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		throw new InvalidObjectIdException();
	}
	/**
	 * Delegates to the one-argument get, so it also throws for every id, and the exit log after
	 * the call is never reached.
	 */
	public GetResult get(ObjectId theObjectId, Object theContext) throws InvalidObjectIdException, CommunicationException
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		GetResult getResult = get(theObjectId);
		if ( M11Debug.Invocations ) M11Debug.exit(this);
		return getResult;
	}
	
	/**
	 * The request type chooses the answer. 0 delegates to get and so throws. 1 reports the
	 * component as available. 2 and 3 return an error result. Any other type throws. The debug log
	 * records the fresh, empty result, before the switch has run.
	 */
	public GetResult get(ObjectId theObjectId, int theRequestType) throws InvalidObjectIdException, CommunicationException
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		
		GetResult theResult = new GetResult();
		
		if ( M11Debug.M11 ) M11Debug.logGet(this, theObjectId, theRequestType, theResult);
		
		switch (theRequestType)
		{
			case 0:
				theResult = get(theObjectId);
				break;
				
			case 1:
				theResult.setValue(new Availability(true));
				break;
				
			case 2:
				theResult = new GetResult();
				theResult.setError();
				break;
				
			case 3:
				theResult = new GetResult();
				theResult.setError();
				break;
				
			default:
				throw new InvalidObjectIdException();
		}
		
		if ( M11Debug.Invocations ) M11Debug.exit(this);
		
		return theResult;
	}
	
	/**
	 * Accepts only RetrieveGUIUpdate, whose value must be the console id as a String. The push is
	 * only queued here, so the returned SetResult is not yet successful. run sets it later, after
	 * consolePush. A null id or any other id throws InvalidObjectIdException.
	 */
	public SetResult set(ObjectId theObjectId, Object theValue) throws InvalidValueException, InvalidObjectIdException, CommunicationException
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		
		SetResult theResult = new SetResult();
		
		if ( M11Debug.M11 ) M11Debug.logSet(this, theObjectId, theValue, theResult);
		
		if ( theObjectId == null )
		{
			throw new InvalidObjectIdException();
		}
		else if ( theObjectId.equals(RetrieveGUIUpdate.kOid) )
		{
			queueConsolePush((String)theValue,theResult);
			if ( M11Debug.Invocations ) M11Debug.exit(this);
			return theResult;
		}
		else
		{
			throw new InvalidObjectIdException();
		}
	}
	
	/**
	 * Lists RetrieveGUIUpdate as the only id, the same one that set accepts.
	 */
	public Enumeration getSupportedOids()
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		Vector ids = new Vector();
		ids.addElement(RetrieveGUIUpdate.kOid);
		if ( M11Debug.Invocations ) M11Debug.exit(this);
		return ids.elements();
	}
	
	/**
	 * Check for updates and perform if available.  This routine must operate asynchronously so that the
	   request does not hold up the calling thread.
	 */
	public void queueCheckAndPush(String theRemote)
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		if ( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment, theRemote , "Established net comm.  Queueing update check"  );
		// Entry creation, append and notify all happen under the queue's monitor, which notify
		// requires. notify wakes one waiting consumer, which is run. Repeated calls for the same
		// remote each add an entry, and each entry is processed.
		synchronized( theCheckList )
		{
			CheckListEntry theEntry = new CheckListEntry();
			theEntry.theRemote = theRemote;
			theEntry.theType = CheckListEntry.kAgentCheckAndPush;
			theCheckList.add(theEntry);
			theCheckList.notify();
		}
		if ( M11Debug.Invocations ) M11Debug.exit(this);
	}
	
	public void queueConsoleNotify(String remote)
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		if( M11Debug.Development )
		{
			M11Debug.log( M11Debug.kSeverityDevelopment, remote, "Console Attached.  Sending update notification");
		}
		
		// Same queueing pattern as queueCheckAndPush, but the entry names a console id that
		// consoleNotify will send to.
		synchronized( theCheckList )
		{
			CheckListEntry theEntry = new CheckListEntry();
			theEntry.theRemote = remote;
			theEntry.theType = CheckListEntry.kConsoleNotify;
			theCheckList.add(theEntry);
			theCheckList.notify();
		}
		if ( M11Debug.Invocations ) M11Debug.exit(this);
	}
	
	public void queueConsolePush(String remote,SetResult theSetResult)
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		
		if( M11Debug.Development )
		{
			M11Debug.log( M11Debug.kSeverityDevelopment, remote, "Console Requesting update.  Sending update.");
		}
		
		// Also stores the caller's SetResult in the entry, so run can mark it successful after the
		// push completes.
		synchronized( theCheckList )
		{
			CheckListEntry theEntry = new CheckListEntry();
			theEntry.theRemote = remote;
			theEntry.theSetResult = theSetResult;
			theEntry.theType = CheckListEntry.kConsolePush;
			theCheckList.add(theEntry);
			theCheckList.notify();
		}
		if ( M11Debug.Invocations ) M11Debug.exit(this);
	}
	
	/**
	 * Single consumer of the work queue. Each entry is taken under the lock, and the network and
	 * file work is done outside it, so producers are never blocked by a slow transfer.
	 */
	public void run()
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		if ( M11Debug.IO ) M11Debug.logThreadStart(this, "PushUpdate Thread");
		
		while ( !theQuitFlag )
		{
			CheckListEntry theEntry = null;
			
			synchronized( theCheckList )
			{
				// Waits only when the queue is empty. An interrupt restarts the loop so that
				// theQuitFlag is tested again.
				if ( theCheckList.isEmpty() ) 
				{
					try
					{
						theCheckList.wait();
					}
					catch ( InterruptedException e )
					{
						continue;
					}
				}
				// Re-tested after waking, because wait can return while the queue is still empty.
				if ( !theCheckList.isEmpty() )
				{
					theEntry = (CheckListEntry)theCheckList.remove(0);
				}
			}
			
			// A null entry means nothing was taken, so the loop goes back to waiting.
			if ( theEntry == null )
			{
				continue;
			}
			
			if ( theEntry.theType == CheckListEntry.kAgentCheckAndPush )
			{
				if ( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment, theEntry.theRemote , "Performing update check/update"  );
				checkAndPush(theEntry.theRemote);
			}
			else if ( theEntry.theType == CheckListEntry.kConsoleNotify )
			{
				consoleNotify(theEntry.theRemote);
			}
			else if ( theEntry.theType == CheckListEntry.kConsolePush )
			{
				consolePush(theEntry.theRemote);
				// Marks the SetResult that set returned, once consolePush returns. consolePush
				// logs its own failures instead of throwing them.
				theEntry.theSetResult.setSuccessful(true);
			}
			
		}
		if ( M11Debug.Invocations ) M11Debug.exit(this);
	}

	/**
	 * Perform an update check/push for a given host.
	 * @param theRemote The host name or IP address of the agent to update.
	 */
	public void checkAndPush(String theRemote)
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		
		// Check if auto download enabled
		boolean enableAutoDownload = Boolean.TRUE.equals(doGet(AutoUpdateEnabled.kOid));
		
		if ( enableAutoDownload == false )
		{
			return;
		}
		
		// check returns null when no newer file exists or could be obtained, and in that case
		// nothing is pushed.
		String updateFilename = check(theRemote);
		
		if ( updateFilename != null )
		{
			if ( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment, theRemote , "Pushing update to agent"  );
			if ( M11Debug.Development ) M11Debug.log(M11Debug.kSeverityDevelopment, updateFilename, "Local update filename");
			push(theRemote,updateFilename);
		}
		
		if ( M11Debug.Invocations ) M11Debug.exit(this);
	}
	
	/**
	 * Ask the autoupdate server for an agent update and make sure it is available locally.
	 * @param theRemote The host name or IP address of the agent
	 * @return the local path of the update file, or null if no update is available.
	 */
	 public String check(String theRemote)
	 {
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		
		String updateFilename = null;
		
		try
		{
			// The agent's product version string, read over the agent channel. Null, for example
			// when the agent cannot be reached, ends the check with no update.
			Object object = doAgentGet(com.meldevo.m11.ds.services.picard.ProductVersion.kOid,theRemote);
			
			if ( object != null )
			{
				
				String theRemoteVersion = (String)object;
				
				// Only agents whose version is strictly older than the server's get an update
				// lookup.
				if ( remoteIsOlderThanCurrent( theRemoteVersion ) == true )
				{
					String osName = (String)doAgentGet(com.meldevo.m11.ds.services.picard.OSName.kOid,theRemote);
					String osVersion = (String)doAgentGet(com.meldevo.m11.ds.services.picard.OSVersion.kOid,theRemote);
					String osDescription = null;
					
					int index = -1;
					// The agent's OS description is used only when neither the OS name nor the OS
					// version could be read. If the description is also null, the split below
					// throws and the outer catch yields null.
					if ( osName == null && osVersion == null )
					{
						osDescription = (String)doAgentGet(com.meldevo.m11.ds.services.picard.OSDescription.kOid,theRemote);
						
						// OS Names with versions are separated by a space.  Need to split the name from the version
						if ( theRemoteVersion.equals(k60Agent) || theRemoteVersion.equals(k601Agent) || theRemoteVersion.equals(k602Agent) )
						{
							index = osDescription.lastIndexOf(" ");
							
							if ( index != -1 )
							{
								osName = osDescription.substring(0,index);
								osVersion = osDescription.substring(index+1, osDescription.length());
							}
							else
							{
								osName = osDescription;
							}
						}
						else
						{
							osName = osDescription;
						}
					}
					
					// The posted form needs non-null values here, because requestAgentUpdatePath
					// URL-encodes them and URLEncoder rejects null.
					if ( osName == null )
					{
						osName = kUnknown;
					}
					
					if ( osVersion == null )
					{
						osVersion = kUnknown;
					}
					
					if ( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment, theRemote , "Remote agent address"  );
					if ( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment, theRemoteVersion , "Remote agent version"  );
					if ( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment, osName , "Remote agent os name"  );
					if ( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment, osVersion , "Remote agent os version"  );
					if ( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment, osDescription , "Remote agent os description"  );
					
					// Returns a download URL, or null when the server says there is no update,
					// answers with something other than a URL, or cannot be reached.
					String agentUpdatePath  = requestAgentUpdatePath(theAgentAutoUpdateCheckPath, theRemoteVersion, osName, osVersion, theRemote);
					
					if ( agentUpdatePath != null && !agentUpdatePath.equalsIgnoreCase(kNoUpdateAvailable))
					{
						// The local name is the text after the URL's last '/'. A URL ending in
						// /dl/agentupd.bin is stored as ProductUpdates/agentupd.bin.
						String retrievePath = kLocalUpdateDir + File.separator + agentUpdatePath.substring(agentUpdatePath.lastIndexOf("/")+1);
						
						// Only the file name is checked. A file of that name left by an earlier
						// check is pushed as it is, without a second download.
						File updateFile = new File(retrievePath);
						
						// Reuse a previously downloaded update file.
						if ( updateFile.exists() )
						{
							updateFilename = retrievePath;
						}
						else if ( download(agentUpdatePath, retrievePath) )
						{
							updateFilename = retrievePath;
						}
					}
				}//end if remoteIsOlderThanCurrent( theRemoteVersion ) == true
				else
				{
					if ( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment, theRemote , "Remote agent address"  );
					// The log shows only the server's minor version next to the remote's full
					// version string.
					if ( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment, theRemoteVersion , "Remote agent version - no update required:" + theServerMinorVersion );
				}
			}//end if object != null
			
		}//end try get agent version
		catch ( Exception e )
		{
			if ( M11Debug.Critical ) M11Debug.log(e);
		}

		if ( M11Debug.Invocations ) M11Debug.exit(this);
		
		return updateFilename;
	 }
	
	/**
	 * Push an update component to an agent.  The update component will be broken into 
	   segments if necessary, and sent out.
	 * @param theRemote The host name or IP address of the agent to push the update to
	 * @param theLocalPath The local path to the update component
	 */
	public void push(String theRemote,String theLocalPath)
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		
		try
		{
			// Based on the size of the file, we need to break it up into n number of blocks
			FileInputStream fin = new FileInputStream(theLocalPath);
			
			// FileInputStream.available on a local file gives the remaining byte count, used here
			// as the file length.
			long length = fin.available();
			
			int blockCounter = 0;
			// Total packet count. A 150000-byte file gives 150000/65536 = 2, plus 1, which is 3
			// packets.
			int blockCount = (int)length/kBlockSize + 1;
			
			byte[] bytes = null;
			
			while ( fin.available() > 0 )
			{
				// Each packet gets a fresh buffer, because the UpdatePacket keeps the array it is
				// given.
				bytes = new byte[kBlockSize];
				
				int returnCode = fin.read(bytes);
				
				if ( returnCode > 0 )
				{
					blockCounter++;
					
					// Packet numbers start at 1. returnCode is passed so that only the bytes
					// actually read count, for example 18928 in the third packet of the
					// 150000-byte file.
					UpdatePacket updatePacket = new UpdatePacket(blockCounter,blockCount,bytes,returnCode);
					
					if ( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment, updatePacket , "Sending update packet"  );
					
					// Communicate with the agent to send the packet
					AgentRequest theAgentRequest = new AgentRequest();
					// Request type 2 on the PushUPSManagerUpdate id carries one packet, which
					// CommunicateToAgent delivers to the resolved agent address.
					theAgentRequest.setRequestType(2);
					theAgentRequest.setObjectId(PushUPSManagerUpdate.kOid);
					theAgentRequest.setValue(updatePacket);
					theAgentRequest.setDestinationAddress(InetAddress.getByName(theRemote));
					
					SetResult setResult = theDataSource.set(CommunicateToAgent.kOid,theAgentRequest);
					
					// The first packet that is not confirmed ends the push. Later packets are not
					// sent and nothing is retried.
					if ( setResult != null && setResult.wasSuccessful() )
					{
						continue;
					}
					else
					{
						break;
					}
				}
				else
				{
					break;
				}
			} 
			
			fin.close();
		}
		catch ( Exception e )
		{
			if ( M11Debug.Critical ) M11Debug.log(e);
		}
		
		if ( M11Debug.Invocations ) M11Debug.exit(this);
	}
	
	/**
	 * Download an update from a host and save to the local file system.
	 * @param theDownloadPath The host path to the remote update
	 * @param theLocalPath The local path where the update will be saved.
	 * @return true if the download completed
	 */
	private boolean download(String theDownloadPath, String theLocalPath)
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);

		if ( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment, theDownloadPath , "download path"  );
		if ( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment, theLocalPath , "local path"  );

		boolean success=false;
		FileOutputStream fos=null;
		
		try
		{
			long downloaded=0;
			
			URL url = new URL(theDownloadPath);
			
			HttpURLConnection connection=(HttpURLConnection)url.openConnection();
			
			// Only HTTP 200 counts. Any other response leaves success false and writes no file.
			int responseCode=connection.getResponseCode();
			
			if(responseCode == HttpURLConnection.HTTP_OK)
			{
				if(theLocalPath!=null)
				{
					// delete file if it exists
					File filename=new File(theLocalPath);
					// An existing file is deleted first, so a leftover from an earlier run is
					// replaced and never appended to.
					filename.delete();
					
					fos=new FileOutputStream(filename);
					
					InputStream in = connection.getInputStream();
					
					// getContentLength returns -1 when the server sends no length. The loop then
					// reads until end of stream.
					long totalLength = (long)connection.getContentLength();

					int bytesRead=0;
					byte[] bytes=new byte[kBlockSize];
					int lastProgress=0;
					
					// With a known length, reading stops as soon as that many bytes have arrived,
					// even if the stream has more.
					while( (totalLength<0 || downloaded<totalLength) && ((bytesRead=in.read(bytes)) != -1) )
					{
						fos.write(bytes,0,bytesRead);
						downloaded+=bytesRead;
						
						if ( M11Debug.Development )
						{
							// Development-only progress, logged each time it has risen 2 or more
							// points since the last log, for example 0, 2, 4.
							int progress=(int)((downloaded*100)/totalLength);
							if ( (progress-lastProgress) >= 2 )
							{
								lastProgress=progress;
								M11Debug.log( M11Debug.kSeverityDevelopment, "Download progress: " + progress );
							}
						}
					}
					in.close();
					fos.close();
					// The file counts as complete when the byte count matches the advertised
					// length, or when no length was given. A short file is deleted, so check never
					// reuses it.
					if(downloaded==totalLength || totalLength<0)
					{
						success=true;
					}
					else
					{
						filename.delete();
					}
				}
				else
				{
					// With no local path, a 200 response alone counts as success, and the body is
					// not read.
					success=true;
				}
			}
			connection.disconnect();
		}
		catch(Exception e)
		{
			// Any exception closes the output, deletes the partial file and reports failure.
			if ( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment, e);
			try
			{
				if ( fos != null ) fos.close();
			}
			catch(Exception ce){ }
			if ( theLocalPath != null ) new File(theLocalPath).delete();
			success=false;
		}
		
		if ( M11Debug.Invocations ) M11Debug.exit(this);
		return success;
	}
		
	/**
	 * This routine will send a post method to the autoupdate server describing the agent.
	 * @param theHostPath - the autoupdate server URL
	 * @param theRemoteVersion - the agent server version as reported by the agent
	 * @param theOSName - the Operating System on which the agent is running
	 * @param theOSVersion - the Operating System version on which the agent is running
	 * @param theRemote - agent server IP
	 * @return - returns the download URL, or null if none is available
	 */

	private String requestAgentUpdatePath(String theHostPath, String theRemoteVersion, String theOSName, String theOSVersion,String theRemote)
	{
		String downloadUrl = null;
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		if ( M11Debug.Development ) M11Debug.log(M11Debug.kSeverityDevelopment, "entering requestUpdatePath");
		try
		{
			URL url = new URL(theHostPath);
			URLConnection connection=url.openConnection();
			if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,"opened URLConnection");

			HttpURLConnection httpConnection=(HttpURLConnection)connection;
			// Output must be enabled before getOutputStream can send a request body.
			httpConnection.setRequestMethod("POST");
			httpConnection.setDoOutput(true);
			httpConnection.setDoInput(true);
			if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,"set method to post");

			// write the form fields to the server
			OutputStream out=httpConnection.getOutputStream();
			PrintStream printout=new PrintStream(out);

			if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,"got output stream");

			// Product name, language and JVM version are read from the agent. Dev build, node
			// limit and server id are read from this server.
			String productName = (String)doAgentGet(com.meldevo.m11.ds.arch.application.Name.kOid,theRemote);
			if ( productName == null )
			{
				productName = kUnknown;
			}
			productName=URLEncoder.encode(productName, kEncodingParam);

			String productVersion = theRemoteVersion;
			if ( productVersion == null )
			{
				productVersion = kUnknown;
			}
			productVersion=URLEncoder.encode(productVersion, kEncodingParam);

			String devBuild = (String)doGet(DevBuild.kOid);
			if ( devBuild == null )
			{
				devBuild = kDefaultDevBuild;
			}
			if ( M11Debug.Development ) M11Debug.log("Server dev build: " + devBuild);
			devBuild=URLEncoder.encode(devBuild, kEncodingParam);

			// These are never null here, because check replaces a missing OS name or version with
			// the unknown marker.
			theOSName=URLEncoder.encode(theOSName, kEncodingParam);
			
			theOSVersion=URLEncoder.encode(theOSVersion, kEncodingParam);

			String language = (String)doAgentGet(DisplayLanguage.kOid,theRemote);
			if ( language == null )
			{
				language = kDefaultLanguage;
			}
			language=URLEncoder.encode(language, kEncodingParam);

			// The country comes from this JVM's default locale, not from the agent.
			String country = URLEncoder.encode(Locale.getDefault().getCountry(), kEncodingParam);

			String component = URLEncoder.encode(kAgentComponent, kEncodingParam);

			// With no node limit available, product level 5 is reported.
			Integer theProductLevel = (Integer)doGet(NodeLimit.kOid);
			if ( theProductLevel == null )
			{
				theProductLevel = k5NodeLimit; // default is 5 agent
			}
			String productLevel = URLEncoder.encode(theProductLevel.toString(),
					kEncodingParam);

			// Optional: when the agent gives no JVM version, the JVMVersion field is left out of
			// the form entirely.
			String jvmVersion = (String)doAgentGet(com.meldevo.m11.ds.services.picard.JavaVersion.kOid,theRemote);
			if ( jvmVersion != null )
			{
				jvmVersion=URLEncoder.encode(jvmVersion.toString(), kEncodingParam);
			}
			
			String theServerUID = (String)doGet(GUID.kOid);
			if ( theServerUID == null )
			{
				theServerUID = kUnknown;
			}
			String serverUID=URLEncoder.encode(theServerUID, kEncodingParam);
			
			// Builds one line of name=value pairs joined by '&', ending with ServerID and a
			// newline from println. URLEncoder has already turned each space in a value into '+'.
			printout.print(kProductNameField + "=" + productName + "&");
			if( M11Debug.Development ) M11Debug.log(M11Debug.kSeverityDevelopment, "encoded product name " + productName);
			printout.print(kProductVersionField + "=" + productVersion + "&");
			if( M11Debug.Development ) M11Debug.log(M11Debug.kSeverityDevelopment, "encoded product version " + productVersion);
			printout.print(kDevBuildField + "=" + devBuild + "&");
			if( M11Debug.Development ) M11Debug.log(M11Debug.kSeverityDevelopment, "encoded dev build " + devBuild);
			printout.print(kOSNameField + "=" + theOSName + "&");
			if( M11Debug.Development ) M11Debug.log(M11Debug.kSeverityDevelopment, "encoded OS name " + theOSName);
			printout.print(kOSVersionField + "=" + theOSVersion + "&");
			if( M11Debug.Development ) M11Debug.log(M11Debug.kSeverityDevelopment, "encoded OS name " + theOSName);
			if ( jvmVersion != null )
			{
				printout.print(kJVMVersionField + "=" + jvmVersion + "&");
				if( M11Debug.Development ) M11Debug.log(M11Debug.kSeverityDevelopment, "encoded jvm version " + jvmVersion);
			}
			printout.print(kLanguageField + "=" + language + "&");
			if( M11Debug.Development ) M11Debug.log(M11Debug.kSeverityDevelopment, "encoded language " + language);
			printout.print(kCountryField + "=" + country + "&");
			if( M11Debug.Development ) M11Debug.log(M11Debug.kSeverityDevelopment, "encoded country " + country);
			printout.print(kComponentField + "=" + component + "&");
			if( M11Debug.Development ) M11Debug.log(M11Debug.kSeverityDevelopment, "encoded component " + component);
			printout.print(kProductLevel + "=" + productLevel + "&");
			if( M11Debug.Development ) M11Debug.log(M11Debug.kSeverityDevelopment, "encoded level " + productLevel);
			printout.println(kServerUID + "=" + serverUID);
			if( M11Debug.Development ) M11Debug.log(M11Debug.kSeverityDevelopment, "encoded uniqueID " + serverUID);

			httpConnection.connect();
			if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,"connected");

			// Only a 200 response is read. Any other status returns null.
			if(httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,"response is OK");
				InputStream in=httpConnection.getInputStream();
				BufferedReader input = new BufferedReader(new InputStreamReader(in));
				// Only the first line matters. The no-update marker gives null. Any other text is
				// kept only if it parses as a URL, and otherwise null is returned.
				String inputStr = input.readLine();
				if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,inputStr);
				if ( inputStr != null )
				{
					inputStr = inputStr.trim();
					
					if ( inputStr.equalsIgnoreCase(kNoUpdateAvailable) )
					{
						downloadUrl = null;
					}
					else 
					{
						try
						{
							new URL(inputStr);
							downloadUrl = inputStr;
						}
						catch(MalformedURLException e)
						{
							downloadUrl = null;
						}
					}
				}
				else
				{
					downloadUrl = null;
				}
				in.close();
			}
	        
			printout.close();
			httpConnection.disconnect();
		}
		catch (Exception e)
		{
			// Any failure, such as a malformed check URL or an unreachable server, returns null,
			// so the agent gets no update on this pass.
			if ( M11Debug.Development ) M11Debug.log(M11Debug.kSeverityDevelopment, e );
		}
		
		if ( M11Debug.Invocations ) M11Debug.exit(this);
		
		return downloadUrl;
	}
	
	/**
	 * Returns the value read from the data source, or null if the read throws for any reason,
	 * including a missing data source or a null result.
	 */
	private Object doGet(ObjectId theObjectId)
	{
	  if( M11Debug.Invocations )M11Debug.enter(this);
	  try
	  {
			GetResult getResult = theDataSource.get(theObjectId);
			return getResult.getValue();
	  }
	  catch ( Exception e )
	  {
	  	if ( M11Debug.Critical ) M11Debug.log(e);
	  }
	  finally
	  {
	  	if( M11Debug.Invocations ) M11Debug.exit(this);
	  }
	  return null;
	}
	
	/**
	 * Returns the SetResult's success flag, or false if the set throws.
	 */
	private boolean doSet(ObjectId theObjectId, Object theObject)
	{
	  if( M11Debug.Invocations )M11Debug.enter(this);
	  try
	  {
			SetResult setResult = theDataSource.set(theObjectId,theObject);
			return setResult.wasSuccessful();
	  }
	  catch ( Exception e )
	  {
	  	if ( M11Debug.Critical ) M11Debug.log(e);
	  }
	  finally
	  {
	  	if( M11Debug.Invocations ) M11Debug.exit(this);
	  }
	  return false;
	}
	
	/**
	 * Wraps the id in a type 1 agent request addressed to theRemote and sends it through
	 * CommunicateToAgent. The reply is itself an AgentRequest whose value is the result. Any
	 * failure, including a host name that does not resolve, gives null and logs nothing.
	 */
	private	Object doAgentGet(ObjectId theObjectID,String theRemote)
	{
		Object theResultValue = null;
		try
		{
			AgentRequest theAgentRequest = new AgentRequest();
			theAgentRequest.setRequestType(1);
			theAgentRequest.setObjectId(theObjectID);
			theAgentRequest.setDestinationAddress(InetAddress.getByName(theRemote));
			
			GetResult getResult = theDataSource.get(CommunicateToAgent.kOid,theAgentRequest);
			AgentRequest theRemoteAgentRequest = (AgentRequest)getResult.getValue();
			theResultValue = theRemoteAgentRequest.getValue();
		}
		catch(Exception e)
		{
			// no value could be read from the agent
		}
		
		return theResultValue;
	}
	
	/**
	 * This routine will notify the console that an update to the Console is available.
	 * @param theRemote The host name or IP address of the console
	 */
	private void consoleNotify(String theRemote)
	{
		if ( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment, "Sending Console Update Available event"  );
		try
		{
			AgentRequest theAgentRequest = new AgentRequest();
			// A type 8 agent request carrying "true" for GUIUpdateAvailable, wrapped in a type 8
			// console request addressed by console id. The result of doSet is not checked.
			theAgentRequest.setRequestType(8);
			theAgentRequest.setObjectId(GUIUpdateAvailable.kOid);
			theAgentRequest.setValue("true");
			
			ConsoleRequest consoleRequest = new ConsoleRequest();
			consoleRequest.setRequestType(8);
			consoleRequest.addRequest(theAgentRequest);
			consoleRequest.setConsoleId(theRemote);
			
			doSet(CommunicateToConsole.kOid,consoleRequest);
		}
		catch ( Exception e )
		{
			if ( M11Debug.Critical ) M11Debug.log(e);
		}
	}
	
	/**
	 * This routine will send an available update to the console.
	 * @param theRemote The host name or IP address of the console
	 */
	private void consolePush(String theRemote)
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		if ( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment, "Sending Update to Console"  );
		try
		{
			// Based on the size of the file, we need to break it up into n number of blocks
			FileInputStream fin = new FileInputStream(kConsoleUpdateFile);
			
			long length = fin.available();
			
			int blockCounter = 0;
			int blockCount = (int)length/kBlockSize + 1;
			
			// The last block's buffer is shrunk to the remaining size, so Base64 encodes only real
			// data. A 150000-byte file is sent as 65536, 65536 and 18928 bytes.
			byte[] bytes = new byte[kBlockSize];
			
			while ( fin.available() > 0 )
			{
				if ( fin.available() < kBlockSize )
				{
					bytes = new byte[fin.available()];
				}
				
				int returnCode = fin.read(bytes);
				
				if ( returnCode > 0 )
				{
					blockCounter++;
					
					if ( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment, "Sending update packet " + blockCounter + "/" + blockCount );
					
					//Convert the data to a string using Base64 encoding
					String updateString = new String(Base64.encode(bytes));
					
					//Communicate with the console to send the packet
					AgentRequest consolePacketRequest = new AgentRequest();
					consolePacketRequest.setRequestType(2);
					consolePacketRequest.setObjectId(UpdatePacket.kOid);
					// Position text for the console. The three blocks of a 150000-byte file are
					// "1/3", "2/3" and "3/3".
					String value = Integer.toString(blockCounter) + "/" + Integer.toString(blockCount);
					consolePacketRequest.setValue(value);
					
					AgentRequest theAgentRequest = new AgentRequest();
					// Type 13 carries the encoded data on PushGUIUpdate. It follows the type 2
					// position request inside one type 2 console request.
					theAgentRequest.setRequestType(13);
					theAgentRequest.setObjectId(PushGUIUpdate.kOid);
					theAgentRequest.setValue(updateString);
					
					ConsoleRequest consoleRequest = new ConsoleRequest();
					consoleRequest.setRequestType(2);
					consoleRequest.addRequest(consolePacketRequest);
					consoleRequest.addRequest(theAgentRequest);
					consoleRequest.setConsoleId(theRemote);
					
					doSet(CommunicateToConsole.kOid,consoleRequest);
					
					//Try garbage collection to ensure that we dont run out of memory
					System.gc();
					//Sleep for 5 milliseconds so that we free up any system resources and don't take up all of them.
					try
					{
						Thread.sleep(5);
					}
					catch(InterruptedException e){}
				}
				else
				{
					break;
				}
			} 
			
			fin.close();
		}
		catch ( Exception e )
		{
			if ( M11Debug.Critical ) M11Debug.log(e);
		}
		
		if ( M11Debug.Invocations ) M11Debug.exit(this);
	}
	
	private void parseServerVersion(String theServerVersion)
	{
		
		StringTokenizer theTokenizer = new StringTokenizer(theServerVersion,kVersionDelimiter);
		//first get Major Version
		if ( theTokenizer.hasMoreTokens() )
		{
			try
			{
				theServerMajorVersion = new Integer(theTokenizer.nextToken());
			}
			catch(Exception e){}
		}
		//now get minor version
		if ( theTokenizer.hasMoreTokens() )
		{
			try
			{
				theServerMinorVersion = new Integer(theTokenizer.nextToken());
			}
			catch(Exception e){}
		}
		//now get Patch version
		if ( theTokenizer.hasMoreTokens() )
		{
			try
			{
				theServerPatchVersion = new Integer(theTokenizer.nextToken());
			}
			catch(Exception e){}
		}
		//now get Build version
		if ( theTokenizer.hasMoreTokens() )
		{
			try
			{
				theServerBuildVersion = new Integer(theTokenizer.nextToken());
			}
			catch(Exception e){}
		}
		if(M11Debug.Development)
		{
			// Only the major and minor parts are logged.
			M11Debug.log("Server Versions:  " + theServerMajorVersion + " " + theServerMinorVersion);
		}
		
	}
	/**
	 * Compares the version of the remote host and the current verison of the server(truth)
	 * @param theRemoteVersion - the remote version passed as a string to be parsed out and compared 
	 * @return - true if the version of the remote host is older
	 */
	private boolean remoteIsOlderThanCurrent(String theRemoteVersion)
	{
		boolean theResult = false;
		Integer theRemoteMajor = null;
		Integer theRemoteMinor = null;
		Integer theRemotePatch = null;
		Integer theRemoteBuild = null;
		
		//now determine if update is relevant
		StringTokenizer theTokenizer = new StringTokenizer(theRemoteVersion,kVersionDelimiter);
		//first get Major Version
		if ( theTokenizer.hasMoreTokens() )
		{
			try
			{
				theRemoteMajor = new Integer(theTokenizer.nextToken());
			}
			catch(Exception e){}
		}
		//now get minor version
		if ( theTokenizer.hasMoreTokens() )
		{
			try
			{
				theRemoteMinor = new Integer(theTokenizer.nextToken());
			}
			catch(Exception e){}
		}
		//now get Patch var
		if ( theTokenizer.hasMoreTokens() )
		{
			try
			{
				theRemotePatch = new Integer(theTokenizer.nextToken());
			}
			catch(Exception e){}
		}
		//now get build var
		if ( theTokenizer.hasMoreTokens() )
		{
			try
			{
				theRemoteBuild = new Integer(theTokenizer.nextToken());
			}
			catch(Exception e){}
		}
		//then compare versions
		if (theServerMajorVersion != null && theRemoteMajor != null && theServerMajorVersion.intValue() == theRemoteMajor.intValue())
		{
			if (theServerMinorVersion != null && theRemoteMinor != null && theServerMinorVersion.intValue() == theRemoteMinor.intValue())
			{
				if (theServerPatchVersion != null && theRemotePatch != null && theServerPatchVersion.intValue() == theRemotePatch.intValue())
				{
					if (theServerBuildVersion != null && theRemoteBuild != null && theServerBuildVersion.intValue() == theRemoteBuild.intValue())
					{
						// Fully equal versions leave the result false, so an agent already on the
						// server's version is not updated.
						;//true, equal do nothing
					}
					else if (theServerBuildVersion != null && theRemoteBuild != null && theServerBuildVersion.intValue() > theRemoteBuild.intValue())
					{
						theResult = true;
					}
					else if (theServerBuildVersion != null && theRemoteBuild == null)
					{
						theResult = true;
					}
				}
				else if (theServerPatchVersion != null && theRemotePatch != null && theServerPatchVersion.intValue() > theRemotePatch.intValue())
				{
					theResult = true;
				}
				else if (theServerPatchVersion != null && theRemotePatch == null)
				{
					theResult = true;
				}
			}
			else if (theServerMinorVersion != null && theRemoteMinor != null && theServerMinorVersion.intValue() > theRemoteMinor.intValue())
			{
				theResult = true;
			}
			else if (theServerMinorVersion != null && theRemoteMinor == null)
			{
				theResult = true;
			}
		}
		else if (theServerMajorVersion != null && theRemoteMajor != null && theServerMajorVersion.intValue() > theRemoteMajor.intValue())
		{
			theResult = true;
		}
		else if (theServerMajorVersion != null && theRemoteMajor == null)
		{
			// A remote version whose major part is missing or not numeric counts as older whenever
			// the server's major part is known.
			theResult = true;
		}
		
		return theResult;
	}
}
