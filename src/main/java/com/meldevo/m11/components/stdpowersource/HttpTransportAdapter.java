package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.trustmanagement.TrustStoreManager;
import com.meldevo.pcns.trustmanagement.UntrustedCertificateException;
import com.meldevo.pcns.trustmanagement.UnverifiedCertificateManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpTransportAdapter implements ITransportAdapter {

	/**
	 * Capacity of each raw page buffer, so any page or packet content past 8192 chars is never
	 * parsed.
	 */
	private static final int kMaxBufferSize = 8192;
	private static final Logger logger = LogManager
			.getLogger(HttpTransportAdapter.class);
	/**
	 * Every fetch and parse method throws TransportCommException when this is null;
	 * isAddressedToMe instead returns false through its RuntimeException catch.
	 */
	protected InetAddress theHost;
	protected String protocol = "http";
	/**
	 * Set to 80 when the constructor receives null, whatever the protocol is.
	 */
	private int theHttpPort;
	/**
	 * Filled by getConfigurationSet; a later, shorter read leaves the tail of an earlier one in
	 * place, and getHttpConfigPage returns that tail too.
	 */
	private char theRawHttpConfigBuffer[] = new char[kMaxBufferSize];
	/**
	 * Filled by getControlSet, which may loop over several reads to fill it.
	 */
	private char theRawHttpControlBuffer[] = new char[kMaxBufferSize];
	/**
	 * getTheKnownNMCs returns this map itself, so callers' changes land in it directly.
	 */
	protected Map<String, String> theKnownNMCs = new HashMap<String, String>();

	/**
	 * Filled by getDataSet; only the first ret chars are copied into the "mastatus" entry.
	 */
	private char theRawHttpStatusBuffer[] = new char[kMaxBufferSize];
	/**
	 * getReader compares the first line of an error body against this text to spot a 405 that
	 * means communications are switched off.
	 */
	private static final String PCNS_DISABLED_MSG= "PCNS is not enabled";
	// Can change this value if 2 minutes is too long otherwise
	private int timeoutMs=(int)TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);
	protected ApplicationErrorHandler errorHandler;
	protected TrustStoreManager trustStoreManager;
	protected UnverifiedCertificateManager unverifiedCertManager;
	/**
	 * Reset to false at the start of each getControlSet call and reported by
	 * addedCertToKeystore().
	 */
	private Boolean addedCertToKeystore = false;

	/**
	 * 
	 * @param protocol
	 *            Http protocol
	 * @param theHost
	 *            Its Ip address
	 * @param theHttpPort
	 *            port
	 */
	public HttpTransportAdapter(String protocol, InetAddress theHost, Integer theHttpPort, 
			ApplicationErrorHandler errorHandler, TrustStoreManager trustStoreManager, UnverifiedCertificateManager unverifiedCertManager) {
		this.errorHandler = errorHandler;
		this.unverifiedCertManager = unverifiedCertManager;
		this.trustStoreManager = trustStoreManager;
		this.theHost = theHost;
		setHttpProtocol(protocol);
		// A null port means the default, so a caller passing null for HTTPS still gets 80.
		if (theHttpPort !=null) {
			this.theHttpPort = theHttpPort;
		} else {
			this.theHttpPort = 80;
		}
	}
	
	public Boolean addedCertToKeystore() {
		return this.addedCertToKeystore;
	}

	/**
	 * Decodes rawData with the platform default charset and reads up to 8192 chars in one read
	 * call. It parses them with ConfigHtmlPageParser and accepts the result only if it holds "PT".
	 * An IOException is logged and leaves result null, which becomes a TransportCommException at
	 * the end.
	 */
	public Hashtable<String, String> getConfigurationSet(byte[] rawData)
			throws TransportCommException {
		Hashtable<String, String> result = null;
		ByteArrayInputStream btIn = null;
		BufferedReader br2 = null;
		BufferedReader bufReader = null;
		InputStreamReader inputReader = null;
		CharArrayReader carReader = null;

		if (theHost == null)
			throw new TransportCommException();

		try {
			btIn = new ByteArrayInputStream(rawData);
			inputReader = new InputStreamReader(btIn);
			bufReader = new BufferedReader(inputReader);

			int ret;

			// An empty rawData array makes read return -1, so ret <= 0 and the call throws before
			// any parsing.
			ret = bufReader.read(theRawHttpConfigBuffer, 0, kMaxBufferSize);

			if (ret <= 0) {
				throw new TransportCommException(
						"getConfigurationSet - Could not read information from power source");
			}

			// Only the ret chars read by this call are wrapped, so stale content past ret is not
			// parsed.
			carReader = new CharArrayReader(theRawHttpConfigBuffer, 0, ret);
			br2 = new BufferedReader(carReader);
			result = ConfigHtmlPageParser.parse(br2);

		} catch (IOException e) {
			logger.error(e);
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
					bufReader=null;
				} catch (IOException ioe) {
					logger.info(ioe);
				}
			}
			if (btIn != null) {
				try {
					btIn.close();
					btIn=null;
				} catch (IOException ioe) {
					logger.info(ioe);
				}
			}
			if (br2 != null) {
				try {
					br2.close();
					br2=null;
				} catch (IOException ioe) {
					logger.info(ioe);
				}
			}
			if (inputReader != null) {
				try {
					inputReader.close();
					inputReader=null;
				} catch (IOException ioe) {
					logger.info(ioe);
				}
			}
		}

		// The "PT" key marks a configuration packet; getDataSet applies the inverse test.
		if ((result == null) || !(result.containsKey("PT"))) {
			throw new TransportCommException();
		}

		return result;

	}

	/**
	 * Opens url with a 120000 ms (2 minute) connect and read timeout and returns a reader over the
	 * response body in the platform default charset; the caller owns and must close it.
	 */
	public BufferedReader getReader(URL url) throws IOException {
		BufferedReader br = null;
		AgentCertificateHostnameVerifier verifier = null;
		URLConnection c = null;
		try {
			logger.info("handler.pkgs: {}", System.getProperty("java.protocol.handler.pkgs"));

	        c = url.openConnection();
	        

	        c.setConnectTimeout(timeoutMs);
	        c.setReadTimeout(timeoutMs);
			if (c instanceof HttpsURLConnection) {
				HttpsURLConnection con = (HttpsURLConnection) c;
				// Kept in a local so the IOException handler can ask whether the hostname check
				// failed.
				verifier = new AgentCertificateHostnameVerifier(true);
				con.setHostnameVerifier(verifier);
				
				con.setSSLSocketFactory(this.trustStoreManager.makeSSLSocketFactory());

			}
			br = new BufferedReader(new InputStreamReader(c.getInputStream()));
			return br;
		} catch (SSLException ex){
			logger.debug("The certificate has not been accepted, probably, for: {}", url.getHost());
			logger.debug("Exception was: {}", ex);
			X509Certificate[] chain = null;
			if(ex.getCause() instanceof UntrustedCertificateException) {
				chain = ((UntrustedCertificateException)ex.getCause()).getChain();
			}
			if(chain == null) {
				logger.warn("No cert Chain");
			} else {
				this.unverifiedCertManager.addCertificateChain(url.getHost(), Arrays.asList(chain));
				logger.warn("Clearing the chain");
			}
			throw ex;
		} catch (ConnectException ce){
			logger.debug("Failed to connect to {}", url.toString());
			logger.warn(ce);
			throw ce;
		} catch (IOException ioe) {
			//HttpURLConnection will throw an exception on bad http status like 
			// 405, 404, 500 etc
			//We want to discover if PCNS Communications are possibly disabled
			//by checking the body of the response
			//we need to understand the response body in cases of non-200 status codes
			if(c instanceof HttpURLConnection) {
				HttpURLConnection con = (HttpURLConnection) c;
				// getResponseCode can itself throw an IOException, which would then leave this
				// handler in place of ioe.
				int code = con.getResponseCode();
				logger.debug("code : {}", code);
				InputStream errorStream = con.getErrorStream();
				String responseLine = null;
				if (errorStream != null) {
					BufferedReader errorBr = new BufferedReader(new InputStreamReader(errorStream));
					// Only the first line of the error body is read, so the disabled message must
					// be on its own first line.
					responseLine = errorBr.readLine();
				}
				//if 405 check response
				if(code == 405 && PCNS_DISABLED_MSG.equals(responseLine)) {
					logger.debug("Host connection failed:{}", code);
					throw new PCNSCommsDisabledException();
				} else {
					logger.warn("Unknown response from NMS: {}:{}", code, responseLine);
				}
				
			}
			
			// verifier is non-null only for HTTPS connections; a failed host check is logged, and
			// ioe is still the exception thrown.
			if(verifier != null) {
				if(verifier.isValidHost() != true) {
					logger.warn("The Host Verifier reported an invalid Host", ioe);
					
				}
			}
			throw ioe;
		}
	}

	/**
	 * Fetches /macontrol.htm and parses it with NameValueHtmlPageParser. SocketException,
	 * PCNSCommsDisabledException and other IOExceptions become TransportCommException.
	 * SSLException is reported through errorHandler and rethrown. A MalformedURLException is only
	 * logged, so the method then returns null.
	 */
	public Hashtable<String, String> getControlSet()
			throws TransportCommException, SSLException {
		Hashtable<String, String> result = null;
		logger.trace("Entering HttpTransportAdapter.getControlSet()");
		BufferedReader bufReader = null;
		BufferedReader bufReader2 = null;
		CharArrayReader charReader = null;
		boolean retry = false;
		// Cleared before the fetch so the flag reflects only this call.
		this.addedCertToKeystore = false;
		int attempts = 0;
		if (theHost == null) {
			logger.warn("HttpTransportAdapter.getControlSet() host is null");
			throw new TransportCommException();
		}
		do {
			URL url=null;
			retry = false;
			try {
				url = new URL(protocol, theHost.getHostAddress(),
						theHttpPort, "/macontrol.htm");
				logger.trace("HttpTransportdapter.getControlSet() polling at <{}>", url.toString());
				bufReader = getReader(url);
				int ret = 0;
				int n;
				// Reads until end of stream (read returns -1) or the buffer is full. For example,
				// a 10000-char page stops at ret = 8192 and the last 1808 chars are dropped.
				while (ret < kMaxBufferSize
						&& (n = bufReader.read(theRawHttpControlBuffer, ret, kMaxBufferSize - ret)) > 0) {
					ret += n;
				}
				logger.trace("HttpTransportAdapter.getControlSet() read http page");
				// An empty body (first read returns -1) leaves ret at 0 and is treated as a failed
				// poll.
				if (ret <= 0) {
					throw new TransportCommException(
							"Could not read information from power source 1:"+url.getHost() );
				}
	
				charReader = new CharArrayReader(theRawHttpControlBuffer, 0, ret);
	
				bufReader2 = new BufferedReader(charReader);
				logger.trace("HttpTransportAdapter.getControlSet() about to parse page");
				result = NameValueHtmlPageParser.parse(bufReader2);
			} catch (MalformedURLException e) {
				logger.error("Malformed URL",e);
				
			} catch (java.net.SocketException sce) {
				logger.error("Exception connecting to {}, {} ", url, sce);
				throw new TransportCommException(
						"Could not read information from power source "
								+ protocol+theHost.getHostAddress()+theHttpPort, sce );
		
			} catch (javax.net.ssl.SSLException sslEx) {
				logger.debug("IP: {} not accepting certs", theHost.getHostAddress());
		
				// Fills {0} with the host address and {1} with the help link's onclick text. The
				// message is posted only when both the bundle and the handler exist.
				ResourceBundleWrapper areb = Utils.getUTF8ResourceBundle("com.meldevo.m11.components.omaha.i18n.OmahaEventDescriptions", Locale.getDefault());
				if ((areb != null) && (this.errorHandler != null)) {
					String message = Utils.getResourceString(areb, "NotAcceptedCertificate").replaceAll("\\{0\\}", theHost.getHostAddress()).replaceAll("\\{1\\}", ApcHelp.getOnClick(ApcHelp.NETWORK_MANAGEMENT_CARD_CONNECTION));
					this.errorHandler.put(message);
				}
				throw sslEx;
			} catch (com.meldevo.m11.components.stdpowersource.PCNSCommsDisabledException pse) {
				logger.warn("PowerChute Communications is disabled on the NMC");
				throw new TransportCommException(pse);
			} catch (IOException e) {
				logger.error(e);
				throw new TransportCommException(e);
			} catch (Exception e) {
				logger.error("Exception:", e);
				throw e;
			} catch (Throwable th) {
				logger.error("Throwable:", th);
				throw th;
			} finally {
				logger.trace("Finaly");
				if (bufReader != null) {
					try {
						bufReader.close();
						bufReader = null;
					} catch (IOException ioe) {
						logger.debug(ioe);
					}
				}
				
				if (bufReader2 != null) {
					try {
						bufReader2.close();
						bufReader2 = null;
					} catch (IOException ioe) {
						logger.debug(ioe);
					}
				}

				
				if (charReader != null) {
					charReader.close();
					charReader = null;
				}

			}
			logger.trace("Pass done for: {} retry={}",theHost.getHostAddress(), retry);
		} while (retry);
		logger.trace("Leaving HttpTransportAdapter.getControlSet()");

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.meldevo.m11.components.stdpowersource.ITransportAdapter#getDataSet(
	 * byte[])
	 */
	public Hashtable<String, String> getDataSet(byte[] rawData)
			throws TransportCommException {

		// Same steps as getConfigurationSet, but the packet goes into the status buffer and is
		// parsed as name/value pairs. The raw text is added under "mastatus". The result is
		// rejected when it holds "PT", since that marks a configuration packet.
		Hashtable<String, String> result = null;
		BufferedReader bufReader = null;
		BufferedReader bufReader2 = null;
		ByteArrayInputStream btIn = null;
		InputStreamReader inputReader = null;
		CharArrayReader carReader = null;

		if (theHost == null)
			throw new TransportCommException();

		try {
			btIn = new ByteArrayInputStream(rawData);

			inputReader = new InputStreamReader(btIn);

			bufReader2 = new BufferedReader(inputReader);

			int ret;

			ret = bufReader2.read(theRawHttpStatusBuffer, 0, kMaxBufferSize);

			if (ret <= 0) {
				throw new TransportCommException(
						"getDataSet() Could not read information from power source");
			}

			carReader = new CharArrayReader(theRawHttpStatusBuffer, 0, ret);
			bufReader = new BufferedReader(carReader);
			result = NameValueHtmlPageParser.parse(bufReader);
			// Stores only the chars read by this call.
			result.put("mastatus", new String(theRawHttpStatusBuffer, 0, ret));
		} catch (IOException e) {
			logger.error(e);
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
					bufReader=null;
				} catch (IOException ioe) {
					logger.info(ioe);
				}
			}

			if (bufReader2 != null) {
				try {
					bufReader2.close();
					bufReader2=null;
				} catch (IOException ioe) {
					logger.info(ioe);
				}
			}
			
			if (btIn != null) {
				try {
					btIn.close();
					btIn=null;
				} catch (IOException ioe) {
					logger.info(ioe);
				}
			}
			
			if (inputReader != null) {
				try {
					inputReader.close();
					inputReader=null;
				} catch (IOException ioe) {
					logger.info(ioe);
				}
			}
			
			if (carReader != null) {
				carReader.close();
				carReader=null;
			}
		}

		// A result with "PT" is a configuration packet, so it is refused here even though parsing
		// succeeded.
		if ((result == null) || (result.containsKey("PT"))) {
			throw new TransportCommException();
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.meldevo.m11.components.stdpowersource.ITransportAdapter#setControlData
	 * (java.lang.String, java.lang.Object)
	 */
	public void setControlData(String strKey, Object oValue)
			throws TransportCommException,SecurityException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldevo.m11.components.stdpowersource.ITransportAdapter#setDataSet
	 * (java.util.Hashtable)
	 */
	public void setDataSet(Hashtable<String, String> data)
			throws TransportCommException {
	}

	/**
	 * Return TRUE if the information in the packet is for this host.
	 */
	public boolean isAddressedToMe(byte rawData[]) {
		// Looks for the "PC=" field in the packet and compares the address
		// that follows it with the address of this host.
		String aValue = "";
		boolean contains = false;
		int i = 0;
		int j;
		try{
			// Finds the first "PC=" marker. If none is found, i ends at length - 3, so the test
			// below fails and the packet counts as unaddressed.
			for (i = 0; i < rawData.length - 3; i++)
			{
				if ((rawData[i] == 'P') && (rawData[i+1] == 'C') &&(rawData[i+2] == '='))
				{
					break;
				}
			}
					
			if ( ((i+3)< rawData.length))
			{
				// Copies at most 43 bytes after "PC=" (j runs 3 to 45), stopping at a newline or
				// the end of the data; each byte is cast straight to a char.
				for (j = 3; ((j <46) && ((i+j) < rawData.length) && ((char)rawData[i+j]!='\n')); j++)
				{
					aValue+=(char)rawData[i+j];
				}
				logger.trace("found ip in packet:"+aValue);
				String aHostname=null;
				try
				{
					// Turns the text into a canonical address string; a non-literal value is
					// resolved by name lookup, and a failure leaves aHostname null so the packet
					// is refused.
					aHostname = InetAddress.getByName(aValue).getHostAddress();
				}
				catch(UnknownHostException uhe)
				{
					logger.trace("unable to get full version of IP:"+aValue);
				}
				// Compared case-insensitively against the configured host's address, so
				// hexadecimal IPv6 forms in either case match.
				if ((aValue!=null) && (aHostname!=null) && (aHostname.equalsIgnoreCase(theHost.getHostAddress())))
				{
					contains=true;
					logger.trace("This packets is valid: "+aHostname);
				}
				else
				{
					contains=false;
					logger.trace("This packets is NOT valid: " + aHostname);
				}
			}
			else
			{
				contains=false;
				logger.trace("This packet doesnt contain address");
			}
		}
		catch(RuntimeException rex)
		{
			logger.debug("Exception processing packet: {}", rex);
		}
		
		return contains;
	}

	public InetAddress getHostAddress() {
		return theHost;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldevo.m11.components.stdpowersource.ITransportAdapter#getHostPort
	 * ()
	 */
	public int getHostPort() {
		return theHttpPort;
	}

	public String getHttpProtocol() {
		return protocol;
	}

	public Map<String, String> getTheKnownNMCs() {
		return theKnownNMCs;
	}

	public void setHostAddress(InetAddress a) {
		theHost = a;
	}

	public void setHostPort(Integer p) {
		theHttpPort = p;
	}

	public void setHttpProtocol(String p) {
		protocol = p;
	}

	//
	// HTTP ACCESS ACCESSOR
	//

	protected String getHttpConfigPage() {
		// Returns all 8192 chars, including unused '\0' slots and leftovers from earlier, longer
		// reads, not just the last read's content.
		return new String(theRawHttpConfigBuffer);
	}

	protected String getHttpControlPage() {
		return new String(theRawHttpControlBuffer);
	}

	protected String getHttpStatusPage() {
		return new String(theRawHttpStatusBuffer);
	}

}
