package com.meldevo.pcns.hyperflex.request;

import com.meldevo.pcns.hyperflex.HyperflexEndpoint;
import com.meldevo.pcns.restservice.RequestFailException;
import com.meldevo.pcns.restservice.RequestModel;
import com.meldevo.pcns.restservice.TokenType;

import lombok.Getter;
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

/**
 * Request model for the job status call; the result is a JobData built from the job id and the
 * state string.
 */
public class GetJobRequest implements RequestModel {

  @NonNull private MediaType contentType = MediaType.APPLICATION_JSON;

  @NonNull private AuthTokenData authToken;

  /** Success Status for RESTService response. */
  @Getter private final HttpStatus successStatus = HttpStatus.OK;

  /** Extracting a key allows this class to implement objects derived from {@link RestResponse}. */
  @Getter private final String jobIdKey = "jobid";

  /** Extracting a key allows this class to implement objects derived from {@link RestResponse}. */
  @Getter private final String stateKey = "state";

  /** Module logger. */
  private static final Logger logger = LogManager.getLogger(GetJobRequest.class);

  /**
   * Accepts {@link AuthTokenData} Throws an {@link IllegalArgumentException} for null. Throws a
   * {@link IllegalArgumentException} if {@link TokenType} is other than bearer.
   *
   * @param authToken {@link AuthTokenData}
   */
  public GetJobRequest(@NonNull AuthTokenData authToken) {
    // Only bearer tokens are accepted because the headers are always built with setBearerAuth.
    if (authToken.getTokenType() != TokenType.BEARER) {
      throw new IllegalArgumentException("Token type not supported");
    }
    this.authToken = authToken;
  }

  /**
   * Generate a {@link HttpEntity} for the {@link
   * com.meldevo.pcns.restservice.RestService#executeRequest(RequestModel)} method to use for
   * execution.
   *
   * <p>This method has no parameters as the property for the return object HttpHeaders are all
   * pre-typed and the body is just null (since there is no body when doing a get). This interface
   * does not need passed values.
   *
   * @return the constructed http entity that will be used for the executeRequest method.
   * @throws IllegalStateException when the object properties have not been set.
   */
  @Override
  public HttpEntity<String> getHttpEntity() throws IllegalStateException {
    HttpHeaders requestHeaders = new HttpHeaders();
    requestHeaders.setContentType(contentType);
    requestHeaders.setAccept(java.util.Collections.singletonList(contentType));
    requestHeaders.setBearerAuth(authToken.getAccessToken());

    // A GET carries no body, so the entity body is null and only the headers are sent.
    return new HttpEntity<>(null, requestHeaders);
  }

  /**
   * Return the endpoint of this objects implementation.
   *
   * @return the endpoint for the request object.
   */
  @Override
  public String getEndpoint() {
    return HyperflexEndpoint.GET_JOB_STATUS.getEndpoint();
  }

  /**
   * This method takes the {@link ResponseEntity} and translate the data into a {@link JobData}
   * object.
   *
   * @param response the {@link ResponseEntity}.
   * @return the {@link JobData} object created.
   * @throws IllegalArgumentException when passing a null object.
   * @throws RequestFailException when an exception is generated creating the {@link JobData}
   *     object or there is no data returned.
   */
  @Override
  public JobData getResult(@NonNull ResponseEntity<String> response) throws RequestFailException {
    logger.debug("getResult() - start");
    JobData result = null;

    // The status is compared by identity against OK, so any other code is a failure.
    if (response.getStatusCode() != successStatus) {
      logger.error(
          "getResult() - failed to retrieve job details, status code: {}, response: {}",
          response.getStatusCode(),
          response.getBody());
      throw new RequestFailException("Unexpected response status code");
    }

    /* Validate that the string body is not empty and is a single object
    An array or a null value will throw a JSONException */
    JSONObject jobStatusBody;
    try {
      jobStatusBody = new JSONObject(response.getBody());
    } catch (JSONException e) {
      logger.error(
          "getResult() - response is empty or not an array, response body: {}", response.getBody());
      throw new RequestFailException("Unable to retrieve job details", e);
    }

    String id;
    String state;
    try {
      // The key here is lower case jobid, while the post response is read with jobId. getString
      // throws when either key is missing.
      id = jobStatusBody.getString(getJobIdKey());
      state = jobStatusBody.getString(getStateKey());
    } catch (JSONException e) {
      logger.error(
          "getResult() - response does not contain expected keys, response body: {}",
          response.getBody());
      throw new RequestFailException("Unable to retrieve job details", e);
    }

    try {
      // JobData also maps the state string to a JobState. An unknown state makes valueOf throw
      // IllegalArgumentException, which lands in the catch below.
      result = new JobData(id, state);
    } catch (IllegalArgumentException e) {
      logger.error(
          "getResult() - response missing items, job Id: {}, job state: {}",
          StringUtils.isBlank(id),
          state);
      throw new RequestFailException("Unable to retrieve job details");
    }

    logger.debug("getResult() - end");
    return result;
  }
}
