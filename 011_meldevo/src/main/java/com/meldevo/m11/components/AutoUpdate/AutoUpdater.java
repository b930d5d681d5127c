/*
 * Periodically asks a remote update server whether a newer server build or an update notice
 * exists, and can download that update and start it in a separate Java process. start creates a
 * worker thread whose run loop waits on theLock, first for three minutes and then for the stored
 * standard interval, and calls doCheckUpdate each time a wait ends without interruption.
 * doCheckUpdate posts a description of the product, the system and the connected agents through
 * requestUpdatePath, parses the one-line reply in parseUpdatePath, saves the result to permanent
 * storage and notifies registered event consumers. launchUpdate downloads the jar, posting
 * progress events as it goes, and then executes it. checkNow, launchUpdate, stop and the worker
 * all take theLock, so only one check or launch runs at a time.
 */
package com.meldevo.m11.components.AutoUpdate;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.DevBuild;
import com.meldevo.m11.ds.Consolidator.GUID;
import com.meldevo.m11.ds.Consolidator.ProductVersion;
import com.meldevo.m11.ds.Consolidator.Servers.CommunicateToAgent;
import com.meldevo.m11.ds.Consolidator.Servers.Config.ManagerServerList;
import com.meldevo.m11.ds.Consolidator.Servers.NodeLimit;
import com.meldevo.m11.ds.arch.application.Name;
import com.meldevo.m11.ds.events.consolidatorEvents.AutoUpdate.DownloadProgress;
import com.meldevo.m11.ds.events.consolidatorEvents.AutoUpdate.NotifyOnlyUpdateAvailable;
import com.meldevo.m11.ds.events.consolidatorEvents.AutoUpdate.UpdateAvailable;
import com.meldevo.m11.ds.powersource.identification.FirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.powersource.identification.PowerSourceID;
import com.meldevo.m11.ds.services.picard.DisplayLanguage;
import com.meldevo.m11.ds.services.picard.OSName;
import com.meldevo.m11.ds.services.picard.OSVersion;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import com.meldevo.m11.util.Base64;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedReader;
import java.io.File;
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
import java.security.Security;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Acts as three things: an event producer for update notices and download progress, a data
 * consumer that reads product and agent values through the data source given to setDataSource, and
 * the Runnable body of its own worker thread. If setDataSource has not been called, every doGet
 * returns null, and a check sends the default values instead.
 */
