package com.meldevo.pcns.nmc.request;

import com.meldevo.pcns.restservice.RestResponse;

import lombok.Data;

/**
 * This class holds the response of the NMC to a particular request.
 */
@Data
public class NmcStringResponse implements RestResponse {

    private String response;

    /**
     * The body is kept as the raw string; it is not parsed.
     */
    public NmcStringResponse(String response) {
        this.response = response;
    }
}
