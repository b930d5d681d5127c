/*
 * Runs a multi-page setup wizard over one HTTP session: doPost stores what the posted page
 * submitted (into the session, and for some pages into configuration or live services), moves the
 * stored page number by one for Next or Previous, and redirects to GET. doGet reads that page
 * number and walks a switch, stepping forward or backward past pages that do not apply to the
 * detected platform (ESXi, Hyper-V, Nutanix AHV or none) until one page object is built and
 * written. Navigation depends on session attributes such as the page number and the previous/next
 * flags. It also uses an instance field and a static flag that every request shares. When
 * authentication is not initialised, the request-level doGet and doPost manage the login session
 * themselves before calling the PageContext versions.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.Shutdowner.Formatters.VirtualizationFeaturesFormatter;
import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanUtils;
import com.meldevo.m11.components.stdpowersource.OutletGroup;
import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.cfgwizard.pages.CfgGroupsShutdownPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.ESXiConfigurationPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.ESXiHostDetailsPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.HostNMCMappingPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.HyperVServerDetailsPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.NutanixConnectionPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P01WelcomePage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P02LoginPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P03MultipleIpPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P04UpsLayoutPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P06MiscPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P07ConfirmPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P08ConnectPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P09SOutletGroupSelectPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P10SOutletGroupSetPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P11IpConfigurationPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P12MultipleIpPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P99FinalPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.TargetHostSelectionPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.UPSGroupsPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.VCenterServerDetailsPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.VMSettingsConfirmPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.VMSettingsPage;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.model.MappedHost;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.m11.components.webserver.util.AdvancedSetupHelper;
import com.meldevo.m11.components.webserver.util.CfgWizardHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.components.webserver.util.virtualization.nutanix.NutanixDetails;
import com.meldevo.m11.components.webserver.util.virtualization.nutanix.NutanixUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.CreateVCenterPlugin;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareDetails;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareUtils;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualizationUtils;
import com.meldevo.m11.ds.powersource.Control;
import com.meldevo.m11.ds.services.SoftwareUpdate.SoftwareUpdateGroup;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.ConfigurationService;
import org.apache.commons.configuration2.ex.ConversionException;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.util.IPUtils;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CfgWizard extends M11Servlet {
    private static final long serialVersionUID = 1782528309377325651L;
    private static final Logger logger = LogManager.getLogger(CfgWizard.class);

    /**
     * Session key for the current page number; doGet only trusts an Integer here and restarts at
     * the welcome page for anything else, including a missing value.
     */
    private static final String kWizardPage = "wizardPage";
    /**
     * Read by doGet only as the String "true"; any other value, including a Boolean, hides the
     * outlet group pages 14 and 15 in the shared-outlet branch.
     */
    public static final String kHasSOG = "hasSOG";
    /**
     * When this session value is an Integer, a Previous press jumps straight to it instead of the
     * current page minus one; it is removed on every Previous press, so it is used at most once.
     */
    public static final String kFixPage = "fixPage";
    /**
     * Set by doGet from the session on ESXi systems and read by doPost to pick vCenter (2) or ESXi
     * host (1) storage; as a servlet instance field it holds whatever the most recent ESXi GET
     * left there, across all sessions.
     */
    private Integer ESXiConfigVal;
    /**
     * Session flag set to true when the host-to-NMC mapping page is shown; storeHostMappings reads
     * the posted mapping only while it is true and then sets it to false, and Cancel removes it.
     */
    private static final String HostNMCMappingSession = "HostNMCMappingPage";
    /**
     * Same handshake as the mapping flag, for the target host selection page and
     * storeTargetHostSelection.
     */
    private static final String TargetHostSelectionSession = "TargetHostSelectionPage";
    /**
     * Form fields submitted by the UPS layout pages: upsgroup carries "name|ip|ip..." entries,
     * upsip a "|"-separated address list.
     */
    private static final String PARAM_UPS_GROUP = "upsgroup";
    private static final String PARAM_UPS_IP = "upsip";
    /**
     * These names are both form button names and session flags; doGet only tests the session
     * values for null to learn the direction of travel when it has to skip a page.
     */
    private static final String ATTR_PREVIOUS = "previous";
    private static final String ATTR_NEXT = "next";
    // Session attributes maintained by the servlet itself rather than by form fields
    private static final List<String> SESSION_STATE_KEYS = Arrays.asList(kWizardPage, kFixPage, "login", "inUse",
            "wizardFlag");
    /**
     * Session keys filled by doPost from the scvmmManaged and SCVMMIpName form fields for Hyper-V.
     */
    public static String isManagedHost = "isManagedHost";
    public static String SCVMMIpName = "scvmmIpName";

    // Session keys for virtualization settings
    public static final String CONFIGURATION_MODE = "esxi_configuration_mode";
    /**
     * Holds the VMware details currently being edited; every writer stores the same object here
     * and under VCENTER_DETAILS or ESXI_HOST_DETAILS, but clearVMWareSessionValues leaves this key
     * alone.
     */
    public static final String VMWARE_DETAILS = "vmware_details";
    public static final String NUTANIX_DETAILS = "nutanix_details";

    /**
     * These mode-specific keys, together with CONFIGURATION_MODE, are cleared when page 1 or page
     * 13 is built, so the next visit to page 5 reloads from session or stored configuration.
     */
    public static final String VCENTER_DETAILS = "vcenter_server_details";
    public static final String ESXI_HOST_DETAILS = "esxi_host_details";

    /**
     * Static and refreshed each time the welcome page is built; it is passed to VMSettingsPage and
     * decides in setVMSettingsDefaultValues whether the stored delay setting is used.
     */
    private static boolean isAppInit = false;

    /**
     * The value browsers post for a checked checkbox that has no value attribute; an unchecked box
     * sends nothing, which the readers treat as false.
     */
    private static final String CHECKED = "on";

    /**
     * Nothing to set up; all wizard state lives in the session.
     */
    @Override
    protected void init(PageContext aCtx) throws ServletException {
    }

    /**
     * Resolves the page to show: starts from the stored number, runs the switch until some case
     * builds a page, stores the final number back and writes the HTML. Cases that do not apply
     * change pageNo instead of building a page. They move backward when the session carries the
     * previous flag and forward otherwise, so a Back press also passes over pages that do not
     * apply.
     */
    @Override
    protected void doGet(PageContext context) throws ServletException, IOException {
        Object wizardPage;
        CfgWizardPage page;

        HttpSession session = context.getSession();
        if (session != null) {
            // Issues the form token that doPost checks with verifyFormToken; a POST whose check
            // fails is dropped without any redirect.
            setFormToken(context.getRequest());

            Object hasSOGObj = session.getAttribute(kHasSOG);
            // A Boolean.TRUE attribute counts as false here; only the exact String "true", as
            // stored by the field copy in doPost, enables outlet groups.
            Boolean hasSOG = (hasSOGObj instanceof String && ((String) hasSOGObj).equals("true"));

            wizardPage = session.getAttribute(kWizardPage);
            if (wizardPage instanceof Integer) {
                Integer pageNo = (Integer) wizardPage;
                // Previous on page 1 stores 0 via doPost; clamping here keeps the switch on the
                // welcome page.
                if (pageNo.intValue() < 1) {
                    pageNo = 1;
                }
                page = null;

                // Computed once per request and reused by every iteration of the loop below.
                boolean isESXi = VirtualizationUtils.isESXi();
                boolean isHyperV = VirtualizationUtils.isHyperV();
                boolean isNutanixAHV = VirtualizationUtils.isNutanixAHV();

                if (isESXi) {
                    // The value arrives as a posted String, hence the toString parse; on non-ESXi
                    // systems the field keeps whatever an earlier request left in it.
                    Object ESXiConfig = session.getAttribute(Setting.ESXIConfiguration.toString());
                    ESXiConfigVal = null;
                    if (ESXiConfig != null) {
                        ESXiConfigVal = Integer.valueOf(ESXiConfig.toString());
                    }
                }

                // Trace for a system without virtualization after Next on page 3: case 4 adds 3 to
                // reach 7, case 7 sees no previous flag and moves to 8, and case 8 builds the UPS
                // layout page, ending the loop.
                do {
                    switch (pageNo.intValue()) {
                        case 1:
                            // Write welcome page
                            // Check application is initialised or not
                            isAppInit = isAppInitialised();
                            // Starting over drops any vCenter or ESXi entries so page 5 reloads
                            // them.
                            clearVMWareSessionValues(session);
                            page = new P01WelcomePage(isAppInit);
                            break;
                        case 2:
                            page = new P11IpConfigurationPage();
                            break;
                        case 3:
                            // A network configuration of "2" selects the multiple-IP page P12; any
                            // other value uses the local address count below.
                            String networkConfiguration = CfgWizardHelper.getNetworkConfiguration(context);
                            if (Integer.toString(2).equals(networkConfiguration)) {
                                // On the way back the IPv6 defaults are not recalculated; the page
                                // is simply shown again.
                                if (session.getAttribute(ATTR_PREVIOUS) != null) {
                                    page = new P12MultipleIpPage();
                                    break;
                                }

                                String IPv6Configuration = CfgWizardHelper.getIPv6Configuration(context);
                                // With no IPv6 choice yet, "1" is stored as the default and
                                // multicast is off; "2" turns multicast on. The multicast value
                                // only lives while page 3 is rendered and is removed afterwards.
                                if (IPv6Configuration == null) {
                                    context.getSession().setAttribute(Setting.IPv6NetworkConfiguration.toString(),
                                            Integer.toString(1));
                                    context.getSession().setAttribute("multicast", false);
                                } else if (Integer.toString(2).equals(IPv6Configuration)) {
                                    context.getSession().setAttribute("multicast", true);
                                } else {
                                    context.getSession().setAttribute("multicast", false);
                                }

                                page = new P12MultipleIpPage();
                                break;
                            }

                            // With at most one local address this page is skipped: Back goes to
                            // page 2, while Next records the single address (or an empty string
                            // when none is found) as the registration IP and moves to page 4.
                            if (IPUtils.getLocalhostAddressCount() <= 1) {
                                if (session.getAttribute(ATTR_PREVIOUS) != null) {
                                    pageNo--;
                                    break;
                                }
                                // Only one local address: register it and skip this page
                                InetAddress address = IPUtils.getLocalhostAddress();
                                context.getSession().setAttribute(Setting.RegisterIp.toString(),
                                        address != null ? address.getHostAddress() : "");
                                pageNo++;
                                break;
                            }

                            // More than one local address, so the user must pick the one to
                            // register.
                            page = new P03MultipleIpPage();
                            break;
                        case 4:
                            // Page 4 is the platform page, checked in the order ESXi, Hyper-V,
                            // Nutanix AHV; on any other system it jumps to page 7, which forwards
                            // to page 8 or, on Back, down to page 3.
                            if (isESXi) {
                                page = new ESXiConfigurationPage();
                                break;
                            }

                            if (isHyperV) {
                                page = new HyperVServerDetailsPage();
                                break;
                            }

                            if (isNutanixAHV) {
                                page = new NutanixConnectionPage();

                                break;
                            }

                            // Skip for non-VM
                            pageNo += 3;
                            break;
                        case 5:
                            // Page 5 shows ESXi host details for configuration 1 and vCenter
                            // details for configuration 2; other ESXi values skip forward. Hyper-V
                            // and Nutanix skip in the direction of travel, and everything else
                            // skips forward.
                            boolean displayESXiHostDetailsPage = false;

                            if (isESXi) {
                                if (ESXiConfigVal != null && ESXiConfigVal.equals(1)) {
                                    displayESXiHostDetailsPage = true;
                                } else if (ESXiConfigVal != null && ESXiConfigVal.equals(2)) {
                                    // CONFIGURATION_MODE is null on the first visit after a clear.
                                    // A managed host then reuses VMWARE_DETAILS with the stored
                                    // vCenter username and a blank password, and an unmanaged host
                                    // starts empty. Modes 1 and 2 take VCENTER_DETAILS from the
                                    // session, or else load the stored vCenter details for a
                                    // managed host or start empty.
                                    Integer configMode = (Integer) session.getAttribute(CONFIGURATION_MODE);
                                    boolean managed = VirtualizationUtils.isManagedHost();
                                    VMWareDetails vCenterDetails = new VMWareDetails();
                                    if (configMode == null) {
                                        if (managed) {
                                            // Populate the field from stored configuration
                                            vCenterDetails = (VMWareDetails) session.getAttribute(VMWARE_DETAILS);
                                            if (vCenterDetails != null) {
                                                vCenterDetails.setUsername(
                                                        VMWareConnection.getInstance().getVCenterUsername());
                                                vCenterDetails.setPassword("");
                                            } else {
                                                vCenterDetails = new VMWareDetails();
                                            }
                                        }
                                    } else if (configMode.equals(2)) {
                                        vCenterDetails = (VMWareDetails) session.getAttribute(VCENTER_DETAILS);
                                        if (vCenterDetails == null && managed) {
                                            // Populate the field from stored configuration
                                            vCenterDetails = VMWareUtils.loadVCenterServerDetails();
                                        } else if (vCenterDetails == null && !managed) {
                                            vCenterDetails = new VMWareDetails();

                                        }
                                    } else if (configMode.equals(1)) {
                                        vCenterDetails = (VMWareDetails) session.getAttribute(VCENTER_DETAILS);
                                        if (vCenterDetails == null && managed) {
                                            // Populate the field from stored configuration
                                            vCenterDetails = VMWareUtils.loadVCenterServerDetails();
                                        } else if (vCenterDetails == null && !managed) {
                                            vCenterDetails = new VMWareDetails();

                                        }
                                    }

                                    // Mode 2 is recorded so a later visit takes the
                                    // VCENTER_DETAILS path instead of the first-visit one.
                                    session.setAttribute(VMWARE_DETAILS, vCenterDetails);
                                    session.setAttribute(CfgWizard.VCENTER_DETAILS, vCenterDetails);
                                    session.setAttribute(CONFIGURATION_MODE, 2);

                                    page = new VCenterServerDetailsPage();
                                } else {
                                    // Skip when no ESXi configuration is chosen
                                    pageNo++;
                                }
                            } else if (isHyperV || isNutanixAHV) {
                                pageNo = isPreviousPressed(session, pageNo);
                            } else {
                                // Skip for non-ESXi
                                pageNo++;
                            }

                            // Mirror of the vCenter branch with the managed test inverted: here it
                            // is unmanaged hosts that reuse VMWARE_DETAILS with the stored host
                            // username, or load the stored ESXi host details.
                            if (displayESXiHostDetailsPage) {
                                Integer configMode = (Integer) session.getAttribute(CONFIGURATION_MODE);
                                boolean managed = VirtualizationUtils.isManagedHost();
                                VMWareDetails ESXiHostDetails = new VMWareDetails();
                                if (configMode == null) {
                                    if (!managed) {
                                        // Populate the field from stored configuration
                                        ESXiHostDetails = (VMWareDetails) session.getAttribute(VMWARE_DETAILS);
                                        if (ESXiHostDetails != null) {
                                            ESXiHostDetails.setUsername(
                                                    VMWareConnection.getInstance().getESXiHostUsername());
                                            ESXiHostDetails.setPassword("");
                                        } else {
                                            ESXiHostDetails = new VMWareDetails();
                                        }
                                    }
                                } else if (configMode.equals(1)) {
                                    ESXiHostDetails = (VMWareDetails) session.getAttribute(ESXI_HOST_DETAILS);
                                    if (ESXiHostDetails == null && !managed) {
                                        // Populate the field from stored configuration
                                        ESXiHostDetails = VMWareUtils.loadESXiHostServerDetails();
                                    } else if (ESXiHostDetails == null && managed) {
                                        ESXiHostDetails = new VMWareDetails();
                                    }
                                } else if (configMode.equals(2)) {
                                    ESXiHostDetails = (VMWareDetails) session.getAttribute(ESXI_HOST_DETAILS);
                                    if (ESXiHostDetails == null && !managed) {
                                        // Populate the field from stored configuration
                                        ESXiHostDetails = VMWareUtils.loadESXiHostServerDetails();
                                    } else if (ESXiHostDetails == null && managed) {
                                        ESXiHostDetails = new VMWareDetails();
                                    }
                                }

                                session.setAttribute(VMWARE_DETAILS, ESXiHostDetails);
                                session.setAttribute(ESXI_HOST_DETAILS, ESXiHostDetails);
                                // Mode 1 marks that the details in the session now describe a
                                // directly configured ESXi host.
                                session.setAttribute(CONFIGURATION_MODE, 1);

                                page = new ESXiHostDetailsPage();
                            }
                            break;
                        // Page 6 is shown only when the session reports Nutanix support; the
                        // details come from the session first and otherwise from stored
                        // configuration, and are written back so the page and doPost see the same
                        // object.
                        case 6:
                            // Specific for Nutanix
                            if (VirtualizationUtils.getNutanixSupportValueFromSession(context)) {
                                NutanixDetails details = (NutanixDetails) session
                                        .getAttribute(NUTANIX_DETAILS);
                                if (details == null) {
                                    details = NutanixUtils.loadNutanixDetails();
                                }

                                session.setAttribute(NUTANIX_DETAILS, details);

                                page = new NutanixConnectionPage();
                                break;
                            } else {
                                pageNo = isPreviousPressed(session, pageNo);
                                break;
                            }
                        // Page 7 never renders. Next moves on to 8, while Previous jumps to the
                        // platform's last real page: ESXi 7-2=5, Hyper-V or Nutanix 7-3=4, and any
                        // other system 7-4=3.
                        case 7:
                            // Skip for non-VM
                            if (session.getAttribute(ATTR_PREVIOUS) != null) {
                                if (isESXi) {
                                    pageNo -= 2;
                                } else if (isHyperV || isNutanixAHV) {
                                    pageNo -= 3;
                                } else {
                                    pageNo -= 4;
                                }
                            } else {
                                pageNo++;
                            }
                            break;
                        // Pages 8 to 11 always apply and are shown as requested.
                        case 8:
                            page = new P04UpsLayoutPage();
                            break;
                        case 9:
                            page = new P02LoginPage();
                            break;
                        case 10:
                            page = new UPSGroupsPage();
                            break;
                        case 11:
                            page = new P07ConfirmPage();
                            break;
                        case 12:
                            // Back from page 13 arrives here as 12 and is sent to page 4, so going
                            // backward from this point returns to the platform page instead of to
                            // pages 8 to 11.
                            if (session.getAttribute(ATTR_PREVIOUS) != null) {
                                pageNo = 4;
                                break;
                            }

                            page = new P08ConnectPage();
                            break;
                        // Page 13 shows host selection only for managed hosts or Nutanix AHV; the
                        // session flag set with it lets doPost read the posted selection exactly
                        // once. Otherwise Previous jumps to 8 and Next moves to 14.
                        case 13:
                            // Clear session variables
                            clearVMWareSessionValues(session);
                            // Connection details are no longer needed past this point, so both
                            // VMware and Nutanix entries are dropped.
                            clearNutanixSessionValues(session);

                            // Host selection page for managed hosts or Nutanix
                            if (VirtualizationUtils.isManagedHost() || VirtualizationUtils.isNutanixAHV()) {
                                if (AdvancedSetupHelper.isAdvancedShutdownMode()) {
                                    session.setAttribute(HostNMCMappingSession, true);
                                    page = new HostNMCMappingPage();
                                } else {
                                    session.setAttribute(TargetHostSelectionSession, true);
                                    page = new TargetHostSelectionPage();
                                }
                            } else {
                                if (session.getAttribute(ATTR_PREVIOUS) != null) {
                                    pageNo = 8;
                                } else {
                                    pageNo++;
                                }
                            }
                            break;
                        case 14:
                            // The outlet group selection page only applies with shared outlet
                            // groups and without the single-UPS setup; otherwise the step follows
                            // the direction of travel, e.g. Back from 15 to 14 continues to 13.
                            if (hasSOG && !AdvancedSetupHelper.getSingleUPSSetupSetting()) {
                                page = new P09SOutletGroupSelectPage();
                            } else {
                                pageNo = isPreviousPressed(session, pageNo);
                            }
                            break;
                        case 15:
                            // Previous always steps to 14, which may skip again. On Next the
                            // single-UPS setup shows the outlet group page only when mapped outlet
                            // groups exist and stores them for that page; otherwise the page
                            // depends on hasSOG.
                            if (session.getAttribute(ATTR_PREVIOUS) != null) {
                                pageNo--;
                            } else {
                                if (AdvancedSetupHelper.getSingleUPSSetupSetting()) {
                                    List<OutletGroup> outletGroups = AdvancedSetupHelper.getMappedOutletGroups(context);
                                    if (outletGroups == null || outletGroups.isEmpty()) {
                                        pageNo++;
                                    } else {
                                        session.setAttribute("mappedOutletGroups", outletGroups);
                                        page = new P10SOutletGroupSetPage();
                                    }
                                } else {
                                    if (hasSOG) {
                                        page = new P10SOutletGroupSetPage();
                                    } else {
                                        pageNo++;
                                    }
                                }
                            }
                            break;
                        case 16:
                            // VM settings apply to managed hosts, Hyper-V and Nutanix AHV; other
                            // systems pass through in the direction of travel.
                            if (VirtualizationUtils.isManagedHost() || isHyperV || isNutanixAHV) {
                                page = new VMSettingsPage(isAppInit);
                                break;
                            } else {
                                pageNo = isPreviousPressed(session, pageNo);
                            }
                            break;
                        case 17:
                            // The confirmation for VM settings is only reachable going forward;
                            // Previous steps to 16, which decides for itself whether it applies.
                            if (session.getAttribute(ATTR_PREVIOUS) != null) {
                                pageNo--;
                            } else {
                                if (VirtualizationUtils.isManagedHost() || isHyperV || isNutanixAHV) {
                                    page = new VMSettingsConfirmPage();
                                } else {
                                    pageNo++;
                                }
                            }
                            break;
                        case 18:
                            // Exactly one of pages 18 and 19 is shown. Advanced shutdown mode
                            // loads the UPS setups from configuration into advSettings, which
                            // storeAdvancedShutdownSettings later updates from the posted groups.
                            if (AdvancedSetupHelper.isAdvancedShutdownMode()) {
                                context.getSession()
                                        .setAttribute("advSettings", AdvancedSetupHelper.readUPSSetupsFromConfig());
                                page = new CfgGroupsShutdownPage();
                            } else {
                                pageNo = isPreviousPressed(session, pageNo);
                            }
                            break;
                        case 19:
                            if (!AdvancedSetupHelper.isAdvancedShutdownMode()) {
                                page = new P06MiscPage();
                            } else {
                                pageNo = isPreviousPressed(session, pageNo);
                            }
                            break;
                        case 20:
                            page = new P99FinalPage();
                            break;
                        // Any number above 20 steps down one per iteration until it reaches a real
                        // page.
                        default:
                            pageNo--;
                            break;
                    }
                } while (page == null);
                // The resolved number is stored, not the requested one, so the next Next or
                // Previous counts from the page the user actually saw.
                session.setAttribute(kWizardPage, pageNo);
                context.writeHTML(page);

                // Page 3 is the only reader of the temporary multicast value.
                if (pageNo.intValue() == 3) {
                    // Remove temp multicast value
                    context.getSession().removeAttribute("multicast");
                }
            } else {
                // No usable page number in the session, so the wizard starts at the welcome page.
                session.setAttribute(kWizardPage, 1);
                // Write welcome page
                // Check application is initialised or not
                isAppInit = isAppInitialised();
                clearVMWareSessionValues(session);
                page = new P01WelcomePage(isAppInit);
                context.writeHTML(page);
            }
            // Marks the wizard as active; Cancel and Finish set it back to false, and the field
            // copy in doPost cannot overwrite it.
            session.setAttribute("wizardFlag", Boolean.TRUE);
        } else {
            // Displays an error page
            context.writeHTML(new Text("set login page!"));
        }
    }

    /**
     * Returns the previous page number if the previous button was pressed, otherwise the next one.
     */
    private Integer isPreviousPressed(HttpSession session, Integer currentPageNo) {
        // Example: page 14 not applying with the previous flag set returns 13; without the flag it
        // returns 15.
        if (session.getAttribute(ATTR_PREVIOUS) != null) {
            return --currentPageNo;
        }

        return ++currentPageNo;
    }

    /**
     * Setting a session attribute to null has the same effect as removing it under the servlet
     * API.
     */
    private void clearVMWareSessionValues(HttpSession session) {
        session.setAttribute(CONFIGURATION_MODE, null);
        session.setAttribute(VCENTER_DETAILS, null);
        session.setAttribute(ESXI_HOST_DETAILS, null);
    }

    /**
     * Removes the Nutanix details so the next visit to page 6 reloads them.
     */
    private void clearNutanixSessionValues(HttpSession session) {
        session.setAttribute(NUTANIX_DETAILS, null);
    }

    /**
     * A missing checkbox gives false and only the exact value "on" gives true; it is called only
     * when the posted page was 10.
     */
    private void updateAcceptCerts(PageContext context) {
        Boolean acceptCerts = false;
        String postValue = context.getPostQueryValue(Setting.AcceptCerts.toString());
        if (postValue != null) {
            acceptCerts = postValue.equals(CHECKED);
        }
        context.getSession().setAttribute(Setting.AcceptCerts.toString(), acceptCerts);
    }

    /**
     * Stores the posted form and moves the page number. Cancel and Finish instead close the
     * wizard, clean up and redirect to the index. All other posts run every store method, each
     * acting only when its own fields are present, then copy the remaining fields into the session
     * and redirect to the wizard GET.
     */
    @Override
    protected void doPost(PageContext aCtx) throws ServletException, IOException {
        Integer pageNo;
        // Nothing is written or redirected when the token check fails.
        if (!verifyFormToken(aCtx)) {
            return;
        }

        HttpSession session = aCtx.getSession();
        // Finish is only handled inside this branch, so a finishing form has to send a cancel
        // field as well.
        if (aCtx.getPostQueryValue("cancel") != null) {
            // Leaving the mapping page without finishing queues a formatted event text with the
            // application error handler; formatter failures are only logged at debug level and do
            // not stop the cancel.
            if (session.getAttribute(HostNMCMappingSession) != null) {
                session.removeAttribute(HostNMCMappingSession);
                if (aCtx.getPostQueryValue("finish") == null) {
                    try {
                        String eventText = new VirtualizationFeaturesFormatter(Integer.valueOf(14)).format(null);
                        ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
                    } catch (FormatterException e) {
                        logger.debug("FormatterException " + CfgWizard.class, e);
                    } catch (UnsupportedLocaleException e) {
                        logger.debug("UnsupportedLocaleException " + CfgWizard.class, e);
                    }
                }
                // The mapped host list only lives for one wizard run.
                session.removeAttribute("mappedHosts");
            }
            if (session.getAttribute(TargetHostSelectionSession) != null) {
                session.removeAttribute(TargetHostSelectionSession);
                session.removeAttribute("targetHosts");
            }

            // Auto-update follows the CheckUpdates checkbox on finish: "on" in any case enables
            // it, absence disables it, and any other posted value leaves it unchanged.
            if (aCtx.getPostQueryValue("finish") != null) {
                if (aCtx.getPostQueryValue(Setting.CheckUpdates.toString()) != null) {
                    String check = aCtx.getPostQueryValue(Setting.CheckUpdates.toString());
                    if (check != null && CHECKED.equalsIgnoreCase(check.toString())) {
                        aCtx.set(SoftwareUpdateGroup.AutoUpdateEnabled.getObjectId(), true);
                        // SNMP_UpdateAvailable depends on snmp_DiscoveryPort

                        ConfigurationManager ini = ConfigurationService.getInstance().getConfigurationManager();
                        // The update-available SNMP setting is turned on only when the SNMP
                        // discovery port key already exists in configuration.
                        if (ini.containsKey("SNMP", "SNMP_DiscoveryPort")) {
                            ini.setProperty("SNMP", "UpdateAvailable_Enabled", true);
                        }
                    }
                } else {
                    aCtx.set(SoftwareUpdateGroup.AutoUpdateEnabled.getObjectId(), false);
                }
            }
            // The page number and both navigation flags are removed so the next GET starts again
            // at the welcome page.
            session.setAttribute("wizardFlag", Boolean.FALSE);

            aCtx.getPostQueryValues();
            session.removeAttribute(kWizardPage);
            session.removeAttribute(ATTR_NEXT);
            session.removeAttribute(ATTR_PREVIOUS);

            aCtx.getResponse().sendRedirect("/index.html");
        } else {
            // A session without a stored number counts as page 1.
            Object wizardPage = session.getAttribute(kWizardPage);
            pageNo = 1;
            if (wizardPage instanceof Integer) {
                pageNo = (Integer) wizardPage;
            }

            logger.debug("doPost page: " + pageNo);

            // If a form carried both buttons, Previous is processed second and its page number
            // wins.
            if (aCtx.getPostQueryValue(ATTR_NEXT) != null) {
                session.setAttribute(kWizardPage, pageNo.intValue() + 1);
                session.setAttribute(ATTR_NEXT, true);
                session.setAttribute(ATTR_PREVIOUS, null);
            }

            if (aCtx.getPostQueryValue(ATTR_PREVIOUS) != null) {
                session.setAttribute(ATTR_NEXT, null);
                session.setAttribute(ATTR_PREVIOUS, true);

                // Example: with fixPage 8 stored, Back from page 11 goes straight to 8 instead of
                // 10, and fixPage is gone afterwards.
                Object fixPageObj = session.getAttribute(kFixPage);
                session.removeAttribute(kFixPage);
                if (fixPageObj instanceof Integer) {
                    session.setAttribute(kWizardPage, fixPageObj);
                } else {
                    session.setAttribute(kWizardPage, pageNo.intValue() - 1);
                }
            }

            boolean isESXi = VirtualizationUtils.isESXi();

            // Condition 1: Not come from Reset button
            if (aCtx.getPostQueryValue("reset") == null) {
                // A Reset press does not read the host mapping or target host selection; each of
                // these only acts while its session flag is true.
                storeHostMappings(session, aCtx);
                storeTargetHostSelection(session, aCtx);
            }
            // These run on every post; each returns without change when its trigger field is
            // missing, so only the fields the current page sent have an effect.
            storeVMSettings(session, aCtx);
            storeUPSDetails(aCtx);
            storeShutdownSettings(aCtx);
            storeAdvancedShutdownSettings(aCtx);
            storeOutletGroupSelection(aCtx);

            // Condition 2
            if (wizardPage != null && Integer.valueOf(wizardPage.toString()).intValue() == 10) {
                updateAcceptCerts(aCtx);
            }

            // Condition 3.
            if (aCtx.getPostQueryValue(ATTR_PREVIOUS) == null && aCtx.getPostQueryValue("reset") == null) {
                // Details are not stored on Previous or Reset. The choice between vCenter and ESXi
                // host uses the ESXiConfigVal left by the last ESXi GET.
                if (isESXi && ESXiConfigVal != null && ESXiConfigVal.equals(2)) {
                    storeVCenterDetails(session, aCtx);
                } else if (isESXi && ESXiConfigVal != null && ESXiConfigVal.equals(1)) {
                    storeESXiHostDetails(session,
                            aCtx);
                }
            }

            // Nutanix details are stored on AHV itself or when the session reports Nutanix
            // support, again skipping Previous and Reset.
            if (aCtx.getPostQueryValue(ATTR_PREVIOUS) == null && aCtx.getPostQueryValue("reset") == null
                    && (VirtualizationUtils.isNutanixAHV()
                    || VirtualizationUtils.getNutanixSupportValueFromSession(aCtx))) {
                storeNutanixClusterDetails(session, aCtx);
            }

            // HyperV
            logger.debug("Store SCVMM details");
            // Both fields must be present; the host counts as managed only when scvmmManaged
            // equals "yes" ignoring case.
            if (aCtx.getPostQueryValue("scvmmManaged") != null
                    && aCtx.getPostQueryValue("SCVMMIpName") != null) {
                String scvmmManaged = aCtx.getPostQueryValue("scvmmManaged");
                logger.debug("scvmmManaged set to:" + scvmmManaged);
                boolean isHyperVManaged = (scvmmManaged != null
                        && scvmmManaged.equalsIgnoreCase("yes"));
                String scvmmIp = aCtx.getPostQueryValue("SCVMMIpName");
                logger.debug("Store SCVMM details:" + isHyperVManaged + "," + scvmmIp);
                session.setAttribute(isManagedHost, isHyperVManaged);
                session.setAttribute(SCVMMIpName, scvmmIp);
            } else {
                logger.debug("Store SCVMM details not set:" + aCtx.getPostQueryValue("scvmmManaged") + ","
                        + aCtx.getPostQueryValue("SCVMMIpName"));
            }

            // Set values into session
            Map<String, String[]> values = aCtx.getPostQueryValues();
            // Posted fields become session attributes: a single value is stored as a String,
            // several as the String array. The posted next or previous button is copied too,
            // replacing the Boolean flag with the button text; doGet only tests it for null.
            for (Map.Entry<String, String[]> e : values.entrySet()) {
                if (SESSION_STATE_KEYS.contains(e.getKey())) {
                    continue;
                }
                if (e.getValue().length == 1) {
                    session.setAttribute(e.getKey(), e.getValue()[0]);
                } else {
                    session.setAttribute(e.getKey(), e.getValue());
                }
            }

            // Post/redirect/get: the wizard page is rebuilt by doGet, and encodeRedirectURL adds
            // the session id when cookies are not in use.
            aCtx.getResponse().sendRedirect(aCtx.getResponse().encodeRedirectURL("/cfgwizard"));
        }
    }

    /**
     * With authentication initialised the base servlet handles the request. Otherwise the wizard
     * allows one login session: if another session holds it, the user is sent to /login with the
     * holder stored as inUse. If not, this session is registered and the page is rendered.
     */
    @Override
    protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse)
            throws ServletException, IOException {
        if (isAuthenticationInitialised()) {
            super.doGet(aRequest, aResponse);
        } else {
            final Locale current_locale = getCurrentLocale(aRequest);

            initRequest(aRequest, aResponse, current_locale);
            final HttpSession session = aRequest.getSession(true);
            PrintWriter print_writer = aResponse.getWriter();
            writeDoctype(print_writer);
            if (!isLoginSessionFree(session.getId())) {
                session.setAttribute("inUse", getLoggedInUserSession());
                aResponse.sendRedirect("/login");
            } else {
                session.setAttribute("login", Boolean.TRUE);
                addLoginSession(session.getId());

                PageContext context = new PageContext(current_locale, print_writer, getDataSource(), session, aRequest,
                        aResponse);

                // Rendering is serialized on the servlet because doGet(PageContext) writes the
                // shared ESXiConfigVal and isAppInit fields.
                synchronized (this) {
                    doGet(context);
                }
                print_writer.close();
            }
        }
    }

    /**
     * Without initialised authentication, the posting session is marked as logged in and
     * registered before the form is processed; with authentication the base servlet takes over.
     */
    @Override
    protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse)
            throws IOException, ServletException {
        if (isAuthenticationInitialised()) {
            super.doPost(aRequest, aResponse);
        } else {
            final Locale current_locale = getCurrentLocale(aRequest);

            initRequest(aRequest, aResponse, current_locale);
            final HttpSession session = aRequest.getSession(true);
            PrintWriter print_writer = aResponse.getWriter();
            writeDoctype(print_writer);

            PageContext context = new PageContext(current_locale, print_writer, getDataSource(), session, aRequest,
                    aResponse);

            session.setAttribute("login", Boolean.TRUE);
            addLoginSession(session.getId());

            doPost(context);
            print_writer.close();
        }
    }

    /**
     * Updates the VMSettings object held in the session in place, and only for managed hosts that
     * already have one. Advanced mode checks the mapped host names, and simple mode the target
     * host list, for HA, vApp and vSAN membership. HA turns on guest VM/vApp shutdown, and a
     * detected vApp also turns on forced vApp shutdown; neither setting is ever switched off here.
     */
    protected void setVMSettingsDefaultValues(PageContext context) {
        if (VirtualizationUtils.isManagedHost()) {
            // Apply default setting
            Object settingsObj = context.getSession().getAttribute("VMSettings");
            if ((settingsObj == null) || (!(settingsObj instanceof VMSettings))) {
                return;
            }
            VMSettings settings = (VMSettings) settingsObj;
            boolean isAnyHostPartOfHACluster = false;
            boolean isAnyVAppDetectedInCluster = false;
            boolean isAnyHostPartOfVSANCluster = false;

            // When no host list is in the session, all three flags stay false and only the
            // Nutanix-on-ESXi check below can still apply.
            if (VMWareUtils.isVCenterManagedAdvancedMode()) {
                if (context.getSession().getAttribute("mappedHosts") != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, MappedHost> mappedHosts = (Map<String, MappedHost>) context.getSession()
                            .getAttribute("mappedHosts");
                    isAnyHostPartOfHACluster = VMWareUtils.isAnyHostPartOfCluster(mappedHosts.keySet());
                    isAnyVAppDetectedInCluster = VMWareUtils.isAnyVAppDetectedInCluster(mappedHosts.keySet());
                    isAnyHostPartOfVSANCluster = VsanUtils.isAnyMappedHostPartOfVsanCluster(mappedHosts);
                }
            } else {
                if (context.getSession().getAttribute("targetHosts") != null) {
                    @SuppressWarnings("unchecked")
                    List<String> targetHosts = (List<String>) context.getSession().getAttribute("targetHosts");
                    isAnyHostPartOfHACluster = VMWareUtils.isAnyHostPartOfCluster(targetHosts);
                    isAnyVAppDetectedInCluster = VMWareUtils.isAnyVAppDetectedInCluster(targetHosts);
                    isAnyHostPartOfVSANCluster = VsanUtils.isAnyTargetHostPartOfVsanCluster(targetHosts);
                }
            }

            if (isAnyHostPartOfHACluster) {
                settings.setGuestVMVAppShutdownEnabled(true);

                if (isAnyVAppDetectedInCluster) {
                    settings.setForcevAppShutdownEnabled(true);
                }
            }

            // Delay host maintenance mode for Nutanix on ESXi or vSAN clusters
            if (VirtualizationUtils.isNutanixESXi() || isAnyHostPartOfVSANCluster) {
                ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
                // Missing configuration keys give a delay of true and a timeout of 15.
                boolean delayMaintMode = config.getBoolean("HostConfigSettings",
                        "delay_maintenance_mode", Boolean.valueOf(true));
                int timeout = config.getInt("HostConfigSettings",
                        "delay_maintenance_mode_timeout", Integer.valueOf(15));
                // Use the stored setting only once the application is initialised
                if (!isAppInit) {
                    settings.setHostMaintenanceModeDelayed(true);
                } else {
                    settings.setHostMaintenanceModeDelayed(delayMaintMode);
                }
                // The timeout is applied from configuration whether or not the application is
                // initialised.
                settings.setHostMaintenanceModeTimeout(timeout);

            }
        }
    }

    /**
     * Stores vCenter details only when all five connection fields were posted. The two optional
     * checkboxes count as true only for "on" in any case, and are false when absent. The same new
     * object goes under both session keys, replacing any earlier details.
     */
    private void storeVCenterDetails(HttpSession session, PageContext context) {
        if (context.getPostQueryValue("vcenter_server_protocol") != null
                && context.getPostQueryValue("vcenter_server_port") != null
                && context.getPostQueryValue("vcenter_server_ip") != null
                && context.getPostQueryValue("vcenter_server_username") != null
                && context.getPostQueryValue("vcenter_server_password") != null) {

            String protocol = context.getPostQueryValue("vcenter_server_protocol");
            String port = context.getPostQueryValue("vcenter_server_port");
            String serverIp = context.getPostQueryValue("vcenter_server_ip");
            String username = context.getPostQueryValue("vcenter_server_username");
            String password = context.getPostQueryValue("vcenter_server_password");

            boolean bIsVCSA = false;
            if (context.getPostQueryValue("vcenter_installed_on_vm") != null) {
                String isVCSA = context.getPostQueryValue("vcenter_installed_on_vm");
                bIsVCSA = (CHECKED.equalsIgnoreCase(isVCSA));
            }

            boolean bNutanixSupport = false;
            if (context.getPostQueryValue("nutanix_support") != null) {
                String nutanixSupport = context.getPostQueryValue("nutanix_support");
                bNutanixSupport = (CHECKED.equalsIgnoreCase(nutanixSupport));
            }

            // Set VMWareDetails
            VMWareDetails details = new VMWareDetails(protocol, port, serverIp, username, password);
            details.setVCenterInstalledOnaVM(bIsVCSA);
            details.setNutanixSupport(bNutanixSupport);

            session.setAttribute(VMWARE_DETAILS, details);
            session.setAttribute(VCENTER_DETAILS, details);
        }
    }

    /**
     * Same rule for a directly configured ESXi host: all five fields must be present, and the new
     * object replaces the details under both session keys.
     */
    private void storeESXiHostDetails(HttpSession session, PageContext context) {
        if (context.getPostQueryValue("esxi_host_protocol") != null
                && context.getPostQueryValue("esxi_host_port") != null
                && context.getPostQueryValue("esxi_host_ip") != null
                && context.getPostQueryValue("esxi_host_username") != null
                && context.getPostQueryValue("esxi_host_password") != null) {

            String protocol = context.getPostQueryValue("esxi_host_protocol");
            String port = context.getPostQueryValue("esxi_host_port");
            String serverIp = context.getPostQueryValue("esxi_host_ip");
            String username = context.getPostQueryValue("esxi_host_username");
            String password = context.getPostQueryValue("esxi_host_password");

            // Set VMWareDetails
            VMWareDetails details = new VMWareDetails(protocol, port, serverIp, username, password);
            session.setAttribute(VMWARE_DETAILS, details);
            session.setAttribute(ESXI_HOST_DETAILS, details);
        }
    }

    /**
     * The cluster address, cluster password, SSH key path and passphrase must all be present; the
     * host password is optional. Example: a host password of "" or spaces is replaced by the
     * cluster password, since isBlank treats null, empty and whitespace alike.
     */
    private void storeNutanixClusterDetails(HttpSession session, PageContext context) {
        if (context.getPostQueryValue("nutanix_cluster_ip") != null
                && context.getPostQueryValue("nutanix_cluster_password") != null
                && context.getPostQueryValue("nutanix_ssh_key_path") != null
                && context.getPostQueryValue("nutanix_ssh_key_passphrase") != null) {

            String clusterIp = context.getPostQueryValue("nutanix_cluster_ip");
            String clusterPassword = context.getPostQueryValue("nutanix_cluster_password");

            String hostPassword = context.getPostQueryValue("nutanix_host_password");
            // If the host_password is empty, set it to cluster password.
            if (StringUtils.isBlank(hostPassword)) {
                hostPassword = clusterPassword;
            }

            String sshKeyPath = context.getPostQueryValue("nutanix_ssh_key_path");
            String sshKeyPassphrase = context.getPostQueryValue("nutanix_ssh_key_passphrase");

            // Set NutanixDetails
            NutanixDetails details = new NutanixDetails(clusterIp, clusterPassword, hostPassword, sshKeyPath,
                    sshKeyPassphrase);
            // Replaces any Nutanix details loaded by doGet for page 6.
            session.setAttribute(NUTANIX_DETAILS, details);
        }
    }

    /**
     * Triggered by the hidden field of the VM settings page. It saves the posted settings to
     * configuration and the session, then registers, replaces or removes the vSphere plugin on the
     * vCenter instance according to the old and new plugin settings.
     */
    private void storeVMSettings(HttpSession session, PageContext context) {
        if (context.getPostQueryValue("vmsettingsHiddenInput") != null) {
            // A null result leaves the session and configuration untouched.
            VMSettings vmSettings = Utils.readVMSettingsFromRequest(context);
            if (vmSettings != null) {
                // Force to set all groups
                vmSettings.setApplySettingsToAllGroups(true);
                ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
                String currentPluginValue = "";
                boolean pluginEnabled = false;
                // The plugin type and enabled flag are read before the save below, so the plugin
                // decision compares against configuration as it stood before this submission. On a
                // ConversionException they keep whatever had been read so far, starting from ""
                // and false.
                try {
                    if (config.containsKey("HostConfigSettings",
                            ConfigurationKeys.PLUGIN_TYPE)) {
                        currentPluginValue = config.getString(
                                "HostConfigSettings",
                                ConfigurationKeys.PLUGIN_TYPE);
                    }

                    if (config.containsKey("HostConfigSettings",
                            ConfigurationKeys.ENABLE_PLUGIN)) {
                        pluginEnabled = config.getBoolean(
                                "HostConfigSettings",
                                ConfigurationKeys.ENABLE_PLUGIN);
                    }

                } catch (ConversionException e) {
                    logger.debug(e);
                }
                // Save settings to config
                Utils.saveVMSettingsToConfig(vmSettings, AdvancedSetupHelper.isAdvancedShutdownMode());

                session.setAttribute("VMSettings", vmSettings);

                // An existing vCenter instance is reused; otherwise a connection is tried with the
                // session details, or empty details when none exist. If that fails too, the
                // settings are saved but the plugin is left as it is.
                ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
                VMWareDetails details = (VMWareDetails) context.getSession().getAttribute(VMWARE_DETAILS);
                if (details == null) {
                    details = new VMWareDetails();
                }
                if (serviceInstance == null) {
                    // Get VC instance
                    try {
                        serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance(details, false);
                    } catch (RemoteException | MalformedURLException e) {
                        logger.debug("Failed to get VCenter server instance, error {}", e.getMessage());
                    }
                }
                // Register or unregister the vSphere plugin
                if (serviceInstance != null) {
                    vmSettings.isvSpherePluginEnabled();
                    boolean webPluginEnabled = vmSettings.isvSphereWebPluginEnabled();
                    // Nothing happens when the plugin was off and stays off.
                    if (pluginEnabled || vmSettings.isPluginEnabled()) {
                        // The new type maps webPluginEnabled true to LEGACY_PLUGIN and false to
                        // WEB_CLIENT_PLUGIN. An already enabled plugin of a different type is
                        // removed before creation. Example: enabled, unchanged type means no
                        // removal and a create call with false.
                        if (vmSettings.isPluginEnabled()) {
                            // Register the plugin type
                            String newPluginType = webPluginEnabled ? ConfigurationKeys.LEGACY_PLUGIN
                                    : ConfigurationKeys.WEB_CLIENT_PLUGIN;
                            // unregister for plugin type changes
                            if (pluginEnabled && !newPluginType.equalsIgnoreCase(currentPluginValue)) {
                                logger.debug("unregistering vsphere plugin type=" + currentPluginValue);
                                CreateVCenterPlugin.removeVCenterPluginAndAlarm(serviceInstance, false);
                            }
                            logger.debug("registering vsphere plugin type=" + newPluginType);
                            CreateVCenterPlugin.createVCenterPluginAndAlarm(serviceInstance, !pluginEnabled);
                        } else {
                            // Previously enabled and now switched off, so the plugin is only
                            // removed.
                            logger.debug("unregistering vsphere plugin type=" + currentPluginValue);
                            CreateVCenterPlugin.removeVCenterPluginAndAlarm(serviceInstance, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the posted host mapping once per display of the mapping page, runs it through the vSAN
     * check, stores and saves it, then recomputes the VM setting defaults from the new host list.
     */
    private void storeHostMappings(HttpSession session, PageContext context) {
        if (session.getAttribute(HostNMCMappingSession) == null) {
            return;
        }

        // Comparing text accepts both the Boolean set by doGet and a "true" String copied from a
        // form.
        if (session.getAttribute(HostNMCMappingSession).toString().equals(Boolean.TRUE.toString())) {
            LinkedHashMap<String, MappedHost> mappedHosts = Utils.readMappedHostsFromRequest(context);
            // Cleared before processing so a later post without the page being shown again does
            // not read the mapping a second time.
            session.setAttribute(HostNMCMappingSession, false);
            mappedHosts = VsanUtils.checkVsanConfigurationOfMappedHosts(mappedHosts);

            session.setAttribute("mappedHosts", mappedHosts);
            saveHostNMCMapping(session, context);

            setVMSettingsDefaultValues(context);
        }
    }

    /**
     * Persists the mapping just stored in the session, so it must run after the mappedHosts
     * attribute is set.
     */
    private void saveHostNMCMapping(HttpSession session, PageContext aCtx) {
        LinkedHashMap<String, MappedHost> mappedHosts =
                (LinkedHashMap<String, MappedHost>) session.getAttribute("mappedHosts");

        AdvancedSetupHelper.saveMappedHostsToConfig(mappedHosts);
    }

    /**
     * Target host counterpart of storeHostMappings; the vSAN check runs only on ESXi, and the
     * saved list feeds setVMSettingsDefaultValues.
     */
    private void storeTargetHostSelection(HttpSession session, PageContext context) {
        if (session.getAttribute(TargetHostSelectionSession) == null) {
            return;
        }

        if (session.getAttribute(TargetHostSelectionSession).toString().equals(Boolean.TRUE.toString())) {
            List<String> targetHosts = Utils.readTargetHostSelectionFromRequest(context);
            session.setAttribute(TargetHostSelectionSession, false);

            if (VirtualizationUtils.isESXi()) {
                targetHosts = VsanUtils.checkVsanConfigurationOfTargetHosts(targetHosts);
            }

            session.setAttribute("targetHosts", targetHosts);
            saveTargetHostSelection(session);

            setVMSettingsDefaultValues(context);
        }
    }

    private void saveTargetHostSelection(HttpSession session) {
        List<String> targetHosts = (List<String>) session.getAttribute("targetHosts");

        Utils.saveTargetHostSelectionToConfig(targetHosts);
    }

    /**
     * Replaces the session ipAddresses with the posted "|"-separated list; a blank field stores an
     * empty array. With network configuration "2" each entry is normalized by InetAddress, e.g.
     * "::1" becomes "0:0:0:0:0:0:0:1", and an address that cannot be resolved is logged and kept
     * as typed.
     */
    private void storeUPSDetails(PageContext context) {
        if (context.getPostQueryValue(PARAM_UPS_IP) != null) {
            Vector<String> ips = new Vector<>();
            boolean isIPv6 = Integer.toString(2)
                    .equals(CfgWizardHelper.getNetworkConfiguration(context));
            String upsIP = context.getPostQueryValue(PARAM_UPS_IP);
            if (upsIP != null && !upsIP.trim().isEmpty()) {
                // String.split drops trailing empty parts, so "a|b|" gives two entries, while
                // "a||b" keeps an empty middle entry.
                String[] upsIPs = upsIP.split("\\|");
                for (String ip : upsIPs) {
                    String ipData = ip;
                    if (isIPv6) {
                        try {
                            ipData = InetAddress.getByName(ip).getHostAddress();
                        } catch (UnknownHostException e) {
                            logger.error(e);
                        }
                    }
                    ips.add(ipData);
                }
            }

            // Save the ip addresses
            String[] ipArr = new String[ips.size()];
            // toArray fills the presized array in list order.
            ipArr = ips.toArray(ipArr);
            context.getSession().setAttribute("ipAddresses", ipArr);
        }
    }

    /**
     * Applies the submitted turn-off choice (UPS or switched outlet group) on shutdown.
     *
     * @param aCtx PageContext object that stores the form values
     */
    private void storeShutdownSettings(PageContext aCtx) {
        // The two shutdown targets exclude each other: "TurnOffUPS" sets only the power source
        // flag true, "TurnOffSOG" sets only the outlet group flag true, and any other value sets
        // both false.
        if (aCtx.getPostQueryValue(P06MiscPage.theTurnOffName) != null) {
            String theTurnOffTheUPSName = "TurnOffUPS";
            String theTurnOffTheSOGName = "TurnOffSOG";

            String turnOff = aCtx.getPostQueryValue(P06MiscPage.theTurnOffName);
            Boolean state = null;
            if (turnOff != null && turnOff.equals(theTurnOffTheUPSName)) {
                state = Boolean.TRUE;
            } else {
                state = Boolean.FALSE;
            }
            aCtx.set(Control.TurnOffPowerSourceOnShutdown.getObjectId(), state);

            state = null;
            if (turnOff != null && turnOff.equals(theTurnOffTheSOGName)) {
                state = Boolean.TRUE;
            } else {
                state = Boolean.FALSE;
            }
            aCtx.set(Control.TurnOffSOGOnShutdown.getObjectId(), state);
        }
    }

    /**
     * Rebuilds advSettings from the posted upsgroup entries, each "name|ip|ip...". A group whose
     * name matches an existing setup reuses that object with its NMC list cleared, keeping its
     * other settings; groups that are not posted drop out. A post with upsRequired instead writes
     * the per-group values into the existing list and saves it.
     */
    private void storeAdvancedShutdownSettings(PageContext context) {
        if (context.getPostQueryValue(PARAM_UPS_GROUP) != null) {
            List<UPSSetup> oldUpsSetups = (List<UPSSetup>) context.getSession().getAttribute("advSettings");
            List<UPSSetup> upsSetups = new ArrayList<UPSSetup>();
            Vector<String> ips = new Vector<>();

            boolean isIPv6 = Integer.toString(2)
                    .equals(CfgWizardHelper.getNetworkConfiguration(context));
            // Every posted value is one group, so a page with three groups yields three strings
            // here.
            String[] upsGroups = (String[]) context.getPostQueryValues().get(PARAM_UPS_GROUP);
            for (String upsGroup : upsGroups) {
                // Blank entries are skipped and add no setup.
                if (upsGroup.trim().isEmpty()) {
                    continue;
                }
                String[] upsGroupData = upsGroup.split("\\|");
                String groupName = null;
                if (upsGroupData.length > 0) {
                    groupName = upsGroupData[0];
                }

                UPSSetup setup = null;
                // If several old setups share the name, the last match is the one reused.
                if (oldUpsSetups != null) {
                    for (UPSSetup oldUpsSetup : oldUpsSetups) {
                        if (oldUpsSetup.getName().equals(groupName)) {
                            setup = oldUpsSetup;
                            // clear UPS data in use for this
                            setup.getNMCList().clear();
                        }
                    }
                }

                if (setup == null) {
                    setup = new UPSSetup();
                }

                int index = 0;
                // The setup is added before its NMCs are filled; the loop below changes the same
                // object.
                upsSetups.add(setup);

                // First entry is the group name, the rest are NMC addresses
                for (String data : upsGroupData) {
                    // Index 0 is the group name and later parts are NMC addresses, normalized by
                    // InetAddress under network configuration "2" like in storeUPSDetails.
                    if (index > 0) {
                        String IP = data;
                        if (isIPv6) {
                            try {
                                IP = InetAddress.getByName(data).getHostAddress();
                            } catch (UnknownHostException e) {
                                logger.error(e);
                            }
                        }
                        setup.addNMC(IP);
                        ips.add(IP);
                    } else {
                        setup.setName(data);
                    }

                    index++;
                }

                int groupNmcCount = upsGroupData.length - 1;
                if (setup.getUpsRequiredForLoad() > groupNmcCount) {
                    setup.setUpsRequiredForLoad(groupNmcCount);
                }
            }

            // Replaces the whole list, and ipAddresses gets every NMC of every group in posted
            // order.
            context.getSession().setAttribute("advSettings", upsSetups);

            // Save the ip addresses
            String[] ipArr = new String[ips.size()];
            ipArr = ips.toArray(ipArr);
            context.getSession().setAttribute("ipAddresses", ipArr);

        } else if (context.getPostQueryValue("upsRequired") != null) {
            // This branch expects advSettings to be in the session already, placed there by page
            // 18 or by an earlier group post.
            List<UPSSetup> upsSetups = (List<UPSSetup>) context.getSession().getAttribute("advSettings");

            // Store from request to session
            AdvancedSetupHelper.storeUPSSetupRequestValues(upsSetups, context);
            // Store session to config
            AdvancedSetupHelper.saveUPSSetupsToConfig(upsSetups);
        }
    }

    /**
     * Collects outlet group choices from fields named "UpsEntryOGs_combo_" followed by a UPS
     * address. The session list is replaced only when at least one choice parses, so other pages'
     * posts leave mappedOutletGroups untouched.
     */
    private void storeOutletGroupSelection(PageContext context) {
        Map<String, String[]> queryMap = context.getPostQueryValues();
        List<OutletGroup> outletGroupList = new ArrayList<OutletGroup>();
        if (queryMap != null) {
            for (Map.Entry<String, String[]> entry : queryMap.entrySet()) {
                String key = entry.getKey();
                String[] value = entry.getValue();

                if (key != null && key.startsWith("UpsEntryOGs_combo_")) {
                    String ip = new String(key.substring("UpsEntryOGs_combo_".length()));
                    String selection = value[0];

                    OutletGroup group = null;
                    try {
                        // Only the first posted value is used; a non-numeric value is logged and
                        // that address gets no entry.
                        group = new OutletGroup(Integer.valueOf(selection), null, null, ip, false);
                        outletGroupList.add(group);
                    } catch (NumberFormatException e) {
                        logger.error(e);
                    }

                    // Additional values for the same address are logged and ignored.
                    if (value.length > 1) {
                        logger.error("Only one outlet group per IP is allowed");
                    }
                }
            }

            if (outletGroupList.size() > 0) {
                context.getSession().setAttribute("mappedOutletGroups", outletGroupList);
            }
        }
    }
}
