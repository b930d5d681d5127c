package com.meldevo.m11.components.http;

import com.meldevo.m11.application.IPUtils;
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
import com.meldevo.m11.components.http.servlet.DataLogViewer;
import com.meldevo.m11.components.http.servlet.EventActionsConfiguration;
import com.meldevo.m11.components.http.servlet.EventLogViewer;
import com.meldevo.m11.components.http.servlet.HelpAbout;
import com.meldevo.m11.components.http.servlet.LogSettings;
import com.meldevo.m11.components.http.servlet.M11Servlet;
import com.meldevo.m11.components.http.servlet.Notifications;
import com.meldevo.m11.components.http.servlet.PCBEServlet;
import com.meldevo.m11.components.http.servlet.SNMPSendTestTrap;
import com.meldevo.m11.components.http.servlet.SNMPSettings;
import com.meldevo.m11.components.http.servlet.ShutdownSettings;
import com.meldevo.m11.components.http.servlet.UpdateCheck;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.services.http.ConsoleId;
import com.meldevo.m11.ds.services.http.Group;
import com.meldevo.m11.ds.services.http.PortNumber;
import com.meldevo.m11.ds.services.http.SecurePortNumber;
import com.meldevo.m11.ds.services.http.ServerName;

import java.net.InetAddress;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
	WebServer is an IComponent implementation that uses a Jetty instance to serve web content.
 */
public class WebServer implements IComponent, IM11Component, IDataConsumer, IDataSource {

    private static final ComponentID kComponentID = new ComponentID("httpcomp");
    private static final String kComponentName = "http";
    private static final String kComponentVersion = "1.0.0";

    private static final String kComponentStartDebugMsg =
            "The HTTP component failed to start";

    public static final int kDefaultPortNumber = 6547;

    // INTERNAL STORAGE KEY for the IP Port Number
    private static final String kPortNumberStorageId = "PortNumber";

    private Vector theSupportedOids = new Vector();

    private IPermanentStorage thePermanentStorage;
    private IDataSource theDataSource = null;

    /**
     * Container for all of the Server config vars so that other classes
     * can easily be passed the settings.
     */
    private WebServerSettings theWebServerSettings = null;

    private WebServerThread theWebServerThread = null;

    private static Logger logger = LogManager.getLogger(WebServer.class);

    /**
     * This is the default constructor and builds the Oid array.
     */
    public WebServer() {
        logger.debug("Constructor");
        // init the settings object
        theWebServerSettings = new WebServerSettings();
        // Add all of the OIDs for the supported service
        theSupportedOids.addElement(Group.kOid);
    }

