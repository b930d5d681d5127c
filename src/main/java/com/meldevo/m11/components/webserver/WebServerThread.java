/*
 * Runs an embedded Jetty server on its own thread. run() builds a Server with a single connector,
 * either HTTPS from getSslSocketConnector or plain HTTP, and gives it the WebAppContext from
 * getWebAppContext, which carries the session cookie settings, the header filters and the servlet
 * mappings. A timer task then tries to start the server every two minutes and records each attempt
 * and its result through logCommunicationStatusError. run() holds theDataLock while it waits,
 * first for the server to start and then for it to stop. terminate() takes the same lock to stop
 * the server.
 */
package com.meldevo.m11.components.webserver;

import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.stdpowersource.CommunicationsStatusLogEntry;
import com.meldevo.m11.components.webserver.cfgwizard.states.CfgWizardFactory;
import com.meldevo.m11.components.webserver.filters.AccessControlAllowOriginFilter;
import com.meldevo.m11.components.webserver.filters.ContentSecurityPolicyFilter;
import com.meldevo.m11.components.webserver.filters.ContentTypeFilter;
import com.meldevo.m11.components.webserver.filters.HeaderFilter;
import com.meldevo.m11.components.webserver.filters.ReferrerPolicyFilter;
import com.meldevo.m11.components.webserver.filters.StrictTransportSecurityFilter;
import com.meldevo.m11.components.webserver.filters.XContentTypeOptionsFilter;
import com.meldevo.m11.components.webserver.filters.XXSSProtectionFilter;
import com.meldevo.m11.components.webserver.pages.AJAXCheckNutanixHostDetails;
import com.meldevo.m11.components.webserver.servlets.AJAXAbout;
import com.meldevo.m11.components.webserver.servlets.AJAXCfgWizApplySOGStatus;
import com.meldevo.m11.components.webserver.servlets.AJAXCfgWizApplyStatus;
import com.meldevo.m11.components.webserver.servlets.AJAXCfgWizConnectButton;
import com.meldevo.m11.components.webserver.servlets.AJAXCfgWizSetOGButton;
import com.meldevo.m11.components.webserver.servlets.AJAXCfgWizUPSConfig;
import com.meldevo.m11.components.webserver.servlets.AJAXCheckFileExists;
import com.meldevo.m11.components.webserver.servlets.AJAXCheckHostConnection;
import com.meldevo.m11.components.webserver.servlets.AJAXCheckPassword;
import com.meldevo.m11.components.webserver.servlets.AJAXCheckPortInUse;
import com.meldevo.m11.components.webserver.servlets.AJAXCheckUpdates;
import com.meldevo.m11.components.webserver.servlets.AJAXConnectedServers;
import com.meldevo.m11.components.webserver.servlets.AJAXEventLog;
import com.meldevo.m11.components.webserver.servlets.AJAXHostNMCMapping;
import com.meldevo.m11.components.webserver.servlets.AJAXPrioritizedVM;
import com.meldevo.m11.components.webserver.servlets.AJAXSendTestTrap;
import com.meldevo.m11.components.webserver.servlets.AJAXSimplivityCheckPassword;
import com.meldevo.m11.components.webserver.servlets.AJAXSimplivityOVCFinder;
import com.meldevo.m11.components.webserver.servlets.AJAXStatusIconTray;
import com.meldevo.m11.components.webserver.servlets.AJAXTargetHostSelection;
import com.meldevo.m11.components.webserver.servlets.AJAXVMCheckPassword;
import com.meldevo.m11.components.webserver.servlets.AJAXisDRSFullyManaged;
import com.meldevo.m11.components.webserver.servlets.AdvancedSSHSettingsServlet;
import com.meldevo.m11.components.webserver.servlets.AdvancedShutdown;
import com.meldevo.m11.components.webserver.servlets.AjaxSSHSettingsServlet;
import com.meldevo.m11.components.webserver.servlets.CEIPServlet;
import com.meldevo.m11.components.webserver.servlets.CfgLogEvent;
import com.meldevo.m11.components.webserver.servlets.CfgNotifyUsers;
import com.meldevo.m11.components.webserver.servlets.CfgRunCommandFile;
import com.meldevo.m11.components.webserver.servlets.CfgShutdown;
import com.meldevo.m11.components.webserver.servlets.CheckNMCDetails;
import com.meldevo.m11.components.webserver.servlets.Configure;
import com.meldevo.m11.components.webserver.servlets.ConfigureHostNMCMapping;
import com.meldevo.m11.components.webserver.servlets.ConfigureSNMPSettings;
import com.meldevo.m11.components.webserver.servlets.ConfigureShutdownSettings;
import com.meldevo.m11.components.webserver.servlets.ConfigureTargetHostSelection;
import com.meldevo.m11.components.webserver.servlets.ConfigureVMSettings;
import com.meldevo.m11.components.webserver.servlets.ConnectedServers;
import com.meldevo.m11.components.webserver.servlets.ConnectionLogServlet;
import com.meldevo.m11.components.webserver.servlets.DisplayEventDetails;
import com.meldevo.m11.components.webserver.servlets.ErrorServlet;
import com.meldevo.m11.components.webserver.servlets.EventLog;
import com.meldevo.m11.components.webserver.servlets.EventLogDelete;
import com.meldevo.m11.components.webserver.servlets.ExportLog;
import com.meldevo.m11.components.webserver.servlets.Heartbeat;
import com.meldevo.m11.components.webserver.servlets.Home;
import com.meldevo.m11.components.webserver.servlets.HyperVVMSettings;
import com.meldevo.m11.components.webserver.servlets.IndividualVMSettings;
import com.meldevo.m11.components.webserver.servlets.Licensing;
import com.meldevo.m11.components.webserver.servlets.LogBundle;
import com.meldevo.m11.components.webserver.servlets.Login;
import com.meldevo.m11.components.webserver.servlets.Logout;
import com.meldevo.m11.components.webserver.servlets.NMCDetails;
import com.meldevo.m11.components.webserver.servlets.NutanixSettings;
import com.meldevo.m11.components.webserver.servlets.SSHSettingsServlet;
import com.meldevo.m11.components.webserver.servlets.SelectEvents;
import com.meldevo.m11.components.webserver.servlets.Updates;
import com.meldevo.m11.components.webserver.servlets.VMPrioritization;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.CfgWizardServlet;
import com.meldevo.m11.components.webserver.servlets.rest.CertificatesREST;
import com.meldevo.m11.components.webserver.servlets.rest.JREUpdateREST;
import com.meldevo.m11.components.webserver.servlets.rest.LicenseDetailsREST;
import com.meldevo.m11.components.webserver.servlets.rest.LicensingOfflineREST;
import com.meldevo.m11.components.webserver.servlets.rest.LicensingREST;
import com.meldevo.m11.components.webserver.servlets.rest.LogBundleREST;
import com.meldevo.m11.components.webserver.servlets.rest.RESTRemoteShutdownEvent;
import com.meldevo.m11.components.webserver.servlets.rest.VCenterRootCertREST;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.oslogger.OperatingSystemEventLogger;
import com.meldevo.pcns.util.CountdownTimer;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee8.nested.ContextHandler;
import org.eclipse.jetty.ee8.nested.SessionHandler;
import org.eclipse.jetty.ee8.servlet.FilterHolder;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.ee8.webapp.WebAppContext;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.server.AbstractConnector;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.ThreadPool;

