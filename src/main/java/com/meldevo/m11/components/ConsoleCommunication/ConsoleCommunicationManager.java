package com.meldevo.m11.components.ConsoleCommunication;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.CommunicateToConsole;
import com.meldevo.m11.ds.Consolidator.ProductVersion;
import com.meldevo.m11.ds.Consolidator.Servers.CommunicateToAgent;
import com.meldevo.m11.ds.Consolidator.Servers.ServerAddress;
import com.meldevo.m11.ds.events.internalEvents.application.PasswordChanged;
import com.meldevo.m11.ds.services.Security.http.IUserDataPacket;
import com.meldevo.m11.ds.services.Security.http.UserData;
import com.meldevo.m11.ds.services.Security.http.UserList;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import com.meldevo.m11.ds.services.protocol.ConsoleRequest;
import com.meldevo.m11.util.MD5;
import com.meldevo.util.SmartSecureSockets.SmartSecureServerSocket;
import com.meldevo.util.SmartSecureSockets.SmartSecureServerSocketFactoryWrapper;
import com.meldevo.util.SmartSecureSockets.SmartSecureSocket;
import com.meldevo.util.connection.IConnection;
import com.meldevo.util.connection.IConnectionErrorNotification;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ConsoleCommunicationManager implements Runnable,
    IConnectionErrorNotification, IDataConsumer, IEventConsumer,
    IDataSource, IEventProducer, IRequestCompleteCallBack {

  private static final int kDefaultPort = 2260;

  private SmartSecureServerSocketFactoryWrapper theSecureServerSocketFactory;
  private SmartSecureServerSocket theSocket;
  private static final String kKF = "commkey";
  private static final String kSKA = "securekey";
  private static final String kBCKA = "mykey";
  private boolean theExitFlag;
  private Hashtable theConsoleDetails;
  private IDataSource theDataSource;
  private IEventProducer theEventProducer;
  private Vector theEventConsumers;
  private RequestMonitor theRequestMonitor;
  private Thread theRequestMonitorThread;
  private Long theCurrentUniqueId;
  private InetAddress theLocalAddress;
  private String theServerVersion;
  private static final int kConnectionLimit = 5;
  private String theUsername;
  private String thePassword;
  private SecureConnectionSecurityPolicy theSecurePolicy;
  private InsecureConnectionSecurityPolicy theInsecurePolicy;

  static {
    // the JDK reads its disabled suites once, at the first TLS use of the host (ALI's init comes
    // after this one): the anonymous suite a smart connection starts on is allowed before that
    java.security.Security.setProperty("jdk.tls.disabledAlgorithms", java.security.Security.getProperty("jdk.tls.disabledAlgorithms").replaceAll("\\banon,\\s*", ""));
  }

  public ConsoleCommunicationManager() {
    theExitFlag = false;
    theCurrentUniqueId = new Long(new Date().getTime());
    theConsoleDetails = new Hashtable();
    theEventConsumers = new Vector();
  }

  ////////////////////////////////////////////////////////////////////
  ///////////////////   M11 Component Interface    ///////////////////
  ////////////////////////////////////////////////////////////////////

  /**
   * Start the Console Communication Manager.
   */
  public void run() {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    if (M11Debug.IO) {
      M11Debug.logThreadStart(this, "Console Comm Mgr Listen Thread");
    }

    theServerVersion = getServerVersion();
    theUsername = getUsername();
    thePassword = getPassword(theUsername);
    theSecurePolicy = new SecureConnectionSecurityPolicy(this);
    theInsecurePolicy = new InsecureConnectionSecurityPolicy(this);

    try {
      theLocalAddress = InetAddress.getLocalHost();
      String seed = "Alex Sample is the Greatest";
      MD5 abc = new MD5();
      abc.Update(seed);
      String mySeed = abc.asHex();

      theSecureServerSocketFactory = new
        SmartSecureServerSocketFactoryWrapper(thePassword, kKF, mySeed,
                                                     kSKA, kBCKA, false);
      //open the socket
      if (M11Debug.IO) {
        M11Debug.log(M11Debug.kSeverityIO,
                     "Opening the Console listener socket");
      }
      try {
        theSocket = theSecureServerSocketFactory.createServerSocket(
            kDefaultPort, kConnectionLimit);
      }
      catch (Exception e) {
        if (M11Debug.IO) {
          M11Debug.log(M11Debug.kSeverityIO,
              "Could not create the server socket: " + e.getMessage());
        }
        throw new IOException("Could not create the server socket: " + e.getMessage());
      }
      if (M11Debug.IO) {
        M11Debug.log(M11Debug.kSeverityIO,
                     theSocket,
                     "Console listener socket");
      }
      theRequestMonitor = new RequestMonitor(this);
      theRequestMonitorThread = new Thread(theRequestMonitor);
      theRequestMonitorThread.start();

      SmartSecureSocket socket;
      ConsoleConnection connection;
      InetAddress remote;

      while (!theExitFlag) {
        //startup new connections as they come in
        socket = (SmartSecureSocket) theSocket.accept();
        if (M11Debug.IO) {
          M11Debug.log(M11Debug.kSeverityIO,
                       socket,
                       "Accepted Console connection attempt");
        }

        // we want to be sure that we don't do anything else heavyweight
        // if the socket was close()d by us above in stop() if the
        // server was unable to stop() before accept() returned
        if (theExitFlag) {
          if (socket != null) {
            socket.close();
          }
          break;
        }

        remote = socket.getInetAddress();
        if (socket.isSecure()) {
          connection = new ConsoleConnection(
              theSecurePolicy, this, theSecurePolicy, socket,
              theUsername, thePassword, theServerVersion, true);
        }
        else {
          connection = new ConsoleConnection(
              theInsecurePolicy, this, theInsecurePolicy, socket,
              theUsername, thePassword, theServerVersion, false);
        }

        // only deal with them if the connection limit isn't reached
        if ((theConsoleDetails.size() < kConnectionLimit)) {
          if (M11Debug.IO) {
            M11Debug.log(M11Debug.kSeverityIO,
                         socket,
                         "Connecting Console");
          }
          (new Thread(connection)).start();
          String key = remote.getHostAddress() + ":" + socket.getPort();
          theConsoleDetails.put(key, connection);
        }
        else {
          connection.setMaxConnectionsExceeded(true);

          // the connection is still started so it can refuse the Console
          if (M11Debug.IO) {
            M11Debug.log(M11Debug.kSeverityIO,
                         socket,
                         "Refusing Console connection attempt due to " +
                         "connection limit");
          }
          if (M11Debug.IO) {
            M11Debug.log(M11Debug.kSeverityIO,
                         new java.lang.Integer(theConsoleDetails.size()),
                         "Number of Consoles");
          }
          (new Thread(connection)).start();
        }
      }
    }
    catch (IOException e) {
      if (M11Debug.Critical) {
        M11Debug.log(e);
      }
    }
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
  }

  /**
   * Stop the Console Communications Manager.  Stop all active
   * connections as well as all request monitors.
   */
  public void stop() {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    try {
      theExitFlag = true;

      // Shutdown all existing Console connections
      if (M11Debug.IO) {
        M11Debug.log(M11Debug.kSeverityIO, "Killing all Console connections");
      }
      Iterator i = theConsoleDetails.values().iterator();
      while (i.hasNext()) {
        // stop the connection and drop it from the list
        ((ConsoleConnection) i.next()).stop();
        i.remove();
      }
      if (M11Debug.IO) {
        M11Debug.log(M11Debug.kSeverityIO, "Connections killed.");
      }

      // Kill the request monitor
      if (theRequestMonitor != null) {
        theRequestMonitor.stop();
        theRequestMonitor = null;
      }
      if (theRequestMonitorThread != null) {
        theRequestMonitorThread.interrupt();
        theRequestMonitorThread = null;
      }

      // Finally, shutdown the server socket
      if (M11Debug.IO) {
        M11Debug.log(M11Debug.kSeverityIO, "Closing the Console listener socket");
      }
      theSocket.close();
      if (M11Debug.IO) {
        M11Debug.log(M11Debug.kSeverityIO, "Console Listener socket closed");
      }
    }
    catch (Exception e) {
      if (M11Debug.Critical) {
        M11Debug.log(e);
      }
    }
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
  }

  ////////////////////////////////////////////////////////////////////
  //////////////    Post Non-local Agent Request    //////////////////
  ////////////////////////////////////////////////////////////////////

  private boolean write(ConsoleTransport transport) {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    boolean error = false;

    if (transport != null) {
      ConsoleConnection connection = findConnection(transport);

      if (connection != null) {
        //send the transport over the connection
        if (connection.isSecure()) {
          theSecurePolicy.write(transport, connection);
        }
        else {
          theInsecurePolicy.write(transport, connection);
        }
        error = true;
      }
      else if (M11Debug.IO) {
        M11Debug.log(M11Debug.kSeverityIO,
                     transport,
                     "Connection to specified console does not exist");
      }
    }
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
    return error;
  }

  private boolean write(AgentRequest request){
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    boolean result = true;

    if (request != null) {
      ConsoleTransport transport = new ConsoleTransport();

      transport.addRequest(request);
      transport.setRequestType(request.getRequestType());
      if (request.getDestinationAddress() == null) {
        transport.setDestinationAddress(theLocalAddress);
      }
      else {
        transport.setDestinationAddress(request.getDestinationAddress());
      }

      // Send it to ALL consoles
      Hashtable copy = (Hashtable) theConsoleDetails.clone();

      String key = null;
      Enumeration i = copy.keys();
      ConsoleConnection connection;
      while (i.hasMoreElements()) {
        key = (String) i.nextElement();
        connection = (ConsoleConnection) theConsoleDetails.get(key);
        if (connection != null) {
          if (connection.isSecure()) {
            theSecurePolicy.write(transport, connection);
          }
          else {
            theInsecurePolicy.write(transport, connection);
          }
        }
        else {
          if (M11Debug.IO) {
            M11Debug.log(M11Debug.kSeverityIO,
                         "ConsoleConnection not in Console Deailts List.");
          }
        }
      }
    }
    else if (M11Debug.IO) {
      M11Debug.log(M11Debug.kSeverityIO, "Write of NULL object not allowed");
    }
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }

    return result;
  }

  /**
   * Locates the ConsoleConnection that corresponds to the supplied
   * <CODE>ConsoleTransport</CODE>.
   *
   * @param transport the <CODE>ConsoleTransport</CODE> to find the corresponding
   *   ConsoleConnection for.
   * @return the ConsoleConnection that corresponds to the specified
   *   <CODE>ConsoleTransport</CODE> or null if the Connection can't be found.
   */
  public ConsoleConnection findConnection(ConsoleTransport transport) {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    ConsoleConnection connection = null;

    if ((transport != null) && (transport.getSourceAddress() != null)) {
      String key = transport.getSourceAddress().getHostAddress() +
                   ":" + transport.getSourcePort();
      connection = (ConsoleConnection) theConsoleDetails.get(key);
    }
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
    return connection;
  }

  ////////////////////////////////////////////////////////////////////
  ////////////////////////   Query Functions   ///////////////////////
  ////////////////////////////////////////////////////////////////////

  GetResult processGet(AgentRequest request) {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    ObjectId oid = request.getObjectId();
    Object parameter = request.getValue();
    GetResult result = null;

    try {
      // without a destination address, query the data source directly,
      // otherwise route the request through CommunicateToAgent
      if (request.getDestinationAddress() == null) {
        if (parameter != null) {
          result = theDataSource.get(oid, parameter);
        }
        else {
          result = theDataSource.get(oid);
        }
      }
      else {
        result = theDataSource.get(CommunicateToAgent.kOid, request);
      }
    }
    catch (Exception e) {
      request.setException(e);
      if (M11Debug.IO) {
        M11Debug.log(M11Debug.kSeverityIO,
                     request,
                     "Exception trying to perform get");
      }
      if (M11Debug.IO) {
        M11Debug.log(M11Debug.kSeverityIO, e);
      }
    }
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
    return result;
  }

  /////////////////////////////////////////////////////////////////////
  /////////////////////////   Set Functions   /////////////////////////
  /////////////////////////////////////////////////////////////////////

  SetResult processSet(AgentRequest request) {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    ObjectId oid = request.getObjectId();
    Object parameter = request.getValue();
    SetResult result = null;

    try {
      if (request.getDestinationAddress() == null) {
        result = theDataSource.set(oid, parameter);
      }
      else {
        // route the request through CommunicateToAgent
        result = theDataSource.set(CommunicateToAgent.kOid, request);
      }
    }
    catch (Exception e) {
      request.setException(e);
      if (M11Debug.IO) {
        M11Debug.log(M11Debug.kSeverityIO,
                     request,
                     "Exception trying to perform set");
      }
      if (M11Debug.IO) {
        M11Debug.log(M11Debug.kSeverityIO, e);
      }
    }
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
    return result;
  }

  ////////////////////////////////////////////////////////////////////
  //////////////////////     Shutdown Functions    //////////////////////
  ////////////////////////////////////////////////////////////////////

  /**
   * In the event of an Console Connection error, this function will shutdown
   * the specified Connection and remove it from the Connection list.
   */
  public void notifyConnectionError(IConnection connection){
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    if (M11Debug.Development) {
      M11Debug.log(M11Debug.kSeverityDevelopment,
                   connection,
                   "Closing Console Connection");
    }
    ConsoleConnection c = (ConsoleConnection) connection;
    String key = c.getRemoteAddress().getHostAddress() +
                 ":" + c.getRemotePort();

    // remove the connection from our data structure
    theConsoleDetails.remove(key);

    try {
      c.stop();
    }
    catch (IOException e) {
      if (M11Debug.IO) {
        M11Debug.log(M11Debug.kSeverityIO,
                     connection,
                     "Exception while stopping Console Connection");
      }
      if (M11Debug.IO) {
        M11Debug.log(M11Debug.kSeverityIO, e);
      }
    }
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
  }

  ////////////////////////////////////////////////////////////////////
  //////////////////////   CallBack Functions    //////////////////////
  ////////////////////////////////////////////////////////////////////

  /**
   * Called when a completed CompositeRequest to fulfill one or many ConsoleTransport
   * requests is passed back to the Console Communications Manager.  This
   * function will fill out the ConsoleTransport with the results of the data request
   * and write the ConsoleTransport to the appropriate Console.
   */
  public void notifyRequestComplete(CompositeRequest compositeTransport) {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    ConsoleTransport transport = null;
    // the transport returned to the Console gets its contents from the
    // result list and the original request list
    if (compositeTransport.getConsoleTransport().getRequestType() == 1) {
      transport = processGetCompletedRequest(compositeTransport);
      transport.setRequestType(4);
    }
    else if (compositeTransport.getConsoleTransport().getRequestType() == 9) {
      transport = processGetCompletedRequest(compositeTransport);
      transport.setRequestType(10);
    }
    else if (compositeTransport.getConsoleTransport().getRequestType() == 2) {
      transport = processSetCompletedRequest(compositeTransport);
      transport.setRequestType(5);
    }
    else {
      if (M11Debug.IO) {
        M11Debug.log(M11Debug.kSeverityIO, "Unsupported request type.");
      }
    }

    if (transport == null) {
      if (M11Debug.IO) {
        M11Debug.log(M11Debug.kSeverityIO,
                     "Unable to create ConsoleTransport.");
      }
    }
    else {
      if (!write(transport)) {
        if (M11Debug.IO) {
          M11Debug.log(M11Debug.kSeverityIO,
                       "Unable to send ConsoleTransport to Console.");
        }
      }
    }
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
  }

  ////////////////////////////////////////////////////////////////////
  /////////////////////   IDataConsumer Functions    //////////////////////
  ////////////////////////////////////////////////////////////////////

  /** Register a data source
   * =================================================
   * @param dataSource a IDataSource
   */
  public void setDataSource(IDataSource dataSource) {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    theDataSource = dataSource;
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
  }

  ///////////////////////////////////////////////////////////
  //////    IEventConsumer Functions   //////////////////////
  ////////////////////////////////////////////////////////////

  /**
   * ====================================
   * register an IEventProducer
   */
  public void registerEventProducer(IEventProducer producer) throws RegistrationException {

    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    theEventProducer = producer;
    theEventProducer.registerEventConsumer(this); //register 'this' as an event consumer
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
  }

  /**
   * ====================================
   * unregister from the IEventProducer
   */
  public void unRegisterEventProducer(IEventProducer producer) throws RegistrationException {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    if (theEventProducer != null) {
      theEventProducer.unRegisterEventConsumer(this);
      if (M11Debug.Invocations) {
        M11Debug.exit(this);
      }
      return;
    }
    else {
      throw new RegistrationException("Event Producer not found");
    }
  }

  /**
   * ====================================
   * register an IEventConsumer with 'this' IEventProducer
   */
  public void registerEventConsumer(IEventConsumer consumer) {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }

    theEventConsumers.addElement(consumer);

    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
    return;
  }

  /**
   * ====================================
   * unregister an IEventConsumer from 'this' IEventProducer
   */
  public void unRegisterEventConsumer(IEventConsumer consumer) throws RegistrationException {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    if (theEventConsumers.removeElement(consumer) == false) {
      throw new RegistrationException(2);
    }
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
  }

  /**
   * Hands the event to every registered event consumer.
   * ============================================================
   * @param event the event to post
   */
  public void postEvent(Event event) {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    Enumeration allEventConsumers = theEventConsumers.elements();
    IEventConsumer consumer;

    while (allEventConsumers.hasMoreElements()) {
      consumer = (IEventConsumer) allEventConsumers.nextElement();
      consumer.update(event);
    }
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
  }

  ////////////////////////////////////////////////////////////////////
  /////////////////////   IEventConsumer Functions    //////////////////////
  ////////////////////////////////////////////////////////////////////

  /**
   * =============================================
   * called from eventProducer when an event happens...
   */
  public void update(Event event) {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    // Send the event to the agent specified in the server address event;
    // if none is given, use this local agent
    VariableBinding var;
    Enumeration i;
    AgentRequest r = new AgentRequest();
    r.setRequestType(8);

    r.setObjectId(event.getObjectId());
    InetAddress addr = null;
    boolean valueFound = false;
    i = event.getVariableBindings();
    // on a Password Changed event, refresh the credentials used by the
    // SecureServerSocket factory and the open connections
    if (event.getObjectId().equals(PasswordChanged.kOid)) {
      String newUN, newPW;
      newUN = getUsername();
      newPW = getPassword(newUN);
      theUsername = newUN;
      thePassword = newPW;
      theSecureServerSocketFactory.setSS(thePassword);
      Iterator j = theConsoleDetails.values().iterator();
      while (j.hasNext()) {
        // get the connection
        ConsoleConnection cc = (ConsoleConnection) j.next();
        cc.setUsername(theUsername);
        cc.setPassword(thePassword);
      }
    }
    while (i.hasMoreElements()) {
      var = (VariableBinding) i.nextElement();
      if (var.getObjectId().equals(ServerAddress.kOid)) {
        addr = (InetAddress) var.getValue();
      }
      if (var.getObjectId().equals(event.getObjectId())) {
        r.setValue(var.getValue());
        valueFound = true;
      }
    }
    if (!valueFound) {
      r.setValue(new java.lang.Boolean(event.isActive()));
    }
    if (addr == null) {
      addr = theLocalAddress;
    }
    r.setDestinationAddress(addr);
    if (!write(r)) {
      if (M11Debug.IO) {
        M11Debug.log(M11Debug.kSeverityIO, "Unable to send event to Console.");
      }
    }
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
  }

  /**
   * Returns the names of the events that this Console handles.
   * @return Enumeration of names (ObjectIds) of the events
   */
  public Enumeration getConsumedEvents() {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    Vector events = new Vector();

    // +++ Add group Ids as necessary here +++
    events.add(com.meldevo.m11.ds.events.consolidatorEvents.Group.kOid);
    events.add(com.meldevo.m11.ds.events.smartEvents.Group.kOid);
    events.add(com.meldevo.m11.ds.events.flexEvents.Group.kOid);
    events.add(com.meldevo.m11.ds.events.internalEvents.guiUpdates.Group.kOid);
    events.add(com.meldevo.m11.ds.events.internalEvents.application.PasswordChanged.kOid);
    events.add(com.meldevo.m11.ds.events.internalEvents.shutdownerlets.Group.kOid);
    events.add(com.meldevo.m11.ds.events.internalEvents.rms.Group.kOid);
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
    return events.elements();
  }

  ////////////////////////////////////////////////////////////////////
  ///////////////////////   Utility Functions   ///////////////////////
  ////////////////////////////////////////////////////////////////////

  /**
   * Fill out the requests of the ConsoleTransport with the data contained
   * in the specified CompositeRequest.  This data will then be sent back to
   * the requester Console.
   */
  private ConsoleTransport processGetCompletedRequest(CompositeRequest completedRequest) {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    HashMap resultList = completedRequest.getResultList();
    ConsoleTransport traffic = completedRequest.getConsoleTransport();
    Vector v = traffic.getRequestList();
    Iterator i = v.iterator();
    AgentRequest request;
    GetResult result;

    while (i.hasNext()) {
      request = (AgentRequest) i.next();
      result = (GetResult) resultList.get(request.getObjectId());
      try {
        if (result != null) {
          if (!result.hasError()) {
            Object getValue = result.getValue();
            if (getValue instanceof AgentRequest) {
              AgentRequest r = (AgentRequest) getValue;
              request.setValue(r.getValue());
              request.setException(r.getException());
            }
            else {
              request.setValue(getValue);
            }
          }
          else {
            request.setException(new Exception());
          }
        }
      }
      catch (Exception e) {
        request.setException(e);
      }
    }
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
    return traffic;
  }

  /**
   * Fill out the requests of the ConsoleTransport with the data contained
   * in the specified CompositeRequest.  This data will then be sent back to
   * the requester Console.
   */
  private ConsoleTransport processSetCompletedRequest(CompositeRequest completedRequest) {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    HashMap resultList = completedRequest.getResultList();
    ConsoleTransport traffic = completedRequest.getConsoleTransport();
    Vector v = traffic.getRequestList();
    Iterator i = v.iterator();
    AgentRequest request;
    SetResult result;
    while (i.hasNext()) {
      request = (AgentRequest) i.next();
      result = (SetResult) resultList.get(request.getObjectId());
      try {
        Serializable extendedInfo = result.getExtendedInfo();

        if (extendedInfo != null) {
          if (extendedInfo instanceof AgentRequest) {
            AgentRequest r = (AgentRequest) extendedInfo;
            request.setValue(r.getValue());
            request.setException(r.getException());
          }
          else {
            request.setValue(extendedInfo);
          }
        }
        if (!result.wasSuccessful()) {
          request.setException(new Exception());
        }
      }
      catch (Exception e) {
        request.setException(e);
      }
    }
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
    return traffic;
  }

  /**
   * Get the Username on this machine (there should be only
   * one, but if more then one exists, the first one is arbitrarily
   * returned.
   *
   * @return a String containing the username
   */
  private String getUsername() {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    String username = null;
    Enumeration names = null;

    try {
      GetResult result = theDataSource.get(UserList.kOid);
      names = (Enumeration) result.getValue();
      if (names.hasMoreElements()) {
        username = (String) names.nextElement();
      }
    }
    catch (Exception e) {
      if (M11Debug.Critical) {
        M11Debug.log("Unable to get username.");
      }
      if (M11Debug.Critical) {
        M11Debug.log(e);
      }
    }
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
    return username;
  }

  /** get the user password from the data source for the specific user.
   *  ============================================================================
   *  @return the String password
   */
  private String getPassword(String userName) {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    String password = null;

    try {
      GetResult result = theDataSource.get(UserData.kOid, userName);
      IUserDataPacket idp = (IUserDataPacket) result.getValue();
      password = idp.getPassword();
    }
    catch (Exception e) {
      if (M11Debug.Critical) {
        M11Debug.log("Unable to get password.");
      }
      if (M11Debug.Critical) {
        M11Debug.log(e);
      }
    }
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
    return password;
  }

  /**
   * Get the current Server Version from the data source
   */
  private String getServerVersion() {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    String version = null;
    GetResult result = null;

    try {
      result = theDataSource.get(ProductVersion.kOid);
      version = (String) result.getValue();
    }
    catch (Exception e) {
      if (M11Debug.Critical) {
        M11Debug.log("Unable to get server version.");
      }
      if (M11Debug.Critical) {
        M11Debug.log(e);
      }
    }
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
    return version;
  }

  /**
   * No values can be read here; always throws InvalidObjectIdException.
   */
  public GetResult get(ObjectId oid) throws InvalidObjectIdException,
      CommunicationException {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    throw new InvalidObjectIdException();
  }

  /**
   * Ignores the value and delegates to get(ObjectId).
   *
   * @param oid an ObjectId.
   * @param value an Object.
   * @exception InvalidObjectIdException always, as get(ObjectId) does.
   */
  public GetResult get(ObjectId oid, Object value) throws
      InvalidObjectIdException,
      CommunicationException {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    GetResult result = get(oid);
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
    return result;
  }

  /**
   * Get with a mode: value, availability, capability or alarm.
   *
   * @param oid an ObjectId
   * @param mode an int
   * @exception InvalidObjectIdException if the mode is not supported
   */
  public GetResult get(ObjectId oid, int mode) throws
      InvalidObjectIdException,
      CommunicationException {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    GetResult result = new GetResult();

    if (M11Debug.M11) {
      M11Debug.logGet(this, oid, mode, result);
    }

    switch (mode) {
      case 0: {
        // value
        result = get(oid);
        break;
      }
      case 1: {
        // availability
        result.setValue(new Availability(true));
        break;
      }
      case 2: {
        // capability
        result = new GetResult();
        result.setError();
        break;
      }
      case 3: {
        // alarm
        result = new GetResult();
        result.setError();
        break;
      }
      default: {
        throw new InvalidObjectIdException();
      }
    }

    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
    return result;
  }

  /**
   * Write the passed in <CODE>ConsoleRequest</CODE> to the appropriate Console
   * specified in the <CODE>ConsoleRequest</CODE>.
   *
   * @param oid the ObjectId that must equal CommunicateToConsole.kOid
   * @param parameter the ConsoleRequest to write to the Console
   */
  public SetResult set(ObjectId oid, Object parameter) throws InvalidValueException, InvalidObjectIdException, CommunicationException {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    SetResult result = new SetResult();

    if (M11Debug.M11) {
      M11Debug.logSet(this, oid, parameter, result);
    }
    if (M11Debug.Development) {
      M11Debug.log(M11Debug.kSeverityDevelopment, "Got a set in CCM");
    }
    if (oid == null) {
      throw new InvalidObjectIdException();
    }
    if (oid.equals(CommunicateToConsole.kOid)) {
      if (M11Debug.Development) {
        M11Debug.log(M11Debug.kSeverityDevelopment, "Communicate to console");
      }
      if (parameter instanceof ConsoleRequest) {
        ConsoleRequest req = (ConsoleRequest) parameter;
        // we want to send the request to the Console specified in the
        // ConsoleRequest object
        ConsoleTransport transport = new ConsoleTransport();

        transport.setSourceAddress(req.getConsoleAddress());
        transport.setSourcePort(req.getConsolePort());
        transport.setRequestType(req.getRequestType());
        transport.setRequestList(req.getRequestList());

        if (!write(transport)) {
          if (M11Debug.IO) {
            M11Debug.log(M11Debug.kSeverityIO,
                         "Unable to send ConsoleRequest to Console.");
          }
          result.setSuccessful(false);
        }
        else {
          result.setSuccessful(true);
        }
      }
      else {
        throw new InvalidValueException();
      }
    }
    else {
      throw new InvalidObjectIdException();
    }
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
    return result;
  }

  /**
   * ========================================================================
   * get supported Oids
   *  ==================
   * @return an Enumeration of ObjectIds
   */
  public Enumeration getSupportedOids() {
    if (M11Debug.Invocations) {
      M11Debug.enter(this);
    }
    Vector oids = new Vector();

    oids.addElement(CommunicateToConsole.kOid);
    if (M11Debug.Invocations) {
      M11Debug.exit(this);
    }
    return oids.elements();
  }

  ////////////////////////////////////////////////////////////////////
  //////////////////////////  Access Functions ////////////////////////
  ////////////////////////////////////////////////////////////////////

  /**
   * Returns the InetAddress of the local host.
   */
  InetAddress getLocalAddress() {
    return theLocalAddress;
  }

  /**
   * Returns a new Long that is used by ConsoleConnections
   * to identify individual transport requests.
   */
  Long getUniqueId() {
    Long ret = theCurrentUniqueId;

    theCurrentUniqueId = new Long(theCurrentUniqueId.intValue() + 1);
    return ret;
  }

  void addToRequestMonitor(CompositeRequest request) {
    theRequestMonitor.add(request);
  }
}
