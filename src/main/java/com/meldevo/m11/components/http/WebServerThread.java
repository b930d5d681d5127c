/*
 * Runs an embedded Jetty HTTPS server on its own thread, serving a form-login web app at "/" and a
 * BASIC-auth REST app at "/REST". The constructor stores the settings. run() builds the server
 * only when SSL is enabled: configPrimaryWebServerHttpsConnector first creates the certificate
 * manager and calls initKeystore, which writes the keystore password into the settings before the
 * SSL factory reads it, then initWebServer builds both contexts. Both contexts share one JAAS
 * login service. theDataLock covers building, starting and stopping, so terminate() cannot stop a
 * server that run() is still assembling.
 */
package com.meldevo.m11.components.http;

import com.meldevo.components.listener.JettyWebServerLifeCycleListener;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IWebServerLifeCycleListener;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.http.security.APCBasicAuthenticator;
import com.meldevo.m11.components.http.security.APCFormAuthenticator;
import com.meldevo.m11.components.http.security.SecurityCertificateManager;
import com.meldevo.m11.components.http.servlet.JREUpdateREST;
import com.meldevo.m11.components.http.servlet.ShutdownNowServletREST;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.util.SecurityProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.SecureRandom;
import java.security.Security;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.ee8.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.ee8.nested.AbstractHandler;
import org.eclipse.jetty.ee8.nested.HandlerWrapper;
import org.eclipse.jetty.ee8.nested.Request;
import org.eclipse.jetty.security.jaas.JAASLoginService;
import org.eclipse.jetty.ee8.security.ConstraintMapping;
import org.eclipse.jetty.ee8.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.ee8.nested.SessionHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.ee8.nested.ServletConstraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.ee8.webapp.WebAppContext;

/**
 *
 * This is the main Jetty server class, it generates, initiates and launches the
 * server including servlet initiation
 */
public class WebServerThread extends Thread
{
   private static Logger logger = LogManager.getLogger(WebServerThread.class);
   /**
    * Held by run() while it creates and starts the server and by terminate() while it stops it;
    * run() releases it before join(), so terminate() can take it while run() is blocked.
    */
   private final Object theDataLock = new Object();

   /**
    * Supplies ports, paths and keystore data; initKeystore also writes the chosen keystore
    * password back into it.
    */
   private WebServerSettings theWebServerSettings = null;
   /**
    * Stays null when SSL is disabled or creation throws before assignment, in which case run()
    * only logs and returns; terminate() sets it back to null after stopping.
    */
   private Server thePrimaryWebServer = null;
   private final static String kTempPath = "temp";
   private final static String kIbmX509 = "IbmX509";
   /**
    * Created in configPrimaryWebServerHttpsConnector just before initKeystore, which calls it on
    * every path where settings are found, so it must not be used earlier.
    */
   private SecurityCertificateManager theCertificateManager = null;
   /**
    * Stands in as the current keystore credential when neither the ini file nor secure storage
    * holds one; see initKeystore.
    */
   private final static String DEPRECATED_UID = "REPLACE_WITH_DEFAULT_KS_CREDENTIAL";

   /**
    * The JVM-wide property points JAAS at the login configuration file; the "AgentLogin" module
    * named in initWebServer is looked up there at authentication time.
    */
   WebServerThread(WebServerSettings thePassedSettings)
   {
      System.setProperty("java.security.auth.login.config", "etc/login.conf");
      theWebServerSettings = thePassedSettings;
   }

