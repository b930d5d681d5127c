package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.util.ApcQueue;
import com.meldevo.m11.util.MD5;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.trustmanagement.TrustStoreManager;
import com.meldevo.pcns.trustmanagement.UnverifiedCertificateManager;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Secure HTTP transport adapter used to communicate with the power source devices.
 * <p>
 *   The <code>SecureHttpTransportAdapter</code> authenticates the data read from the UPS
 *   with an MD5 hash and sends control requests signed the same way.
 * </p>
 */
public class SecureHttpTransportAdapter extends HttpTransportAdapter implements IAdapterAccessConsumer {

  private static final String UTF8 = "UTF-8"; // Character Set used for POST

  private static final Logger logger = LogManager.getLogger(SecureHttpTransportAdapter.class);

  private PowerSourceComponent thePowerSourceComponent;

  // Passed during construction
  private String theUserName;
  private String thePasswordPhrase;
  /**
   * True only for the credentials constructor, where thePowerSourceComponent stays null; it keeps
   * the verify and send paths from asking the component for credentials.
   */
  private boolean useStaticData = false;

  // list of pending requests
  private ApcQueue thePendingSetQueue;

  // The number of reboots and the uptime read during the last set or get
  // to a particular IP address.
  private long theNumberOfReboots = 0;
  /**
   * Replay counters for the current host, shared by the status, control and configuration checks;
   * each accepted packet moves them forward.
   */
  private long theUpTime = 0;

  // Addresses used to store where the Network Controller is at
  private String addr = null;
  private String addr_verify = null;

  // Uptime below which a packet is accepted even if the reboot/uptime counters went back
  private static final long kUptimeTwoMinutes = 12 * 1000;

  private static final int kHexRadix = 16;

  // Thread that is used to access the Adapter when the user wanted to turn off the Adapter
  private TurnOffAdapterThread theTurnOffThread;

  /**
   * Construct a <code>SecureHttpTransportAdapter</code>
   * <p>
   *      Registers the adapter, binding it to the specified host address.
   * </p>
   *
   * @param protocol HTTP Scheme (http or https)
   * @param anAddr the <code>InetAddress</code> of the remote Network Management Card
   * @param port the port of the remote Network Management Card
   * @param aPowerSourceComponent component providing the username and authentication phrase
   */
  public SecureHttpTransportAdapter(String protocol, InetAddress anAddr, Integer port, PowerSourceComponent aPowerSourceComponent, ApplicationErrorHandler anAppErrorService, TrustStoreManager aTrustStoreManager, UnverifiedCertificateManager unverifiedCertManager) {
    super(protocol, anAddr, port, anAppErrorService, aTrustStoreManager, unverifiedCertManager);
    thePowerSourceComponent = aPowerSourceComponent;
    theTurnOffThread = null;
  }


  /**
   * Construct a <code>SecureHttpTransportAdapter</code>
   * <p>
   *      Registers the adapter, binding it to the specified host address.
   * </p>
   *
   * @param protocol HTTP Scheme (http or https)
   * @param anAddr the <code>InetAddress</code> of the remote Network Management Card
   * @param port the port of the remote Network Management Card
   * @param aUserName value to use when building the security checksum
   * @param aPasswordPhrase value to use when building the security checksum
   */

  public SecureHttpTransportAdapter(String protocol, InetAddress anAddr, Integer port, String aUserName,
                                    String aPasswordPhrase, ApplicationErrorHandler anAppErrorService, TrustStoreManager aTrustStoreManager, UnverifiedCertificateManager unverifiedCertManager) {

      super(protocol, anAddr, port, anAppErrorService, aTrustStoreManager, unverifiedCertManager);
      theUserName = aUserName;
      thePasswordPhrase = aPasswordPhrase;
      useStaticData = true;
      theTurnOffThread = null;
  }


