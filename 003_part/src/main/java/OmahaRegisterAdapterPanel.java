/*
 * Runs the card-registration step of an installer wizard. Activation starts a background thread
 * that gathers card addresses, ports and credentials, either from the wizard property list or, in
 * silent mode, from OmahaResources defaults plus a silent config file. For each address the thread
 * resolves the host and opens a SecureHttpTransportAdapter to fetch a challenge string. It then
 * posts a digest-authenticated form that carries the local host address. Next it listens on a UDP
 * port for up to 90 seconds for status datagrams from the registered cards, checking model or
 * Ctrl-H details in redundant installs. Per-card outcomes kept in theRegistrationResults are then
 * reported in the text area, and in the install log when silent, and decide whether Next or
 * Previous is enabled.
 */
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.HttpFormPoster;
import com.meldevo.m11.components.StdPowerSource.SecureHttpTransportAdapter;
import com.meldevo.m11.components.StdPowerSource.TransportCommException;
import com.meldevo.m11.util.MD5;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class OmahaRegisterAdapterPanel extends WizardPanel
                                     implements JExpressConstants, Runnable {

  /**
   * Comma-separated card address list; run splits it into theCardIPAddresses.
   */
  String theCardIPList;
  /**
   * Card addresses in input order; run replaces each entry with its resolved dotted address, and
   * every per-card array below shares its indexes.
   */
  Vector theCardIPAddresses;
  String theRegistrationPortStr;
  /**
   * HTTP port used both to build each SecureHttpTransportAdapter and to post the registration
   * form.
   */
  Integer theRegistrationPort;
  String theUsername;
  String thePassword;
  String theMD5Phrase;
  String theEventPortStr;
  /**
   * UDP port that listenForResponses binds to while waiting for card status packets.
   */
  Integer theEventPort;
  /**
   * One k* code per card, indexed like theCardIPAddresses; it starts from the connect phase and
   * may be overwritten by the post and listen phases.
   */
  int[] theRegistrationResults;
  SecureHttpTransportAdapter[] theAdapters;
  /**
   * Challenge string per card taken from its control set entry CS; sendRequestToAdapter mixes it
   * into the digest.
   */
  String[] theChallengeStrings;
  String theLocalHost;
  String theRegistrationMessage;
  /**
   * Number of cards whose post was handed off; zero means listenForResponses is not called.
   */
  int theSuccessfulRegistrationCount;
  JTextArea theTextArea;
 
  // Registration results.
  static final int kRegOK = 0;
  /**
   * Codes 1 to 4 are set in run during resolving, connecting and posting, and listenForResponses
   * sets codes 2 and 6 to 9.
   */
  static final int kBadHostname = 1;
  static final int kCantConnect = 2;
  static final int kCantRegister = 3;
  static final int kBadSecurity = 4;
  static final int kNotInList = 5;
  static final int kRegNotParallel = 6;
  static final int kRegNotSmartUps = 7;
  static final int kRegNotSymmetra = 8;
  static final int kRegNotSameModels = 9;

  public OmahaRegisterAdapterPanel(PropertyList thePropertyList, Log theLog) {
    super(thePropertyList, theLog);

    // Pads the panel by 20 pixels on each side, and a vertical BoxLayout stacks the grid panel
    // that is added below.
    EmptyBorder theEmptyBorder = new EmptyBorder(20, 20, 20, 20);
    Font fontBold = new Font("Bold", Font.BOLD, 12);
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(theEmptyBorder);

    // These calls change the constraints returned by GridBagControl.getDefaultConstraints, so the
    // scroll pane is centered and stretched horizontally when gbc adds it.
    GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
    GridBagConstraints constraints = GridBagControl.getDefaultConstraints();
    constraints.weightx = 1.0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;
    JPanel p = new JPanel();
    GridBagControl gbc = new GridBagControl(p);
    gbc.addVerticalSpace();  

    // Progress log of 8 rows by 76 columns; run appends every status line here.
    theTextArea = new JTextArea(OmahaResources.RegisteringWithCards, 8, 76);
    JScrollPane scrollPane = new JScrollPane(theTextArea);
    gbc.addCentered(scrollPane);

    add(p);

  }

  /**
   * Deactivation restores the initial text, so each activation starts a fresh run on a new thread
   * and appends to a clean log.
   */
  public void setActive(boolean flag) {
    // Records this panel as the last one shown, using the same string that getName returns.
    getPropertyList().setProperty("lastPanel", "OmahaRegisterAdapterPanel");
    if (flag)
       new Thread(this).start();
    else {
       theTextArea.setText(OmahaResources.RegisteringWithCards);
    }
  }

  /**
   * Runs on the thread started by setActive; it reads configuration, connects, posts, listens,
   * reports, and finally sets the wizard buttons.
   */
  public void run() {

    theTextArea.append(OmahaResources.RegisterAdapterPleaseWaitMsg);
    theTextArea.append(OmahaResources.GatheringAddresses);

    // An interactive install takes its values from the property list; a silent install uses
    // resource defaults and then the config file.
    if (!OmahaResources.isSilentInstall) {
        // Get defaults that were set during install. 
        getDefaultFields();
    }
    else {
        // Silent install. 
        setInstallData();
        // Must follow setInstallData, because a valid adapterIPAddress in the file overrides the
        // card list that setInstallData has just set.
        readPropertiesFile();
    }

    // Only readPropertiesFile sets this flag, when RegisterWithAdapter is no, so no network work
    // happens and the wizard moves on.
    if (skipRegistration) {
      showNextPanel();
      return;
    }  
 
    // Put IP addresses into array.
    theCardIPAddresses = new Vector();
    StringTokenizer tokenizer = new StringTokenizer(theCardIPList,",");
    while(tokenizer.hasMoreElements()) {
      String theCardIP = (String)tokenizer.nextElement();
      theCardIPAddresses.add(theCardIP);
    }

    // Initialize arrays.
    theRegistrationResults = new int[theCardIPAddresses.size()];
    theAdapters = new SecureHttpTransportAdapter[theCardIPAddresses.size()];
    theChallengeStrings = new String[theCardIPAddresses.size()];

    // Convert ports to Integers.
    try {
      // An empty or non-numeric port string throws NumberFormatException, which ends the run
      // before any network access and leaves only Previous enabled.
      theRegistrationPort = Integer.valueOf(theRegistrationPortStr);
      theEventPort = Integer.valueOf(theEventPortStr);
    }
    catch (NumberFormatException e) {
      theTextArea.append("   " + e.toString() + "\n");
      getPreviousButton().setEnabled(true);
      getNextButton().setEnabled(false);
      return;
    }

    theLocalHost = getPropertyList().getProperty("hostIP","");
    theRegistrationMessage = new String(theLocalHost +",FFFF");

    theTextArea.append(OmahaResources.ConnectingToCards);
 
    for(int i=0;i<theCardIPAddresses.size();i++) {

      try {
        // Resolves names to dotted addresses, because listenForResponses matches cards by exact
        // string comparison with the source text in a packet and the sender address.
        InetAddress ia = InetAddress.getByName((String)theCardIPAddresses.elementAt(i));
        theCardIPAddresses.setElementAt(ia.getHostAddress(), i);
        theAdapters[i] = new SecureHttpTransportAdapter(ia,
                                                        theRegistrationPort,
                                                        theUsername,
                                                        theMD5Phrase);

        // Requests challenge string from card.
        Hashtable controlSet = theAdapters[i].getControlSet();
        // Fetching the control set is the first exchange with the card; a null entry is kept as
        // is.
        theChallengeStrings[i] = (String)controlSet.get("CS");
        theRegistrationResults[i] = kRegOK;
      }
      catch (java.net.UnknownHostException e) {
        // Thrown by getByName when the address or name cannot be resolved.
        theRegistrationResults[i] = kBadHostname;
      }
      catch (TransportCommException e) {
        // Connection failures from building the adapter or fetching the control set leave this
        // card out of the post and listen phases.
        theRegistrationResults[i] = kCantConnect;
      }
      catch (SecurityException e) {
        theRegistrationResults[i] = kBadSecurity;
      }
    }
    
    theTextArea.append(OmahaResources.SendingRegistration);
    // Send off registration packets. Check return code to make sure it
    // got through.
    theSuccessfulRegistrationCount = 0;
    // Only cards still at kRegOK are posted to; a false return changes their code to kCantRegister
    // and they are not waited on.
    for(int i=0;i<theCardIPAddresses.size();i++) {

        if(theRegistrationResults[i] == kRegOK) {
           if(sendRequestToAdapter((String)theCardIPAddresses.elementAt(i),
                                   theRegistrationPort,
                                   "macontrol1_config_client_1=",
                                   theRegistrationMessage,
                                   theChallengeStrings[i])) {
             theRegistrationResults[i] = kRegOK;
             theSuccessfulRegistrationCount = theSuccessfulRegistrationCount + 1;
           }
           else
             theRegistrationResults[i] = kCantRegister;
        }
    }

    // Listen for a response.
    if(theSuccessfulRegistrationCount > 0) {
         theTextArea.append(OmahaResources.VerifyingCommunication);
         listenForResponses();
    }

    // Check for errors in registration.
    boolean registrationSucceeded = true;

    theTextArea.append(OmahaResources.RegistrationResults);

    for(int i=0;i < theCardIPAddresses.size();i++){

        // Each case writes the same line to the text area and, in silent mode, to
        // OmahaInstallLogger.
        switch (theRegistrationResults[i]) {

          case kRegOK:
                       theTextArea.append("   "+
                                           theCardIPAddresses.elementAt(i)+
                                           " "+OmahaResources.RegCommunicatedSuccesfully);
                      if (OmahaResources.isSilentInstall) {
                       OmahaInstallLogger.debug("   "+
                                           theCardIPAddresses.elementAt(i)+
                                           " "+OmahaResources.RegCommunicatedSuccesfully);
                      }
                      break;
          case kBadHostname:
                      theTextArea.append("   "+
                                          theCardIPAddresses.elementAt(i)+
                                          " "+OmahaResources.RegInvalidHost);
                      if (OmahaResources.isSilentInstall) {
                       OmahaInstallLogger.debug("   "+theCardIPAddresses.elementAt(i)+
                                          " "+OmahaResources.RegInvalidHost);
                      }
                      registrationSucceeded = false;
                      break;
          case kCantConnect:
                      theTextArea.append("   "+
                                          OmahaResources.RegUnableToConnect+
                                          " "+
                                          theCardIPAddresses.elementAt(i)+
                                          "\n");
                      if (OmahaResources.isSilentInstall) {
                       OmahaInstallLogger.debug("   "+
                                          OmahaResources.RegUnableToConnect+
                                          " "+
                                          theCardIPAddresses.elementAt(i)+
                                          "\n");
                      }
                      registrationSucceeded = false;
                      break;
          case kCantRegister:
                      theTextArea.append("   "+
                                          OmahaResources.RegUnableToRegister+
                                          " "+
                                          theCardIPAddresses.elementAt(i)+
                                          "\n");
                      if (OmahaResources.isSilentInstall) {
                       OmahaInstallLogger.debug("   "+
                                          OmahaResources.RegUnableToRegister+
                                          " "+
                                          theCardIPAddresses.elementAt(i)+
                                          "\n");
                      }
                      registrationSucceeded = false;
                      break;
          case kBadSecurity:
                       theTextArea.append("   "+OmahaResources.RegBadSecurity+
                                                      " "+
                                                      theCardIPAddresses.elementAt(i)+
                                                      "\n");
                      if (OmahaResources.isSilentInstall) {
                       OmahaInstallLogger.debug("   "+OmahaResources.RegBadSecurity+
                                                      " "+
                                                      theCardIPAddresses.elementAt(i)+
                                                      "\n");
                      }
                      registrationSucceeded = false;
                      break;
         case kNotInList:
                      theTextArea.append("   "+OmahaResources.RegNotListed+
                                                      " "+
                                                      theCardIPAddresses.elementAt(i)+
                                                      "\n");
                      if (OmahaResources.isSilentInstall) {
                       OmahaInstallLogger.debug("   "+OmahaResources.RegNotListed+
                                                      " "+
                                                      theCardIPAddresses.elementAt(i)+
                                                      "\n");
                      }
                      registrationSucceeded = false;
                      break;
         case kRegNotParallel:
                      theTextArea.append("   "+OmahaResources.RegNotParallel+
                                                      " "+
                                                      theCardIPAddresses.elementAt(i)+
                                                      "\n");
                      if (OmahaResources.isSilentInstall) {
                       OmahaInstallLogger.debug("   "+OmahaResources.RegNotParallel+
                                                      " "+
                                                      theCardIPAddresses.elementAt(i)+
                                                      "\n");
                      }
                      registrationSucceeded = false;
                      break;
         case kRegNotSmartUps:
                      theTextArea.append("   "+OmahaResources.NotSmartUps+
                                                      " "+
                                                      theCardIPAddresses.elementAt(i)+
                                                      "\n");
                      if (OmahaResources.isSilentInstall) {
                       OmahaInstallLogger.debug("   "+OmahaResources.NotSmartUps+
                                                      " "+
                                                      theCardIPAddresses.elementAt(i)+
                                                      "\n");
                      }
                      registrationSucceeded = false;
                      break;
         case kRegNotSymmetra:
                      theTextArea.append("   "+OmahaResources.NotSymmetra+
                                                      " "+
                                                      theCardIPAddresses.elementAt(i)+
                                                      "\n");
                      if (OmahaResources.isSilentInstall) {
                       OmahaInstallLogger.debug("   "+OmahaResources.NotSymmetra+
                                                      " "+
                                                      theCardIPAddresses.elementAt(i)+
                                                      "\n");
                      }
                      registrationSucceeded = false;
                      break;
         case kRegNotSameModels:
                      theTextArea.append("   "+OmahaResources.NotSameModels+
                                                      " "+
                                                      theCardIPAddresses.elementAt(i)+
                                                      "\n");
                      if (OmahaResources.isSilentInstall) {
                       OmahaInstallLogger.debug("   "+OmahaResources.NotSameModels+
                                                      " "+
                                                      theCardIPAddresses.elementAt(i)+
                                                      "\n");
                      }
                      registrationSucceeded = false;
                      break;
        }
    }
  
    // After a failure only Previous is usable, so the user can go back and correct addresses or
    // credentials.
    if (registrationSucceeded == false) {

       getPreviousButton().setEnabled(true);
       getNextButton().setEnabled(false);
    }
    else
    {
       theTextArea.append(OmahaResources.ClickToContinue);
       getNextButton().setEnabled(true);
    }

  }

  /**
   * Reads values entered on earlier wizard panels; missing keys become empty strings.
   */
  void getDefaultFields() {

       theRegistrationPortStr = getPropertyList().getProperty("cardPort","");
       theEventPortStr = getPropertyList().getProperty("httpPort","");
       theUsername = getPropertyList().getProperty("username","");
       thePassword = getPropertyList().getProperty("password","");
       theMD5Phrase = getPropertyList().getProperty("MD5phrase","");
       String yesString = "yes";

       // compareTo == 0 needs an exact, case-sensitive "yes", so "Yes" selects the single cardIP
       // value.
       if ((yesString.compareTo(
              getPropertyList().getProperty("redundantSilcons",""))) == 0 ||
              (yesString.compareTo(
              getPropertyList().getProperty("redundantSmartUPS",""))) == 0 ||
              (yesString.compareTo(
              getPropertyList().getProperty("redundantSymmetra",""))) == 0 ) 
           theCardIPList = getPropertyList().getProperty("multipleCardIPs","");
       else
           theCardIPList = getPropertyList().getProperty("cardIP","");
      
  }

  /**
   * Same single-or-multiple list choice as getDefaultFields, but the values come from
   * OmahaResources fields instead of the property list.
   */
  void setInstallData() {

       String yesString = "yes";

       if ((yesString.compareTo(
              getPropertyList().getProperty("redundantSilcons",""))) == 0 ||
              (yesString.compareTo(
              getPropertyList().getProperty("redundantSmartUPS",""))) == 0 ||
              (yesString.compareTo(
              getPropertyList().getProperty("redundantSymmetra",""))) == 0 ) 
           theCardIPList = OmahaResources.RedundantIPList;
       else
           theCardIPList = OmahaResources.CardIPFieldValue;

       theRegistrationPortStr = OmahaResources.CardPortNumDefaultValue;
       theEventPortStr = OmahaResources.PowerChutePortNumDefaultValue;
       theMD5Phrase = OmahaResources.SecurityPhraseFieldDefault;
       theUsername = OmahaResources.UserNameFieldDefault;
       thePassword = OmahaResources.PasswordFieldDefault;
       
  }

  /**
   * Applies the file named by silentConfigFilename on top of the values from setInstallData.
   */
  void readPropertiesFile() {

     String filename = getPropertyList().getProperty("silentConfigFilename","");
     PropertyList propertyList = new PropertyList();
    
     try
     {
       // A load failure is only logged; the empty list that remains makes RegisterWithAdapter
       // empty, so registration goes ahead.
       if (propertyList.load(filename)) 
           OmahaInstallLogger.debug("Using silent install parameters from "+
                                    filename);
       else
           OmahaInstallLogger.debug("Can't find silentInstall parameters file:"+
                                    filename);

       // Case-insensitive, so NO or No also skips registration.
       if ((propertyList.getProperty("RegisterWithAdapter","")).
                     equalsIgnoreCase("no")) {
           skipRegistration = true;
           OmahaInstallLogger.debug("silentInstall.ini: Do NOT register with Management Card.");
       }
       else
           OmahaInstallLogger.debug("silentInstall.ini: Registering with Management Card.");

       // The adapterIPAddress override applies only to non-redundant installs, which keep the
       // single-address list.
       if (OmahaResources.RedundantSilconInstall == false) {
           // Not redundant.
           String adapterIP = propertyList.getProperty("adapterIPAddress","");
           if (!adapterIP.equalsIgnoreCase("")) {
               if (this.validIP(adapterIP)) {
                   OmahaInstallLogger.debug("silentInstall.ini: Overriding Adapter IP: "+
                           adapterIP);
                   // Override the adapter IP with the one from the properties file.
                   theCardIPList = adapterIP;
                   // Writing the value back to OmahaResources makes the override visible to other
                   // code that reads CardIPFieldValue.
                   OmahaResources.CardIPFieldValue = adapterIP;
                   OmahaInstallLogger.debug("silentInstall.ini: using Adapter IP: "+
                          adapterIP);
               }
               else {
                   OmahaInstallLogger.debug(OmahaResources.InstallationAbortedMsg);
                    // An unresolvable adapterIPAddress ends the whole JVM with status 0.
                    System.exit(0);
               }
           }
       }
     }
     catch (Exception e)
     { OmahaInstallLogger.debug("Silent Install ERROR: "+e);
       // Any exception while applying the file is printed, logged, and also ends the JVM.
       System.out.println("Silent Install ERROR: "+e);
       System.exit(0);
     }
  }
  
  /**
   * True when getByName resolves the string, so a resolvable host name passes as well as a dotted
   * address.
   */
  boolean validIP(String ipAddress) {
     boolean valid = true;
     try
     { InetAddress.getByName(ipAddress); }
     catch (UnknownHostException e)
     { valid = false; }
     return valid;
  }

  private static final String kHttpProtocolId = "http";
  /**
   * Size of the receive buffer in listenForResponses, in bytes.
   */
  private static final int kMaximumPacketSize = 1200;
  private static final String kBroadcastMaskForAllSegments = "255.255.255.255";

  /**
   * Builds and authenticates one form post. A true result only means that the URL, post data and
   * HttpFormPoster were built and start() returned without throwing.
   */
  private boolean sendRequestToAdapter(String adapterAddress,
                        Integer thePort,
                        String theMessagePrep,
                        String theMessage,
                        String theSecurityChallengeKey)
  {
    String thePostData;
    int thePortIntValue;
    String theMessageWithDelim;

    thePortIntValue = thePort.intValue();
 
     try
      {
       URL response = new URL(kHttpProtocolId, adapterAddress,
                              thePortIntValue, "/Forms/macontrol1");

       theMessageWithDelim = theMessage + ",";

       MD5 thePassword = new MD5();
       thePassword.Init();

       thePostData = theMessagePrep + theMessageWithDelim;

       // The digest covers the unencoded prefix and value followed by the challenge, username and
       // phrase, so the card must rebuild that exact string.
       thePassword.Update(thePostData+theSecurityChallengeKey+
                          theUsername+theMD5Phrase);
        if (theMessagePrep.equals("macontrol1_config_client_1="))
           thePostData = "macontrol1%5fconfig%5fclient%5f1=" +
                   URLEncoder.encode(theMessageWithDelim);

       String authenticationCode = thePassword.asHex();
       // The hex digest is appended directly after the field value, without a separator.
       thePostData = thePostData + authenticationCode;

       // theResult goes to the poster, but this method does not read it.
       SetResult theResult = new SetResult();
       new HttpFormPoster(response, thePostData, theResult).start();

      }
      catch (Exception httpError)
      {
        System.out.println("Can not communicate with card "+httpError.toString());
        OmahaInstallLogger.debug("Can not communicate with card "+httpError.toString());
        // Any failure while building the URL, the digest or the poster counts as not registered.
        return false;
      }
      return true;
 
  }
  
  /**
   * Waits for status datagrams from the cards that were posted to. It validates each one against
   * the redundancy mode and marks any card still silent at the end as kCantConnect.
   */
  private void listenForResponses()
  {
    boolean waiting[];
    int totalWaitingForChange = 0;
    // Overall listening budget of 90 seconds, shared by all receives.
    int millisecondsLeftToWait = 90000;
    byte thePacket[] = new byte[kMaximumPacketSize];
    String firstUpsModel = null;

    waiting = new boolean[theCardIPAddresses.size()];
    // waiting[i] is true only for cards still at kRegOK; totalWaitingForChange counts them, and
    // the loop ends when it reaches zero.
    for(int i=0; -1 < i && i<theCardIPAddresses.size(); i=i+1)
    {
      if(theRegistrationResults[i] == kRegOK)
      {
          waiting[i] = true;
          totalWaitingForChange = totalWaitingForChange + 1;
      }
      else
      {
        waiting[i] = false;
      }
    }

    try
    {
      // Setup the socket to timeout...
      DatagramSocket theSocket = new DatagramSocket(theEventPort.intValue());

      try
      {
        while (totalWaitingForChange > 0 && millisecondsLeftToWait > 0)
        {
          // Each DatagramPacket wraps the same thePacket buffer of kMaximumPacketSize bytes.
          DatagramPacket packet = new DatagramPacket(thePacket,kMaximumPacketSize);
          Date beforeTime = new Date();

          if (millisecondsLeftToWait > 0)
          {
            // Wait no longer than the time that is left.
            theSocket.setSoTimeout(millisecondsLeftToWait);

            try
            {
               theSocket.receive(packet);
            }
            catch (java.io.InterruptedIOException e)
            {
              // We timed out.
              break;
            }

            Date afterTime = new Date();

            // Example: with 90000 ms left and a packet arriving 2500 ms later, 87500 ms remain for
            // the next receive.
            millisecondsLeftToWait = (int)(millisecondsLeftToWait - ((afterTime.getTime() - beforeTime.getTime())));

            byte[] data = packet.getData();
            char[] theDataChars = new char[8 * 1024];
            ByteArrayInputStream theStream = null;
            BufferedReader theDataReader = null;
            boolean dataDidRead = false;

            theStream = new ByteArrayInputStream(data);
            theDataReader = new BufferedReader(new InputStreamReader(theStream));

            // Decodes the bytes with the platform default charset into up to 8192 chars; a return
            // of at least one char marks data as read.
            if (theDataReader.read(theDataChars, 0, theDataChars.length) > 0) {
               dataDidRead = true;
            }

            if (dataDidRead == true && isStatusPacket(theDataChars) == true)
            {
              // Matches the address claimed in the packet text against the resolved card
              // addresses; addressIndex equals size() when there is no match.
              String theIpAddress = getPacketSource(theDataChars);
              int addressIndex = 0;

                 for(; addressIndex < theCardIPAddresses.size(); addressIndex++)
                 {
                   if (theIpAddress.equals(theCardIPAddresses.elementAt(addressIndex)))
                   { break; }
                 }

                 // Accepted only if the card is listed, is still awaited (so repeats are ignored)
                 // and the datagram's sender address equals the address it claims.
                 if (addressIndex < theCardIPAddresses.size() && waiting[addressIndex] == true &&
                     packet.getAddress() != null &&
                     theIpAddress.equals(packet.getAddress().getHostAddress()))
                 {

                    // The card stops counting as waiting before its contents are checked, so a
                    // rejected card keeps its rejection code instead of becoming kCantConnect.
                    waiting[addressIndex] = false;
                    totalWaitingForChange = totalWaitingForChange - 1;

                   // Check to see if this is a redundant silicon install.
                   String yesString = "yes";

                   // The redundant modes are tested in order, and the first property equal to yes
                   // decides which check applies.
                   if ((yesString.compareTo(
                             getPropertyList().getProperty("redundantSilcons",""))) == 0 )
                   {
                       // Redundant silicon case.
                        String silconControlHString = null;
                        // A Ctrl-H value containing a colon passes isParallelSilcon; an empty or
                        // colon-free value yields kRegNotParallel.
                        silconControlHString = getCtrlH(theDataChars);

                        if (isParallelSilcon(silconControlHString)) {
                      
                            theTextArea.append(
                               "   "+OmahaResources.VerifiedCommunication+" "+theIpAddress+"\n");

                            theRegistrationResults[addressIndex] = kRegOK;
                        }
                        else {

                            theTextArea.append(
                                "   "+OmahaResources.NotParallelSilcon+" "+theIpAddress+"\n");

                            theTextArea.append(
                                 "   "+OmahaResources.CheckParallelSilcon1+"\n");

                            theTextArea.append(
                                 "   "+OmahaResources.CheckParallelSilcon2+"\n");
                      
                            theRegistrationResults[addressIndex] = kRegNotParallel;
                        }
                   }
                   else if ((yesString.compareTo(
                        getPropertyList().getProperty("redundantSmartUPS",""))) == 0 )  
                   {
                   // Redundant Smart UPS Case.
                   String clientModel;

                   clientModel = getModel(theDataChars);
                   if(isSmartUps(clientModel))
                   {
                     // The first accepted model becomes the reference for the rest of this listen;
                     // for example, models X 1500 then X 3000 give kRegNotSameModels for the
                     // second card.
                     if (firstUpsModel == null)
                     {
                       firstUpsModel = clientModel;
                     }
                     if (firstUpsModel.equals(clientModel))
                     {

                        theTextArea.append(
                               "   "+OmahaResources.VerifiedCommunication+" "+theIpAddress+"\n");

                        theRegistrationResults[addressIndex] = kRegOK;
                     }
                     else
                     {
                       theRegistrationResults[addressIndex] = kRegNotSameModels;
                     }
                   }
                   else
                   { theRegistrationResults[addressIndex] = kRegNotSmartUps; }
                   }
                   else if ((yesString.compareTo(
                        getPropertyList().getProperty("redundantSymmetra",""))) == 0 )
                   {
                   // Same reference-model rule as the branch above, applied after isSymmetra
                   // accepts the model.
                   String clientModel;

                   clientModel = getModel(theDataChars);
                   if(isSymmetra(getModel(theDataChars)))
                   {
                     if (firstUpsModel == null)
                     {
                       firstUpsModel = clientModel;
                     }
                     if (firstUpsModel.equals(clientModel))
                     {

                        theTextArea.append(
                            "   "+OmahaResources.VerifiedCommunication+" "+theIpAddress+"\n");

                        theRegistrationResults[addressIndex] = kRegOK;
                     }
                     else
                     {
                       theRegistrationResults[addressIndex] = kRegNotSameModels;
                     }
                   }
                   else
                   { theRegistrationResults[addressIndex] = kRegNotSymmetra; }
                   }   else {


                   // A non-redundant install needs only a valid status packet from the card.
                   theTextArea.append(
                                   "   "+OmahaResources.VerifiedCommunication+" "+theIpAddress+"\n");

                   // Single Install case.
                   theRegistrationResults[addressIndex] = kRegOK;
                   }
             }
          }
        }
      }
      }catch (Exception e){}
      // The socket is closed after the loop ends normally or after any exception inside it, since
      // the inner catch swallows errors.
      theSocket.setSoTimeout(0);
      theSocket.disconnect();
      theSocket.close();
    }
    catch (Exception socketError)
    {
    }

    // A card that never produced an accepted packet is reported as unable to connect; this
    // includes every card when the socket could not be bound.
    for(int i=0; i<theCardIPAddresses.size(); i++)
    {
      if (waiting[i])
      { theRegistrationResults[i] = kCantConnect; }
    }
  }

  static String bigEndianHexVal(String theNetworkAddress)
  {
    StringTokenizer theTokenize = new StringTokenizer(theNetworkAddress, ".");
    StringBuffer theBuffer = new StringBuffer();
    String theVal;

    while (theTokenize.hasMoreTokens())
    {
      long theNumberOfAddress = Long.parseLong(theTokenize.nextToken());
      if (theNumberOfAddress < 16)
      { theBuffer.append("0"); }
      theVal = Long.toHexString(theNumberOfAddress);
      theBuffer.append(theVal);
    }

    return theBuffer.toString().toUpperCase();
  }

  /**
   * True when any line contains MASTATUS in any letter case; read errors yield false.
   */
  private boolean isStatusPacket(char theDataChars[])
  {
    BufferedReader reader = new BufferedReader(new CharArrayReader(theDataChars));
    boolean isWizPcStatu = false;

    try
    {
      String theCurrentLine;

      while ((theCurrentLine = reader.readLine()) != null)
      {
        if (theCurrentLine.toUpperCase().indexOf("MASTATUS") != -1)
        {
          isWizPcStatu = true;
          break;
        }
      }
    }
    catch (Exception ignore)
    {
    }

    return isWizPcStatu;
  }

  private String getPacketSource(char theDataChars[])
  {
    String ipAddress = new String();
    BufferedReader reader = new BufferedReader(new CharArrayReader(theDataChars));
    int i = 0;

    try {

    String theCurrentLine;

     while ((theCurrentLine = reader.readLine()) != null) {

         if ((theCurrentLine.toUpperCase()).indexOf("PC") != -1) {
              ipAddress = theCurrentLine.substring((theCurrentLine.indexOf("PC")+3));
              break;
         }
     }
     }
     catch (Exception e) {

     }
     return ipAddress;
   }

   /**
    * A null value returns false.
    */
   private boolean isParallelSilcon(String ctrlHValue)
   {
      boolean parallelSilicon = false;

      if (ctrlHValue != null) {
          // A colon in the Ctrl-H value marks a parallel Silcon.
          if ((ctrlHValue.indexOf(":")) != -1) 
              parallelSilicon = true; 
      }
      return parallelSilicon;
   }

   /**
    * Returns the text after 08= on the first line containing it, or an empty string; for example,
    * 08=1:2 gives 1:2.
    */
   private String getCtrlH(char theDataChars[])
   {
    String ctrlH = new String();
    BufferedReader reader = new BufferedReader(new CharArrayReader(theDataChars));
    int i = 0;

    try {

    String theCurrentLine;

     while ((theCurrentLine = reader.readLine()) != null) {

         if ((theCurrentLine.toUpperCase()).indexOf("08=") != -1) {
              ctrlH = theCurrentLine.substring((theCurrentLine.indexOf("08=")+3));
              break;
         }
     } }
     catch (Exception e) {
     }
     return ctrlH;
   }

   /**
    * getModel has already uppercased the text, so these uppercase keywords match; null and empty
    * models return false.
    */
   private boolean isSmartUps(String Model)
   {
      boolean smartUps = false;
      if (Model != null) {
          // A Smart UPS has these keywords in the Model. 
          if (((Model.indexOf("SMART")) != -1) ||
               (Model.indexOf("IBM UPS") != -1)) 
              smartUps = true;
      } 
      return smartUps;
   }

   /**
    * A null or empty model returns false.
    */
   private boolean isSymmetra(String Model)
   {
      boolean symmetra = false;
      if (Model != null) {
          // A Symmetra has this keyword in the Model. 
          if ((Model.indexOf("SYMMETRA")) != -1)
              symmetra = true;
      } 
      return symmetra;
   }

   /**
    * Returns the uppercased text after 01= on the first line containing it, or an empty string,
    * never null.
    */
   private String getModel(char theDataChars[])
   {
    String model = new String();
    String indicator = "01=";
    BufferedReader reader = new BufferedReader(new CharArrayReader(theDataChars));
    int i = 0;

    try {

    String theCurrentLine;

     while ((theCurrentLine = reader.readLine()) != null) {

         if ((theCurrentLine.toUpperCase()).indexOf(indicator) != -1) {
              model = (theCurrentLine.toUpperCase()).substring(theCurrentLine.indexOf(indicator)+3);
              break;
         }
     } }
     catch (Exception e) {
     }
     
     return model;
   }

  /**
   * Always false; run enables the buttons directly through getNextButton and getPreviousButton
   * once the outcome is known.
   */
  public boolean isNextButtonEnabled() {
    return false;
  }

  public boolean isPreviousButtonEnabled() {
    return false;
  }

  /**
   * Matches the lastPanel value that setActive records.
   */
  public String getName() {
    return("OmahaRegisterAdapterPanel");
  }

  /**
   * Only readPropertiesFile sets this, and only to true; nothing shown resets it.
   */
  boolean skipRegistration = false;
}
