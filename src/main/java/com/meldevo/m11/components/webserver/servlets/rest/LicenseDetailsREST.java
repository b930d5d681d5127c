/*
 * Returns the current license as a JSON object with featureName, activationDate, renewalDate and
 * activationId. When no license is present, all four keys are sent as empty strings, so the client
 * gets the same shape either way. JSON and I/O failures are logged at error level and not
 * rethrown.
 */
package com.meldevo.m11.components.webserver.servlets.rest;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.licensing.LicenseDetails;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseDetailsREST extends RESTServlet {
    private static final long serialVersionUID = 994548214568448515L;
    private static final Logger logger = LogManager.getLogger(LicenseDetailsREST.class);

    /**
     * Constructor
     * 
     * @param sm
     *            Service Manager
     */
    public LicenseDetailsREST(ServiceManager sm) {
        super(sm);
    }

    @Override
    protected synchronized void doGet(PageContext context) throws ServletException, IOException {
        logger.debug("doGet() - start");
        try {
            HttpServletResponse response = context.getResponse();
            response.setContentType("application/json");
            Optional<LicenseDetails> currentLicense = services.getLicensingManager().getLicense();
            JSONObject json = new JSONObject();

            services.getLicensingManager().init();

            if (currentLicense.isPresent()) {
                LicenseDetails details = currentLicense.get();
                // Both dates are sent as their toString text, and renewalDate is filled from the
                // expiry date.
                json.put("featureName", details.getFeatureName());
                json.put("activationDate", details.getActivationDate().toString());
                json.put("renewalDate", details.getExpiryDate().toString());
                // The activation ID is taken from AuthHelper, not from the LicenseDetails object.
                json.put("activationId", services.getAuthHelper().getLicensingActivationId());
            } else {
                json.put("featureName", "");
                json.put("activationDate", "");
                json.put("renewalDate", "");
                json.put("activationId", "");
            }

            response.getWriter().print(json);
            response.getWriter().close();
        } catch (JSONException | IOException e) {
            logger.error(e);
        }
    }
}