  /**
   * Sets the address of the power source
   *
   * @param anAddr  java.net.InetAddress the IP address requested
   */
  public void setHostAddress(InetAddress anAddr) {

    // Counters are reset only when the address actually changes. With 0/0 stored, the first packet
    // from the new unit passes if its reboot count is 0 or higher.
    if (!anAddr.equals(theHost)){
      super.setHostAddress (anAddr);

      //Reset the number of reboots and uptime for this new IP address
      theNumberOfReboots = 0;
      theUpTime = 0;
    }
  }

  /**
   * Access the data from the URL specified in the adapter constructor.
   *
   * @return java.util.Hashtable  pairs of name/value parsed from the URL
   */
  public Hashtable<String, String> getDataSet (byte[] reconBytes) throws TransportCommException {
    // Get the unparsed data
    Hashtable data = super.getDataSet(reconBytes);

    // Any other exception from verification, such as NumberFormatException from Long.valueOf on a
    // missing SU or SR field, is reported as an authentication failure.
    try {
      if (data == null){
        throw new TransportCommException("Could not read information from power source");
      }

      if (data != null && !verify_status_data(data)) {
        throw new TransportCommException("DataSet could not be authenticated");
      }
    } catch(TransportCommException tce) {
      throw tce;
    } catch(SecurityException se) {
      throw se;
    } catch (Exception e){
      // Something really bad happened
      logger.error(e);
      throw new TransportCommException("DataSet could not be authenticated");
    }

    return data;
  }

  public Hashtable<String, String> getControlSet () throws TransportCommException, SecurityException, SSLException  {
    // Get the unparsed data
    logger.trace("getControlSet: started");
    Hashtable data = super.getControlSet();

    try {
      if (data == null){
        throw new TransportCommException("Could not read information from power source");
      }

      // Unlike the status and configuration reads, a control set that fails the hash, address or
      // counter check raises SecurityException, so callers must handle it separately from
      // TransportCommException.
      if (data != null && !verify_control_data(data)) {
        throw new SecurityException("Control set could not be authenticated");
      }
    } catch(TransportCommException tce) {
      logger.warn(tce);
      throw tce;
    } catch(SecurityException se) {
      logger.warn(se);
      throw se;
    } catch (Exception e){
      // Something really bad happened
      logger.error(e);
      throw new SecurityException("Control set could not be authenticated");
    }
    logger.trace("getControlSet: completed");

    return data;
  }

  /**
   * Access the configuration data from the URL specified in the adapter constructor.
   *
   * @param reconBytes byte[] passed on to the underlying adapter
   *
   * @return java.util.Hashtable  pairs of name/value parsed from the URL
   */
  public Hashtable<String, String> getConfigurationSet (byte[] reconBytes) throws TransportCommException {
    Hashtable data = super.getConfigurationSet(reconBytes);

    // There is no SecurityException branch here, so a runtime SecurityException from verification
    // falls into the generic catch and becomes a TransportCommException.
    try {
      if (data == null){
        throw new TransportCommException("Could not read information from power source");
      }

      if (data != null && !verify_config_data(data)) {
        throw new TransportCommException("ConfigurationSet could not be authenticated");
      }
    } catch(TransportCommException tce) {
      throw tce;
    } catch (Exception e){
      // Something really bad happened
      logger.error(e);
      throw new TransportCommException("ConfigurationSet could not be authenticated");
    }

    return data;
  }


