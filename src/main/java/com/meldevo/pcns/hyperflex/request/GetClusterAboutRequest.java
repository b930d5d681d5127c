package com.meldevo.pcns.hyperflex.request;

import com.meldevo.pcns.hyperflex.HyperflexEndpoint;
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
 * Request model for the cluster about call; the result holds the cluster uuid and product version
 * read from a single JSON object.
 */
public class GetClusterAboutRequest implements RequestModel {

  @NonNull private MediaType contentType = MediaType.APPLICATION_JSON;

  @NonNull private AuthTokenData authToken;

  /** Success Status for RESTService response. */
  @Getter private static final HttpStatus successStatus = HttpStatus.OK;

  /** Key of the cluster uuid in the response. */
  public static final String UUIDKEY = "uuid";

  /** Key of the product version in the response. */
  private static final String PRODUCTVERSIONKEY = "productVersion";

  /** Module logger. */
  private static final Logger logger = LogManager.getLogger(GetClusterAboutRequest.class);

  /**
   * Accepts {@link AuthTokenData} Throws an {@link IllegalArgumentException} for null. Throws a
   * {@link IllegalArgumentException} if {@link TokenType} is other than bearer.
   *
   * @param authToken {@link AuthTokenData}
   */
  public GetClusterAboutRequest(@NonNull AuthTokenData authToken) {
    // Only bearer tokens are accepted because the headers are always built with setBearerAuth; a
    // null token is rejected earlier by the Lombok check.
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
   */
  @Override
  public HttpEntity<String> getHttpEntity() {
    HttpHeaders requestHeaders = new HttpHeaders();
    requestHeaders.setContentType(contentType);
    requestHeaders.setAccept(java.util.Collections.singletonList(contentType));
    // The access token is read on every call, so a token that changes inside the same
    // AuthTokenData object is picked up without rebuilding the request.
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
    return HyperflexEndpoint.GET_ABOUT.getEndpoint();
  }

  /**
   * This method takes the {@link ResponseEntity} and translate the data into a {@link
   * ClusterAboutData} object.
   *
   * @param response the {@link ResponseEntity}.
   * @return the {@link ClusterAboutData} object created.
   * @throws IllegalArgumentException when passing a null object.
   */
  @Override
  public ClusterAboutData getResult(@NonNull ResponseEntity<String> response) {
    logger.debug("getResult() - start");
    ClusterAboutData result = null;

    // The status is compared by identity against the enum constant OK, so any other code,
    // including other 2xx codes, counts as a failure.
    if (response.getStatusCode() != successStatus) {
      logger.error(
          "getResult() - failed to retrieve cluster about, status code: {}, response: {}",
          response.getStatusCode(),
          response.getBody());
      throw new RequestFailException("Unexpected response status code");
    }

    /* Validate that the string body is not empty or is not an array object
    An array object will throw a JSONException which includes a null value */
    JSONObject clusterHealthBody;
    try {
      // Only a single JSON object parses here; an empty body, a null body or a top level array all
      // throw JSONException.
      clusterHealthBody = new JSONObject(response.getBody());
    } catch (JSONException e) {
      logger.error(
          "getResult() - response is empty or not an array, response body: {}", response.getBody());
      throw new RequestFailException("Unable to retrieve cluster About", e);
    }

    try {
      // getString throws JSONException when the key is missing, so a missing uuid or
      // productVersion is reported as a missing key.
      String uuid = clusterHealthBody.getString(UUIDKEY);
      // The result is built from the uuid before the version is set, so an
      // IllegalArgumentException from either step is caught below.
      result = new ClusterAboutData(uuid);
      result.setProductVersion(clusterHealthBody.getString(PRODUCTVERSIONKEY));
    } catch (JSONException e) {
      logger.error(
          "getResult() - response does not contain expected keys, response body: {}",
          response.getBody());
      throw new RequestFailException("Unable to retrieve cluster about", e);
    } catch (IllegalArgumentException e) {
      logger.error("getResult() - response missing items. response:{}", response.getBody());
      // The cause is not chained here, so only the log line shows the rejected body.
      throw new RequestFailException("Unable to retrieve cluster about");
    }

    logger.debug("getResult() - end");
    return result;
  }
}
