package com.meldevo.pcns.silentconfig;

import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.HttpFormPoster;
import com.meldevo.m11.components.stdpowersource.PCNSCommsDisabledException;
import com.meldevo.m11.components.stdpowersource.SecureHttpTransportAdapter;
import com.meldevo.m11.components.stdpowersource.TransportCommException;
import com.meldevo.m11.util.MD5;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.silentconfig.i18n.MessageBundle;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Java class for sending a registration request and setting the NMC settings. All you have to do is
 * construct the class and then execute the instance.
 */
public class RegistrationTask implements Runnable {
	/**
	 * class Log4j Logger.
	 */
	private static final Logger logger = LogManager
			.getLogger(RegistrationTask.class);

	private static final String UTF8 = "UTF-8";

	/**
	 * No problem registering.
	 */
	public static final int kRegOK = 0;

	/**
	 * The Bad Hostname failure code.
	 */
	public static final int kBadHostname = 1;

	/**
	 * The Can't Connect failure code.
	 */
	public static final int kCantConnect = 2;

	/**
	 * The Can't Register failure code.
	 */
	public static final int kCantRegister = 3;

	/**
	 * The Bad Security failure code.
	 */
	public static final int kBadSecurity = 4;

	/**
	 * The Not In List failure code.
	 */
	public static final int kNotInList = 5;

	/**
	 * The return value if it is not parallel.
	 */
	public static final int kRegNotParallel = 6;

	/**
	 * The return value if it is not a smart-ups.
	 */
	public static final int kRegNotSmartUps = 7;

	/**
	 * The return value if it is not a symmetra.
	 */
	public static final int kRegNotSymmetra = 8;

	/**
	 * The return value if it is not same Models.
	 */
	public static final int kRegNotSameModels = 9;

	/**
	 * The kTimeOut failure code.
	 */
	public static final int kTimeOut = 10;

	/**
	 * SSL Error.
	 */
	public static final int kSSLError = 11;

	/**
	 * The return value if parallel and not same clusters.
	 */
	public static final int kRegParallelNotSameCluster = 12;

	/**
	 * The return value if parallel and unit count is wrong.
	 */
	public static final int kRegParallelUnitCountWrong = 13;

	/**
	 * The SSL handshake error return value.
	 */
	public static final int SSL_HANDSHAKE_ERROR = 14;

	/**
	 * PCNS Communications Disabled, return value.
	 */
	public static final int kPCNSCommsDisabled = 15;
	
	/**
	 * kMaximumPacketSize.
	 */
	private static final int kMaximumPacketSize = 1200;
	
	/**
	 * Times the card is asked for its challenge before the connection counts as failed.
	 */
	private static final int kMaxChallengeTries = 20;
	
	/**
	 * CTRL A.
	 */
	private static final char CTRL_A = (char) (1);

	// ups family names
	/**
	 * kSmart_ups.
	 */
	private static final String kSmart_ups = "SMART-UPS";
	/**
	 * kSmart_ups_rt.
	 */
	private static final String kSmart_ups_rt = "SMART-UPS RT";
	/**
	 * kSmart_ups_rc.
	 */
	private static final String kSmart_ups_rc = "SMART-UPS RC";
	/**
	 * kSmart_ups_dp.
	 */
	private static final String kSmart_ups_dp = "SMART-UPS DP";
	/**
	 * kSmart_ups_ve_pattern.
	 */
	private static final String kSmart_ups_ve_pattern = "SMART-UPS.*VE";
	/**
	 * kSmart_ups_ve.
	 */
	private static final String kSmart_ups_ve = "SMART-UPS VE";
	/**
	 * kStallion.
	 */
	private static final String kStallion = "IBM UPS";
	/**
	 * kStallion2.
	 */
	private static final String kStallion2 = "IBM_UPS";
	/**
	 * kSymmetra.
	 */
	private static final String kSymmetra = "SYMMETRA";
	/**
	 * kGalaxy7000_pattern.
	 */
	private static final String kGalaxy7000_pattern = "GALAXY 7\\d\\d\\d";
	/**
	 * kGalaxy7000.
	 */
	private static final String kGalaxy7000 = "GALAXY 7000";
	/**
	 * kGalaxy.
	 */
	private static final String kGalaxy = "GALAXY";
	/**
	 * kSURTD.
	 */
	private static final String kSURTD = "SURTD";
	/**
	 * kSMX.
	 */
	private static final String kSMX = "SMX";

	// NMC IP addresses
	/**
	 * The NMC IP addresses as passed in.
	 */
	private Map<Integer,String> ipMap;
	// Registration parameters
	/**
	 * The NMC IP addresses to register with.
	 */
	private Vector<String> theCardIPAddresses;
	private Map<Integer,Integer> outletMap;
	/**
	 * The NMC registration port.
	 */
	private Integer theRegistrationPort;
	/**
	 * The user name.
	 */
	private String theUsername;
	/**
	 * The MD5 phrase.
	 */
	private String theMD5Phrase;
	/**
	 * The port on which NMC responses are received.
	 */
	private Integer theEventPort;
	/**
	 * The registration result for each NMC.
	 */
	private int[] theRegistrationResults;
	/**
	 * The transport adapter for each NMC.
	 */
	private SecureHttpTransportAdapter[] theAdapters;
	/**
	 * The challenge string for each NMC.
	 */
	private String[] theChallengeStrings;
	/**
	 * The local host address.
	 */
	private String theLocalHost;
	/**
	 * The registration message.
	 */
	private String theRegistrationMessage;
	/**
	 * The number of successfully sent registrations.
	 */
	private int theSuccessfulRegistrationCount;
	private String mode;
	private String protocol;
	
