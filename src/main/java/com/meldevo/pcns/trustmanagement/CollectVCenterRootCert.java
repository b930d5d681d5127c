package com.meldevo.pcns.trustmanagement;

import com.meldevo.pcns.ServiceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches vCenter trusted root chains over REST, trying the 6.7 endpoints first and the 7.0
 * endpoints only when 6.7 yields no certificate, and hands each found root to the unverified
 * certificate store keyed by chain ID.
 */
public class CollectVCenterRootCert {
	
	private static final Logger logger = LogManager.getLogger(CollectVCenterRootCert.class);
	
	// JSON Keys
	private static final String VALUE = "value";
	private static final String CHAIN = "chain";
	private static final String CERT_CHAIN = "cert_chain";
	
	// HTTPS
	private static final String PROTOCOL = "https";
	private static final String GET = "GET";
	private static final String POST = "POST";
	private static final String SESSION_ID_HEADER_KEY = "vmware-api-session-id";
	
	// vCenter 6.7 paths
	private static final String SESSION_ID_PATH_67 = "/rest/com/vmware/cis/session";
	private static final String CHAIN_ID_67 = "/rest/vcenter/certificate-management/vcenter/trusted-root-chains";
	private static final String ROOT_CERTIFICATE_PATH_67 = "/rest/vcenter/certificate-management/vcenter/trusted-root-chains/";
	
	// vCenter 7.0 paths
	private static final String SESSION_ID_PATH_70 = "/api/session";
	private static final String CHAIN_ID_70 = "/api/vcenter/certificate-management/vcenter/trusted-root-chains";
	private static final String ROOT_CERTIFICATE_PATH_70 = "/api/vcenter/certificate-management/vcenter/trusted-root-chains/";
	
	private String username = null;
	private String password = null;
	private String hostName = null;
	
	private ServiceManager serviceManager;
	private TrustStoreManager trustStoreManager;
	private UnverifiedCertificateManager unverifiedCertificateManager;
	private CertificateUtils certUtils = new CertificateUtils();

	public CollectVCenterRootCert(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
		this.trustStoreManager = serviceManager.getTrustStoreManager();
		this.unverifiedCertificateManager = serviceManager.getUnverifiedCertificateManager();
	}
	
	/**
	 * Collects all root Certificates and adds them to the unverified certificates.
	 */
	public boolean getRootCert() {
		logger.debug("getRootCert() - start");
		
		List<String> chainIds = null;
		List<String> certs = new ArrayList<>();
		Map<String, List<X509Certificate>> chains = new HashMap<>();
		
		// initialize vCenter details
		getvCenterDetails();
		
		// first we try using vCenter 6.7 API
		// if APIs to retrieve the root chains can not be found, then execution will stop
		// and we will be able to try using the vCenter 7.0 API
		try {
			// Any failure in this block, including a null response passed to the JSON parser or a
			// missing key, is caught below and only logged, so the 7.0 attempt still runs.
			String sessionId = parseSessionIdFromResponse67( getSessionIdResponse( SESSION_ID_PATH_67 ));
			
			if ( sessionId != null ) {
				chainIds = parseChainIds67( getChainId( CHAIN_ID_67, sessionId ));
				JSONObject rootCert;
				String certString;
				X509Certificate cert;
				// One bad chain throws and abandons the remaining chain IDs for this API version;
				// chains already collected are kept.
				for ( String chainId: chainIds ) {
					rootCert = getRootCertificate( sessionId, ROOT_CERTIFICATE_PATH_67, chainId );
					certString = parseCertificateString67( rootCert );
					cert = certUtils.generateCert( certString );
					if ( cert != null ) {
						// Only the first certificate of each chain is stored, as a one-element
						// immutable list; a null result from generateCert drops that chain
						// silently.
						chains.put( chainId, List.of( cert ));
					}
				}
			} else {
				throw( new IllegalArgumentException( "Unable to retrieve sessionId" ));
			}
		} catch ( Exception e ) {
			logger.error( "getRootCert() - vCenter 6.7 API's failed to obtain root certificate" );
		}
		
		// if unable to retrieve root certificate using vCenter 6.7 API we try using vCenter 7.0 API.
		if ( !chains.isEmpty() ) {
			logger.debug( "getRootCert() - end, successfully found vCenter root Certificate using 6.7 API's" );
			// add to unverified certificate storage
			for ( String chainId: chains.keySet() ) {
				unverifiedCertificateManager.addCertificateChain( chainId, chains.get( chainId ));
			}
			// success
			return true;
		} else {
			// The map is known empty here, so anything in it afterwards came from the 7.0
			// endpoints.
			try {
				logger.debug( "getRootCert() - attempting to retrieve root certificate with 7.0 API's" );
				// The 6.7 session is not reused; a fresh session is requested from the 7.0 path.
				String sessionId = parseSessionIdFromResponse70( getSessionIdResponse( SESSION_ID_PATH_70 ));
				
				if ( sessionId != null ) {
					chainIds = parseChainIds70( getChainId( CHAIN_ID_70, sessionId ));
					JSONObject rootCert;
					String certString;
					X509Certificate cert;
					for ( String chainId: chainIds ) {
						rootCert = getRootCertificate( sessionId, ROOT_CERTIFICATE_PATH_70, chainId );
						certString = parseCertificateString70( rootCert );
						cert = certUtils.generateCert( certString );
						if ( cert != null ) {
							chains.put( chainId, List.of( cert ));
						}
					}
				} else {
					throw( new IllegalArgumentException( "Unable to retrieve sessionId" ));
				}
			} catch ( Exception e ) {
				logger.error( "getRootCert() - vCenter 7.0 API's failed to obtain root certificate" );
			}
		}
		
		// The debug message claims 7.0 success, but this branch is reached only when the 6.7
		// branch returned early did not happen.
		if ( !chains.isEmpty() ) {
			logger.debug( "getRootCert() - end, successfully found vCenter root Certificate using 7.0 API's" );
			// add to unverified certificate storage
			for ( String chainId: chains.keySet() ) {
				unverifiedCertificateManager.addCertificateChain( chainId, chains.get( chainId ));
			}
			// success
			return true;
		} else {
			logger.debug( "getRootCert() - end, failed to retrieve vCenter root Certificate" );
			// failed
			return false;
		}
	}
	
