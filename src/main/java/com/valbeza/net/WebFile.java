/*
 * Fetches one resource at a time over HTTP or HTTPS with a hand-built HTTP/1.0 client on raw
 * sockets. What it keeps from the response depends on a mode flag set by the public get methods:
 * only the header, a parse of the HTML into title, body text, anchors, images and an ordered
 * element list, the body written to a file, or the open input stream handed to the caller.
 * getRequest runs the fixed sequence: build the URL, resolve the host, open the socket, send the
 * request, read the status line and header, then dispatch to parse or receiveData and close. The
 * header parser, the tokenizer and the file copier all read the same DataInputStream and share
 * contentCount, lineCount and connectionClosed, which decide where content ends. A deadline of
 * startTimestamp plus maxWait stops further reads, and redirects are followed by calling the same
 * get method again with the resolved Location.
 */
package com.valbeza.net;

import com.valbeza.io.ErrorLog;
import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.util.Base64;
import com.valbeza.util.PropertyList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

import org.apache.commons.ssl.SSLClient;
import org.apache.commons.ssl.TrustMaterial;

public class WebFile {
	public static final String UserAgent = "WebAgent/2.0";

	public static final String OkStatus = "Ok";
	public static final String HTTPGet = "GET";
	public static final String HTTPPost = "POST";
	public static final String HTTPHead = "HEAD";

	/**
	 * Default ports, used when neither the URL nor the proxy settings supply one (port -1).
	 */
	static final int HTTPSocket = 80;
	static final int HTTPSSocket = 443;
	/**
	 * Capacity of the links, anchors and images arrays; entries found after this many are dropped.
	 */
	static final int MaxLinks = 2000;
	/**
	 * Delimiters for text outside tags. The tokenizer returns delimiters as tokens, so "<", "!"
	 * and whitespace arrive as single tokens that skipComments and appendBodyText test for.
	 */
	static final String DefaultDelimiters = " \t\r\n<>!-";
	/**
	 * Delimiters inside a tag: they split attribute names from "=", the quote character and the
	 * closing ">".
	 */
	static final String TagDelimiters = " \t\r\n=\">";
	/**
	 * Inside a quoted value only backslash and quote split tokens, so spaces and ">" stay part of
	 * the value.
	 */
	static final String StringDelimiters = "\\\"";
	/**
	 * Character limit for getLeadingText and the point at which a summary parse stops.
	 */
	static final int LeadingTextLength = 250;
	static final long OneSecond = 1000;
	/**
	 * 5 * 60 * 1000 = 300000 ms, measured from startTimestamp by timeOutTime.
	 */
	static final long DefaultMaxWait = 5 * 60 * (OneSecond);
	static final int MinOkReturnCode = 200;
	static final int MaxOkReturnCode = 299;
	/**
	 * 400 and 407 are the two codes for which proxyAuthOk sends Proxy-Authorization and reads a
	 * second response.
	 */
	static final int BadRequest = 400;
	static final int AuthRequired = 407;
	/**
	 * File name used by receiveData when no receiveFilename is set; as a relative path it resolves
	 * against the working directory.
	 */
	static final String TempFilename = "qzhttpqz";
	static final boolean debug = false;
	static final boolean debugHTTP = false;
	static final boolean debugParse = false;

	static final String TimedOutStatus = "Timed out";
	static final int PermanentlyMovedCode = 301;
	static final int TemporarilyMovedCode = 302;

	/**
	 * Gates only writes to the shared ErrorLog; the per-page log is written either way.
	 */
	private boolean logErrors = true;

	/**
	 * Human-readable outcome; stays OkStatus until a failing step replaces it with a message,
	 * which is what isOk and isTimedOut compare.
	 */
	private String status;
	private boolean headerOnly;
	private boolean summaryOnly;
	private boolean dataOnly;
	private boolean inputStreamOnly;
	/**
	 * startTimestamp is the base of the read deadline; the four fields below it are phase
	 * milestones that the get*Time methods subtract pairwise.
	 */
	private long startTimestamp;
	private long startTime;
	private long dnsTime;
	private long connectionTime;
	private long headerTime;
	private long dataTime;
	private long maxWait;
	private Socket socket;
	private HTTPTimeoutThread timeoutThread;
	private InputStream ins;
	private BufferedInputStream bins;
	private DataInputStream inStream;
	private OutputStream outs;
	private BufferedOutputStream bouts;
	private PrintStream outStream;
	/**
	 * Set when a read fails or returns no bytes; one of the three conditions in endOfContent.
	 */
	private boolean connectionClosed;
	/**
	 * Bytes read so far. It is reset once the header has been read, so it counts body bytes only
	 * and can be compared with contentLength.
	 */
	private int contentCount;
	/**
	 * Lines read by nextLine, reset after the header; logError appends it to messages as a line
	 * number.
	 */
	private int lineCount;
	/**
	 * Delimiter set of the most recent nextToken(String) call; nextToken() and refreshTokens keep
	 * using it until another set is passed.
	 */
	private String currentDelimiters;
	private String urlString;
	private URL url;

	private InetAddress [] inetAddresses;
	private int httpReturnCode;
	private String httpReturnCodeDescription;
	private String server;
	private String serverDate;
	private String lastModified;
	private String ifModifiedSince;
	private String contentType;
	/**
	 * -1 when the header gives no Content-length or a value that does not parse; only a positive
	 * value limits reading.
	 */
	private long contentLength;
	/**
	 * Every line the tokenizer consumed, terminator included; header lines are read directly by
	 * scanHeader and never appear here.
	 */
	private StringBuffer html;
	private String title;
	private StringBuffer bodyText;
	/**
	 * Body text gathered before the current anchor opened, held so the anchor's own text can be
	 * collected separately and then rejoined.
	 */
	private String preAnchorBodyText;
	/**
	 * Set by a closing html tag on HTML content; stops parse and nextLine, and exempts the
	 * response from the Data incomplete check.
	 */
	private boolean endOfHTML;
	private String webPageUsername;
	private String webPagePassword;
	private String proxyUsername;
	private String proxyPassword;
	private String redirectedLocation;
	private boolean followRedirections;
	private boolean followPermanentRedirections;
	/**
	 * Latches true the first time timedOut sees the deadline passed.
	 */
	private boolean pageTimedOut;

	private byte[] data;

	private int linkCount;
	private String[] links;

	private boolean reportedTooManyLinks = false;
	/**
	 * Parse state; inAnchor counts open anchors, and bodyTextOk lets text into bodyText only while
	 * inBody or inTitle is true.
	 */
	private boolean inTitle;
	private boolean inBody;
	private int inAnchor;
	/**
	 * Anchor being built between an opening and a closing a tag; null when the opening tag had no
	 * href value.
	 */
	private HtmlAnchor anchor;
	private int anchorCount;
	private HtmlAnchor[] anchors;

	private int inImage;
	private int imageCount;
	private HtmlImage[] images;

	private String htmlLine;
	private StringTokenizer tokens;
	/**
	 * One-token pushback slot that nextToken returns before reading from the tokenizer.
	 */
	private String pushedBackToken;

	/**
	 * Response header lines as name/value pairs, built by getReturnCode and read back by
	 * rememberHeader.
	 */
	private HtmlTag httpResponseHeaderTag;

	/**
	 * HtmlElement wrappers for tags, comments and text in document order; getElements hands out
	 * this same list.
	 */
	private List elements;

	/**
	 * Destination path for receiveData; null selects TempFilename.
	 */
	private String receiveFilename;
	private Log webPageLog;
	private Log httpLog;
	private Log htmlTokensLog;

