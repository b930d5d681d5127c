/*
 * Serves the advanced-shutdown page that maps hosts to outlet groups, and handles its form. GET
 * redirects to /index.html unless advanced shutdown mode is on and the host is either managed or
 * Nutanix AHV. Otherwise, in single-UPS setup, it rebuilds two session lists of selected mapped
 * outlet groups and then renders the page. POST saves the mapping, registers with each mapped
 * group in single-UPS setup, and redirects back. A recorded registration failure under reg_error
 * makes the later GET scans skip their lists.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.stdpowersource.OutletGroup;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaHostNMCMappingPage;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  This servlet will display a page that allows the user to configure
 *  mapped hosts for advanced shutdown.
 */
public class ConfigureHostNMCMapping extends M11Servlet {

    private static final Logger logger = LogManager.getLogger(ConfigureHostNMCMapping.class);

    /**
     * Session attribute names. In this class the registration lists under reg_success and
     * reg_error are only appended to, never removed, so they persist across requests for the
     * session.
     */
    public static final String VALUE_REG_SUCCESS = "reg_success";
    public static final String VALUE_REG_ERROR = "reg_error";
    public static final String VALUE_OUTLET_OFF = "outlet_off";
    public static final String VALUE_OUTLET_PENDING_OFF = "outlet_pending_off";

    public ConfigureHostNMCMapping(ServiceManager theServiceManager) {
        super(theServiceManager);
    }

    @Override
    protected void doGet(PageContext pContext) throws ServletException, IOException {
        // The page is shown only when both hold: advanced shutdown mode, and a managed host or
        // Nutanix AHV. Failing either sends the browser to /index.html.
        if ( (!services.getAdvancedSetupHelper().isAdvancedShutdownMode()) ||
                !(services.getVirtualConfigurationManager().isManagedHost() || services.getVirtualConfigurationManager().isNutanixAHV()) ) {
            pContext.getResponse().sendRedirect(pContext.getResponse().encodeRedirectURL("/index.html") );
        } else {
            // The outlet state lists are built only in single-UPS setup, the same condition under
            // which doPost registers with outlet groups.
            if (services.getAdvancedSetupHelper().getSingleUPSSetupSetting()) {
                getPoweredOffOutletGroups(pContext);
                getPendingOffOutletGroups(pContext);
            }
            // The token stored here is what doPost's verifyFormToken later checks, so it must be
            // set on every rendered form.
            setFormToken(pContext.getRequest() );
            OmahaHostNMCMappingPage page = new OmahaHostNMCMappingPage(services);
            pContext.writeHTML(page);
        }
    }

    /**
     * Retrieve selected outlet groups that are already powered off
     * @param    pContext page context of the request.
     */
    private void getPoweredOffOutletGroups(PageContext pContext) {

        // Cleared first so a list left by an earlier request cannot survive when nothing matches
        // now or when a registration error exists.
        pContext.getSession().setAttribute(VALUE_OUTLET_OFF, null);
        // Once any registration failure is in the session, no list is built and the attribute
        // stays null.
        if (pContext.getSession().getAttribute(VALUE_REG_ERROR) == null) {
            List<OutletGroup> outletGroups = services.getAdvancedSetupHelper().getMappedOutletGroups(pContext);
            if (outletGroups != null) {
                List<OutletGroup> offLst = new ArrayList<>();
                for (OutletGroup outletGroup: outletGroups) {
                    // Keeps only groups that are selected and whose state reads 0; for example,
                    // selected groups with states 0, 3 and 0 give a two-item list.
                    if (outletGroup.isSelected() &&
                            outletGroup.getState().intValue() == 0) {
                        offLst.add(outletGroup);
                    }
                }
                // An empty result leaves the attribute null rather than storing an empty list, so
                // the attribute is present only when there is something to show.
                if (!offLst.isEmpty()) {
                    pContext.getSession().setAttribute(VALUE_OUTLET_OFF, offLst);
                }
            }
        }
    }

