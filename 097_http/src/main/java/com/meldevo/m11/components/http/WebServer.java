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
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.http.security.APCLoginModule;
import com.meldevo.m11.components.http.servlet.M11Servlet;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.host.directory.ComponentDirectory;
import com.meldevo.m11.ds.services.http.Group;
import com.meldevo.m11.ds.services.http.PortNumber;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Vector;

/**
 * HTTP component that keeps the port setting in permanent storage and runs the web server on a
 * separate thread.
 */
public class WebServer implements IComponent, IM11Component, IDataConsumer, IDataSource {

  public static final int kDefaultPortNumber = 3052;

  // M11 Architecture Required attributes
  private Vector theSupportedOids;
  private IPermanentStorage thePermanentStorage;
	private IDataSource theDataSource;
	private WebServerSettings theWebServerSettings;
  private WebServerThread theWebServerThread;
	private String theHtmlDirectory;
  private static final ComponentID kComponentID = new ComponentID("httpcomp");
  private static final String kComponentName = "http";
  private static final String kComponentVersion = "1.0.0";
  private static final String kPortNumberStorageId = "PortNumber";

  // Debug/Error Messages
  private static final String kComponentStartDebugMsg = "The HTTP component failed to start";

  /**
   * Group.kOid is the only OID reported by getSupportedOids, though get and set also answer
   * PortNumber.kOid.
   */
  public WebServer() {
		theSupportedOids = new Vector();
		theDataSource = null;
		theWebServerSettings = new WebServerSettings();
		theWebServerThread = null;
		theHtmlDirectory = null;
    // add supported interfaces
		theSupportedOids.addElement(Group.kOid);
  }

	// IComponent
	/**
	 * It returns the specified object
	 */
	public Object getInstanceOf(ObjectId theOid) throws InvalidObjectIdException {
		Object theObject = null;

    // Interface M11Component
    if (theOid.equals(M11Component.kOid)) {
			theObject = this;
		}
    // Interface not supported
    else {
			String theMessage = "The interface [" + theOid.toString() + "] is not supported";
			DEBUG.Trace(theMessage);
			throw new InvalidObjectIdException(theMessage);
		}

		return theObject;
	}

	// IM11Component
	/**
	* Returns the unique ID of the component used to match the ID in the directory
	*/
	public ComponentID getComponentID() {
    return kComponentID;
  }

	/**
	* Returns the name of the component
	*/
	public String getComponentName() {
    return WebServer.kComponentName;
  }

	/**
	* Returns the version of the component
	*/
	public String getComponentVersion() {
    return kComponentVersion;
  }

  /**
	* Returns the requested interface of the component
	*/
	public Object getInterface(ObjectId theOid) throws InvalidObjectIdException {
    Object theInterface = null;
    if (theOid.equals(M11Component.kOid)) {
      theInterface = this;
    }
    else if (theOid.equals(DataConsumer.kOid)) {
      theInterface = this;
    }
    else if (theOid.equals(DataSource.kOid)) {
      theInterface = this;
    }
    else {
      throw new InvalidObjectIdException("Interface Not Supported");
    }
    return theInterface;
  }

	/**
   * Component initialization code
   * Loads all persistent data needed to start the component
   * @param thePermanentStorage storage holding the component's persistent data
   */
  public void init(IPermanentStorage thePermanentStorage) throws ComponentFailureException {
		this.thePermanentStorage = thePermanentStorage;

    // get the port number from storage
    try {
			// A stored value that is not an Integer, including null, leaves the settings' existing
			// port unchanged. Only a StorageEntryException forces the default of 3052.
			Object thePortNumber = this.thePermanentStorage.readData(WebServer.this.getComponentID(), kPortNumberStorageId);
			if (thePortNumber instanceof Integer) {
				int port_number = ((Integer) thePortNumber).intValue();
				DEBUG.Trace("port_number="+port_number);
				theWebServerSettings.setHTTPPort(port_number);
			}
		}
    // defaulting to standard port number
    catch(StorageEntryException exception) {
      DEBUG.Log(getClass().getName(), "Storage error: defaulting to port number " + kDefaultPortNumber);
			theWebServerSettings.setHTTPPort(kDefaultPortNumber);
		}

		// The local address is resolved once here, so later network changes are not picked up
		// until init runs again.
		theWebServerSettings.setLocalIPAddress(getLocalHostAddress());
	}

