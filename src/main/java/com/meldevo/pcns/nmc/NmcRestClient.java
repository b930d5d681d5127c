package com.meldevo.pcns.nmc;

import com.meldevo.pcns.nmc.request.GetShutdownSupportRequest;
import com.meldevo.pcns.nmc.request.NmcDetails;
import com.meldevo.pcns.nmc.request.NmcStringResponse;
import com.meldevo.pcns.nmc.request.VxRailClusterStopRequest;
import com.meldevo.pcns.restservice.ConnectionFailException;
import com.meldevo.pcns.restservice.RequestFailException;
import com.meldevo.pcns.restservice.RestService;
import com.meldevo.pcns.vxrail.VxRailDetails;

import lombok.Getter;
import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.client.RestTemplate;

public class NmcRestClient {

    private static final Logger logger = LogManager.getLogger(NmcRestClient.class);

    @Getter
    private String nmcIP;
    private Integer nmcPort;

    private RestService restService;

    private RestTemplate restTemplate;

    @Getter
    private boolean acceptUntrustedCerts;

    /**
     * The template is chosen once here, so changing certificate trust or credentials needs a new
     * client.
     */
    public NmcRestClient(@NonNull RestService restService, NmcDetails nmcDetails) {
        this.restService = restService;
        this.nmcIP = nmcDetails.getNmcIp();
        this.nmcPort = nmcDetails.getPort();
        this.acceptUntrustedCerts = nmcDetails.isAcceptUntrustedCerts();
        logger.debug("NmcRestClient() - retrieving Rest template, accept untrusted certificates: {}",
                acceptUntrustedCerts);
        // Untrusted mode gets a template that skips certificate checks; the flag is fixed for the
        // lifetime of the client.
        if (acceptUntrustedCerts) {
            restTemplate = restService.getTemplateUntrustedCertsBasicAuth(nmcDetails.getUsername(),
                    nmcDetails.getPassword(), nmcDetails.getConnectionTimeout());
        } else {
            restTemplate = restService.getTemplateBasicAuth(nmcDetails.getUsername(),
                    nmcDetails.getPassword(), nmcDetails.getConnectionTimeout());
        }
    }

    /**
     * This method sends a request to NMC to stop the VxRail cluster.
     * @param vxRailDetails, contains the entire VxRail cluster stop request configuration and auth
     * @return response from the NMC
     * @throws ConnectionFailException
     * @throws RequestFailException
     * @throws IllegalArgumentException
     */
    public NmcStringResponse sendVxRailClusterStopRequest(
            @NonNull VxRailDetails vxRailDetails)
            throws ConnectionFailException, RequestFailException, IllegalArgumentException {
        logger.debug("sendVxRailClusterStopRequest() - start for {}", vxRailDetails.getVxRailManagerIp());
        VxRailClusterStopRequest vxRailStopRequest = new VxRailClusterStopRequest(vxRailDetails);
        // The cast holds because VxRailClusterStopRequest.getResult always returns an
        // NmcStringResponse; a non-201 status surfaces as RequestFailException.
        NmcStringResponse response = (NmcStringResponse) restService.executePutRequest(
                restTemplate,
                vxRailStopRequest,
                nmcIP,
                nmcPort);
        logger.debug("sendVxRailClusterStopRequest() - request succeeded, returning cluster health details");
        return response;

    }

    /**
     * This method checks if the NMC running on the node supports hci shutdown operation
     * to complete the VxRail cluster stop.
     * @return response from the NMC with 200(OK) if shutdown action is supported.
     * @throws ConnectionFailException if connection to NMC fails
     * @throws RequestFailException if invalid response received
     * @throws IllegalArgumentException if the request is rejected as invalid
     */
    public NmcStringResponse checkShutdownSupport()
            throws ConnectionFailException, RequestFailException, IllegalArgumentException {
        logger.debug("checkShutdownSupport() - start, checking NMC {}", nmcIP);
        GetShutdownSupportRequest shutdownSupportRequest = new GetShutdownSupportRequest();
        // Only a 200 response succeeds here; any other status throws RequestFailException from
        // getResult.
        return (NmcStringResponse) restService.executeGetRequest(restTemplate, shutdownSupportRequest, nmcIP, nmcPort);
    }
}