    public Object getInstanceOf(ObjectId orOid) throws InvalidObjectIdException {
        Object rvGetInstanceOf = null;

        if (orOid.equals(M11Component.kOid)) {
            rvGetInstanceOf = this;
        } else {
            String rvLogMsg = "The interface [" + orOid.toString() +
                    "] is not supported";
            DEBUG.Trace(rvLogMsg);
            throw new InvalidObjectIdException(rvLogMsg);
        }
        return rvGetInstanceOf;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.component.IComponent#getComponentID()
     */
    public ComponentID getComponentID() {
        return (kComponentID);
    }

    public String getComponentName() {
        return (kComponentName);
    }

    public String getComponentVersion() {
        return (kComponentVersion);
    }

    public Object getInterface(ObjectId orOid) throws
            InvalidObjectIdException {
        Object rvObject = null;

        if (orOid.equals(M11Component.kOid)) {
            rvObject = this;
        } else if (orOid.equals(DataConsumer.kOid)) {
            rvObject = this;
        } else if (orOid.equals(DataSource.kOid)) {
            rvObject = this;
        } else {
            throw (new InvalidObjectIdException(
                    "Interface Not Supported"));
        }

        return rvObject;
    }

    public void init(IPermanentStorage thePermanentStorage) throws
            ComponentFailureException {
        logger.debug("init");
        this.thePermanentStorage = thePermanentStorage;

        try {
            Object rvObj = this.thePermanentStorage.readData(getComponentID(),
                    kPortNumberStorageId);

            if (rvObj instanceof Integer) {
                // stored the Port
                Integer thePort = (Integer) rvObj;
                int port_number = thePort.intValue();
                DEBUG.Trace("port_number=" + port_number);
                theWebServerSettings.setHTTPSPort(port_number);
            }
        } catch (StorageEntryException ex) {
            // default the port number if the data could not be read
            DEBUG.Log(this.getClass().getName(),
                    "Storage error: defaulting to port number 6547");
            theWebServerSettings.setHTTPSPort(kDefaultPortNumber);
        }

        // set the default local IP address - could be changed later if told otherwise
        theWebServerSettings.setLocalIPAddress(getLocalHostAddress());

        // set the default server name for the web page settings.
        theWebServerSettings.setServerName(getServerName());

        // give the servlets access to the settings so that they can be altered if needed
        PCBEServlet.setWebServerSettings(theWebServerSettings);

        // give the test trap servlet access to the permanent storage
        SNMPSendTestTrap.setPermanentStorage(thePermanentStorage);

        // give the login module access to the permanent storage for authentication
        APCLoginModule.setPermanentStorage(thePermanentStorage);

        // add a hook into the system shutdown for gracefully terminating the web server:
        ShutdownWebServerThread theShutDownThread = new ShutdownWebServerThread(this);
        theShutDownThread.setName("ShutdownWebServerThread");
        Runtime.getRuntime().addShutdownHook(theShutDownThread);
    }

    public void start() throws ComponentFailureException {
        logger.debug("start");
        ObjectId tmpId = new ObjectId();

        M11Debug.log(M11Debug.kSeverityCritical, "WebServer START");
        try {
            // check that the old web server thread has terminated first
            if (theWebServerThread != null) {
                M11Debug.log(M11Debug.kSeverityCritical, "WebServer START - terminating theWebServerThread");
                theWebServerThread.terminate();
            }

            // create the new webserver thread
            theWebServerThread = new WebServerThread(theWebServerSettings);
            theWebServerThread.setName("WebServer thread");
            theWebServerThread.start();
        } catch (Exception e) {
            DEBUG.Trace(kComponentStartDebugMsg + ":" + e);
            DEBUG.Trace(kComponentStartDebugMsg + ": in oid " + tmpId.toString());
            DEBUG.Log(this.getClass().getName(), kComponentStartDebugMsg,
                    new StackTraceDebugModel(e));
            throw (new ComponentFailureException(kComponentStartDebugMsg));
        }
    }

    public void stop() {
        M11Debug.log(M11Debug.kSeverityCritical, "WebServer STOP");
        if (theWebServerThread != null) {
            theWebServerThread.terminate();
            theWebServerThread = null;
        }
        M11Debug.log("WebServer stopped!");
    }

    public void setDataSource(IDataSource theDataSource) {
        this.theDataSource = theDataSource;
        OutletSystemContextListener.SetDataSource(theDataSource);
        Notifications.SetDataSource(theDataSource);
        ShutdownSettings.SetDataSource(theDataSource);
        SNMPSettings.SetDataSource(theDataSource);
        EventActionsConfiguration.SetDataSource(theDataSource);
        EventLogViewer.SetDataSource(theDataSource);
        DataLogViewer.SetDataSource(theDataSource);
        LogSettings.SetDataSource(theDataSource);
        HelpAbout.SetDataSource(theDataSource);
        UpdateCheck.SetDataSource(theDataSource);
        // the pages on 015's servlet base (the recipients pages) read and set through it
        M11Servlet.SetDataSource(theDataSource);
    }

    /**
     * Returns the secure port number, the console id or the server name.
     *
     * @param id the requested oid
     * @return the value for the requested oid
     * @throws InvalidObjectIdException if the oid is not supported
     * @throws CommunicationException
     */
    @Override
    public GetResult get(ObjectId id)
            throws InvalidObjectIdException, CommunicationException
    {
        GetResult rvGetResult = new GetResult();

        if (id.equals(SecurePortNumber.kOid)) {
            rvGetResult.setValue(theWebServerSettings.getHTTPSPort());
        } else if (id.equals(ConsoleId.kOid)) {
            rvGetResult.setValue(getConsoleId());
        } else if (id.equals(ServerName.kOid)) {
            rvGetResult.setValue(theWebServerSettings.getServerName());
        } else {
            throw (new InvalidObjectIdException(id.toString()));
        }

        return rvGetResult;
    }

    public GetResult get(ObjectId id, int index)
            throws InvalidObjectIdException, CommunicationException {
        return new GetResult();
    }

    @Override
    public GetResult get(ObjectId id, Object param)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException {
        return new GetResult();
    }

    public Enumeration getSupportedOids() {
        return theSupportedOids.elements();
    }

    @Override
    public SetResult set(ObjectId rpOid,
                         Object rpValue) throws InvalidValueException,
            InvalidObjectIdException, CommunicationException {
        SetResult rvSetResult = new SetResult();

        if (rpOid.equals(PortNumber.kOid)) {
            if (rpValue instanceof Integer) {
                try {
                    thePermanentStorage.writeData(
                            getComponentID(), kPortNumberStorageId, rpValue);
                    rvSetResult.setSuccessful(true);
                } catch (StorageEntryException ex) {
                    rvSetResult.setSuccessful(false);
                }
            } else {
                throw (new InvalidValueException());
            }
        } else {
            throw (new InvalidObjectIdException());
        }
        return rvSetResult;
    }

    /**
     * gets the ip address of the local host
     *
     * @return String - the ip address of the local host
     */
    private String getLocalHostAddress() {
        InetAddress ip = IPUtils.getLocalhostAddress();
        assert (ip != null);
        return ip.getHostAddress();
    }

    /**
     * gets the fully qualified name of the local host
     *
     * @return String - the local host name, or null if it could not be determined
     */
    private String getServerName() {
        String serverName = null;
        try {
            serverName = IPUtils.getHostFQDN();
        } catch (Exception e) {
            logger.error(e);
        }
        return serverName;
    }

    // TODO: move this into the WebServerSettings class
    private synchronized String getConsoleId() {
        if (theWebServerSettings.getConsoleId() == null) {
            // generate the console id if not already done
            try {
                String token = WebServerUtils.generateRandomToken();
                theWebServerSettings.setConsoleId(token);
            } catch (NoSuchAlgorithmException e) {
                logger.error(e);
            }
        }

        return theWebServerSettings.getConsoleId();
    }
} // class WebServer
