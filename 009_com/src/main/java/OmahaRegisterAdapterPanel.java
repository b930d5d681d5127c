/*
 * Runs the adapter-registration step of a silent fresh install. For each network card address it
 * fetches a challenge over HTTP or HTTPS, posts a signed registration form naming this host, then
 * listens on a UDP port for status packets that confirm each card answered. Per-card outcomes live
 * in theRegistrationResults, an int array indexed in step with theCardIPAddresses and theAdapters,
 * where 0 means success and other numbers name a failure. enter starts the inner background
 * worker: its workInBackground fills those arrays through setInstallData, sendRequestToAdapter and
 * listenForResponses, and its swingAfter then aborts the install on the first nonzero code or
 * moves to the next panel. On Windows, listenForResponses opens the firewall for the UDP port
 * while it listens and undoes that afterwards when it made a change.
 */
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.HttpFormPoster;
import com.meldevo.m11.components.StdPowerSource.SecureHttpTransportAdapter;
import com.meldevo.m11.components.StdPowerSource.TransportCommException;
import com.meldevo.m11.util.MD5;
import com.meldevo.pcns.silentconfig.SilentConfig;
import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * Installer wizard panel with no interactive content of its own; the fields below carry the
 * registration state between the background steps.
 */
public class OmahaRegisterAdapterPanel
    extends WizardPanel
    implements
    JExpressConstants
{
   private static final long   serialVersionUID = -6698651269261764146L;

   private static final String UTF8          = "UTF-8";

   /**
    * Receive buffer size in bytes; a longer datagram is cut to this length, so fields past byte
    * 1200 are never parsed.
    */
   private static final int    kMaximumPacketSize = 1200;
   /**
    * Holds the character with code 1, the same value getSupportedFamilyName passes to indexOf.
    */
   private static final char   CTRL_A            = 1;

   /**
    * Family constants: each plain one is both a text searched for in an upper-cased model string
    * and a value getSupportedFamilyName can return, while the two _pattern strings are regular
    * expressions that must match the whole model.
    */
   private static final String kSmart_ups        = "SMART-UPS";
   private static final String kSmart_ups_rt     = "SMART-UPS RT";
   private static final String kSmart_ups_rc     = "SMART-UPS RC";
   private static final String kSmart_ups_dp     = "SMART-UPS DP";
   private static final String kSmart_ups_ve_pattern = "SMART-UPS.*VE";
   private static final String kSmart_ups_ve     = "SMART-UPS VE";
   private static final String kStallion         = "IBM UPS";
   private static final String kStallion2        = "IBM_UPS";
   private static final String kSymmetra         = "SYMMETRA";
   private static final String kGalaxy7000_pattern = "GALAXY 7\\d\\d\\d";
   private static final String kGalaxy7000       = "GALAXY 7000";
   private static final String kGalaxy           = "GALAXY";
   private static final String kSURTD            = "SURTD";
   private static final String kSMX              = "SMX";

   /**
    * Card addresses keyed by an integer, loaded by setInstallData; null values are dropped when
    * theCardIPAddresses is built from it.
    */
   private Map<Integer,String> ipMap;
   /**
    * Addresses in processing order; workInBackground rewrites each to its numeric form so
    * listenForResponses can compare it with the source text of a packet.
    */
   private Vector<String> theCardIPAddresses;
   private Integer theRegistrationPort;
   /**
    * The username and phrase are appended to the MD5 input in sendRequestToAdapter and are also
    * passed to each transport adapter.
    */
   private String  theUsername;
   private String  theMD5Phrase;
   /**
    * UDP port opened by listenForResponses; 3052 when the configured default does not parse.
    */
   private Integer theEventPort;

   /**
    * One code per card, at the same index as theCardIPAddresses: 0 for success, otherwise a code
    * that swingAfter maps to an abort code; 10 marks a card still awaited in listenForResponses.
    */
   private int[]                   theRegistrationResults;
   /**
    * One transport adapter per card, created only when registration runs.
    */
   private SecureHttpTransportAdapter[]       theAdapters;

   private String                  theLocalHost;
   /**
    * Registration payload: the local address followed by ,FFFF.
    */
   private String                  theRegistrationMessage;
   /**
    * Counts cards whose form was handed to a poster; listening happens only when this is above
    * zero.
    */
   private int                     theSuccessfulRegistrationCount;

   private boolean skipRegistration = false;
   /**
    * Whether the firewall had the exceptions-not-allowed flag set before configureFirewall ran;
    * removeWindowsFirewallConfiguration uses it to put that flag back.
    */
   private boolean exceptionsNotAllowed = false;
   /**
    * True only when configureWindowsFirewall reported a change, which is what triggers the removal
    * at the end of listenForResponses.
    */
   private boolean configuredWindowsFirewall = false;

   public OmahaRegisterAdapterPanel( PropertyList aPropertyList )
   {
      super( aPropertyList );
   }

   /**
    * Runs when the wizard reaches this panel. It records the panel as lastPanel and starts the
    * background worker only for a silent fresh install; in every other case it passes straight to
    * the next panel without registering anything.
    */
   @Override
   public synchronized void enter()
   {
      OmahaInstallLogger.debug("OmahaRegisterAdapterPanel.enter()");
      getPropertyList().setProperty( "lastPanel", "OmahaRegisterAdapterPanel" );

      // Adapters are registered only for a silent fresh install
      boolean noAdapterConfig = OmahaResources.isSilentInstall() && !OmahaResources.isUpdate();

      if ( noAdapterConfig )
      {
         // do the registration stuff, but don't show the panel.
         OmahaRegisterAdapterSwinger registerAdapterSwinger = new OmahaRegisterAdapterSwinger();
         // Leaving the panel is then up to the worker's swingAfter, which calls showNextPanel or
         // abort.
         registerAdapterSwinger.execute();
      }
      else
      {
         showNextPanel();
      }
      OmahaInstallLogger.debug("OmahaRegisterAdapterPanel.enter()- DONE");
   }

   /**
    * Loads the settings registration needs from OmahaResources into fields; workInBackground calls
    * it first, before any of those fields is read.
    */
   private void setInstallData()
   {
      OmahaInstallLogger.debug("OmahaRegisterAdapterPanel.setInstallData()");

      ipMap = OmahaResources.getIpMap() ;

      for(String nmc : ipMap.values())
      {
        OmahaInstallLogger.debug("NMC IP: "+nmc);
      }

      theRegistrationPort = OmahaResources.getPort();

      OmahaInstallLogger.debug("Registration Port: "+theRegistrationPort);

      theMD5Phrase = OmahaResources.SecurityPhraseFieldDefault;
      theUsername = OmahaResources.UserNameFieldDefault;

      skipRegistration = ! OmahaResources.isRegisterWithAdapter();

      OmahaInstallLogger.debug("Skip Registration: "+skipRegistration);

      try
      {
         // A default that is null or not a number raises NumberFormatException, so the event port
         // falls back to 3052.
         theEventPort = Integer.valueOf(OmahaResources.PowerChutePortNumDefaultValue);
      }
      catch (NumberFormatException nfe)
      {
         theEventPort = 3052;
      }
      OmahaInstallLogger.debug("The Event Port: "+theEventPort);
   }

   /**
    * Builds the registration form and hands it to an HttpFormPoster, calling start without
    * waiting. It returns true as soon as the poster is started, so true means the post was
    * launched, not that the card accepted it; false comes only when building or starting throws.
    * The body is startString, then the URL-encoded contenation plus a comma, then the hex MD5 of
    * startString, contenation, a comma, secondPart, theUsername and theMD5Phrase.
    */
   private boolean sendRequestToAdapter(String serverName, Integer aRemotePort, String startString, String contenation, String secondPart)
   {
      int myPort = aRemotePort;
      try
      {
         URL url = new URL(OmahaResources.getProtocol(), serverName, myPort, "/Forms/macontrol1");
         String value1 = startString + contenation+",";
         MD5 myMDTester = new MD5();
         myMDTester.Init();
         String value2 = contenation + ",";
         // The digest input uses the unencoded value1, not the encoded form that is sent.
         myMDTester.Update( value1+ secondPart + theUsername + theMD5Phrase);

         String pre = startString + URLEncoder.encode(value2, UTF8);
         String message = pre + myMDTester.asHex();

         SetResult setResult = new SetResult();

         boolean charAccept = OmahaResources.getAcceptCerts();

         // Send the form in the background, don't wait
         HttpFormPoster formPoster = new HttpFormPoster( url, message, setResult, charAccept );
         formPoster.start();
      }
      catch ( Exception e )
      {
         OmahaInstallLogger.debug("Can not communicate with card " + e.toString() );
         return false;
      }
      return true;
   }

    /**
     * Modifies the windows firewall to enable communication
     *
     * @return true if the firewall configuration has been modified
     */

   private boolean configureFirewall(WindowsFirewallControl windowsFirewallControl)
   {
         // Returns false off Windows and when the firewall state is not 1. Otherwise it records
         // the exceptions-not-allowed flag in exceptionsNotAllowed before anything changes it, so
         // the original value can be restored later, and returns whatever configureWindowsFirewall
         // reports.
         boolean result = false;
         if(isWindows())
         {
            OmahaInstallLogger.debug("Modifying firewall ...");
            // Extracts the native firewall library matching the JVM word size before
            // WindowsFirewallControl is queried; if neither check holds, nothing is extracted.
            if(is32bitJRE())
            {
               CustomInstaller.extractFile("fwallctl_32.dll");
            }
            else if(is64bitJRE())
            {
               CustomInstaller.extractFile("fwallctl_64.dll");
            }
            int firewall_state = windowsFirewallControl.getFirewallState();
            OmahaInstallLogger.debug("OmahaRegisterAdapterPanel::listenForResponses(): firewall_state=" + firewall_state);
            if ( firewall_state == 1 )
            {
                exceptionsNotAllowed = (windowsFirewallControl.getExceptionsNotAllowedState() == 1);
                OmahaInstallLogger.debug("OmahaRegisterAdapterPanel::listenForResponses(): firewall " +
                                   "exceptionsNotAllowed=" + exceptionsNotAllowed);
                result = configureWindowsFirewall(windowsFirewallControl);
            }
         }
         else
         {
            OmahaInstallLogger.debug("No need to modify firewall.");
         }
         return result;
   }

   /**
    * Listens for responses from the network cards.
    */

   private void listenForResponses()
   {
      // Called only after at least one form was posted. Cards whose result is still 0 are marked
      // 10 and awaited, and each matching status packet replaces that 10 with a verdict based on
      // the install mode. Any card not heard from within two minutes keeps 10.
      OmahaInstallLogger.debug("Beginnig to listen for responses ...");
      // Listen for two minutes, or until we've heard from all the cards.
      long time_left = TimeUnit.MILLISECONDS.convert(2L, TimeUnit.MINUTES);
      long startTime, stopTime;
      // One buffer is reused for every packet, so each packet is turned into a string before the
      // next receive overwrites it.
      byte[] buffer = new byte[kMaximumPacketSize];
      DatagramPacket aPacket;
      DatagramSocket aSocket;
      // Indexed like theCardIPAddresses; an entry is true while that card's status packet is still
      // awaited, and the counter below tracks how many entries are true.
      boolean cardsStillNeedingUpdate[] = new boolean[theCardIPAddresses.size()];
      int countCardsStillNeedingUpdate = 0;
      // Family of the first recognised card heard in redundant mode; every later card is compared
      // against it.
      String cardModelFamilyName = null;
      String cardModelName;
      WindowsFirewallControl windowsFirewallControl = null;

      // Chooses the native library from the JVM's reported data model, 32 or 64; any other value
      // extracts nothing. This runs on every platform, before the Windows check.
      String model = System.getProperty("sun.arch.data.model");
      if ("32".equalsIgnoreCase(model))
      {
         CustomInstaller.extractFile("fwallctl_32.dll");
      }
      else if ("64".equalsIgnoreCase(model))
      {
         CustomInstaller.extractFile("fwallctl_64.dll");
      }
      if(isWindows())
      {
         // Configure the Windows firewall
         windowsFirewallControl = new WindowsFirewallControl();
         // Remembers whether a change was made, so the cleanup at the end of this method undoes it
         // only in that case.
         configuredWindowsFirewall = configureFirewall(windowsFirewallControl);
      }
      else
      {
         configuredWindowsFirewall = false;
      }

      // Clear the list of cards which need updating, and
      // add in the ones that need updating...

      for ( int i = 0; i < theCardIPAddresses.size(); i++)
      {
         // Cards that already failed keep their error code and are not awaited; with none awaited,
         // the loop below does not run and the socket is only opened and closed.
         if ( theRegistrationResults[i] == 0 )
         {
             theRegistrationResults[i] = 10; /* Assume it will time out until we hear otherwise... */
             cardsStillNeedingUpdate[i] = true;
             countCardsStillNeedingUpdate++;
         }
         else
         {
            cardsStillNeedingUpdate[i] = false;
         }
      }

      try
      {
         // Open the port and listen for new datagram packets.
         OmahaInstallLogger.debug("Opening UDP port " + theEventPort);
         // If the port cannot be bound, the outer SocketException catch skips listening entirely
         // and every awaited card stays at 10; the firewall cleanup below still runs.
         aSocket = new DatagramSocket(theEventPort);
         // Listening loop
         // Loop until we receive all responses or we time out.
         try
         {
            // Example: with three awaited cards, the loop stops once the count reaches 0 or the
            // 120000 ms run out, whichever comes first.
            while (( countCardsStillNeedingUpdate > 0 ) && ( time_left > 0 ))
            {
               aPacket = new DatagramPacket(buffer, buffer.length);
               startTime = System.currentTimeMillis();

               try
               {
                  // Wait at most for the remaining listening time
                  if ( time_left > 0 )
                  {
                     // The guard matters because setSoTimeout(0) would mean waiting forever; the
                     // int cast keeps the value, since time_left never exceeds 120000.
                     aSocket.setSoTimeout((int)time_left);
                  }
                  else
                  {
                     OmahaInstallLogger.debug("Timeout!");
                     break;
                  }

                  // Blocks until a datagram arrives or the timeout elapses; a timeout raises
                  // SocketTimeoutException, a subclass of InterruptedIOException, which is caught
                  // below.
                  aSocket.receive(aPacket);
               }
               catch (InterruptedIOException ioex)
               {
                  OmahaInstallLogger.debug("Packet transfer interrupted!");
                  OmahaInstallLogger.debug(ioex);
                  // A null packet skips parsing, but the elapsed time is still subtracted, so the
                  // loop ends once the time is used up.
                  aPacket = null;
               }
               stopTime = System.currentTimeMillis();

               // Example: with 120000 ms left and a packet arriving after 45000 ms, 75000 ms
               // remain for the next wait; packets that match no awaited card still use up time.
               time_left = time_left - (stopTime - startTime);

               String pktString;

               // Copy packet content into a string
               if ((aPacket != null) && (aPacket.getLength() > 0))
               {
                  byte buffer2[];
                  buffer2 = aPacket.getData();
                  // Decodes only the received length as US-ASCII; bytes above 127 become
                  // replacement characters.
                  pktString = new String(buffer2, 0, aPacket.getLength(), "US-ASCII");

                  if ( pktString.length() > 0 )
                  {
                     char aPacketChar[] = pktString.toCharArray();

                     // If it is a status packet
                     if ( isStatusPacket(aPacketChar))
                     {
                        // Check if it is coming from the card that registered...

                        String packetSource;
                        int cardNumber;

                        // An empty result, when no line holds PC, matches no card address.
                        packetSource = getPacketSource(aPacketChar);
                        // Find the IP address in our list of cards that needed to be updated
                        for (cardNumber = 0;
                             cardNumber < theCardIPAddresses.size();
                             cardNumber++)
                        {
                           // Addresses were rewritten to numeric form in workInBackground, so this
                           // exact match succeeds only when the packet carries the same numeric
                           // text. If one address appears twice in the list, the break always
                           // stops at the first index and the second is never matched.
                           if ( packetSource.equals(theCardIPAddresses.elementAt(cardNumber)))
                           {
                              break;
                           }
                        }
                        // If it is from a card that we were expecting a response from...
                        if (( cardNumber < theCardIPAddresses.size() ) &&
                            ( cardsStillNeedingUpdate[cardNumber] == true ))
                        {
                           // Update the status, and...
                           // Check for parallel SILCON as required...

                           cardsStillNeedingUpdate[cardNumber] = false;
                           // Clearing the flag here means a repeated packet from the same card
                           // fails the condition above and is ignored.
                           countCardsStillNeedingUpdate--;

                           String group = "group"+getGroupCurrentlyBeingInstalled();

                           // The mode comparison ignores case; any mode other than parallel or
                           // redundant is treated as standalone, where any status packet from an
                           // awaited card counts as success.
                           if ("parallel".compareToIgnoreCase(OmahaResources.getMode()) == 0)
                           {
                              // If this is a parallel silcon install...
                              if (isParallelSilcon(getCtrlH(aPacketChar)) == true )
                              {
                                 // The field after 08= must start with a number greater than 1:
                                 // for example 2:... gives 0 and 1:... gives 6.
                                 OmahaInstallLogger.debug("   " + OmahaResources.VerifiedCommunication + " " +
                                               packetSource );
                                 theRegistrationResults[cardNumber] = 0;
                              }
                              else
                              {
                                 OmahaInstallLogger.debug("   " + OmahaResources.NotParallelSilcon +
                                                " " + packetSource );
                                 OmahaInstallLogger.debug("   "+OmahaResources.CheckParallelSilcon1);
                                 OmahaInstallLogger.debug("   "+OmahaResources.CheckParallelSilcon2);
                                 theRegistrationResults[cardNumber] = 6;
                              }
                           }
                           else if ("redundant".compareToIgnoreCase(OmahaResources.getMode()) == 0)
                           {
                                // getModel returns the upper-cased text after 01=, which
                                // getSupportedFamilyName needs because its constants are upper
                                // case.
                                cardModelName = getModel(aPacketChar);
                                String familyName = getSupportedFamilyName(cardModelName);
                                if(familyName != null)
                                {
                                   // A family qualifies if it equals one of the listed constants
                                   // or contains kSmart_ups, which also covers kSmart_ups_rt and
                                   // kSmart_ups_dp.
                                   if (familyName.equals(kStallion) ||
                                       familyName.equals(kGalaxy) ||
                                       familyName.equals(kSMX) ||
                                       familyName.equals(kSURTD) ||
                                       familyName.equals(kGalaxy7000) ||
                                       familyName.equals(kSmart_ups_ve) ||
                                       familyName.equals(kSymmetra) ||
                                       familyName.indexOf(kSmart_ups) != -1 )
                                   {
                                      // Save the first family name we encounter (to see if all cards are same family)
                                      if (cardModelFamilyName == null)
                                      {
                                         // The first qualifying card to answer sets the family, so
                                         // packet arrival order decides which cards are reported
                                         // as mismatched.
                                         cardModelFamilyName = familyName;
                                         OmahaInstallLogger.debug("OmahaRegisterAdapterPanel::listenForResponses(): " +
                                                       "registered UPS family=" + familyName);
                                      }
                                      // If all cards are same family
                                      if ((cardModelFamilyName.equals(kStallion) &&
                                           familyName.equals(kStallion)) ||
                                          (cardModelFamilyName.equals(kGalaxy) &&
                                           familyName.equals(kGalaxy)) ||
                                          (cardModelFamilyName.equals(kSMX) &&
                                           familyName.equals(kSMX)) ||
                                          (cardModelFamilyName.equals(kSURTD) &&
                                           familyName.equals(kSURTD)) ||
                                          (cardModelFamilyName.equals(kSmart_ups_rt) &&
                                           familyName.equals(kSmart_ups_rt)) ||
                                          (cardModelFamilyName.equals(kSmart_ups_dp) &&
                                           familyName.equals(kSmart_ups_dp)) ||
                                          (cardModelFamilyName.equals(kGalaxy7000) &&
                                           familyName.equals(kGalaxy7000)) ||
                                          (cardModelFamilyName.equals(kSmart_ups_ve) &&
                                           familyName.equals(kSmart_ups_ve)) ||
                                          (cardModelFamilyName.equals(kSymmetra) &&
                                           familyName.equals(kSymmetra)) ||
                                          (cardModelFamilyName.equals(kSmart_ups) &&
                                           familyName.equals(kSmart_ups)))
                                      {
                                         // The first card always lands here, because it is
                                         // compared with its own family. Example: if the first
                                         // card is kSmart_ups_rt, a later kSmart_ups_dp card gets
                                         // 9, while a later card whose model contains the
                                         // kSmart_ups_rc text also maps to kSmart_ups_rt and gets
                                         // 0.
                                         OmahaInstallLogger.debug("   " + OmahaResources.VerifiedCommunication + " " +
                                                       packetSource );
                                         theRegistrationResults[cardNumber] = 0;
                                      }
                                      else // Mixed families
                                      {
                                        theRegistrationResults[cardNumber] = 9;
                                      }
                                   }
                                   else // Not IBM UPS, Galaxy, SMX, SURTD, SMART-UPS VE, Symmetra or SMART-UPS
                                   {
                                     theRegistrationResults[cardNumber] = 7;
                                   }
                                }
                                else // Not in our list of supported cards
                                {
                                   theRegistrationResults[cardNumber] = 7;
                                }
                           }
                           else // Standalone (not parallel or redundant)
                           {
                              OmahaInstallLogger.debug("   " + OmahaResources.VerifiedCommunication + " " +
                                               packetSource );
                              theRegistrationResults[cardNumber] = 0;
                           }
                        } // if came from a card we expected
                     } // if it is a status packet
                  } // if packet string is longer than 0
               } // if packet is non-null and packet length is longer than 0
               // Are we done yet?
            } // While still waiting for details from some cards and still have time
         } // End listening loop try block
         catch (SocketException e) {}
         catch (IOException e) {}
         // Reached after the loop ends or an I/O error breaks out of it; an error leaves unheard
         // cards at 10.
         aSocket.setSoTimeout(0);
         aSocket.disconnect();
         aSocket.close();
         aSocket = null;
      } // End outer Socket exception try block
      catch (SocketException e) {}
      // Runs whether or not the socket could be opened, and restores the firewall only if
      // configureWindowsFirewall changed it.
      if(configuredWindowsFirewall)
      {
          removeWindowsFirewallConfiguration(windowsFirewallControl, exceptionsNotAllowed);
      }
   }

   /**
    * Changes the firewall only when it is on (state 1) and either the exceptions-not-allowed flag
    * is set or the port state is not 1. It returns true whenever it decides to change, even if the
    * individual calls report failure, and a status of 2 from a set or add call counts as success.
    * Example: port state -2 with the flag clear adds the exception, enables it and returns true;
    * port state 1 with the flag clear does nothing and returns false.
    */
   private boolean configureWindowsFirewall(WindowsFirewallControl windowsFirewallControl)
   {
      boolean result = false;
      if(windowsFirewallControl.getFirewallState() == 1)
      {
          int exceptionsNotAllowedState = windowsFirewallControl.getExceptionsNotAllowedState();
          int PowerChutePortNum = 3052;
          int portStatus = -4;
          int setPortStatus;

          try
          {
              // An unparsable default leaves the port at 3052, the same fallback setInstallData
              // uses for the listening port.
              PowerChutePortNum = Integer.valueOf(OmahaResources.PowerChutePortNumDefaultValue);
          }
          catch (Exception e)
          {
          }
          portStatus = windowsFirewallControl.getPortState(PowerChutePortNum, 0);

          //Configure the windows firewall only if necessary
          boolean doConfigure = false;
         //Turn off the NET_FW_PROFILE_EXCEPTIONS_NOTALLOWED flag if it is set
         if(exceptionsNotAllowedState == 1)
          {
              doConfigure = true;
          }

          //Add/enable the port for our incoming messages
          if(portStatus != 1)
          {
              doConfigure = true;
          }

          if(doConfigure)
          {
              result = true;
             // A state of -2 is treated as the exception being absent, so it is added before being
             // enabled; other states that are not 1 go straight to enabling.
             if(portStatus == -2)
            {
               //Firewall exception for our server port not present. Add it
               setPortStatus = windowsFirewallControl.addPortException("PCNS NMC Communication Port (UDP " + PowerChutePortNum + ")", PowerChutePortNum, 0);
               if(setPortStatus != 2)
                {
                   OmahaInstallLogger.debug("OmahaRegisterAdapterPanel::configureWindowsFirewall(): " +
                        "Failed adding UDP port " + PowerChutePortNum + " to the firewall exception list");
                }
               else
                {
                   OmahaInstallLogger.debug("OmahaRegisterAdapterPanel::configureWindowsFirewall(): " +
                        "Added UDP port " + PowerChutePortNum + " to the firewall exception list");
                }
             }
             //Enable the port in the firewall exception list
             setPortStatus = windowsFirewallControl.setPortState(PowerChutePortNum, 0,
                                                                  1);
             if(setPortStatus != 2)
             {
                 OmahaInstallLogger.debug("OmahaRegisterAdapterPanel::configureWindowsFirewall(): " +
                    "Failed to enable UDP port " + PowerChutePortNum + " in the firewall exception list");
             }
             else
             {
                 OmahaInstallLogger.debug("OmahaRegisterAdapterPanel::configureWindowsFirewall(): " +
                    "Enabled UDP port " + PowerChutePortNum + " in the firewall exception list");
             }
             if(exceptionsNotAllowedState == 1)
             {
                //The Firewall has the exceptionsNotAllowed flag set, and thus we can't communicate,
                //this is disabled.
                setPortStatus = windowsFirewallControl.setExceptionsNotAllowedState(0);
                if(setPortStatus != 2)
                {
                   OmahaInstallLogger.debug("OmahaRegisterAdapterPanel::configureWindowsFirewall(): " +
                    "Exception not allowed setting could not be disabled");
                }
                else
                {
                   OmahaInstallLogger.debug("OmahaRegisterAdapterPanel::configureWindowsFirewall(): " +
                    "Disabled exception not allowed setting");
                }
             }
          }
      }
      return result;
   }

   /**
    * Reverses configureWindowsFirewall: turns the exceptions-not-allowed flag back on if it was on
    * originally, then disables and removes the exception for port 3052. The return codes are
    * ignored.
    */
   private void removeWindowsFirewallConfiguration(WindowsFirewallControl windowsFirewallControl, boolean origExceptionsNotAllowedSetting)
   {
      int PowerChutePortNum = 3052;

      if(origExceptionsNotAllowedSetting)
      {
          //Restore the static exception not allowed setting
          windowsFirewallControl.setExceptionsNotAllowedState(1);
      }
      windowsFirewallControl.setPortState(PowerChutePortNum, 0, 0);
      windowsFirewallControl.removePortException(PowerChutePortNum, 0);
   }

   /**
    * Reads the packet line by line and returns true on the first line whose upper-cased text
    * contains MASTATUS; an empty array or a read error gives false. Lines end at CR, LF or CRLF,
    * as BufferedReader.readLine defines them.
    */
   private boolean isStatusPacket(char aPacketChar[])
   {
      CharArrayReader aPktReader = new CharArrayReader( aPacketChar );
      BufferedReader i = new BufferedReader( aPktReader );

      boolean matchFound = false;
      try
      {
         String here;
         while (( here = i.readLine()) != null)
         {
            if ( here.toUpperCase().indexOf("MASTATUS") != -1 )
            {
               matchFound = true;
               break;
            }
         }
      }
      catch ( Exception e )
      {
      }
      finally
      {
         // Closing the BufferedReader also closes the CharArrayReader it wraps; the second close
         // has no effect on an already closed reader.
         if ( i != null )
         {
            try
            {
               i.close();
               i = null;
            }
            catch (IOException ignore)
            {
            }
         }

         if ( aPktReader != null )
         {
            aPktReader.close();
            aPktReader = null;
         }

      }
      return matchFound;
   }

   private String getPacketSource(char aPacketChar[])
   {
      CharArrayReader aPktReader = new CharArrayReader( aPacketChar );
      BufferedReader i = new BufferedReader( aPktReader );

      String foundLine = "";
      try
      {
         String here;
         while (( here = i.readLine()) != null)
         {
            if ( here.toUpperCase().indexOf("PC") != -1 )
            {
               foundLine = here.substring(here.indexOf("PC")+3);
               break;
            }
         }
      }
      catch ( Exception e )
      {
      }
      finally
      {
         if ( i != null )
         {
            try
            {
               i.close();
               i = null;
            }
            catch (IOException ignore)
            {
            }
         }

         if ( aPktReader != null )
         {
            aPktReader.close();
            aPktReader = null;
         }

      }
      return foundLine;
   }

   /**
    * True only when the text contains a colon and its first colon-separated token parses as an
    * integer greater than 1. Examples: 2:x gives true; 1:x gives false; abc:x gives false through
    * NumberFormatException; and a lone colon, text without a colon, or null all give false.
    */
   private boolean isParallelSilcon( String aCtrlHString )
   {
      String tmpString;
      boolean foundIt = false;
      if (( aCtrlHString != null ) && ( aCtrlHString.indexOf(":") != -1 ))
      {
         StringTokenizer tok = null;
         try
         {
            tok = new StringTokenizer(aCtrlHString,":");
            tmpString = tok.nextToken();
            if ( Integer.parseInt(tmpString) > 1 )
            {
               foundIt = true;
            }
         }
         catch ( NoSuchElementException nsee )
         {
            // If no token was found in aCtrlHString
         }
         catch (NumberFormatException nfe)
         {
         }
      }
      return foundIt;

   }

   /*
    * Returns a substring of the CTRL_H line of aPacketChar
    */
   private String getCtrlH( char[] aPacketChar )
   {
      // Takes the first line containing 08= and returns what follows it, for example 08=2:1 gives
      // 2:1; with no such line the result is empty. Digits and the equals sign are unchanged by
      // upper-casing, so the index found in the original line matches the test.
      CharArrayReader r = new CharArrayReader( aPacketChar );
      BufferedReader i = new BufferedReader( r );
      String foundLine = "";
      try
      {
         String hereString;
         while (( hereString = i.readLine()) != null)
         {
            if ( hereString.toUpperCase().indexOf("08=") != -1 )
            {
               foundLine = hereString.substring(hereString.indexOf("08=")+3);
               break;
            }
         }
      }
      catch ( Exception e )
      {
      }
      finally
      {
         if ( i != null )
         {
            try
            {
               i.close();
               i = null;
            }
            catch (IOException ignore)
            {
            }
         }

         if ( r != null )
         {
            r.close();
            r = null;
         }

      }
      return foundLine;
   }

   /**
    * Finds the first line containing 01= and returns the upper-cased text after it; for example,
    * 01=abc 1500 gives ABC 1500, and with no such line the result is empty.
    */
   private String getModel(char[] aPacketChar)
   {
      CharArrayReader reader = new CharArrayReader( aPacketChar );
      BufferedReader in = new BufferedReader( reader );
      String matchString = "";
      String model= "01=";
      try
      {
         String str;
         while (( str = in.readLine()) != null)
         {
            if (str.toUpperCase().indexOf(model) != -1)
            {
               matchString = str.toUpperCase().substring(str.indexOf(model)+3);
               break;
            }
         }
      }
      catch ( Exception e )
      {
      }
      finally
      {
         if ( in != null )
         {
            try
            {
               in.close();
               in = null;
            }
            catch (IOException ignore)
            {
            }
         }

         if ( reader != null )
         {
            reader.close();
            reader = null;
         }

      }
      return matchString;
   }

   /*
    * Returns the family name for this model string, or null if the
    * model is not a supported family.
    */
   private String getSupportedFamilyName( String aModelString )
   {
      String familyName = null;

      if (aModelString != null )
      {
         // The checks run in a fixed order and the first hit wins, so longer texts are tested
         // before shorter ones they contain: both whole-string patterns come before their plain
         // substrings, and kSmart_ups_rt, kSmart_ups_rc and kSmart_ups_dp come before kSmart_ups.
         if ( ( aModelString.indexOf(kSymmetra) != -1))  // The family is Symmetra
         {
            familyName = kSymmetra;
         }
         else if ( ( aModelString.indexOf(kStallion) != -1))  // The family is IBM UPS
         {
           // indexOf(1) looks for the character with code 1, and -1 when it is absent selects
           // kStallion. Example: kStallion is 7 characters long, so that character at index 9
           // gives kSURTD.
           if(aModelString.indexOf(1) >= kStallion.length())
            {
               //Model is SURTD not IBM UPS
               familyName = kSURTD;
            }
            else
            {
               familyName = kStallion;
            }
         }
         else if ( ( aModelString.indexOf(kStallion2) != -1))  // The family is IBM_UPS
         {
           familyName = kStallion;
         }
         else if ( Pattern.matches(kGalaxy7000_pattern,aModelString.toUpperCase()) )
         {
            // Pattern.matches needs the whole upper-cased model to match, so any text before or
            // after the four digits fails here and falls through to the plain substring test.
            familyName = kGalaxy7000;
         }
         else if ( ( aModelString.indexOf(kGalaxy) != -1))  // The family is Galaxy
         {
            familyName = kGalaxy;
         }
         else if ( Pattern.matches(kSmart_ups_ve_pattern,aModelString.toUpperCase()) )
         {
            // Matches any upper-cased model that starts with the prefix and ends with VE, with
            // anything in between.
            familyName = kSmart_ups_ve;
         }
         else if ( ( aModelString.indexOf(kSmart_ups_rt) != -1))  // The family is Smart-UPS RT
         {
           if(aModelString.indexOf(1) >= kSmart_ups_rt.length())
            {
               //Model is SURTD not Smart-UPS RT
               familyName = kSURTD;
            }
            else
            {
               familyName = kSmart_ups_rt;
            }
         }
         else if ( ( aModelString.indexOf(kSmart_ups_rc) != -1))  // The family is Smart-UPS RC
         {
           // A model containing the kSmart_ups_rc text is reported as kSmart_ups_rt, so in the
           // redundant check it counts as the same family as those cards.
           familyName = kSmart_ups_rt;
         }
         else if ( ( aModelString.indexOf(kSmart_ups_dp) != -1))  // The family is Smart-UPS DP
         {
           familyName = kSmart_ups_dp;
         }
         else if ( ( aModelString.indexOf(kSmart_ups) != -1))  // The family is Smart-UPS
         {
           // The same code-1 test as above: that character at or past the prefix length gives
           // kSMX; otherwise the result is kSmart_ups.
           if(aModelString.indexOf(1) >= kSmart_ups.length())
            {
               //Model is SMX not Smart-UPS not SURTD
               familyName = kSMX;
            }
            else
            {
               familyName = kSmart_ups;
            }
         }
      }

      // Null input and models that match no check return null, which listenForResponses records as
      // code 7.
      return familyName;
   }

   /**
    * Both navigation buttons stay disabled, so the panel is left only through showNextPanel or
    * abort.
    */
   @Override
   public boolean isPreviousButtonEnabled() {
      return false;
   }


    @Override
    public boolean isNextButtonEnabled() {
      return false;
    }


    /**
     * The same text that enter stores as lastPanel.
     */
    @Override
   public String getName()
   {
      return "OmahaRegisterAdapterPanel";
   }

    /**
     * Reads groupCurrentlyBeingInstalled from the property list; an empty, missing or unparsable
     * value gives 1.
     */
    private int getGroupCurrentlyBeingInstalled()
    {
       int gpNum = 1;
       try
       {
          String num = getPropertyList().getProperty( "groupCurrentlyBeingInstalled", "" );
          if ( (num != null) && (num.length() > 0) )
          {
             gpNum = Integer.valueOf( num );
          }
       }
       catch (Exception e)
       {
       }
       return gpNum;
    }

    /**
     * Background worker started by enter: workInBackground performs the network steps, and
     * swingAfter acts on theRegistrationResults, so it must run only after workInBackground has
     * filled that array.
     */
    private class OmahaRegisterAdapterSwinger extends Swinger {

       @Override
       public void workInBackground()
       {
          OmahaInstallLogger.debug("OmahaRegisterAdapterSwinger.workInBackground()");
          // Must come first, because the steps below read ipMap, the ports and the credentials
          // that setInstallData loads.
          setInstallData();

          OmahaInstallLogger.debug(OmahaResources.RegisterAdapterPleaseWaitMsg);

          OmahaInstallLogger.debug(OmahaResources.GatheringAddresses);
          theCardIPAddresses = new Vector<String>();

          theCardIPAddresses.addAll(ipMap.values());
          // removeAll with a one-element list holding null drops every null value; the results
          // array is then sized to the remaining addresses and starts with every entry at 0.
          theCardIPAddresses.removeAll(Collections.singletonList(null));
          theRegistrationResults = new int[theCardIPAddresses.size()];

          // When registration is skipped, or below when no local address is found, every code
          // stays 0 and swingAfter continues the install.
          if (skipRegistration)
          {
             OmahaInstallLogger.debug("Skipping registration");
             // avoid remapping the results to abort codes - we did nothing.
          }
          else
          {
             theAdapters = new SecureHttpTransportAdapter[theCardIPAddresses.size()];

             theLocalHost = OmahaResources.getLocalhostAddress();

             if (theLocalHost == null)
             {
                OmahaInstallLogger.debug("Could not find local host address." );
             }
             else
             {

                OmahaInstallLogger.debug("Localhost is: "+theLocalHost);

                theRegistrationMessage = theLocalHost+",FFFF";
                OmahaInstallLogger.debug(OmahaResources.ConnectingToCards);

                theSuccessfulRegistrationCount = 0;

                boolean charAccept = OmahaResources.getAcceptCerts();

                String challengeString;

                for(int i=0;i<theCardIPAddresses.size();i++)
                {
                   try
                   {
                      String iPtoInstall = (String) theCardIPAddresses.elementAt(i);

                      OmahaInstallLogger.debug("Processing IP: "+iPtoInstall);

                      // Accepts a host name or address text; a failed lookup raises
                      // UnknownHostException and gives code 1.
                      InetAddress iNaddressFroHost = InetAddress.getByName(iPtoInstall);

                      // Stores the numeric address back, so later log lines, the post and the
                      // packet-source match in listenForResponses all use the same form.
                      theCardIPAddresses.setElementAt(iNaddressFroHost.getHostAddress(), i);

                      OmahaInstallLogger.debug("AcceptCerts:"+charAccept);

                      theAdapters[i] = new SecureHttpTransportAdapter(OmahaResources.getProtocol(), iNaddressFroHost, theRegistrationPort, theUsername, theMD5Phrase, charAccept);
                      OmahaInstallLogger.debug("Pre getControlSet()");
                      Hashtable currentPointer = null;
                      // Fetching the control set can throw the transport, security or SSL
                      // exceptions handled below, before anything is posted.
                      currentPointer = theAdapters[i].getControlSet();
                      OmahaInstallLogger.debug("Post getControlSet()");
                      //If this is a https adapter and we had to add the NMC ssl
                      //cert in, notify the user
                      if (theAdapters[i].addedCertToKeystore())
                      {
                          OmahaInstallLogger.debug("PCNS added NMC SSL certificate to the keystore, to enable secure HTTPS communications \n");
                      }
                      // The CS entry is the challenge that sendRequestToAdapter mixes into the MD5
                      // digest.
                      challengeString = (String) currentPointer.get("CS");
                      currentPointer.clear();
                      currentPointer = null;

                      OmahaInstallLogger.debug("Got challenge string: "+challengeString);

                      OmahaInstallLogger.debug("Posting message ("+theRegistrationMessage+") to "+(String)theCardIPAddresses.get(i));

                      // Only cards still at 0 are posted to; the outcome of the post decides
                      // whether the success count grows.
                      if (theRegistrationResults[i] == 0)
                      {
                         if (sendRequestToAdapter( (String) theCardIPAddresses.elementAt(i), theRegistrationPort, "macontrol1_config_client_1=", theRegistrationMessage, challengeString) == true)
                         {
                            theRegistrationResults[i] = 0;
                            OmahaInstallLogger.debug("Message suceeded.");
                            theSuccessfulRegistrationCount++;
                         }
                         else
                         {
                            OmahaInstallLogger.debug("Message failed.");
                            theRegistrationResults[i] = 3;
                         }
                      }
                      theRegistrationResults[i] = 0;
                      OmahaInstallLogger.debug("Registration result is: 0");
                   }
                   catch (java.net.UnknownHostException uhex)
                   {
                      OmahaInstallLogger.debug("Unknown Host: "+theCardIPAddresses.elementAt(i)+ " \n");
                      OmahaInstallLogger.debug(uhex);
                      theRegistrationResults[i] = 1;

                   }
                   catch (TransportCommException ex)
                   {
                      OmahaInstallLogger.debug("Comm Exception: "+theCardIPAddresses.elementAt(i)+ " \n");
                      OmahaInstallLogger.debug(ex);
                      theRegistrationResults[i] = 2;
                   }
                   catch (java.lang.SecurityException ssex)
                   {
                      OmahaInstallLogger.debug("Security Exception: "+theCardIPAddresses.elementAt(i)+ "\n");
                      OmahaInstallLogger.debug(ssex);
                      theRegistrationResults[i] = 4;
                   }
                   catch (javax.net.ssl.SSLHandshakeException ssex)
                   {
                       // This catch must come before the SSLException one below, since
                       // SSLHandshakeException is its subclass; a certificate cause gives 11 and
                       // any other cause gives 14.
                       OmahaInstallLogger.debug("SSL Handshake Exception: "+((String) theCardIPAddresses.elementAt(i)));
                       OmahaInstallLogger.debug(ssex);
                       //This might be a certificate problem, let's see...
                       if(ssex.getCause() instanceof java.security.cert.CertificateException)
                       {
                          //The SSL Handshake failed because of a certificate problem
                          theRegistrationResults[i] = 11;
                       }
                       else
                       {
                          theRegistrationResults[i] = 14;
                       }
                   }
                   catch (javax.net.ssl.SSLException ssex)
                   {
                       OmahaInstallLogger.debug("SSL Exception: "+((String) theCardIPAddresses.elementAt(i)));
                       OmahaInstallLogger.debug(ssex);
                       theRegistrationResults[i] = 11;
                   }
                   catch (Exception ex)
                   {
                      // Any other failure, including a missing control-set table, is reported as a
                      // communication error, code 2.
                      OmahaInstallLogger.debug("UnknownException "+ex.toString()+"\n");
                      OmahaInstallLogger.debug(ex);
                      theRegistrationResults[i] = 2;
                   }
                }

                // Listening is skipped when nothing was posted, so every card keeps the code set
                // above.
                if ( theSuccessfulRegistrationCount > 0 )
                {
                   OmahaInstallLogger.debug(OmahaResources.VerifyingCommunication);
                   listenForResponses();
                }

                OmahaInstallLogger.debug(OmahaResources.RegistrationResults);

                // This pass only logs; the codes themselves are acted on in swingAfter.
                for(int i=0;i<theCardIPAddresses.size();i++)
                {
                   switch (theRegistrationResults[i])
                   {
                      case 0:
                         // No errors
                         OmahaInstallLogger.debug("   "+(String)theCardIPAddresses.elementAt(i)+" "+OmahaResources.RegCommunicatedSuccesfully);
                         break;

                      case 1: // Unknown Host
                         OmahaInstallLogger.debug("OmahaRegisterAdapterPanel.run(): "+(String)theCardIPAddresses.elementAt(i)+ " "+OmahaResources.RegInvalidHost);
                         break;

                      case 2: // Communication Error
                         OmahaInstallLogger.debug("OmahaRegisterAdapterPanel.run(): "+OmahaResources.RegUnableToConnect+ " "+(String)theCardIPAddresses.elementAt(i));
                         break;

                      case 3: // Failed to register
                         OmahaInstallLogger.debug("OmahaRegisterAdapterPanel.run(): "+OmahaResources.RegUnableToRegister+" "+(String)theCardIPAddresses.elementAt(i));
                         break;

                      case 4: // Security error
                         OmahaInstallLogger.debug("OmahaRegisterAdapterPanel.run(): "+OmahaResources.RegBadSecurity+" "+(String)theCardIPAddresses.elementAt(i));
                         break;

                      case 5: // Card not listed in options file
                         OmahaInstallLogger.debug("OmahaRegisterAdapterPanel.run(): "+OmahaResources.RegNotListed+" "+(String)theCardIPAddresses.elementAt(i));
                         break;

                      case 6: // In parallel mode, but network card not a parallel card
                         OmahaInstallLogger.debug("OmahaRegisterAdapterPanel.run(): "+OmahaResources.RegNotParallel+" "+(String)theCardIPAddresses.elementAt(i));
                         break;

                      case 7: // In redundant mode, but network card not a smart-ups/GALAXY/SMX/SURTD/STALLION card
                         OmahaInstallLogger.debug("OmahaRegisterAdapterPanel.run(): "+OmahaResources.NotSmartUps+" "+(String)theCardIPAddresses.elementAt(i));
                         break;

                      case 8: // In redundant mode, but network card not a Symmetra card
                         OmahaInstallLogger.debug("OmahaRegisterAdapterPanel.run(): "+OmahaResources.NotSymmetra+" "+(String)theCardIPAddresses.elementAt(i));
                         break;

                      case 9: // In redundant mode, but network cards are different models...
                         OmahaInstallLogger.debug("OmahaRegisterAdapterPanel.run(): "+OmahaResources.NotSameModels+" "+(String)theCardIPAddresses.elementAt(i));
                         break;

                      case 10: // Timed out
                         OmahaInstallLogger.debug("OmahaRegisterAdapterPanel.run(): "+OmahaResources.RegTimeout+" "+(String)theCardIPAddresses.elementAt(i));
                         break;
                      case 11: // SSL Error
                         OmahaInstallLogger.debug("OmahaRegisterAdapterPanel.run(): "+OmahaResources.SSLError+" "+(String)theCardIPAddresses.elementAt(i));
                         break;
                      case 14: // SSL Handshake Error
                          OmahaInstallLogger.debug("OmahaRegisterAdapterPanel.run(): " + OmahaResources.ErrorSSLHandshake + " " +
                                                   (String) theCardIPAddresses.elementAt(i));
                          break;

                      // Codes with no case here produce no log line, but they still count as
                      // failures in swingAfter.
                      default: // Bad error code from network adapter
                         break;
                   }
                }
             }
          }
       }

       /**
        * Scans the codes in card order and stops at the first nonzero one. For example, codes 0,
        * 10, 2 select 10, which SilentConfig.getAbortCode maps to the status passed to
        * logFatalError before abort. All zeros, including an empty array, lead to the next panel.
        */
       @Override
       public void swingAfter()
       {
          // Abort on the first card that failed, otherwise continue.
          boolean error = false;
          int status = 0;
          String errMsg = null;
          for (int reg : theRegistrationResults) {
             if (reg != 0)
             {
                error = true;
                status = SilentConfig.getAbortCode(reg);
                errMsg = OmahaResources.getAbortMessage(status);
                break;
             }
          }
          if ( error )
          {
             OmahaResources.logFatalError(errMsg, status);
             abort();
          }
          else
          {
             showNextPanel();
          }
       }
    }
}