/**
 * A thread whose run() builds, starts and then waits on the web server; terminate() ends that wait
 * by stopping the server under the shared lock.
 */
public class WebServerThread extends Thread
{
	private static final Logger	logger					= LogManager.getLogger(WebServerThread.class);

	/**
	 * Browsers accept a cookie with this name prefix only under stricter rules, so
	 * createRandomSessionParameter adds it only when SSL is enabled.
	 */
	private static final String	COOKIE_HOST_PREFIX		= "__Host-";

	private WebServerSettings	theWebServerSettings	= null;
	/**
	 * Set in run() and cleared by terminate(); getSslSocketConnector reads it, so it must be
	 * assigned before that method is called.
	 */
	private Server				thePrimaryWebServer		= null;
	/**
	 * Monitor shared by run() and terminate(); run() also passes it to CountdownTimer.await while
	 * it polls the server state.
	 */
	private Object				theDataLock				= null;
	/**
	 * Relative path, so the web app's temp directory is resolved against the process working
	 * directory.
	 */
	private static final String	kTempPath				= "temp";
	private static final String	kTempPath1				= "temp1";
	/**
	 * Compared, ignoring case, with the JVM's ssl.KeyManagerFactory.algorithm security property in
	 * getSslSocketConnector.
	 */
	private static final String	kIbmX509				= "IbmX509";
	/**
	 * First option of every status entry written by the start timer, followed by the port number
	 * as text.
	 */
	private final String		TCP						= "TCP";

