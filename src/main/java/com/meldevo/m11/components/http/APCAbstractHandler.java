/*
 * Routes requests for the web UI's root page and keeps login lockout state in step with each
 * request. handle always calls resetLockout first, so the lockout and session checks run for every
 * target. Only targets ending in "/" are then routed, by a priority chain, to /config (setup
 * wizard), /preferences or /batterymanagement. If none applies, the request is left unmarked.
 * Lockout and login state are static members of M11UserInformation shared across requests. The
 * Jetty SessionHandler given to the constructor is used only to check whether the stored login
 * session still exists.
 */
package com.meldevo.m11.components.http;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.M11UserInformation;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee8.nested.AbstractHandler;
import org.eclipse.jetty.ee8.nested.Request;
import org.eclipse.jetty.ee8.nested.SessionHandler;

public class APCAbstractHandler extends AbstractHandler {
    private static Logger logger = LogManager.getLogger(APCAbstractHandler.class);

    /**
     * Read only by hasActiveLoginSession; if it is null, the lookup throws, and that is treated as
     * an expired login.
     */
    private SessionHandler sessionHandler = null;

    public APCAbstractHandler(SessionHandler sessionHandler) {
        this.sessionHandler = sessionHandler;
    }

    /**
     * Marks baseRequest handled only when it sends a redirect; every other path returns without
     * touching the response.
     */
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        IUPSStatus status = DataModelRegistry.getDataModel(IUPSStatus.class);
        assert (status != null);

        // Reset the lockout if the requested path allows it
        resetLockout(target, request);

