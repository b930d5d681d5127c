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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Request model for the cluster lookup; the response is a JSON array of clusters, and the uuid and
 * name are taken from the first entry.
 */
public class GetClusterRequest implements RequestModel {

  @NonNull private MediaType contentType = MediaType.APPLICATION_JSON;

  @NonNull private AuthTokenData authToken;

  /** Success Status for RESTService response. */
  @Getter private final HttpStatus successStatus = HttpStatus.OK;

  /** Extracting a key allows this class to implement objects derived from {@link RestResponse}. */
  @Getter private final String nameKey = "name";

  /** Extracting a key allows this class to implement objects derived from {@link RestResponse}. */
  @Getter private final String uuidKey = "uuid";

  /** Module logger. */
  private static final Logger logger = LogManager.getLogger(GetClusterRequest.class);

  /**
   * Accepts {@link AuthTokenData} Throws an {@link IllegalArgumentException} for null. Throws a
   * {@link IllegalArgumentException} if {@link TokenType} is other than bearer.
   *
   * @param authToken {@link AuthTokenData}
   */
  public GetClusterRequest(@NonNull AuthTokenData authToken) {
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
    return HyperflexEndpoint.GET_CLUSTER_ID.getEndpoint();
  }

  /**
   * This method takes the {@link ResponseEntity} and translate the data into a {@link
   * ClusterData} object.
   *
   * @param response the {@link ResponseEntity}.
   * @return the {@link ClusterData} object created.
   * @throws IllegalArgumentException when passing a null object.
   * @throws RequestFailException when an exception is generated creating the {@link ClusterData}
   *     object or there is no data returned.
   */
  @Override
  public ClusterData getResult(@NonNull ResponseEntity<String> response)
      throws RequestFailException {
    logger.debug("getResult() - start");
    ClusterData clusterData = null;

    // The status is compared by identity against OK, so any other code is a failure.
    if (response.getStatusCode() != successStatus) {
      logger.error(
          "getResult() - failed to retrieve cluster details, status code: {}, response: {}",
          response.getStatusCode(),
          response.getBody());
      throw new RequestFailException("Unexpected response status code");
    }

    /*Validate that the string body is not empty or is not an object but an array of object
    A JSONObject object will throw a JSONException which includes a null value */
    JSONArray clusterRetrieveArray;
    try {
      // Unlike the other requests this body must be an array; a single object, an empty body or a
      // null body throws JSONException.
      clusterRetrieveArray = new JSONArray(response.getBody());
    } catch (JSONException e) {
      logger.error(
          "getResult() - response is empty or not an array, response body: {}", response.getBody());
      throw new RequestFailException("Unable to retrieve cluster details", e);
    }

    String uuid;
    String name;

    /*Since the retrieve cluster call returns an array of clusters, but we only
     expect the cluster id of the single connected cluster, log to alert about
     an unexpected number of clusters but don't throw and error*/
    if (clusterRetrieveArray.length() > 1) {
      // More than one cluster is logged as an error but not rejected, and the first entry wins.
      // For example, with three entries only index 0 is read.
      logger.error(
          "getResult() - more than one item found, taking data from first item, items found: {}",
          clusterRetrieveArray.length());
    }

    try {
      // An empty array makes get(0) throw JSONException, which is handled by the same catch as a
      // missing key. A first entry that is not an object throws ClassCastException, which is not
      // caught here.
      uuid = ((JSONObject) clusterRetrieveArray.get(0)).getString(getUuidKey());
      name = ((JSONObject) clusterRetrieveArray.get(0)).getString(getNameKey());
    } catch (JSONException e) {
      logger.error(
          "getResult() - response does not contain expected keys, response body: {}",
          response.getBody());
      throw new RequestFailException("Unable to retrieve cluster details", e);
    }

    try {
      // The ClusterData constructor checks the values, so a rejected uuid or name is turned into
      // RequestFailException below.
      clusterData = new ClusterData(uuid, name);
    } catch (IllegalArgumentException e) {
      logger.error(
          "getResult() - response missing items, cluster uuid: {}, cluster name blank: {}",
          StringUtils.isBlank(uuid),
          StringUtils.isBlank(name));
      throw new RequestFailException("Unable to retrieve cluster details");
    }

    logger.debug("getResult() - end");
    return clusterData;
  }
}
