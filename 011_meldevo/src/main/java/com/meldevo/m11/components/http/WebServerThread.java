/*
 * Runs an embedded Jetty web server on its own thread. When the settings enable SSL, run builds a
 * primary server that has only an SSL connector, plus a second plain HTTP server whose context
 * sends most requests on to the HTTPS address; otherwise a single server listens on the HTTP port.
 * The primary server gets a web application context with JAAS form login, HttpOnly sessions,
 * constraint mappings built from a servlet table, and a handler placed ahead of that context. Both
 * servers are built and started under a lock that terminate also takes, and the thread then blocks
 * on the primary server until it stops.
 */
package com.meldevo.m11.components.http;

import com.meldevo.components.listener.JettyWebServerLifeCycleListener;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IWebServerLifeCycleListener;
import com.meldevo.m11.components.http.security.APCFormAuthenticator;
import com.meldevo.m11.components.http.security.SecurityCertificateManager;
import com.meldevo.m11.components.http.security.SelfSignedCertGenerator;
import com.meldevo.m11.components.http.servlet.ContextHelp;
import com.meldevo.m11.components.http.servlet.HTTPRedirect;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.StackTraceDebugModel;

import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Random;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.plus.jaas.JAASLoginService;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.server.ssl.SslSocketConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Callers construct it with settings and start the thread; terminate stops whichever servers
 * exist, and stopping the primary one lets run return from its join.
 */
public class WebServerThread extends Thread {
	
    private WebServerSettings theWebServerSettings = null;
    private Server thePrimaryWebServer = null;
	private Server theRedirectWebServer = null;
    /**
     * Guards the two server fields: run holds it while building and starting, and terminate holds
     * it while stopping and clearing, so a stop cannot interleave with a half-built server.
     */
    private final Object theDataLock = new Object();
    /**
     * Relative to the process working directory; the main and redirect contexts both use this same
     * folder.
     */
    private static final String kTempPath = "temp";
    /**
     * Compared case-insensitively against the JVM's default key manager algorithm in
     * getSslConnector.
     */
    private static final String kIbmX509 = "IbmX509";

    /**
     * Package-private; the JAAS configuration path is a JVM-wide system property set at
     * construction, so it is already in place when run creates the JAAS login service whose module
     * name AgentLogin must appear in that file.
     */
    WebServerThread (WebServerSettings aWebServerSettings)
    {                    
        // enable jetty to load the jaasLoginModule 
        System.setProperty("java.security.auth.login.config", "etc/login.conf");
           
        theWebServerSettings = aWebServerSettings;
    }

    public void run() {

    	// Create and start the primary server
        if (M11Debug.Development)  M11Debug.log("Start web server");
        synchronized (theDataLock)
        {
            // Create the primary server with the relevant ssl settings
            if (theWebServerSettings.getSslEnabled())
            {
               	try
               	{
                    // Built with no port, so its only connector is the SSL one added next; plain
                    // HTTP is handled by the redirect server instead.
                    thePrimaryWebServer = new Server();

                    thePrimaryWebServer.addConnector(getSslConnector());
                    initWebServer();                    
                    
                    // Create the redirect server
                    theRedirectWebServer = new Server(theWebServerSettings.getHTTPPort());                 
                    // Sends the server version header off on the redirect server as well, matching
                    // what initWebServer does for the primary one.
                    theRedirectWebServer.setHandler(getRedirectWebAppContext());
                    theRedirectWebServer.setSendServerVersion(false);
                    // Runs before either server is started below, using the same keystore path and
                    // password that were handed to the SSL connector.
                    createSelfSignedCertificate();
               	}
               	catch(Exception e)
               	{
               		M11Debug.log("Create server exception:" + e.toString());
               		e.printStackTrace();
               	}
            }
            else
            {
                // Only one server is used and set up
            	try
            	{
            		// Here the primary server listens on the plain HTTP port itself and
            		// theRedirectWebServer stays null, so the start step below skips it.
            		thePrimaryWebServer = new Server(theWebServerSettings.getHTTPPort());
                    initWebServer();
            	}
               	catch(Exception e)
               	{
               		M11Debug.log("Primary server exception:" + e.toString());
               		e.printStackTrace();
               	}
            }             

            // Start the servers
            JettyWebServerLifeCycleListener lifeCycleListener = new JettyWebServerLifeCycleListener();
            thePrimaryWebServer.addLifeCycleListener(lifeCycleListener);
			DataModelRegistry.addDataModel(IWebServerLifeCycleListener.class,
					lifeCycleListener);

			try {
				if (thePrimaryWebServer != null) {
					// Both starts share one try block, so if the primary start throws, the
					// redirect server is not started either.
					thePrimaryWebServer.start();
				}
				if (theRedirectWebServer != null) {
					theRedirectWebServer.start();
				}
			}  catch (Exception e) {
				M11Debug.log("Start server exception:" + e.toString());
				e.printStackTrace();
			}
        }

        // Wait on the primary server join method.. the class will now shut down 
        // when the server dies        
        try {
			// Joined outside the lock: join blocks until the server stops, and terminate needs
			// theDataLock to stop it, so holding the lock here would stall terminate for as long
			// as the server runs.
			if (thePrimaryWebServer != null) {
				thePrimaryWebServer.join();
			}
		} catch (Exception e) {
			M11Debug.log("Join server exception:" + e.toString());
			e.printStackTrace();
		}


        if (M11Debug.Development) M11Debug.log("Web server exit");
    }
    
    
    public void terminate()
    {
        synchronized (theDataLock)
        {
            // Each server is stopped in its own try block so an exception while stopping the
            // primary one still lets the redirect server be stopped.
            try
            {
                if (thePrimaryWebServer != null)
                {
                    M11Debug.log( M11Debug.kSeverityCritical, "stopping thePrimaryWebServer");
                    thePrimaryWebServer.stop();
                    // Clearing the field makes a later terminate call skip this server.
                    thePrimaryWebServer = null;
                }
            }
            catch (Exception e)
            {
                // ignore
            }
            try
            {
                if (theRedirectWebServer != null)
                {
                    M11Debug.log( M11Debug.kSeverityCritical, "stopping theRedirectWebServer");
                    theRedirectWebServer.stop();
                    theRedirectWebServer = null;
                }
            }
            catch (Exception e)
            {
                // ignore
            }            
        }
    }
    