	private String ipv6NetworkConfig;
	
	private MessageBundle messages;

	public RegistrationTask(Map<Integer,String> ipMap, Map<Integer,Integer> outletMap, String protocol, Integer registrationPort, String md5Phrase,
			String username, String localAddr, String mode, String ipv6NetworkConfig) {
		this.ipMap = ipMap;
		this.outletMap = outletMap;
		this.protocol = protocol;
		this.mode = mode;
		this.theRegistrationPort = registrationPort;
		this.theMD5Phrase = md5Phrase;
		this.theUsername = username;
		this.theLocalHost = localAddr;
		// Status packets are always expected on UDP port 3052.
		this.theEventPort = 3052;
		this.ipv6NetworkConfig = ipv6NetworkConfig;
		messages = new MessageBundle();
	}

	@Override
	public void run() {
		logger.debug("run {}, {}, {}, {}", protocol, theRegistrationPort, theLocalHost, mode);
		theCardIPAddresses = new Vector<String>();
		//set the size of result int[]
		theRegistrationResults = new int[9];
		if (ipMap != null	&& !ipMap.isEmpty()) {
             // If there is one IP address copy it to the cardIPAddresses vector
       if(("single".equalsIgnoreCase(this.mode))) {
    	   if (ipMap.size() != 1) {
    		   logger.info(messages.getString("single.mode.too.many.ips"));
             }
    	   for (String ip : ipMap.values()) {
    		   if (ip!=null&&!ip.isEmpty()) {
    			   logger.trace("adding ip:" + ip);
    			   theCardIPAddresses.add(ip);
    			   break;
    		   }
    	   }
       } else if ("parallel".equalsIgnoreCase(this.mode) || "redundant".equalsIgnoreCase(this.mode)) {
    	   if (ipMap.size() < 2) {
    		
    	      logger.info(messages.getString("too.few.ips", new Object[] { mode}));
              theRegistrationResults[0] = ExitCode.INSUFFICIENT_NMC_ADDRESSES.getValue();
              return;
        
    	   } else {
    		   // If there is more than one IP address copy them all to the cardIPAddresses vector
    		   theCardIPAddresses.addAll(ipMap.values());
    	   }

       }
       
       logger.trace("Initialise bits");
	    //Initialize the size of Array
	    theRegistrationResults = new int[theCardIPAddresses.size()]; // TODO may be replaced with a map
	    theAdapters = new SecureHttpTransportAdapter[theCardIPAddresses.size()];
	    theChallengeStrings = new String[theCardIPAddresses.size()]; 
		// When a non-empty IPv6 configuration is set to anything other than multicast or unicast,
		// theRegistrationMessage stays null and "null,FFFF" is sent.
		if (ipv6NetworkConfig != null && ipv6NetworkConfig.length() != 0) { 
			if ("multicast".equalsIgnoreCase(ipv6NetworkConfig)) {
				theRegistrationMessage = SilentConfig.getConfigProperty("MULTICAST_ADDRESS") + "," + "FFFF"; 
			} else if ("unicast".equalsIgnoreCase(ipv6NetworkConfig)) {
				theRegistrationMessage = SilentConfig.getConfigProperty("UNICAST_ADDRESS") + "," + "FFFF"; 
			} 
		} else{
			theRegistrationMessage = theLocalHost + "," + "FFFF";
		}
			logger.trace("About to register");
		// Setup the connection adapters
		setupAdapters();
			// Register with the NMCs
		logger.trace("Registrations all Started");
		this.theSuccessfulRegistrationCount = 0;
		// Registration must finish, including the wait for status packets, before outlet
		// registration, because registerWithOutlets only uses cards that are still kRegOK.
		registerWithNMCs();
		registerWithOutlets(); 
		logger.trace("Evaluate responses and display results");
		boolean allOk = true;
		logger.debug("Registration results ...");
		logger.info("Registration results ...");
		for (int i = 0; i < theCardIPAddresses.size(); i++) {
			logger.debug("Result " + i + ":" + theRegistrationResults[i]);
			switch (theRegistrationResults[i]) {
			case kRegOK:
				logger.info(messages.getString("connect.success", new Object[] { theCardIPAddresses.elementAt(i)}));
				break;
			case kBadHostname:
				logger.info(messages.getString("connect.failure", new Object[] { theCardIPAddresses.elementAt(i), getReason(kBadHostname)}));
				allOk = false;
				break;
			case kCantConnect:
				logger.info(messages.getString("connect.failure", new Object[] { theCardIPAddresses.elementAt(i), getReason(kCantConnect)}));
				allOk = false;
				break;
			case kCantRegister:
				logger.info(messages.getString("connect.failure", new Object[] { theCardIPAddresses.elementAt(i), getReason(kCantRegister)}));
				allOk = false;
				break;
			case kBadSecurity:
				logger.info(messages.getString("connect.failure", new Object[] { theCardIPAddresses.elementAt(i), getReason(kBadSecurity)}));
				allOk = false;
				break;
			case kRegNotParallel:
				logger.info(messages.getString("connect.failure", new Object[] { theCardIPAddresses.elementAt(i), getReason(kRegNotParallel)}));
				allOk = false;
				break;
			case kRegNotSmartUps:
				logger.info(messages.getString("connect.failure", new Object[] { theCardIPAddresses.elementAt(i), getReason(kRegNotSmartUps)}));
				allOk = false;
				break;
			case kRegNotSymmetra:
				logger.info(messages.getString("connect.failure", new Object[] { theCardIPAddresses.elementAt(i), getReason(kRegNotSymmetra)}));
				allOk = false;
				break;
			case kRegNotSameModels:
				logger.info(messages.getString("connect.failure", new Object[] { theCardIPAddresses.elementAt(i), getReason(kRegNotSameModels)}));
				allOk = false;
				break;
			case kTimeOut:
				logger.info(messages.getString("connect.failure", new Object[] { theCardIPAddresses.elementAt(i), getReason(kTimeOut)}));
				allOk = false;
				break;
			case kSSLError:
				logger.info(messages.getString("connect.failure", new Object[] { theCardIPAddresses.elementAt(i), getReason(kSSLError)}));
				allOk = false;
				break;
			case kRegParallelNotSameCluster:
				logger.info(messages.getString("connect.failure", new Object[] { theCardIPAddresses.elementAt(i), getReason(kRegParallelNotSameCluster)}));
				allOk = false;
				break;
			case kRegParallelUnitCountWrong:
				logger.info(messages.getString("connect.failure", new Object[] { theCardIPAddresses.elementAt(i), getReason(kRegParallelUnitCountWrong)}));
				allOk = false;
				break;
			case SSL_HANDSHAKE_ERROR:
				logger.info(messages.getString("connect.failure", new Object[] { theCardIPAddresses.elementAt(i), getReason(SSL_HANDSHAKE_ERROR)}));
				allOk = false;
				break;
			case kPCNSCommsDisabled:
				logger.info(messages.getString("connect.failure", new Object[] { theCardIPAddresses.elementAt(i), getReason(kPCNSCommsDisabled)}));
				allOk = false;
				break;
			default:
				break;
			}
		}
		logger.debug("Result All ok:" + allOk);
		if (!allOk){
			logger.error(messages.getString("reg.failed"));
		}
    }
       else {
    	   logger.info(messages.getString("insufficient.nmc"));
          theRegistrationResults[0] = ExitCode.INSUFFICIENT_NMC_ADDRESSES.getValue();
       }
	}

