/*
 * Turns failed RestTemplate responses into exceptions, setting apart statuses that mean the remote
 * service is unreachable or overloaded. Both handleError forms reach the same status check:
 * unknown codes raise UnknownHttpStatusCodeException, 509, 504 and 503 raise
 * ConnectionFailException, and every other status goes to the inherited handling.
 */
package com.meldevo.pcns.restservice;

import java.io.IOException;
import java.net.URI;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.UnknownHttpStatusCodeException;

public class RestTemplateResponseErrorHandler extends DefaultResponseErrorHandler {
        
    /**
     * The form that RestTemplate calls; it goes through the checks below.
     */
    @Override
    public void handleError(URI url, HttpMethod method, ClientHttpResponse response) throws IOException {
        // The URL and method are dropped here, so the request's details never reach the check
        // below.
        handleError(response);
    }

    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        // resolve returns null rather than throwing for a raw code the enum lacks, such as 599.
        HttpStatus status = HttpStatus.resolve(response.getRawStatusCode());
        if (status == null) {
            throw new UnknownHttpStatusCodeException(response.getRawStatusCode(), response.getStatusText(), response.getHeaders(),
                    getResponseBody(response), getCharset(response));
        }

        /*
         * Convert errors that indicate the service is unreachable or overloaded to ConnectionFailException
         */
        if ( status == HttpStatus.BANDWIDTH_LIMIT_EXCEEDED || status == HttpStatus.GATEWAY_TIMEOUT || status == HttpStatus.SERVICE_UNAVAILABLE ) {
            // The body and charset are read before throwing, so callers can inspect what the
            // service replied.
            throw new ConnectionFailException(status, response.getStatusText(), response.getHeaders(),
                    getResponseBody(response), getCharset(response));

        } else {
            // Other statuses, such as 404 or 500, take the inherited path, with null passed for
            // the URL and method.
            handleError(response, status, null, null);
        }
    }
}
