/*
 * A base class for REST targets that holds a base URL and a path; null for either throws
 * IllegalArgumentException. getEndpoint joins them verbatim, so a base ending in "/" and a path
 * starting with "/" give a double slash.
 */
package com.meldevo.pcns.restservice;

import lombok.Getter;
import lombok.NonNull;

public abstract class RestEndpoint {

    private String endpoint;
    private @Getter String baseUrl;

    public RestEndpoint(final @NonNull String baseUrl, final @NonNull String endpoint) {
        super();
        if (baseUrl == null) {
            throw new IllegalArgumentException("baseUrl is marked non-null but is null");
        }
        if (endpoint == null) {
            throw new IllegalArgumentException("endpoint is marked non-null but is null");
        }
        this.baseUrl = baseUrl;
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return baseUrl + endpoint;
    }
}