public class AutoUpdater
	implements IEventProducer, IDataConsumer, Runnable
{
	/**
	 * Internal sentinels.
	 */
	private boolean	theRunningFlag;
	/**
	 * Set by stop. The loop in run tests it after each wait and exits once it is true.
	 */
	private boolean	theQuitFlag;
	/**
	 * True when the last parsed reply held a URL, or a description that parses as a URL. It is
	 * saved under kUpdateAvailableEntry and read back in the constructor, so it survives restarts.
	 */
	private boolean	theServerUpdateAvailable;
	/**
	 * Set once Runtime.exec returns for the update process. While it is true, doLaunchUpdate does
	 * nothing and doCheckUpdate posts no more update events.
	 */
	private boolean	theServerUpdateLaunched;
	/**
	 * Internal storage system.
	 */
	private IPermanentStorage	thePermanentStorage;
	/**
	 * Consumers that receive every posted event, in registration order. A consumer registered
	 * twice gets each event twice and must be unregistered twice.
	 */
	private Vector	theEventConsumers;
	/**
	 * Data source for variable binding retrieval.
	 */
	private IDataSource	theDataSource;
	/**
	 * Worker created by start. stop and setUpdateInterval interrupt it to end its current wait
	 * early.
	 */
	private Thread	theThread;
	/**
	 * Monitor that the worker waits on and that checkNow, launchUpdate and stop hold, so a check,
	 * a launch and a quit request never overlap. wait releases it while sleeping, so callers are
	 * blocked only while a check is actually running.
	 */
	private Object	theLock;
	/**
	 * Information fields for download.
	 */
	private long	theUpdateInterval;
	/**
	 * 180,000 ms. Used only for the first wait after start, so the first check comes three minutes
	 * after startup rather than a full interval later.
	 */
	private static final long kInitialUpdateInterval = 1000 * 60 * 3; // 3 minutes
	/**
	 * 604,800,000 ms, which is the default standard interval when none is stored.
	 */
	private static final long kOneWeekInMilliseconds = 1000l * 60l * 60l * 24l * 7l;
	/**
	 * 86,400,000 ms. setUpdateInterval multiplies a day count by it and getUpdateInterval divides
	 * by it.
	 */
	private static final long kOneDayInMilliseconds = 1000l * 60l * 60l * 24l;
	private static final long kDefaultStandardUpdateInterval = kOneWeekInMilliseconds;
	/**
	 * A relative name, so the directory is resolved against the process working directory.
	 */
	private static final String kLocalUpdateDir = "ProductUpdates";
	/**
	 * Wait between checks after the first one, in milliseconds. It is saved under
	 * kUpdateIntervalEntry, and setUpdateInterval only accepts values of 1 to 14 days.
	 */
	private long	theStandardUpdateInterval;
	/**
	 * Bytes requested per read while downloading (65,536); a single read may return fewer.
	 */
	private static final int kBlockSize = 65536;
	/**
	 * Download URL decoded from the URL key of the last reply. It is reset to null at the start of
	 * each check, so a path from an earlier reply never counts as a new update.
	 */
	private String	theServerAutoUpdatePath;
	/**
	 * Decoded DESC value, kept only if it parses as a URL; null means there is no description.
	 * Saved under the UpdateDescription storage key.
	 */
	private String theUpdateDescription;

	/**
	 * Check URL used when the constructor cannot read a stored one.
	 */
	private static final String kServerAutoUpdateCheckPath = "https://updates.example/pcbe/autoupdate.cfm";
	private String	theServerAutoUpdateCheckPath;  // set from persistant data.
	/**
	 * Local file the update jar is downloaded to. The same path is placed first on the class path
	 * of the launched update process.
	 */
	private static final String kServerUpdateLocalPath =
		kLocalUpdateDir + File.separator + "server_update.jar";
	private String	theServerUpdateLocalPath; // set from persistant data
	/**
	 * Main class the update process starts. It must be found in the downloaded jar or on the
	 * current class path.
	 */
	private static final String kServerUpdateClassName = "ServerUpdate";
	private String	theServerUpdateClassName; // set from persistant data
	/**
	 * Value sent as the Component field in every check request.
	 */
	private static final String kServerComponent = "Server";
	/**
	 * Reply line meaning no update is available. It is compared to the trimmed first reply line,
	 * ignoring case.
	 */
	private String kNoUpdateAvailable = "No Update Available";
	/**
	 * Persistent storage keys.
	 */
	private static final String kUpdateAvailableEntry = "ServerUpdateAvailable";
	private static final String kUpdateIntervalEntry = "AutoUpdateInterval";
	private static final String kUpdatePathEntry = "ServerUpdatePath";
	private static final String kUpdateCheckPathEntry = "ServerUpdateCheckPath";
	private static final String kServerUpdateLocalPathEntry = "ServerUpdateLocalPath";
	private static final String kServerUpdateClassNameEntry = "ServerUpdateClassName";

	/**
	 * Product information fields.
	 */
	private static final String kProductNameField = "ProductName";
	private static final String kProductVersionField = "ProductVersion";
	private static final String kDevBuildField = "DevBuild";
	private static final String kOSNameField = "OSName";
	private static final String kOSVersionField = "OSVersion";
	private static final String kJVMVersionField = "JVMVersion";
	private static final String kLanguageField = "Language";
	private static final String kCountryField = "Country";
	private static final String kComponentField = "Component";
        /**
         * Field names for the product level, the server ID and the attached-agent details. The
         * last three carry pipe-separated lists built from agent queries.
         */
        private static final String kProductLevel = "ProductLevel";
        private static final String kServerUID = "ServerID";
        private static final String kHasMicrolink = "hasMicrolink";
        private static final String kHasUpslink = "hasUpslink";
        private static final String kModelNames = "modelNames";
        private static final String kFirmwares = "firmwares";
        private static final String kAgentVersions = "agentVersions";

	/**
	 * Sent in place of any string value the data source cannot supply.
	 */
	private static final String kUnknown = "Unknown";
	private static final String kDefaultLanguage = "English";
	/**
	 * Parsing fields.
	 */
	private static final String kUpdateDelimiter = "&";
	private static final String kValueDelimiter = "=";
	/**
	 * Storage key for the saved description; the reply itself carries the description under kDesc.
	 */
	private static final String kUpdateDescription = "UpdateDescription";
	private static final String kURL = "URL";
	private static final String kDesc = "DESC";
	/**
	 * Product level sent when the data source returns no node limit.
	 */
	private static final Integer k5NodeLevel = new Integer(5);
	/**
	 * Encoding method.
	 */
	private static final String kEncodingParam = "UTF-8";

	// Keeps the security class referenced.
	public static final Class KEEP_ME = Security.class;

	// Install the SSL provider and the trust store used for update checks.
	static
	{
		// Registers the imported JSSE provider as a security provider once, when the class loads,
		// before any check opens an https connection.
		Security.addProvider(new Provider());
		// Makes URL look up protocol handlers in that provider's package. The system property is
		// JVM-wide, so it affects every URL created afterwards, not only this class's.
		System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
		// Names the trust store file used to verify server certificates. Because the name is
		// relative, it is resolved against the working directory; this property is also JVM-wide.
		System.setProperty("javax.net.ssl.trustStore", "apccert");
	}
	
	/**
	 * Constructor
	 *
	 * @param thePermanentStorage the permanent storage system.
	 */
	public AutoUpdater(IPermanentStorage thePermanentStorage)
	{
		super();
		if(M11Debug.Invocations)
			M11Debug.enter(this);
		// Every field gets its default first, so each stored entry read below can fall back on its
		// own when its read fails.
		theRunningFlag  = false;
		theQuitFlag = false;
		theServerUpdateAvailable = false;
		theServerUpdateLaunched = false;
		this.thePermanentStorage = null;
		theEventConsumers = new Vector();
		theDataSource = null;
		theThread = null;
		theLock = new Object();
		theUpdateInterval = kInitialUpdateInterval;
		theStandardUpdateInterval = kDefaultStandardUpdateInterval;
		theServerAutoUpdatePath = "";
		theServerAutoUpdateCheckPath = kServerAutoUpdateCheckPath;
		theServerUpdateLocalPath = kServerUpdateLocalPath;
		theServerUpdateClassName = kServerUpdateClassName;
//
// Save permanent storage reference for future use.
        //
		this.thePermanentStorage = thePermanentStorage;
//
// Get persistent data.  If it does not exist use defaults.
//
		try
		{
			// A missing entry, or a stored value of another type, throws from the read or the cast
			// and leaves the default. Each entry has its own try, so one failed read does not
			// affect the others.
			theServerUpdateAvailable = ((Boolean)this.thePermanentStorage.readData(AutoUpdateComponent.kComponentID, kUpdateAvailableEntry)).booleanValue();
		}
		catch(Exception e)
		{
			theServerUpdateAvailable = false;
		}
		try
		{
			// The interval is stored as a Long in milliseconds, the same form setUpdateInterval
			// writes.
			theStandardUpdateInterval = ((Long)this.thePermanentStorage.readData(AutoUpdateComponent.kComponentID, kUpdateIntervalEntry)).longValue();
		}
		catch(Exception e)
		{
			theStandardUpdateInterval = kDefaultStandardUpdateInterval;
		}
		try
		{
			theServerAutoUpdateCheckPath = (String) this.thePermanentStorage.readData(AutoUpdateComponent.kComponentID, kUpdateCheckPathEntry);
		}
		catch(Exception e)
		{
			theServerAutoUpdateCheckPath = kServerAutoUpdateCheckPath;
		}
		try
		{
			theServerUpdateLocalPath = (String) this.thePermanentStorage.readData(AutoUpdateComponent.kComponentID, kServerUpdateLocalPathEntry);
		}
		catch(Exception e)
		{
			theServerUpdateLocalPath = kServerUpdateLocalPath;
		}
		try
		{
			theServerUpdateClassName = (String) this.thePermanentStorage.readData(AutoUpdateComponent.kComponentID, kServerUpdateClassNameEntry);
		}
		catch(Exception e)
		{
			theServerUpdateClassName = kServerUpdateClassName;
		}
                try
                {
                        // Restores a description saved by an earlier run, so getUpdateAvailable
                        // and the next check can report it before the server is asked again.
                        theUpdateDescription = (String) this.thePermanentStorage.readData(AutoUpdateComponent.kComponentID, kUpdateDescription);
                }
                catch(Exception e)
                {
                        theUpdateDescription = null;
                }
		if(M11Debug.Invocations)
			M11Debug.exit(this);
	} /* public AutoUpdater(IPermanentStorage) */

	/**
	 * Registers an event consumer with the event producer.
	 *
	 * @param consumer the consumer to register.
	 */
	public void registerEventConsumer(IEventConsumer consumer)
	{
		if(M11Debug.Invocations)
			M11Debug.enter(this);
// Add the consumer to the list of consumers.
                theEventConsumers.addElement(consumer);
		if(M11Debug.Invocations)
			M11Debug.exit(this);
	} /* public void registerEventConsumer(IEventConsumer) */

	/**
	 * Removes the first matching registration, and throws RegistrationException when the consumer
	 * was not registered.
	 */
	public void unRegisterEventConsumer(IEventConsumer consumer)
		throws RegistrationException
	{
		if(M11Debug.Invocations)
			M11Debug.enter(this);
                if(!theEventConsumers.removeElement(consumer))
			throw new RegistrationException(2);
		if(M11Debug.Invocations)
			M11Debug.exit(this);
	} /* public void unRegisterEventConsumer(IEventConsumer) */

	/**
	 * Start method.
	 */
	public void start()
	{
		if(M11Debug.Invocations)
			M11Debug.enter(this);
		// A second call to start while the worker is running is ignored.
		if(!theRunningFlag)
		{
			// Every start resets the wait to three minutes, so the first check follows start by
			// that amount.
			theUpdateInterval = kInitialUpdateInterval;
			// The thread is named after the class's toString, for example "class " followed by the
			// full class name.
			theThread = new Thread(this, this.getClass().toString());
			theRunningFlag = true;
			theThread.start();
		}
		if(M11Debug.Invocations)
			M11Debug.exit(this);
	} /* public void start() */

	/**
	 * Stop method.
	 */
	public void stop()
	{
		if(M11Debug.Invocations)
			M11Debug.enter(this);
                if(theRunningFlag)
		{
			// Taking theLock first waits for any running check to finish. The flag and the
			// interrupt then land while the worker is waiting, or before it enters its next wait.
			synchronized(theLock)
			{
				theQuitFlag = true;
				// The interrupt makes the worker's wait throw InterruptedException. The loop then
				// sees theQuitFlag and run returns without another check.
				theThread.interrupt();
			}
		}
		if(M11Debug.Invocations)
			M11Debug.exit(this);
	} /* public void stop() */

	/**
	 * Runs a check on the caller's thread, so any events it posts are delivered on that thread. It
	 * blocks while the worker is checking, and the worker cannot start a check until this one
	 * ends.
	 */
	public void checkNow()
	{
		if(M11Debug.Invocations)
			M11Debug.enter(this);
		synchronized(theLock)
		{
			doCheckUpdate();
		}
		if(M11Debug.Invocations)
			M11Debug.exit(this);
	}
	/**
	 * Launch update method.
	 *
	 * @return true if able to launch.
	 */
	public boolean launchUpdate()
	{
		boolean result;

		if(M11Debug.Invocations)
			M11Debug.enter(this);
		//
		// Synchronize for update launch mutually exclusive
                //
		result = false;
		// Holding theLock keeps the download and launch from overlapping a check, which would
		// reset the update path and flags partway through.
		synchronized(theLock)
		{
			result = doLaunchUpdate();
		}
		if(M11Debug.Invocations)
			M11Debug.exit(this);
		return result;
	}

	public int getUpdateInterval()
	{
		if(M11Debug.Invocations)
			M11Debug.enter(this);

		// Integer division rounds down. A stored 604,800,000 ms gives 7, and 129,600,000 ms (a day
		// and a half) gives 1.
		int days = (int)(theStandardUpdateInterval / kOneDayInMilliseconds);

		// A stored value below one day is reported as 1, so the result is never below the lowest
		// value setUpdateInterval accepts.
		if (days < 1)
		{
			days = 1;
		}

		if(M11Debug.Invocations)
			M11Debug.exit(this);

		return days;
	}

	public boolean setUpdateInterval (int updateNewInterval )
	{
		if(M11Debug.Invocations)
			M11Debug.enter(this);
		boolean goodValue = false;

		// Only 1 to 14 days is accepted. Any other value leaves the interval unchanged and returns
		// false.
		if ( ( updateNewInterval >= 1 ) && ( updateNewInterval <= 14 ))
		{
			goodValue = true;
			// An int times a long is computed in long, so 14 days gives 1,209,600,000 ms. If the
			// storage write fails, the new value still applies until restart.
			theStandardUpdateInterval = ( updateNewInterval * kOneDayInMilliseconds );
			try
			{
				thePermanentStorage.writeData(AutoUpdateComponent.kComponentID, kUpdateIntervalEntry, new Long(theStandardUpdateInterval));
			}
			catch(Exception e)
			{
				// Well, just set it for this session...
			}
			// The interrupt only ends the worker's current wait without running a check. The loop
			// then starts a fresh wait using theUpdateInterval.
			if(theRunningFlag)
			{
				theThread.interrupt();
			}
		}

		if(M11Debug.Invocations)
			M11Debug.exit(this);

		return goodValue;
	}

	public void run()
	{
		if(M11Debug.Invocations)
			M11Debug.enter(this);
		if(M11Debug.IO)
			M11Debug.logThreadStart(this, "AutoUpdate Download Thread");
                        // Each pass waits up to theUpdateInterval. A timeout or a notify leads to
                        // a check, while an interrupt skips it and goes straight to the quit test.
                        while(!theQuitFlag)
			{
				synchronized(theLock)
				{
					try
					{
						// wait releases theLock while sleeping, so checkNow, launchUpdate and stop
						// can take it. The lock is held again for the whole check.
						theLock.wait(theUpdateInterval);
						// Woke up, restore wait time.
						doCheckUpdate();
					}
					catch(InterruptedException iEx)
					{
						// Wait interrupted
					}
				}
			}
			if(M11Debug.Invocations)
				M11Debug.exit(this);
	} /* public void run() */

	/**
	 * @return true if a server update is available.
	 */
        public boolean isUpdateAvailable()
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
			M11Debug.exit(this);
		}
		return(theServerUpdateAvailable);
	} 

	/**
	 * @return 1 if nothing is available, 2 if an update without description,
	 * 3 if a description only, 4 if both.
	 */
	public int getUpdateAvailable()
	{
		int status;

		status = 1;

		if(M11Debug.Invocations)
			M11Debug.enter(this);

		// Worked cases: flag true with no description gives 2, flag false with a description gives
		// 3, both give 4, and neither leaves 1.
		if (theServerUpdateAvailable && theUpdateDescription == null)
			status = 2;
		else if ((!theServerUpdateAvailable) && (theUpdateDescription != null))
			status = 3;
		else if (theServerUpdateAvailable && (theUpdateDescription != null))
			status = 4;

		if(M11Debug.Invocations)
			M11Debug.exit(this);

		return status;
	}

	/**
	 * Posts a created event to all it's consumers.
	 *
	 * @param event the event that happened.
	 */
	private void postEvent(Event event)
	{
		if(M11Debug.Invocations)
			M11Debug.enter(this);
                // Consumers run one after another on the posting thread, which is the worker, a
                // checkNow caller or a launchUpdate caller. An exception from one consumer stops
                // delivery to the rest and reaches that caller.
                Enumeration list = theEventConsumers.elements();
                while(list.hasMoreElements())
                {
                        ((IEventConsumer)list.nextElement()).update(event);
		}
		if(M11Debug.Invocations)
			M11Debug.exit(this);
	} /* private void postEvent(Event) */

	/**
	 * Check for update.
	 */
	private void doCheckUpdate()
	{
		if(M11Debug.Invocations)
			M11Debug.enter(this);
//
// Update Interval should be normal after we have woken up.
//
		theUpdateInterval = theStandardUpdateInterval;
//
// Reset update available parms
//
		theServerAutoUpdatePath = null;
//
// Request update path
//
		String strResult = requestUpdatePath(theServerAutoUpdateCheckPath);
		// Before this, the wait is set back to the standard interval, so only the first wait after
		// start is three minutes. A null result comes from a no-update reply, a non-OK response or
		// any error. In those cases parsing is skipped, and the flag and description from earlier
		// checks or from storage stay as they were; only the path has been cleared.
		if(strResult != null)
		{
//
// Set the auto-update path and update available flags
//
			parseUpdatePath(strResult);
		}
        
		// Consumers are notified when this check produced a path or when any description is known,
		// including one restored from storage.
		if((theServerAutoUpdatePath != null) || (theUpdateDescription != null))
                {
			// An update or an update description is available
//
// Update persistant data for future reference.
//
			try
			{
				// Storage failures are ignored; the in-memory fields still drive the events and
				// the launch.
				thePermanentStorage.writeData(AutoUpdateComponent.kComponentID, kUpdateAvailableEntry, new Boolean(theServerUpdateAvailable));
                        
				if(theServerAutoUpdatePath != null)
					thePermanentStorage.writeData(AutoUpdateComponent.kComponentID, kUpdatePathEntry, theServerAutoUpdatePath);
			}
                        catch(Exception pEx)
			{
			}
			// After an update has been launched, no more update events are posted.
			if(!theServerUpdateLaunched)
			{
				if(M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, "Server Update Available");

				Event updateEvent = null;

				// A description with no path gives a notify-only event. A path gives
				// UpdateAvailable, with or without a description.
				if (theUpdateDescription != null)
				{
					if (theServerAutoUpdatePath  == null)
					{
						updateEvent = new Event(
							NotifyOnlyUpdateAvailable.kOid, true,
                                                        AutoUpdateEventFormatter.getEventFormatter());
						// Writes the description back to storage so it is restored after a
						// restart.
						setUpdateDescription(theUpdateDescription);
					}
					else
					{
						updateEvent = new Event(
							UpdateAvailable.kOid, true,
							AutoUpdateEventFormatter.getEventFormatter());
						setUpdateDescription(theUpdateDescription);
					}
				}else
				{
					updateEvent = new Event(
						UpdateAvailable.kOid, true,
						AutoUpdateEventFormatter.getEventFormatter());
				}

				if (updateEvent != null)
				{
					// Post the update available event.
					postEvent(updateEvent);
				}
			}
		}
		if(M11Debug.Invocations)
			M11Debug.exit(this);
	} /* private void doCheckUpdate() */

	/**
	 * Request update path for given component.
	 * Posts request to the update server and returns path
	 * information if available, null if not.
	 *
	 * @return update path or null if none.
	 */
	private String requestUpdatePath(String strURLString)
	{
		String strReturn;
		if(M11Debug.Invocations)
			M11Debug.enter(this);
		if(M11Debug.Development)
			M11Debug.log(M11Debug.kSeverityDevelopment, "entering requestUpdatePath");
		strReturn = null;
		try
		{
			if(M11Debug.Development)
				M11Debug.log(strURLString);
			URL urlTarget = new URL(strURLString);
			URLConnection urlConn = urlTarget.openConnection();
			if(M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "opened URLConnection");
			HttpURLConnection urlConnect = (HttpURLConnection)urlConn;
			// POST with output and input enabled. The body is written before connect and
			// getResponseCode, which send the request.
			urlConnect.setRequestMethod("POST");
			urlConnect.setDoOutput(true);
			urlConnect.setDoInput(true);
			if(M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "set method to post");
			OutputStream post = urlConnect.getOutputStream();
			PrintStream postStream = new PrintStream(post);
			if(M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "got output stream");
			// Get information from DS, need strings
			String strValue = (String) doGet(Name.kOid);
                        // Each missing value is replaced by a default: Unknown, 0 for the dev
                        // build, English for the language and 5 for the level. This way every
                        // field is sent. Each value is URL-encoded as UTF-8 before it goes into
                        // the body.
                        if(strValue == null) strValue = kUnknown;
			String strName = URLEncoder.encode(strValue, kEncodingParam);
			strValue = (String) doGet(ProductVersion.kOid);
			if(strValue == null) strValue = kUnknown;
			String strVersion = URLEncoder.encode(strValue, kEncodingParam);
			strValue = (String) doGet(DevBuild.kOid);
			if(strValue == null) strValue = "0";
			String strDevBuild = URLEncoder.encode(strValue, kEncodingParam);
			
                        strValue = (String) doGet(OSName.kOid);
			if(strValue == null) strValue = kUnknown;
			String strOSName = URLEncoder.encode(strValue, kEncodingParam);
			
                        strValue = (String) doGet(OSVersion.kOid);
			if(strValue == null) strValue = kUnknown;
			String strOSVersion = URLEncoder.encode(strValue, kEncodingParam);
			// Version of the running JVM, read from the standard java.version property.
			strValue = System.getProperty("java.version");
			String strJVMVersion = URLEncoder.encode(strValue, kEncodingParam);
			strValue = (String) doGet(DisplayLanguage.kOid);
			if(strValue == null) strValue = kDefaultLanguage;
			String strLanguage = URLEncoder.encode(strValue, kEncodingParam);
			// Country code of the JVM default locale, for example US; it can be an empty string.
			strValue = Locale.getDefault().getCountry();
			String strCountry = URLEncoder.encode(strValue, kEncodingParam);
			String strComponent = URLEncoder.encode(kServerComponent, kEncodingParam);
			Integer iNodeLimit = (Integer)doGet(NodeLimit.kOid);
                        if(iNodeLimit == null) iNodeLimit = k5NodeLevel;
			String strLevel = URLEncoder.encode(iNodeLimit.toString(), kEncodingParam);
			strValue = (String)doGet(GUID.kOid);
			if (strValue == null) strValue = kUnknown;
                        String strUniqueID = URLEncoder.encode(strValue, kEncodingParam);

                        boolean hasMicrolink = false;
                        boolean hasUpslink = false;
                        String modelNames = "";
                        String firmwares = "";
                        String versions = "";
                        try {
                            // Get connected agent IPs
                            String devicesIP = (String)doGet(ManagerServerList.kOid);
                            // The agent addresses come as one comma-separated string. If it is
                            // null, split throws; the outer catch logs this, and the request still
                            // goes out with empty agent fields. An exception for one address is
                            // swallowed so the remaining addresses are still queried.
                            for (String deviceIP : devicesIP.split(",")) {
                                try {
                                    // Get device details
                                    InetAddress ip = InetAddress.getByName(deviceIP);
                                    if (ip != null) {
                                        // Each agent is asked four questions and counted only when
                                        // all four answers are non-null. This keeps the model,
                                        // firmware and version lists aligned entry for entry.
                                        String modelName = (String)queryAgent(ip, ModelName.kOid);
                                        if (modelName != null) {
                                            String firmwareRevision = (String)queryAgent(ip, FirmwareRevision.kOid);
                                            if (firmwareRevision != null) {
                                                String powerSourceID = (String)queryAgent(ip, PowerSourceID.kOid);
                                                if (powerSourceID != null) {
                                                    String agentVersion = (String)queryAgent(ip, com.meldevo.m11.ds.services.picard.ProductVersion.kOid);
                                                    if (agentVersion != null) {
                                                        modelNames += (modelName + "|");
                                                        firmwares += (firmwareRevision + "|");
                                                        versions += (agentVersion + "|");
                                                        // A power source ID containing microlink, in any
                                                        // case, sets hasMicrolink; any other ID sets
                                                        // hasUpslink. With mixed agents both can be true.
                                                        if (powerSourceID.toLowerCase().contains("microlink"))
                                                            hasMicrolink = true;
                                                        else
                                                            hasUpslink = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        } catch (Exception ex) {
                            if (M11Debug.Critical)
                                M11Debug.log(M11Debug.kSeverityCritical, "Can not get details about attached agents");
                            ex.printStackTrace();
                        }
                        // Drops the trailing separator. Two agents give A|B|, which becomes A|B
                        // and then encodes to A%7CB. With no agents the field is sent empty.
                        if (modelNames.endsWith("|"))
                            modelNames = modelNames.substring(0, modelNames.length() - 1);
                        modelNames = URLEncoder.encode(modelNames, kEncodingParam);
                        if (firmwares.endsWith("|"))
                            firmwares = firmwares.substring(0, firmwares.length() - 1);
                        firmwares = URLEncoder.encode(firmwares, kEncodingParam);
                        if (versions.endsWith("|"))
                            versions = versions.substring(0, versions.length() - 1);
                        versions = URLEncoder.encode(versions, kEncodingParam);
			
                		// Put the product, system and agent fields
			postStream.print(kProductNameField + kValueDelimiter +
				strName + kUpdateDelimiter);
			// The body is a single form-encoded line of the form
			// ProductName=...&ProductVersion=...&...&firmwares=...; each pair except the last ends
			// with the & delimiter.
			if(M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded product name: " + strName);
			postStream.print(kProductVersionField + kValueDelimiter +
				strVersion + kUpdateDelimiter);
			if(M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded product version: " + strVersion);
			postStream.print(kDevBuildField + kValueDelimiter +
				strDevBuild + kUpdateDelimiter);
			if(M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded dev build: " + strDevBuild);
			postStream.print(kOSNameField + kValueDelimiter +
				strOSName + kUpdateDelimiter);
			if(M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded OS name: " + strOSName);
			postStream.print(kOSVersionField + kValueDelimiter +
				strOSVersion + kUpdateDelimiter);
			if(M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded OS version: " + strOSVersion);
			postStream.print(kJVMVersionField + kValueDelimiter +
				strJVMVersion + kUpdateDelimiter);
			if(M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded JVM version: " + strJVMVersion);
			postStream.print(kLanguageField + kValueDelimiter +
				strLanguage + kUpdateDelimiter);
			if(M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded language: " + strLanguage);
			postStream.print(kCountryField + kValueDelimiter +
				strCountry + kUpdateDelimiter);
			if(M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded country: " + strCountry);
			postStream.print(kComponentField + kValueDelimiter +
				strComponent + kUpdateDelimiter);
			if(M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded component: " + strComponent);
			postStream.print(kProductLevel + kValueDelimiter +
				strLevel + kUpdateDelimiter);
			if(M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded level: " + strLevel);
			postStream.print(kServerUID + kValueDelimiter +
				strUniqueID + kUpdateDelimiter);
			if(M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded uniqueID: " + strUniqueID);
                        postStream.print(kHasMicrolink + kValueDelimiter + Boolean.toString(hasMicrolink) + kUpdateDelimiter);
                        if(M11Debug.Development)
                                M11Debug.log(M11Debug.kSeverityDevelopment, "hasMicrolink: " + hasMicrolink);
                        postStream.print(kHasUpslink + kValueDelimiter + Boolean.toString(hasUpslink) + kUpdateDelimiter);
                        if(M11Debug.Development)
                                M11Debug.log(M11Debug.kSeverityDevelopment, "hasUpslink: " + hasUpslink);
                        postStream.print(kModelNames + kValueDelimiter + modelNames + kUpdateDelimiter);
                        if(M11Debug.Development)
                                M11Debug.log(M11Debug.kSeverityDevelopment, "model names: " + modelNames);
                        postStream.print(kAgentVersions + kValueDelimiter + versions + kUpdateDelimiter);
                        if(M11Debug.Development)
                                M11Debug.log(M11Debug.kSeverityDevelopment, "agent versions: " + versions);
                        // firmwares is the last pair, so it has no trailing delimiter, and println
                        // ends the body with a line terminator.
                        postStream.println(kFirmwares + kValueDelimiter + firmwares);
                        if(M11Debug.Development)
                                M11Debug.log(M11Debug.kSeverityDevelopment, "firmwares: " + firmwares);
			urlConnect.connect();
			if(M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "connected");
                        // Any status other than 200 is logged and results in null.
                        if ( urlConnect.getResponseCode() == HttpURLConnection.HTTP_OK )
			{
				if(M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, "response is OK");
                        	InputStream thePipe = urlConnect.getInputStream();
				BufferedReader brSvc = new BufferedReader(new InputStreamReader(thePipe));
				// Only the first line of the reply is read; anything after it is ignored.
				String curLine = brSvc.readLine(); // Returns at first LineFeed
				if(M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, curLine);
				if ( curLine != null )
				{
                                        // A trimmed line equal to No Update Available, ignoring
                                        // case, gives null. Any other line is returned as the raw
                                        // key=value reply for parseUpdatePath.
                                        String theUpdateString = curLine.trim();
                                 //Check if no update available
                                 if (!theUpdateString.equalsIgnoreCase(kNoUpdateAvailable))
                                 {
                                         strReturn = theUpdateString;
                                         if(M11Debug.Critical)
                                                 M11Debug.log("update path :" + strReturn);
                                 }
                                 if(M11Debug.Development)
                                         M11Debug.log("update path :" + strReturn);
				}
				thePipe.close();
			}
                 else
                 {
                     if(M11Debug.Critical)
                                M11Debug.log("http ResponseCode: " + urlConnect.getResponseCode());
                        if(M11Debug.Critical)
                                 M11Debug.log("http ResponseMessage: " + urlConnect.getResponseMessage());
                 }
			postStream.close();
			urlConnect.disconnect();
		}
		catch(Exception e)
		{
			// Any failure, including a URL whose connection cannot be cast to HttpURLConnection,
			// is logged and returns null.
			if(M11Debug.Critical)
				M11Debug.log(M11Debug.kSeverityCritical, e);
			e.printStackTrace();
		}
		if(M11Debug.Invocations)
			M11Debug.exit(this);
		return(strReturn);
	} /* private String requestUpdatePath(String) */

	/**
	 * Send percent complete.
	 *
	 * @param i percentage.
	 */
	private void reportPctComplete(int i)
	{
		if(M11Debug.Invocations)
			M11Debug.enter(this);
                // Posts a DownloadProgress event with a single binding under the same object id,
                // holding the percentage as an Integer.
                if(M11Debug.Development)
                        M11Debug.log(M11Debug.kSeverityDevelopment, "Update download " + i + "% complete");
                // Build the download progress event, post it.
		Event downEvent = new Event(DownloadProgress.kOid);
		//Create variable binding
		VariableBinding varBind = new VariableBinding(DownloadProgress.kOid, new Integer(i));
		//Add vb to event
		downEvent.addVariableBinding(varBind);
                postEvent(downEvent);
		if(M11Debug.Invocations)
			M11Debug.exit(this);
	} /* private void reportPctComplete(int) */

	/**
	 * Attempt to download the given object.
	 *
	 * @param strURLString the URL to down load from.
	 */
	private boolean download(String strURLString, String strFilename)
	{
		boolean boolSuccess;
		
		if(M11Debug.Invocations)
			M11Debug.enter(this);
		if(M11Debug.Development)
			M11Debug.log(M11Debug.kSeverityDevelopment, strURLString, "download path");
		if(M11Debug.Development)
			M11Debug.log(M11Debug.kSeverityDevelopment, strFilename, "local path");
		boolSuccess = false;
		try
		{
			URL urlTarget = new URL(strURLString);
			HttpURLConnection urlConnect = (HttpURLConnection)urlTarget.openConnection();
			// A status other than 200 returns false without touching the local file.
			if(urlConnect.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				// With no local file name, a 200 status alone counts as success.
				if(strFilename != null)
				{
					// Create the destination
					File destFile = new File(strFilename);
					// The result of delete is not checked; FileOutputStream then creates the file
					// or truncates it.
					destFile.delete(); // Don't forget to delete!
					// Create the output stream
					FileOutputStream destStream = new FileOutputStream(destFile);
					InputStream is = urlConnect.getInputStream();
					// The content length drives the loop. An unknown length (-1) or 0 skips
					// reading; -1 then fails below, while 0 succeeds with an empty file.
					long iNumToLoad = (long)urlConnect.getContentLength();
					boolean boolDone = false;
					long iTotalLoaded = 0l;
					byte theBuffer[] = new byte[kBlockSize];
					int iPctComplete, iPctLast = 0;
//
// Write one buffer at a time to the stream until the content length is reached.
//
					while(!boolDone && iNumToLoad > 0)
					{
						int iNumRead = is.read(theBuffer);
						if(iNumRead != -1)
						{
							destStream.write(theBuffer, 0, iNumRead);
							iTotalLoaded += (long)iNumRead;
							iNumToLoad -= (long)iNumRead;
							// iTotalLoaded plus iNumToLoad always equals the content length, so
							// this is loaded divided by total: 65,536 of 1,000,000 bytes gives 6.
							iPctComplete = (int)((iTotalLoaded * 100) / (iTotalLoaded + iNumToLoad));
							// Progress is reported only after a rise of at least 2 points. For
							// example, 6 is reported, then 13 once the total reaches 131,072, so a
							// download posts at most 50 progress events.
							if((iPctComplete - iPctLast) >= 2)
							{
								iPctLast = iPctComplete;
								reportPctComplete(iPctComplete);
							}
						}
						else boolDone = true;
					}
//
// If all was written, the download succeeded.
// 
					is.close();
					destStream.close();
					// Success needs exactly the announced length. If the stream ends early,
					// iNumToLoad is still positive and the partial file is deleted.
					if(iNumToLoad == 0) boolSuccess = true;
					else destFile.delete();
				}
				else boolSuccess = true;
			}
			urlConnect.disconnect();
		}
		catch(Exception e)
		{
			// Any exception is logged only in development mode, and the method returns false.
			if(M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, e);
		}
		if(M11Debug.Invocations)
			M11Debug.exit(this);
		return boolSuccess;
	} /* private boolean download(String, String) */

	/**
	 * Launch the update. Downloads the server update and starts it
	 * in a separate Java process.
	 */
	private boolean doLaunchUpdate()
	{
		if(M11Debug.Invocations)
			M11Debug.enter(this);
//
// Invoke the update of the server
//
		if(theServerUpdateAvailable && !theServerUpdateLaunched)
		{
//
// Download the update jar for the server.
//
			boolean success = download(
				theServerAutoUpdatePath,
				theServerUpdateLocalPath);
			if(success)
			{
//
// Launch the server update.
//
        // WARNING!!! This part is system dependent and requires a valid
        // Java location (an executable Java VM) to successfully execute.
        		String[] theCommands = new String[3];
        		// Uses the java binary under the running JVM's java.home, so the update runs on
        		// the same Java installation.
        		theCommands[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			// Puts the downloaded jar ahead of the current class path, so its classes win over
			// same-named classes already on the path.
			theCommands[1] = "-Djava.class.path=" + theServerUpdateLocalPath + File.pathSeparator + System.getProperty("java.class.path");
        		theCommands[2] = theServerUpdateClassName;
//
// Execute the update.
//
			try
			{
                        	// exec returns once the process has started. Its exit status and
                        	// output are not read, so a launch result of true only means the
                        	// process started.
                        	Runtime.getRuntime().exec(theCommands);
				if(M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, "Server Update launched");
        			theServerUpdateLaunched = true;
			}
			catch(Exception e)
			{
				theServerUpdateLaunched = false;
			}
			} // end if(success)
			else
			{
				// A failed download clears the flag both in memory and in storage, so another
				// launch needs a later check to set it again.
				theServerUpdateAvailable = false;
				try
				{
					thePermanentStorage.writeData(AutoUpdateComponent.kComponentID, kUpdateAvailableEntry, new Boolean(theServerUpdateAvailable));
				}
				catch(Exception pEx)
				{
				}
			} // end 'else download failed'.
		} // end if(theServerUpdateAvailable && !theServerUpdateLaunched)
		if(M11Debug.Invocations)
			M11Debug.exit(this);
		return(theServerUpdateLaunched);
	} /* private boolean doLaunchUpdate() */

    /**
     * @param dataSource The data source to set.
     */
    public void setDataSource(IDataSource dataSource)
    {
        // Must be set before the first check, because doGet and queryAgent read every value
        // through it.
        theDataSource = dataSource;
    }

	// Simplifies the 'get()' syntax.
	private Object doGet(ObjectId oid)
	{
		if(M11Debug.Invocations)
			M11Debug.enter(this);
		// Any failure, including a missing data source or binding, returns null, and callers
		// replace null with a default.
		try
		{
			return theDataSource.get(oid).getValue();
		}
		catch(Exception e)
		{
			if(M11Debug.Critical)
				M11Debug.log(e);
			return null;
		}
		finally
		{
			if(M11Debug.Invocations)
				M11Debug.exit(this);
		}
	}

	String getUpdateDescription()
	{
		if(M11Debug.Invocations)
			M11Debug.enter(this);
		if(M11Debug.Invocations)
			M11Debug.exit(this);
		return theUpdateDescription;
	}
	/**
	 * Stores the description in memory even when saving it fails, and returns whether the storage
	 * write succeeded.
	 */
	private boolean setUpdateDescription(String updateUrl)
	{
		boolean stringSaved = false;

		if(M11Debug.Invocations)
			M11Debug.enter(this);
		theUpdateDescription = updateUrl;
		try
		{
			thePermanentStorage.writeData(AutoUpdateComponent.kComponentID,
				kUpdateDescription, theUpdateDescription);
			stringSaved = true;
		}
		catch(Exception e)
		{
			stringSaved = false;
		}
		finally
		{
			if(M11Debug.Invocations)
				M11Debug.exit(this);
		}
		return stringSaved;
	}
	/**
	 * Parse the response from the update check. Set some internal fields.
	 */
        private void parseUpdatePath(String strUpdatePath)
	{
        	String strValue = "";
        	String strMatch = "";
		
		if(strUpdatePath != null)
		{
        // Clear the flags set by prior additions.
        		theServerAutoUpdatePath = null;
			// Each parsed reply replaces all earlier state: the flag, path and description start
			// cleared, so an item missing from the reply is dropped.
			theServerUpdateAvailable = false;
			theUpdateDescription = null;
			// readData runs first, so a missing entry throws and removeData is skipped for that
			// key.
			try
			{
                // Remove any previous flag entries in permanent storage.
				thePermanentStorage.readData(
                                         AutoUpdateComponent.kComponentID,
					kUpdateAvailableEntry);
				thePermanentStorage.removeData(
                                         AutoUpdateComponent.kComponentID,
					kUpdateAvailableEntry);
			}
			catch(Exception ex)
			{
			}
			try
			{
				thePermanentStorage.readData(
                                        AutoUpdateComponent.kComponentID,
					kUpdatePathEntry);
				thePermanentStorage.removeData(
					AutoUpdateComponent.kComponentID,
					kUpdatePathEntry);
			}
			catch(Exception ex)
			{
			}
			// Splits the reply on &, so URL=abc&DESC=def gives the pairs URL=abc and DESC=def.
			StringTokenizer strTokens =
				new StringTokenizer(
					strUpdatePath, kUpdateDelimiter);
                while(strTokens.hasMoreTokens())
				{
                	strMatch = strTokens.nextToken();
					// Splitting again on = with the delimiters returned keeps every = in the
					// value. URL=abc= yields URL, =, abc, = and the value abc=. A pair such as
					// URL= has only two tokens and is skipped.
					StringTokenizer strValueTokens =
						new StringTokenizer(
							strMatch, kValueDelimiter, true);
					if(strValueTokens.countTokens() >= 3)
					{
						// Keys are matched case-sensitively, and keys other than DESC and URL are
						// ignored.
						String strKey = strValueTokens.nextToken();
//
// Skip the '='
//
						strValueTokens.nextToken();
//
// Strictly speaking there can be only one path,
// but we will allow for the 'url-in-pieces' problem.
//
						strValue = strValueTokens.nextToken();
						while(strValueTokens.hasMoreTokens()) strValue += strValueTokens.nextToken();
//
// See what key it is.
//
						if(strKey.equals(kDesc))
	                    {
                           // The value is decoded with Base64.decode and turned into a String. A
                           // decoded text that is not a well-formed URL is dropped; a valid one is
                           // kept and also marks an update as available.
                           theUpdateDescription = new String(Base64.decode(strValue.toCharArray()));
                        	   try {
                        	      //convert to url to check if valid
                        		   new URL(theUpdateDescription);
                        		   theServerUpdateAvailable = true;
								} catch (MalformedURLException eMalEx)
								{
									theUpdateDescription = null;
								}
	                     }
						else if(strKey.equals(kURL))
						{
							// The URL value is decoded the same way but not checked with the URL
							// constructor.
							theServerAutoUpdatePath = new String(Base64.decode(strValue.toCharArray()));
							theServerUpdateAvailable = true;
						}
					}
				}
		}
	}

        /**
         * Sends one request for oid to the agent at target through the data source's
         * CommunicateToAgent binding. It returns the agent's value, or null when the reply carries
         * an exception. Data source exceptions propagate, and the generic cast is unchecked, so a
         * type mismatch shows up at the caller's cast.
         */
        protected <E> E queryAgent(InetAddress target, ObjectId oid) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
            AgentRequest ar = new AgentRequest();
            ar.setDestinationAddress(target);
            ar.setObjectId(oid);
            ar.setRequestType(1);
            // The reply comes back as the AgentRequest value of the returned binding.
            ar = (AgentRequest) theDataSource.get(CommunicateToAgent.kOid, ar).getValue();
            if (ar.getException() == null) {
                return (E) ar.getValue();
            } else {
                return null;
            }
        }
}
