/*
 * Thin client for the VxRail system-version call. The constructor builds one basic-auth
 * RestTemplate from the configured credentials. getSystemVersion pairs that template with a fresh
 * GetSystemVersionRequest and runs it through RestService.executeGetRequest against the given
 * host.
 */
package com.meldevo.pcns.vxrail;

import com.meldevo.pcns.restservice.RestService;
import com.meldevo.pcns.vxrail.requests.GetSystemVersionRequest;
import com.meldevo.pcns.vxrail.requests.SystemVersionData;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.client.RestTemplate;

public class VxRailRestClient {
    
    private static final Logger logger = LogManager.getLogger(VxRailRestClient.class);
    private RestTemplate restTemplate;
    private RestService restService;

    public VxRailRestClient(@NonNull RestService restService, @NonNull VxRailDetails vxRailConfig) {
      this.restService = restService;

      logger.debug("VxRailRestClient() - retrieving Rest template");
      // Credentials are read once here, so later changes to vxRailConfig do not reach an existing
      // client.
      this.restTemplate = restService.getVxRailCertificateInterceptingTemplateBasicAuth(vxRailConfig.getVxRailUsername(), vxRailConfig.getVxRailPassword(), null);
    }

    public SystemVersionData getSystemVersion(@NonNull String host) {
        logger.debug("getSystemVersion() - start, querying about info for host {}", host);
        
        // @NonNull already rejects null; this also rejects empty or whitespace-only hosts such as
        // " ", and VxRailRestConnection turns the exception into a RemoteException.
        if (StringUtils.isBlank(host)) {
            logger.error("getSystemVersion() - host is blank.");
            throw new IllegalArgumentException("Invalid empty argument received");
        }

        GetSystemVersionRequest request = new GetSystemVersionRequest();
        // The cast relies on executeGetRequest returning what GetSystemVersionRequest.getResult
        // builds, a SystemVersionData.
        SystemVersionData systemData = (SystemVersionData) restService.executeGetRequest(restTemplate, request, host);
        
        logger.debug("getSystemVersion() - request succeeded, returning system version");
        return systemData;
    }
}
