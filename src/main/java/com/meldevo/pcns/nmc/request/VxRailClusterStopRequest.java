/*
 * Describes the REST call that asks an NMC to shut down a VxRail cluster: it turns VxRailDetails
 * into a JSON body with base64 credentials and an optional certificate, names the cluster-shutdown
 * endpoint, and accepts only a 201 reply. NmcRestClient builds one per stop request and hands it
 * to RestService as a PUT.
 */
package com.meldevo.pcns.nmc.request;

import com.meldevo.pcns.nmc.NmcEndpoint;
import com.meldevo.pcns.restservice.RequestFailException;
import com.meldevo.pcns.restservice.RequestModel;
import com.meldevo.pcns.restservice.RestResponse;
import com.meldevo.pcns.vxrail.VxRailDetails;

import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Base64;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class VxRailClusterStopRequest implements RequestModel {

    /**
     * Compared by identity in getResult; any other status, 200 OK included, counts as failure.
     */
    public static final HttpStatus successStatus = HttpStatus.CREATED;

    private static final Logger logger = LogManager.getLogger(VxRailClusterStopRequest.class);

    /**
     * Held by reference, and every getHttpEntity call reads it anew.
     */
    VxRailDetails vxRailDetails;

    public VxRailClusterStopRequest(@NonNull VxRailDetails vxRailDetails) {
        this.vxRailDetails = vxRailDetails;
    }

    @Override
    public HttpEntity<String> getHttpEntity() {
        logger.debug("getHttpEntity() - start ");

        // build the json object
        JSONObject requestBody = new JSONObject();
        requestBody.put("pcns_agent_ip", vxRailDetails.getPcnsIp());
        requestBody.put("delay", vxRailDetails.getShutdownDelay());
        requestBody.put("type", "vxrail_cluster");
        requestBody.put("target", vxRailDetails.getVxRailManagerIp());
        requestBody.put("retry_limit", vxRailDetails.getRetryLimit());
        requestBody.put("retry_interval", vxRailDetails.getRetryInterval());
        requestBody.put("network_timeout", vxRailDetails.getNetworkTimeout());
        requestBody.put("dryrun", vxRailDetails.isDryrun());
        // Always false here, whatever the NMC client's own certificate setting is.
        requestBody.put("ignore_ssl_warnings", false);

        Base64.Encoder enc = Base64.getEncoder();

        // The certificate is optional; if it cannot be encoded, the failure is logged at debug
        // level and the request goes out without ssl_cert.
        if (vxRailDetails.getVxRailCert() != null) {
            // Add base64 encoded certificate to payload 
            try {
                String encodedCert = enc.encodeToString(vxRailDetails.getVxRailCert().getEncoded());
                logger.debug("getHttpEntity() - Adding ssl_cert: {}", vxRailDetails.getVxRailCert().getSubjectX500Principal().getName());
                requestBody.put("ssl_cert", encodedCert);
            } catch(CertificateEncodingException e) {
                logger.debug("getHttpEntity() - Failed to encode certficate and attach it to outgoing request: ", e);
            }
        } 

        // Logged before auth is added, so the encoded credentials never reach this log line.
        logger.debug("getHttpEntity() - requestBody:{} ", requestBody);

        // Encode the credentials into base64
        String authStr = String.format("%s:%s", vxRailDetails.getVxRailUsername(), vxRailDetails.getVxRailPassword());
        // Base64 of "username:password" in the platform default charset; for example "admin:pw"
        // becomes "YWRtaW46cHc=".
        requestBody.put("auth", enc.encodeToString(authStr.getBytes()));

        // create and add the header
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON); // set Content-Type header
        headers.setAcceptCharset(new ArrayList<>()); // remove default Accept-Charset *;q=0.8

        return new HttpEntity<>(requestBody.toString(), headers);
    }

    @Override
    public String getEndpoint() {
        // This is the same path the shutdown-support check queries; only the HTTP method and body
        // differ.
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
        if (response.getStatusCode() != successStatus) {
            logger.error("getResult() - failed to post cluster operation, status code: {}, response: {}",
                    response.getStatusCode(), response.getBody());
            // Thrown after the status and body are logged; NmcRestConnection turns it into a
            // RemoteException.
            throw new RequestFailException("Unexpected response status code");
        }
        // The body is wrapped as-is, without parsing.
        nmcResponse = new NmcStringResponse(response.getBody());

        logger.debug("getResult() - end");
        return nmcResponse;
    }
}