  /**
   * Write the specified data to the UPS. Only the listed control requests are allowed;
   * the request is sent once access to the adapter is granted.
   */
  public void  setControlData(String aUPSName, Object aShutdownDelay) throws TransportCommException, SecurityException {

      List restrictedPath = new ArrayList();
      restrictedPath.add("macontrol1_config_client_1=");
      restrictedPath.add("macontrol1_client_registersog=");
      restrictedPath.add("macontrol1_client_unregistersog=");
      restrictedPath.add("macontrol1_control_shutdown_1=");
      restrictedPath.add("macontrol1_control_shutdowngroup=");
      restrictedPath.add("macontrol1_maxctrl_shutdowngroup=");
      restrictedPath.add("macontrol1_maxctrl_shutdown_1=");

      // Only these exact names, including the trailing '=', may be sent. A null name also fails
      // contains and is rejected.
      if (!restrictedPath.contains(aUPSName))
      {
        throw new SecurityException("ConfigurationSet could not be authenticated");
      }

      if ( thePendingSetQueue == null ){
          // No queue exists for pending sets so, create it.
          thePendingSetQueue = new ApcQueue ();
      }

      // A setControlSet is called. If the turnoff thread is populated and has finished, set it to null
      if (theTurnOffThread != null && theTurnOffThread.isFinished() ){
        logger.info("SecureHttpTransportAdapter.setControlSet() reset turnOffThread null");
        theTurnOffThread = null;
      }

      // If there is not a thread queued to access the Adapter, WaitForAdapterAccess will be called.
      if (theTurnOffThread == null) {
        // Reached only when no turn-off thread is pending. While one is still running, every
        // request, shutdown or not, is dropped without an error.
        PendingRequest newRequest = new PendingRequest(aUPSName, aShutdownDelay);
        // Shutdown requests are held in theTurnOffThread, so a second shutdown cannot start until
        // the first finishes. Other requests start a thread per call and are not tracked.
        if (aUPSName.equals("macontrol1_control_shutdown_1=") || aUPSName.equals("macontrol1_control_shutdowngroup="))
        {
          logger.info("SecureHttpTransportAdapter.setControlSet() starting turn off thread");

          theTurnOffThread = new TurnOffAdapterThread(this, this, newRequest, thePowerSourceComponent);
          theTurnOffThread .start();
        }
        else
        {
          logger.info("SecureHttpTransportAdapter.setControlSet() waiting for adapter access");

          new WaitForAdapterAccess(this, this, newRequest).start();
        }
      }

  }

  /**
   * Verifies the authenticity of the data retrieved from the power source.
   *
   * @param data java.lang.Hashtable of retrieved data from the status URL page
   *
   * @return boolean true if the data passed the validation, false otherwise
   */
  private boolean  verify_status_data(Hashtable<String, String> data) {
    logger.trace("This is the parsed data" + data);
    return verify_data(data, getHttpStatusPage());
  }

  /**
   * Verifies the authenticity of the data retrieved from the power source.
   *
   * @param data java.lang.Hashtable of retrieved data from the configuration page
   *
   * @return boolean true if the data passed the validation, false otherwise
   */
  private boolean  verify_config_data(Hashtable<String, String> data) {
    return  verify_c_data(data, getHttpConfigPage());
  }

  /**
   * Verifies the authenticity of the data retrieved from the power source.
   *
   * @param data java.lang.Hashtable of retrieved data from the control page
   *
   * @return boolean true if the data passed the validation, false otherwise
   */
  private boolean  verify_control_data(Hashtable<String, String> data) {
    logger.trace("This is the parsed data" + data);
    return  verify_data(data, getHttpControlPage());
  }