    /**
     * Retrieve selected outlet groups that are pending off
     * @param    pContext page context of the request.
     */
    private void getPendingOffOutletGroups(PageContext pContext) {

        // Same pattern as getPoweredOffOutletGroups but for state 3; the mapped groups are fetched
        // again, not shared with that method.
        pContext.getSession().setAttribute(VALUE_OUTLET_PENDING_OFF, null);
        if (pContext.getSession().getAttribute(VALUE_REG_ERROR) == null) {
            List<OutletGroup> outletGroups = services.getAdvancedSetupHelper().getMappedOutletGroups(pContext);
            if (outletGroups != null) {
                List<OutletGroup> offLst = new ArrayList<>();
                for (OutletGroup outletGroup: outletGroups) {
                    if (outletGroup.isSelected() &&
                            outletGroup.getState().intValue() == 3) {
                        offLst.add(outletGroup);
                    }
                }
                if (!offLst.isEmpty()) {
                    pContext.getSession().setAttribute(VALUE_OUTLET_PENDING_OFF, offLst);
                }
            }
        }
    }

    @Override
    protected void doPost(PageContext pContext) throws ServletException, IOException {

        // On a failed token nothing is saved and this method sends no redirect.
        if (!verifyFormToken(pContext)) {
            return;
        }

        // A post carrying a "reset" field skips all saving and only redirects.
        if (pContext.getPostQueryValue("reset") == null) {
            // save host UPS mapping information to configuration
            services.getAdvancedSetupHelper().saveMappedHostsToConfig(pContext);

            if (services.getAdvancedSetupHelper().getSingleUPSSetupSetting()) {
                registerWithMappedOutletGroups(pContext);
            }

            services.getAdvancedSetupHelper().updateUPSSetupsTurnOffOutletGroups(pContext);

            // For Hyperflex the keys of the host map read from the posted values become the CVM IP
            // list, in that map's key order.
            if (services.getVirtualConfigurationManager().isHyperflex()) {
                // save the mapped hosts as CVM details to config for hyperflex
                List<String> cvmIPs = new ArrayList<>(services.getWebServerUtils().readMappedHostsFromRequest(pContext.getPostQueryValues()).keySet());
                services.getHyperflexUtils().saveCvmDetailsToConfig(cvmIPs);
            }
        }
        // Redirecting after the post makes a browser refresh repeat the GET, not the save.
        pContext.getResponse().sendRedirect(pContext.getResponse().encodeRedirectURL("/hostnmcmapping") );
    }

    /**
     * Registers with each mapped outlet group (NMC) one by one and records
     * successful and failed registrations in the session.
     * @param pContext servlet post case context, to get post query values
     */
    private void registerWithMappedOutletGroups(PageContext pContext) {
        List<OutletGroup> outletGroups = services.getAdvancedSetupHelper().getMappedOutletGroups(pContext);
        if (outletGroups == null) {
            return;
        }
        for (OutletGroup outletGroup: outletGroups) {
            // A true result from pContext.set counts as a successful registration; false puts the
            // group on the error list.
            if (pContext.set(TCPIPCommunication.OutletGroup.getObjectId(), outletGroup)) {
                // The list is created once, stored in the session, and then appended to in place,
                // so later groups join the same session object.
                List<OutletGroup> succLst = (List<OutletGroup>) pContext.getSession().getAttribute(VALUE_REG_SUCCESS);
                if (succLst == null) {
                    succLst = new ArrayList<OutletGroup>();
                    pContext.getSession().setAttribute(VALUE_REG_SUCCESS, succLst);
                }
                succLst.add(outletGroup);
            } else {
                List<OutletGroup> errLst = (List<OutletGroup>) pContext.getSession().getAttribute(VALUE_REG_ERROR);
                if (errLst == null) {
                    errLst = new ArrayList<OutletGroup>();
                    pContext.getSession().setAttribute(VALUE_REG_ERROR, errLst);
                }
                errLst.add(outletGroup);
            }
        }
    }
}