	/**
	 * Executes an StringHttpRequest to retrieve a sessionId from the vCenter server.
	 * Using in/out streams to send/receive data
	 * 
	 * @param path - REST URI
	 * @throws IOException 
	 * @throws MalformedURLException 
	 */
	protected String getSessionIdResponse( String path ) throws MalformedURLException, IOException {
		logger.debug( "getSessionId() - start" );
		
		String responseMsg = null;
		
		HttpsURLConnection conn = null;
		
		try {
			URL url = buildURL( hostName, path );
			conn = setupHttpConnection( url, POST, null );
			
			// create authentication string and base64 encode it
			String authString = username + ":" + password;
			byte[] encodedBytes = Base64.getEncoder().encode(authString.getBytes(StandardCharsets.UTF_8));
			String authStringEnc = new String( encodedBytes );
			// end up with "Basic <authenticationString>"
			conn.setRequestProperty( "Authorization", "Basic " + authStringEnc );
			
			conn.connect();
			
			int code = conn.getResponseCode();
			// Session creation is accepted with either 200 or 201.
			if ( code != 200 && code != 201 ) {
				final String responseMessage = conn.getResponseMessage();
				logger.error( "getSessionId() - Response Message: {}, Code: {}", responseMessage, code );
			} else {
				responseMsg = getResponseFromConnection( conn );
			}
		} catch ( MalformedURLException e ) {
			logger.error( "getSessionId() - MalformedURLException: {}", e);
			throw e;
		} catch ( IOException e ) {
			logger.error( "getSessionId() - IOException: {}", e);
			throw e;
		} finally {
			if ( conn != null ) {
				conn.disconnect();
				conn = null;
			}
		}
		
		logger.debug( "getSessionId() - end" );
		return responseMsg;
	}
	
