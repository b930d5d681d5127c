/*
 * Wraps an embedded HTTP server as a component that both consumes and exposes data by object id.
 * The constructor builds the server on the default port and wraps it in a thread. init may replace
 * that port with one read from permanent storage. start then writes four security path entries
 * into the injected data source, reads the HTML directory from it, registers the configured
 * servlets plus a catch-all file servlet, and launches the thread. Because of this, setDataSource
 * must be called before start, and init before set.
 */
package com.meldevo.m11.components.http;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.http.servlet.FileServlet;
import com.meldevo.m11.components.http.servlet.M11Servlet;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.host.directory.ComponentDirectory;
import com.meldevo.m11.ds.services.Security.http.LoginPageHttpPath;
import com.meldevo.m11.ds.services.Security.http.SecurityAppletHttpPath;
import com.meldevo.m11.ds.services.Security.http.SecurityCodebase;
import com.meldevo.m11.ds.services.Security.http.SecurityLoginFormHttpPath;
import com.meldevo.m11.ds.services.http.Group;
import com.meldevo.m11.ds.services.http.PortNumber;

import java.util.Enumeration;
import java.util.Vector;

public class Http
	implements IComponent
				,IM11Component
	   		    ,IDataConsumer
	 		    ,IDataSource {


	// default constant definitions
	public static final int		kDefaultPortNumber							  = 3052;

	private static final String kMethodNotImplementedDebugMsg	  			  = "Method not implemented";
	private static final String kServletLoadingErrorDebugMsg    			  = "Servlet(s) could not be loaded into Http server";
	private static final String kInterfaceNotSupportedDebugMsg	  			  = "Interface not supported error";
	private static final String kComponentStartDebugMsg						  = "The HTTP component failed to start";

	private static final String kHttpComponentName                            = "http";
	private static final ComponentID kHttpComponentID                         = new ComponentID("httpcomp");
	private static final String kComponentVersion							  = "1.0.0";

	//
	// data
	//
	private Serve  theServer 				= null;
	/**
	 * Created once in the constructor around the Runnable server, so start can launch it only
	 * once; a second Thread.start on the same thread throws IllegalThreadStateException.
	 */
	private Thread theThread				= null;

	/**
	 * Injected by setDataSource and dereferenced in start, so it must be set before start runs.
	 */
	private IDataSource theDataSource		= null;

	// Html Directory		
	private String theHtmlDirectory			= null;

	// Permanent Storage entries
	private static final String kPortNumberStorageId							  = "PortNumber";

	// Supported Oids
	private static final int    kMaximumSupportedOidCount 					  = 1;
	/**
	 * Filled only by the constructor; getSupportedOids enumerates exactly these ids.
	 */
	private		   Vector   theSupportedOids							      = new Vector(kMaximumSupportedOidCount);
	
	/**
	 * Assigned in init and used by set to persist the port, so set depends on init having run
	 * first.
	 */
	private					IPermanentStorage	thePermanentStorage;

	public Http() {
		// Register supported OIDs
		theSupportedOids.addElement(Group.kOid);
			
		// Initialize server with default port number
		theServer = new Serve(kDefaultPortNumber);
		theThread = new Thread(theServer);
	}
	
	/**
	 * The given port overrides the default, but init can still replace it with a stored Integer.
	 */
	public Http(int aPortNumber) {
		this();
		theServer.setPort(aPortNumber);
	}

	/**
	 * Unlike getInterface, only the M11Component id is accepted here; any other id is traced and
	 * rejected with InvalidObjectIdException.
	 */
	public Object getInstanceOf(ObjectId anOid) throws InvalidObjectIdException {

		if (anOid.equals(M11Component.kOid)) {

			return (Object) this;

		} else {

			String theMessage = "The interface ["+anOid.toString()+"] is not supported";
			DEBUG.Trace(theMessage);
			throw new InvalidObjectIdException(theMessage);
		}
	}

	public void init(IPermanentStorage aPermanentStorage)
		throws ComponentFailureException {

		try {

			// Get port number
			thePermanentStorage = aPermanentStorage;
			// Only an Integer value changes the port; a null or other-typed value keeps whatever
			// port the constructor set.
			Object theStoredValue = thePermanentStorage.readData(this.getComponentID(), kPortNumberStorageId);
			if(theStoredValue instanceof Integer) {
 				theServer.setPort(((Integer) theStoredValue).intValue());
			}

		} catch(StorageEntryException see) {

			// A storage error discards even a port passed to the constructor, so Http(8080) would
			// fall back to 3052.
			DEBUG.Log(getClass().getName(), "Storage error: defaulting to port number "+kDefaultPortNumber);
			theServer.setPort(kDefaultPortNumber);

		}
	}

	public void start()
		throws ComponentFailureException {

		// Oid reported when start fails
		ObjectId theErrorObjectId = new ObjectId();

		// Internal security related information entries
		try {

			// All four entries must be written before the server is configured; an exception from
			// any of them aborts start before a servlet is registered or the thread runs.
			theDataSource.set(LoginPageHttpPath.kOid,"/security/login");
			theDataSource.set(SecurityAppletHttpPath.kOid,"/security/applet");
			theDataSource.set(SecurityCodebase.kOid,"/security_applet");
			theDataSource.set(SecurityLoginFormHttpPath.kOid,"/security/loginform");
		
		} catch(Exception e) {

			// Trace and debug entry
			DEBUG.Trace (kComponentStartDebugMsg+":"+e);
			DEBUG.Trace (kComponentStartDebugMsg+": in oid "+theErrorObjectId.toString());				
			DEBUG.Trace (kComponentStartDebugMsg+": Unable to initialize the Security component");
			DEBUG.Log(getClass().getName(),kComponentStartDebugMsg,new StackTraceDebugModel(e));
			throw new ComponentFailureException (kComponentStartDebugMsg);
		}

		try {

			// Initialize html directory
			theErrorObjectId = ComponentDirectory.kOid;
			// theErrorObjectId is updated before the read so the failure trace names the id being
			// fetched; a non-String value fails the cast, and that exception is caught below like
			// any other.
			theHtmlDirectory = (String)theDataSource.get(theErrorObjectId).getValue();
			// Passed to M11Servlet through a static call before any servlet is registered.
			M11Servlet.SetHtmlDirectory(theHtmlDirectory);

			// Add the application servlets defined by serverconfig
			String[][] theServletInformation = ServerConfig.getServlets();

			// Each row holds a pair: element 0 is the URL path and element 1 the servlet name,
			// both passed to addServlet as strings.
			for(int i=0;i<theServletInformation.length;i++) {

				String thePath 		    = theServletInformation[i][0];
				String theServletName   = theServletInformation[i][1];
				// After this loop a catch-all "*" path is mapped to a new FileServlet, and only
				// then is the thread started, so every mapping exists before the server starts
				// running.
				theServer.addServlet(thePath,theServletName);
			}

			// Add default servlet
			theServer.addServlet("*",new FileServlet());

			// Start server
			theThread.start();

		} catch(Exception e) {

	 		// Trace and debug entry
			DEBUG.Trace (kComponentStartDebugMsg+":"+e);
			// theErrorObjectId holds the directory id here, so the trace names it even when the
			// failure came later, from servlet setup or thread start.
			DEBUG.Trace (kComponentStartDebugMsg+": in oid "+theErrorObjectId.toString());
			DEBUG.Log(getClass().getName(),kComponentStartDebugMsg,new StackTraceDebugModel(e));
			throw new ComponentFailureException (kComponentStartDebugMsg);
		}					
	}				

	public void stop() {
		theThread = null;
	}

	//
	// IComponent interface support
	//
	public Object getInterface(ObjectId anOid) throws InvalidObjectIdException {

		// The same object is returned for all three supported ids because the class implements
		// each of those roles itself.
		if      (anOid.equals(M11Component.kOid)) return (Object) this;
		else if (anOid.equals(DataConsumer.kOid)) return (Object) this;
		else if (anOid.equals(DataSource.kOid))   return (Object) this;
		else 									  throw new InvalidObjectIdException("Interface Not Supported");
	}

	public String 	    getComponentName()    { return kHttpComponentName; }
 	public ComponentID  getComponentID()      { return kHttpComponentID;   }
	public String 	    getComponentVersion() { return kComponentVersion;  }

	//
	// IDataConsumer supports
	//
	public void setDataSource (IDataSource aDataSource) {

		theDataSource = aDataSource;
		// The same source is also handed to M11Servlet, so start must not be reached before this
		// call.
		M11Servlet.SetDataSource(aDataSource);

	}


	//
	// IDataSource support
	//
	public void start(ITemporaryStorage aConfigurator) throws ComponentFailureException {
		DEBUG.Trace ("The \"Http.stop(ITemporaryStorage)\" method is not implemented");
		throw new ComponentFailureException("\"start(ITemporaryStorage aConfigurator)\" method not supported yet");
	}
	
	public void stop(ITemporaryStorage aConfigurator) {
		DEBUG.Trace ("The \"Http.stop(ITemporaryStorage)\" method is not implemented");
	}

	public void suspend() {
		DEBUG.Trace ("The \"Http.suspend()\" method is not implemented");
	}

	public void resume() {
		DEBUG.Trace ("The \"Http.resume()\" method is not implemented");
	}

	public Enumeration getSupportedOids() {
		return theSupportedOids.elements();
	}

	/**
	 * Only the PortNumber id with an Integer value is accepted; any other id raises
	 * InvalidObjectIdException, and any other value type raises InvalidValueException.
	 */
	public SetResult set(ObjectId anOid, Object aNewValue) 	throws InvalidValueException,InvalidObjectIdException,CommunicationException {

		SetResult theSetResult = new SetResult();

		// Set port number
		if(anOid.equals(PortNumber.kOid)) {
			if(aNewValue instanceof Integer) {
	
				// Store port in permanent storage
				try {

					// The port is only persisted here, not applied to the running server; init is
					// what reads it back into the server.
					thePermanentStorage.writeData(getComponentID(),kPortNumberStorageId,aNewValue);
					theSetResult.setSuccessful(true);
			
				} catch(StorageEntryException see) {		
		
					// A storage failure is reported through the result rather than as an
					// exception, so callers must check isSuccessful-style state.
					theSetResult.setSuccessful(false);		
			
				}
	
			} else throw new InvalidValueException();

		} else throw new InvalidObjectIdException();	
	
		return theSetResult;
	}

	public GetResult get(ObjectId anOid, int anIndex) throws InvalidObjectIdException,CommunicationException {
	
		return new GetResult();
	}

	public GetResult get(ObjectId anOid, Object aFilter) throws InvalidObjectIdException,CommunicationException {
	
		return new GetResult();
	}

	public GetResult get(ObjectId anOid) throws InvalidObjectIdException,CommunicationException {

		GetResult theGetResult = new GetResult();

		// Get port number
		if(anOid.equals(PortNumber.kOid)) { 
			// Reports the port currently configured on the server, which can differ from a value
			// written by set that init has not yet read back.
			theGetResult.setValue(new Integer(theServer.getPort()));
		} else throw new InvalidObjectIdException(anOid.toString());

		return theGetResult;
	}
	
}
