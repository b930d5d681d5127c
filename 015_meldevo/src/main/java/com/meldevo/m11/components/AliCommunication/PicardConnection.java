package com.meldevo.m11.components.AliCommunication;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import com.meldevo.m11.ds.services.protocol.AgentTransport;
import com.meldevo.m11.ds.services.protocol.EventContainer;
import com.meldevo.m11.ds.services.protocol.HandshakePacket;
import com.meldevo.m11.util.MD5;
import com.meldevo.util.connection.APCSocketConnection;
import com.meldevo.util.connection.IConnectionErrorNotification;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Specializes a APCSocketConnection to implement the ALI protocol.
 *
 */
public class PicardConnection extends APCSocketConnection implements IGetCompleteCallBack{

    //M11 objects
    private ArrayList theWaitingGetList = new ArrayList();
    private GetRequestMonitor theGetRequestMonitor;
    private Thread theGetRequestMonitorThread;
    private IDataSource theDataSource;//to funnel requests
    private IConnectionErrorNotification theConnectionErrorCallBack;
    //Connection level parameters
    private String theRemoteHostName;
    private String theUsername;
    private String thePassword;
    private String theAgentVersion;
    /**
     * Hostname of the existing connection
     */
    private String theExistingConnection = null;
    /**
     * Gates every data write and the acceptance of data transports. Set only after a valid
     * handshake on a connection that has no existing connection to report.
     */
    private boolean theHandshakeComplete=false;

    /**
     * The checker wakes every 61000 ms (61 s). If no type 11 ping arrived since the previous wake,
     * the connection is reported as failed.
     */
    private static final long kPingInterval = 61000; //ms
    /**
     * Starts true so the first interval after connecting cannot time out. pingCheck() clears it
     * each interval and pong() sets it again.
     */
    private boolean thePingReceived = true;
    private Thread thePingCheckerThread = null;
    private boolean theStopPingThreadFlag = false;

    private static final String kResourceBundle =
        "com.meldevo.m11.components.AliCommunication.resources.AgentEvents";
      private static final String kOnAgent = "OnAgent";
      private static final String kGetRequestMonitorThreadName = "Ali Component: Get Request Monitor Thread";
      private static final String kPingCheckerThreadName = "Ali Component: Ping Checker Thread";