	/**
	 * Sends a registration transaction to the given NMCs communication threads will not be collected.
	 * Existing value of the registration result from the life cycle specifies the NMCs to contact.
	 */
	private void registerWithNMCs() {
		for (int i = 0; i < theCardIPAddresses.size(); i++) {
			logger.trace("Checking result:" + i);
			if (theRegistrationResults[i] == kRegOK) {
				if (sendRequestToAdapter(theCardIPAddresses
						.elementAt(i), theRegistrationPort,
						"macontrol1_config_client_1=", theRegistrationMessage, theChallengeStrings[i])) {
					theRegistrationResults[i] = kRegOK;
					theSuccessfulRegistrationCount++;
				} else
					theRegistrationResults[i] = kCantRegister;
			}
		}
		logger.trace("Wait for responses from management cards");
		if (theSuccessfulRegistrationCount > 0) {
			logger.debug("Waiting for responses...");
			listenForResponses();
		}

		
	}
	
	private void registerWithOutlets(){
		for (int i = 0; i < theCardIPAddresses.size(); i++) {
			logger.trace("Checking result:" + i);
			if (theRegistrationResults[i] == kRegOK && 
					outletMap.get(i) != null ) {
				try {
				String message;
				message = null;
				if (ipv6NetworkConfig != null && ipv6NetworkConfig.length() != 0) { 
					if ("multicast".equalsIgnoreCase(ipv6NetworkConfig)) {
						message  = SilentConfig.getConfigProperty("MULTICAST_ADDRESS") + "," + String.valueOf(outletMap.get(i)); 
					} else if ("unicast".equalsIgnoreCase(ipv6NetworkConfig)) {
						message  = SilentConfig.getConfigProperty("UNICAST_ADDRESS") + "," + String.valueOf(outletMap.get(i)); 
					} 
				} else{
					message = theLocalHost + "," + String.valueOf(outletMap.get(i));
				}
				// A fresh challenge is fetched for each outlet registration, because the one used
				// for the first registration is not reused.
				theChallengeStrings[i] = getChallengeString(i);
			
				if (sendRequestToAdapter(theCardIPAddresses
						.elementAt(i), theRegistrationPort,
						"macontrol1_client_registersog=", message, theChallengeStrings[i])) {
					theRegistrationResults[i] = kRegOK;
				} else {
					theRegistrationResults[i] = kCantRegister;
				}
			} catch (TransportCommException e) {
						logger.error("Comm Exception: "
								+ theCardIPAddresses.elementAt(i));
						logger.debug(e);
						theRegistrationResults[i] = kCantConnect;
					} catch (SecurityException ex) {
						logger.error("Security Exception: "
								+ theCardIPAddresses.elementAt(i));
						logger.debug(ex);
						theRegistrationResults[i] = kBadSecurity;
					} catch (SSLException sslE) {
						logger.error("SSL Exception: "
								+ theCardIPAddresses.elementAt(i));
						logger.debug(sslE);
						theRegistrationResults[i] = kSSLError;
					}
				}
			}
	}

