/*
 * Fetches status, control and configuration tables from a power-source adapter over HTTP through
 * the superclass, accepting each only after an MD5 check, and sends control writes as hashed form
 * posts. For each table, the page text before "MD=" is hashed with the user name and pass phrase,
 * and the result must equal the table's MD value. The PC value must then equal the adapter's
 * address, and the SR/SU counters must not go backwards. All three tables share the reboot and
 * uptime counters, so a newer reading on one raises the bar for the others. setControlData queues
 * writes, and tokenGranted sends them one at a time, combining each with a challenge string.
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.util.ApcQueue;
import com.meldevo.m11.util.MD5;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;


public class SecureHttpTransportAdapter extends HttpTransportAdapter
               implements IAdapterAccessConsumer {

   /**
    * Leaves useStaticData false, so the user name and pass phrase are read again from aProperty
    * every time a table is verified or a request is sent.
    */
   public SecureHttpTransportAdapter (InetAddress anAddress, Integer aPort, PowerSourceComponent aProperty) { 
      super (anAddress, aPort);     
      theAdapterAddress = anAddress;
      thePowerSourceComponent = aProperty;
      theTurnOffThread = null;
   }

   /**
    * Fixes the credentials and sets useStaticData, so they are never reloaded;
    * thePowerSourceComponent is left unset, and every credential lookup is guarded by
    * useStaticData.
    */
   public SecureHttpTransportAdapter ( InetAddress anAddress, 
                                       Integer anIntegerPort,
                                       String aUserName,
                                       String aPasswordPhrase ) {
      super (anAddress, anIntegerPort);
      theUserName = aUserName;
      theAdapterAddress = anAddress;
      thePasswordPhrase = aPasswordPhrase;
      useStaticData = true;
      theTurnOffThread = null;
   } // SecureHttpTransportAdapter


   //-------------------------------------------------
   /**
       Get the StdPwrChute Pro status table
       using the secure http protocol.

      @exception TransportCommException
                 from super.getDataSet
                 if there was a problem retrieving
                 the hashtable, or if the data
                 could not be authenticated
      @return a hashtable of status values 
      -------------------------------------------------
   */

   public Hashtable getDataSet( byte[] aPacket ) 
            throws TransportCommException {
      Hashtable aStatusSet = null;  
      // Called outside the try, so any exception thrown by the superclass reaches the caller
      // unchanged rather than being rewrapped below.
      aStatusSet = super.getDataSet(aPacket);  
      try {
         if (aStatusSet==null) { 
            throw new TransportCommException ("Could not read information from power source"); 
         }; 
         // An authentication failure on status data is reported as a TransportCommException,
         // unlike getControlSet, which raises SecurityException.
         if (verify_status_data(aStatusSet)==false) { 
            throw new TransportCommException ("DataSet could not be authenticated"); 
         }; 
      } // try
      catch (TransportCommException e) { throw e; }
      catch (SecurityException e)      { throw e; }
      catch (Exception e)        { 
         // Any other failure lands here and becomes an authentication failure; for example, a
         // missing or non-hex SU or SR value throws NumberFormatException inside verify_data.
         DEBUG.Trace("getDataSet method exception");
		    DEBUG.Trace("getDataSet method: stack begin"); e.printStackTrace();
		    DEBUG.Trace("getDataSet method: stack end");
         DEBUG.Log("getDataSet method exception");
       	DEBUG.Log(e.toString());
         throw new TransportCommException ("DataSet could not be authenticated");
      }
      return aStatusSet; 
   }  // getDataSet


   //-------------------------------------------------
   /**
      Get the pwr chute pro control page and build
      a hashtable containing the data in key value pairs.
   */

   public Hashtable getControlSet() throws TransportCommException, SecurityException {
      DEBUG.Trace("Entering SecureHttpTransportAdapter.getControlSet()");
	   Hashtable aControlSet = null;
      // Fetched outside the try, so the superclass's exceptions propagate as thrown.
      aControlSet = super.getControlSet();
      DEBUG.Trace("SecureHttpTransportAdapter.getControlSet() got hashtable");
      try { 
         if (aControlSet==null) { 
            throw new TransportCommException ("Could not read information from power source"); 
         }; 
         if (verify_control_data(aControlSet)==false) { 
            // A failed check raises SecurityException instead of TransportCommException, which
            // lets callers tell an authentication failure from a read failure.
            throw new SecurityException ("Control set could not be authenticated"); 
         }; 
      }
      catch (TransportCommException e) { DEBUG.Trace("SecureHttpTransportAdapter.getControlSet() exception - "+e.toString()); throw e; }
      catch (SecurityException e)      { DEBUG.Trace("SecureHttpTransportAdapter.getControlSet() exception - "+e.toString()); throw e; }
      catch (Exception e)              { DEBUG.Trace("SecureHttpTransportAdapter.getControlSet() exception - "+e.toString()); throw new SecurityException ("Control set could not be authenticated"); }
      DEBUG.Trace("Leaving SecureHttpTransportAdapter.getControlSet()");
      return aControlSet;
   }  // getControlSet


   //-------------------------------------------------
   /**
       Get the StdPwrChute Pro configuration table
       using the secure http protocol.

      @exception TransportCommException
                 from super.getConfigurationSet
                 if there was a problem retrieving
                 the hashtable, or if the data
                 could not be authenticated
      @return a hashtable of configuration values 
      -------------------------------------------------
   */

   public Hashtable getConfigurationSet( byte[] aPacket ) 
            throws TransportCommException {
      Hashtable aConfigurationSet = null;  
      aConfigurationSet = super.getConfigurationSet(aPacket);  
      try {
         if (aConfigurationSet==null) { 
            throw new TransportCommException ("Could not read information from power source"); 
         }; 
         // Uses verify_c_data, which applies the same hash, address and counter checks as
         // verify_data but without trace output.
         if (verify_config_data(aConfigurationSet)==false) { 
            throw new TransportCommException ("ConfigurationSet could not be authenticated"); 
         }; 
         DEBUG.Trace("Verified configuration data");
      } // try
      catch (TransportCommException e) { throw e; }
      catch (Exception e)        { 
         // No SecurityException clause precedes this, so a SecurityException raised during
         // verification is also turned into a TransportCommException.
         DEBUG.Trace("getConfigurationSet method exception");
		    DEBUG.Trace("getConfigurationSet method: stack begin"); e.printStackTrace();
		    DEBUG.Trace("getConfigurationSet method: stack end");
         DEBUG.Log("getConfigurationSet method exception");
       	DEBUG.Log(e.toString());
         throw new TransportCommException ("ConfigurationSet could not be authenticated");
      }
      return aConfigurationSet; 
   }  // getConfigurationSet


   //-------------------------------------------------
   
   public void setControlData (String aRequest, Object aValue)
                  throws TransportCommException, SecurityException {
      DEBUG.Trace("Entering SecureHttpTransportAdapter.setControlData()");
      // Only these three exact keys, each with its trailing '=', are accepted; any other string is
      // refused with SecurityException before anything is queued.
      if (aRequest.equals("macontrol1_control_shutdown_1=")==false) {
         if (aRequest.equals("macontrol1_maxctrl_shutdown_1=")==false) {
            if (aRequest.equals("macontrol1_config_client_1=")==false) {
               throw new SecurityException ("ConfigurationSet could not be authenticated");
            }
         }
      }
      // The queue is created on first use and is the same one tokenGranted takes requests from.
      if (thePendingSetQueue==null) { thePendingSetQueue = new ApcQueue(); }
      // After a turn-off thread has been started, later requests are neither queued nor started.
      if (theTurnOffThread==null) { 
         thePendingSetQueue.append(new PendingRequest(aRequest, aValue));
         if (aRequest.equals("macontrol1_control_shutdown_1=")==true) { 
            DEBUG.Trace("SecureHttpTransportAdapter.setControlSet() starting turn off thread");
            // This object is passed in both roles, as the adapter and as the
            // IAdapterAccessConsumer whose tokenGranted takes the queued request.
            theTurnOffThread = new TurnOffAdapterThread(this, this, thePowerSourceComponent);
            theTurnOffThread.start(); 
         } else {
            // Non-shutdown requests wait for adapter access on a separate thread, so this method
            // returns before anything is sent.
            DEBUG.Trace("SecureHttpTransportAdapter.setControlSet() waiting for adapter access");
            (new WaitForAdapterAccess(this, this)).start(); 
         };
      }
      DEBUG.Trace("Leaving SecureHttpTransportAdapter.setControlData()");
   }
   

   //-------------------------------------------------


   private boolean verify_status_data (Hashtable aStatusSet) {

   	boolean returnsZero = false;

   	// The hash is checked against the page text from getHttpStatusPage, not against the parsed
   	// table, so the table's MD value must describe that page.
   	char aPage[] = getHttpStatusPage();
   	returnsZero = verify_data(aStatusSet, aPage);
   	return returnsZero;

   } // verify_status_data


   //-------------------------------------------------


   private boolean verify_config_data (Hashtable aConfigurationSet) {
      
      boolean returnsZero = false;

      char aPage[] = getHttpConfigPage();
	   returnsZero = verify_c_data(aConfigurationSet, aPage);
      return returnsZero;   
   } // verify_config_data


   //-------------------------------------------------


   private boolean verify_control_data (Hashtable aControlSet) {
      
      boolean returnsZero = false;

      char aPage[] = getHttpControlPage();
      returnsZero = verify_data(aControlSet, aPage);
      return returnsZero;
   } // verify_control_data


   //-------------------------------------------------


   private boolean verify_data (Hashtable aDataSet, char[] aPage) {

   	MD5 an_MD5;
   	String verifyCode;
   	String dataString;
   	String theFullPage = null;
      String mdWebVersion;
   	int charIndex;
   	int uptime;
   	long reboots;
      boolean theResult = false;

      DEBUG.Trace("Entering SecureHttpTransportAdapter.verify_data()");

   	// build the verify data string

   	if (aDataSet == null) {
         DEBUG.Trace("Leaving SecureHttpTransportAdapter.verify_data()");
         return false;
      };
      // The MV value is passed to is_firmware_version_ok before any hashing is done.
      mdWebVersion = (String) aDataSet.get("MV");
      if (is_firmware_version_ok(mdWebVersion)==false) {
         DEBUG.Trace("Leaving SecureHttpTransportAdapter.verify_data()");
         return(false);
      }
   	an_MD5 = new MD5();
   	an_MD5.Init();

   	// A missing MD entry gives null, which never equals the computed hex string, so verification
   	// fails.
   	verifyCode = (String) aDataSet.get("MD");

   	theFullPage = new String(aPage);
   	charIndex = theFullPage.indexOf("MD=");
   	// A test of greater than zero rejects both a page without "MD=" and a page that starts with
   	// it; the hashed text is everything before the marker.
   	if (charIndex > 0) {
   		dataString = theFullPage.substring(0,charIndex);
   	} else {
         DEBUG.Trace("Leaving SecureHttpTransportAdapter.verify_data()");
         return false;
      }

      // In the non-static form, credentials are refreshed from the component on each check, so a
      // changed password takes effect on the next fetch.
      if (useStaticData==false) {
         theUserName = thePowerSourceComponent.getAuthorizationUsername();
   	   thePasswordPhrase = thePowerSourceComponent.getPasswordPhrase();
      }

   	// The digest input is the page prefix, then the user name, then the pass phrase, joined with
   	// no separators.
   	an_MD5.Update(dataString + theUserName + thePasswordPhrase);

   	String calculatedCode = an_MD5.asHex();

      DEBUG.Trace("SecureHttpTransportAdapter.verify_data() checking hash value . . .");
   	if (calculatedCode.equals(verifyCode)) {

   		String IPCheck = (String) aDataSet.get("PC");
      	String IPCode = theAdapterAddress.getHostAddress();

         DEBUG.Trace("SecureHttpTransportAdapter.verify_data() checking IP . . .");

      	// A missing PC entry fails verification, just as a PC value that differs from the
      	// adapter's textual address does.
      	if (IPCheck != null) {

      		if (IPCheck.equals(IPCode)) {

   			   // SU and SR are parsed as hex; a null or non-hex value throws NumberFormatException
   			   // out of this method to the caller's catch.
   			   uptime  = Integer.valueOf( (String) aDataSet.get("SU"), 16).intValue();
   			   reboots = Long.valueOf( (String) aDataSet.get("SR"), 16).longValue();

   			   DEBUG.Trace( "SecureHttpTransportAdapter.verify_data() checking reboots/uptime . . .");
   			   DEBUG.Trace( "SecureHttpTransportAdapter.verify_data() last reboot " + theNumberOfReboots);
   			   DEBUG.Trace( "SecureHttpTransportAdapter.verify_data() last uptime " + theUpTime);
   			   DEBUG.Trace( "SecureHttpTransportAdapter.verify_data() packet reboot " + reboots);
   			   DEBUG.Trace( "SecureHttpTransportAdapter.verify_data() packet uptime " + uptime);

            // accept only a growing uptime, or a higher reboot count
            if (reboots==theNumberOfReboots && uptime>=theUpTime) {
               // With 3 reboots and an uptime of 256 stored, a packet with SR "3" and SU "FF"
               // (255) fails, while SU "100" (256) passes and keeps the stored values at 3 and
               // 256.
               theNumberOfReboots = reboots;
               theUpTime = uptime;
               theResult = true;
            } else
            if (reboots>theNumberOfReboots) {
               // A higher reboot count passes whatever the uptime; SR "4" with SU "10" stores 4
               // and 16, lowering the uptime bar for later packets.
               theNumberOfReboots = reboots;
               theUpTime = uptime;
               theResult = true;
            } else 
            DEBUG.Trace( "SecureHttpTransportAdapter.verify_data() reboots/uptime failed");

      		} // IP same

      	} // TransportIP found

  		} // correct verify code

      if (theResult) {
         DEBUG.Trace(" ");
         DEBUG.Trace("StdPowerSource: GET VERIFICATION PASSED");
         DEBUG.Trace(" ");
      }

      DEBUG.Trace("Leaving SecureHttpTransportAdapter.verify_data()");
  		return theResult; // verify OK
   } // verify_data


   //-------------------------------------------------


   private boolean verify_c_data (Hashtable aDataSet, char[] aPage) {

   	MD5 an_MD5;
   	String verifyCode;
   	String dataString;
   	String theFullPage = null;
      String mdWebVersion;
   	int charIndex;
   	int uptime;
   	long reboots;
      boolean theResult = false;

   	// build the verify data string

   	if (aDataSet == null) {return false;};
      mdWebVersion = (String) aDataSet.get("MV");
      if (is_firmware_version_ok(mdWebVersion)==false) {
         return(false);
      }
   	an_MD5 = new MD5();
   	an_MD5.Init();

   	verifyCode = (String) aDataSet.get("MD");

   	theFullPage = new String(aPage);
   	charIndex = theFullPage.indexOf("MD=");
   	if (charIndex > 0) {
   		dataString = theFullPage.substring(0,charIndex);
   	} else return false;

      if (useStaticData==false) {
         theUserName = thePowerSourceComponent.getAuthorizationUsername();
   	   thePasswordPhrase = thePowerSourceComponent.getPasswordPhrase();
      }

   	an_MD5.Update(dataString + theUserName + thePasswordPhrase);

   	String calculatedCode = an_MD5.asHex();

   	if (calculatedCode.equals(verifyCode)) {

   		String IPCheck = (String) aDataSet.get("PC");
      	String IPCode = theAdapterAddress.getHostAddress();

      	if (IPCheck != null) {

      		if (IPCheck.equals(IPCode)) {

   			   uptime  = Integer.valueOf( (String) aDataSet.get("SU"), 16).intValue();
   				reboots = Long.valueOf( (String) aDataSet.get("SR"), 16).longValue();

               // Applies the same rule on the same counters as verify_data, so a configuration
               // page older than the last accepted status or control page is rejected.
               if (reboots==theNumberOfReboots) {

                  if (uptime>=theUpTime) {
                     
                     theNumberOfReboots = reboots;
                     theUpTime = uptime;
                     theResult = true;

                  }

               } else

               if (reboots>theNumberOfReboots) {

                  theNumberOfReboots = reboots;
                  theUpTime = uptime;
                  theResult = true;

               }
               
      		} // IP same

      	} // TransportIP found

  		} // correct verify code

      if (theResult) {

         DEBUG.Trace(" ");
         DEBUG.Trace("StdPowerSource: GET VERIFICATION PASSED");
         DEBUG.Trace(" ");
     
      }

  		return theResult; // verify OK
   } // verify_c_data


   //-------------------------------------------------


   public void tokenGranted(String aChallengeString) {
   	PendingRequest aRequest;

      DEBUG.Trace("Entering SecureHttpTransportAdapter.tokenGranted()");

      if (aChallengeString==null) {
         DEBUG.Trace("Entering SecureHttpTransportAdapter.tokenGranted() aChallengeString is null");
      }

   	try {

   		// Waits up to kQueueWaitTime for a queued request; if the wait is interrupted, nothing is
   		// sent.
   		aRequest = (PendingRequest) thePendingSetQueue.get(kQueueWaitTime);

         if (aRequest==null) {
            DEBUG.Trace("Entering SecureHttpTransportAdapter.tokenGranted() request is null");
   		}

   		sendRequestToAdapter(aRequest, aChallengeString);

   	} catch (InterruptedException e) { };

      DEBUG.Trace("Leaving SecureHttpTransportAdapter.tokenGranted()");
   };


   //-------------------------------------------------


   private void sendRequestToAdapter(PendingRequest aRequest, String aChallengeString) {
   	int port;
      String hostName;

      DEBUG.Trace("Entering SecureHttpTransportAdapter.sendRequestToAdapter()");

      // getHostAddress gives the textual address; if it has no '/', indexOf returns -1, substring
      // throws, and the catch below keeps the whole string.
      hostName = super.getHostAddress().getHostAddress();

	   try { hostName = hostName.substring(0,hostName.indexOf("/")); }
		catch (StringIndexOutOfBoundsException e) { }  

      if (useStaticData==false) {
         theUserName = thePowerSourceComponent.getAuthorizationUsername();
   	   thePasswordPhrase = thePowerSourceComponent.getPasswordPhrase();
      }

   	port = super.getHostPort();

      try {                         

         if ((hostName!=null)) {
            // Every request is posted to the same form path, whatever its key.
            URL aURL = new URL(kHttpProtocol, hostName, port, "/Forms/macontrol1");
            DEBUG.Trace("Entering SecureHttpTransportAdapter.sendRequestToAdapter() got URL");
         
            // This unencoded form, made of the key, the value and a trailing comma, is the text
            // that gets hashed.
            String aForm = aRequest.getRequest() + aRequest.getValue().toString() + ",";
   			DEBUG.Trace("Entering SecureHttpTransportAdapter.sendRequestToAdapter() got form");
            
            MD5 an_MD5 = new MD5();

            an_MD5.Init();
            String aValue = aRequest.getValue().toString() + ",";

            // With key "macontrol1_config_client_1=" and value 5, the digest covers
            // "macontrol1_config_client_1=5," followed by the challenge, the user name and the
            // pass phrase.
            an_MD5.Update(aForm + aChallengeString + theUserName + thePasswordPhrase);

            // get correct control
            if (aRequest.getRequest().equals("macontrol1_control_shutdown_1=")==true) {
   	      	// The posted body replaces the plain form with the key, its underscores
   	      	// percent-encoded as %5f, and the URL-encoded value, so "5," is sent as "5%2C".
   	      	aForm = "macontrol1%5fcontrol%5fshutdown%5f1=" + URLEncoder.encode(aValue) ;
            } else if (aRequest.getRequest().equals("macontrol1_maxctrl_shutdown_1=")==true) {
   	      	aForm = "macontrol1%5fmaxctrl%5fshutdown%5f1=" + URLEncoder.encode(aValue) ;
            } else if (aRequest.getRequest().equals("macontrol1_config_client_1=")==true) {
   	      	aForm = "macontrol1%5fconfig%5fclient%5f1=" + URLEncoder.encode(aValue) ;
            }

   			// aResult is handed to the poster; this method never reads it.
   			SetResult aResult = new SetResult();
            
   			an_MD5.asHex();

            // the hash follows the encoded value directly
   			aForm = aForm + an_MD5.asHex() ;

   			DEBUG.Trace("Entering SecureHttpTransportAdapter.sendRequestToAdapter() creating form poster");
            // The post runs on its own thread once started, so this method returns before the
            // adapter answers.
            HttpFormPoster form = new HttpFormPoster(aURL, aForm, aResult);
   			DEBUG.Trace("Entering SecureHttpTransportAdapter.sendRequestToAdapter() starting form poster");
            form.start();
         }
      } catch (MalformedURLException e) {
         // A bad URL is only logged; the request has already been taken from the queue and is not
         // put back.
         DEBUG.Log( "StdPowerSource","Error creating TurnOffForm URL. " + e.toString());
      }

      DEBUG.Trace("Leaving SecureHttpTransportAdapter.sendRequestToAdapter()");

   }

   //-------------------------------------------------

   // Every firmware version is currently accepted.
   private boolean is_firmware_version_ok(String a_firmware_version_string) {
      return(true);
   }


   //-------------------------------------------------

   private boolean                useStaticData = false;
   /**
    * Source of the credentials when useStaticData is false, and handed to the turn-off thread.
    */
   private PowerSourceComponent   thePowerSourceComponent;
   /**
    * Credentials mixed into every verification digest and every request digest.
    */
   private String                 theUserName,
                                  thePasswordPhrase;
   /**
    * PendingRequest objects waiting for tokenGranted, filled only by setControlData.
    */
   private ApcQueue               thePendingSetQueue;
   /**
    * Highest reboot count accepted so far by any of the three verifications; it starts at 0.
    */
   private long                   theNumberOfReboots = 0;
   private long                   theConfigNumberOfReboots = 0;
   private int                    theConfigUpTime = 0;
   /**
    * Uptime that goes with theNumberOfReboots; any packet with the same reboot count must report
    * at least this much.
    */
   private int                    theUpTime = 0;




   //-------------------------------------------------



   private static final int kHexRadix = 16;
   /**
    * How long tokenGranted waits on the queue for a request.
    */
   private static final int kQueueWaitTime = 500;
   private static final String kHttpProtocol = "http";
   private static final String kPostMethod = "POST";
   private static final int kMaxAllowedTurnOffDelay = 545;
    
   /**
    * Address whose textual form every table's PC value must match.
    */
   private InetAddress theAdapterAddress = null;
   /**
    * Set when a shutdown request starts its thread; while it is non-null, setControlData queues
    * nothing.
    */
   private TurnOffAdapterThread theTurnOffThread;

}
