/*
 * Serves a JSON REST endpoint over the store of unverified certificate chains. GET has three uses:
 * listing every stored chain with its alias, expiry and date validity; returning per-certificate
 * details for one chain picked by alias; or returning a validation result for an errors query.
 * POST with action trust moves selected certificates of a chain into the trust store. The manager
 * and the two helper objects are static fields set from the ServiceManager in the constructor, so
 * all instances share the ones set by the latest construction. doGet and doPost are synchronized,
 * so one instance handles these requests one at a time.
 */
package com.meldevo.m11.components.webserver.servlets.rest;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.trustmanagement.CertificateUtils;
import com.meldevo.pcns.trustmanagement.UnverifiedCertificateManager;
import com.meldevo.pcns.util.DateTimeFormatUtils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import lombok.NonNull;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CertificatesREST extends RESTServlet {

	/*
	 * Define Attribute values for the Cert Details
	 */
	private static final String SUBJECT = "subject";
	private static final String PUBLIC_KEY = "publicKey";
	private static final String SIGNATURE_ALGORITHM = "signatureAlgorithm";
	private static final String VALID_TO = "validTo";
	private static final String VALID_FROM = "validFrom";
	private static final String SERIAL_NUMBER = "serialNumber";
	private static final String VERSION = "version";
	private static final String ISSUER = "issuer";
	/**
	 * A resource-bundle key, not a JSON attribute; its message is a MessageFormat pattern filled
	 * with the key algorithm as {0} and the key size as {1}.
	 */
	private static final String PUBLIC_KEY_FORMAT = "CfgWizard.CertificateManagementPage.PublicKey";
	private static final String VALID = "valid";
	private static final String EXPIRY_DATE = "expiry";
	/**
	 * These are request parameter names. Alias is also reused as a JSON key in the unverified list
	 * and commonName as a key in certificate details. Index carries a comma-separated list of
	 * chain positions for the trust action.
	 */
	private static final String INDEX_PARAM = "index";
	private static final String ALIAS_PARAM = "alias";
	private static final String COMMON_NAME_PARAM = "commonName";
	private static final String ERROR_PARAM = "errors";

	/*
	 * Defines the POST action type
	 */
	private static final String TRUST_ACTION = "trust";
	private static final String POST_ACTION = "action";

	private static final long serialVersionUID = 5675697792739691731L;
	private static final Logger logger = LogManager.getLogger(CertificatesREST.class);

	/**
	 * Static, so the manager assigned by the most recently constructed instance is the one every
	 * instance uses.
	 */
	private static UnverifiedCertificateManager unverifiedCertificateManager;

	private static DateTimeFormatUtils dateUtils;
	private static CertificateUtils certUtils;

	
	/**
	 * Servlet constructor
	 * 
	 * @param sm
	 *            Service Manager
	 */
	public CertificatesREST(ServiceManager sm) {
		super(sm);
		unverifiedCertificateManager = sm.getUnverifiedCertificateManager();
		dateUtils = sm.getDateTimeFormatUtils();
		certUtils = sm.getCertificateUtils();
	}

	@Override
	protected synchronized void doGet(PageContext context) throws ServletException, IOException {
		logger.debug("doGet() - start");
		
		try {
			// Parameters are checked in priority order: unverified wins outright, then a non-blank
			// errors value, then a non-blank alias. BooleanUtils.toBoolean accepts values such as
			// true, yes or on in any case, and a null value gives false.
			boolean unverifiedCertPresent = BooleanUtils.toBoolean(StringUtils.trim(context.getPostQueryValue("unverified")));
			if (unverifiedCertPresent) {
				getUnverifiedCerts(context);
				return;
			}
			
			String aliasParam = StringUtils.trim(context.getPostQueryValue(ALIAS_PARAM));
			String errorsParam = StringUtils.trim(context.getPostQueryValue(ERROR_PARAM));
			if (StringUtils.isNotBlank(errorsParam)) {
				handleValidateCertificate(errorsParam, context);
			} else if (StringUtils.isNotBlank(aliasParam)) {
				handleGetCertByAlias(aliasParam, context);
				return;
			}
			
			sendNotImplemented(context);
			
		} catch (IOException e) {
			// An IOException while writing is logged at debug level only and is not rethrown to
			// the container.
			logger.debug("Certificate Rest - error: {}", e);
		}

	}

	@Override
	protected synchronized void doPost(PageContext context) throws ServletException, IOException {
		logger.debug("doPost() - start");

		// The token is checked before the action is read; when the check fails, this method writes
		// nothing further itself.
		if (verifyFormToken(context, false)) {
			String action = context.getPostQueryValue(POST_ACTION);

			switch (action) {
			case TRUST_ACTION:
				handleTrustAction(context);
				break;
			default:
				sendNotImplemented(context);
				break;
			}
		}
		
	}

	private void handleTrustAction(PageContext context) {
		String alias = context.getPostQueryValue(ALIAS_PARAM);
		String indexParam = context.getPostQueryValue(INDEX_PARAM);
		// The whole index list is parsed before the store is touched, so one bad entry such as
		// "0,x,2" rejects the request through sendBadRequest and trusts nothing.
		int index = 0;
		
		if (StringUtils.isBlank(alias)) {
			sendBadRequest(context);
			return;
		}
		
		String[] indices = indexParam.split(",");
		List<Integer> indexes = new ArrayList<>();
		for(String ind : indices) {
			// isParsable accepts decimals such as "1.5", which toInt then turns into -1 because it
			// cannot parse them as an int, so they are rejected below.
			if(!NumberUtils.isParsable(ind)) {
				sendBadRequest(context);
				return;
			} 
			
			// The -1 default, together with the check below, also rejects a parsable negative
			// entry such as "-3".
			index = NumberUtils.toInt(ind, -1);
			if(index < 0) {
				sendBadRequest(context);
				return;
			}

			indexes.add(index);
		}

		
		// Each index is moved only if the manager reports a certificate at that alias and
		// position; a missing one is logged as a warning and skipped.
		for(int ind : indexes) {
			if(unverifiedCertificateManager.hasCertificate(alias, ind)) {
				unverifiedCertificateManager.moveCertToTrustStore(alias, ind);
				logger.debug("handleTrustAction() - Cert with Alias {} and index {} were added to trust store", alias, ind);
			} else {
				logger.warn("handleTrustAction: Cert at index {} was not added", ind);
			}	
		}
		
		// After the loop the alias's whole chain is dropped from the unverified store, including
		// any certificates that were not selected.
		unverifiedCertificateManager.removeCertificateChainByAlias(alias);
	}

	/**
	 * For a non-null, non-empty chain, writes a JSON array with one detail object per certificate,
	 * using the request locale's web-server bundle for the public-key text. A null or empty chain
	 * gives 404 with no body. The writer is closed on both paths.
	 */
	private void handleGetCertByAlias(String alias, PageContext context) throws IOException {
		HttpServletResponse response = context.getResponse();
		response.setContentType("application/json");
		JSONArray certificateDetails = null;

		List<X509Certificate> theCertChain = unverifiedCertificateManager.getCertificateChainByAlias(alias);
		ResourceBundleWrapper wrapper = Utils.getWebServerResourceBundle(context.getLocale());

		if (theCertChain != null && !theCertChain.isEmpty()) {
			certificateDetails = createCertificateResponse(theCertChain, wrapper.getResourceBundle());
			response.setStatus(HttpServletResponse.SC_OK);
			response.getWriter().print(certificateDetails);
		} else {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}

		response.getWriter().close();
	}

	private void getUnverifiedCerts(PageContext context) throws IOException {
		HttpServletResponse response = context.getResponse();
		response.setContentType("application/json");

		JSONArray certificatesMeta = new JSONArray();
		// Builds one summary object per alias in the map's iteration order; the status is left at
		// the response default. Expiry comes from findExpiryDate over the whole chain and valid
		// from verifyCertificateDate over the chain.
		Map<String, List<X509Certificate>> unverifiedCertChain = unverifiedCertificateManager.getAllCertificateChains();
		unverifiedCertChain.forEach((key, value) -> {
			JSONObject certDetails = new JSONObject();

			certDetails.put(ALIAS_PARAM, key);
			certDetails.put(EXPIRY_DATE, dateUtils.dateToISOString(certUtils.findExpiryDate(value)));
			certDetails.put(VALID, certUtils.verifyCertificateDate(value));
			certificatesMeta.put(certDetails);
		});
		
		response.getWriter().print(certificatesMeta);
		response.getWriter().close();
	}

	private JSONArray createCertificateResponse(@NonNull List<X509Certificate> certificateChain,
			@NonNull ResourceBundle resources) {
		// Keeps chain order, so element i of the array describes element i of the list. Lombok's
		// @NonNull makes a null argument throw NullPointerException on entry.
		ListIterator<X509Certificate> chainIterator = certificateChain.listIterator();
		JSONArray chainDetails = new JSONArray();

		while (chainIterator.hasNext()) {
			JSONObject certDetails = writeCertDetailsToJSON(chainIterator.next(), resources);
			chainDetails.put(certDetails);
		}

		return chainDetails;
	}

	private JSONObject writeCertDetailsToJSON(@NonNull X509Certificate cert, @NonNull ResourceBundle resources) {
		String publicKeyFormat = resources.getString(PUBLIC_KEY_FORMAT);
		String token = cert.getPublicKey().getAlgorithm();
		// The size is turned into a string before formatting, so MessageFormat inserts 4096 as
		// "4096" rather than as a grouped number like "4,096".
		String key = Integer.toString(certUtils.getKeySize(cert.getPublicKey()));

		String publicKeyDetails = MessageFormat.format(publicKeyFormat, token, key);
		JSONObject certDetails = new JSONObject();

		String certSubjectName = certUtils.getSubjectName(cert);
		certDetails.put(SUBJECT, certSubjectName);
		certDetails.put(ISSUER, certUtils.getIssuerName(cert));
		certDetails.put(VERSION, cert.getVersion());
		// The serial number is written as lowercase hex, for example 255 becomes "ff".
		certDetails.put(SERIAL_NUMBER, cert.getSerialNumber().toString(16));
		certDetails.put(VALID_FROM, dateUtils.dateToISOString(cert.getNotBefore()));
		certDetails.put(VALID_TO, dateUtils.dateToISOString(cert.getNotAfter()));
		certDetails.put(SIGNATURE_ALGORITHM, cert.getSigAlgName());
		certDetails.put(PUBLIC_KEY, publicKeyDetails);
		
		String cn = certUtils.getCommonName(cert);
		// When the certificate yields no common name, the subject name is sent under commonName
		// instead, so clients still get a display name.
		if(StringUtils.isNotBlank(cn)) {
			certDetails.put(COMMON_NAME_PARAM, cn);
		} else {
			certDetails.put(COMMON_NAME_PARAM, certSubjectName);
		}

		return certDetails;
	}

	/**
	 * Requires a valid form token even though it is reached from GET; without one, nothing is
	 * written here. The manager's nested map becomes nested JSON: each outer key maps to an object
	 * of name-to-boolean flags. A null result gives 404.
	 */
	private void handleValidateCertificate(String errorsParam, PageContext context) throws IOException {
		
		HttpServletResponse response = context.getResponse();
		response.setContentType("application/json");
		
		if (verifyFormToken(context, false)) {
			HashMap<String, HashMap<String, Boolean>> errorest = unverifiedCertificateManager.validateCertificateChain(errorsParam);
			
			if(errorest != null) {
				JSONObject errorList = new JSONObject();
				errorest.forEach((k, v) -> errorList.put(k, convertValidityResponse(v)));
				
				response.setStatus(HttpServletResponse.SC_OK);
				response.getWriter().print(errorList);
			} else {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		
			response.getWriter().close();
		}
	}

	private JSONObject convertValidityResponse(HashMap<String, Boolean> errorSet) {
		JSONObject errorJSON = new JSONObject();
		// Copies each entry into a flat JSON object; an empty map yields {}.
		errorSet.forEach((k,v) -> errorJSON.put(k, v));
		return errorJSON;
	}
}
