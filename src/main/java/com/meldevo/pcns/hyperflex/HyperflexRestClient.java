/*
 * Wraps the Hyperflex REST API. One call gets an access token with password credentials, and the
 * other calls use that token to read cluster identity, health, about details and job status, or to
 * post a start or stop operation. The constructor picks a RestTemplate from the shared RestService
 * once, and every call reuses it. Each call rejects blank host or id arguments with
 * IllegalArgumentException before any request is sent, then builds a request object. Apart from
 * the token call, each hands that object to RestService and casts the result to the expected data
 * type. The token call itself maps HTTP failures to IllegalArgumentException,
 * ConnectionFailException or RequestFailException.
 */
package com.meldevo.pcns.hyperflex;

import com.meldevo.pcns.hyperflex.request.AuthTokenData;
import com.meldevo.pcns.hyperflex.request.AuthTokenRequest;
import com.meldevo.pcns.hyperflex.request.ClusterAboutData;
import com.meldevo.pcns.hyperflex.request.ClusterData;
import com.meldevo.pcns.hyperflex.request.ClusterHealthData;
import com.meldevo.pcns.hyperflex.request.GetClusterAboutRequest;
import com.meldevo.pcns.hyperflex.request.GetClusterHealthRequest;
import com.meldevo.pcns.hyperflex.request.GetClusterRequest;
import com.meldevo.pcns.hyperflex.request.GetJobRequest;
import com.meldevo.pcns.hyperflex.request.JobData;
import com.meldevo.pcns.hyperflex.request.PostClusterOperationRequest;
import com.meldevo.pcns.restservice.ConnectionFailException;
import com.meldevo.pcns.restservice.RequestFailException;
import com.meldevo.pcns.restservice.RestService;

import java.util.stream.Stream;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.client.UnknownHttpStatusCodeException;

public class HyperflexRestClient {

	private static final Logger logger = LogManager.getLogger(HyperflexRestClient.class);
	
	/**
	 * Set once in the constructor and used for every request this client sends, so a client never
	 * switches between the two template kinds.
	 */
	private RestTemplate restTemplate;
	private RestService restService;

	public HyperflexRestClient(@NonNull RestService restService, boolean ignoreCerts) {

		this.restService = restService;

		logger.debug("HyperflexRestClient() - retrieving Rest template, accept untrusted certificates: {}", ignoreCerts);

		// True selects getTemplateUntrustedCerts() and false selects the plain getTemplate();
		// HyperflexConnectionManager.getConnection passes false.
		if (ignoreCerts) {
			restTemplate = restService.getTemplateUntrustedCerts();
		} else {
			restTemplate = restService.getTemplate();
		}

	}

	/**
	 * Requests an access token from the hyperflex host
	 * 
	 * @param host
	 * @param username
	 * @param password
	 * @param clientId
	 * @param clientSecret
	 * @param redirectUri
	 * @throws IllegalArgumentException
	 * @throws ConnectionFailException
	 * @throws RequestFailException
	 */
	public AuthTokenData getAuthToken(@NonNull String host, @NonNull String username,
			@NonNull String password, @NonNull String clientId, @NonNull String clientSecret, @NonNull String redirectUri)
			throws IllegalArgumentException, ConnectionFailException, RequestFailException {

		AuthTokenData authToken = null;
		
		logger.debug("getAuthToken() - start, getting token for host {} and user {}", host, username);
		
		// Lombok's @NonNull already throws NullPointerException for null arguments. This check
		// adds IllegalArgumentException for empty or whitespace-only values, such as a username of
		// "  ", before any network call.
		if (Stream.<String>of(host, username, password, clientId, clientSecret, redirectUri)
				.anyMatch(StringUtils::isBlank)) {
			String msg = "At least one argument is empty, host: {}, username: {}, password empty: {}, "
					+ "clientId: {}, clientSecret empty: {}, redirectUrl: {}]";
			// Only whether password and clientSecret are blank is logged, so their values never
			// reach the log.
			logger.error(msg, host, username, StringUtils.isBlank(password), clientId, 
					StringUtils.isBlank(clientSecret), redirectUri);
			throw new IllegalArgumentException("Invalid empty argument received");
		}

		AuthTokenRequest tokenRequest = new AuthTokenRequest(username, password, clientId, 
				clientSecret, redirectUri);
		
		// The same request object supplies the entity and endpoint here and later parses the
		// response in getResult, so one instance is used throughout.
		HttpEntity<String> request = tokenRequest.getHttpEntity();

		ResponseEntity<String> response = null;

		try {
			// host is the only URI variable passed, filling the {host} placeholder of the base
			// URL; the body is read as a raw String and parsed afterwards.
			response = restTemplate.exchange(tokenRequest.getEndpoint(), HttpMethod.POST, request, String.class, host);

		} catch (HttpClientErrorException.Unauthorized e) {
			logger.error("getAuthToken() - failed to retrieve access token, response was {}", e.getStatusCode());
			throw new IllegalArgumentException("Provided credentials are not authorized", e);
		} catch (ResourceAccessException e) {
			logger.error("getAuthToken() - cannot connect to service, error {}", e);
			throw new ConnectionFailException(HttpStatus.SERVICE_UNAVAILABLE, e);
		} catch (ConnectionFailException e) {
			logger.error("getAuthToken() - cannot connect to service, error {}", e);
			throw e;
		} catch (HttpStatusCodeException | UnknownHttpStatusCodeException e) {
			logger.error("getAuthToken() - request to retrieve access token failed with error,  response status code {}", e.getStatusCode());
			ResponseEntity.status(e.getStatusCode()).headers(e.getResponseHeaders())
					.body(e.getResponseBodyAsString());

			throw new RequestFailException("Unable to retrieve access token", e);
		}
		
		logger.debug("getAuthToken() - response received, status code {}, parsing response payload", response.getStatusCode());

		// Every catch branch throws, so response is always assigned when this line runs.
		authToken = tokenRequest.getResult(response);

		logger.debug("getAuthToken() - request succeeded, returning token");

		return authToken;
	}