   @Override
   public void run()
   {
      if (M11Debug.Development)
         M11Debug.log("Start web server");

      synchronized (theDataLock)
      {

         // Only the HTTPS branch creates a server, so with SSL off nothing listens and run() goes
         // straight to its exit log.
         if(theWebServerSettings.getSslEnabled()) {
             // HTTPS
             try
             {
                // The Server must exist before the connector is configured, because the
                // ServerConnector is built against it and installed with setConnectors.
                thePrimaryWebServer = new Server();
                configPrimaryWebServerHttpsConnector();
                initWebServer();
             }
             catch (Exception e)
             {
                // The exception is logged and not rethrown; if it came after the Server was
                // assigned, the code below still attaches the listener and calls start().
                M11Debug.log("Create server exception:" + e.toString());
                e.printStackTrace();
             }
         }

         if (thePrimaryWebServer != null)
         {
            // create web server life cycle listener
            JettyWebServerLifeCycleListener jwslcl = new JettyWebServerLifeCycleListener();
            // Attached before start() so the listener receives the starting events; it is also
            // published in DataModelRegistry so other code can look it up by the
            // IWebServerLifeCycleListener interface.
            thePrimaryWebServer.addEventListener(jwslcl);

            DataModelRegistry.addDataModel(IWebServerLifeCycleListener.class, jwslcl);
         }

         try
         {
            if (thePrimaryWebServer != null)
            {
               // A start failure is only logged; join() below is still reached.
               thePrimaryWebServer.start();
            }
         }
         catch (Exception e)
         {
            M11Debug.log("Start server exception:" + e.toString());
            e.printStackTrace();
         }
      }

      try
      {
         if (thePrimaryWebServer != null)
         {
            if (M11Debug.Development)
            {
            	// dump() renders the whole component tree: connectors, handlers and beans.
            	M11Debug.log("Jetty Config: \n" + thePrimaryWebServer.dump());
            }
            
            // Blocks this thread until the server stops, normally through terminate(), after which
            // run() logs its exit and the thread ends.
            thePrimaryWebServer.join();
         }
      }
      catch (Exception e)
      {
         M11Debug.log("Join server exception:" + e.toString());
         e.printStackTrace();
      }

      if (M11Debug.Development)
         M11Debug.log("Web server exit");

   }//::run


   /**
    * Stops the server and drops the reference; exceptions from stop() are swallowed, and a second
    * call finds null and does nothing.
    */
   public void terminate()
   {
      synchronized (theDataLock)
      {
         try
         {
            if (thePrimaryWebServer != null)
            {
               M11Debug.log(M11Debug.kSeverityCritical, "stopping thePrimaryWebServer");
               thePrimaryWebServer.stop();
               thePrimaryWebServer = null;
            }
         }
         catch (Exception e)
         {
         }
      }
   }


   // gets the jetty instance ready
   private void initWebServer()
   {
      // create the temp directory
      new File(kTempPath).mkdirs();

      // Root context at "/"; it is given form-based security here and its servlets come from
      // ServerConfig.
      WebAppContext wContext = getWebAppContext();

      // This same session handler is also passed to the form authenticator and to both
      // APCAbstractHandler instances, including the one in the REST context, which has its own
      // session handler.
      SessionHandler sHandler = new SessionHandler();

      // Root session cookie is HttpOnly; the REST context sets false on its own handler.
      sHandler.setHttpOnly(true);

      wContext.setSessionHandler(sHandler);

      // create the security handler, set up the JAAS spec using
      // the appropriate JAAS realm
      ConstraintSecurityHandler security = new ConstraintSecurityHandler();
      String realm = "AgentRealm";
      // One login service and identity service are shared by both security handlers, so "/" and
      // "/REST" authenticate against the same "AgentRealm" JAAS realm.
      JAASLoginService loginService = new JAASLoginService( realm);
      loginService.setLoginModuleName( "AgentLogin");
      DefaultIdentityService identityService = new DefaultIdentityService();


      // Form login uses "/logon" as the login page and "/accessdenied" as the error page.
      security.setAuthenticator(
         new APCFormAuthenticator("/logon","/accessdenied",false,sHandler));
      security.setAuthMethod("FORM");

      security.setLoginService(loginService);
      security.setIdentityService(identityService);
      // Issues a new session id once a user logs in, so an id known before login is not valid
      // afterwards.
      security.setSessionRenewedOnAuthentication(true);


      // Must be installed before initServlets, which casts getSecurityHandler() to
      // ConstraintSecurityHandler and sets its constraint mappings.
      wContext.setSecurityHandler(security);

      // for each servlet, create the servlet context
      String[][] servletMap = ServerConfig.getServlets();

      // Each row of servletMap holds path, servlet class name and roles, in that order.
      initServlets(wContext, servletMap);

      // register the outlet system context listener
      OutletSystemContextListener switchContextListener = new OutletSystemContextListener();
      wContext.addEventListener(switchContextListener);
 
      // this web context is used to expose REST APIs
      // it consists of configuring built in servlet classes as well as webapp path resolution
      WebAppContext wRESTContext = new WebAppContext();
      // Set up like getWebAppContext, but rooted at "/REST" with no welcome files and a
      // non-HttpOnly session cookie.
      wRESTContext.setDefaultsDescriptor("etc/webdefault.xml");
      wRESTContext.setContextPath("/REST");
      wRESTContext.setWar(theWebServerSettings.getWebRootPath());

      wRESTContext.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
               ".*/[^/]*servlet-api-3.1.jar$|.*/javax.servlet.jsp.jstl-.*\\.jar$|.*/org.apache.taglibs.taglibs-standard-impl-.*\\.jar$");

