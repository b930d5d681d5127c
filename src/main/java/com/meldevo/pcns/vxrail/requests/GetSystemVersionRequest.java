/*
 * Describes the system-version GET for RestService. getHttpEntity supplies a body-less entity with
 * JSON content-type and accept headers, and getEndpoint takes its path from
 * VxRailEndpoint.SYSTEM_VERSION. getResult turns the response into a SystemVersionData. A non-200
 * status, or a body that is not JSON or lacks a "version" key, raises RequestFailException. A
 * version that is blank or fails SystemVersionData's pattern is replaced by "0", so the caller
 * still gets a value.
 */
package com.meldevo.pcns.vxrail.requests;

import com.meldevo.pcns.restservice.RequestFailException;
import com.meldevo.pcns.restservice.RequestModel;
import com.meldevo.pcns.vxrail.VxRailEndpoint;

import java.util.Collections;
import java.util.InputMismatchException;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class GetSystemVersionRequest implements RequestModel {

    @NonNull
    private MediaType contentType = MediaType.APPLICATION_JSON;
    /**
     * "0" satisfies SystemVersionData's digit-first pattern, so building the fallback cannot
     * throw.
     */
    private static final String NA_VALUE = "0";
    private static final HttpStatus SUCCESS_STATUS = HttpStatus.OK;
    
    // json keys
    public static final String VERSION_KEY = "version";

    // loggers
    private static final Logger logger = LogManager.getLogger(GetSystemVersionRequest.class);


	@Override
	public HttpEntity<String> getHttpEntity() {
		logger.debug("getHttpEntity() - start");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(contentType);
		headers.setAccept(Collections.singletonList(contentType));

		HttpEntity<String> entity = new HttpEntity<String>(headers);
		logger.debug("getHttpEntity() - entity set with headers - returning entity");
		return entity;
	}


	@Override
	public String getEndpoint() {
		return VxRailEndpoint.SYSTEM_VERSION.getEndpoint();
	}


	@Override
	public SystemVersionData getResult(@NonNull ResponseEntity<String> response) {
		logger.debug("getResult() - start");
		SystemVersionData systemData = null;

		// Only exactly 200 OK passes; any other status, including another 2xx such as 204, is
		// treated as a failure.
		if (response.getStatusCode() != SUCCESS_STATUS) {
			logger.error("getResult() - failed to retrieve system info, status code: {}, response: {}", response.getStatusCode(), response.getBody());
			throw new RequestFailException("Unexpected response status code");
		}

		// Parse response for info
		String version;
		try {
			// JSONException covers both an unparsable body and a missing key, for example
			// {"build":"x"}.
			version = new JSONObject(response.getBody()).getString(VERSION_KEY);

		} catch (JSONException je) {
			logger.error("getResult() - response does not contain expected keys, response body: {}", response.getBody());
			throw new RequestFailException("Unable to retrieve system details", je);
		}

		// The two catches separate the constructor's failures: IllegalArgumentException for blank
		// text such as "", and InputMismatchException for text failing the pattern such as "v7.0".
		try {
			systemData = new SystemVersionData(version);
		
		} catch (IllegalArgumentException iae) {
			logger.error("getResult() - response missing items, version blank: {}", StringUtils.isBlank(version));

		} catch (InputMismatchException ime) {
			logger.error("getResult() - response has unexpected version value with invalid characters");
		}

		// systemData is still null only when one of the catches above ran.
		if (systemData == null) {
			logger.error("getResult() - no valid version found, setting to {}", NA_VALUE);
			systemData = new SystemVersionData(NA_VALUE);
		}

		logger.debug("getResult() - end");
		return systemData;
	}
}
