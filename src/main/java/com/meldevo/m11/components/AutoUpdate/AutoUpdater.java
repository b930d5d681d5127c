/*
 * Polls an update server over HTTPS and, when it offers a server update, notifies registered event
 * consumers, then on request downloads and launches it. A background thread from start() waits on
 * theLock for the current interval and then calls doCheckUpdate, which posts a form of product and
 * platform details and parses the single-line reply into an update address and description. The
 * results are kept in fields and in permanent storage, so a restarted instance reads back the last
 * known state. checkNow, launchUpdate and the worker all run their work while holding theLock, so
 * checks and launches never overlap.
 */
package com.meldevo.m11.components.AutoUpdate;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IAutoUpdate;
import com.meldevo.datamodel.IPCBESettings;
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
import com.meldevo.m11.ds.Consolidator.Servers.NodeLimit;
import com.meldevo.m11.ds.arch.application.Name;
import com.meldevo.m11.ds.events.consolidatorEvents.AutoUpdate.DownloadProgress;
import com.meldevo.m11.ds.events.consolidatorEvents.AutoUpdate.NotifyOnlyUpdateAvailable;
import com.meldevo.m11.ds.events.consolidatorEvents.AutoUpdate.UpdateAvailable;
import com.meldevo.m11.ds.services.picard.DisplayLanguage;
import com.meldevo.m11.ds.services.picard.OSName;
import com.meldevo.m11.ds.services.picard.OSVersion;
import com.meldevo.m11.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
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
 * Acts as an event producer for update and progress events, reads product details from an
 * IDataSource, and runs itself as the polling thread.
 */
public class AutoUpdater implements IEventProducer, IDataConsumer, Runnable, IAutoUpdate
{
	/**
	 * theRunningFlag guards start and stop against double calls; theQuitFlag tells the worker loop
	 * to end.
	 */
	private boolean theRunningFlag = false;
	private boolean theQuitFlag = false;

	/**
	 * theServerUpdateAvailable is true only when the last parsed reply held a URL entry that
	 * parsed as a URL; theServerUpdateLaunched stays true once a launch succeeds, which stops
	 * further events and launches in this instance.
	 */
	private boolean theServerUpdateAvailable = false;
	private boolean theServerUpdateLaunched = false;

	private IPermanentStorage thePermanentStorage = null;
	/**
	 * Consumers are notified in registration order.
	 */
	private Vector theEventConsumers = new Vector();

	private IDataSource theDataSource = null;

	private Thread theThread = null;
	/**
	 * Monitor shared by the worker's timed wait, checkNow and launchUpdate; nothing calls notify
	 * on it, so the wait ends by timeout or interrupt.
	 */
	private Object theLock = new Object();
	/**
	 * Delay before the next check: 20 seconds right after start, then set to
	 * theStandardUpdateInterval by each check.
	 */
	private long theUpdateInterval = kInitialUpdateInterval;

		/**
		 * Interval between regular checks in milliseconds, persisted under AutoUpdateInterval and
		 * set in whole days between 1 and 14.
		 */
		private long theStandardUpdateInterval = kDefaultStandardUpdateInterval;

	private static final long kInitialUpdateInterval = 20000L;        // 20 seconds
	private static final long kOneWeekInMilliseconds = 604800000L;    // 1 week
	private static final long kOneDayInMilliseconds = 86400000L;      // 1 day
	private static final long kDefaultStandardUpdateInterval = kOneWeekInMilliseconds; // 1 week

	private static final String kLocalUpdateDir = "ProductUpdates";

	/**
	 * Buffer size for each read while downloading the update file.
	 */
	private static final int kBlockSize = 64 * 1024; // 64k
	private String theServerAutoUpdatePath = "";
	private String theUpdateDescription;

	private static final String kServerAutoUpdateCheckPath = "https://autoupdate.vendor.example/pcbe/autoupdate.cfm";
	private String theServerAutoUpdateCheckPath = kServerAutoUpdateCheckPath;