	private WebFileProgress webFileProgress;

/**
 * Creates the three logs and sets every per-page field through resetPage. The mode flags are
 * cleared only there, so an instance reused for a second mode keeps the earlier mode's flags set.
 */
public WebFile ( ) {
	init ( );
	return;
}
public void getHeader ( String pageUrl ) {
	setUrlString ( pageUrl );
	getHeader ( );
	return;
}
/**
 * A 301 or 302 makes getRequest return false because pageResponseOk accepts only 2xx, and that
 * failure is what lets shouldRedirect decide whether to repeat the call at the resolved Location.
 * Each redirect adds one level of recursion, and headerOnly stays true throughout.
 */
public void getHeader ( ) {
	headerOnly = true;

	if ( ! getRequest ( ) && shouldRedirect( ) ) {
		log( "getting redirected header" );
		getHeader ( getRedirectedLocation ( ) );
	}
	return;
}
public void getSummary ( String pageUrl ) {
	setUrlString ( pageUrl );
	getSummary ( );
	return;
}
/**
 * Summary mode lets parseDone stop once the leading body text reaches LeadingTextLength
 * characters.
 */
public void getSummary ( ) {
	summaryOnly = true;
	if ( ! getRequest ( ) && shouldRedirect( ) ) {
		log( "getting redirected summary" );
		getSummary ( getRedirectedLocation ( ) );
	}
	return;
}
public void getPage ( String pageUrl ) {
	setUrlString ( pageUrl );
	getPage ( );
	return;
}
/**
 * Sets no mode flag, so a text response is parsed in full; other content types are not read past
 * the header.
 */
public void getPage ( ) {
	if ( ! getRequest ( ) && shouldRedirect( ) ) {
		log( "getting redirected page" );
		getPage ( getRedirectedLocation ( ) );
	}
	return;
}
public void getFile ( String pageUrl, String filename ) {
	getFile ( pageUrl, new File( filename ) );
	return;
}
/**
 * The path stays in receiveFilename for later calls on the same instance.
 */
public void getFile ( String pageUrl, File file ) {
	log( "getting file for " + pageUrl );
	receiveFilename = file.getPath( );
	setUrlString ( pageUrl );
	getData ( );
	return;
}
public void getData ( String pageUrl ) {
	log( "getting data for " + pageUrl );
	setUrlString ( pageUrl );
	getData ( );
	return;
}

public void getData ( ) {
	log( "getting data" );
	dataOnly = true;
	if ( ! getRequest ( ) && shouldRedirect( ) ) {
		log( "getting redirected data" );
		getData ( getRedirectedLocation( ) );
	}
	return;
}
public InputStream getInputStream ( String pageUrl ) {
	setUrlString ( pageUrl );
	return getInputStream( );
}
/**
 * Leaves the socket open after the header and returns the stream positioned at the first body
 * byte, because the header was read one byte at a time. The stream is returned whether or not the
 * status code was 2xx, and the caller must call close. It is null when no connection was opened.
 */
public InputStream getInputStream ( ) {
	inputStreamOnly = true;
	if ( ! getRequest ( ) && shouldRedirect( ) ) {
		log( "getting redirected input stream" );
		getData ( getRedirectedLocation( ) );
	}
	return inStream;
}
/**
 * Each phase time is the gap between two consecutive milestones, or 0 when the later one is
 * earlier. For example, startTime 1000 and dnsTime 1040 give 40; if the connection never opened,
 * connectionTime stays 0 and getConnectionTime returns 0.
 */
public long getDnsTime ( ) {
	long time = 0;
	if ( dnsTime >= startTime ) {
		time = dnsTime - startTime;
	}
	return time;
}
public long getConnectionTime ( ) {
	long time = 0;
	if ( connectionTime >= dnsTime ) {
		time = connectionTime - dnsTime;
	}
	return  time;
}
public long getHeaderTime ( ) {
	long time = 0;
	if ( headerTime >= connectionTime ) {
		time = headerTime - connectionTime;
	}
	return time;
}
public long getDataTime ( ) {
	long time = 0;
	if ( dataTime >= headerTime ) {
		time = dataTime - headerTime;
	}
	return time;
}
/**
 * True only while status is still OkStatus; any failed step or a non-accepted return code replaces
 * it.
 */
public boolean isOk ( ) {
	log( "isOk " + status );
	return status.equals( OkStatus );
}
public boolean isTimedOut ( ) {
	log( "isTimedOut " + status );
	return status.equals( TimedOutStatus );
}
public long getMaxWait ( ) {
	return maxWait;
}
public void setMaxWait ( long maxWait ) {
	this.maxWait = maxWait;
	return;
}
public String getStatus ( ) {
	return new String( status );
}
/**
 * The String copy constructor throws NullPointerException on a null argument; the other copying
 * setters share this rule.
 */
public void setUrlString ( String pageUrl ) {
	urlString = new String( pageUrl );
	return;
}
public String getUrlString ( ) {
	return urlString;
}
public URL getURL ( ) {
	return url;
}
public void setUsername ( String username ) {
	webPageUsername = new String( username );
	return;
}
public String getUsername ( ) {
	return webPageUsername;
}
public void setPassword ( String password ) {
	webPagePassword = new String( password );
	return;
}
public String getPassword ( ) {
	return webPagePassword;
}
public void setProxyUsername ( String username ) {
	proxyUsername = new String( username );
	return;
}
public String getProxyUsername ( ) {
	return proxyUsername;
}
public void setProxyPassword ( String password ) {
	proxyPassword = new String( password );
	return;
}
public String getProxyPassword ( ) {
	return proxyPassword;
}
public void setInetAddresses ( InetAddress [] inetAddresses ) {
	this.inetAddresses = inetAddresses;
	return;
}
public InetAddress[] getInetAddresses ( ) {
	return inetAddresses;
}
public HtmlTag getHttpResponseHeader ( ) {
	return httpResponseHeaderTag;
}
public void setServer ( String server ) {
	this.server = new String( server );
	return;
}
public String getServer ( ) {
	return server;
}
public String getServerDate ( ) {
	return serverDate;
}
public void setLastModified ( String lastModified ) {
	this.lastModified = new String( lastModified );
	return;
}
public String getLastModified ( ) {
	return lastModified;
}
public void setIfModifiedSince ( String ifModifiedSince ) {
	this.ifModifiedSince = new String( ifModifiedSince );
	return;
}
public String getIfModifiedSince ( ) {
	return ifModifiedSince;
}
public void setContentType ( String contentType ) {
	this.contentType = new String( contentType );
	return;
}
public String getContentType ( ) {
	return contentType;
}
public void setContentLength ( long contentLength ) {
	this.contentLength = contentLength;
	return;
}
public long getContentLength ( ) {
	return contentLength;
}
public long getContentCount ( ) {
	return contentCount;
}
public int getHttpReturnCode ( ) {
	return httpReturnCode;
}
public String getHttpReturnCodeDescription ( ) {
	return httpReturnCodeDescription;
}
public boolean isRedirected ( ) {
	return isPermanentlyRedirected( ) || isTemporarilyRedirected( );
}
public boolean isTemporarilyRedirected ( ) {
	return getHttpReturnCode( ) == TemporarilyMovedCode;
}
public boolean isPermanentlyRedirected ( ) {
	return getHttpReturnCode( ) == PermanentlyMovedCode;
}
public String getRedirectedLocation ( ) {
	String redirectedLocation;

	try {
		if ( this.redirectedLocation != null && this.redirectedLocation.length( ) > 0 ) {
			log( "getting redirected location for " + this.redirectedLocation );
		}
		redirectedLocation = new URL( getURL( ), this.redirectedLocation ).toString( );
		log( "                   new location " + redirectedLocation );

	} catch ( MalformedURLException ex ) {
		logError( "redirected to bad url \""+ this.redirectedLocation + "\"", ex );

		redirectedLocation = "";
	}

	return redirectedLocation;
}
public boolean getFollowRedirections ( ) {
	return followRedirections;
}
public void setFollowRedirections ( boolean followRedirections ) {
	this.followRedirections = followRedirections;
	return;
}
public boolean getFollowPermanentRedirections ( ) {
	return followPermanentRedirections;
}
public void setFollowPermanentRedirections ( boolean followPermanentRedirections ) {
	this.followPermanentRedirections = followPermanentRedirections;
	return;
}
/**
 * A 301 redirects if either flag allows it. With followPermanentRedirections false and
 * followRedirections true, code 301 fails the first test but passes the second, so the result is
 * true.
 */
boolean shouldRedirect ( ) {
	boolean redirect = ( ( isPermanentlyRedirected( ) && followPermanentRedirections )
						 || ( isRedirected( ) && followRedirections ) );
	log( "should redirect: " + redirect );

	return redirect;
}
public void setHTML ( String html ) {
	this.html = new StringBuffer( html );
	return;
}
/**
 * Text of the lines the tokenizer consumed, with their line terminators.
 */
public String getHTML ( ) {
	return html.toString( );
}
public void setTitle ( String title ) {
	this.title = new String( title );
	return;
}
public String getTitle ( ) {
	return new String( title );
}
public void setWebFileProgress ( WebFileProgress webFileProgress ) {
	this.webFileProgress = webFileProgress;
	return;
}
public WebFileProgress getWebFileProgress ( ) {
	return webFileProgress;
}
public String getBodyText ( ) {
	String bodyTextString = new String( bodyText );
	return bodyTextString.trim( );
}
/**
 * Cuts at 250 characters before trimming, so the result can be shorter: a 300-character body with
 * 5 leading spaces yields 245 characters.
 */
public String getLeadingText ( ) {
	String leadingText;
	if ( bodyText.length( ) > LeadingTextLength ) {
		leadingText = new String( bodyText.toString( ).substring( 0, LeadingTextLength ) );
	} else {
		leadingText = new String( bodyText.toString( ) );
	}
	return leadingText.trim( );
}
/**
 * The copy is sized to the count, so callers never see the unused null slots of the fixed-size
 * array.
 */
public String[] getLinks ( ) {
	String[] linksCopy = new String[ linkCount ];
	for ( int i = 0; i < linkCount; i++ ) {
		linksCopy[ i ] = links[ i ];
	}
	return linksCopy;
}
public HtmlAnchor[] getAnchors ( ) {
	HtmlAnchor[] anchorsCopy = new HtmlAnchor[ anchorCount ];
	for ( int i = 0; i < anchorCount; i++ ) {
		anchorsCopy[ i ] = anchors[ i ];
	}
	return anchorsCopy;
}
public boolean getHeaderOnly ( ) {
	return headerOnly;
}
public boolean getSummaryOnly ( ) {
	return summaryOnly;
}
public String getReceiveFilename ( ) {
	return receiveFilename;
}
public void setReceiveFilename ( String receiveFilename ) {
	this.receiveFilename = receiveFilename;
	return;
}
/**
 * Returns the live list rather than a copy, so further parsing on this instance changes what the
 * caller holds.
 */
public List getElements ( ) {
	return elements;
}
/**
 * The whole Content-type value must match one of these strings; a value carrying parameters such
 * as a charset matches none, and an absent header leaves an empty string that matches none.
 */
public boolean contentIsHTML ( ) {
	return contentType.equalsIgnoreCase( "www/source" )
		|| contentType.equalsIgnoreCase( "text/html" );
}
public boolean contentIsText ( ) {
	return contentType.equalsIgnoreCase( "www/source" )
		|| contentType.equalsIgnoreCase( "text/html" )
		|| contentType.equalsIgnoreCase( "text/plain" );
}
public boolean contentIsImage ( ) {
	return contentType.equalsIgnoreCase( "video/mpeg" )
		|| contentType.equalsIgnoreCase( "image/jpeg" )
		|| contentType.equalsIgnoreCase( "image/x-tiff" )
		|| contentType.equalsIgnoreCase( "image/x-rgb" )
		|| contentType.equalsIgnoreCase( "image/x-xbm" )
		|| contentType.equalsIgnoreCase( "image/gif" )
		|| contentType.equalsIgnoreCase( "application/postscript" );
}
public boolean contentIsBinary ( ) {
	return contentType.equalsIgnoreCase( "application/bin" );
}
/**
 * Reads the status line and header. 2xx succeeds at once; 400 or 407 sends a Proxy-Authorization
 * line and the result becomes whatever pageResponseOk reads next. Any other code, such as 301,
 * returns false.
 */
public boolean proxyAuthOk ( String credentials ) {
	boolean ok = false;
	logHTTP( "checking for proxy authorization request" );

	try {
		boolean needAuthorization = false;
		httpReturnCode = getReturnCode ( );
		logHTTP( "httpReturnCode: " + httpReturnCode );

		if ( httpReturnCode >= MinOkReturnCode && httpReturnCode <= MaxOkReturnCode ) {
			ok = true;
			logHTTP( "good response; no authorization needed" );

		} else if ( httpReturnCode == BadRequest || httpReturnCode == AuthRequired ) {
			needAuthorization = true;
			ok = true;
			logHTTP( "authorization required" );
		}

		if ( needAuthorization ) {
			String authStr = "Proxy-Authorization: Basic " + credentials;
			output( authStr );
			logHTTP( "Sent: Proxy-Authorization" );

			ok = pageResponseOk ( );
		}
	} catch ( Exception ex ) {
		status = "Got invalid status (" + httpReturnCode + ")";
		logError( status, ex );
	}

	return ok;
}
/**
 * Closes the outer streams before the raw streams and the socket, nulling each so a second call
 * skips it. An IOException at one step skips all the steps after it.
 */
public void close ( ) {
	try {
		if ( inStream != null ) {
			inStream.close( );
			inStream = null;
		}
		if ( ins != null ) {
			ins.close( );
			ins = null;
		}
		if ( outStream != null ) {
			outStream.close( );
			outStream = null;
		}
		if ( outs != null ) {
			outs.close( );
			outs = null;
		}
		if ( timeoutThread != null ) {
			timeoutThread.stop( );
		}
		if ( socket != null ) {
			socket.close( );
			socket = null;
		}
	} catch ( IOException ex ) {
		logError( ex );
	}

	logHTTP( "Connection closed" );
	return;
}

public void logSystemProperties ( ) {

	Properties props = System.getProperties( );
	PropertyList propList  =  new PropertyList( props );
	Iterator propertyNames = propList.propertyNamesList( ).iterator( );
	log( "system properties:" );

	String propName;
	String prop;
	while ( propertyNames.hasNext( ) ) {
		propName = (String)propertyNames.next( );
		prop = System.getProperty( propName );
		log( "system. getProperty ( " + propName + " ) is " + prop );
	}
	return;
}
/**
 * Only the exact string "true" in the proxySet system property turns proxy mode on.
 */
public boolean isProxySet ( ) {

	String value = System.getProperty( "proxySet" );
	boolean proxySet = ( value != null && value.equals( "true" ) );

	log( "proxySet: " + proxySet );

	return proxySet;
}
/**
 * Tries the proxyHost property first, then http.proxyHost; a null result reaches dnsOk, which
 * reports Unknown local host.
 */
public String getProxyHost ( ) {

	String host = System.getProperty( "proxyHost" );
	if ( host == null || host.length( ) <= 0 ) {
		host = System.getProperty( "http.proxyHost" );
	}

	log( "proxy host: " + host );

	return host;
}
/**
 * Returns -1 when neither property is set or the value is not a whole number, and getRequest then
 * falls back to the default port.
 */
public int getProxyPort ( ) {

	int port;
	String portStr;
	try {
		portStr = System.getProperty( "proxyPort" );
		if ( portStr == null || portStr.length( ) <= 0 ) {
			portStr = System.getProperty( "http.proxyPort" );
		}
		if ( portStr != null ) {
			port = getNumber( portStr );
		} else {
			port = -1;
		}
	} catch ( Exception ex ) {
		port = -1;
	}

	log( "proxy port: " + port );

	return port;
}
public void setLogErrors ( boolean logErrors ) {
	this.logErrors = logErrors;
	return;
}

private void init( ) {

	webPageLog = new Log( "webfile" );
	httpLog = new Log( "webhttp" );
	htmlTokensLog = new Log( "htmltokens" );

	resetPage( );
	urlString = "";

	return;
}
/**
 * Allocates fresh MaxLinks-sized arrays and restores both redirect flags to true; init is its only
 * caller.
 */
private void resetPage( ) {
	status = OkStatus;
	headerOnly = false;
	summaryOnly = false;
	dataOnly = false;
	inputStreamOnly = false;
	socket = null;
	timeoutThread = null;
	ins = null;
	bins = null;
	inStream = null;
	outs = null;
	bouts = null;
	outStream = null;
	connectionClosed = false;
	contentCount = 0;
	lineCount = 0;
	startTimestamp = 0;
	startTime = 0;
	dnsTime = 0;
	connectionTime = 0;
	headerTime = 0;
	dataTime = 0;
	maxWait = DefaultMaxWait;
	currentDelimiters = DefaultDelimiters;
	url = null;
	endOfHTML = false;
	pageTimedOut = false;

	httpReturnCode = 0;
	httpReturnCodeDescription = "";
	server = "";
	serverDate = "";
	lastModified = "";
	ifModifiedSince = "";
	contentType = "unknown";
	contentLength = -1;
	redirectedLocation = "";
	followRedirections = true;
	followPermanentRedirections = true;

	html = new StringBuffer( "" );
	bodyText = new StringBuffer( "" );
	title = "";

	links = new String[ MaxLinks ];

	anchors = new HtmlAnchor[ MaxLinks ];

	images = new HtmlImage[ MaxLinks ];

	httpResponseHeaderTag = null;

	elements = new Vector( );

	return;
}
/**
 * Runs one full request cycle and returns true only when the header was accepted and, outside
 * input-stream mode, the body was handled without error or shortfall.
 */
private boolean getRequest( ) {

	boolean ok = false;
	boolean parseOk = true;
	// Only these per-response fields are reset here. Parse results such as title, anchors and
	// elements keep accumulating across requests and redirects on the same instance.
	httpReturnCode = 0;
	httpReturnCodeDescription = "";
	endOfHTML = false;
	connectionClosed = false;
	contentCount = 0;
	contentLength = -1;

	if ( headerOnly ) {
		log( "Getting head" );
	} else {
		log( "Getting page" );
	}
	log( "            for " + urlString );

	// A string that is not a valid URL becomes a file URL with an empty host, which then fails the
	// DNS check; a null URL skips the whole cycle.
	url = makeUrl( urlString );

	if ( url != null ) {
		log( "url is " + url.toString( ) );

		boolean useProxyAuthorization = false;
		String proxyIPAddr = "";
		int proxyPortNum = 0;
		String proxyAuthorization = "";
		// Through a proxy, the connection goes to the proxy host, and any proxy credentials are
		// Base64-encoded as user:password.
		if ( isProxySet( ) ) {
			proxyIPAddr = getProxyHost( );
			proxyPortNum =  getProxyPort( );

			if ( proxyUsername != null
					&& proxyUsername.length( ) > 0
					&& proxyPassword != null
					&& proxyPassword.length( ) > 0 ) {
				useProxyAuthorization = true;
				String credentials = proxyUsername + ':' + proxyPassword;
				proxyAuthorization = Base64.toString( credentials.getBytes( ) );
				log( "using proxy authorization" );
			}

			log( "using proxy" );

		} else {
			proxyIPAddr = url.getHost( );
			proxyPortNum = url.getPort( );
		}

		if ( proxyPortNum == -1 ) {
			if ( urlString.startsWith( "https:" ) ) {
				proxyPortNum = HTTPSSocket;
			} else {
				proxyPortNum = HTTPSocket;
			}
		}

		log( "host is " + proxyIPAddr );
		log( "port is " + proxyPortNum );

		// The read deadline is counted from here, so DNS and connect time also use up maxWait.
		startTimestamp = ( new Date( ) ).getTime( );
		startTime = System.currentTimeMillis( );
		if ( dnsOk( proxyIPAddr ) ) {
			dnsTime = ( new Date( ) ).getTime( );
			if ( openConnection( urlString, proxyIPAddr, proxyPortNum ) ) {
				connectionTime = System.currentTimeMillis( );
				requestPage( );
 				if ( useProxyAuthorization ) {
					parseOk = proxyAuthOk( proxyAuthorization );
				} else {
					parseOk = pageResponseOk( );
				}
				if ( parseOk ) {
					headerTime = System.currentTimeMillis( );
					// Input-stream mode stops right after the header and skips the close at the
					// end, leaving the socket for the caller.
					if ( inputStreamOnly ) {
						ok = true;

					} else {
						// Data mode copies the body to a file; text content is parsed unless only
						// the header was requested; any other content type is left unread.
						if ( dataOnly ) {
							parseOk = receiveData( );
						} else if ( contentIsText( ) && ! headerOnly ) {
							parse( );
						}
						dataTime = System.currentTimeMillis( );
						// Flags a short body, for example Content-length 5000 when the connection
						// closed after 3000 body bytes, unless parsing stopped at a closing html
						// tag.
						if ( contentLength > 0 && contentCount < contentLength
								&& ! headerOnly && ! inputStreamOnly && ! endOfHTML ) {
							status = "Data incomplete";
							logError( status );
							ok = false;
						} else if ( parseOk ) {
							ok = true;
						}
					}
				}
			}
			if ( ! inputStreamOnly ) {
				close( );
			}
		}

	}

	log( "got request: " + ok );

	return ok;
}
/**
 * A host whose first character is a digit is taken as a literal address and not looked up; any
 * other host is resolved with getAllByName and the addresses are stored. A null or empty host
 * fails with Unknown local host.
 */
private boolean dnsOk( String host ) {
	boolean dnsOk = false;

	if ( host != null && host.length() > 0 ) {

		log( "checking DNS for host " + host );

		try {
			char first = host.charAt( 0 );
			if ( first >= '0' && first <= '9' ) {
				dnsOk = true;
			} else {
				InetAddress.getLocalHost( );
				try {
					InetAddress[] inetAddresses = InetAddress.getAllByName( host );
					setInetAddresses( inetAddresses );
					dnsOk = true;
					int size = inetAddresses.length;
					if ( size > 1 ) {
						logHTTP( host + " is a multi-homed host with " + size + " addresses." );
					}
					for ( int i = 0;  i < size;  i++ ) {
						logHTTP( host + " address: " + inetAddresses[ i ] );
					}
				} catch ( UnknownHostException ex ) {
					status = "Unknown host (DNS error)";
					logError( status + ": " + host + ": " + ex );
				}
			}
		} catch ( Exception ex ) {
			status = "Unknown local host";
			logError( status, ex );
		}
	} else {
		status = "Unknown local host";
		logError( status );
	}

	return dnsOk;
}
/**
 * Returns true only when the socket and both stream chains exist; on any failure the timeout
 * thread is stopped and status holds the reason.
 */
private boolean openConnection( String pageUrl, String ip, int port ) {
	boolean connectionOpen = false;

	logHTTP( "Opening connection" );

	html = new StringBuffer( "" );
	status = OkStatus;
	try {
		logHTTP( "Contacting HTTP server at " + ip );
		if ( pageUrl.startsWith( "https:" ) ) {
			// The version is compared as a string; the exception thrown here ends in the generic
			// handler below, which keeps this message.
			if ( JRE.getJavaVersion().compareTo("1.5") < 0 ) {
				status = "The update url requires Java 1.5 or later.";
				logError( status );
				throw new Exception( status );
			}
			SSLClient sslClient = new SSLClient();
			sslClient.addTrustMaterial( TrustMaterial.DEFAULT );
			socket = (SSLSocket) sslClient.createSocket( ip, port );
		} else {
			socket = new Socket( ip, port );
		}
		// The timeout thread gets the socket and the absolute deadline from timeOutTime.
		timeoutThread = new HTTPTimeoutThread( socket, timeOutTime( ) );

		try {
			logHTTP( "Opening streams" );

			// Reads go through the DataInputStream over a buffer, and writes go through a
			// PrintStream that output flushes after every line.
			ins = socket.getInputStream( );
			bins = new BufferedInputStream( ins );
			inStream = new DataInputStream( bins );

			outs = socket.getOutputStream( );
			bouts = new BufferedOutputStream( outs );
			outStream = new PrintStream( bouts );

			connectionOpen = true;
		} catch ( IOException ex ) {
			status = "Unable to connect. Firewall blocking HTTP?";
			logError( "Unable to create HTTP stream", ex );
		}
	} catch ( UnknownHostException ex ) {
		status = "Unknown host";
		logError( ": " + ip );
	} catch ( SocketException ex ) {
		status = "HTTP server not available";
		logError( status + " at " + ip );
	} catch ( Exception ex ) {
		// This compares references: it is true only while status still points at the constant
		// assigned above, so a message set earlier in the try survives.
		if ( status == OkStatus ) {
			status = "Unable to connect to server";
		}
		logError( status, ex );
	}

	if ( timeoutThread != null && ! connectionOpen ) {
		timeoutThread.stop( );
	}

	return connectionOpen;
}
/**
 * Builds an HTTP/1.0 request. Without a proxy the request line carries only the path and query,
 * for example GET /a/b?q=1 HTTP/1.0; through a proxy it carries the whole URL. No keep-alive
 * header is sent, so without a Content-length the body ends when the server closes the connection.
 */
private void requestPage( ) {
	String command;
	if ( headerOnly ) {
		command = HTTPHead;
	} else {
		command = HTTPGet;
	}

	int messageLength = 0;
	String message = "";

	String filename;
	if ( isProxySet( ) ) {
		filename = url.toString( );
	} else {
		filename = trimReference( url.getFile( ) );
	}
	log( "request url is " + filename );

	output( command + " " + filename + " HTTP/1.0" );
	output( "Host:" + url.getHost( ) );

	String ifModifiedSince = getIfModifiedSince( );
	if ( ifModifiedSince != null && ifModifiedSince.length( ) > 0 ) {
		output( "If-Modified-Since: " + getIfModifiedSince( ) );
	}

	// Data mode accepts any type; other modes list one Accept line per type.
	if ( dataOnly ) {
		acceptMimeType( "*/*" );
	 } else {
		acceptMimeType( "www/source" );
		acceptMimeType( "text/html" );
		acceptMimeType( "text/plain" );
		acceptMimeType( "video/mpeg" );
		acceptMimeType( "image/jpeg" );
		acceptMimeType( "image/x-tiff" );
		acceptMimeType( "image/x-rgb" );
		acceptMimeType( "image/x-xbm" );
		acceptMimeType( "image/gif" );
		acceptMimeType( "application/postscript" );
		acceptMimeType( "application/bin" );
		acceptMimeType( "application/octet-stream" );
	 }

	output( "User-Agent: " + UserAgent );

	 // Page credentials go out as Basic authorization, Base64 of user:password, only when both
	 // parts are non-empty.
	 if ( webPageUsername != null && webPageUsername.length( ) > 0
		 && webPagePassword != null && webPagePassword.length( ) > 0
		) {
		 String credentials = webPageUsername + ':' + webPagePassword;
		 output( "Authorization: Basic " + Base64.toString( credentials.getBytes( ) ) );
	 }

	if ( isProxySet( ) && proxyUsername != null && proxyUsername.length( ) > 0
			&& proxyPassword != null && proxyPassword.length( ) > 0 ) {
		String proxyCredentials = proxyUsername + ':' + proxyPassword;
		output( "Proxy-Authorization: Basic " + Base64.toString( proxyCredentials.getBytes( ) ) );
	}

	if ( command.equalsIgnoreCase( HTTPPost ) ) {
		String contentType = "text/html";
		output( "Content-type: " + contentType );
		output( "Content-length: " + messageLength);
		output( "" );
		outStream.print( message );
		outStream.flush( );
	} else {
		// The empty line ends the request header.
		output( "" );
	}
	StringBuffer strLogMsg = new StringBuffer( "Sent " );
	strLogMsg.append( command );
	strLogMsg.append( " request for " );
	strLogMsg.append( urlString );
	logHTTP( strLogMsg.toString( ) );
	return;
}
private void acceptMimeType( String mimeType ) {
	output( "Accept: " + mimeType );
	return;
}
/**
 * Accepts only 2xx. Counters are reset afterwards so body counting starts at zero.
 */
private boolean pageResponseOk ( ) {
	boolean ok = false;

	logHTTP( "Getting HTTP response" );

	try {
		httpReturnCode = getReturnCode ( );
		if ( httpReturnCode >= MinOkReturnCode && httpReturnCode <= MaxOkReturnCode ) {
			ok = true;
		}
		logHTTP( "HTTP return code: " + httpReturnCode );
	} catch ( Exception ex ) {
		status = "Unable to get response from server";
		logError( "Bad HTTP header", ex );
	}

	lineCount = 0;
	contentCount = 0;

	logHTTP( "Finished getting HTTP response; ok: " + ok );
	return ok;
}
/**
 * Reads the status line, takes the text between its first two spaces as the code, and then always
 * reads the rest of the header, so Location and Content-type are available even for error codes.
 * Returns 0 when no line could be read.
 */
private int getReturnCode ( ) {
	String s;
	int result = 0;

	try {
		s = nextLineTrimmed( );

		if ( s != null ) {
			int pos1 = s.indexOf( ' ' );
			int pos2;
			if ( pos1 >= 0 ) {
				pos2 = s.indexOf( ' ', pos1 + 1 );
			} else {
				pos2 = -1;
			}
			// For "HTTP/1.1 404 Not Found", pos1 is 8 and pos2 is 12, giving code 404 and
			// description "Not Found". "HTTP/1.0 200" has no second space, so it is rejected and
			// the header is not scanned.
			if ( pos1 >= 0 && pos2 >= 0 ) {
				try {
					result = getNumber( s.substring( pos1 + 1, pos2 ) ) ;

					httpReturnCodeDescription = s.substring( pos2 + 1 ).trim( ) ;
					logHTTP( "HTTP return code: \"" + result + " " + httpReturnCodeDescription + "\"" );

					if ( result >= MinOkReturnCode && result <= MaxOkReturnCode ) {
						logHTTP( "good return code" );
					} else if ( result ==  AuthRequired ) {
						logHTTP( "authorization required" );
					} else if ( result ==  BadRequest ) {
						logHTTP( "bad request" );
					} else if ( result ==  PermanentlyMovedCode && followPermanentRedirections ) {
						logHTTP( "Redirected permanently" );
					} else if ( result ==  TemporarilyMovedCode && followRedirections  ) {
						logHTTP( "Redirected temporarily" );
					} else {
						status = "Bad return code: " + s;
						logHTTP( status );
						logError( status );
					}

					List httpResponseHeader = scanHeader( );
					httpResponseHeaderTag = new HtmlTag( "httpHeader", httpResponseHeader );
					rememberHeader( httpResponseHeaderTag );

				} catch ( Exception ex ) {
					if ( s == null ) {
						status = "Header incomplete";
						logError( status );
					} else {
						status = "Got invalid status: " + s;
						logError( status, ex );
					}
				}
			} else {
				status = "Got invalid status: " + s;
				logError( status );
			}
		}
	} catch ( Exception ex ) {
		status = "Bad header received";
		logError( status, ex );
	}

	// The header is done, so line and byte counts restart for the body.
	lineCount = 0;
	contentCount = 0;

	return result;
}
/**
 * Alternates between collecting text up to the next "<" and reading one tag, then dispatches on
 * the tag name. End tags arrive with a leading slash because "/" is not a tag delimiter, so </a>
 * has the name "/a".
 */
private void parse ( ) {
	HtmlTag tag;

	logParse( "Starting parse" );

	while ( ! parseDone( ) ) {
		scanToTagStart( );
		tag = scanTag( );
		if ( tag != null ) {
			if ( tag.nameIs( "a" )
				 || tag.nameIs( "anchor" )
				 || tag.nameIs( "area" )
			   ) {
				scanAnchor( tag );
			} else if ( tag.nameIs( "/a" )
				 || tag.nameIs( "/anchor" )
				 || tag.nameIs( "/area" )
			   ) {
				scanEndAnchor( );
			} else if ( tag.nameIs( "img" ) ) {
				scanImage( tag );
			} else if ( tag.nameIs( "/title" ) ) {
				scanEndTitle( );
			} else if ( tag.nameIs( "title" ) ) {
				scanTitle( );
			} else if ( tag.nameIs( "/body" ) ) {
				scanEndBody( );
			} else if ( tag.nameIs( "body" ) ) {
				scanBody( );
			} else if ( tag.nameIs( "/html" ) && contentIsHTML( ) ) {
				endOfHTML = true;
			}
		}
		webPageLog.flush( );
		Thread.yield();

	}

	logParse( "Ending parse" );
	return;
}
/**
 * Stops at a closing html tag, at end of content, in summary mode once the leading text reaches
 * 250 characters, or when the tokenizer has nothing left.
 */
private boolean parseDone ( ) {
	boolean parseDone = endOfHTML || endOfContent ( );
	if ( ! parseDone ) {
		parseDone = summaryOnly && getLeadingText ( ).length( ) >= LeadingTextLength;
	}
	if ( ! parseDone ) {
		parseDone = ! moreTokens ( );
	}
	return parseDone;
}
private List scanHeader ( ) {
	List httpResponseHeader = null;
	String headerName;
	String value;
	int colonPos;
	HtmlAvPair av;

	String s = nextLineTrimmed( );
	while ( s != null && s.length( ) > 0 ) {
		colonPos = s.indexOf( ':' );
		if ( colonPos >= 0 ) {
			headerName = s.substring( 0, colonPos ).trim( );
			value = s.substring( colonPos + 1 ).trim( );
			if ( headerName.length( ) > 0 ) {
				if ( httpResponseHeader == null ) {
					httpResponseHeader = new Vector( );
				}
				av = new HtmlAvPair( headerName, value, false );
				httpResponseHeader.add( av );
			}
		}
		s = nextLineTrimmed ( );
		Thread.yield();
  	}

	logParse( "Scanned HTTP header" );

	return httpResponseHeader;
}
/**
 * A missing header becomes an empty string, or -1 for the length; the progress total is set only
 * for a positive length.
 */
private void rememberHeader( HtmlTag httpHeaderTag ) {
	server = getHttpHeaderString( httpHeaderTag, "Server" );
	serverDate = getHttpHeaderString( httpHeaderTag, "Date" );
	lastModified = getHttpHeaderString( httpHeaderTag, "Last-modified" );
	contentType = getHttpHeaderString( httpHeaderTag, "Content-type" );
	redirectedLocation = getHttpHeaderString( httpHeaderTag, "Location" );
	contentLength = getHttpHeaderInt( httpHeaderTag, "Content-length" );
	log( "server: " + server );
	if ( redirectedLocation != null && redirectedLocation.length( ) > 0 ) {
		log( "redirected location: " + redirectedLocation );
	}

	if ( contentLength > 0 && webFileProgress != null ) {
		webFileProgress.setTotalBytes( contentLength );
	}

	return;
}
private String getHttpHeaderString( HtmlTag httpHeaderTag, String name ) {
	String value;
	HtmlAvPair av = httpHeaderTag.getAvPair( name );
	if ( av != null ) {
		value = av.getValue( );
	} else {
		value = "";
	}
	return value;
}
/**
 * An empty or non-numeric value, or one outside int range, throws NumberFormatException and yields
 * -1.
 */
private int getHttpHeaderInt( HtmlTag httpHeaderTag, String name ) {
	String strValue = getHttpHeaderString( httpHeaderTag, name );
	int value;
	try {
		value = new Integer( strValue );
	} catch ( NumberFormatException ex ) {
		value = -1;
	}
	return value;

}
/**
 * Saves the body text so far and clears it, so the text inside the anchor collects alone until
 * scanEndAnchor.
 */
private void scanAnchor ( HtmlTag tag ) {
	HtmlAvPair av;

	logParse( "Scanning anchor" );

	inAnchor++;
	av = tag.getAvPair( "href" );
	if ( av != null && av.getValue() != null ) {
		this.anchor = new HtmlAnchor( );
		this.anchor.setHref( av.getValue( ) );
	} else {
		this.anchor = null;
		logError( "Error: empty anchor" );
	}

	preAnchorBodyText = new String( bodyText );
	clearBodyText( );

	return;
}
/**
 * Restores the saved text and appends the anchor text, so body text still reads in order: saved
 * "See" plus anchor text "docs" becomes "See docs" through the space rule in appendBodyText. Only
 * anchors that had an href are stored, up to MaxLinks.
 */
private void scanEndAnchor ( ) {
	if ( inAnchor > 0 ) {
		inAnchor--;
		if ( this.anchor != null ) {
			this.anchor.setText( bodyText.toString( ).trim( ) );
		}
		clearBodyText( );
		appendBodyText( preAnchorBodyText );
		if ( this.anchor != null ) {
			appendBodyText( this.anchor.getText( ) );
		}

			if ( anchorCount < MaxLinks && this.anchor != null ) {
				anchors[ anchorCount++ ] = anchor;
			}
	} else {
		String errorMsg = "Error: end of anchor without start";
		logError( errorMsg );
		log( htmlTokensLog, errorMsg );
	}

	logParse( "Scanned anchor" );

	return;
}
/**
 * Records the src value of each image tag that has one, up to MaxLinks.
 */
private void scanImage ( HtmlTag tag ) {
	HtmlAvPair av;

	logParse( "Scanning image" );

	inImage++;
	av = tag.getAvPair( "src" );
	if ( av != null && av.getValue( ) != null ) {
		HtmlImage image = new HtmlImage( );
		image.setSrc( av.getValue( ) );

			if ( imageCount < MaxLinks ) {
				images[ imageCount++ ] = image;
			}
	}

	logParse( "Scanned image" );

	return;
}
/**
 * Body text gathered before the title tag is discarded so the title text collects alone.
 */
private void scanTitle ( ) {

	if ( inTitle || ! title.equals( "" ) ) {
		logError( "Error: Unexpected start of title" );
	}
	inTitle = true;
	clearBodyText( );

	return;
}
/**
 * The title is the trimmed text collected since the opening tag.
 */
private void scanEndTitle ( ) {
	if (  ! inTitle ) {
		String errorMsg = "Error: end of title without start";
		logError( errorMsg );
		log( htmlTokensLog, errorMsg );
	}
	inTitle = false;
	title = new String( bodyText.toString( ).trim( ) );
	clearBodyText( );

	return;
}
private void scanBody ( ) {

	if ( inBody  ) {
		logError( "Error: Unexpected start of body" );
	}
	inBody = true;

	return;
}
private void scanEndBody ( ) {
	if ( ! inBody  ) {
		String errorMsg = "Error: end of body without start";
		logError( errorMsg );
		log( htmlTokensLog, errorMsg );
	}
	inBody = false;

	return;
}
/**
 * Gathers text tokens until a "<" that begins a tag; skipComments has already saved earlier text
 * and consumed comments.
 */
private void scanToTagStart( ) {
	StringBuffer text = new StringBuffer( "" );
	String token = skipComments( text );
	while ( ! token.equals( "<" ) && moreTokens( ) ) {
		text.append( token );
		token = skipComments( text );
	}
	saveText( text );
	return;
}
/**
 * The first token is the tag name unless the tag is empty. Each attribute name is then followed by
 * an optional "=" and a value, quoted or bare. A token after a name that is not "=" is pushed back
 * and becomes the next name, so a bare attribute gets a null value. For example, <a href="x.html"
 * class=nav> gives href as quoted x.html and class as nav.
 */
private HtmlTag scanTag( ) {
	HtmlTag tag = null;
	logParse( "Scanning tag" );
	String token;
	String tagName = null;
	String pushBack = null;
	List atts = null;

	token = nextToken( TagDelimiters );
	if ( ! token.equals( ">" ) ) {
		tagName = new String( token );
	}
	while ( ! token.equals( ">" ) && moreTokens( ) ) {
		boolean quoted = false;
		String attributeValue = null;
		if ( pushBack != null ) {
			token = pushBack;
			pushBack = null;
		} else {
			token = nextMeaningfulToken( );
		}
		if ( ! token.equals( ">" ) ) {
			String attributeName = new String( token );
			token = nextMeaningfulToken( );
			if ( token.equals( "=" ) && moreTokens( ) ) {
				token = nextMeaningfulToken( );
				if ( token.equals( "\"" ) ) {
					quoted = true;
					attributeValue = scanString( );
				} else if ( token.equals( ">" ) ) {
					logParse( "Expected value after \"" + attributeName + "=\"" );

				} else {
					attributeValue = token;
				}
			} else if ( ! token.equals( ">" ) ) {
				pushBack = token;
			}
			if ( attributeName.length( ) > 0 ) {
				if ( atts == null ) {
					atts = new Vector( );
				}
				atts.add( new HtmlAvPair( attributeName, attributeValue, quoted ) );
			}
		}
		Thread.yield();

	}
	if ( tagName != null ) {

		tag = new HtmlTag( tagName, atts );
		elements.add( new HtmlElement( tag ) );
	}

	logParse( "Scanned tag" );

	return tag;
}
/**
 * Concatenates every token up to the first ">", keeping spaces, so <!DOCTYPE html> yields "DOCTYPE
 * html". A ">" inside a comment also ends the scan.
 */
private String scanToTagEnd( ) {
	StringBuffer text = new StringBuffer( "" );

	if ( moreTokens( ) ) {
		String token = nextToken( TagDelimiters );
		while ( ! token.equals( ">" ) && moreTokens( ) ) {
			text.append( token );
			token = nextToken( TagDelimiters );
		}
	}
	return text.toString( );
}
/**
 * On "<", saves pending text first so it precedes the tag in elements, then looks one token ahead.
 * "!" turns the rest of the tag into a comment element and returns " " so the caller keeps
 * collecting text. Otherwise the looked-at token is pushed back for scanTag and "<" is returned.
 */
private String skipComments( StringBuffer text ) {
	String token;

	token = nextToken( DefaultDelimiters );
	if ( token.equals( "<" ) ) {
		saveText( text );
		String token2 = nextToken( DefaultDelimiters );
		if ( token2.equals( "!" ) ) {

			logParse( "Started comment (or Doctype)" );
			String tagParameters = scanToTagEnd( );
			HtmlComment comment = new HtmlComment( tagParameters );
			elements.add( new HtmlElement( comment ) );
			token = " ";
		} else {
			pushBackToken( token2 );
			token = "<";
		}
	}

	return token;
}
private String scanToEndComment ( ) {
	int done = 0;
	String token = "";
	while ( done == 0 ) {
		while ( ! token.equals( "-" ) && moreTokens( ) ) {
			token = nextToken( );
		}
		if ( moreTokens( ) ) {
			token = nextToken( );
			if ( token.equals( "-" ) ) {
				while ( token.equals( "-" ) && moreTokens( ) ) {
					token = nextToken( );
				}
				if ( token.equals( ">" ) ) {
					done = 1;
				}
			}
		}
		Thread.yield();

	}
	return token;
}
/**
 * After the first call, nextToken() keeps using StringDelimiters, so the value runs to the closing
 * quote even across lines. A backslash and the token after it are both kept: "a\"b" yields a\"b.
 * Restoring currentDelimiters lets the caller's next refill use its own set.
 */
private String scanString ( ) {
	StringBuffer stringBuffer = new StringBuffer( "" );
	logParse( "Started string" );
	String token = "";
	String savedDelimiters = currentDelimiters;

	if ( moreTokens( ) ) {
		token = nextToken( StringDelimiters );
		while ( ! token.equals( "\"" ) && moreTokens( ) ) {
			stringBuffer.append( token );
			// a backslash escapes the token that follows it
			if ( token.equals( "\\" ) && moreTokens( ) ) {
				stringBuffer.append( nextToken( ) );
			}
			token = nextToken( );
		}
		logParse( "String: \"" + stringBuffer + "\"" );
	}

	if ( ! token.equals( "\"" ) ) {
		logParse( "Unexpected end of string: \"" + stringBuffer + "\"" );
	}
	currentDelimiters = savedDelimiters;
	logParse( "Ended string" );

	return stringBuffer.toString( );
}
private String scanUrl ( ) {
	StringBuffer retBuf = new StringBuffer( "" );
	String token = "";

	logParse( "Started url" );

	while ( ! token.equals( "=" ) && moreTokens( ) ) {
		token = nextToken( );
	}
	if ( token.equals( "=" ) ) {
		while ( ! token.equals( "\"" ) && moreTokens( ) ) {
			token = nextToken( );
		}
		if ( token.equals( "\"" ) ) {
			retBuf.append( scanString( ) );
			logParse( "Link: \"" + retBuf + "\"" );

			if ( linkCount < MaxLinks ) {
				links[ linkCount++ ] = retBuf.toString( );
			} else if ( ! reportedTooManyLinks ) {
				logError( "Too many links." );
				reportedTooManyLinks = true;
			}
		}
	}

	logParse( "Ended url" );

	return retBuf.toString( );
}
/**
 * Records the text when inside body or title, or when it is non-empty whitespace. Other text
 * outside body and title is neither recorded nor cleared.
 */
private void saveText( StringBuffer text ) {
	String s;

	s = text.toString( );

	if ( bodyTextOk ( ) || ( s.length( ) > 0 && s.trim( ).length( ) <= 0 ) ) {

		appendBodyText( s );

		HtmlText oneHtml = new HtmlText( s );
		elements.add( new HtmlElement( oneHtml ) );

		text.setLength( 0 );
	}
	return;
}
/**
 * Inside body or title, a space is inserted when the current text ends in a letter, so "Hello"
 * then "world" gives "Hello world". Outside them, tabs are kept, newlines become the platform line
 * separator, spaces are dropped, and any other text is logged as an error.
 */
private void appendBodyText( String s ) {
	if ( bodyTextOk ( ) ) {
		String currentBody = bodyText.toString( );
		if ( currentBody.length( ) > 0
			&& Character.isLetter( currentBody.charAt( currentBody.length( ) - 1) )
			&& ! currentBody.endsWith( " " ) ) {
			bodyText.append( " " );
		}

		bodyText.append( s );
	} else {
		StringTokenizer tokens = new StringTokenizer( s, " \t\r\n", true );
		String t;
		while ( tokens.hasMoreTokens( ) ) {
			t = tokens.nextToken( );

			if ( t.trim( ).length( ) > 0 ) {
				logError( "Error: Unexpected text \"" + t + "\"" );
			} else if ( t.equals( "\t" ) ) {
				bodyText.append( t );
			} else if ( t.equals( "\n" ) ) {
				bodyText.append( System.getProperty( "line.separator" ) );
			}

			Thread.yield();
		}
	}

	return;
}
private void clearBodyText( ) {
	bodyText = new StringBuffer( "" );

	return;
}
private boolean bodyTextOk ( ) {
	return inBody || inTitle;
}
/**
 * The delimiter set stays in force for later nextToken() calls and tokenizer refills.
 */
private String nextToken( String delimiterSet ) {
	currentDelimiters = delimiterSet;
	return nextToken( );
}
/**
 * The pushed-back token comes first; at end of input this returns an empty string rather than
 * null.
 */
private String nextToken( ) {
	String token;
	if ( pushedBackToken != null ) {
		token = pushedBackToken;
		pushedBackToken = null;
	} else if ( moreTokens( ) ) {
		token = new String( tokens.nextToken( currentDelimiters ) );
		log( htmlTokensLog, token );

		logParse( token );

	} else {
		token = "";
		log( htmlTokensLog, token );
	}
	return token;
}
/**
 * May read more lines from the network as a side effect of refreshTokens.
 */
private boolean moreTokens( ) {
	refreshTokens( );
	return tokens != null
		   && tokens.hasMoreTokens( );
}
/**
 * Reads lines until one yields a token and appends each line read to html. Delimiters are returned
 * as tokens, so even a bare line terminator counts.
 */
private void refreshTokens( ) {
	if ( tokens == null
			|| ! tokens.hasMoreTokens( ) ) {
		htmlLine = nextLine( );

		while ( htmlLine != null
				&& ( tokens == null || ! tokens.hasMoreTokens( ) ) ) {
			html.append( htmlLine );

			tokens = new StringTokenizer( htmlLine , currentDelimiters, true );
			if ( ! tokens.hasMoreTokens( ) ) {
				htmlLine = nextLine( );
			}
			Thread.yield();
		}
	}
	return;
}
/**
 * Only one token can be pushed back; a second push replaces the first.
 */
private void pushBackToken( String token ) {
	pushedBackToken = token;
	return;
}
/**
 * Skips whitespace tokens; returns " " if input ends before anything else appears.
 */
private String nextMeaningfulToken( ) {
	String token = " ";

	while ( moreTokens( )
		   && (	   token.equals( " " )
				|| token.equals( "\t" )
				|| token.equals( "\r" )
				|| token.equals( "\n" )
			  )
		  ) {
		token = nextToken( );
	}
	return token;
}
private String nextLineTrimmed( ) {
	String s;

	s = nextLine( );
	if ( s != null ) {
		s = s.trim( );
	}
	return s;
}
/**
 * Reads bytes up to CR or LF, treats CR followed by LF as one break, and keeps the final byte, so
 * the raw line "HTTP/1.0 200 OK" plus CRLF becomes the same text plus "\n". Returns null at end of
 * content, after a closing html tag, or on timeout. Bytes are decoded with the platform default
 * charset.
 */
private String nextLine( ) {
	String s = null;
	byte b;

	if (   ! endOfHTML
	   && ! endOfContent( ) ) {
		int bytesRead = 0;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
		try {
			b = nextByte( );
			while ( b != (byte)'\r' && b != (byte)'\n' && ! endOfContent( ) ) {
				bytes.write( b );
				b = nextByte( );
				bytesRead++;

				// Yields every 10000 bytes so a very long line does not monopolise the thread.
				if ( ( bytesRead % 10000 ) == 0 ) {
					Thread.yield();
				}
			}
			if ( b == (byte)'\r' && ! endOfContent ( ) ) {
				b = nextByte( );
			}
			bytes.write( b );
			s = new String( bytes.toByteArray( ) );

		} catch ( HTTPTimeoutException ex ) {
			s = null;
		} catch ( Exception ex ) {
			logError( "Error reading line", ex );
		}
		if ( s == null ) {
			logHTTP( "No more data" );
		} else {
			lineCount++;
			logHTTP( "In: " + s );
		}
	}
	return s;
}
/**
 * Throws once the deadline has passed. Any read failure, including end of stream, marks the
 * connection closed and returns 0 without counting a byte.
 */
private byte nextByte ( ) throws HTTPTimeoutException, IOException {
	byte b = (byte)0;
	if ( timedOut( ) ) {
		status = TimedOutStatus;
		throw new HTTPTimeoutException( TimedOutStatus );
	}
	try {
		if ( ! connectionClosed ) {
			b = inStream.readByte( );
			contentCount++;
		}

	} catch ( Exception ex ) {
		connectionClosed = true;
	}

	return b;
}
/**
 * Copies the body in 50000-byte chunks to the file, which FileOutputStream truncates if it exists.
 * The local outStream is the file and hides the socket's PrintStream field. A read of zero or
 * fewer bytes marks the connection closed; a timeout leaves the loop with status already set by
 * timedOut.
 */
private boolean receiveData ( ) {
	boolean ok = true;

	log( "Receiving data . . ." );

	String filename;
	if ( receiveFilename == null ) {
		filename = TempFilename;
	} else {
		filename = receiveFilename;
	}
	try {
		File outFile = new File( filename );
		FileOutputStream outStream = new FileOutputStream( outFile );
		// Bytes still buffered are drained even after endOfContent turns true.
		while ( ok && ( inStream.available( ) > 0 || ! endOfContent( ) ) ) {
			if ( timedOut( ) ) {
				break;
			}
			try {
				byte[] buffer = new byte[ 50000 ];
				int size = inStream.read( buffer );
				if ( size > 0 ) {
					try {
						outStream.write( buffer, 0, size );
						contentCount += size;
					} catch ( Exception ex ) {
						ok = false;
						status = "Error writing data to file";
						logError( status, ex );
					}
					if ( webFileProgress != null ) {
						webFileProgress.setBytesReceived( contentCount );
					}
				} else {
					connectionClosed = true;
				}
			} catch ( Exception ex ) {
				ok = false;
				connectionClosed = true;
				status = "Error receiving data";
				logError( status, ex );
			}
			Thread.yield();
		}
		outStream.close( );
		if ( webFileProgress != null ) {
			webFileProgress.setTotalBytes( contentCount );
			webFileProgress.setDone( true );
		}
		log( "Received " + contentCount + " bytes" );
	} catch ( Exception ex ) {
		ok = false;
		logError( "Unable to receive data to file "+ filename + ": " + ex );
	}

	return ok;
}
/**
 * For example, startTimestamp 1,000,000 with the default maxWait times out once the clock passes
 * 1,300,000.
 */
private boolean timedOut( ) {

	if ( ! pageTimedOut ) {
		Date date = new Date( );
		long timestamp = date.getTime( );
		pageTimedOut =  timestamp > timeOutTime( );
		if ( pageTimedOut ) {
			status = TimedOutStatus;
			logError( status );
		}
	}
	return pageTimedOut;
}
long timeOutTime() {
	long time;

	time = startTimestamp + getMaxWait();
	return time;
}
/**
 * Content ends when the connection closed, no stream exists, or a positive Content-length has been
 * reached: with length 1000, count 1000 is the end. A length of 0 or -1 leaves only connection
 * close.
 */
boolean endOfContent( ) {
	return connectionClosed
		   || inStream == null
		   || ( contentLength > 0 && contentCount >= contentLength );
}
/**
 * Falls back to a file URL, so "docs/a.html" becomes file:docs/a.html with an empty host.
 */
URL makeUrl( String pageUrl ) {
	URL url;

	try {
		url = new URL( pageUrl );
		if ( webFileProgress != null ) {
			webFileProgress.setUrl( url );
		}
	} catch ( MalformedURLException ex ) {
		try {
			url = new URL( "file", "", pageUrl );
			if ( webFileProgress != null ) {
				webFileProgress.setUrl( url );
			}
		} catch ( MalformedURLException ex2 ) {
			logError( "Bad url \"" + pageUrl + "\"", ex );

			url = null;
		}
	}

	return url;
}
/**
 * "/a#b" becomes "/a", "#top" becomes an empty string, and a path without '#' is returned
 * unchanged.
 */
String trimReference( String file ) {
	final char Reference = '#';
	int referencePos;

	referencePos = file.indexOf( Reference );
	if ( referencePos == 0 ) {
		file = "";
	} else if ( referencePos > 0 ) {
		file = file.substring( 0, referencePos );
	}
	return file;
}
/**
 * Authorization and Proxy-Authorization lines are logged only up to their first colon, so
 * credentials stay out of the log. Each line gets CRLF and is flushed at once.
 */
private void output( String s ) {
	logHTTP( "Out: " + ( s.indexOf( "Authorization: " ) >= 0 ? s.substring( 0, s.indexOf( ':' ) + 1 ) : s ) );

	String crlf = "\r\n";
	this.outStream.print( s + crlf );
	this.outStream.flush( );
	return;
}
/**
 * Returns -1 for null, surrounding spaces or anything that is not a plain integer.
 */
private int getNumber ( String s ) {
	int number = -1;

	try {
		number = Integer.parseInt ( s );
	} catch ( Exception ex ) {
	}

	return number;
}

/**
 * Prefixes the URL and turns CR and LF into spaces so each message stays on one log line.
 */
private String logMessage( String msg ) {
	String message = msg.replace( '\r', ' ' );
	message = message.replace( '\n', ' ' );

	StringBuffer messageBuffer = new StringBuffer( );
	if ( urlString != null ) {
		messageBuffer.append( urlString );
	}
	messageBuffer.append( ": " );
	messageBuffer.append( message );

	return messageBuffer.toString( );
}
private void logHTTP( String msg ) {
	log(httpLog, msg );
	return;
}
private void logParse( String msg ) {
	return;
}
private void log( Log log, String message ) {
	String logMsg = logMessage( message );
	log.write( logMsg );
	return;
}
private void log( String msg ) {
	String logMsg = logMessage( msg );
	webPageLog.write( logMsg );
	return;
}
private void log( Exception ex ) {
	log( "Exception", ex );
	logError( ex );
	return;
}
/**
 * Writes the message to the page log, to standard error and through logError.
 */
private void log( String msg, Exception ex ) {
	StringBuffer buffer = new StringBuffer( msg );
	buffer.append( ": " );
	buffer.append( ex );
	log( buffer.toString( ) );
	System.err.println( buffer.toString( ) );
	logError( buffer.toString( ) );

	return;
}
/**
 * Adds the body line number once lineCount has restarted after the header; the page log gets the
 * message even when ErrorLog output is off.
 */
private void logError( String msg ) {
	if ( logErrors && ErrorLog.getLog( ) != null ) {
		if ( lineCount > 0 ) {
			ErrorLog.getLog( ).write( logMessage( msg ) + ": Line " + lineCount );
		} else {
			ErrorLog.getLog( ).write( logMessage( msg ) );
		}
	}
	log( msg );
	return;
}
private void logError( Exception ex ) {
	if ( logErrors && ErrorLog.getLog() != null ) {
		ErrorLog.getLog( ).write( ex );
	}
	log( "Exception", ex );
	return;
}
private void logError( String msg, Exception ex ) {
	logError( msg );
	logError( ex );
	return;
}
}