  /**
   * Verifies the authenticity of the data retrieved from the power source.
   * <p>
   * The MD5 hash of the page part before "MD=" plus the credentials must match the
   * received hash, the packet must come from the adapter's address and the
   * reboot/uptime counters must not have gone back.
   * </p>
   *
   * @param data java.lang.Hashtable of retrieved data
   * @param aPageValue java.lang.String string value that bears the part of the page of concern
   *
   * @return boolean true if the data passed the validation, false otherwise
   */
  private boolean verify_data (Hashtable<String, String> data, String aPageValue){

    String theAddr = null;
    String uptimeString = null;
    String rebootsString = null;

    // Default case the data failed to verify
    boolean trusted = false;

    // is_firmware_version_ok always returns true, so only a null data table skips verification.
    if (data != null && is_firmware_version_ok(data.get("MV")))
    {
      // Instanciate provided MD5 algorithm toolbox
      MD5 md = new MD5();
      md.Init();

      String hashPacketValue = data.get("MD");
      String hashPacketValueComputed;

      // Extract the data from the page transaction.
      String pageValue = aPageValue;
      // ind > 0 requires text before "MD=", so a page that starts with it or lacks it is never
      // trusted. Example: for "A=1&B=2&MD=..." the hash input is "A=1&B=2&" + user name + phrase.
      int ind = pageValue.indexOf("MD=");
      if (ind > 0){
        // Only the part of the page before the hash is covered by it
        String pubPageValue = pageValue.substring(0, ind);

        if (!useStaticData){
          // Get the most up to date username and password.  This is important
          // in case the user has changed the password in the application.
          theUserName = thePowerSourceComponent.getUsername();
          thePasswordPhrase = thePowerSourceComponent.getAuthenticationPhrase();
        }

        // Join the parsed data set and security authentication information
        // before calculating the MD5 Hash
        pubPageValue = new String (pubPageValue + theUserName + thePasswordPhrase) ;
        // Update security token using just the valid data received
        md.Update(pubPageValue);

        // Represent the MD5 as a hex string
        hashPacketValueComputed  = md.asHex();
        logger.trace("Received Hash: " + hashPacketValue);
        logger.trace("Computed Hash: " + hashPacketValueComputed);
        // A missing MD field gives null, which never equals the computed hex, so the packet is
        // rejected.
        if (hashPacketValueComputed.equals (hashPacketValue))
        {
            // Get the address the packet came from.
            theAddr = data.get("PC");
  
            // I need to verify the address of the page matches the address of the adapter
            // Adapter might had changed and the page has been queued.  The security MAC
            // verification can be passed and if I do set this value in the adapter you
            // will have a similar address value but from a different Unit.
  
            try {
                addr_verify = InetAddress.getByName(theAddr).getHostAddress();
            } catch (UnknownHostException e) {
                logger.error(e);
            }
  
            // Access the potential transaction with the UPS component
            if (theAddr != null && addr_verify.equals(theHost.getHostAddress())){
              // Retrieve both SysUpTime and the NumberOfReboots
  
              logger.debug("This packets is valid: " + addr_verify);
              uptimeString = data.get("SU");
              rebootsString = data.get("SR");
  
              // SU and SR are hex, so "3A98" parses to 15000. A missing or non-hex value throws
              // NumberFormatException out of this method.
              long valueUptime = Long.valueOf (uptimeString, kHexRadix );
              long valueNumberOfReboots = Long.valueOf (rebootsString, kHexRadix );
  
              logger.debug("SecureHttpTransportAdapter.verify_data() checking reboots/uptime . . .");
              logger.debug("SecureHttpTransportAdapter.verify_data() last reboot " + theNumberOfReboots);
              logger.debug("SecureHttpTransportAdapter.verify_data() last uptime " + theUpTime);
              logger.debug("SecureHttpTransportAdapter.verify_data() packet reboot " + valueNumberOfReboots);
              logger.debug("SecureHttpTransportAdapter.verify_data() packet uptime " + valueUptime);
  
              // Accepted when the reboot count is unchanged and uptime has not gone back, when the
              // reboot count is higher, or when uptime is below kUptimeTwoMinutes (12 * 1000 =
              // 12000). Example: with 3/20000 stored, packet 3/15000 is rejected; packet 2/5000 is
              // accepted and the stored pair becomes 2/5000.
              if (valueNumberOfReboots == theNumberOfReboots && valueUptime >= theUpTime) {
                  trusted = true;
                  theUpTime = valueUptime;
                  theNumberOfReboots = valueNumberOfReboots;
              }
              else if (valueNumberOfReboots > theNumberOfReboots) {
                  trusted = true;
                  theUpTime = valueUptime;
                  theNumberOfReboots = valueNumberOfReboots;
              }
              else if (valueUptime < kUptimeTwoMinutes) {
                  trusted = true;
                  theUpTime = valueUptime;
                  theNumberOfReboots = valueNumberOfReboots;
              }
              else {
                  logger.debug("SecureHttpTransportAdapter.verify_data() reboots/uptime failed");
              }
  
            }
  
            else{
              // packet does not correspond to the address of our Adapter instance.
              logger.debug("This packets is rejected: " + addr_verify);
              // A packet whose PC address differs is not trusted, but that address is recorded in
              // theKnownNMCs with the value of field "01".
              theKnownNMCs.put(theAddr, data.get("01"));
            }
          }
        else
        {
          logger.debug("SecureHttpTransportAdapter.verify_data() MD5 Hash failed. Username: {}",theUserName);
        }
      }
    }

    if (trusted){
      logger.info("StdPowerSource: GET VERIFICATION PASSED");
    }

    return trusted ;
  }