	/**
	 * Relative path, so the jar lands under ProductUpdates in the process's working directory.
	 */
	private static final String kServerUpdateLocalPath = new StringBuffer().append(kLocalUpdateDir).append(File.separator).append("server_update.jar").toString();
	private String theServerUpdateLocalPath = kServerUpdateLocalPath;

	private static final String kServerUpdateClassName = "ServerUpdate";
	private String theServerUpdateClassName = kServerUpdateClassName;

	private static final String kServerComponent = "Server";

	/**
	 * Reply line that means no update; it is compared ignoring case after trimming.
	 */
	private String kNoUpdateAvailable = "No Update Available";

	/**
	 * Keys under which state and overrides are kept in permanent storage for
	 * AutoUpdateComponent.kComponentID.
	 */
	private static final String kUpdateAvailableEntry = "ServerUpdateAvailable";
	private static final String kUpdateIntervalEntry = "AutoUpdateInterval";
	private static final String kUpdatePathEntry = "ServerUpdatePath";
	private static final String kUpdateCheckPathEntry = "ServerUpdateCheckPath";
	private static final String kServerUpdateLocalPathEntry = "ServerUpdateLocalPath";
	private static final String kServerUpdateClassNameEntry = "ServerUpdateClassName";

	/**
	 * Form field names posted to the check address, each sent as name=value joined by "&".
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
	private static final String kProductLevel = "ProductLevel";
	private static final String kServerUID = "ServerID";
	private static final String kUnknown = "Unknown";
	private static final String kDefaultLanguage = "English";
	private static final String kUpdateDelimiter = "&";
	private static final String kValueDelimiter = "=";
	private static final String kUpdateDescription = "UpdateDescription";
	private static final String kURL = "URL";
	private static final String kDesc = "DESC";

	/**
	 * Product level sent when the data source yields no node limit.
	 */
	private static final Integer k5NodeLevel = new Integer(5);

	private static final String kEncodingParam = "UTF-8";

	/**
	 * Runs once per JVM and changes process-wide settings: it registers the SunJSSE provider and
	 * sets the URL protocol handler package and the SSL trust store file name.
	 */
	static
	{
		Security.addProvider(Security.getProvider("SunJSSE"));
		System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
		System.setProperty("javax.net.ssl.trustStore", "apccert");
	}
	/**
		* Constructor
		*/
	public AutoUpdater(IPermanentStorage theStorage)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		thePermanentStorage = theStorage;

		// Each entry falls back to its default on any exception; for the Boolean and Long entries
		// a missing (null) value also falls back because unboxing null throws, while a null String
		// result is kept as null.
		try
		{
		theServerUpdateAvailable = ((Boolean) thePermanentStorage.readData(AutoUpdateComponent.kComponentID, kUpdateAvailableEntry)).booleanValue();
		} catch (Exception e)
		{
			theServerUpdateAvailable = false;
		}

		try
		{
			theServerAutoUpdatePath = (String) thePermanentStorage.readData(AutoUpdateComponent.kComponentID, kUpdatePathEntry);
		} catch (Exception e)
		{
			theServerAutoUpdatePath = "";
		}

		try
		{
		theStandardUpdateInterval = ((Long) thePermanentStorage.readData(AutoUpdateComponent.kComponentID, kUpdateIntervalEntry)).longValue();
		} catch (Exception e)
		{
			theStandardUpdateInterval = kDefaultStandardUpdateInterval;
		}

		try
		{
		theServerAutoUpdateCheckPath = (String) thePermanentStorage.readData(AutoUpdateComponent.kComponentID, kUpdateCheckPathEntry);
		} catch (Exception e)
		{
			theServerAutoUpdateCheckPath = kServerAutoUpdateCheckPath;
		}