        // if this is root page
        if (target.endsWith("/")) {
            // When this is true, display Shutdown Configuration Wizard page.
            boolean displaySetupWizard = false;

            IPCBESettings pcbeSettings = DataModelRegistry.getDataModel(IPCBESettings.class);
            assert (pcbeSettings != null);

            // When this is true, prompt the user to answer CEIP & opt-in/out questions
            boolean requestCeipOptIn = !(!pcbeSettings.isShowCEIPPage() &&
                    (!pcbeSettings.isAutoUpdateSupported() || pcbeSettings.isAutoUpdateConfigured()));

            // requestCeipOptIn is true when the CEIP page is still pending, or when auto update is
            // supported but not yet configured. For example, showCEIP=false, supported=true and
            // configured=false gives true.
            if (status.isCommunicationEstablished()) {
                IOutletSystem outletSystem = DataModelRegistry.getDataModel(IOutletSystem.class);
                assert (outletSystem != null);
                IBatterySystem batterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);
                assert (batterySystem != null);

                IUPSCapabilities upsCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
                assert (upsCapabilities != null);

                // Don't display Wizard for Simple Signaling PCBE
                if (upsCapabilities.isSimpleSignalling()) {
                    // Simple signalling wins over every other trigger, but the CEIP check at the
                    // else-if below still runs. So a simple-signalling UPS with consent unset is
                    // sent to /preferences rather than /config.
                    displaySetupWizard = false;
                } else if (requestCeipOptIn) {
                    logger.info("CEIP or auto update consent not set: displaying Shutdown Setup Welcome page");
                    displaySetupWizard = true;
                } else if (outletSystem != null && !outletSystem.getOutletsHaveBeenConfigured()) {
                    logger.info("PCBE Outlet not confirmed: displaying Shutdown Setup Welcome page");
                    displaySetupWizard = true;
                } else if (pcbeSettings.isShowShutdownWizard()) {
                    logger.info("First time startup: displaying Shutdown Setup Welcome page");
                    displaySetupWizard = true;
                }

                if (displaySetupWizard) {
                    // Called whichever of the three triggers chose the wizard, before the redirect
                    // is sent.
                    pcbeSettings.setShowShutdownWizard();

                    // encodeRedirectURL lets the servlet container add the session id for clients
                    // without cookies. setHandled stops later handlers from writing a second
                    // response.
                    response.sendRedirect(response.encodeRedirectURL("/config"));
                    baseRequest.setHandled(true);
                } else if (requestCeipOptIn) {
                    logger.info("CEIP or auto update consent not set: displaying Preferences page");
                    response.sendRedirect(response.encodeRedirectURL("/preferences"));
                    baseRequest.setHandled(true);
                } else {
                    // Reached only when neither the wizard nor consent applies. If the battery
                    // check throws, the error is logged and the root page is served normally
                    // instead of battery management.
                    boolean batteryReplacementRequired = false;
                    try {
                        batteryReplacementRequired = batterySystem.isBatteryReplacementRequired();
                        if (batteryReplacementRequired) {
                            response.sendRedirect(response.encodeRedirectURL("/batterymanagement"));
                            baseRequest.setHandled(true);
                        }
                    } catch (DataModelException ex) {
                        logger.error("Problem detecting if battery needs replacement, NOT setting landing screen to battery management: " + ex);
                    }
                }
            } else {
                // Communications down: CEIP and auto update questions need answer
                if (requestCeipOptIn) {
                    // With communication down the UPS data models are not consulted, so consent is
                    // the only thing that can redirect.
                    logger.info("CEIP or auto update consent not set: displaying Preferences page");
                    response.sendRedirect(response.encodeRedirectURL("/preferences"));
                    baseRequest.setHandled(true);
                }
            }
        }
    }

    /**
     * The two branches exclude each other: a pending lockout count is handled first, and the
     * login-expiry check runs only when the count is zero. Matching uses endsWith, so "/" matches
     * any target ending in a slash. For example, count 2, target "/status" and an unlocked address
     * reset the lockout, while "/login" leaves it as is.
     */
    private void resetLockout(String target, HttpServletRequest request) {
        logger.trace("resetLockout(): check if any failed login attempts");
        if (M11UserInformation.getLockOutCount() > 0) {
            logger.debug("resetLockout(): failed login attempt detected, check if valid path for reset");

            if ((target.endsWith("/")
                    || target.endsWith("/status")
                    || target.endsWith("/emailsettings")
                    || target.endsWith("/diagnostics")
                    || target.endsWith("/upspowersettings")
                    || target.endsWith("/batterymanagement")
                    || target.endsWith("/scheduledshutdown")
                    || target.endsWith("/eventlog")
                    || target.endsWith("/eventactionscfg")
                    || target.endsWith("/snmpsettings")
                    || target.endsWith("/datalog")
                    || target.endsWith("/shutdownsettings")
                    || target.endsWith("/shutdownnow")
                    || target.endsWith("/outletsetup")
                    || target.endsWith("/outletcfg")
                    || target.endsWith("/outletcmd")
                    || target.endsWith("/loadshed")
                    || target.endsWith("/energyreporting")
                    || target.endsWith("/config")
                    || target.endsWith("/datalogupdate")
                    || target.endsWith("/logsettings")
                    || target.endsWith("/preferences"))
                    && (!M11UserInformation.isLockedOut(M11UserInformation.getRemoteAddress(request)))) {
                logger.debug("resetLockout(): Valid reset path, resetting");
                // The lockout is reset only for the requesting address; the check above stops an
                // address that is still locked out from clearing itself by browsing.
                M11UserInformation.resetLockOut(M11UserInformation.getRemoteAddress(request));
            }
        } else if (M11UserInformation.isLoggedIn() && !hasActiveLoginSession()) {
            // On each request, check that a Jetty session still matches the authenticated
            // session id stored in M11UserInformation; if not, the login has expired and
            // the client is unlocked.
            logger.trace("resetLockout() - active login session expired; unlocking client");
            // All three are cleared together. With the id null and loggedIn false, this branch is
            // not entered again on later requests.
            M11UserInformation.setLoggedIn(false);
            M11UserInformation.setClientLocked(false);
            M11UserInformation.setActiveSessionId(null);
        }
    }

    /**
     * Returns true only when an id is stored and the session manager still holds that session. Any
     * exception, including a null sessionHandler, counts as no session and leads resetLockout to
     * log the user out.
     */
    private boolean hasActiveLoginSession() {
        String activeSessionId = M11UserInformation.getActiveSessionId();
        try {
            return (activeSessionId != null && sessionHandler.getSessionManager().getManagedSession(activeSessionId) != null);
        } catch (Exception e) {
            return false;
        }
    }
}