  /**
   * Verifies the authenticity of the configuration data retrieved from the power source.
   * <p>
   * Same checks as verify_data, without logging.
   * </p>
   *
   * @param data java.lang.Hashtable of retrieved data
   * @param aPageValue java.lang.String string value that bears the part of the page of concern
   *
   * @return boolean true if the data passed the validation, false otherwise
   */
  private boolean  verify_c_data (Hashtable<String, String> data, String aPageValue) {

    String theAddr = null;

    // Default case the data failed to verify
    boolean trusted = false;

    if (data != null && is_firmware_version_ok(data.get("MV"))) {

        // Instantiate provided MD5 algorithm toolbox
        MD5 md = new MD5();
        md.Init();
        String hashPacketValue = data.get("MD");
        String hashPacketValueComputed;


        // Extract the data from the page transaction.
        String pageValue = aPageValue;
        int ind = pageValue.indexOf("MD=");
        if (ind > 0){
        // Only the part of the page before the hash is covered by it
        String pubPageValue = pageValue.substring(0, ind);

          if (!useStaticData){
              // Get the most up to date username and password.  This is important
              // in case the user has changed the password in the application.
              theUserName = thePowerSourceComponent.getUsername();
              thePasswordPhrase = thePowerSourceComponent.getAuthenticationPhrase();
          }

          // Join the parsed data set and security authentication information
          // before calculating the MD5 Hash
          pubPageValue = new String (pubPageValue + theUserName + thePasswordPhrase);
          // Update security token using just the valid data received
          md.Update(pubPageValue);

          // Represent the MD5 as a hex string
          hashPacketValueComputed  = md.asHex();

          if (hashPacketValueComputed.equals (hashPacketValue)){
              // Get the address the packet came from.
              theAddr = data.get("PC");

              try {
                  // This resolves into addr rather than addr_verify. The counters below are the
                  // same fields verify_data updates, so configuration reads advance them too.
                  addr = InetAddress.getByName(theAddr).getHostAddress();
              } catch (UnknownHostException e) {
                logger.error(e);
              }

              // Access the potential transaction with the UPS component
              if (theAddr != null && addr.equals(theHost.getHostAddress())){
                  // Retrieve both SysUpTime and the NumberOfReboots

                  long valueUptime = Long.valueOf (data.get("SU"), kHexRadix );

                  long valueNumberOfReboots = Long.valueOf (data.get("SR"), kHexRadix );


                  //This should only be true if there is a valid reboot/uptime
                  if (valueNumberOfReboots == theNumberOfReboots && valueUptime >= theUpTime) {

                      trusted = true;
                      theUpTime = valueUptime;
                      theNumberOfReboots = valueNumberOfReboots;
                  }
                  //This should only be true if the number of reboots has incremented
                  else if (valueNumberOfReboots > theNumberOfReboots) {
                      trusted = true;
                      theUpTime = valueUptime;
                      theNumberOfReboots = valueNumberOfReboots;

                  }
                  //This should only be true if we are within the first 2 minutes of a boot
                  else if (valueUptime < kUptimeTwoMinutes) {
                      trusted = true;
                      theUpTime = valueUptime;
                      theNumberOfReboots = valueNumberOfReboots;
                  }
              }

              else{
                  // packet does not correspond to the address of our Adapter instance.
                  theKnownNMCs.put(theAddr, data.get("01"));
              }
          }
        }
    }
    if (trusted){
      logger.info("StdPowerSource: GET VERIFICATION PASSED");
    }

    return trusted ;
  }