	/**
	 * Creates the SecureHttpTransportAdapters to speak with each NMC and gets the server challenge
	 * strings.
	 */
	private void setupAdapters() {
		// The do/while never repeats, because ok is always false. Each address is attempted
		// exactly once.
		for (int i = 0; i < theCardIPAddresses.size(); i++) {
			boolean ok;
			do
			{
				ok = false;
				try {
					String address = theCardIPAddresses.elementAt(i);
					logger.trace("Registering with: "+ address);
					InetAddress inetAddress = InetAddress
							.getByName(address);
					logger.debug("Registering with: {}, {}, {}", protocol, inetAddress, theRegistrationPort);
					// The stored address is replaced with its resolved numeric form so that it can
					// later be compared with the source addresses in status packets.
					theCardIPAddresses.setElementAt(inetAddress
							.getHostAddress(), i);
					theAdapters[i] = new SecureHttpTransportAdapter(protocol, inetAddress,
							theRegistrationPort, theUsername, theMD5Phrase, 
							ServiceManager.getInstance().getApplicationErrorHandler(), 
							ServiceManager.getInstance().getTrustStoreManager(),
							ServiceManager.getInstance().getUnverifiedCertificateManager());
					if (theAdapters[i].addedCertToKeystore()) {
						logger.debug("PCNS added NMC SSL certificate to the keystore, to enable secure HTTPS communications \n");
					}
					theChallengeStrings[i] = getChallengeString(i);
					theRegistrationResults[i] = kRegOK;
				} catch (UnknownHostException e) {
					logger.error("Unknown Host: "
							+ theCardIPAddresses.elementAt(i));
					logger.debug(e);
					theRegistrationResults[i] = kBadHostname;
				} catch (TransportCommException e) {
					logger.error("Comm Exception: "
							+ theCardIPAddresses.elementAt(i));
					if (e.getCause() instanceof PCNSCommsDisabledException){
						logger.debug("PCNS Disabled on NMC");
						theRegistrationResults[i] = kPCNSCommsDisabled;
					} else {
						logger.debug(e);
						theRegistrationResults[i] = kCantConnect;
					}
				} catch (SecurityException ex) {
					logger.error("Security Exception: "
							+ theCardIPAddresses.elementAt(i));
					logger.debug(ex);
					theRegistrationResults[i] = kBadSecurity;
				} catch (SSLHandshakeException sslHSExc) {
					logger.error("SSL Exception: "
							+ theCardIPAddresses.elementAt(i));
					logger.debug(sslHSExc);
					theRegistrationResults[i] = SSL_HANDSHAKE_ERROR;
				} catch (SSLException sslE) {
					logger.error("SSL Exception: "
							+ theCardIPAddresses.elementAt(i));
					logger.debug(sslE);
					theRegistrationResults[i] = kSSLError;
				} catch (Exception ukE) {
					logger.error("UnknownException " + ukE.toString());
					logger.debug(ukE);
					theRegistrationResults[i] = kCantConnect;

				}	
				logger.trace("done:"+ i);
			} while(ok);
		}
	}

	/**
	 * Return the reason text for a registration failure code.
	 * 
	 * @return The reason for failure to register.
	 */
	private String getReason(int reasonCode) {

		String errorMessage = null;
		switch (reasonCode) {
		case kBadHostname:
			errorMessage =  messages.getString("connect.badhostname");
			break;

		case kCantConnect:
			errorMessage =  messages.getString("connect.cantconnect");
			break;

		case kCantRegister:
			errorMessage =  messages.getString("connect.cantregister");
			break;

		case kBadSecurity:
			errorMessage =  messages.getString("connect.badsecurity");
			break;

		case kRegNotParallel:
			errorMessage =  messages.getString("connect.regnotparallel");
			break;

		case kRegNotSmartUps:
			errorMessage =  messages.getString("connect.regnotsmartups");
			break;

		case kRegNotSymmetra:
			errorMessage =  messages.getString("connect.regnotsymmetra");
			break;

		case kRegNotSameModels:
			errorMessage =  messages.getString("connect.regnotsamemodels");
			break;

		case kTimeOut:
			errorMessage =  messages.getString("connect.timeout");
			break;

		case kSSLError:
			errorMessage =  messages.getString("connect.sslerror");
			break;

		case kRegParallelNotSameCluster:
			errorMessage = messages.getString("connect.regparallelnotsamecluster"); 
			break;

		case kRegParallelUnitCountWrong:
			errorMessage = messages.getString("connect.regparallelunitcountwrong"); 
			break;
		case SSL_HANDSHAKE_ERROR:
			errorMessage = messages.getString("connect.sslhandshakeerror"); 
			break;
		case kPCNSCommsDisabled:
			errorMessage = messages.getString("connect.pcnscommsdisabled"); 
			break;
		}

		return errorMessage;
		
	}

