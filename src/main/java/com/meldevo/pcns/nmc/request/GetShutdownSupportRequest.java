package com.meldevo.pcns.nmc.request;

import com.meldevo.pcns.nmc.NmcEndpoint;
import com.meldevo.pcns.restservice.RequestFailException;
import com.meldevo.pcns.restservice.RequestModel;
import com.meldevo.pcns.restservice.RestResponse;

import java.util.ArrayList;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class GetShutdownSupportRequest implements RequestModel {

    /**
     * The support check accepts only 200 (OK), unlike the stop request, which expects 201
     * (CREATED).
     */
    public static final HttpStatus successStatus = HttpStatus.OK;
    private static final Logger logger = LogManager.getLogger(GetShutdownSupportRequest.class);

    @Override
    public HttpEntity<String> getHttpEntity() {
        logger.debug("getHttpEntity() - start ");

        // build the json object
        JSONObject requestBody = new JSONObject();

        // create and add the header
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON); // set Content-Type header
        // An empty list replaces the default Accept-Charset value.
        headers.setAcceptCharset(new ArrayList<>()); // remove default Accept-Charset *;q=0.8

        return new HttpEntity<>(requestBody.toString(), headers);
    }

    @Override
    public String getEndpoint() {
        return NmcEndpoint.HCI_SHUTDOWN_ACTION.getEndpoint();
    }

    /**
     * This hook method encapsulates steps to get a {@link NmcStringResponse} from
     * a {@link ResponseEntity<String> response}, on successful execution of the request.
     *
     * @param response response entity of the request
     * @return response on completion of the request execution
     */
    @Override
    public RestResponse getResult(@NonNull ResponseEntity<String> response) {
        logger.debug("getResult() - start");
        logger.debug("getResult() - processing response:{}", response);

        NmcStringResponse nmcResponse = null;
        // The status is compared by identity; this works because HttpStatus is an enum.
        if (response.getStatusCode() != successStatus) {
            logger.error("getResult() - no 200 (OK) response received, status code: {}", response.getStatusCode());
            throw new RequestFailException("No success response status code");
        }
        nmcResponse = new NmcStringResponse(response.getBody());

        logger.debug("getResult() - end");
        return nmcResponse;
    }
}
