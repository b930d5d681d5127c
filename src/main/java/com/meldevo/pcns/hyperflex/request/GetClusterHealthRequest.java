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
 * Request model for the cluster health call; the result holds the cluster uuid and its state
 * string.
 */
public class GetClusterHealthRequest implements RequestModel {

  @NonNull private MediaType contentType = MediaType.APPLICATION_JSON;

  @NonNull private AuthTokenData authToken;

  /** Success Status for RESTService response. */
  @Getter private final HttpStatus successStatus = HttpStatus.OK;

  /** Extracting a key allows this class to implement objects derived from {@link RestResponse}. */
  @Getter private final String uuidKey = "uuid";

  /** Extracting a key allows this class to implement objects derived from {@link RestResponse}. */
  @Getter private final String stateKey = "state";

  /** Module logger. */
  private static final Logger logger = LogManager.getLogger(GetClusterHealthRequest.class);

  /**
   * Accepts {@link AuthTokenData} Throws an {@link IllegalArgumentException} for null. Throws a
   * {@link IllegalArgumentException} if {@link TokenType} is other than bearer.
   *
   * @param authToken {@link AuthTokenData}
   */
  public GetClusterHealthRequest(@NonNull AuthTokenData authToken) {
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
    return HyperflexEndpoint.GET_CLUSTER_HEALTH.getEndpoint();
  }

  /**
   * This method takes the {@link ResponseEntity} and translate the data into a {@link
   * ClusterHealthData} object.
   *
   * @param response the {@link ResponseEntity}.
   * @return the {@link ClusterHealthData} object created.
   * @throws IllegalArgumentException when passing a null object.
   * @throws RequestFailException when an exception is generated creating the {@link
   *     ClusterHealthData} object or there is no data returned.
   */
  @Override
  public ClusterHealthData getResult(@NonNull ResponseEntity<String> response)
      throws RequestFailException {
    logger.debug("getResult() - start");
    ClusterHealthData result = null;

    // The status is compared by identity against OK, so any other code, including other 2xx codes,
    // is a failure.
    if (response.getStatusCode() != successStatus) {
      logger.error(
          "getResult() - failed to retrieve cluster healths, status code: {}, response: {}",
          response.getStatusCode(),
          response.getBody());
      throw new RequestFailException("Unexpected response status code");
    }

    /* Validate that the string body is not empty or is not an array object
    An array object will throw a JSONException which includes a null value */
    JSONObject clusterHealthBody;
    try {
      // An empty body, a null body or a top level array fails here, since only a single JSON
      // object is accepted.
      clusterHealthBody = new JSONObject(response.getBody());
    } catch (JSONException e) {
      logger.error(
          "getResult() - response is empty or not an array, response body: {}", response.getBody());
      throw new RequestFailException("Unable to retrieve cluster health", e);
    }

    String uuid;
    String state;
    try {
      // Both keys must be present; a missing one throws JSONException before any result is built.
      uuid = clusterHealthBody.getString(getUuidKey());
      state = clusterHealthBody.getString(getStateKey());
    } catch (JSONException e) {
      logger.error(
          "getResult() - response does not contain expected keys, response body: {}",
          response.getBody());
      throw new RequestFailException("Unable to retrieve cluster health", e);
    }

    try {
      // Construction is kept apart from key lookup so that values that are present but rejected
      // get their own log line.
      result = new ClusterHealthData(uuid, state);
    } catch (IllegalArgumentException e) {
      logger.error(
          "getResult() - response missing items, uuid: {}, cluster state: {}",
          StringUtils.isBlank(uuid),
          state);
      throw new RequestFailException("Unable to retrieve cluster health");
    }

    logger.debug("getResult() - end");
    return result;
  }
}