    public String toString(){
        return "Ali Connection ("+theRemoteHostName+")";
    }
    /**
     * Creates new picard connection
     * @param callBack IConnectionErrorNotification call back to notify of connection following
     * error during I/O.
     * @param serviceSocket com.meldevo.m11.socket socket to use for the connection. Must be
     * open, valid and configured be other flags.
     * @param dataSource data source through which to resolve requests.
     * @param user String username to connect to the socket.
     * @param password String password tor connect to the socket.
     * @param aliver String agent version sent in the handshake reply
     */
    public PicardConnection(
      IConnectionErrorNotification callBack,
      Socket serviceSocket,
      IDataSource dataSource,
      String user,
      String password,
      String aliver) throws IOException {
        super(serviceSocket);
        if (M11Debug.Invocations) M11Debug.enter(this);
        theConnectionErrorCallBack = callBack;
        theDataSource = dataSource;
        theGetRequestMonitor = new GetRequestMonitor(this,theDataSource);
        theGetRequestMonitorThread = new Thread(theGetRequestMonitor,kGetRequestMonitorThreadName);
        theGetRequestMonitorThread.start();
        theUsername = user;
        thePassword = password;
        theAgentVersion = aliver;
        try {
	  	    theRemoteHostName = getSocketAddress().getHostName();
	  	} catch (Exception  e){
	  	    if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,this,e);
	  	    throw new IOException("Couldn't resolve remote host name");
	  	}
              thePingCheckerThread = new Thread(new PingChecker(),
                                                kPingCheckerThreadName);
              thePingCheckerThread.start();
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Creates new picard connection
     * @param callBack IConnectionErrorNotification call back to notify of connection following
     * error during I/O.
     * @param serviceSocket com.meldevo.m11.socket socket to use for the connection. Must be
     * open, valid and configured be other flags.
     * @param dataSource data source through which to resolve requests.
     * @param user String username to connect to the socket.
     * @param password String password tor connect to the socket.
     * @param aliver String agent version sent in the handshake reply
     * @param theExistingConnection String hostname of the existing connection,
     * sent back in the handshake reply when this connection is denied.
     */
    public PicardConnection(
      IConnectionErrorNotification callBack,
      Socket serviceSocket,
      IDataSource dataSource,
      String user,
      String password,
      String aliver,
      String theExistingConnection) throws IOException {
        super(serviceSocket);
        if (M11Debug.Invocations) M11Debug.enter(this);
        theConnectionErrorCallBack = callBack;
        theDataSource = dataSource;
        theGetRequestMonitor = new GetRequestMonitor(this,theDataSource);
        theGetRequestMonitorThread = new Thread(theGetRequestMonitor,kGetRequestMonitorThreadName);
        theGetRequestMonitorThread.start();
        theUsername = user;
        thePassword = password;
        theAgentVersion = aliver;
        // A non-null value makes every valid handshake on this connection be denied, with this
        // string in the reply.
        this.theExistingConnection = theExistingConnection;
        try {
	  	    // Unlike the other constructor, this stores the textual address, not a resolved host
	  	    // name.
	  	    theRemoteHostName = getSocketAddress().getHostAddress();
	  	} catch (Exception  e){
	  	    if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,this,e);
	  	    throw new IOException("Couldn't resolve remote host name");
	  	}
              thePingCheckerThread = new Thread(new PingChecker(),
                                                kPingCheckerThreadName);
              thePingCheckerThread.start();
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    public void stop() throws IOException{
        if (M11Debug.Invocations) M11Debug.enter(this);
        // Each stop flag is set before its thread is interrupted, so the thread sees the request
        // whether it is waiting or running.
        if (thePingCheckerThread != null) {
          theStopPingThreadFlag = true;
          thePingCheckerThread.interrupt();
        }
        if (theGetRequestMonitor != null){
            theGetRequestMonitor.stop();
            theGetRequestMonitor = null;
        }
        if (theGetRequestMonitorThread != null){
            theGetRequestMonitorThread.interrupt();
            theGetRequestMonitorThread = null;
        }

        super.stop();

        if (M11Debug.Invocations) M11Debug.exit(this);
    }