	/**
	 * Executes an StringHttpRequest to retrieve all the rootChainIds from the vCenter server
	 * Using in/out streams to send/receive data
	 * 
	 * @param path - REST URI
	 * @param sessionId - vCenter session ID
	 * @throws IOException 
	 * @throws MalformedURLException 
	 */
	protected String getChainId( String path, String sessionId ) throws MalformedURLException, IOException {
		logger.debug( "getChainId() - start" );
		
		String responseMsg = null;
		
		HttpsURLConnection conn = null;
		
		try {
			final URL url = buildURL( hostName, path );
			conn = setupHttpConnection( url, GET, sessionId );
			conn.connect();
			int code = conn.getResponseCode();
			if ( code == 200 ) {
				responseMsg = getResponseFromConnection(conn);
			} else {
				final String responseMessage = conn.getResponseMessage();
				logger.error( "getChainId() - Response Message: {}, Code: {}", responseMessage, code );
			}
		} catch ( MalformedURLException e ) {
			logger.error( "getChainId() - MalformedURLException: {}", e);
			throw e;
		} catch ( IOException e ) {
			logger.error( "getChainId() - IOException: {}", e );
			throw e;
		} finally {
			if ( conn != null ) {
				conn.disconnect();
				conn = null;
			}
		}
		
		logger.debug( "getChainId() - end" );
		return responseMsg;
	}
	
	/**
	 * Executes an StringHttpRequest to retrieve a rootChain from the vCenter server
	 * Using in/out streams to send/receive data
	 * 
	 * @param sessionId - vCenter session ID
	 * @param rootCertificatePath - REST URI prefix of the root chains
	 * @param chainId - ID of the root chain appended to the path
	 * @return - root Chain in JSON format
	 * @throws IOException 
	 * @throws MalformedURLException 
	 */
	protected JSONObject getRootCertificate( String sessionId, String rootCertificatePath, String chainId ) throws MalformedURLException, IOException {
		logger.debug( "getRootCertificate() - start" );
		
		JSONObject json = null;
		// Example: prefix ".../trusted-root-chains/" plus chain ID "abc" gives
		// ".../trusted-root-chains/abc".
		String path = rootCertificatePath.concat( chainId );
		
		HttpsURLConnection conn = null;
		
		try {
			final URL url = buildURL( hostName, path );
			conn = setupHttpConnection( url, GET, sessionId );
			conn.connect();
			
			final int code = conn.getResponseCode();
			if ( code == 200 ) {
				String respMsg = getResponseFromConnection( conn );
				json = new JSONObject( respMsg );
			} else {
				final String responseMessage = conn.getResponseMessage();
				logger.error( "getRootCertificate() - Response Message: {}, Code: {}", responseMessage, code );
			}
		} catch ( MalformedURLException e ) {
			logger.error( "getRootCertificate() - MalformedURLException: {}", e );
			throw e;
		} catch ( IOException e ) {
			logger.error( "getRootCertificate() - IOException: {}", e );
			throw e;
		} finally {
			if ( conn != null ) {
				conn.disconnect();
				conn = null;
			}
		}
		
		logger.debug( "getRootCertificate() - end" );
		return json;
	}
	
	/**
	 * Parses resp string to find a session Id using vCenter 6.7 API
	 * String sample: {"value":"<session-id>"}
	 * @param resp - response string to parse
	 * @return - the vCenter sessionId
	 */
	protected String parseSessionIdFromResponse67(String resp) {
		String sessionId = null;
		
		JSONObject json = new JSONObject(resp);
		
		// Throws if the key is absent or not a string.
		sessionId = json.getString( VALUE );
		
		return sessionId;
	}
	
	/**
	 * Parses response string to find a session Id using vCenter 7.0 API
	 * String sample: "<session-id>"
	 * @param resp - The response string to parse
	 * @return - the vCenter sessionId
	 */
	protected String parseSessionIdFromResponse70(String resp) {
		String sessionId = null;
		
		// Strips every double quote, not just the surrounding pair, so a body of "abc" becomes
		// abc.
		sessionId = resp.replaceAll( "\"", "" );
		
		return sessionId;
	}
	
	/**
	 * Parses response string to retrieve all chain ids, using vCenter 6.7 API
	 * @param resp - the string to parse 
	 * Will be loaded into JSON object as
	 *  - value : JSONArray list of 
	 *      - chain_ids jsonobject
	 */
	protected List<String> parseChainIds67(String resp) {
		List<String> chainIds = new ArrayList<>();
		
		JSONObject json = new JSONObject(resp);
		// The 6.7 response wraps the array under the value key, unlike 7.0 where the body is the
		// array itself.
		JSONArray values = json.getJSONArray( VALUE );
		for ( int i = 0; i < values.length(); i++ ) {
			JSONObject obj = values.getJSONObject( i );
			chainIds.add( obj.getString( CHAIN ));
		}
		
		logger.debug( "parseChainIds67() - Found chain IDs: {}", chainIds );
		
		return chainIds;
	}
	
