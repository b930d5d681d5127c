/*
 * Runs an embedded Jetty web server on its own thread, either as a single HTTP server or as an
 * HTTPS server plus a second plain HTTP server whose only job is redirecting to HTTPS. run()
 * builds the servers, starts them under theDataLock, then blocks in join() until the primary
 * server stops. terminate() takes the same lock to stop both servers, so it cannot interleave with
 * creation and start. The primary server's handlers are a list of an APCAbstractHandler, a
 * "/console" web app and a "/" web app, each wired with servlets from ServerConfig and form login
 * through JAAS.
 */
package com.meldevo.m11.components.http;

import com.meldevo.m11.components.http.security.APCFormAuthenticator;
import com.meldevo.m11.components.http.security.SecurityCertificateManager;
import com.meldevo.m11.components.http.security.SelfSignedCertGenerator;
import com.meldevo.m11.components.http.servlet.HTTPRedirect;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.StackTraceDebugModel;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpServlet;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jaas.JAASLoginService;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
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
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebServerThread extends Thread
{
    private WebServerSettings theWebServerSettings = null;
    private Server thePrimaryWebServer = null;
    private Server theRedirectWebServer = null;
    /**
     * Guards creation, start and stop of both Server fields between run() and terminate().
     */
    private final Object theDataLock = new Object();
    private static final String kTempPath = "temp";
    /**
     * Compared case-insensitively with the JVM's key manager algorithm in
     * configPrimaryWebServerHttpsConnector.
     */
    private static final String kIbmX509 = "IbmX509";

    WebServerThread(WebServerSettings iWebServerSettings)
    {

        // JVM-wide property read by JAAS; the "AgentLogin" module named in initWebServer is looked
        // up in this file.
        System.setProperty("java.security.auth.login.config", "etc/login.conf");

        // A null argument falls back to a default WebServerSettings, so theWebServerSettings is
        // never null after construction.
        if(iWebServerSettings != null)
        {
            theWebServerSettings = iWebServerSettings.deepClone();
        }
        else
        {
            theWebServerSettings = new WebServerSettings();
        }
    }

    @Override
    public void run()
    {
        if(M11Debug.Development) {
            M11Debug.log("Start web server");
        }

        // The lock covers only build and start; join() runs outside it so terminate() can get the
        // lock and stop the server that join() waits on.
        synchronized (theDataLock)                                   // prevent terminate running at the same time
        {
            if(theWebServerSettings.getSslEnabled())
            {
                try
                {
                    // The field must be set before configPrimaryWebServerHttpsConnector, which
                    // passes it to the ServerConnector and sets its connectors.
                    thePrimaryWebServer = new Server();
                    configPrimaryWebServerHttpsConnector();
                    initWebServer();
                    // create insecure server just to redirect to https server.
                    theRedirectWebServer = new Server(theWebServerSettings.getHTTPPort());
                    theRedirectWebServer.setHandler(getRedirectWebAppContext());
                    // Runs after both servers are built but before either is started below; if
                    // anything above throws, this step is skipped.
                    createSelfSignedCertificate();
                }
                catch (Exception e)
                {
                    M11Debug.log("Create server exception:" + e.toString());
                    e.printStackTrace();
                }
            }
            else
            {
                try
                {
                    thePrimaryWebServer = new Server(theWebServerSettings.getHTTPPort());
                    initWebServer();
                }
                catch (Exception e)
                {
                    M11Debug.log("Primary server exception:" + e.toString());
                    e.printStackTrace();
                }
            }

            try
            {
                // An exception in the build step after new Server() leaves the field set, so a
                // partly configured server is still started here.
                if(thePrimaryWebServer != null)
                {
                    thePrimaryWebServer.start();
                }
                if(theRedirectWebServer != null)
                {
                    theRedirectWebServer.start();
                }
            }
            catch (Exception e)
            {
                M11Debug.log("Start server exception:" + e.toString());
                e.printStackTrace();
            }
        }
        // join() returns once the server is stopped, normally by terminate(), and the thread then
        // ends.
        try
        {
            if (thePrimaryWebServer != null)
            {
                if(M11Debug.Development) {
                    M11Debug.log("Jetty Config: \n" + thePrimaryWebServer.dump());
                }
                thePrimaryWebServer.join();
            }
        }
        catch (Exception e)
        {
            M11Debug.log("Join server exception:" + e.toString());
            e.printStackTrace();
        }
        if(M11Debug.Development) {
            M11Debug.log("Web server exit");
        }
    }

    public void terminate()
    {
        // Each stop has its own try so a failure stopping the primary server does not skip the
        // redirect server.
        synchronized (theDataLock)                                   // prevent terminate running at the same time
        {
            try                                                      // try because we do not care about a failure anyway
            {
                if(thePrimaryWebServer != null)
                {
                    thePrimaryWebServer.stop();
                    // Cleared only when stop() returns normally; a repeat call sees null and does
                    // nothing.
                    thePrimaryWebServer = null;
                }
            }
            catch (Exception e)
            {
            }
            try                                                      // try because we do not care about a failure anyway
            {
                if(theRedirectWebServer != null)
                {
                    theRedirectWebServer.stop();
                    theRedirectWebServer = null;
                }
            }
            catch (Exception e)
            {
            }
        }     
    }

    private void initWebServer()
    {
      
        // Only this root context gets the form security handler built below; the console context
        // keeps the one its WebAppContext creates.
        WebAppContext thePrimaryContext  = getWebAppContext();
        thePrimaryContext.setSessionHandler(new SessionHandler());

        ConstraintSecurityHandler theSecurityHandler = new ConstraintSecurityHandler();
        JAASLoginService theLoginService = new JAASLoginService("AgentRealm");
        theLoginService.setLoginModuleName("AgentLogin");
        // Unauthenticated requests to constrained paths are sent to "/login", failures to
        // "/accessdenied".
        theSecurityHandler.setAuthenticator(new APCFormAuthenticator("/login", "/accessdenied", false));
        theSecurityHandler.setAuthMethod(Constraint.__FORM_AUTH);
        theSecurityHandler.setLoginService(theLoginService);
        theSecurityHandler.setIdentityService(new DefaultIdentityService());
        // The session is renewed when a user authenticates, so the session id used before login is
        // not the one used after.
        theSecurityHandler.setSessionRenewedOnAuthentication(true);

        thePrimaryContext.setSecurityHandler(theSecurityHandler);


        // Must follow setSecurityHandler, because initServlets casts getSecurityHandler() to
        // ConstraintSecurityHandler and installs its mappings there.
        initServlets(thePrimaryContext, ServerConfig.getServlets());
        OutletSystemContextListener theContextListener = new OutletSystemContextListener();
        thePrimaryContext.addEventListener(theContextListener);
        
        WebAppContext theConsoleContext  = getConsoleWebAppContext();
        initServlets(theConsoleContext, ServerConfig.getConsoleServlets());
        theConsoleContext.addEventListener(new OutletSystemContextListener());
        
        APCAbstractHandler theAbstractHandler = new APCAbstractHandler();

        HandlerList theHandlers = new HandlerList();
        // HandlerList passes each request to these in order until one handles it, so the APC
        // handler sees every request first and "/console" is matched before the "/" context.
        theHandlers.setHandlers(new Handler[] { theAbstractHandler, theConsoleContext, thePrimaryContext });
        
        thePrimaryWebServer.setHandler(theHandlers); 
    }

    /**
     * Root "/" context serving the web root path; the console context below repeats most of these
     * settings with its own path, welcome file and session rules.
     */
    private WebAppContext getWebAppContext()
    {
        File theTemp = new File(kTempPath);
        WebAppContext theWebAppContext = new WebAppContext();
        theWebAppContext.setDefaultsDescriptor("etc/webdefault.xml");
        theWebAppContext.setContextPath("/");
        theWebAppContext.setWar(theWebServerSettings.getWebRootPath());
        theWebAppContext.setTempDirectory(theTemp);
        // Jars on the container class path whose paths match this regex are scanned: the servlet
        // API, JSTL and the taglibs standard implementation.
        theWebAppContext.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*servlet-api-[^/]*\\.jar$|.*/javax.servlet.jsp.jstl-.*\\.jar$|.*/org.apache.taglibs.taglibs-standard-impl-.*\\.jar$");
        // The Jasper initializer stored here is run by ServletContainerInitializersStarter when
        // the context starts, which enables JSP; Jasper also reads the InstanceManager attribute.
        theWebAppContext.setAttribute("org.eclipse.jetty.containerInitializers", jspInitializers());
        theWebAppContext.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        theWebAppContext.addBean(new ServletContainerInitializersStarter(theWebAppContext), true);
        theWebAppContext.setClassLoader(getUrlClassLoader());
        theWebAppContext.setErrorHandler(new APCErrorHandler());
        theWebAppContext.setWelcomeFiles(new String[] {"/main"});
        // Session cookie and URL session parameter get random hex names instead of fixed ones,
        // each from its own call.
        theWebAppContext.setInitParameter("org.eclipse.jetty.servlet.SessionCookie", createRandomSessionParameter());
        theWebAppContext.setInitParameter("org.eclipse.jetty.servlet.SessionIdPathParameterName", createRandomSessionParameter());

        return theWebAppContext;
    } 
    
    /**
     * One-element list holding the Jasper JSP initializer, with no annotation classes attached.
     */
    private List<ContainerInitializer> jspInitializers()
    {
        JettyJasperInitializer sci = new JettyJasperInitializer();
        ContainerInitializer initializer = new ContainerInitializer(sci, null);
        List<ContainerInitializer> initializers = new ArrayList<ContainerInitializer>();
        initializers.add(initializer);
        return initializers;
    }
  
    private ClassLoader getUrlClassLoader()
    {
        // With no URLs the loader finds nothing itself and delegates every lookup to this class's
        // loader, giving each context a distinct loader.
        URL[] urls = {};
        return new URLClassLoader(urls, this.getClass().getClassLoader());
    }
    
    private WebAppContext getConsoleWebAppContext()
    {
        File theTemp = new File(kTempPath);
        WebAppContext theWebAppContext = new WebAppContext();
        theWebAppContext.setDefaultsDescriptor("etc/webdefault.xml");
        theWebAppContext.setContextPath("/console");
        theWebAppContext.setWar(theWebServerSettings.getWebRootPath());
        theWebAppContext.setTempDirectory(theTemp);
        theWebAppContext.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*servlet-api-[^/]*\\.jar$|.*/javax.servlet.jsp.jstl-.*\\.jar$|.*/org.apache.taglibs.taglibs-standard-impl-.*\\.jar$");
        theWebAppContext.setAttribute("org.eclipse.jetty.containerInitializers", jspInitializers());
        theWebAppContext.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        theWebAppContext.addBean(new ServletContainerInitializersStarter(theWebAppContext), true);
        theWebAppContext.setClassLoader(getUrlClassLoader());
        theWebAppContext.setErrorHandler(new APCErrorHandler());
        theWebAppContext.setWelcomeFiles(new String[] {"/outletstatus"});
        // Turns off URL rewriting of the session id for the console context.
        theWebAppContext.setInitParameter("org.eclipse.jetty.servlet.SessionURL", "none");
        // A negative interval means console sessions never time out from inactivity.
        theWebAppContext.getSessionHandler().getSessionManager().setMaxInactiveInterval(-1);
        return theWebAppContext;
    }

    private WebAppContext getRedirectWebAppContext()
    {
        File theTemp = new File(kTempPath);
        WebAppContext theWebAppContext = new WebAppContext();
        theWebAppContext.setDefaultsDescriptor("etc/webdefault.xml");
        theWebAppContext.setContextPath("/");
        theWebAppContext.setWar(theWebServerSettings.getWebRootPath());
        theWebAppContext.setTempDirectory(theTemp);
        ServletHolder holder = new ServletHolder(new HTTPRedirect(theWebServerSettings.getHTTPSServerAddress()));
        theWebAppContext.addServlet(holder, "/*");
        return theWebAppContext;
    }

    /**
     * Each row is {path, servlet class name, access level}; a row with fewer than three entries, a
     * null level or a class that is not an HttpServlet throws out of this method, while class
     * loading and instantiation failures are logged and the row skipped.
     */
    private void initServlets(WebAppContext aWebAppContext, String theServlets[][])
    {        
        Hashtable<String, ServletHolder> theHolders = new Hashtable<String, ServletHolder>();
        Collection<ConstraintMapping> theMappings = new ArrayList<ConstraintMapping>();

        // each entry holds path, servlet class name and access level
        for (int i = 0; i < theServlets.length; i++)
        {
            String thePath = theServlets[i][0];
            String classname = theServlets[i][1];
            String theLevel = theServlets[i][2];
            DEBUG.Trace("addServlet className="+classname+" path="+thePath);
            try {
                // Holders are cached by class name, so one class listed at several paths shares a
                // single servlet instance.
                ServletHolder holder = theHolders.get(classname);
                if (holder == null) {
                    @SuppressWarnings("rawtypes")
					Class c = Class.forName(classname);
                    HttpServlet s = (HttpServlet) c.newInstance();
                    holder = new ServletHolder(s);                    

                    theHolders.put(classname, holder);
                }
                aWebAppContext.addServlet(holder, thePath);

                // Levels "1" and "2" require an authenticated "user"; any other level leaves the
                // path open. E.g. rows {"/main","a.B","1"} and {"/login","c.D","0"} protect only
                // /main.
                if (theLevel.equals("2") || theLevel.equals("1"))
                {
                 theMappings.add(createConstraintMapping(thePath));
                }
            } catch (ClassNotFoundException e) {
                DEBUG.Log(getClass().getName(), "addServlet fails for " + classname, new StackTraceDebugModel(e));
            } catch (InstantiationException e) {
                DEBUG.Log(getClass().getName(), "addServlet fails for " + classname, new StackTraceDebugModel(e));
            } catch (IllegalAccessException e) {
                DEBUG.Log(getClass().getName(), "addServlet fails for " + classname, new StackTraceDebugModel(e));
            }
        }

        // If any path is protected, all JSP pages are protected too; with no protected path, JSPs
        // stay open.
        if (theMappings.size() > 0)
        {
           theMappings.add(createConstraintMapping("*.jsp"));
        }

        ConstraintSecurityHandler theSecurityHandler = (ConstraintSecurityHandler) aWebAppContext.getSecurityHandler();
        // Replaces the handler's constraint mappings with this call's list, so each context is
        // configured by one call.
        theSecurityHandler.setConstraintMappings((ConstraintMapping [] ) theMappings.toArray(new ConstraintMapping[theMappings.size()]));
    }

    /**
     * Builds a constraint requiring authentication and the "user" role on the given path spec.
     */
    private ConstraintMapping createConstraintMapping(String aPath)
    {
        Constraint theConstraint = new Constraint();
        theConstraint.setRoles(new String[]{"user"});
        theConstraint.setAuthenticate(true);

        ConstraintMapping theMapping = new ConstraintMapping();
        theMapping.setConstraint(theConstraint);
        theMapping.setPathSpec(aPath);

        return theMapping;
    }

    private String createRandomSessionParameter()
    {
        // Each call seeds a new Random with the current milliseconds, so two calls in the same
        // millisecond return the same string; the result is up to 16 hex digits, e.g. -1 gives
        // "ffffffffffffffff".
        return Long.toHexString(new Random(System.currentTimeMillis()).nextLong());
    }

    /**
     * Installs the only connector of the primary server, so it accepts HTTPS alone, on the HTTPS
     * port.
     */
    private void configPrimaryWebServerHttpsConnector()
    {
        SslContextFactory sslContextFactory = new SslContextFactory();
        // One password from the settings unlocks the keystore, its keys and the truststore.
        sslContextFactory.setKeyStorePath(theWebServerSettings.getKeystorePath());
        sslContextFactory.setKeyStorePassword(theWebServerSettings.getKeystorePassword());
        sslContextFactory.setKeyManagerPassword(theWebServerSettings.getKeystorePassword());
        sslContextFactory.setTrustStore(theWebServerSettings.getKeystore());
        sslContextFactory.setTrustStorePassword(theWebServerSettings.getKeystorePassword());

        String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
        if(M11Debug.Development){
            M11Debug.log("algorithm :"+algorithm);
        }
        // On a JVM whose default key manager algorithm is IbmX509, both factories are set to it;
        // otherwise the factory's defaults are kept.
        if(algorithm.equalsIgnoreCase(kIbmX509))
        {
            sslContextFactory.setSslKeyManagerFactoryAlgorithm(kIbmX509);
            sslContextFactory.setTrustManagerFactoryAlgorithm(kIbmX509);
            if(M11Debug.Development){
                M11Debug.log(sslContextFactory.getSslKeyManagerFactoryAlgorithm());
            }
            if(M11Debug.Development){
                M11Debug.log(sslContextFactory.getTrustManagerFactoryAlgorithm());
            }
        }

        // The listed suites are removed from those the connector will negotiate.
        sslContextFactory.setExcludeCipherSuites("SSL_RSA_WITH_DES_CBC_SHA",
                "SSL_DHE_RSA_WITH_DES_CBC_SHA",
                "SSL_DHE_DSS_WITH_DES_CBC_SHA",
                "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
                "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
                "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
                "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
                "SSL_RSA_WITH_NULL_MD5",
                "SSL_RSA_WITH_NULL_SHA",
                "TLS_ECDH_ECDSA_WITH_NULL_SHA",
                "TLS_ECDH_RSA_WITH_NULL_SHA",
                "TLS_ECDHE_ECDSA_WITH_NULL_SHA",
                "TLS_ECDHE_RSA_WITH_NULL_SHA",
                "SSL_DH_anon_WITH_RC4_128_MD5",
                "TLS_DH_anon_WITH_AES_128_CBC_SHA",
                "TLS_DH_anon_WITH_AES_256_CBC_SHA",
                "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA",
                "SSL_DH_anon_WITH_DES_CBC_SHA",
                "TLS_ECDH_anon_WITH_RC4_128_SHA",
                "TLS_ECDH_anon_WITH_AES_128_CBC_SHA",
                "TLS_ECDH_anon_WITH_AES_256_CBC_SHA",
                "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA",
                "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
                "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA",
                "TLS_ECDH_anon_WITH_NULL_SHA",
                "TLS_KRB5_WITH_RC4_128_SHA",
                "TLS_KRB5_WITH_RC4_128_MD5",
                "TLS_KRB5_WITH_3DES_EDE_CBC_SHA",
                "TLS_KRB5_WITH_3DES_EDE_CBC_MD5",
                "TLS_KRB5_WITH_DES_CBC_SHA",
                "TLS_KRB5_WITH_DES_CBC_MD5",
                "TLS_KRB5_EXPORT_WITH_RC4_40_SHA",
                "TLS_KRB5_EXPORT_WITH_RC4_40_MD5",
                "TLS_KRB5_EXPORT_WITH_DES_CBC_40_SHA",
                "TLS_KRB5_EXPORT_WITH_DES_CBC_40_MD5");

        // HTTP Configuration
        HttpConfiguration http_config = new HttpConfiguration();
        // Secure scheme and port are what Jetty uses when it builds redirects to the secure side.
        http_config.setSecureScheme("https");
        http_config.setSecurePort(theWebServerSettings.getHTTPSPort());
        // Copies http_config and adds SecureRequestCustomizer, so requests over this connector
        // report HTTPS and carry the TLS details.
        HttpConfiguration https_config = new HttpConfiguration(http_config);
        https_config.addCustomizer(new SecureRequestCustomizer());

        // TLS is handled first and the decrypted stream is passed to the HTTP/1.1 factory named as
        // its next protocol.
        ServerConnector sslConnector = new ServerConnector(thePrimaryWebServer,
                new ConnectionFactory[] { new SslConnectionFactory(sslContextFactory,"http/1.1"),
                        new HttpConnectionFactory(https_config) });
        sslConnector.setPort(theWebServerSettings.getHTTPSPort());
        sslConnector.setIdleTimeout(theWebServerSettings.getMaxIdleTime());
        sslConnector.setAcceptQueueSize(0);
        thePrimaryWebServer.setConnectors(new Connector[] { sslConnector });
    }
    
    /**
     * Builds the certificate manager from settings, using the same keystore path and password
     * given to the HTTPS connector, under alias "securekey".
     */
    private void createSelfSignedCertificate()
    {
        SecurityCertificateManager secManager = new SecurityCertificateManager(theWebServerSettings.getKeystorePassword());
        SelfSignedCertGenerator selfSignedCertGenerator = new SelfSignedCertGenerator("BC");
        // The common name comes from the configured server name; the other subject fields are
        // fixed strings.
        selfSignedCertGenerator.setDefaultCommonName(theWebServerSettings.getServerName());
        selfSignedCertGenerator.setCountry("IE");
        selfSignedCertGenerator.setLocality("Exampleville");
        selfSignedCertGenerator.setOrganisation("Example Organisation");
        selfSignedCertGenerator.setOrganisationUnit("Example Organisation");
        selfSignedCertGenerator.setState("Exampleville");
        secManager.setSelfSignedCertGenerator(selfSignedCertGenerator);
        secManager.setKeystorePath(theWebServerSettings.getKeystorePath());
        secManager.setKeystoreAlias("securekey");
        secManager.getServerCertificate();
    }

}
