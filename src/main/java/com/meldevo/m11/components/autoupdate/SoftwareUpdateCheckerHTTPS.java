/*
 * Runs an update check against an HTTPS server, optionally through a proxy read from the
 * SoftwareUpdate configuration, and turns the reply into the update URL, description, version,
 * status code and the overview panel's traffic-light colour and text. checkForUpdate builds an
 * &-joined Name=value body from the inherited fields plus OS, JVM and locale details, sends it,
 * reads one response line and hands a location reply to parseUpdatePath. The static proxy methods
 * read and write the shared configuration, so all instances see the same proxy settings.
 */
package com.meldevo.m11.components.autoupdate;

import com.meldevo.m11.util.Base64;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.pcns.configservice.TrafficLightColours;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.trustmanagement.TrustStoreManager;
import com.meldevo.pcns.util.OSVersionInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.crypto.KeyGenerator;
import javax.net.ssl.HttpsURLConnection;

import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class SoftwareUpdateCheckerHTTPS extends SoftwareUpdateChecker 
{
	/**
	 * Resource keys looked up in the web server bundle to fill the panel text for each failure
	 * status in updateOverviewPanelMessages.
	 */
	private final static String UPDATES_UPS_INFO_MISSING = "Updates.UPSInfoMissing";
	private final static String UPDATES_UNABLE_TO_CONNECT = "Updates.UnableToConnect";
	private static final String UPDATES_INVALID_URL = "Updates.InvalidUrl";
	private static final String UPDATES_INVALID_RESPONSE = "Updates.InvalidResponse";
	private static final String UPDATES_AVAILABLE_UPDATES_NONE = "Updates.AvailableUpdatesNone";
	
	private static final Logger logger = LogManager.getLogger(SoftwareUpdateCheckerHTTPS.class);
	
	private static final String kEncodingParam="UTF-8";  
	
	// keeps a reference to java.security.Security so that class gets loaded
	public static final Class KEEP_ME = Security.class ; 
	
	/**
	 * The request body and parseUpdatePath share these delimiters; parseUpdatePath splits a reply
	 * such as URL=...&DESC=...&VER=... on & and then on =.
	 */
	private static final String           kUpdateDelimiter = "&";
	private static final  String          kValueDelimiter  = "=";
	private static final  String          kURL             = "URL";
	private static final  String          kDesc            = "DESC";
	private static final  String          kVer             = "VER";
	/**
	 * Reply markers are compared after trimming: OK matches ignoring case, while Malformed Request
	 * must appear at the start of the line with exact case.
	 */
	private		String kNoUpdateAvailable = "OK";
	private		String kMalformedRequest  = "Malformed Request";
   
	/**
	 * Field names for the request body. Each is written as Name=encoded value, with & between
	 * fields and no trailing & after ServerID.
	 */
	private static final String kProductNameField    = "ProductName";
	private static final String kProductVersionField = "ProductVersion";
	private static final String kDevBuildField		= "DevBuild";
	private static final String kSkuName = "SKUName";
	private static final String kOSNameField = "OSName";
	private static final String kOSEditionField = "OSEdition";
	private static final String kOSVersionField = "OSVersion";
	private static final String kJVMVersionField = "JVMVersion";
	private static final String kLanguageField = "Language";
	private static final String kCountryField = "Country";
	private static final String kServerUID =  "ServerID";
	private static final String kUPSModelField  = "UPSModel";
	private static final String kUPSSerialNoField  = "UPSSerialNo";
	private static final String kUPSFWField = "UPSFWRev";
	private static final String kTagsField = "Tags";

	@Setter
	private TrustStoreManager trustStoreManager;

	/**
	 * Example of Use to check for updates
	 * 
	 * SoftwareUpdateCheckerHTTPS updateChecker = new
	 *	SoftwareUpdateCheckerHTTPS("https://update.example:444/updateService/updates/servlet/UpdateServlet", trustStoreManager);
	 *  updateChecker.setUps_model("SysUPS1000");
	 *  updateChecker.setUps_serial_no("ABC1234567");
	 *  updateChecker.setUps_fw("W253");
	 *  updateChecker.setProduct_name("System 3.0");
	 *  updateChecker.setProduct_version("BR390B1");
	 *  updateChecker.setDev_build("0");
	 *  updateChecker.setUniqueid("1234jhjds");
	 *  updateChecker.setSkuName("SKU123");
	 * 	 Boolean updateResponse = updateChecker.checkForUpdate(); 
	 *	if( updateResponse !=null &&updateResponse ) 
	 *  {
	 *     String theUpdateURL = updateChecker.getUpdateURL();
	 *     String theUpdateVersion = updateChecker.getUpdateVersion();
	 *     String theUpdateDesc = updateChecker.getUpdateDesc();
	 *	}
	 *	else
	 *	{
	 *	 int errorCode = updateChecker.getStatus();
	 *	 // 2: bad server url
	 *	 // 3: no response
	 *	 // 4: http error response or malformed url returned in payload
	 *	 // 5: UPS info missing
	 * }
	 * @param aServerURL Full URL to autoupdate server
	 */
	public SoftwareUpdateCheckerHTTPS(String aServerURL, @NonNull TrustStoreManager trustStoreManager) 
	{
		// The base constructor also loads the web server resource bundle used for the panel
		// messages.
		super(aServerURL);
		this.trustStoreManager = trustStoreManager;
	}
	
	@Override
	public Boolean checkForUpdate() 
	{
		logger.info("checkForUpdate() - {}", serverURL);
		// Starts FALSE and becomes TRUE only when a reply line is neither OK nor a Malformed
		// Request marker.
		Boolean lResult=Boolean.FALSE;
		HttpsURLConnection	lURLConnection=null;
		
		PrintStream lPrintStream=null;
		
		try 
		{
			// An unparsable server URL throws MalformedURLException here, which sets status 2
			// before any connection is tried.
			URL URLServer = new URL(serverURL);
		
			String lHTTPsProxy=this.getHTTPSProxy();
			
			if(lHTTPsProxy==null)
			{
				logger.debug("checkForUpdate() - No Proxy Configured");
				lURLConnection = (HttpsURLConnection)URLServer.openConnection();
			}
			else
			{
				Integer lHTTPsProxyPort=this.getHTTPSProxyPort();
				// There is a Proxy Server Configured.
				logger.debug("checkForUpdate() -Using proxy:"+lHTTPsProxy+":"+lHTTPsProxyPort);
				
				// Proxy credentials are read from the virtual configuration on each call, so
				// changed credentials apply to the next check.
				final String lUserName = ServiceManager.getInstance().getVirtualConfigurationManager().getProxyUsername();
				final String lPass = ServiceManager.getInstance().getVirtualConfigurationManager().getProxyPassword();
				// Installs a JVM-wide default Authenticator; it answers only proxy challenges, so the
				// credentials go to no other server. A null password is sent as an empty one.
				if (lUserName != null) 
				{
					Authenticator.setDefault(new Authenticator() {
						@Override
						public PasswordAuthentication getPasswordAuthentication() {
							if (getRequestorType() != RequestorType.PROXY) {
								return null;
							}
							return new PasswordAuthentication(lUserName, lPass != null ? lPass.toCharArray() : new char[0]);
						}
					});
				}
		
				// A port outside 0 to 65535 makes InetSocketAddress throw
				// IllegalArgumentException, which the catch below turns into status 3.
				InetSocketAddress lHTTPProxyAddr = new InetSocketAddress(lHTTPsProxy, lHTTPsProxyPort);
				lURLConnection = (HttpsURLConnection)URLServer.openConnection(new Proxy(Proxy.Type.HTTP, lHTTPProxyAddr));						
			}
		
			// Ten-second read timeout. A server that accepts the connection but never answers ends
			// in SocketTimeoutException, an IOException, which gives status 3.
			lURLConnection.setReadTimeout(10000);
			// Let the system know that we want to do output
			lURLConnection.setRequestMethod("GET");
			// Taking the output stream below requires doOutput. The JDK's HTTP connection then
			// sends the body with POST even though GET is set here.
			lURLConnection.setDoOutput(true);
			lURLConnection.setDoInput(true);
			// This must be in place before getOutputStream below, because that call opens the
			// connection.
			lURLConnection.setSSLSocketFactory(trustStoreManager.makeSSLSocketFactory());

			// Get the output stream from the connection
			OutputStream lOutputStream = lURLConnection.getOutputStream();
			lPrintStream = new PrintStream(lOutputStream);
		
			// Encode the values.
			String lProductNameEncoded    		 = URLEncoder.encode(product_name, kEncodingParam);
			String lProductVersionEncoded 		 = URLEncoder.encode(product_version, kEncodingParam);
			String lDevBuildEncoded 		 			= URLEncoder.encode(dev_build, kEncodingParam);
			String lSkuNameEncoded 							= URLEncoder.encode(skuName, kEncodingParam);
			
			String lUPSModelEncoded       		 = URLEncoder.encode(ups_model, kEncodingParam);
			String lUPSSerialNoEncoded    				 			= URLEncoder.encode(ups_serial_no, kEncodingParam);
			String lUPSFWEncoded          				 			= URLEncoder.encode(ups_fw, kEncodingParam);
			String lTagsEncoded 								   = URLEncoder.encode(tags, kEncodingParam);
			
			String lServerIDEncoded       				 			= URLEncoder.encode(uniqueid, kEncodingParam);
			
			OSVersionInfo osVersionInfo = OSVersionInfo.getOSVersionInfo();
			String osNameEncoded = URLEncoder.encode(osVersionInfo.getName(), kEncodingParam);
			String osEditionEncoded = URLEncoder.encode(osVersionInfo.getEdition(), kEncodingParam);
			String osVersionEncoded = URLEncoder.encode(osVersionInfo.getVersion(), kEncodingParam);
			
			String jvmVendor = System.getProperty("java.vendor");
			String jvmVersion = System.getProperty("java.version");
			// Version and vendor go into one field separated by a space, which encodes as +.
			String jvmVersionEncoded = URLEncoder.encode(jvmVersion + " " + jvmVendor, kEncodingParam);
			
			String lLanguageEncoded =  	URLEncoder.encode(Locale.getDefault().getLanguage(),kEncodingParam);
			String lCountryEncoded =    URLEncoder.encode(Locale.getDefault().getCountry(),kEncodingParam);
			
			StringBuilder lBody = new StringBuilder();
			
			lBody.append(kProductNameField    + kValueDelimiter + lProductNameEncoded + kUpdateDelimiter);
			lBody.append(kProductVersionField + kValueDelimiter + lProductVersionEncoded + kUpdateDelimiter);
			
			// DevBuild is sent only when dev_build is exactly 1; the default 0 leaves the field
			// out.
			if ( dev_build.equals("1") )
			{
				lBody.append(kDevBuildField + kValueDelimiter + lDevBuildEncoded + kUpdateDelimiter);
			}
			
			lBody.append(kSkuName + kValueDelimiter + lSkuNameEncoded + kUpdateDelimiter);
			
			lBody.append(kOSNameField + kValueDelimiter + osNameEncoded + kUpdateDelimiter);
			lBody.append(kOSEditionField + kValueDelimiter + osEditionEncoded + kUpdateDelimiter);
			lBody.append(kOSVersionField + kValueDelimiter + osVersionEncoded + kUpdateDelimiter);
			lBody.append(kJVMVersionField + kValueDelimiter + jvmVersionEncoded + kUpdateDelimiter);
			
			lBody.append(kLanguageField   + kValueDelimiter + lLanguageEncoded + kUpdateDelimiter);
			lBody.append(kCountryField	    + kValueDelimiter + lCountryEncoded + kUpdateDelimiter);
			
			lBody.append(kUPSModelField + kValueDelimiter + lUPSModelEncoded + kUpdateDelimiter);
			lBody.append(kUPSSerialNoField + kValueDelimiter + lUPSSerialNoEncoded + kUpdateDelimiter);
			lBody.append(kUPSFWField +   kValueDelimiter + lUPSFWEncoded + kUpdateDelimiter);
			lBody.append(kTagsField + kValueDelimiter + lTagsEncoded + kUpdateDelimiter);
			// The last field has no trailing delimiter. Example body:
			// ProductName=System+3.0&ProductVersion=BR390B1&SKUName=SKU123&...&ServerID=1234jhjds.
			lBody.append(kServerUID +  kValueDelimiter + lServerIDEncoded);
			
			logger.info("checkForUpdate() - Software Update Check Request: {}", lBody.toString());
			
			// send it in
			lPrintStream.println(lBody.toString());
		
			// Make the connection
			lURLConnection.connect();
		
			// Set once the request has been written. If the server then answers 200, status stays
			// 1 whether or not an update is offered, and the panel treats that as no failure.
			status = 1;
			// Reading the response code can still throw IOException, which yields status 3.
			int httpResponse = lURLConnection.getResponseCode();
			
			if(httpResponse==HttpURLConnection.HTTP_OK)
			{
				// Declared outside the try so that the finally block can close whichever of them
				// were opened.
				InputStream lInputStream=null;
				BufferedReader lTheResponseReader=null;
				InputStreamReader lInputReader=null;
				
				try
				{
					String lResponseLine="";
					
					// Log the response headers
					for (Map.Entry<String, List<String>> entry : lURLConnection.getHeaderFields().entrySet()) 
					{
						String key = entry.getKey();
						List<String> value = entry.getValue();
						logger.info("Response Header: {} - {}", key, value );
					}
					
					// Get the response content returned from the response
					
					// Only the first line of the response is read
					lInputStream=lURLConnection.getInputStream();
					lInputReader  = new InputStreamReader(lInputStream);
					lTheResponseReader = new BufferedReader(lInputReader);
					
					// An empty body gives null here, which leaves the result FALSE with status 1
					// and shows as no updates available.
					lResponseLine=lTheResponseReader.readLine();
					
					logger.info("Response Body: {}", lResponseLine);
					
					// Process the response from the server
					// The response is either the location of the file
					// or a message stating that there are no updates available
					// or a message stating the request was malformated.
					if ( lResponseLine != null )
					{
						// Trimmed so that whitespace or a CR around OK still matches.
						lResponseLine=lResponseLine.trim();
	
						if (lResponseLine.equalsIgnoreCase(kNoUpdateAvailable) )
						{ 
							// No Updates available
							logger.debug("checkForUpdate() - No update available");
							// Clears any URL and description a previous check left in these
							// fields.
							updateURL  =null;
							updateDesc =null;
						}
						else
						{
							// either a location or a MalformedReuest string
							if (lResponseLine.startsWith(kMalformedRequest) )
							{ 
								// the request was malformedat the server
								logger.error("checkForUpdate() - Malformed Request:" + lBody.toString());
								updateURL  =null;
								updateDesc =null;
							}
							else
							{
								// Any other non-empty line is taken as an update record and parsed
								// into the update fields.
								logger.debug("update available");
								// must be a location. parse it.
								parseUpdatePath(lResponseLine);
								// We found a location lets indicate success
								lResult=Boolean.TRUE;
							}
						}
					}
	
					// Null or blank values are logged as empty strings through defaultIfBlank.
					logger.info("checkForUpdate() - Update URL: {}", StringUtils.defaultIfBlank(updateURL, "") );
					logger.info("checkForUpdate() - Update Version: {}", StringUtils.defaultIfBlank(updateVersion, "") );
					logger.info("checkForUpdate() - Update Description: {}", StringUtils.defaultIfBlank(updateDesc, "") );
				}
				finally
				{
					// Null checks are needed because an exception thrown before a reader was built
					// leaves that reader null.
					if ( lInputStream != null)
					{
						lInputStream.close();
						lInputStream = null;
					}
					
					if ( lTheResponseReader != null )
					{
						lTheResponseReader.close();
						lTheResponseReader = null;
					}
					
					if ( lInputReader != null )
					{
						lInputReader.close();
						lInputReader = null;
					}
				}
			}
			else if (httpResponse==HttpURLConnection.HTTP_INTERNAL_ERROR)
			{
				// A 500 reply also logs the request body. Both this case and any other non-200
				// code give status 4.
				logger.error("checkForUpdate() - Received http error response:{} from {} request:{}", lURLConnection.getResponseCode(), serverURL, lBody.toString());
				status = 4;
			}
			else
			{
				logger.error("checkForUpdate() - Received http error response:{} from {}", lURLConnection.getResponseCode(), serverURL);
				status = 4;
			}
		}
		catch(MalformedURLException exc) // Malformed URL
		{
			// Status 2 selects the invalid-URL panel message.
			logger.error(exc);
			status = 2;
		}
		catch(IOException e2)
		{
			logger.error(e2);
			status = 3;
		}
		catch (IllegalArgumentException e3) 
		{
			logger.error(e3);
			// Raised, for example, by an out-of-range proxy port, and treated like a connection
			// failure.
			status = 3;
		}
		finally
		{  
			// make sure everything is closed
		
			if ( lPrintStream != null )
			{
				// Runs on every path through the try, including after a caught exception, so the
				// print stream and connection are released before the panel is updated.
				lPrintStream.close();
				
				lPrintStream = null;
			}

			if ( lURLConnection != null )
			{
				lURLConnection.disconnect();
				
				lURLConnection = null;
			}
		}

		// Runs once the try has finished or a caught exception has set status, so the panel
		// reflects this check.
		updateOverviewPanelMessages(lResult);
		
		logger.debug("checkForUpdate() - end");
		
		return lResult;
	}
	
	/**
	 * Maps the outcome to a traffic light. A found update gives YELLOW with the server's
	 * description. Statuses 2 to 5 give RED with a status-specific message. Any other status, such
	 * as 1 after a 200 reply or 0 before any status is set, gives GREEN with the no-updates text.
	 */
	private void updateOverviewPanelMessages(Boolean anUpdateAvailable) 
	{
		AuthHelper lAuthHelper= ServiceManager.getInstance().getAuthHelper();

		if ( anUpdateAvailable )
		{
			lAuthHelper.setSoftwareUpdateStatus(TrafficLightColours.YELLOW);
			// updateDesc is null when the reply had no DESC field.
			lAuthHelper.setSoftwareUpdateResponseText(updateDesc);
		}
		else
		{
			//If there is a status error, and check failed, set status to RED
			//Otherwise there is no update available, set status to GREEN
			lAuthHelper.setSoftwareUpdateStatus(TrafficLightColours.RED);
			// RED is set first and is replaced by GREEN only in the default branch.
			switch(status)
			{
				case 2:  
						lAuthHelper.setSoftwareUpdateResponseText(resources.getResourceBundle()
								.getString(UPDATES_INVALID_URL));  
					break;
				case 3:
						lAuthHelper.setSoftwareUpdateResponseText(resources.getResourceBundle()
								.getString(UPDATES_UNABLE_TO_CONNECT));
					break;
				case 4:  
						lAuthHelper.setSoftwareUpdateResponseText(resources.getResourceBundle()
							.getString(UPDATES_INVALID_RESPONSE));
					break;
				case 5:
						lAuthHelper.setSoftwareUpdateResponseText(resources.getResourceBundle()
								.getString(UPDATES_UPS_INFO_MISSING));
					break;
				default:
					lAuthHelper.setSoftwareUpdateStatus(TrafficLightColours.GREEN);
					lAuthHelper.setSoftwareUpdateResponseText(resources.getResourceBundle()
						.getString(UPDATES_AVAILABLE_UPDATES_NONE));
					
				break;
			}
		}
		return;
	}
	
	/**
	 * Splits a reply line on & into records, then each record on =, keeping the = tokens so that
	 * values ending in = padding survive. A record needs at least three tokens (name, =, value),
	 * so a bare DESC= is skipped. Example: VER=xyz== yields the tokens VER, =, xyz, =, = and the
	 * value xyz==. URL, DESC and VER values are Base64-decoded and passed through Jsoup with the
	 * basic safelist; other names are ignored.
	 */
	private void parseUpdatePath(String aDirectory) 
	{
		if (aDirectory != null )
		{
			StringTokenizer lTheUpdateRecordTokenizer = new StringTokenizer(aDirectory, kUpdateDelimiter);
			while (lTheUpdateRecordTokenizer.hasMoreTokens())
			{
				String lTheTokenizedUpdate = lTheUpdateRecordTokenizer.nextToken();	
	
				// Passing true returns the = delimiters as tokens, so the rejoin below restores
				// any = inside the value.
				StringTokenizer lTheTokenizedUpdateRecordTokenizer = new StringTokenizer(lTheTokenizedUpdate, kValueDelimiter, true);
				if (lTheTokenizedUpdateRecordTokenizer.countTokens() >= 3)
				{
					String lUpdateField = lTheTokenizedUpdateRecordTokenizer.nextToken();
					// skip the "=" delimiter
					lTheTokenizedUpdateRecordTokenizer.nextToken();
					
					StringBuilder lTheUpdateField;
					lTheUpdateField = new StringBuilder(lTheTokenizedUpdateRecordTokenizer.nextToken());
					
					while (lTheTokenizedUpdateRecordTokenizer.hasMoreTokens())
					{
						String value = lTheTokenizedUpdateRecordTokenizer.nextToken();
						lTheUpdateField.append(value);
					}
					
					if ( lUpdateField.equals( kURL ) )
					{
						// new String decodes the bytes with the platform default charset before
						// cleaning.
						updateURL = Jsoup.clean(new String(Base64.decode(lTheUpdateField.toString().toCharArray())), Safelist.basic());
						
						try
						{
							// validate the returned url
							new URL(updateURL);
						}
						catch (MalformedURLException exc)
						{
							// A value that does not parse as a URL is discarded and status is set
							// to 4.
							updateURL = null;
							status = 4;
						}
					}
					else if ( lUpdateField.equals( kDesc ) )
					{ 
						updateDesc = Jsoup.clean(new String(Base64.decode(lTheUpdateField.toString().toCharArray())), Safelist.basic());
					}
					else if ( lUpdateField.equals( kVer ) )
					{
						updateVersion = Jsoup.clean(new String(Base64.decode(lTheUpdateField.toString().toCharArray())), Safelist.basic());
					}
				}
			}
		}
	}
	
	/**
	 * This method is used to generate a simple 
	 * random number.
	 */
	public String getRandomNumber()
	{
		try
		{	
			// Generates a DES key from a fresh SecureRandom; the returned string is the Key
			// object's toString form.
			KeyGenerator keyGenerator = KeyGenerator.getInstance("DES");
			
			keyGenerator.init(new SecureRandom());
			
			Key key = keyGenerator.generateKey();	
	
			return key.toString();
		}
		catch (NoSuchAlgorithmException e) 
		{
			logger.error(e); 
			// Null is returned when the DES algorithm is unavailable.
			return null;
		}
	} 
	
	/**
	 * Writes the proxy host to SoftwareUpdate/updateProxy only when it differs from the current
	 * value. A null protocol blanks the property when a proxy is configured, and getHTTPSProxy
	 * reads a blank value as no proxy. Static synchronized, like setHTTPProxyPort, so both lock
	 * the class and their updates do not interleave.
	 */
	public static synchronized void setHTTPProxy(String protocol)
	{
		String lCurrentProxy = SoftwareUpdateCheckerHTTPS.getHTTPSProxy();
		
		if ( protocol == null )
		{
			// If we have a network Proxy servier (described by https in properties file) set it to "" 
			if ( lCurrentProxy != null )
			{
				// Need to blank out Proxy Protocol
				ServiceManager.getInstance().getConfigurationManager().setProperty("SoftwareUpdate", "updateProxy", "");
			}
		}
		else
		{
			// if it is not what is in the property set it
			if ( !protocol.equals(lCurrentProxy) )
			{
				// Set it
				ServiceManager.getInstance().getConfigurationManager().setProperty("SoftwareUpdate", "updateProxy", protocol); 
			}
		}
	}
	
	/**
	 * Examples: port 8080 with current port 80 writes 8080; port null with current 80 writes
	 * nothing; port null or empty with current 3128 writes null to clear the entry.
	 * Integer.valueOf needs a numeric string, otherwise NumberFormatException propagates.
	 */
	public static synchronized void setHTTPProxyPort(String port)
	{
		Integer lCurrentProxyPort = SoftwareUpdateCheckerHTTPS.getHTTPSProxyPort();
	
		if (   ( port != null ) ||
				 ( lCurrentProxyPort.intValue() != 80) 
			 )
	    {		
		   if ( (port != null ) && (!port.equals("")) )
		   {
				// if it is not what is in the property set it
				if ( lCurrentProxyPort == null || !port.equals(lCurrentProxyPort.toString()) )
				{
					// Set it
					ServiceManager.getInstance().getConfigurationManager().setProperty("SoftwareUpdate", "updateProxyPort", Integer.valueOf(port)); 
				}
			}
			else
			{
				// It is not set in the UI make sure it is blank in the properties file,
				ServiceManager.getInstance().getConfigurationManager().setProperty("SoftwareUpdate", "updateProxyPort", null); 
			}
		}
	}

	/**
	 * Returns the configured proxy host, or null when the key is missing, holds only whitespace,
	 * or cannot be converted to a string.
	 */
	public static String getHTTPSProxy()
	{
		String lHTTPSProxy = null;
		ConfigurationManager lConfigManager  = ServiceManager.getInstance().getConfigurationManager();
		
		try
		{
			if ( lConfigManager.containsKey("SoftwareUpdate", "updateProxy") )
			{
				lHTTPSProxy = lConfigManager.getString("SoftwareUpdate", "updateProxy");
				if ( lHTTPSProxy.trim().equals("") )
				{
					// It is blank, lets indicate we don't have one
					lHTTPSProxy = null;
				}
			}
		}
		catch (ConversionException ce)	
		{
			logger.error(ce);
		}
		
		return lHTTPSProxy;
	}
	
	/**
	 * Defaults to 80 when the key is missing or blank. Any exception during the lookup is logged
	 * and 80 is returned, so a failed conversion falls back to 80 instead of failing the check.
	 */
	public static Integer getHTTPSProxyPort()
	{
		 Integer lHTTPSProxyPort = Integer.valueOf(80);  // default port
		 ConfigurationManager lConfigManager  = ServiceManager.getInstance().getConfigurationManager();
		
		 try
		 {
			 if ( lConfigManager.containsKey("SoftwareUpdate", "updateProxyPort") )
			 {
				 String lPort = lConfigManager.getString("SoftwareUpdate", "updateProxyPort");
				 
				 if ((lPort != null) && (!lPort.trim().equals("")) )
				 {
					 logger.debug("Converting to int port value:" + lPort);
					 lHTTPSProxyPort = lConfigManager.getInt("SoftwareUpdate", "updateProxyPort");
				 }
				 else
				 {
					 logger.debug("Using default update proxy port 80");
				 }
			 }
		 }
		 catch (ConversionException ce)	
		 {
			 logger.error(ce);
		 }
		 catch (NoSuchElementException e)
		 {
			// No Port number defined in properties file
			 logger.debug("Update Proxy Port missing.  Probably blank");
		 }
		 catch (Exception e)
		 {
			 logger.error(e);
		 }
		
		 return lHTTPSProxyPort;
	}
}