	/**
	 * Sends a message to an SecureHttpTransportAdapter specified by address. This is a generic adapter
	 * packet message.
	 * 
	 * @param ipAddress
	 *            the ipAddress of the adapter
	 * @param registrationPort
	 *            the registrationPort of the adapter
	 * @param controlString
	 *            the form control name, ex macontrol1_config_client_1=
	 * @param pollString
	 *            the value to post for the control
	 * @param challengeString
	 *            the challenge string of the adapter
	 * @return false if the request could not be sent
	 */
	private boolean sendRequestToAdapter(String ipAddress, Integer registrationPort, String controlString, String pollString, String challengeString) {
		boolean retVal = true;
		String hostName = StringUtils.substringBefore(ipAddress, "/");
		int port = registrationPort;
		try {
	    	URL url = new URL(this.protocol, hostName, port, "/Forms/macontrol1");			
		   	String hashString = controlString + pollString + ",";
			MD5 md5 = new MD5();
			md5.Init();
			// The comma is appended after hashString is built, so the hashed text and the posted
			// value both end in exactly one comma.
			pollString = pollString+",";
			String md5String = hashString + challengeString + this.theUsername	+ this.theMD5Phrase;
			md5.Update(md5String);
			String encodedPollString = controlString	+ URLEncoder.encode(pollString, UTF8);

			String fullControlString = encodedPollString + md5.asHex();

			SetResult theSetResult = new SetResult();
			logger.debug("Posting to {}", url);
			logger.debug("Control: {}", fullControlString);
			HttpFormPoster hfp = new HttpFormPoster(url, fullControlString, theSetResult, 
					ServiceManager.getInstance().getApplicationErrorHandler(),
					ServiceManager.getInstance().getTrustStoreManager(),
					ServiceManager.getInstance().getUnverifiedCertificateManager());
			// The post runs on its own thread and is never joined, so true means only that the
			// request was started, not that the card accepted it; the real confirmation is the
			// status packet awaited in listenForResponses.
			hfp.start();

		} catch (Exception e) {
			logger.debug("Can not communicate with card " + e.toString());
			retVal = false;
		}
		return retVal;
	}

	/**
	 * createSocket.
	 *
	 * @return a {@link java.net.DatagramSocket} object
	 */
	private DatagramSocket createSocket() {
		DatagramSocket socket = null;

		try{ 
			if (StringUtils.equalsIgnoreCase(this.ipv6NetworkConfig, "multicast")) {  
				MulticastSocket mcSocket = null;
				try {
					// In multicast mode the socket also joins the configured group when one is
					// set. If socket creation fails, null is returned and listening is skipped,
					// leaving the registered cards at kTimeOut.
					mcSocket = new MulticastSocket(this.theEventPort);
					String igmpMulticastAddress = SilentConfig.getConfigProperty("MULTICAST_ADDRESS");
					if (igmpMulticastAddress != null) {
						mcSocket.joinGroup(InetAddress.getByName(igmpMulticastAddress.toString()));
					}
					socket = mcSocket;
				} catch (IOException mcE) {
					logger.error("Error while creating MulticastSocket: ", mcE);
					if (mcSocket != null) {
						mcSocket.close();
					}
				}
			} else { 
				socket = new DatagramSocket(this.theEventPort);
			}
		} catch (IOException e){
			logger.error("Failed to create a socket due to exception: ",e);
		}
		return socket;
	}