    /**
     * Requires thePrimaryWebServer to exist already; it builds the main context, attaches sessions
     * and form security, then installs the servlets, and finally puts the handler chain on the
     * server.
     */
    private void initWebServer() {
    	
        thePrimaryWebServer.setSendServerVersion(false);
        
        // Config the webappcontext:
        WebAppContext mainServletHandler = getWebAppContext();
        
        SessionHandler sessionHandler = new SessionHandler();
        HashSessionManager hashSessionManager = new HashSessionManager();
        // HttpOnly keeps the session cookie out of reach of page scripts.
        hashSessionManager.setHttpOnly(true);
        sessionHandler.setSessionManager(hashSessionManager);
        mainServletHandler.setSessionHandler(sessionHandler);
        
        ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
        JAASLoginService loginService = new JAASLoginService("AgentRealm");
        loginService.setLoginModuleName("AgentLogin");
        
        APCFormAuthenticator apcauthen = new APCFormAuthenticator("/logon", "/accessdenied", false, theWebServerSettings);
        securityHandler.setAuthenticator(apcauthen);
        securityHandler.setAuthMethod("FORM");

        securityHandler.setLoginService(loginService);
        securityHandler.setIdentityService(new DefaultIdentityService());
       
        // Issues a new session id after login, so an id handed out before login is not carried
        // into the authenticated session.
        securityHandler.setSessionRenewedOnAuthentication(true);

        mainServletHandler.setSecurityHandler(securityHandler);
                
        // Must follow setSecurityHandler, because initServlets reads the security handler back
        // from the context, casts it and replaces its constraint mappings.
        initServlets(mainServletHandler, ServerConfig.getServlets());
        mainServletHandler.addEventListener(new OutletSystemContextListener());
        
		APCAbstractHandler apcAbstractHandler = new APCAbstractHandler();

		HandlerList handlers = new HandlerList();
		// HandlerList offers each request to its handlers in order until one marks it handled, so
		// apcAbstractHandler sees every request before the web application context does.
		handlers.setHandlers(new Handler[] { apcAbstractHandler,
				mainServletHandler });
		thePrimaryWebServer.setHandler(handlers);
    }

    /**
     * Builds the main context without servlets or security; initWebServer adds those afterwards.
     */
    private WebAppContext getWebAppContext()
    {
    	File tmpDir = new File(kTempPath);
        WebAppContext mainServletHandler = new WebAppContext();
        mainServletHandler.setDefaultsDescriptor("etc/webdefault.xml");
 
        mainServletHandler.setContextPath("/");

        // Set the war path - the directory location of the html files and jsps
        mainServletHandler.setWar(theWebServerSettings.getWebRootPath());                                                                                    
        mainServletHandler.setTempDirectory(tmpDir);
        
        mainServletHandler.setErrorHandler(new APCErrorHandler());
        
        {
        	final String welcomeFiles [] = {"/status"};
        	// A request for the context root is answered through /status.
        	mainServletHandler.setWelcomeFiles(welcomeFiles);
        }
        

        // randomise the session cookie name and the session id path parameter name
        mainServletHandler.setInitParameter("org.eclipse.jetty.servlet.SessionCookie", createRandomSessionParameter());
        // Each init parameter gets its own call, so the cookie name and the path parameter name
        // come from separate random draws.
        mainServletHandler.setInitParameter("org.eclipse.jetty.servlet.SessionIdPathParameterName", createRandomSessionParameter());
        
        return mainServletHandler;    	
    }
    
