/*
 * Describes the token request: it holds the login and client credentials, builds a JSON POST body
 * from them, names the AUTH_TOKEN endpoint, and turns the reply into AuthTokenData. getHttpEntity
 * and getResult keep no state between them; a caller sends the entity from the first and passes
 * the resulting response to the second. A reply is accepted only if its status is 201 Created and
 * its JSON holds non-blank access_token and refresh_token values and a token_type matching a
 * TokenType constant. Every failure in reading the reply is reported as RequestFailException.
 */
package com.meldevo.pcns.hyperflex.request;

import com.meldevo.pcns.hyperflex.HyperflexEndpoint;
import com.meldevo.pcns.restservice.RequestFailException;
import com.meldevo.pcns.restservice.RequestModel;

import java.util.Collections;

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
 * Class to request new access token.
 */
public class AuthTokenRequest implements RequestModel {
    /**
     * These are the JSON field names of the request body; the response keys are the getter-exposed
     * fields further down.
     */
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    private static final String CLIENT_ID_KEY = "client_id";
    private static final String CLIENT_SECRET_KEY = "client_secret";
    private static final String REDIRECT_URI_KEY = "redirect_uri";
    private static final Logger logger = LogManager.getLogger(AuthTokenRequest.class);

    @NonNull
    private String username;
    @NonNull
    private String password;
    @NonNull
    private String clientId;
    @NonNull
    private String clientSecret;
    @NonNull
    private String redirectUri;

    /**
     * Used as both Content-Type and Accept, so the request sends JSON and asks for JSON back.
     */
    @NonNull
    private MediaType contentType = MediaType.APPLICATION_JSON;
    /**
     * Only exactly this status is accepted, so even 200 OK is rejected in getResult.
     */
    @Getter
    private final HttpStatus successStatus = HttpStatus.CREATED;
    @Getter
    private final String accessTokenKey = "access_token";
    @Getter
    private final String refreshTokenKey = "refresh_token";
    @Getter
    private final String tokenTypeKey = "token_type";

    /**
     * Instantiates AuthTokenRequest from username, password, clientId, clientSecret and redirectUri.
     *
     * @param username     User provided username
     * @param password     User provided password
     * @param clientId     User provided clientId
     * @param clientSecret User provided secret
     * @param redirectUri  User provided redirect uri
     */
    public AuthTokenRequest(@NonNull String username, @NonNull String password, @NonNull String clientId, @NonNull String clientSecret, @NonNull String redirectUri) {
        // Lombok's @NonNull on the parameters makes a null argument throw NullPointerException
        // before these assignments run.
        this.username = username;
        this.password = password;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
    }

    @Override
    public HttpEntity<String> getHttpEntity() throws IllegalStateException {
        logger.debug("getHttpEntity() - start");

        // Rejects empty strings that the null checks let through; whitespace-only values still
        // pass.
        if (StringUtils.isNoneEmpty(username, password, clientId, clientSecret, redirectUri)) {
            logger.debug("getHttpEntity() - setting request body with user {}", username);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(contentType);
            headers.setAccept(Collections.singletonList(contentType));

            JSONObject requestBody = new JSONObject();
            requestBody.put(USERNAME_KEY, username);
            requestBody.put(PASSWORD_KEY, password);
            requestBody.put(CLIENT_ID_KEY, clientId);
            requestBody.put(CLIENT_SECRET_KEY, clientSecret);
            requestBody.put(REDIRECT_URI_KEY, redirectUri);

            // The body is serialized to a string here, so the entity is a fixed snapshot of the
            // fields at the time of the call.
            return new HttpEntity<>(requestBody.toString(), headers);

        } else {
            logger.error("getHttpEntity() - missing at least one argument");
            throw new IllegalStateException("Required arguments for request are missing");
        }
    }

    @Override
    public String getEndpoint() {
        return HyperflexEndpoint.AUTH_TOKEN.getEndpoint();
    }

    @Override
    public AuthTokenData getResult(@NonNull ResponseEntity<String> response) throws RequestFailException {
        logger.debug("getResult() - start");

        String accessToken = null;
        String refreshToken = null;
        String tokenType = null;
        AuthTokenData authTokenData = null;

        if (response.getStatusCode() == successStatus) {
            try {
                JSONObject responseJson = new JSONObject(response.getBody());
                // getString throws JSONException when a key is missing, which the catch below
                // turns into RequestFailException.
                accessToken = responseJson.getString(accessTokenKey);
                refreshToken = responseJson.getString(refreshTokenKey);
                tokenType = responseJson.getString(tokenTypeKey);
            } catch (JSONException e) {
                // the body may hold tokens, so only the parse error is logged
                logger.error("getResult() - response does not contain expected keys, error: {}", e.getMessage());
                throw new RequestFailException("Unable to retrieve cluster details", e);
            }

            try {
                // The constructor rejects blank values and parses token_type by trimming and
                // upper-casing it, so "bearer " maps to BEARER if TokenType defines it; an unknown
                // type also throws IllegalArgumentException and lands in the same catch.
                authTokenData = new AuthTokenData(accessToken, refreshToken, tokenType);
            } catch (IllegalArgumentException e) {
                logger.error("getResult() - response missing items, access token blank: {}, refresh token blank: {}, token type blank: {}",
                        StringUtils.isBlank(accessToken), StringUtils.isBlank(refreshToken), StringUtils.isBlank(tokenType));
                // The caught exception is not chained, so the blank flags logged just above are
                // the only detail on why the token data was refused.
                throw new RequestFailException("Unable to retrieve access token");
            }

        } else {
            // Any status other than 201 ends here, before the body is parsed at all.
            logger.error("getResult() - failed to retrieve access token, status code: {}, response: {}", response.getStatusCode(), response.getBody());
            throw new RequestFailException("Unexpected response status code");
        }

        logger.debug("getResult() - end");
        return authTokenData;
    }
}
