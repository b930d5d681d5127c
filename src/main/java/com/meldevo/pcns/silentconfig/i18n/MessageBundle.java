package com.meldevo.pcns.silentconfig.i18n;

import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Handle localized messages.
 *
 */
public class MessageBundle {

	// Base name of the resource bundle holding the messages
	private static final String BUNDLE = "com.meldevo.pcns.silentconfig.i18n.silentconfig";
	
	/**
	 * Keys into the bundle; each must match a property name in the silentconfig bundle, or
	 * getString returns whatever Utils.getResourceString yields for a missing key.
	 */
	public static final String INVALID_CONFIG = "invalid.config";
	public static final String ABORT_MESSAGE = "abort.message";
	public static final String INVALID_INI = "invalid.ini";
	public static final String INVALID_M11 = "invalid.m11";
	public static final String INVALID_VALUE = "invalid.value";
	public static final String INSUFFICIENT_NMC = "insufficient.nmc";
	public static final String SINGLE_MODE_TOO_MANY_IPS = "single.mode.too.many.ips";
	public static final String TOO_FEW_IPS = "too.few.ips";
	public static final String CONNECT_SUCCESS = "connect.success";
	public static final String CONNECT_FAILURE = "connect.failure";
	public static final String CONNECT_TIMEOUT = "connect.timeout";
	public static final String CONNECT_BAD_HOST = "connect.badhostname";
	public static final String CONNECT_CANT_CONNECT = "connect.cantconnect";
	public static final String CONNECT_CANT_REGISTER = "connect.cantregister";
	public static final String CONNECT_BAD_SECURITY = "connect.badsecurity";
	public static final String CONNECT_REG_NOT_PARALLEL = "connect.regnotparallel";
	public static final String CONNECT_REG_PARALLEL_NOT_SAME_CLUSTER = "connect.regparallelnotsamecluster";
	public static final String CONNECT_REG_PARALLEL_UNIT_COUNT_WRONG = "connect.regparallelunitcountwrong";
	public static final String CONNECT_REG_NOT_SMARTUPS = "connect.regnotsmartups";
	public static final String CONNECT_REG_NOT_SYMMETRA = "connect.regnotsymmetra";
	public static final String CONNECT_REG_NOT_SAME_MODELS = "connect.regnotsamemodels";
	public static final String CONNECT_SSL_ERROR = "connect.sslerror";
	public static final String CONNECT_SSL_HANDSHAKE_ERROR = "connect.sslhandshakeerror";
	public static final String CONNECT_PCNS_COMMS_DISABLED = "connect.pcnscommsdisabled";
	public static final String REG_FAILED = "reg.failed";
	public static final String INVALID_CERT_FILE = "invalid.cert.file";
	public static final String CONNECT_VCENTER_FAILURE = "connect.vcenterfailure";
	public static final String CONNECT_ESXIHOST_FAILURE = "connect.esxihostfailure";
	public static final String CONNECT_VCENTER_SERVER_BAD_HOSTNAME = "connect.vcenterbadhostname";
	public static final String CONNECT_ESXIHOST_BAD_HOSTNAME = "connect.esxihostbadhostname";
	// --- validation error messages ---
	public static final String DURATION_NOT_NUMERIC = "duration.not.numeric";
	public static final String INVALID_DURATION_RANGE = "invalid.duration.range";
	public static final String INVALID_IP_VALUE = "invalid.ip.value";
	// --- SCVMM ---
	public static final String CONNECT_SCVMM_HOST_FAILURE = "connect.scvmm.hostfailure";
	public static final String CONNECT_SCVMM_BAD_HOSTNAME = "connect.scvmm.badhostname";
	public static final String CONNECT_SCVMM_ACCESS_DENIED = "connect.scvmm.accessdenied";
	
	/**
	 * The bundle is loaded per instance, with the JVM default locale at construction time, so a
	 * later locale change does not affect an existing MessageBundle.
	 */
	private ResourceBundleWrapper bundle = Utils.getUTF8ResourceBundle(BUNDLE, Locale.getDefault());

	/**
	 * Returns the raw message with no formatting, so a literal apostrophe or brace in the text
	 * comes back unchanged.
	 */
	public String getString(String key) {
		return Utils.getResourceString(bundle, key);
	}
	
	/**
	 * This is used to replace fields in the message. Syntax for this is a String like
	 *  "hello {0}" and an array of Objects Strings like [ world ]
	 * This can also be used without matching substitutions, then it operates just like getString
	 * 
	 * @see #getString(String)
	 * @see MessageFormat#format(String, Object...)
	 * @param key this is the key into the resource bundle
	 * @param arguments this is an array of Object (Strings in this case)
	 * @return the modified string 
	 */
	public String getString(String key, Object... arguments) {
		// An empty argument array still goes through MessageFormat, which can change text
		// containing apostrophes.
		String resourceString = Utils.getResourceString(bundle, key);
		// Null arguments skip MessageFormat entirely, so the message keeps any "{0}" placeholders
		// and single quotes exactly as stored; with a non-null array, even an empty one, quotes
		// are treated as MessageFormat escapes.
		if (arguments != null)
			resourceString = MessageFormat.format(resourceString, arguments);
		return resourceString;
	}
}