	/**
	 * Serves the same web root as the main context, but no security handler or session handler is
	 * set on this one.
	 */
	private WebAppContext getRedirectWebAppContext()
	{
		// Config the webappcontext:

		File tmpDir = new File(kTempPath);
		WebAppContext redirectServletHandler = new WebAppContext();
		redirectServletHandler.setDefaultsDescriptor("etc/webdefault.xml");

		redirectServletHandler.setContextPath("/");

		// set the war path
		redirectServletHandler.setWar(theWebServerSettings.getWebRootPath());
		redirectServletHandler.setTempDirectory(tmpDir);

		redirectServletHandler.addServlet(new ServletHolder(new ContextHelp()), "/contexthelp"); 
		redirectServletHandler.addServlet(new ServletHolder(new DefaultServlet()), "/favicon.ico");       
		redirectServletHandler.addServlet(new ServletHolder(new DefaultServlet()), "/help/*");    
		redirectServletHandler.addServlet(new ServletHolder(new HTTPRedirect(theWebServerSettings.getHTTPSServerAddress())), "/*");
		 
		return redirectServletHandler;
	}    
	    
	private void initServlets(WebAppContext mainServletHandler, String[][] servlets)
    {
		Hashtable<String, ServletHolder> servletTable = new Hashtable<String, ServletHolder>();
		final String kAdminAllowedFlag = "2";
		final String kLoginAllowedFlag = "1";
		

        int ii;
        Collection<ConstraintMapping> collectionRules = new ArrayList<ConstraintMapping>();
        for (ii = 0; ii < servlets.length; ++ii)
        {
            String path = servlets[ii][0];
            String className = servlets[ii][1];
            String permission = servlets[ii][2];

            DEBUG.Trace("addServlet className=" + className + " path=" + path);
            
            try
            {
                // One holder is kept per class name, so a class listed under several paths is
                // instantiated once and that single instance serves all of them.
                ServletHolder sh = servletTable.get(className);
            	
                if (sh == null)
                {
                    HttpServlet servlet = (HttpServlet) (Class.forName(className).newInstance());

                	sh = new ServletHolder(servlet);
                	
                	servletTable.put(className, sh);
                	
                }
                
                mainServletHandler.addServlet(sh, path);
                
                // public paths get no constraint
                ConstraintMapping mapping;
                // Flags 1 and 2 produce the identical mapping, which requires an authenticated
                // user with the user role; any other flag leaves the path unconstrained.
                if(permission.equals(kAdminAllowedFlag) || (permission.equals(kLoginAllowedFlag)))
                {
                    mapping = createConstraintMapping(path);
                    collectionRules.add(mapping);
                }
            }
            catch (ClassNotFoundException e)
            {
            	// A row whose class cannot be loaded or instantiated is logged and skipped, and
            	// the loop goes on with the next row.
            	DEBUG.Log(this.getClass().getName(), "addServlet fails for " + className, new StackTraceDebugModel(e));
            } 
            catch (InstantiationException e) {
            	DEBUG.Log(this.getClass().getName(), "addServlet fails for " + className, new StackTraceDebugModel(e));

			} catch (IllegalAccessException e) {
            	DEBUG.Log(this.getClass().getName(), "addServlet fails for " + className, new StackTraceDebugModel(e));

			}
        }        
        if(collectionRules.size() > 0)
        {
	        ConstraintMapping mapping = createConstraintMapping ("*.jsp"); //protects from admin and login only pages
	        collectionRules.add(mapping);
	        
	        ConstraintMapping mapping2 = createConstraintMapping ("/help/*"); // help content
	        collectionRules.add(mapping2);
        }

       
        ConstraintSecurityHandler securityHandler2 = (ConstraintSecurityHandler)(mainServletHandler.getSecurityHandler());
        // Sets the whole mapping set at once, replacing any mappings the handler already had.
        securityHandler2.setConstraintMappings(collectionRules.toArray(new ConstraintMapping[collectionRules.size()]));
    }
	
