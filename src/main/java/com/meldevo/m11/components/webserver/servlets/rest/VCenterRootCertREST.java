/*
 * Handles an authenticated GET that, on a host configured as managed ESXi, asks
 * CollectVCenterRootCert to fetch the vCenter root certificate. The outcome becomes either a JSON
 * body {"successful": true} or a bare 500 status. Hosts not managed by vCenter skip the fetch and
 * report success.
 */
package com.meldevo.m11.components.webserver.servlets.rest;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.trustmanagement.CollectVCenterRootCert;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * RESTful service to request vCenter root cert from an M11/ESXi virtual appliance.
 *
 */
public class VCenterRootCertREST extends RESTServlet {
    private static final long serialVersionUID = -9185406120824579115L;
    public static final String SUCCESSFUL = "successful";

    private static final Logger logger = LogManager.getLogger(VCenterRootCertREST.class);

    public VCenterRootCertREST(ServiceManager services) {
        super(services);
    }

    @Override
    protected void doGet(PageContext pageContext) throws ServletException, IOException {
        logger.debug("doGet() - start");

        final HttpServletResponse response = pageContext.getResponse();
        response.setContentType("application/json");

        // A new collector is built for each request from the shared service manager.
        final CollectVCenterRootCert certService = new CollectVCenterRootCert(services);

        // The status starts true so that unmanaged hosts, where no fetch happens, still report
        // success.
        boolean status = true;

        // If the ESXi host is managed, get the vCenter root trust certificate
        if (services.getVirtualConfigurationManager().isManagedESXi()){
            status = certService.getRootCert();
        }

        if (status) {
            final JSONObject json = new JSONObject();
            json.put(SUCCESSFUL, status);
            response.getWriter().print(json);
        } else {
            // On failure only the status is set; no JSON body is written.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        response.getWriter().close();
        logger.debug("doGet() - end");
    }
}