      wRESTContext.addServletContainerInitializer(new JettyJasperInitializer());
      wRESTContext.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
      wRESTContext.setClassLoader(getUrlClassLoader());
      wRESTContext.setErrorHandler(new APCErrorHandler());
      // Each call draws a fresh random value, so the cookie name and the path parameter name
      // differ from each other and from one server start to the next.
      wRESTContext.setInitParameter("org.eclipse.jetty.servlet.SessionCookie", createRandomSessionParameter());

      wRESTContext.setInitParameter("org.eclipse.jetty.servlet.SessionIdPathParameterName", createRandomSessionParameter());

      SessionHandler sessionHandler = new SessionHandler();
      sessionHandler.setHttpOnly(false);
      wRESTContext.setSessionHandler(sessionHandler);  

      // add a security handler on top of the REST webapp
      ConstraintSecurityHandler wRESTSecurity = new ConstraintSecurityHandler();
      // Requires authentication with role "user" on every path inside "/REST".
      ServletConstraint restCnstr = new ServletConstraint();

      restCnstr.setName("auth");
      restCnstr.setAuthenticate(true);
      restCnstr.setRoles(new String[] { "user" });

      ConstraintMapping restCm = new ConstraintMapping();
      restCm.setPathSpec("/*");
      restCm.setConstraint(restCnstr);
      wRESTSecurity.setConstraintMappings(Collections.singletonList(restCm));
      // REST clients send BASIC credentials with each request instead of using the form login
      // page.
      wRESTSecurity.setAuthenticator(new APCBasicAuthenticator());
      wRESTSecurity.setAuthMethod("BASIC");
      wRESTSecurity.setLoginService(loginService);
      wRESTSecurity.setIdentityService(identityService);
      wRESTSecurity.setSessionRenewedOnAuthentication(true);

      wRESTContext.setSecurityHandler(wRESTSecurity);
      
      ShutdownNowServletREST shutdownServlet = new ShutdownNowServletREST();
      wRESTContext.addServlet(new ServletHolder(shutdownServlet), "/shutdownnow");
      JREUpdateREST updateJREServlet = new JREUpdateREST();
      wRESTContext.addServlet(new ServletHolder(updateJREServlet), "/updateJRE");
      
      // ValidationHandler and APCAbstractHandler see every request first (Jetty 12: ahead of each
      // context's own handlers). The "/REST" context must precede the "/" context, because the
      // root context would otherwise claim REST paths.
      wRESTContext.insertHandler(new FrontHandlers(new ValidationHandler(), new APCAbstractHandler(sHandler)));
      wContext.insertHandler(new FrontHandlers(new ValidationHandler(), new APCAbstractHandler(sHandler)));
      // The sequence offers each request to its children in order until one handles it, so "/REST"
      // is tried before the catch-all "/".
      Handler.Sequence hl = new Handler.Sequence(wRESTContext.get(), wContext.get());