    /**
     * Every mapping built here is the same constraint, authentication plus the single role user,
     * applied to the given path spec.
     */
    private ConstraintMapping createConstraintMapping(String pathSpec)
    {
        // the path requires an authenticated user with the "user" role
        Constraint securityConstraint = new Constraint();
        String roles[] = { "user" };
        securityConstraint.setRoles(roles);       
        securityConstraint.setAuthenticate(true);

        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setConstraint(securityConstraint);
        mapping.setPathSpec(pathSpec);

        return mapping;
    }

    
    private String createRandomSessionParameter()
    {
    	 
	     // Seeded from the clock, so the output depends on the millisecond of the call;
	     // Long.toHexString prints the long as unsigned hex without leading zeros, for example -1
	     // gives ffffffffffffffff and 255 gives ff.
	     Random randomGenerator = new Random(System.currentTimeMillis());
	     String currentHexNumber = Long.toHexString(randomGenerator.nextLong());

	     return currentHexNumber;
    }
    
    /**
     * Builds the HTTPS connector from the settings: port, idle time, keystore and passwords,
     * renegotiation off, the acceptor settings, an optional IBM key manager algorithm, and a list
     * of excluded cipher suites.
     */
    @SuppressWarnings("deprecation")
    private Connector getSslConnector(){
    	 
    	SslSocketConnector sslConnector = new SslSocketConnector();

    	sslConnector.setPort(theWebServerSettings.getHTTPSPort());
    	sslConnector.setMaxIdleTime(theWebServerSettings.getMaxIdleTime());
    	// The one keystore file also serves as the truststore, and a single password is used for
    	// the store, the key and the truststore.
    	sslConnector.setKeystore(theWebServerSettings.getKeystorePath());
    	sslConnector.setPassword(theWebServerSettings.getKeystorePassword());
    	sslConnector.setKeyPassword(theWebServerSettings.getKeystorePassword());
    	sslConnector.setTruststore(theWebServerSettings.getKeystorePath());
    	sslConnector.setTrustPassword(theWebServerSettings.getKeystorePassword());

    	// disable SSL renegotiation
    	sslConnector.setAllowRenegotiate(false);
                		
    	// one acceptor thread and no accept queue
    	sslConnector.setAcceptors(1);
    	sslConnector.setAcceptQueueSize(0);
    	
    	String algo = Security.getProperty("ssl.KeyManagerFactory.algorithm");
    	if(M11Debug.Development) M11Debug.log("algorithm :" + algo);
    	
    	// Only when the JVM's default key manager algorithm is IbmX509 are both factory algorithms
    	// set explicitly to it; otherwise the connector keeps its own defaults.
    	if(algo.equalsIgnoreCase(kIbmX509))
    	{
    		sslConnector.setSslKeyManagerFactoryAlgorithm(kIbmX509);
        	sslConnector.setSslTrustManagerFactoryAlgorithm(kIbmX509);
        	if(M11Debug.Development) M11Debug.log(sslConnector.getSslKeyManagerFactoryAlgorithm());
        	if(M11Debug.Development) M11Debug.log(sslConnector.getSslTrustManagerFactoryAlgorithm());
    	}
    	
    	// weak, export, null and anonymous cipher suites are excluded
    	String [] excludeCipherList ={
    			
    			"SSL_RSA_WITH_DES_CBC_SHA",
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
    			"TLS_KRB5_EXPORT_WITH_DES_CBC_40_MD5"

    	};
    	
    	// Suites named here are removed from the set the connector enables.
    	sslConnector.setExcludeCipherSuites(excludeCipherList);       	
    	

    	return sslConnector;
    }
    
    /**
     * Configures the certificate manager with the keystore path and password that the SSL
     * connector uses, so the certificate it provides lands where the connector reads it; the
     * generator is given the provider name BC and the server name as its default common name.
     */
    private void createSelfSignedCertificate()
    {
    	// Create default certificate if none created:
    	
    	SecurityCertificateManager certManager = new SecurityCertificateManager(theWebServerSettings.getKeystorePassword());
    	
    	//Create a self signed certificate is none available.
    	SelfSignedCertGenerator certGenerator = new SelfSignedCertGenerator("BC");
    	 
    	certGenerator.setDefaultCommonName(theWebServerSettings.getServerName());

    	certGenerator.setCountry("IE"); 
    	certGenerator.setLocality("Sampletown"); 
    	certGenerator.setOrganisation("Example Organisation"); 
    	certGenerator.setOrganisationUnit("Example Organisation"); 
    	certGenerator.setState("Sampletown"); 
    	
    	certManager.setSelfSignedCertGenerator(certGenerator);
    	certManager.setKeystorePath(theWebServerSettings.getKeystorePath());
    	certManager.setKeystoreAlias("securekey");
    	// Called for its effect on the keystore; the returned value, if any, is not used.
    	certManager.getServerCertificate(); 
    }
}