	/**
   * Component start code
   * Reads the HTML directory and starts the HTTP server thread,
   * terminating a previously started one.
   */
  public void start() throws ComponentFailureException
	{
    ObjectId oid = new ObjectId();
		try {
			oid = ComponentDirectory.kOid;
			GetResult result = theDataSource.get(oid);
			theHtmlDirectory = (String) result.getValue();
			M11Servlet.SetHtmlDirectory(theHtmlDirectory);

			// create and run HTTP Server thread
			if (theWebServerThread != null) {
			  theWebServerThread.terminate();
			}
			theWebServerThread = new WebServerThread(this.theWebServerSettings);
			theWebServerThread.start();
    }
		catch (Exception exception){
			DEBUG.Trace(kComponentStartDebugMsg+":"+exception);
			DEBUG.Trace(kComponentStartDebugMsg+": in oid "+oid.toString());
			DEBUG.Log(getClass().getName(), kComponentStartDebugMsg,  new StackTraceDebugModel(exception));
			throw new ComponentFailureException(kComponentStartDebugMsg);
    }
	}

	/**
   * Component stop code
   * This should shut down all the services
   */
  public void stop()
	{
    if (theWebServerThread != null) {
      theWebServerThread.terminate();
      theWebServerThread = null;
    }
	}

	// IDataConsumer
	/**
	 * Registers data source for the consumer
	 */
	public void setDataSource(IDataSource theDataSource) {
		// The same source is also pushed into static holders, so the last component to call this
		// sets it for every user of those classes.
		this.theDataSource = theDataSource;
        APCLoginModule.SetDataSource(theDataSource);
        M11Servlet.SetDataSource(theDataSource);
        OutletSystemContextListener.SetDataSource(theDataSource);
	}

	// IDataSource
	/**
	* Returns the current value of the Oid
	*/
  @Override
  public GetResult get(ObjectId theOid) throws InvalidObjectIdException, CommunicationException {
		GetResult theResult = new GetResult();
    if (theOid.equals(PortNumber.kOid)) {
			theResult.setValue(new Integer(theWebServerSettings.getHTTPPort()));
			return theResult;
		}
		throw new InvalidObjectIdException(theOid.toString());
  }

	/**
	* Returns the current value of an element in an Oid
	*/
  @Override
  public GetResult get(ObjectId theOid, int row) throws InvalidObjectIdException, CommunicationException {
		GetResult theResult = new GetResult();
		return theResult;
	}

	/**
	* Returns the current value of an element in an Oid
	*/
  @Override
  public GetResult get(ObjectId theOid, Object theKey)
    throws InvalidObjectIdException, CommunicationException, InvalidValueException {
		GetResult theResult = new GetResult();
		return theResult;
	}

	/**
	* Returns the list of all supported Oids
	* If the list is empty it returns an enumeration with no elements
	*/
  public Enumeration getSupportedOids() {
		return theSupportedOids.elements();
	}

	/**
	* Sets the value of the object in the data source
	* @param theOid the object id
	* @param theValue the new value
	*/
  @Override
  public SetResult set(ObjectId theOid, Object theValue) throws InvalidValueException,
                                                                InvalidObjectIdException,
                                                                CommunicationException {
    SetResult theResult = new SetResult();
    if (theOid.equals(PortNumber.kOid)) {
      // check if value is of type integer
      if (theValue instanceof Integer) {
        // store new port number
        try {
          this.thePermanentStorage.writeData(WebServer.this.getComponentID(), kPortNumberStorageId, theValue);
          theResult.setSuccessful(true);
        }
        catch(StorageEntryException exception) {
          theResult.setSuccessful(false);
        }
      }
      else {
        throw new InvalidValueException();
      }
      return theResult;
    }
    throw new InvalidObjectIdException();
	}

	private String getLocalHostAddress()
	{
		String theLocalHostAddress = "127.0.0.1";
		try {
			theLocalHostAddress = InetAddress.getLocalHost().getHostAddress();

			// If the local host resolves to the loopback address, look for a non-loopback IPv4 address
			if (theLocalHostAddress.equals("127.0.0.1")) {
				// look the localhost address somewhere else
				try {
					Enumeration theNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
					while (theNetworkInterfaces.hasMoreElements()) {
						NetworkInterface theNetworkInterface = (NetworkInterface) theNetworkInterfaces.nextElement();
						Enumeration theAddresses = theNetworkInterface.getInetAddresses();
						while (theAddresses.hasMoreElements()) {
							try {
								// A non-IPv4 address fails this cast and the catch below skips it.
								Inet4Address theInetAddress =
									(Inet4Address) theAddresses.nextElement();
								String theHostAddress = theInetAddress.getHostAddress();
								if (!theHostAddress.equals("127.0.0.1")) {
									theLocalHostAddress = theHostAddress;
									// This break exits only the address loop, so later interfaces
									// can still replace the chosen address and the last match
									// wins.
									break;
								}
							}
							catch(Exception theException) {
							}
						}
					}
				}
				catch(Exception theException) {
					DEBUG.Log(getClass().getName(),
										"Failed to retrieve local host IP address",
										new StackTraceDebugModel(theException));
				}
			}
		}
		catch(Exception theException) {
			DEBUG.Log(getClass().getName(),
								"Failed to retrieve local host IP address",
								new StackTraceDebugModel(theException));
		}

		return theLocalHostAddress;
	}

}