	/**
	 * Listens for status packets from the NMCs and checks them against the registration mode.
	 */
	private void listenForResponses() {
		// A single 90-second budget is shared by all cards; the elapsed time of each receive is
		// subtracted, so late packets shorten the wait for the remaining cards rather than
		// restarting it.
		int theSoTimeOut = 90000;
		byte[] byteBuffer = new byte[kMaximumPacketSize];
		int i;
		boolean[] mecReceivedCommunication = new boolean[theCardIPAddresses.size()];
		int numECs = 0;
		Integer firstParallelUnitCount = null;
		String firstUpsFamily = null;

		// set up the NMC registration results vector
		for (i = 0; i < theCardIPAddresses.size(); ++i) {
			if (theRegistrationResults[i] == kRegOK) {
				// Every card that was sent a registration starts out as timed out, and only a
				// status packet from that card can overwrite the result. Cards whose send failed
				// keep their existing failure code and are not waited for.
				theRegistrationResults[i] = kTimeOut; // assume a timeout until
													  // a response arrives
				mecReceivedCommunication[i] = true;
				++numECs;
			} else mecReceivedCommunication[i] = false;
		}

		// open a socket and listen for responses from the NMCs
		DatagramSocket socket = createSocket();

		if (socket != null) {
			try {
				while ((numECs > 0) && (theSoTimeOut > 0)) {
					logger.debug("Waiting up to " + theSoTimeOut
							+ " for responses from " + numECs);
					DatagramPacket packet = new DatagramPacket(byteBuffer,
							kMaximumPacketSize);
					Date currentTime = new Date();

					// setSoTimeout takes int (value may not be negative)
					if (theSoTimeOut <= 0) {
						break;
					}
					socket.setSoTimeout(theSoTimeOut);

					try {
						socket.receive(packet);
					} catch (InterruptedIOException ex) {
						// A receive timeout ends listening for every card still outstanding, and
						// those cards remain at kTimeOut.
						break;
					}

					// Subtract the elapsed time from the timeout value
					theSoTimeOut -= new Date().getTime()
							- currentTime.getTime();

					if (packet.getLength() > 0) {
						String data = new String(packet.getData(), 0, packet
								.getLength(), "US-ASCII");

						if (data.length() > 0) {
							char[] charBuffer = data.toCharArray();

							if (isStatusPacket(charBuffer)) {
								InetAddress src = InetAddress
										.getByName(getPacketSource(charBuffer));
								String hostAddress = src.getHostAddress();
								// The source address taken from the packet text is resolved and
								// compared with the resolved addresses stored by setupAdapters, so
								// both sides must be in the same textual form. Packets from
								// unknown or already-answered sources are ignored.
								for (i = 0; i < theCardIPAddresses.size(); i++) {
									if (hostAddress
											.equalsIgnoreCase(theCardIPAddresses
													.elementAt(i)))
										break;
								}
								if ((i < theCardIPAddresses.size())
										&& mecReceivedCommunication[i]) {
									mecReceivedCommunication[i] = false;
									numECs--;
									logger.debug("check for single/redundant/parallel");

									// see if source responds to parallel mode
									// request
									if ("parallel".compareToIgnoreCase(this.mode) == 0) {
										// In parallel mode the first card with a unit count above
										// 1 fixes the reference count. Later cards must match that
										// count, and every card's count must also equal the number
										// of configured addresses; for example, three addresses
										// need each card to report 3.
										int parallelTemp = getParallelUnitCount(getCtrlH(charBuffer));

										if (parallelTemp > 1) {
											logger.debug("Verified communication "	+ hostAddress);
											if (firstParallelUnitCount == null)
												firstParallelUnitCount = parallelTemp;
											if (parallelTemp != firstParallelUnitCount) {
												theRegistrationResults[i] = kRegParallelNotSameCluster;
												// Each continue here skips the rest of this packet,
												// but the card has already been marked as answered
												// and removed from numECs.
												continue;
											}

											// the unit count must match the number of addresses
											if (parallelTemp != theCardIPAddresses.size()) {
												theRegistrationResults[i] = kRegParallelUnitCountWrong;
												continue;

											}

											theRegistrationResults[i] = kRegOK;
										} else {
											logger.debug("Not a parallel UPS "
													+ hostAddress);
											theRegistrationResults[i] = kRegNotParallel;
											continue;
										}
									}

									// see if source responds to redundant mode
									// request
									else if ("redundant".compareToIgnoreCase(this.mode) == 0) {
										String supportedFamilyName = getSupportedFamilyName(getModel(charBuffer));

										// In redundant mode only these families are accepted, and
										// any family containing "SMART-UPS" also passes. A model
										// that yields no family is reported as kRegNotSmartUps.
										if ((supportedFamilyName != null)
												&& (supportedFamilyName
														.equals(kStallion)
														|| supportedFamilyName
																.equals(kGalaxy)
														|| supportedFamilyName
																.equals(kSMX)
														|| supportedFamilyName
																.equals(kSURTD)
														|| supportedFamilyName
																.equals(kGalaxy7000)
														|| supportedFamilyName
																.equals(kSmart_ups_ve)
														|| supportedFamilyName
																.equals(kSymmetra) || (supportedFamilyName
														.indexOf(kSmart_ups) != -1))) {
											if (firstUpsFamily == null) {
												firstUpsFamily = supportedFamilyName;
												logger.debug("OmahaRegisterAdapterPanel::listenForResponses(): "
																+ "registered UPS family="
																+ supportedFamilyName);
											}

											// The first accepted card fixes the family, and every
											// later card must match it exactly. Families that pass
											// the check above but are not listed here, such as
											// SMART-UPS DP, can never match, so they end as
											// kRegNotSameModels.
											if (((firstUpsFamily
													.equals(kStallion) && supportedFamilyName
													.equals(kStallion))
													|| (firstUpsFamily
															.equals(kGalaxy) && supportedFamilyName
															.equals(kGalaxy))
													|| (firstUpsFamily
															.equals(kSMX) && supportedFamilyName
															.equals(kSMX))
													|| (firstUpsFamily
															.equals(kSURTD) && supportedFamilyName
															.equals(kSURTD))
													|| (firstUpsFamily
															.equals(kSmart_ups_rt) && supportedFamilyName
															.equals(kSmart_ups_rt))
													|| (firstUpsFamily
															.equals(kGalaxy7000) && supportedFamilyName
															.equals(kGalaxy7000))
													|| (firstUpsFamily
															.equals(kSmart_ups_ve) && supportedFamilyName
															.equals(kSmart_ups_ve))
													|| (firstUpsFamily
															.equals(kSymmetra) && supportedFamilyName
															.equals(kSymmetra)) || (firstUpsFamily
													.equals(kSmart_ups) && supportedFamilyName
													.equals(kSmart_ups)))) {
												logger.debug("Verified communication with "	+ hostAddress);
												theRegistrationResults[i] = kRegOK;
											} else theRegistrationResults[i] = kRegNotSameModels;
										} else // assume it's not a Smart-UPS in this case
										theRegistrationResults[i] = kRegNotSmartUps;
									} else {
										logger.debug("Verified communication with "
												+ hostAddress);
										theRegistrationResults[i] = kRegOK;
									}
								}
							}
						}
					}
				}

			} catch (IOException e) {
				logger.error(e);
			} finally {
				closeSocket(socket);
			}
		}
		
		logger.debug("listenForResponses() - end");
	}