    public void write(AgentTransport transport) throws IOException {
        if (M11Debug.Invocations) M11Debug.enter(this);
        // Before the handshake completes, transports are only logged and dropped; the caller gets
        // no exception.
        if (theHandshakeComplete){
            if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,transport,"Wrote to "+theRemoteHostName);
            super.write(transport);
        } else {
            if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,transport,"Not written to "+theRemoteHostName+" because the handshake has not been completed.");
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    public void write(AgentRequest request) throws IOException {
        if (M11Debug.Invocations) M11Debug.enter(this);
        if (theHandshakeComplete){
            //prepare an alirequest
            AgentTransport transport = new AgentTransport();
            transport.setRequestType(request.getRequestType());
            transport.setDestinationAddress(request.getDestinationAddress());
            transport.addRequest(request);
            if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,transport,"Wrote to "+theRemoteHostName);
            super.write(transport);
        } else {
            if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,"Did not write to "+theRemoteHostName+" because the handshake has not been completed.");
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Dispatches a transport read from the socket. Type 11 is answered by pong(). Otherwise the
     * first request's type decides between handshake (type 6) and data, and data that arrives
     * before a completed handshake is reported as a connection error.
     */
    public synchronized void notifyRead(Object obj){
        if (M11Debug.Invocations) M11Debug.exit(this);
        AgentTransport AgentTransport = null;
        Object temp=null;
        //cast firts n make sure it is an AgentTransport fail otherwise
        try {
            AgentTransport = (AgentTransport)obj;
        } catch(ClassCastException cce) {
            if (M11Debug.Critical) M11Debug.log(cce);

        }

        if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,AgentTransport,"Read from "+theRemoteHostName);
        if (AgentTransport.getRequestType() == 11) {
          pong();
        } else {
          //check if data or handshake
          AgentRequest req = (AgentRequest)AgentTransport.getRequestList().get(0);
          if (req.getRequestType() == 6){
              //check if handshake
              HandshakePacket packet = (HandshakePacket)req.getValue();

              //check against username and password
              String user=packet.getUsername();
              String pass=packet.getPasswordMD5();

              MD5 md5;
              //figure out if password is correct
              md5 = new MD5();
              // The packet carries a digest, not the password. The expected value is the hex MD5
              // of a fixed prefix followed by the configured password, computed fresh on each
              // handshake.
              md5.Update("Ali Handshake Server -> Agent:"+thePassword);
              String pwresponse=md5.asHex();

              // Both username and digest must match. On a mismatch no reply is sent and the
              // connection is reported as failed.
              if (user.equals(theUsername) && pass.equals(pwresponse)){
                  //handshake valid - validate it  and return a handshake

                  if (theExistingConnection != null) {
                      // A connection already exists: deny this one and
                      // report the existing connection in the reply.
                      packet.setAgentVersion(theAgentVersion);
                      // The error string carries the existing connection's host name back to the
                      // peer.
                      packet.setErrorString(theExistingConnection);
                      AgentTransport handshakeReply = new AgentTransport();
                      req = new AgentRequest();
                      req.setRequestType(7);
                      req.setValue(packet);
                      handshakeReply.addRequest(req);
                      try {
                          if (M11Debug.Development)
                            M11Debug.log(M11Debug.kSeverityDevelopment, theExistingConnection,
                                            "Denying connection request (already connected) from " + theRemoteHostName);
                          if (M11Debug.IO)
                            M11Debug.log(M11Debug.kSeverityIO, AgentTransport,
                                         "Writing handshake deny (already connected) to " + theRemoteHostName);
                          // super.write bypasses the handshake gate in write(), which would drop
                          // this reply because the handshake is not complete here.
                          super.write(handshakeReply);
                          // The reply is flushed and given 3 s to reach the peer before the error
                          // report below leads to the connection being closed.
                          theObjectOutputStream.flush();
                          // sleep and wait to be sure that data is delivered correctly
                          try{Thread.sleep(3000);} 
                          catch (InterruptedException ie){
                            if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,ie);
                          }
                      } catch (IOException ioe) {
                          if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,ioe);
                          // ignore errors here - at this stage we are denying
                          // anyway
                      }
                      // Reached whether or not the deny reply was written, so a denied connection
                      // always ends here.
                      notifyException(new IOException("Too many connections."));
                  } else {
                      // theExistingConnection is null for normal connection
                      // instances.
                      theHandshakeComplete = true;
                      packet.setAgentVersion(theAgentVersion);
                      AgentTransport handshakeReply = new AgentTransport();
                      req = new AgentRequest();
                      req.setRequestType(7);
                      req.setValue(packet);
                      handshakeReply.addRequest(req);
                      try {
                          if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,theRemoteHostName,"Accepted Connection.");
                          if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,AgentTransport,"Accepting handshake from "+theRemoteHostName);
                          super.write(handshakeReply);
                      } catch (IOException ioe) {
                          if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,ioe);
                          notifyException(new IOException("Could not write session id response"));
                      }
                  }
              } else {
                  if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,"Ignoring handshake (bad security parameters) from "+theRemoteHostName);
                  //invalid handshake packet
                  notifyException(new IOException("Handshake packet is invalid."));
              }
          } else if (theHandshakeComplete) {
    	      //add to worklist
    	      theGetRequestMonitor.add(AgentTransport);
          } else {
              if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,"Handshake packet was not received before data packet from "+theRemoteHostName);
            //Handshake was not recieved before data packet
            notifyException(new IOException("Handshake packet was not received before data packet"));
          }
        }

        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Runs on the monitor thread. Null results are ignored, and a write failure is reported as a
     * connection error instead of being thrown.
     */
    public void notifyGetComplete(Object result){
        if (M11Debug.Invocations) M11Debug.enter(this);
        try {
            if (result != null) {
                if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,result,"Wrote to "+theRemoteHostName);
                write(result);
            }
        } catch (IOException ioe){
            if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,result,"Unable to send object to "+theRemoteHostName);
            notifyException(ioe);
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
    }


    /**
     * Sends the event as a type 8 request. Before the handshake, write() drops it silently. Any
     * failure is reported as a connection error.
     */
    public void notifyEvent(Event event){
        if (M11Debug.Invocations) M11Debug.enter(this);
        AgentRequest request = new AgentRequest();
        try {
            request.setObjectId(event.getObjectId());
            request.setValue(new EventContainer(event, getExtendedEventText()));
            request.setRequestType(8);
            write(request);
        } catch (Exception e){
            if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,event,"Unable to send event to "+theRemoteHostName);
            notifyException(e);
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
    }


    /**
     * Method executed by the pingCheck thread. It wakes up every <code>kPingInterval</code>
     * and checks if the last ping was received.
     */
    public void pingCheck(){
      if (M11Debug.Invocations) M11Debug.enter(this);
      // A private lock that no other code can notify, so the wait only ends on timeout or
      // interrupt.
      Object requestLock = new Object();
      while (!theStopPingThreadFlag) {
        try {
          synchronized(requestLock) {
            requestLock.wait(kPingInterval);
          }
        } catch (InterruptedException e) {
          // The interrupt from stop() ends the loop at once, without a final ping check.
          theStopPingThreadFlag = true;
          break;
        }
        if (!thePingReceived) {
          if (M11Debug.IO)
            M11Debug.log(M11Debug.kSeverityIO,this,
                         "No ping received in the last ping interval");
          // Repeats once per interval until the thread is stopped.
          notifyException(new IOException("Ping timeout"));
        } else {
          // Cleared so that the next interval needs a fresh ping.
          thePingReceived = false;
        }
      }
      if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Sets thePingReceived to true and pongs.
     */
    public void pong() {
      if (M11Debug.Invocations) M11Debug.enter(this);
      // Set before the reply is written, so the ping counts even if the pong fails. The type 12
      // reply goes through super.write and is sent even before the handshake.
      thePingReceived = true;
      AgentTransport AgentTransport = new AgentTransport();
      try {
          AgentTransport.setRequestType(12);
          if (M11Debug.IO)
            M11Debug.log(M11Debug.kSeverityIO,AgentTransport,"Wrote to "+theRemoteHostName);
          super.write(AgentTransport);
      } catch (Exception e){
          if (M11Debug.IO)
            M11Debug.log(M11Debug.kSeverityIO,this,"Unable to pong");
          notifyException(e);
      }
      if (M11Debug.Invocations) M11Debug.exit(this);
    }

    public String getHostName(){
        if (M11Debug.Invocations) M11Debug.enter(this);
        if (M11Debug.Invocations) M11Debug.exit(this);
        return theRemoteHostName;
    }

    /**
     * This is called by some methods that run in threads other then
     * the one created in the superclass but that do block in operations
     * that might throw an exception. Whenever this kind of exception gets thrown,
     * this method is called so the connection can be closed and removed
     * from the connection table.
     * @param exception
     */
    public void notifyException(Exception exception){
        if (M11Debug.Invocations) M11Debug.enter(this);
        // Every failure path ends here. The exception is only logged; the callback receives just
        // this connection.
        if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,this,exception);
        theConnectionErrorCallBack.notifyConnectionError(this);
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Constructs the extended string text by retrieving a string resource (containing
     * the text) and the local host name.
     * @return String extended text.
     */
    private String getExtendedEventText() {
        // Example result: the resource text followed by the local host name. If the bundle or key
        // is missing the result is "". If only the host lookup fails, the resource text alone is
        // returned.
        String extendedEventText = "";
        try {
          ResourceBundle resources =
            ResourceBundle.getBundle(kResourceBundle,Locale.getDefault());
          extendedEventText = resources.getString(new String(kOnAgent));
          InetAddress inetAddress = InetAddress.getLocalHost();
          extendedEventText += inetAddress.getHostName();
        } catch (Exception e) { }
        return extendedEventText;
    }

    public void setUsername(String newValue){
        if (M11Debug.Invocations) M11Debug.enter(this);
        // Takes effect at the next handshake check.
        theUsername = newValue;
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    public void setPassword(String newValue){
        if (M11Debug.Invocations) M11Debug.enter(this);
        // Takes effect at the next handshake, since the expected digest is computed there.
        thePassword = newValue;
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Inner class to help execute the pingCheck method in a separate thread.
     */
    private class PingChecker implements Runnable {
      public void run() {
        pingCheck();
      }
    }

}
