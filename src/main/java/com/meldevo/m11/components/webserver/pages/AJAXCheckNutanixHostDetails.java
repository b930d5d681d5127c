/*
 * Checks over SSH whether each configured Nutanix host can be reached with the stored credentials,
 * answering a POST that carries a valid form token. doPost picks where the hosts come from by
 * shutdown mode and reports only through the HTTP status: 401 for a bad token, 417 when any host
 * fails, and no error when every host succeeds. checkNutanixHostConnection makes the attempt for
 * one host and logs each failure.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.servlets.AJAXServlet;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.nutanixservice.NutanixService;
import com.meldevo.pcns.sshservice.SshSession;

import java.io.IOException;
import java.util.stream.Collectors;

import javax.naming.AuthenticationException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Validates the stored Nutanix credentials.
 */
public class AJAXCheckNutanixHostDetails extends AJAXServlet {

    /**
     * Logger object to be used for logging throughout the class.
     */
    private Logger logger = LogManager.getLogger(AJAXCheckNutanixHostDetails.class);

    /**
     * Constructor.
     *
     * @param serviceManager object representing an instance of Service Manager.
     */
    public AJAXCheckNutanixHostDetails(ServiceManager serviceManager) {
        super(serviceManager);

    }

    /**
     * Called to process a POST request that checks the connection to every configured Nutanix host.
     */
    @Override
    protected void doPost(PageContext pageContext) throws ServletException, IOException {
        // Verify the form token of the session
        if (verifyFormToken(pageContext, false)) {
            // Starts false so that an empty host list counts as all hosts reachable and no error
            // is sent.
            boolean isHostCredentialsInvalid = false;
            if (!services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
                // In the simple mode the hosts come from the "HostConfigSettings" parameter;
                // anyMatch stops at the first host that fails, so hosts after it are not tried.
                isHostCredentialsInvalid = services.getVirtualConfigurationManager().parseHostListParameter("HostConfigSettings")
                        .stream().anyMatch(host -> !checkNutanixHostConnection(host));
            } else {
                // In advanced shutdown mode every UPS setup carries its own host list; the outer
                // anyMatch stops as soon as any list holds a failing host, so a failure in the
                // first setup skips all later setups.
                isHostCredentialsInvalid = services.getAdvancedSetupHelper().readUPSSetupsFromConfig().stream()
                        .map(UPSSetup::getHosts)
                        .collect(Collectors.toList())
                        .stream()
                        .anyMatch(hosts -> hosts.stream().anyMatch(host -> !checkNutanixHostConnection(host)));
            }
            // Success leaves the response without an error, so the caller tells the outcomes apart
            // only by status code.
            if (isHostCredentialsInvalid) {
                pageContext.getResponse().sendError(HttpServletResponse.SC_EXPECTATION_FAILED);
            }
        } else {
            pageContext.getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    /**
     * Returns false when the session cannot be built, because of a bad argument or an unreadable
     * SSH key, or when opening it fails on credentials or the network; each case is logged with
     * its cause.
     */
    private boolean checkNutanixHostConnection(String host) {

        SshSession s = null;
        boolean isContactOk = true;
        try {
            s = NutanixService.getInstance().getAHVConnection(host);
        } catch (IllegalArgumentException e) {
            isContactOk = false;
            logger.error("Illegal argument for the Nutanix Host credentials for host {}: {}", host, e.getMessage());
        } catch (IOException e) {
            isContactOk = false;
            logger.error("Unable to load SSH key: {}", e.getMessage());
        }

        // A connection is only tried when a session object was obtained, and it is closed right
        // after a successful start since only reachability is being checked.
        if (s != null) {
            try {
                s.startConnection();
                isContactOk = true;
                s.closeConnection();
            } catch (AuthenticationException e) {
                isContactOk = false;
                logger.error("Failed to connect to {} due to invalid credentials: {}", host, e.getMessage());
            } catch (IllegalStateException e) {
                isContactOk = false;
                logger.error("Cannot connect to {} due to insufficient credentials: {}", host, e.getMessage());
            } catch (IOException e) {
                isContactOk = false;
                logger.error("Failed to connect to {} over the network: {}", host, e.getMessage());
            }
        }
        return isContactOk;
    }

}