		try
		{
		theServerUpdateLocalPath = (String) thePermanentStorage.readData(AutoUpdateComponent.kComponentID, kServerUpdateLocalPathEntry);
		} catch (Exception e)
		{
			theServerUpdateLocalPath = kServerUpdateLocalPath;
		}

		try
		{
		theServerUpdateClassName = (String) thePermanentStorage.readData(AutoUpdateComponent.kComponentID, kServerUpdateClassNameEntry);
		} catch (Exception e)
		{
			theServerUpdateClassName = kServerUpdateClassName;
		}

		try
		{
			theUpdateDescription = (String) thePermanentStorage.readData(AutoUpdateComponent.kComponentID, kUpdateDescription);
		} catch (Exception e)
		{
			theUpdateDescription = null;
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
		* Registers an event consumer to receive events.
		*
		* @param theEventConsumer an object implementing IEventConsumer
		*/
	public void registerEventConsumer(IEventConsumer theEventConsumer)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		theEventConsumers.addElement(theEventConsumer);

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
		* Removes an event consumer from the list of event consumers.
		*
		* @param theEventConsumer an object implementing IEventConsumer
		* @exception RegistrationException
		* @see RegistrationException
		*/
	public void unRegisterEventConsumer(IEventConsumer theEventConsumer) throws RegistrationException
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		// removeElement returns false when the consumer was never registered, which is reported as
		// RegistrationException code 2.
		if (!theEventConsumers.removeElement(theEventConsumer))
			throw new RegistrationException(2);

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
		* Begins periodic checking for autoupdate
		*/
	public void start()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		// A repeated start while running does nothing; a fresh start resets the first wait to 20
		// seconds.
		if (!theRunningFlag)
		{
			theUpdateInterval = kInitialUpdateInterval;
			theQuitFlag = false;
			theThread = new Thread(this);
			theRunningFlag = true;
			theThread.start();
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
		* Stops periodic checking for autoupdate
		*/
	public void stop()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		if (theRunningFlag)
		{
			synchronized (theLock)
			{
				theQuitFlag = true;
				theRunningFlag = false;
				// The interrupt breaks the worker out of its wait; with theQuitFlag set the loop
				// then exits without checking.
				theThread.interrupt();
			}
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
		* Checks for autoupdate immediately
		*/
	public void checkNow()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		// Blocks while the worker is inside a check, but not while it is waiting, since wait
		// releases the lock.
		synchronized (theLock)
		{
			doCheckUpdate();
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
		* Launches an update (if available)
		*/
	public boolean launchUpdate()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		boolean flag = false;
		synchronized (theLock)
		{
			flag = doLaunchUpdate();
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return flag;
	}

	/**
		* Gets the autoupdate interval
		*
		* @return the autoupdate interval in days
		*/
	public int getUpdateInterval()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		// Integer division in whole days; for example 604800000 / 86400000 gives 7, and anything
		// under one day reports 1.
		int iDays = (int) (theStandardUpdateInterval / kOneDayInMilliseconds);

		if (iDays < 1)
			iDays = 1;

		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return iDays;
	}

	/**
		* Sets the autoupdate interval
		*
		* @param theInterval autoupdate interval in days
		*/
	public boolean setUpdateInterval(int theInterval)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		boolean bResult = false;

		// Values outside 1 to 14 are refused and return false without changing anything.
		if ((theInterval >= 1) && (theInterval <= 14))
		{
			bResult = true;

			// The int is widened to long before multiplying, so 14 days gives 1209600000 without
			// overflow.
			theStandardUpdateInterval = theInterval * kOneDayInMilliseconds;

			try
			{
				thePermanentStorage.writeData(AutoUpdateComponent.kComponentID, kUpdateIntervalEntry, new Long(theStandardUpdateInterval));
			}

			catch (Exception e)
			{
			}

			// Wakes the worker early; the wait then starts over with theUpdateInterval, which
			// takes the new value at the next check.
			if (theRunningFlag)
				theThread.interrupt();
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return bResult;
	}

	/**
		* Executes an autoupdate thread
		*/
	public void run()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		if (M11Debug.IO)
			M11Debug.logThreadStart(this, "AutoUpdate Download Thread");

		// Comparing with theThread lets an older thread exit if start created a newer one after a
		// stop.
		while (!theQuitFlag && theThread == Thread.currentThread())
		{
			synchronized (theLock)
			{
				try
				{
					// An interrupt skips the check for this pass and loops back to wait again.
					theLock.wait(theUpdateInterval);
					doCheckUpdate();
				}

				catch (InterruptedException e)
				{
				}
			}
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
		* @return indicates if update is available or not
		*/
	public boolean isUpdateAvailable()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return (theServerUpdateAvailable);
	}

	/**
		* @return true while the last check found no update to download
		*/
	public boolean isUpToDate()
	{
		return (!theServerUpdateAvailable);
	}

	/**
		* @return the address of the update the last check found
		*/
	public String getAutoUpdateValue()
	{
		return (theServerAutoUpdatePath);
	}

	/**
	 * Encodes the state as a code: 1 for no update and no description, 2 for an update without
	 * description, 3 for a description only, 4 for both.
	 */
	public int getUpdateAvailable()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		int retval = 1;
		if ((theServerUpdateAvailable) && (theUpdateDescription == null))
			retval = 2;
		else
		{
			if ((!theServerUpdateAvailable) && (theUpdateDescription != null))
				retval = 3;
			else
			{
				if ((theServerUpdateAvailable) && (theUpdateDescription != null))
					retval = 4;
			}
		}
		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return retval;
	}

	/**
		* Send event to all consumers
		*/
	private void postEvent(Event theEvent)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		// An exception from any consumer's update stops the loop and reaches the caller of
		// postEvent.
		Enumeration eEvents = theEventConsumers.elements();
		while (eEvents.hasMoreElements())
			((IEventConsumer) eEvents.nextElement()).update(theEvent);

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
		* Checks for updates and notifies the consumers
		*/
	private void doCheckUpdate()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		// Later regular waits use the standard interval, whatever triggered this check.
		theUpdateInterval = theStandardUpdateInterval;
		String sPreviousPath = theServerAutoUpdatePath;
		// Cleared so the checks below see only an address found in this reply; it is restored
		// below when the request yields nothing.
		theServerAutoUpdatePath = null;
		String sVal = requestUpdatePath(theServerAutoUpdateCheckPath);
		if (sVal != null)
			parseUpdatePath(sVal);

		// When the request returned null, parseUpdatePath did not run, so a description kept from
		// earlier can still take this branch with a null path and post NotifyOnlyUpdateAvailable.
		if ((theServerAutoUpdatePath != null) || (theUpdateDescription != null))
		{

			try
			{
				thePermanentStorage.writeData(AutoUpdateComponent.kComponentID, kUpdateAvailableEntry, new Boolean(theServerUpdateAvailable));
				if (theServerAutoUpdatePath != null)
					thePermanentStorage.writeData(AutoUpdateComponent.kComponentID, kUpdatePathEntry, theServerAutoUpdatePath);
			}

			catch (Exception e)
			{
			}

			// After a launch, availability is still stored but consumers are no longer told.
			if (!theServerUpdateLaunched)
			{
				if (M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, "Server Update Available");

				Event oEvent = null;
				// A description with no address becomes a notify-only event; otherwise an
				// UpdateAvailable event is posted, and the description is persisted when present.
				if (theUpdateDescription != null)
					if (theServerAutoUpdatePath == null)
					{
						oEvent = new Event(NotifyOnlyUpdateAvailable.kOid, true, AutoUpdateEventFormatter.getEventFormatter());
						setUpdateDescription(theUpdateDescription);
					}

					else
					{
						oEvent = new Event(UpdateAvailable.kOid, true, AutoUpdateEventFormatter.getEventFormatter());
						setUpdateDescription(theUpdateDescription);
					}
				else
					oEvent = new Event(UpdateAvailable.kOid, true, AutoUpdateEventFormatter.getEventFormatter());
				if (oEvent != null)
					postEvent(oEvent);
			}
		}
		// A failed request or a "No Update Available" reply both give null, which keeps the
		// previous address.
		if (sVal == null)
			theServerAutoUpdatePath = sPreviousPath;
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
		* Requests the update path from the update URL
		*/
	private String requestUpdatePath(String theURLStr)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		if (M11Debug.Development)
			M11Debug.log(M11Debug.kSeverityDevelopment, "entering requestUpdatePath");

		String theUpdatePath = null;

		try
		{
			URL theURL = new URL(theURLStr);
			URLConnection urlConn = theURL.openConnection();

				if (M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, "opened URLConnection");

			// A non-HTTP address makes this cast throw, which the catch below turns into a null
			// result.
			HttpURLConnection httpConn = (HttpURLConnection) urlConn;

			httpConn.setRequestMethod("POST");
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);

			if (M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "set method to post");

			OutputStream os = httpConn.getOutputStream();
			PrintStream p = new PrintStream(os);

			if (M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "got output stream");

			// Every value missing from the data source gets a fallback, so all eleven fields are
			// always posted.
			String theStr = (String) doGet(Name.kOid);
			if (theStr == null)
				theStr = kUnknown;
			String theEncStr = URLEncoder.encode(theStr, kEncodingParam);

			theStr = (String) doGet(ProductVersion.kOid);
			// no server version on an agent's bus: the agent's version is its settings model's
			IPCBESettings theSettings = DataModelRegistry.getDataModel(IPCBESettings.class);
			if (theStr == null && theSettings != null)
				theStr = theSettings.getProductVersion();
			if (theStr == null)
				theStr = kUnknown;
			String theVersionStr = URLEncoder.encode(theStr, kEncodingParam);

			theStr = (String) doGet(DevBuild.kOid);
			if (theStr == null)
				theStr = "0";
			String theDevStr = URLEncoder.encode(theStr, kEncodingParam);

			theStr = (String) doGet(OSName.kOid);
			if (theStr == null)
				theStr = kUnknown;
			String theOSStr = URLEncoder.encode(theStr, kEncodingParam);

			theStr = (String) doGet(OSVersion.kOid);
			if (theStr == null)
				theStr = kUnknown;
			String theOSVerStr = URLEncoder.encode(theStr, kEncodingParam);

			theStr = System.getProperty("java.version");
			String theJVMVerStr = URLEncoder.encode(theStr, kEncodingParam);

			theStr = (String) doGet(DisplayLanguage.kOid);
			if (theStr == null)
				theStr = kDefaultLanguage;
			String theLocaleStr = URLEncoder.encode(theStr, kEncodingParam);

			theStr = Locale.getDefault().getCountry();
			String theCountryStr = URLEncoder.encode(theStr, kEncodingParam);

			theStr = kServerComponent;
			String theComponentStr = URLEncoder.encode(theStr, kEncodingParam);

			// NodeLimit is read as an Integer; a different type throws ClassCastException and the
			// whole request returns null.
			Integer theValue = (Integer) doGet(NodeLimit.kOid);
			if (theValue == null)
				theValue = k5NodeLevel;
			theStr = theValue.toString();
			String theLevelStr = URLEncoder.encode(theStr, kEncodingParam);

			theStr = (String) doGet(GUID.kOid);
			if (theStr == null)
				theStr = kUnknown;
			String theUniqueIdStr = URLEncoder.encode(theStr, kEncodingParam);

			// The body reads ProductName=...&ProductVersion=...& and so on, with each value
			// URL-encoded as UTF-8.
			p.print(kProductNameField + kValueDelimiter + theEncStr + kUpdateDelimiter);
			if (M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded product name " + theEncStr);

			p.print(kProductVersionField + kValueDelimiter + theVersionStr + kUpdateDelimiter);
			if (M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded product version " + theVersionStr);

			p.print(kDevBuildField + kValueDelimiter + theDevStr + kUpdateDelimiter);
			if (M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded dev build " + theDevStr);

			p.print(kOSNameField + kValueDelimiter + theOSStr + kUpdateDelimiter);
			if (M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded OS name " + theOSStr);

			p.print(kOSVersionField + kValueDelimiter + theOSVerStr + kUpdateDelimiter);
			if (M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded OS version " + theOSVerStr);

			p.print(kJVMVersionField + kValueDelimiter + theJVMVerStr + kUpdateDelimiter);
			if (M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded JVM version " + theJVMVerStr);

			p.print(kLanguageField + kValueDelimiter + theLocaleStr + kUpdateDelimiter);
			if (M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded language " + theLocaleStr);

			p.print(kCountryField + kValueDelimiter + theCountryStr + kUpdateDelimiter);
			if (M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded country " + theCountryStr);

			p.print(kComponentField + kValueDelimiter + theComponentStr + kUpdateDelimiter);
			if (M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded component" + theComponentStr);

			p.print(kProductLevel + kValueDelimiter + theLevelStr + kUpdateDelimiter);
			if (M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded level " + theLevelStr);

			// The last field has no trailing "&"; println ends the body with a line separator.
			p.println(kServerUID + kValueDelimiter + theUniqueIdStr);
			if (M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "encoded uniqueID " + theUniqueIdStr);

			httpConn.connect();

			if (M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "connected");

			// Any status other than 200 leaves the result null.
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				if (M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, "response is OK");

				InputStream buffReader = httpConn.getInputStream();
				 BufferedReader bReader = new BufferedReader(new InputStreamReader(buffReader));
				// Only the first line of the reply is used; an empty body gives null from readLine
				// and so no update.
				String sLine = bReader.readLine();

				if (M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, sLine);

				if (sLine != null)
				{
					sLine = sLine.trim();
					if (!sLine.equalsIgnoreCase(kNoUpdateAvailable))
						theUpdatePath = sLine;
				}
				buffReader.close();
			}

			p.close();
			httpConn.disconnect();
		}

		catch (Exception e)
		{
			if (M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, e);
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return theUpdatePath;
	}

	/**
		* Reports download progress
		*/
	private void reportPctComplete(int iPctComplete)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		if (M11Debug.Development)
			M11Debug.log(M11Debug.kSeverityDevelopment, "Update download " + iPctComplete + "% complete");
		Event oEvent = new Event(DownloadProgress.kOid);
		oEvent.addVariableBinding(new VariableBinding(DownloadProgress.kOid, new Integer(iPctComplete)));
		postEvent(oEvent);

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
		* Performs a file download
		*/
	private boolean download(String theURLStr, String theLocalPath)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		if (M11Debug.Development)
			M11Debug.log(M11Debug.kSeverityDevelopment, theURLStr, "download path");

		if (M11Debug.Development)
			M11Debug.log(M11Debug.kSeverityDevelopment, theLocalPath, "local path");

		boolean bSuccess = false;
		try
		{
			URL theURL = new URL(theURLStr);
			HttpURLConnection httpConn = (HttpURLConnection) theURL.openConnection();

			// The GET request is sent when the status code is first read; without 200 the call
			// returns false.
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				// A null local path counts as success without reading the body.
				if (theLocalPath != null)
				{
					File theFile = new File(theLocalPath);
					theFile.delete();

					FileOutputStream fos = new FileOutputStream(theFile);
					InputStream buffReader = httpConn.getInputStream();

					// getContentLength returns -1 when the length is unknown; the loop then never
					// runs, the amount left is not 0, and the empty file is deleted.
					long lFileSize = httpConn.getContentLength();
					long lAmountLeft = lFileSize;
					int iLastPctReported = 0;
					int iPctComplete = 0;

					byte[] b = new byte[kBlockSize];
					int iBytesRead = 0;

					// Reads until the advertised length is consumed, so a zero-length body
					// succeeds with an empty file.
					while (lAmountLeft > 0)
					{
						iBytesRead = buffReader.read(b);

						if (iBytesRead == -1)
							break;
						fos.write(b, 0, iBytesRead);
						lAmountLeft -= iBytesRead;

						// Share of the length read so far; for 1000000 bytes after one 65536-byte
						// block, (65536 * 100) / 1000000 gives 6.
						iPctComplete = (int) ((lFileSize - lAmountLeft) * 100L / lFileSize);

						// Progress events go out only after a gain of at least 2 points, which
						// caps them at about 50 per download.
						if ((iPctComplete - iLastPctReported) >= 2)
						{
							reportPctComplete(iPctComplete);
							iLastPctReported = iPctComplete;
						}
					}

					buffReader.close();
					fos.close();

					// A stream that ends early leaves bytes outstanding, and the partial file is
					// removed.
					if (lAmountLeft == 0)
						bSuccess = true;
					else
						theFile.delete();
				}

				else
					bSuccess = true;
			}
			httpConn.disconnect();
		}

		catch (Exception e)
		{
			if (M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, e);
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return (bSuccess);
	}

	/**
		* Launches any applicable updates
		*/
	private boolean doLaunchUpdate()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		// Only one launch per instance; later calls return the stored result without downloading
		// again.
		if (theServerUpdateAvailable && !theServerUpdateLaunched)
		{
			// The command starts a new Java process from the running JVM's home, with the
			// downloaded jar placed first on the class path ahead of this process's class path,
			// and runs theServerUpdateClassName as its main class.
			if (download(theServerAutoUpdatePath, theServerUpdateLocalPath))
			{
				String[] theArgs = new String[3];
				theArgs[0] = new StringBuffer().append(System.getProperty("java.home")).append(File.separator).append("bin").append(File.separator).append("java").toString();
				theArgs[1] = new StringBuffer().append("-Djava.class.path=").append(theServerUpdateLocalPath).append(File.pathSeparator).append(System.getProperty("java.class.path")).toString();
				theArgs[2] = theServerUpdateClassName;
				try
				{
					Runtime.getRuntime().exec(theArgs);

					if (M11Debug.Development)
						M11Debug.log(M11Debug.kSeverityDevelopment, "Server Update launched");

					// exec only starts the process; the flag does not wait for or reflect the
					// updater's outcome.
					theServerUpdateLaunched = true;
				} catch (Exception e)
				{
					theServerUpdateLaunched = false;
				}
			}

			else
			{
				// A failed download clears availability in memory and storage, so a later launch
				// does nothing until a check finds the update again.
				theServerUpdateAvailable = false;
				try
				{
					thePermanentStorage.writeData(AutoUpdateComponent.kComponentID, kUpdateAvailableEntry, new Boolean(theServerUpdateAvailable));
				}

				catch (Exception e)
				{
				}
			}
		}
		if (M11Debug.Invocations)
			M11Debug.exit(this);
		// True if this or an earlier call launched the update.
		return (theServerUpdateLaunched);
	}

	/**
		* @param theDataSource data source to obtain info from
		*/
	public void setDataSource(IDataSource theDataSource)
	{
		this.theDataSource = theDataSource;
	}

	/**
	 * Returns the value for the object id, or null on any failure, including when no data source
	 * has been set.
	 */
	private Object doGet(ObjectId theOid)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		try
		{
			return theDataSource.get(theOid).getValue();
		} catch (Exception e)
		{
			if (M11Debug.Critical)
				M11Debug.log(e);
		} finally
		{
			if (M11Debug.Invocations)
				M11Debug.exit(this);
		}
		return (null);
	}

	/**
	 * Package-private read of the description last parsed or loaded from storage.
	 */
	String getUpdateDescription()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return (theUpdateDescription);
	}

	/**
	 * Stores the text in memory first, so the field changes even when the storage write fails;
	 * returns whether the write succeeded.
	 */
	private boolean setUpdateDescription(String theText)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		boolean bResult = false;
		theUpdateDescription = theText;

		try
		{
			thePermanentStorage.writeData(AutoUpdateComponent.kComponentID, kUpdateDescription, theUpdateDescription);
			bResult = true;
		} catch (Exception e)
		{
		} finally
		{
			if (M11Debug.Invocations)
				M11Debug.exit(this);
		}

		return bResult;
	}

	/**
	 * Parses a reply such as URL=<base64>&DESC=<base64>; pairs with unknown names or without a
	 * value are ignored.
	 */
	private void parseUpdatePath(String theResponse)
	{
		if (theResponse != null)
		{
			// The earlier result is cleared first, so a reply without a URL leaves no update
			// available.
			theServerAutoUpdatePath = null;
			theServerUpdateAvailable = false;
			theUpdateDescription = null;

			// clean storage first
			try
			{
				// The read comes before the removal, so an exception from reading skips removing
				// the entry.
				thePermanentStorage.readData(AutoUpdateComponent.kComponentID, kUpdateAvailableEntry);
				thePermanentStorage.removeData(AutoUpdateComponent.kComponentID, kUpdateAvailableEntry);
			}

			catch (Exception e)
			{
			}

			try
			{
				thePermanentStorage.readData(AutoUpdateComponent.kComponentID, kUpdatePathEntry);
				thePermanentStorage.removeData(AutoUpdateComponent.kComponentID, kUpdatePathEntry);
			}

			catch (Exception e)
			{
			}

			String theLine = null;
			// "&" splits the reply into pairs; empty pieces between repeated delimiters are
			// skipped by StringTokenizer.
			StringTokenizer tokenizer = new StringTokenizer(theResponse, kUpdateDelimiter);
			while (tokenizer.hasMoreTokens())
			{
				theLine = tokenizer.nextToken();
				// The delimiters are returned as tokens, so a pair needs at least name, "=" and
				// value, which is three tokens.
				StringTokenizer lineTokenizer = new StringTokenizer(theLine, kValueDelimiter, true);

				if (lineTokenizer.countTokens() >= 3)
				{
					String theEntry = lineTokenizer.nextToken();
					// skip the "=" delimiter
					lineTokenizer.nextToken();
					String theValue = lineTokenizer.nextToken();

					// Rejoins any further tokens, including "=", so Base64 padding survives;
					// "URL=abc=" yields the value "abc=".
					while (lineTokenizer.hasMoreTokens())
						theValue += lineTokenizer.nextToken();
					if (theEntry.equals(kURL))
					{
						// The decoded bytes become a String in the platform's default charset.
						theServerAutoUpdatePath = new String(Base64.decode(theValue.toCharArray()));

						try
						{
							// Only a decoded value that parses as a URL marks the update
							// available; otherwise the address is dropped.
							URL theURL = new URL(theServerAutoUpdatePath);
							theServerUpdateAvailable = true;
						} catch (MalformedURLException e)
						{
							theServerAutoUpdatePath = null;
						}
					}
					// The description is decoded the same way and kept whether or not a valid URL
					// was found.
					if (theEntry.equals(kDesc))
						theUpdateDescription = new String(Base64.decode(theValue.toCharArray()));
				}
			}
		}
	}
	/**
	 * Loads java.security.Security during class initialisation; securityClass is still null at
	 * this point, so it is always set here.
	 */
	public static final Class KEEP_ME = //
			AutoUpdater.securityClass == null ? (AutoUpdater.securityClass = classForName("java.security.Security")) : AutoUpdater.securityClass;
	static Class securityClass;
	/**
	 * Turns a missing class into NoClassDefFoundError, so failure shows up as an error while the
	 * class initialises.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		} catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