  /*tokenGranted is called by the thread WaitForAdapterAccess. This callback function takes a challenge String and
   * and the PendingRequest and calls sendRequestToAdapter. A missing challenge String is only logged.
   */
  public void tokenGranted(String aChallengeString,  PendingRequest request) {
    // A null challenge still goes ahead: string concatenation turns it into the text "null" inside
    // the hashed value.
    if (aChallengeString == null) {
      logger.info("Entering SecureHttpTransportAdapter.tokenGranted() aChallengeString is null");
    }
      // Process Queued requests
    if (request != null){

        sendRequestToAdapter( request, aChallengeString);

    } else {
      logger.info("Entering SecureHttpTransportAdapter.tokenGranted() request is null");
    }
  }


  /*This function takes a challenge String and and the PendingRequest and builds a query string to be sent to the
   * NMC.  The query String is sent to the server using an HttpFormPoster Object
   */
  private void sendRequestToAdapter(PendingRequest request,String aChallengeString) {

      URL url = null;

      InetAddress anAddress = super.getHostAddress();
      String addr = anAddress.getHostAddress();
      String remoteAddress;
      String httpPage = "/Forms/macontrol1";

      try{
          // getHostAddress normally has no '/', so indexOf returns -1, substring throws and the
          // whole address is used.
          remoteAddress = new String (addr.substring(0,addr.indexOf("/")));
      } catch (StringIndexOutOfBoundsException e){
          remoteAddress = addr;
      }

      if (!useStaticData){
          // Get the most up to date username and password.  This is important
          // in case the user has changed the password in the application.
          theUserName = thePowerSourceComponent.getUsername();
          thePasswordPhrase = thePowerSourceComponent.getAuthenticationPhrase();
      }

      String pageValue;
      int thePort = super.getHostPort();
      String query_string;

      try {
          if (remoteAddress != null) {
              url = new URL(protocol, remoteAddress, thePort,httpPage);
              query_string = request.getRequest() + request.getValue().toString()+ ",";

              MD5 md = new MD5();
              md.Init();

              // The MAC covers the unencoded value. The hashed text is request name + value + ","
              // + challenge + user name + phrase, while the body carries the value URL-encoded.
              // Example: name "macontrol1_control_shutdown_1=" with value 120 hashes
              // "macontrol1_control_shutdown_1=120," + challenge + credentials, and posts
              // "macontrol1_control_shutdown_1=120%2C" followed by the hex digest.
              String macString = (request.getValue().toString()+ ",");
              pageValue = new String(query_string + aChallengeString + theUserName + thePasswordPhrase) ;
              md.Update(pageValue);

              try
              {
                // UTF-8 is always supported by the platform, so the catch is not expected to run;
                // if it did, query_string would keep the unencoded form.
                query_string = request.getRequest() + URLEncoder.encode(macString, UTF8);
              }
              catch (UnsupportedEncodingException e)
              {
                logger.error(e);
              }

              SetResult sr = new SetResult();

              // The hex digest is appended directly after the encoded value, with no separator.
              pageValue = query_string + md.asHex();

              HttpFormPoster thePoster = new HttpFormPoster (url, pageValue, sr, errorHandler, trustStoreManager, unverifiedCertManager);
              thePoster.start();
          }
      } catch (MalformedURLException e) {
        logger.error(e);
      }
  }

  private boolean is_firmware_version_ok(String firmware_version)
  {
    /* no firmware version check yet; every version is accepted */
    return true;
  }

}