	/**
	 * Each logCommunicationStatusError call appends one entry to this list.
	 */
	private Vector<CommunicationsStatusLogEntry>	theStatusLog;
	/**
	 * Static, so the id sequence is shared by all instances; it is pre-incremented, so the first
	 * entry gets id 2.
	 */
	private static int			theStatusLogEntryId		= 1;
	/**
	 * Reassigned on every logCommunicationStatusError call with the bundle for the JVM default
	 * locale.
	 */
	ResourceBundleWrapper		bundle					= null;
	private IPermanentStorage	thePermanentStorage;
	private ServiceManager		services;
	private OperatingSystemEventLogger	osLogger;
	
	/**
	 * Only stores its collaborators; no Jetty object exists until run() executes.
	 */
	WebServerThread(@NonNull WebServerSettings aWebServerSettings, final IPermanentStorage permanentStorage, @NonNull final ServiceManager sm)
	{
		services = sm;

		osLogger = services.getOperatingSystemEventLogger();

		// Registers the storage with the product version of the ServiceManager singleton, not with
		// the sm argument.
		ServiceManager.getInstance().getProductVersion().setM11Storage(permanentStorage);
		theDataLock = new Object();
		theStatusLog = new Vector<>();
		theWebServerSettings = aWebServerSettings;
		thePermanentStorage = permanentStorage;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		logger.info("Start web server");
		// The whole body holds theDataLock, so terminate() can get in only while the wait calls
		// below release it.
		synchronized (theDataLock)
		{
			// Configure SSL
			if (theWebServerSettings.getSslEnabled())
			{
				// Any Throwable is logged and swallowed; if new Server() itself fails, the field
				// stays null and the start and wait steps below skip the server.
				try 
				{									
					// Must come before getSslSocketConnector, which passes thePrimaryWebServer to
					// the ServerConnector constructor.
					thePrimaryWebServer = new Server();
					thePrimaryWebServer.addConnector(getSslSocketConnector());
					//Use customized error handler instead of default
					thePrimaryWebServer.setErrorHandler(new APCErrorHandler());
					// This is the handler that the cast after start relies on to reach the
					// WebAppContext.
					thePrimaryWebServer.setHandler(getWebAppContext());
					// Called after the connector is added, because the required size is counted
					// from the server's connectors.
					checkThreadPoolSize(thePrimaryWebServer);
				}
				catch (final Throwable exception) 
				{
				    logger.error("Create server exception:", exception);
				}
			}
			else
			{
				try
				{					
					thePrimaryWebServer = new Server();
					// One acceptor thread and one selector thread for the plain HTTP connector.
					try (ServerConnector connector1 = new ServerConnector(thePrimaryWebServer, 1, 1))
					{
						connector1.setPort(theWebServerSettings.getHTTPPort());
						thePrimaryWebServer.addConnector(connector1);
						thePrimaryWebServer.setHandler(getWebAppContext());
						checkThreadPoolSize(thePrimaryWebServer);
					}
				}
				catch(Exception ex)
				{
					logger.error("Error while creating Server: ", ex);
				}
            }

			// Start the server
			// Retry every two minutes until the server has started.
			Timer connectTimer = new Timer();
			// Two minutes converts to 120000 ms, the retry period of the timer below.
			long timeInterval = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);
			// The port that the connector binds, named in the status texts and log lines.
			final int port = theWebServerSettings.getSslEnabled() ? theWebServerSettings.getHTTPSPort() : theWebServerSettings.getHTTPPort();
			
			// Delay 0 makes the first attempt immediate; every attempt runs on the Timer's own
			// thread, not on this one.
			connectTimer.scheduleAtFixedRate(new TimerTask() {
				// Read and written only on the timer thread, so the wait loop below polls the
				// server state rather than this flag.
				boolean started = false;
				
				@Override
				public void run() {
					if(!started)
					{
						try 
						{
							Vector<Object> strings = new Vector<Object>();
							strings.add(TCP);
							strings.add(Integer.toString(port));
							// A "Try" entry is logged before every attempt, so repeated failures
							// leave one Try and one Error entry per two-minute period.
							logCommunicationStatusError("RegStatus.PowerChuteTry", strings);
							if (thePrimaryWebServer != null) 
							{
								thePrimaryWebServer.start();
							}
							logger.info("Server started");
							
							// Set only after start() returns without throwing; the next tick,
							// 120000 ms later, then cancels the task.
							started = true;
							logCommunicationStatusError("RegStatus.PowerChuteSuccess", strings);
						} 
						catch (Exception e) 
						{
							// A port conflict is recognised only as an IOException whose cause is
							// a BindException; any other exception takes the generic branch. Both
							// branches leave started false, so the timer retries.
							if( e instanceof IOException && e.getCause() instanceof BindException)
							{
								Vector<Object> strings = new Vector<Object>();
								strings.add(TCP);
								strings.add(Integer.toString(port));
								logCommunicationStatusError("RegStatus.PowerChuteError", strings);
								started = false;
								// Log a fatal to the OS logger and log4j
								osLogger.fatal("OsLogger.WebserverPortBindingFailure", "104", port);
								// The port is passed as a placeholder argument before the
								// exception, which log4j treats as the throwable because it has no
								// placeholder of its own.
								logger.fatal("Unable to bind to the PCNS port. Check that PCNS port {} is free {}", 
								        port, e);
							}
							else
							{
								osLogger.fatal("OsLogger.WebserverStartFailure", e.getLocalizedMessage());
								logger.fatal("Start server exception:", e);
							}
						}
					}
					else
					{
						// Cancels only this task; the task must run once more after a successful
						// start before it stops itself.
						this.cancel();
					}
				}
			}, 0, timeInterval);

			/*
			 * Wait for the server to start, then put its session timeout into the Application Settings.
			 */
			try
		    {
				// Null here if server construction failed or terminate() has already run.
				if (thePrimaryWebServer != null)
				{
					// Polls every 500 ms. The stopped or failed check only logs and the loop keeps
					// waiting, so a later timer retry can still bring the server up.
					while (!thePrimaryWebServer.isStarted())
					{
						logger.debug("Waiting for server to start - sleeping Thread for 500ms.");
						new CountdownTimer(500, TimeUnit.MILLISECONDS).await(theDataLock);
						if (thePrimaryWebServer.isStopping() || thePrimaryWebServer.isStopped()
								|| thePrimaryWebServer.isFailed()) 
						{
							logger.debug("Server stopped or failed");
						}
					}

					if (thePrimaryWebServer.isStarted())
					{
						// The cast holds because getWebAppContext() is the handler set on this
						// server in both branches above; the server holds it wrapped in its core
						// handler.
						WebAppContext webAppHandler =(WebAppContext)((ContextHandler.CoreContextHandler)thePrimaryWebServer.getHandler()).getContextHandler();
						// Copies the session handler's maximum inactive interval, in seconds, into
						// the application settings once the server is running.
						services.getApplicationSettings().setSessionTimeoutSeconds(webAppHandler.getSessionHandler().getMaxInactiveInterval());

						logger.info("Server join");
						// Waits on theDataLock until terminate() has stopped the server: the whole
						// run() body holds that lock, and the wait lets terminate() take it.
						Server theServer = thePrimaryWebServer;
						// A local reference is kept because terminate() sets the field to null
						// after stopping the server.
						while (!theServer.isStopped())
						{
							new CountdownTimer(500, TimeUnit.MILLISECONDS).await(theDataLock);
						}
						// Called only after the server reports stopped, so it returns once the
						// server's threads have finished.
						theServer.join();
					}
				}
		    }
		    catch (InterruptedException exception)
		    {
		    	logger.error("Join server exception:", exception);
		    	// Restores the interrupt flag that the catch cleared, so code later on this thread
		    	// can still see it.
		    	Thread.currentThread().interrupt();
		    }

			logger.info("Web server exit");
		}
	}

	/**
	 * Stops the server and clears the field under theDataLock. Exceptions from stop() are dropped,
	 * and the null check makes a second call do nothing.
	 */
	public void terminate()
	{
		synchronized (theDataLock)
		{
			try
			{
				if (thePrimaryWebServer != null)
				{
					thePrimaryWebServer.stop();
					thePrimaryWebServer = null;
				}
			}
			catch (final Exception ignore)
			{
			}
		}
	}

	/**
	 * Synchronized on this instance, not on theDataLock, so the timer thread can log while run()
	 * holds the data lock.
	 */
	public synchronized void logCommunicationStatusError(String msgKey, Vector<Object> options)
	{
		// The entry takes the next value of the static id, the current time, the message key and
		// its options.
		CommunicationsStatusLogEntry commLogEntry =
				new CommunicationsStatusLogEntry(++theStatusLogEntryId, new Date(), null, msgKey, options);
		//Add to Status Log that shows in Status Tray.
		theStatusLog.add(commLogEntry);

		//Log the entry to the Event Log
		bundle = Utils.getWebServerResourceBundle(Locale.getDefault());
		// The message is localized with the default-locale bundle before it goes to the
		// application error handler.
		services.getApplicationErrorHandler().put(commLogEntry.getLogMsg(bundle));
	}

	/**
	 * Builds a new context on each call; run() calls it once in either branch.
	 */
	private WebAppContext getWebAppContext()
	{
		File tempDirectory = new File(kTempPath);
		WebAppContext webAppContext = new WebAppContext();
		webAppContext.setContextPath("/");
		webAppContext.setWar(theWebServerSettings.getWebRootPath());
		webAppContext.setTempDirectory(tempDirectory);
		SessionHandler sessionHandler = new SessionHandler();
		if(theWebServerSettings.getSslEnabled())
		{
			// With SSL the session cookie is marked Secure, which the "__Host-" prefix from
			// createRandomSessionParameter also requires.
			sessionHandler.getSessionCookieConfig().setSecure(true);
		}
		
		// A new random name on every build means a session cookie issued by a previous build no
		// longer matches.
		String sessionCookie = createRandomSessionParameter();
		
		sessionHandler.setSessionCookie(sessionCookie);
		sessionHandler.setHttpOnly(true);
		// Strict SameSite keeps the browser from sending the session cookie on requests started
		// from other sites.
		sessionHandler.setSameSite(HttpCookie.SameSite.STRICT);
		webAppContext.setSessionHandler(sessionHandler);
		
		String urlPattern = "/*";
		// The filters apply to direct requests, forwards and includes, but not to ERROR or ASYNC
		// dispatches.
		EnumSet<DispatcherType> dispatches = EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD, DispatcherType.INCLUDE);		
		
		webAppContext.addFilter(new FilterHolder(new XXSSProtectionFilter()), urlPattern, dispatches);
		webAppContext.addFilter(new FilterHolder(new HeaderFilter(services)), urlPattern, dispatches);
		webAppContext.addFilter(new FilterHolder(new StrictTransportSecurityFilter()), urlPattern, dispatches);
		webAppContext.addFilter(new FilterHolder(new AccessControlAllowOriginFilter()), urlPattern, dispatches);
		webAppContext.addFilter(new FilterHolder(new ContentTypeFilter()), urlPattern, dispatches);
		webAppContext.addFilter(new FilterHolder(new ContentSecurityPolicyFilter()), urlPattern, dispatches);
		webAppContext.addFilter(new FilterHolder(new XContentTypeOptionsFilter()), urlPattern, dispatches);
		webAppContext.addFilter(new FilterHolder(new ReferrerPolicyFilter()), urlPattern, dispatches);
		
		// Each servlet instance is created once here and serves every request to its exact path.
		webAppContext.addServlet(new ServletHolder(new Login(services)), "/login");
		webAppContext.addServlet(new ServletHolder(new Logout(services)), "/logout");
		webAppContext.addServlet(new ServletHolder(new Home(services)), "/index.html");
		webAppContext.addServlet(new ServletHolder(new ErrorServlet(services)), "/error");
		webAppContext.addServlet(new ServletHolder(new Configure(services)), "/configure");
		webAppContext.addServlet(new ServletHolder(new Updates(services)), "/updates");
		webAppContext.addServlet(new ServletHolder(new AJAXCheckUpdates(services)), "/AJAXCheckUpdates");
		webAppContext.addServlet(new ServletHolder(new CEIPServlet(services)), "/ceip");
		webAppContext.addServlet(new ServletHolder(new EventLog(services)), "/eventlog");
		webAppContext.addServlet(new ServletHolder(new ConnectionLogServlet(services)), "/connectionlog");
		webAppContext.addServlet(new ServletHolder(new CfgNotifyUsers(services)), "/cfgnotifyusers");
		webAppContext.addServlet(new ServletHolder(new CfgShutdown(services)), "/cfgshutdown");
		webAppContext.addServlet(new ServletHolder(new CfgLogEvent(services)), "/cfglogevent");
		webAppContext.addServlet(new ServletHolder(new CfgRunCommandFile(services)), "/cfgruncmdfile");
		webAppContext.addServlet(new ServletHolder(new SelectEvents(services)), "/selectevents");
		webAppContext.addServlet(new ServletHolder(new ConfigureShutdownSettings(services)), "/configureshutdownsettings");
		webAppContext.addServlet(new ServletHolder(new ConfigureSNMPSettings(thePermanentStorage, services)), "/configuresnmpsettings");
		webAppContext.addServlet(new ServletHolder(new AdvancedShutdown(services)), "/advancedshutdown");
		webAppContext.addServlet(new ServletHolder(new ConfigureVMSettings(services)), "/vmsettings");
		webAppContext.addServlet(new ServletHolder(new IndividualVMSettings(services)), "/individualvmsettings");
		webAppContext.addServlet(new ServletHolder(new ConfigureTargetHostSelection(services)), "/targethostselection");
		webAppContext.addServlet(new ServletHolder(new ConfigureHostNMCMapping(services)), "/hostnmcmapping");
		webAppContext.addServlet(new ServletHolder(new VMPrioritization(services)), "/vmprioritization");
		webAppContext.addServlet(new ServletHolder(new NMCDetails(services)), "/upsconfig");
		webAppContext.addServlet(new ServletHolder(new ConnectedServers(services)), "/ConnectedServers");
		webAppContext.addServlet(new ServletHolder(new AJAXConnectedServers(services)), "/AJAXConnectedServers");
		//-- For providing the event descriptions and details
		webAppContext.addServlet(new ServletHolder(new DisplayEventDetails(services)), "/DisplayEventDetails");
		webAppContext.addServlet(new ServletHolder(new AJAXEventLog(services)), "/AJAXLog");
		//-- EventLogDelete is for deleting events from the event log
		webAppContext.addServlet(new ServletHolder(new EventLogDelete(services)), "/eventlogdelete");
		//-- For configuration wizard AJAX requests
		webAppContext.addServlet(new ServletHolder(new AJAXCfgWizConnectButton(services)), "/AJAXConnectButton");
		webAppContext.addServlet(new ServletHolder(new AJAXCfgWizSetOGButton(services)), "/AJAXSetOGButton");
		webAppContext.addServlet(new ServletHolder(new AJAXCfgWizApplyStatus(services)), "/AJAXApplyStatus");
		webAppContext.addServlet(new ServletHolder(new AJAXCfgWizApplySOGStatus(services)), "/AJAXApplySOGStatus");
		webAppContext.addServlet(new ServletHolder(new AJAXStatusIconTray(services)), "/AJAXStatusIconTray");
		webAppContext.addServlet(new ServletHolder(new AJAXCfgWizUPSConfig(services)), "/AJAXCfgWizUPSConfig");
		webAppContext.addServlet(new ServletHolder(new ExportLog(services)), "/ExportLog");
		//-- For UPS configuration
		webAppContext.addServlet(new ServletHolder(new CheckNMCDetails(services)), "/CheckNMCDetails");
		webAppContext.addServlet(new ServletHolder(new AJAXCheckPassword(services)), "/checkaccess");
		webAppContext.addServlet(new ServletHolder(new AJAXVMCheckPassword(services)), "/checkvmaccess");
		webAppContext.addServlet(new ServletHolder(new AJAXSimplivityCheckPassword(services)), "/checksimplivityaccess");
		webAppContext.addServlet(new ServletHolder(new AJAXCheckFileExists(services)), "/verifyfile");
		webAppContext.addServlet(new ServletHolder(new AJAXSendTestTrap(thePermanentStorage, services)), "/testTrap");
		//-- Hyper-V
		webAppContext.addServlet(new ServletHolder(new AJAXCheckHostConnection(services)), "/AJAXCheckHostConnection");
		webAppContext.addServlet(new ServletHolder(new AJAXPrioritizedVM(services)), "/ajaxvmlist");
		webAppContext.addServlet(new ServletHolder(new HyperVVMSettings(services)), "/HyperVVMSettings");

		webAppContext.addServlet(new ServletHolder(new AJAXTargetHostSelection(services)), "/AJAXTargetHostSelection");
		webAppContext.addServlet(new ServletHolder(new AJAXisDRSFullyManaged(services)), "/AJAXisDRSFullyManaged");	
		webAppContext.addServlet(new ServletHolder(new AJAXHostNMCMapping(services)), "/AJAXHostNMCMapping");
		webAppContext.addServlet(new ServletHolder(new NutanixSettings(services)), "/NutanixSettings");
		webAppContext.addServlet(new ServletHolder(new SSHSettingsServlet(thePermanentStorage, services)), "/sshsettings");
		webAppContext.addServlet(new ServletHolder(new AdvancedSSHSettingsServlet(thePermanentStorage, services)), "/advancedsshsettings");
		webAppContext.addServlet(new ServletHolder(new AjaxSSHSettingsServlet(thePermanentStorage, services)), "/AJAXSshSettings");
		webAppContext.addServlet(new ServletHolder(new AJAXCheckNutanixHostDetails(services)), "/AJAXCheckNutanixHostDetails");
		webAppContext.addServlet(new ServletHolder(new AJAXCheckPortInUse(services)), "/checkPort");
		webAppContext.addServlet(new ServletHolder(new AJAXSimplivityOVCFinder(services)), "/ovcfinder");
		webAppContext.addServlet(new ServletHolder(new AJAXAbout(services)), "/about");
		// The licensing page is mapped only when the web server utilities report a non-Japanese
		// setup.
		if(!services.getWebServerUtils().isJapanese())
		{
			webAppContext.addServlet(new ServletHolder(new Licensing(services)), "/licensing");
		}
		
		webAppContext.addServlet(new ServletHolder(new LogBundle(services)), "/logBundle");
		// The REST endpoints share the /REST prefix but each is mapped to its own exact path.
		webAppContext.addServlet(new ServletHolder(new RESTRemoteShutdownEvent(services)), "/REST/remoteShutdown");
		webAppContext.addServlet(new ServletHolder(new JREUpdateREST(services)), "/REST/updateJRE");
		webAppContext.addServlet(new ServletHolder(new LicensingREST(services)), "/REST/licensing/license");
		webAppContext.addServlet(new ServletHolder(new LicenseDetailsREST(services)), "/REST/licensing/details");
		webAppContext.addServlet(new ServletHolder(new LicensingOfflineREST(services)), "/REST/licensing/offline");
		webAppContext.addServlet(new ServletHolder(new CertificatesREST(services)), "/REST/Certificates");
		webAppContext.addServlet(new ServletHolder(new VCenterRootCertREST(services)), "/REST/VCenterRootCert");
		webAppContext.addServlet(new ServletHolder(new LogBundleREST(services)), "/REST/logBundle");
		// Heartbeat is left out only when the disableHeartbeat system property is exactly "1". An
		// absent property compares as null and keeps it mapped, and -DdisableHeartbeat=true also
		// keeps it.
		if (!StringUtils.equals(System.getProperty("disableHeartbeat"), "1"))
		{
			webAppContext.addServlet(new ServletHolder(new Heartbeat(services)), "/Heartbeat");
		}
		
		// The wizard servlet gets its own CfgWizardFactory instance.
		webAppContext.addServlet(new ServletHolder(new CfgWizardServlet(services, new CfgWizardFactory())), "/cfgwizard");
	
		return webAppContext;
	}

	/**
	 * Builds the HTTPS connector for thePrimaryWebServer, which must already be set.
	 */
	private Connector getSslSocketConnector()
	{
		// SSL Context Factory
		SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
		// SSLv3 is added to the protocols the factory excludes.
		sslContextFactory.addExcludeProtocols("SSLv3");
		sslContextFactory.setKeyStorePath(theWebServerSettings.getKeystorePath());
		sslContextFactory.setKeyStorePassword(theWebServerSettings.getKeystorePassword());
		sslContextFactory.setKeyStoreProvider(theWebServerSettings.getSecurityProvider());
		sslContextFactory.setKeyStoreType(theWebServerSettings.getKeyStoreType());
		// The key manager password is the keystore password, so the key entry must use the same
		// password as the store.
		sslContextFactory.setKeyManagerPassword(theWebServerSettings.getKeystorePassword());
		//Use the key store as the trust store as well
		sslContextFactory.setTrustStorePath(theWebServerSettings.getKeystorePath());
		// The keystore file also serves as the trust store, with the same password.
		sslContextFactory.setTrustStorePassword(theWebServerSettings.getKeystorePassword());
		// Disable TLS renegotiation
		sslContextFactory.setRenegotiationAllowed(false);

		//Configure SNI Host Check
		SecureRequestCustomizer src = new SecureRequestCustomizer();
		// With the SNI host check off, a request whose host does not match the certificate is not
		// rejected on that ground.
		src.setSniHostCheck(false); 
		
		//Don't send server identification headers
		HttpConfiguration config = new HttpConfiguration();
        // The secure port and scheme are what Jetty uses when this configuration needs an https
        // URL for the server.
        config.addCustomizer(src);
        config.setSecurePort(theWebServerSettings.getHTTPSPort());
        config.setSecureScheme("https");
        // Leaves out the server version header and the X-Powered-By header.
        config.setSendServerVersion(false);
        config.setSendXPoweredBy(false); 
        
        //Configure the http Connection Factory
        HttpConnectionFactory httpFactory = new HttpConnectionFactory(config);
        
        //Configure the SSL Connection Factory
        SslConnectionFactory sslFactory = new SslConnectionFactory(sslContextFactory, httpFactory.getProtocol());

		//Configure the Generic Connector
        ServerConnector connector = new ServerConnector(thePrimaryWebServer, null, null, null, 1, 1, sslFactory, httpFactory);

		// Connector order is TLS first, then HTTP inside it; the nulls let the server supply the
		// executor, scheduler and buffer pool, with one acceptor and one selector.
		connector.setPort(theWebServerSettings.getHTTPSPort());
		// Jetty takes the idle timeout in milliseconds.
		connector.setIdleTimeout(theWebServerSettings.getMaxIdleTime());

		/*
		 * Use the IBM key and trust manager algorithms when running on an IBM JRE
		 */
		String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
		logger.info("algorithm :" + algorithm);
		// Only an IbmX509 default switches both key and trust manager factories to that algorithm;
		// any other value leaves Jetty's defaults.
		if(algorithm.equalsIgnoreCase(kIbmX509))
		{
			sslContextFactory.setKeyManagerFactoryAlgorithm(kIbmX509);
			sslContextFactory.setTrustManagerFactoryAlgorithm(kIbmX509);
			logger.info(sslContextFactory.getKeyManagerFactoryAlgorithm());
			logger.info(sslContextFactory.getTrustManagerFactoryAlgorithm());
		}
		// Restrict the allowed cipher suites
		sslContextFactory.setIncludeCipherSuites(new String[] {
				"TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
				"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
				"TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
				"TLS_PSK_WITH_AES_256_GCM_SHA384",
				"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
				"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
				"TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
				"TLS_PSK_WITH_AES_128_GCM_SHA256",
				"TLS_AES_128_GCM_SHA256",
				"TLS_AES_256_GCM_SHA384"
				});
		// The cipher list and the algorithms are set on the factory after the connector already
		// holds it. They still apply, because the factory reads them when it starts with the
		// server.
		return connector;
	}

	/**
	 * Create Session Cookie name using a random long, prefixed with "__Host-" when SSL is on.
	 * 
	 * @return New Session Cookie Name 
	 */
	private String createRandomSessionParameter()
	{
		// SecureRandom gives a 64-bit value whose sign is lost by the hex form, e.g. 255 becomes
		// "ff" and -1 becomes "ffffffffffffffff".
		long phpSessionId = (new SecureRandom()).nextLong();
		// Leading zeros are dropped, so the name has 1 to 16 hex digits after any prefix.
		String hexId = Long.toHexString(phpSessionId);

		// Browsers accept a "__Host-" cookie only when it is Secure, has no Domain and has Path
		// "/" (the context path set above), so the prefix is given only when SSL makes it Secure.
		return (theWebServerSettings.getSslEnabled() ? COOKIE_HOST_PREFIX : "") + hexId;
	}

	/**
	 * Method for checking the Thread Pool Size and setting this to a higher value if necessary.
	 * The Thread Pool size needs to be large enough to support a thread for each Jetty selector managers and acceptor threads.
	 * 
	 * @param server The server instance.
	 */
	private void checkThreadPoolSize(Server server)
	{		
		// A null server is ignored.
		if (server != null)
		{
			// Casts to SizedThreadPool, the pool type assumed here.
			ThreadPool.SizedThreadPool threadPool = (ThreadPool.SizedThreadPool) server.getThreadPool();
			// A missing pool gives -1, which the size test below treats as "do not resize".
			int poolMax = (threadPool == null ? -1 : threadPool.getMaxThreads());
			
			// Count how many Selector threads and Acceptor threads we need.
			int needed = 1;
			// Counting starts at 1. A ServerConnector is also an AbstractConnector, so it adds
			// both acceptors and selectors: with one acceptor and one selector, needed is 1 + 1 +
			// 1 = 3.
			for (Connector connector : server.getConnectors())
			{
				if (connector instanceof AbstractConnector)
				{
					needed += ((AbstractConnector)connector).getAcceptors();
				}
				
				if (connector instanceof ServerConnector)
				{
					needed += ((ServerConnector)connector).getSelectorManager().getSelectorCount();
				}
			}

			logger.debug("checkThreadPoolSize: poolMax: {} needed: {}", poolMax, needed);
		        // Set the new size if necessary
		        if ((poolMax > 0) && (needed > poolMax))
		        {
		                // Adds the need to the old maximum instead of replacing it; a pool capped
		                // at 2 with 3 needed becomes 5.
		                threadPool.setMaxThreads(needed + poolMax);
		                logger.debug("checkThreadPoolSize: set maxThreads to: {}", threadPool.getMaxThreads());
		        }
		}
	}
}