	/**
	 * closeSocket.
	 *
	 * @param socket
	 *            a {@link java.net.DatagramSocket} object
	 */
	private void closeSocket(DatagramSocket socket) {
		if (socket != null) {
			try {
				// reset socket timeout value
				socket.setSoTimeout(0);
			} catch (SocketException e) {
				logger.error(e);
			}

			socket.disconnect();
			socket.close();
		}
	}

	/**
	 * isStatusPacket.
	 *
	 * @param buffer
	 *            an array of char.
	 * @return a boolean.
	 */
	private static boolean isStatusPacket(char[] buffer) {
		String line = null;
		CharArrayReader charReader = new CharArrayReader(buffer);
		BufferedReader buffReader = new BufferedReader(charReader);
		try {
			line = buffReader.readLine();

			while (line != null) {
				if (line.toUpperCase().indexOf("MASTATUS") == -1)
					line = buffReader.readLine();
				else return true;
			}
		} catch (Exception e) {
			logger.debug(e);
		} finally {
			try {
				if (buffReader != null) {
					buffReader.close();
					buffReader = null;
				}
			} catch (IOException ioE) {
				logger.warn(ioE);
			}

			if (charReader != null) {
				charReader.close();
				charReader = null;
			}
		}
		return false;
	}

	/**
	 * getPacketSource.
	 *
	 * @param buffer
	 *            an array of char.
	 * @return a {@link java.lang.String} object
	 */
	private static String getPacketSource(char[] buffer) {
		String UppercaseString;
		String PacketSource = "";

		String line = null;
		CharArrayReader charReader = new CharArrayReader(buffer);
		BufferedReader buffReader = new BufferedReader(charReader);
		try {
			line = buffReader.readLine();

			while (line != null) {
				UppercaseString = line.toUpperCase();
				if (UppercaseString.indexOf("PC") == -1)
					line = buffReader.readLine();
				else {
					// The value is taken from 3 characters after "PC", skipping "PC" and one
					// separator. The search is case-insensitive, but the index is taken on the
					// original line, so a lowercase "pc" yields an index of -1 and the substring
					// starts at position 2.
					PacketSource = new String(line.substring(line
							.indexOf("PC") + 3));
					return PacketSource;
				}
			}
		} catch (Exception e) {
			// an empty source is returned
		} finally {
			try {
				if (buffReader != null) {
					buffReader.close();
					buffReader = null;
				}
			} catch (IOException ioE) {
				logger.warn(ioE);
			}

			if (charReader != null) {
				charReader.close();
				charReader = null;
			}
		}
		return PacketSource;
	}

	/**
	 * The purpose of this method is to return the number of units in a Parallel stack.
	 * 
	 * @param data
	 *            - String for looking for the parallel data, the unit count before the first ":".
	 * @return the int number of units in the parallel stack.
	 */
	private static int getParallelUnitCount(String data) {
		int numberOfUnits = 0;
		
		if ((data != null) && (data.indexOf(":") != -1)) {
			
			try {
				// Only the text before the first ":" is parsed. For example, "3:..." gives 3, and
				// text that is missing or not numeric gives 0, which is treated as not parallel.
				StringTokenizer st = new StringTokenizer(data, ":");
				String unitCount = st.nextToken();
				
				numberOfUnits = Integer.parseInt(unitCount);
			} catch (NoSuchElementException NSee) {
				numberOfUnits = 0;
			} catch (NumberFormatException NFe) {
				numberOfUnits = 0;
			}
		}
		return numberOfUnits;
	}

	/**
	 * getCtrlH.
	 *
	 * @param buffer
	 *            an array of char.
	 * @return a {@link java.lang.String} object
	 */
	private static String getCtrlH(char[] buffer) {
		String token;
		String CtrlH_Data = "";

		String line = null;
		CharArrayReader charReader = new CharArrayReader(buffer);
		BufferedReader buffReader = new BufferedReader(charReader);
		try {
			line = buffReader.readLine();

			while (line != null) {
				token = "08=";
				if (line.toUpperCase().indexOf(token) == -1)
					line = buffReader.readLine();
				else {
					CtrlH_Data = new String(line.substring(line.indexOf(token)
							+ token.length()));
					return CtrlH_Data;
				}
			}
		} catch (Exception e) {
			// an empty value is returned
		} finally {
			try {
				if (buffReader != null) {
					buffReader.close();
					buffReader = null;
				}
			} catch (IOException ioE) {
				logger.warn(ioE);
			}

			if (charReader != null) {
				charReader.close();
				charReader = null;
			}
		}
		return CtrlH_Data;
	}

	/**
	 * The purpose of this method is to return the model field from the status packet, which
	 * follows "01=", in upper case.
	 * 
	 * @param buffer
	 *            - buffer of characters
	 * @return String - containing the Model data
	 */
	private static String getModel(char[] buffer) {

		String modelToken;
		String Model = "";
		modelToken = "01=";

		String line = null;
		CharArrayReader charReader = new CharArrayReader(buffer);
		BufferedReader buffReader = new BufferedReader(charReader);

		try {
			line = buffReader.readLine();

			while (line != null) {

				if (line.toUpperCase().indexOf(modelToken) == -1)
					line = buffReader.readLine();
				else {
					// The search is case-insensitive, but the index is taken from the original
					// line. Because "01=" has no letters, both forms give the same position.
					Model = new String(line.toUpperCase().substring(line
							.indexOf(modelToken)
							+ modelToken.length()));

					return Model;
				}
			}
		} catch (Exception e) {
			// an empty model is returned
		} finally {
			try {
				if (buffReader != null) {
					buffReader.close();
					buffReader = null;
				}
			} catch (IOException ioE) {
				logger.warn(ioE);
			}

			if (charReader != null) {
				charReader.close();
				charReader = null;
			}
		}
		return Model;
	}