	/**
	 * Retrieves the UUID of the HX cluster from the provided host
	 * 
	 * @param host
	 * @param authToken
	 * @return the first cluster retrieved from the request
	 * @throws IllegalArgumentException
	 */
	public ClusterData getClusterUuid(@NonNull String host, @NonNull AuthTokenData authToken) {

		ClusterData response = null;
		
		logger.debug("getClusterUuid() - start");

		// A null host already fails through @NonNull, so this check rejects "" or whitespace.
		// authToken is only null-checked, and its contents are not inspected here.
		if (StringUtils.isBlank(host)) {
			logger.error("getClusterUuid() - blank host value");
			throw new IllegalArgumentException("Invalid empty argument received");
		}

		GetClusterRequest clusterRequest = new GetClusterRequest(authToken);

		// Only host is passed as a URI variable, since the clusters listing path has no other
		// placeholder. Unlike getAuthToken, error handling happens inside RestService, so nothing
		// is caught in this method.
		response = (ClusterData) restService.executeGetRequest(restTemplate, authToken, clusterRequest, host);
		
		logger.debug("getClusterUuid() - request succeeded, returning cluster details");
		
		return response;
	}

	/**
	 * Queries the HX REST endpoint for the state of job with the provided ID
	 * 
	 * @param host
	 * @param authToken
	 * @param jobId
	 * @throws IllegalArgumentException
	 * @throws RequestFailException
	 * @throws ConnectionFailException
	 */
	public JobData getJobStatus(@NonNull String host, @NonNull AuthTokenData authToken,
			@NonNull String jobId) throws IllegalArgumentException, RequestFailException, ConnectionFailException {
		JobData response = null;

		logger.debug("getJobStatus() - start, querying state of job {}", jobId);
		
		// Both values fill URL placeholders, so a blank one is refused here rather than producing
		// a malformed path.
		if (StringUtils.isBlank(host) || StringUtils.isBlank(jobId)) {
			logger.error("getJobStatus() - host is blank: {}, jobId is blank: {}", 
					StringUtils.isBlank(host), StringUtils.isBlank(jobId));
			throw new IllegalArgumentException("Invalid empty argument received");
		}

		GetJobRequest getJobRequest = new GetJobRequest(authToken);

		// URI variables follow placeholder order, host then jobId, as in GET_JOB_STATUS; swapping
		// them would put the job id in the host position.
		response = (JobData) restService.executeGetRequest(restTemplate, authToken, getJobRequest, host, jobId);
		
		logger.debug("getJobStatus() - request succeeded, returning job details");
		return response;
	}