	/**
	 * Parses response string to retrieve all chain ids, using vCenter 7.0 API
	 * JSON array response
	 */
	protected List<String> parseChainIds70(String resp) {
		List<String> chainIds = new ArrayList<>();
		
		JSONArray values = new JSONArray( resp );
		for ( int i = 0; i < values.length(); i++ ) {
			JSONObject obj = values.getJSONObject( i );
			chainIds.add( obj.getString( CHAIN ));
		}
		
		logger.debug( "parseChainIds70() - Found chain IDs: {}", chainIds );
		
		return chainIds;
	}
	
	/**
	 * Parses the json response to retrieve the root certificate string, using vCenter 6.7 API
	 * @param json - the json object to parse 
	 * Will be loaded into JSON object:
	 * - value : JSONObject
	 *     - cert_chain : JSONObject
	 *         - cert_chain : JSONArray
	 */
	protected String parseCertificateString67( JSONObject json ) {
		String cert = null;
		
		JSONObject obj = json.getJSONObject( VALUE );
		obj = obj.getJSONObject( CERT_CHAIN );
		JSONArray array = obj.getJSONArray( CERT_CHAIN );
		// Only element 0 of the chain array is returned; an empty array throws.
		cert = array.getString( 0 );
		
		return cert;
	}
	
	/**
	 * Parses the json response to retrieve the root certificate string
	 */
	protected String parseCertificateString70( JSONObject json ) {
		String cert = null;
		
		// Unlike 6.7 there is no value wrapper; the cert_chain object is at the top level.
		JSONObject obj = json.getJSONObject( CERT_CHAIN );
		JSONArray array = obj.getJSONArray( CERT_CHAIN );
		cert = array.getString( 0 );
		
		return cert;
	}
	
	/**
	 * Initializes vCenter connection details for REST commands
	 */
	private void getvCenterDetails() {
		username = serviceManager.getAuthHelper().getVCenterUser();
		password = serviceManager.getAuthHelper().getVCenterPassword();
		hostName = serviceManager.getVirtualConfigurationManager().getServerIP();
	}
	
	/**
	 * Sets up connection.
	 * 
	 * @param method - method used for the connection (GET, POST)
	 * @param url - of the connection
	 * @param sessionId - of the connection
	 * @throws IOException 
	 */
	private HttpsURLConnection setupHttpConnection( URL url, String method, String sessionId ) throws IOException  {
		final HttpsURLConnection conn = ( HttpsURLConnection )url.openConnection();
		// Only the read timeout is set; the connect timeout stays at the platform default.
		conn.setReadTimeout( 10000 ); // milliseconds
		conn.setDoInput( true );
		conn.setUseCaches(false);
		// Trust comes from the trust store manager, so the vCenter server certificate must pass
		// its checks or every call throws an IOException.
		conn.setSSLSocketFactory( trustStoreManager.makeSSLSocketFactory() );
		conn.setRequestMethod( method );
		// The session header is omitted for null or blank IDs, which is how the session request
		// itself goes out without one.
		if ( StringUtils.isNotBlank( sessionId )) {
			conn.addRequestProperty( SESSION_ID_HEADER_KEY, sessionId );
		}
		
		return conn;
	}

	/**
	 * Reads the first line of the response body from the connection.
	 * 
	 * @throws IOException
	 */
	private String getResponseFromConnection( HttpsURLConnection conn ) throws IOException {
		InputStream inputStream = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		String respBodyFirstLine = null;
		
		inputStream = conn.getInputStream();
		isr = new InputStreamReader( inputStream );
		br = new BufferedReader( isr );
		respBodyFirstLine = br.readLine();
		
		inputStream.close();
		br.close();
		isr.close();
		
		return respBodyFirstLine;
	}

	/**
	 * Builds the url using the protocol, hostname, and path.
	 * 
	 * @throws MalformedURLException
	 */
	private URL buildURL( String hostName, String path ) throws MalformedURLException {
		// No port is given, so the HTTPS default port is used.
		var url = new URL( PROTOCOL, hostName, path );
		logger.debug( "buildURL() - url: {}", url );
		return url;
	}

}