      // Replaces any handler previously set on the server with this two-context sequence.
      thePrimaryWebServer.setHandler(hl);
   }

   
   
   /**
    * Builds the root context only; initWebServer adds its session handler, security handler,
    * servlets and listener.
    */
   private WebAppContext getWebAppContext() {
	      // create the web application context
	      WebAppContext wContext = new WebAppContext();

	      wContext.setDefaultsDescriptor("etc/webdefault.xml");
	      wContext.setContextPath("/");
	      wContext.setWar(theWebServerSettings.getWebRootPath());

	      // Regular expression selecting which container jars Jetty scans, here the servlet API,
	      // JSTL and taglib jars.
	      wContext.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
	               ".*/[^/]*servlet-api-3.1.jar$|.*/javax.servlet.jsp.jstl-.*\\.jar$|.*/org.apache.taglibs.taglibs-standard-impl-.*\\.jar$");

	      // Jasper initializer plus an InstanceManager attribute let the context compile and run
	      // JSPs.
	      wContext.addServletContainerInitializer(new JettyJasperInitializer());
	      wContext.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
	      wContext.setClassLoader(getUrlClassLoader());
	      wContext.setErrorHandler(new APCErrorHandler());
	      // A request for a directory such as "/" is resolved to "/status".
	      wContext.setWelcomeFiles(new String[]{"/status"});
	      wContext.setInitParameter("org.eclipse.jetty.servlet.SessionCookie", createRandomSessionParameter());

	      wContext.setInitParameter("org.eclipse.jetty.servlet.SessionIdPathParameterName", createRandomSessionParameter());
	      return wContext;
   }
 
   /**
    * Runs the handlers given in turn ahead of the rest of the context, until one of them handles the
    * request (Jetty 12 nests these handlers in the contexts).
    */
   private static class FrontHandlers extends HandlerWrapper
   {
      /**
       * Run in array order; in initWebServer that is ValidationHandler, then APCAbstractHandler.
       */
      private final AbstractHandler[] theHandlers;

      /**
       * Registered as managed beans so they start and stop together with the wrapper, since they
       * are not children in the handler tree.
       */
      FrontHandlers(AbstractHandler... handlers)
      {
         theHandlers = handlers;
         for (AbstractHandler handler : handlers)
            addBean(handler, true);
      }

      /**
       * Handlers outside the tree do not get the server automatically, so it is passed on to each.
       */
      @Override
      public void setServer(Server server)
      {
         super.setServer(server);
         for (AbstractHandler handler : theHandlers)
            handler.setServer(server);
      }

      @Override
      public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
      {
         // Stops at the first handler that marks the request handled; e.g. if ValidationHandler
         // handles it, neither APCAbstractHandler nor the wrapped context sees it.
         for (int i = 0; i < theHandlers.length && !baseRequest.isHandled(); i++)
            theHandlers[i].handle(target, baseRequest, request, response);
         if (!baseRequest.isHandled())
            super.handle(target, baseRequest, request, response);
      }
   }

   /**
    * The empty URL array adds no classpath entries, so every lookup goes to this class's loader;
    * each call creates a new loader, giving each context its own.
    */
   private ClassLoader getUrlClassLoader()
   {
      URL[] classpath = {};
      return new URLClassLoader(classpath, this.getClass().getClassLoader());
   }

   // ::initServlets
   // adds the configured servlets to the context and secures them
   private void initServlets(WebAppContext context, String[][] servletMap)
   {
      // Keyed by class name, so a class listed under two paths gets one servlet instance and one
      // holder, mapped at both paths.
      final Hashtable servlethashmap = new Hashtable();
      final Collection secureServlets = new ArrayList();
      for(int i = 0; i < servletMap.length; i++)
      {
         String path = servletMap[i][0];
         String className = servletMap[i][1];
         // Only roles "1" or "2" put the path under a login constraint; any other value leaves it
         // open.
         String roles = servletMap[i][2];

         DEBUG.Trace("addServlet className=" + className + " path=" + path);

         try
         {
            ServletHolder holder = (ServletHolder)servlethashmap.get(className);

            if(holder == null)
            {
               // Needs a no-argument constructor; any reflection failure is caught below, logged,
               // and only that row is skipped.
               HttpServlet servlet = (HttpServlet) Class.forName(className).getDeclaredConstructor().newInstance();
               holder = new ServletHolder(servlet);
               // populates the servlethashmap with the server holder
               servlethashmap.put(className, holder);
            }

            // add the servlet into the defined servlets location ( declaring the path)
            context.addServlet(holder, path);

            // add the security handling
            if(roles.equals("2") || roles.equals("1"))
            {
               // Each secured path gets its own mapping requiring role "user".
               secureServlets.add(createConstraintMapping(path));
            }
         }

         catch(ClassNotFoundException cnfe)
         {
            DEBUG.Log(this.getClass().getName(), "addServlet fails for " + className, new StackTraceDebugModel(cnfe));
         }
         catch(InstantiationException ie)
         {
            DEBUG.Log(this.getClass().getName(), "addServlet fails for " + className, new StackTraceDebugModel(ie));
         }
         catch(IllegalAccessException iae)
         {
            DEBUG.Log(this.getClass().getName(), "addServlet fails for " + className, new StackTraceDebugModel(iae));
         }
         catch(IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException se)
         {
            DEBUG.Log(this.getClass().getName(), "addServlet fails for " + className, new StackTraceDebugModel(se));
         }
      }

      // "*.jsp" is protected only when at least one servlet is secured; with none, JSP pages stay
      // open.
      if(secureServlets.size() > 0)
      {
         secureServlets.add(createConstraintMapping("*.jsp")); 
      }

      // Replaces the handler's mappings outright; with no secured rows an empty array is set.
      ConstraintSecurityHandler security = (ConstraintSecurityHandler)context.getSecurityHandler();
      security.setConstraintMappings((ConstraintMapping[])secureServlets.toArray(new ConstraintMapping[0]));
   }

   /**
    * Builds a mapping that requires an authenticated user in role "user" for the given path spec.
    */
   private ConstraintMapping createConstraintMapping(String pathSpec)
   {
      ServletConstraint constraint = new ServletConstraint();
      constraint.setRoles(new String[] { "user" });
      constraint.setAuthenticate(true);

      ConstraintMapping mapping = new ConstraintMapping();
      mapping.setConstraint(constraint);
      mapping.setPathSpec(pathSpec);

      return mapping;
   }

   /**
    * Long.toHexString gives 1 to 16 lowercase hex digits with no leading zeros, e.g. 255 becomes
    * "ff" and any negative value 16 digits.
    */
   private String createRandomSessionParameter()
   {
      SecureRandom secRand = com.meldevo.util.Utils.getSecureRandom();
      secRand.setSeed(System.currentTimeMillis());
      return Long.toHexString(secRand.nextLong());
   }

   /**
    * Order matters: the certificate manager is created, then initKeystore settles the keystore
    * password in the settings, and only then does the SSL factory read it.
    */
   private void configPrimaryWebServerHttpsConnector() throws  StorageEntryException {
       logger.trace("Enter configPrimaryWebServerHttpsConnector()");
       theCertificateManager = new SecurityCertificateManager(theWebServerSettings);
       // Writes the chosen keystore password into theWebServerSettings, read at the
       // setKeyStorePassword call below.
       initKeystore(theWebServerSettings);
	   // The returned certificate is not used here.
	   theCertificateManager.getServerCertificate();

      // Create a "SslContextFactory" for the primary webserver.
      SslContextFactory.Server pSslConFact = new SslContextFactory.Server();

      // exclude weak protocols and algorithms
      pSslConFact.addExcludeProtocols(new String[]{"SSLv3"});
      pSslConFact.addExcludeProtocols(new String[]{"RC4"});
      pSslConFact.addExcludeProtocols(new String[]{"MD2"});
      pSslConFact.addExcludeProtocols(new String[]{"MD5"});
      pSslConFact.addExcludeProtocols(new String[]{"MD5withRSA"});
      pSslConFact.addExcludeProtocols(new String[]{"SHA1"});
      pSslConFact.addExcludeProtocols(new String[]{"DSA"});
      pSslConFact.addExcludeProtocols(new String[]{"TLSv1"});
      pSslConFact.addExcludeProtocols(new String[]{"TLSv1.1"});
      pSslConFact.addExcludeProtocols(new String[]{"SSLv2Hello"});
      pSslConFact.addExcludeProtocols(new String[]{"DES"});
      pSslConFact.addExcludeProtocols(new String[]{"DESede"});
      pSslConFact.addExcludeProtocols(new String[]{"RSA keySize < 2048"});

      // The same password from settings unlocks the keystore, its key entries and the trust store,
      // which is passed as an object rather than a path.
      pSslConFact.setKeyStorePath(theWebServerSettings.getKeystorePath());
      pSslConFact.setKeyStorePassword(theWebServerSettings.getKeystorePassword());
      pSslConFact.setKeyManagerPassword(theWebServerSettings.getKeystorePassword());
      pSslConFact.setTrustStore(theWebServerSettings.getKeystore());
      pSslConFact.setTrustStorePassword(theWebServerSettings.getKeystorePassword());


      // JVM security property naming the key manager algorithm; it is only used for debug logging
      // below.
      String algorithmName = Security.getProperty("ssl.KeyManagerFactory.algorithm");
      if (M11Debug.Development)
      {
         M11Debug.log("algorithm :" + algorithmName);
      }

      // log the trust manager algorithm on IBM JVMs
      if (algorithmName.equalsIgnoreCase(kIbmX509))
      {
         if (M11Debug.Development)
         {
            if (M11Debug.Development)
            {
               M11Debug.log(pSslConFact.getTrustManagerFactoryAlgorithm());
            }
         }
      }

      // exclude DHE and CBC cipher suites
      pSslConFact.addExcludeCipherSuites(new String[]{"^TLS_DHE_.*$", "^.*_CBC_.*$"});

      logger.debug(pSslConFact.dump());

      // Base config; the HTTPS config copies it and adds SecureRequestCustomizer, which marks
      // requests as secure and adds TLS details.
      HttpConfiguration httpConfig = new HttpConfiguration();
      httpConfig.setSecureScheme("https");
      httpConfig.setSecurePort(theWebServerSettings.getHTTPSPort());
      httpConfig.setSendServerVersion(false);
      HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
      httpsConfig.addCustomizer(new SecureRequestCustomizer());
      httpsConfig.setSendServerVersion(false);


      // Null executor, scheduler and buffer pool mean the server's defaults are used, with 1
      // acceptor and 1 selector thread; TLS is decrypted first, then handed to HTTP/1.1.
      ServerConnector pHttpsConnector = new ServerConnector(thePrimaryWebServer,
         null, null, null, 1, 1,
         new ConnectionFactory[]{
             new SslConnectionFactory(pSslConFact, "http/1.1"),
             new HttpConnectionFactory(httpsConfig)});
      pHttpsConnector.setPort(theWebServerSettings.getHTTPSPort());
      pHttpsConnector.setIdleTimeout(theWebServerSettings.getMaxIdleTime());
      // Zero leaves the listen backlog to the platform default.
      pHttpsConnector.setAcceptQueueSize(0);

      // This is the only connector, so the server accepts HTTPS only.
      thePrimaryWebServer.setConnectors(new Connector[]{pHttpsConnector});

   }

   private void initKeystore(WebServerSettings pWh) {
        logger.info("Initialising keystore");
        // Without these settings only an error is logged; the keystore password in the settings is
        // not changed and the keystore is not created here.
        IPCBESettings pcbeSettings = DataModelRegistry.getDataModel(IPCBESettings.class);
        if (pcbeSettings != null) {
            // wiped holds the credential from the ini file and pcbe the one from secure storage;
            // either may be null.
            String wiped = pcbeSettings.getKSCredentialFromINI();
            String pcbe = pcbeSettings.getKSCredentialFromSecureStorage();

            //FirstTimeInstall kit may not have .ini file keystore entries.
            //There will be no original password configured.  Therefore, we
            //will set it to the default.
            if (pcbe == null && wiped == null) {
                logger.info("No KS Credential, creating a new KS with a new credential");
                // First install: the constant becomes the current password and a random one the
                // new password, so the change branch below always runs.
                pcbe = DEPRECATED_UID;
                wiped = SecurityProvider.getRandomNumber();
            }

            // if we've got the ini entry, then we are going to
            // need to change the keystore password
            if (wiped != null) {
                logger.info("Setting the ks access data");
                // Set before the change is attempted; on failure it is reverted to currPass below.
                pWh.setKeystorePassword(wiped);
                //Change keystore password, if it's not changed...
                if (!wiped.equals(pcbe)) {
                    //Current password is something other than the default.
                    String currPass = "";
                    if (pcbe != null) {
                        currPass = pcbe;
                    }
                    // The current password is the secure-storage value or the empty string; e.g.
                    // ini "a" and storage "b" rekey from "b" to "a", store "a", then delete the
                    // ini entry.
                    theCertificateManager.setDefaultPassPhrase(currPass);
                    if (theCertificateManager.updateKeystore(wiped)) {
                        logger.info("Keystore password change successful");
                        // The new credential is moved into secure storage before the ini entry is
                        // deleted. A failed store is logged, and the ini entry is kept.
                        if (!pcbeSettings.setKSCredentialToSecureStorage(wiped)) {
                            logger.error("Failed to set default KS");
                        } else {
                            pcbeSettings.deleteKSCredentialFromINI();
                        }
                    } else {
                        logger.error("Keystore password change failed - using old keystore password");
                        // On failure settings and manager fall back to the old password and the
                        // keystore is created with it; the ini entry is left in place.
                        pWh.setKeystorePassword(currPass);
                        theCertificateManager.setDefaultPassPhrase(currPass);
                        theCertificateManager.createKeystore();


                    }
                } else {
                    logger.info("Keystore password not changed - new password is same as existing password");
                    // Both sources agree, so no rekey is needed; the keystore is created with that
                    // password and the redundant ini entry is removed.
                    theCertificateManager.setDefaultPassPhrase(wiped);
                    theCertificateManager.createKeystore();
                    pcbeSettings.deleteKSCredentialFromINI();
                }
            }
            else {
                logger.debug("Using ks cred stored in m11.cfg");
                // Only secure storage has a credential, so it is used as is and nothing is
                // rewritten.
                pWh.setKeystorePassword(pcbe);
                theCertificateManager.setDefaultPassPhrase(pcbe);
                theCertificateManager.createKeystore();
            }
        }
        else {
            logger.error("Unable to get PCBESettings DM");
        }
    } // initKeystore()

}
