package com.meldevo.pcns.hyperflex.request;

import com.meldevo.pcns.hyperflex.ClusterOperation;
import com.meldevo.pcns.hyperflex.HyperflexEndpoint;
import com.meldevo.pcns.hyperflex.JobState;
import com.meldevo.pcns.restservice.RequestFailException;
import com.meldevo.pcns.restservice.RequestModel;
import com.meldevo.pcns.restservice.TokenType;

import lombok.Getter;
import lombok.NonNull;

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
 * Request model that posts a cluster operation; the result is a JobData with state NEW, built from
 * the job id the server returns.
 */
public class PostClusterOperationRequest implements RequestModel {

  @NonNull private AuthTokenData authToken;

  @NonNull private ClusterOperation clusterOperation;

  @NonNull private MediaType contentType = MediaType.APPLICATION_JSON;

  /** Success Status for RESTService response. */
  @Getter private final HttpStatus successStatus = HttpStatus.ACCEPTED;

  /** Extracting a key allows this class to implement objects derived from {@link RestResponse}. */
  @Getter private final String jobIdKey = "jobId";

  /** Key of the action in the post body. */
  private static final String ACTION_KEY = "action";

  /** Module logger. */
  private static final Logger logger = LogManager.getLogger(PostClusterOperationRequest.class);

  /**
   * Accepts {@link AuthTokenData} Throws an {@link IllegalArgumentException} for null. Throws a
   * {@link IllegalArgumentException} if {@link TokenType} is other than bearer.
   *
   * @param authToken {@link AuthTokenData}
   * @param clusterOperation {@link ClusterOperation}
   * @throws IllegalArgumentException for null values, invalid token type
   */
  public PostClusterOperationRequest(
      @NonNull AuthTokenData authToken, @NonNull ClusterOperation clusterOperation) {

    // Only bearer tokens are accepted because the headers are always built with setBearerAuth.
    if (authToken.getTokenType() != TokenType.BEARER) {
      throw new IllegalArgumentException("Token type not supported");
    }

    this.authToken = authToken;
    this.clusterOperation = clusterOperation;
  }

  /**
   * Generate a {@link HttpEntity} for the {@link
   * com.meldevo.pcns.restservice.RestService#executeRequest(RequestModel)} method to use for
   * execution.
   *
   * <p>The headers are all pre-typed and the body is a json object holding the cluster operation
   * under the action key.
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

    JSONObject json = new JSONObject();
    // The body is {"action": <operation>}, and the value is whatever toString returns for the
    // ClusterOperation.
    json.put(ACTION_KEY, clusterOperation.toString());

    return new HttpEntity<>(json.toString(), requestHeaders);
  }

  /**
   * Return the endpoint of this objects implementation.
   *
   * @return the endpoint for the request object.
   */
  @Override
  public String getEndpoint() {
    return HyperflexEndpoint.CONTROL_CLUSTER.getEndpoint();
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

    // Success here is ACCEPTED, not OK; any other code, including OK, counts as a failure.
    if (response.getStatusCode() != successStatus) {
      logger.error(
          "getResult() - failed to post cluster operation, status code: {}, response: {}",
          response.getStatusCode(),
          response.getBody());
      throw new RequestFailException("Unexpected response status code");
    }

    String jobId;
    try {
      // A body that cannot be parsed and a body without the key share one catch and one log
      // message.
      JSONObject responseBody = new JSONObject(response.getBody());

      // Extract the jobId from the return JSON and set that value to the jobId string from above.
      jobId = responseBody.getString(getJobIdKey());
    } catch (JSONException e) {
      logger.error(
          "getResult() - response does not contain expected job id key, response body: {}",
          response.getBody());
      throw new RequestFailException("Unable to post cluster operation", e);
    }

    try {
      // The response carries only a job id, so the state is set to NEW here rather than read. A
      // blank id is rejected by the JobData constructor.
      result = new JobData(jobId, JobState.NEW);
    } catch (IllegalArgumentException e) {
      logger.error("getResult() - response missing job id, jobId value: {}", jobId);
      throw new RequestFailException("Unable to retrieve access token");
    }

    logger.debug("getResult() - end");
    return result;
  }
}
