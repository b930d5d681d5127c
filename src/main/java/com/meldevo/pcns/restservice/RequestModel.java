/*
 * Describes one REST request: the entity to send, the full target URL, and the conversion of the
 * returned string body into a RestResponse, which fails with RequestFailException.
 */
package com.meldevo.pcns.restservice;

import lombok.NonNull;

import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;

public interface RequestModel {

    HttpEntity<String> getHttpEntity() throws IllegalStateException;

    String getEndpoint();

    RestResponse getResult(final @NonNull ResponseEntity<String> response) throws RequestFailException;

}