	/**
	 * Queries the HX REST endpoint for the health status of the cluster
	 * 
	 * @param host
	 * @param authToken
	 * @param clusterUuid
	 * @throws IllegalArgumentException
	 * @throws RequestFailException
	 * @throws ConnectionFailException
	 */
	public ClusterHealthData getClusterHealth(@NonNull String host, @NonNull AuthTokenData authToken,
			@NonNull String clusterUuid)
			throws IllegalArgumentException, RequestFailException, ConnectionFailException {
		ClusterHealthData response = null;

		logger.debug("getClusterHealth() - start, querying health state for cluster uuid {}", clusterUuid);
		
		// The same blank checks as getJobStatus, with clusterUuid taking the place of the job id.
		if (StringUtils.isBlank(host) || StringUtils.isBlank(clusterUuid)) {
			logger.error("getClusterHealth() - host is blank: {}, clusterUuid is blank: {}", 
					StringUtils.isBlank(host), StringUtils.isBlank(clusterUuid));
			throw new IllegalArgumentException("Invalid empty argument received");
		}

		GetClusterHealthRequest getClusterHealthRequest = new GetClusterHealthRequest(authToken);

		// Variables are host then clusterUuid, matching {host} and {ClusterUUID} in that order;
		// the result is cast to ClusterHealthData.
		response = (ClusterHealthData) restService.executeGetRequest(restTemplate, authToken, getClusterHealthRequest, host, clusterUuid);

		logger.debug("getClusterHealth() - request succeeded, returning cluster health details");
		return response;
	}

	/**
	 * Returns a subset of the cluster data/sw versions
	 * 
	 * @param host
	 * @param authToken
	 * @param clusterUuid
	 * @throws IllegalArgumentException
	 * @throws RequestFailException
	 * @throws ConnectionFailException
	 */
	public ClusterAboutData getClusterAbout(@NonNull String host, @NonNull AuthTokenData authToken,
			@NonNull String clusterUuid)
			throws IllegalArgumentException, RequestFailException, ConnectionFailException {
		ClusterAboutData response = null;

		logger.debug("getClusterAbout() - start, querying about info for cluster uuid {}", clusterUuid);
		
		if (StringUtils.isBlank(host) || StringUtils.isBlank(clusterUuid)) {
			logger.error("getClusterAbout() - host is blank: {}, clusterUuid is blank: {}", 
					StringUtils.isBlank(host), StringUtils.isBlank(clusterUuid));
			throw new IllegalArgumentException("Invalid empty argument received");
		}

		GetClusterAboutRequest getClusterAboutRequest = new GetClusterAboutRequest(authToken);

		// Same validation and variable order as getClusterHealth; only the request type, and so
		// the returned ClusterAboutData, differs.
		response = (ClusterAboutData) restService.executeGetRequest(restTemplate, authToken, getClusterAboutRequest, host, clusterUuid);

		logger.debug("getClusterAbout() - request succeeded, returning cluster about details");
		return response;
	}

	/**
	 * Posts a request to start or stop the hyperflex cluster
	 * 
	 * @param host
	 * @param authToken
	 * @param clusterUuid
	 * @param clusterOperation
	 * @throws IllegalArgumentException
	 */
	public JobData postClusterOperation(@NonNull String host, @NonNull AuthTokenData authToken,
			@NonNull String clusterUuid, @NonNull ClusterOperation clusterOperation) {
		JobData response = null;

		logger.debug("postClusterAction() - start, posting action {} for cluster uuid {}", clusterOperation, clusterUuid);
	
		// The operation is only null-checked by @NonNull, and both START and STOP go straight to
		// the request object.
		if (StringUtils.isBlank(host) || StringUtils.isBlank(clusterUuid)) {
			logger.error("postClusterAction() - host is blank: {}, clusterUuid is blank: {}", 
					StringUtils.isBlank(host), StringUtils.isBlank(clusterUuid));
			throw new IllegalArgumentException("Invalid empty argument received");
		}

		// The START or STOP choice travels in the request object, while host and clusterUuid are
		// supplied as URI variables below.
		PostClusterOperationRequest postClusterOperationRequest = new PostClusterOperationRequest(authToken,
				clusterOperation);

		// The post is answered with JobData, the same type getJobStatus returns. Errors are
		// handled inside executePostRequest, since this method catches nothing.
		response = (JobData) restService.executePostRequest(restTemplate, authToken, postClusterOperationRequest, host,
				clusterUuid);
		
		logger.debug("postClusterAction() - request succeeded, returning cluster health details");
		
		return response;
	}
}