	/**
	 * Gets the supported family name of the UPS (this ignores differences in things like kva and size).
	 * 
	 * @param upsFamilyToken
	 *            String containing the UPS model number
	 * @return String- the supported family name for the UPS model
	 */
	private static String getSupportedFamilyName(String upsFamilyToken) {
		String supportedFamilyName = null;

		if (upsFamilyToken != null) {
			// The order of these checks matters: more specific names such as SMART-UPS RT and the
			// VE pattern are tested before the bare SMART-UPS match, which would otherwise absorb
			// them. Note also that RC models are grouped with RT.
			if (upsFamilyToken.indexOf(kSymmetra) != -1)
				supportedFamilyName = kSymmetra;
			else if (upsFamilyToken.indexOf(kStallion) != -1) {
				// A control-A character at or beyond the end of the family prefix changes the
				// classification from the plain family to SURTD. The same rule is applied for
				// SMART-UPS RT below, and for SMART-UPS, where it gives SMX.
				if (upsFamilyToken.indexOf((char) 1) >= (kStallion.length()))
					supportedFamilyName = kSURTD;
				else supportedFamilyName = kStallion;
			} else if (upsFamilyToken.indexOf(kStallion2) != -1) {
				supportedFamilyName = kStallion;
			} else if (Pattern.matches(kGalaxy7000_pattern, upsFamilyToken.toUpperCase()))
				supportedFamilyName = kGalaxy7000;
			else if (upsFamilyToken.indexOf(kGalaxy) != -1)
				supportedFamilyName = kGalaxy;
			else if (Pattern.matches(kSmart_ups_ve_pattern, upsFamilyToken
					.toUpperCase()))
				supportedFamilyName = kSmart_ups_ve;
			else if (upsFamilyToken.indexOf(kSmart_ups_rt) != -1) {
				if (upsFamilyToken.indexOf((char) 1) >= kSmart_ups_rt.length())
					supportedFamilyName = kSURTD;
				else supportedFamilyName = kSmart_ups_rt;
			} else if (upsFamilyToken.indexOf(kSmart_ups_rc) != -1)
				supportedFamilyName = kSmart_ups_rt;
			else if (upsFamilyToken.indexOf(kSmart_ups_dp) != -1)
				supportedFamilyName = kSmart_ups_dp;
			else if (upsFamilyToken.indexOf(kSmart_ups) != -1) {
				if (upsFamilyToken.indexOf((char) 1) >= kSmart_ups.length())
					supportedFamilyName = kSMX;
				else supportedFamilyName = kSmart_ups;
			}
		}
		return supportedFamilyName;
	}

	/**
	 * Gets the group that is currently being installed.
	 * 
	 * @return always 1
	 */
	private int getGroupCurrentlyBeingInstalled() {
		return 1;
	}

	/**
	 * Returns a copy of the registrationResults array.
	 * 
	 * @return theRegistrationResults[], the result of the data
	 */
	public int [] getRegistrationResults() {
		// The array holds one result per card; after an early exit it holds 9 entries, with the
		// exit code at index 0.
		return Arrays.copyOf(this.theRegistrationResults, this.theRegistrationResults.length);
	}

	/**
	 * Queries the card at index <code>adapterIndex</code> to obtain the Challenge String needed to
	 * perform further registration transactions.
	 * 
	 * @param adapterIndex
	 *            the index of the adapter
	 * @return the Challenge String
	 * @throws TransportCommException
	 *             also when the card hands out no challenge in kMaxChallengeTries asks
	 */
	private String getChallengeString(int adapterIndex)
			throws SecurityException, SSLException, TransportCommException {
		logger.debug("getChallengeString");
		String controlString = null;
		int tries = 0;
		while (controlString == null && tries++ < kMaxChallengeTries) {
			logger.debug("in GETcHALLENsTRING\n");
			// Loops until the card reports CI other than "1", at most kMaxChallengeTries times;
			// while CI is "1" it retries every 500 ms. Exceptions from getControlSet propagate to
			// the caller, which maps them to a failure code.
			Hashtable controlSet = theAdapters[adapterIndex].getControlSet();
			final String ciKey="CI";
			
			String ciValue =(String) controlSet.get("CI"); 
			logger.debug("CI="+ciValue);
			
			if("1".equals(controlSet.get(ciKey))){
				logger.debug("Challenge is in use.  Backing off...");
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// This catch block is intentionally empty
				}
			} else {
				// The challenge string may be null if the control set has no "CS" entry, in which
				// case the loop queries the card again.
				controlString = (String) controlSet.get("CS");
				controlSet.clear();
				controlSet = null;
				logger.debug("Got challenge string of: " + controlString);
			}
		}
		if (controlString == null) {
			throw new TransportCommException("The card handed out no challenge string");
		}
		return controlString;
	}
}
