/*
 * Builds the HTML fragments of the VxRail cluster connection form: a section header, the cluster
 * IP field or a read-only view of it, wait and error divisions, and a set of hidden message spans.
 * The constructor loads each localized string once from the web server resource bundle for the
 * given locale, mostly into resMap keyed by its resource key, and the builder methods only read
 * those cached strings. Both page builders get the stored cluster manager IP through
 * getVxRailDetails. They then call addResources on the section they built, so each returned
 * division carries the same hidden messages.
 */
package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;
import com.meldevo.pcns.vxrail.VxRailDetails;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.NonNull;

public class VxRailHTMLHelper {

    /**
     * CSS class given to every message span in addResources, so the messages are present in the
     * page but not displayed.
     */
    private static final String CSS_HIDDEN = "hidden"; //$NON-NLS-1$

    /**
     * Form field name for the cluster IP; createVxRailConnectionHTML and createConnectionHTML pass
     * the same text as a literal to createServerIPDiv.
     */
    public static final String VXRAIL_CLUSTER_IP = "vxrail_cluster_ip"; //$NON-NLS-1$

    public static final String ACCEPT_CERTS = "accept_certs"; //$NON-NLS-1$

    public static final String PARAM_SHUTDOWN_DELAY = "shutdown_delay"; //$NON-NLS-1$
    public static final String PARAM_SHUTDOWN_DURATION = "shutdown_duration"; //$NON-NLS-1$

    /**
     * Resource keys. Those copied into resMap also serve as its lookup keys, while the cluster IP
     * label and the accept-certs texts are stored in their own fields instead.
     */
    private static final String CLUSTER_IP_LABEL = "CfgWizard.VxRailClusterDetails.ClusterIpLabel"; //$NON-NLS-1$
    private static final String ATTEMPT_CLUSTER_CONNECTION = "CfgWizard.VxRailClusterDetails.AttemptClusterConnection"; //$NON-NLS-1$
    private static final String HEADER_TEXT = "CfgWizard.VxRailClusterDetails.PageTitle"; //$NON-NLS-1$
    private static final String SUBHEADER_TEXT = "CfgWizard.VxRailClusterDetails.PageDescription"; //$NON-NLS-1$
    private static final String REQUIRED_VALIDATOR = "PCNS.RequiredField"; //$NON-NLS-1$
    private static final String IP_VALIDATOR = "PCNS.NutanixClusterValidation"; //$NON-NLS-1$
    public static final String CLUSTER_NETWORK_ERROR = "Configure.VxRailClusterError"; //$NON-NLS-1$
    private static final String INVALID_CREDENTIALS_ERROR = "CfgWizard.NutanixClusterDetails.NutanixClusterInvalidCredentials"; //$NON-NLS-1$
    private static final String RANGE_VALIDATOR = "PCNS.RangeValidation"; //$NON-NLS-1$
    private static final String ACCEPT_CERTS_LABEL = "CfgWizard.P05UpsDetailsPage.AcceptCertsLabel"; //$NON-NLS-1$
    private static final String ACCEPT_CERTS_TOOLTIP = "CfgWizard.P05UpsDetailsPage.AcceptCertsNote"; //$NON-NLS-1$

    /**
     * Localized text per resource key, filled only in the constructor; a get with a key that was
     * never put returns null.
     */
    private Map<String, String> resMap;
    private ServiceManager services;
    /**
     * Accept-certs label and tooltip texts, kept outside resMap and set in the constructor.
     */
    private String theAcceptCertsLabelText;
    private String theAcceptCertsTooltipText;
    private String clusterIPLabel;

    /**
     * All strings are loaded eagerly here, so the helper keeps the locale it was built with.
     * Lombok's NonNull adds a null check on services that throws before any field is set.
     */
    public VxRailHTMLHelper(Locale locale, @NonNull ServiceManager services) {
        this.services = services;
        this.resMap = new HashMap<>();
        getVMSettingsResourceStrings(locale);
    }

    private void getVMSettingsResourceStrings(Locale locale) {
        // The bundle is read only in this method; the builder methods never consult it again.
        ResourceBundleWrapper lTheResBundle = Utils.getWebServerResourceBundle(locale);
        this.resMap.put(ATTEMPT_CLUSTER_CONNECTION, Utils.getResourceString(lTheResBundle, ATTEMPT_CLUSTER_CONNECTION));
        this.resMap.put(HEADER_TEXT, Utils.getResourceString(lTheResBundle, HEADER_TEXT));
        this.resMap.put(SUBHEADER_TEXT, Utils.getResourceString(lTheResBundle, SUBHEADER_TEXT));
        this.resMap.put(REQUIRED_VALIDATOR, Utils.getResourceString(lTheResBundle, REQUIRED_VALIDATOR));
        this.resMap.put(IP_VALIDATOR, Utils.getResourceString(lTheResBundle, IP_VALIDATOR));
        this.resMap.put(CLUSTER_NETWORK_ERROR, Utils.getResourceString(lTheResBundle, CLUSTER_NETWORK_ERROR));
        this.resMap.put(INVALID_CREDENTIALS_ERROR, Utils.getResourceString(lTheResBundle, INVALID_CREDENTIALS_ERROR));
        this.resMap.put(RANGE_VALIDATOR, Utils.getResourceString(lTheResBundle, RANGE_VALIDATOR));

        theAcceptCertsLabelText = Utils.getResourceString(lTheResBundle, ACCEPT_CERTS_LABEL);
        theAcceptCertsTooltipText = Utils.getResourceString(lTheResBundle, ACCEPT_CERTS_TOOLTIP);

        this.clusterIPLabel = Utils.getResourceString(lTheResBundle, CLUSTER_IP_LABEL);
    }

    public HTML createConnectionSectionHeader() {
        // Attaches the VxRail cluster details help id to the header built from the page title and
        // description texts.
        ApcSectionHeader header = new ApcSectionHeader(resMap.get(HEADER_TEXT), resMap.get(SUBHEADER_TEXT));
        header.setHelpId(ApcHelp.CLUSTER_DETAILS_VXRAIL);
        return header;
    }

    public Division createVxRailErrorDiv() {
        String errMsg = resMap.get(CLUSTER_NETWORK_ERROR);
        // Error division with id connectionError holding the network error text;
        // createVxRailConnectionHTML appends it only in the setup layout.
        return FormHelper.createErrorDivision("connectionError", errMsg, "error-alert");
    }

    /**
     * The two flags give three layouts. With both false, the section gets the formdiv class, an
     * in-progress notice and the IP field. With isSelectVxRail true, it holds only a hidden
     * hostSelection input, whatever aInSetup is. With aInSetup true and isSelectVxRail false, it
     * holds the IP field, a wait dialog and the error division.
     */
    public HTML createVxRailConnectionHTML(PageContext aContext, boolean aInSetup,
            boolean isSelectVxRail) {
        Division section = new Division();
        String lDivId = "vxrail";
        section.setId(lDivId);

        // The in-progress notice is added before the fields so it comes first in the section.
        if (!aInSetup && !isSelectVxRail) {
            section.setCssClass("formdiv");

            Division checkDivision = new Division();
            checkDivision.setCssClass("warningMsg ConnectionStatusWait");
            checkDivision.setId("vxRailCheckInProgress");
            checkDivision.add(new Text(resMap.get(ATTEMPT_CLUSTER_CONNECTION)));

            section.add(checkDivision);
        }

        // aInSetup is passed as the lookup flag, so during setup a details object already held in
        // the session is preferred over loading the stored one.
        VxRailDetails vxRailDetails = getVxRailDetails(aContext, aInSetup);

        if (isSelectVxRail) { //In selection mode only a hidden host selection field is added
            Input input = new Input();
            input.setId("hostSelection");
            input.setType("hidden");
            section.add(input);
        }
        else {
            // Prefills the IP field with the manager IP from the loaded details.
            String lIpValue = vxRailDetails.getVxRailManagerIp();
            section.add(FormHelper.createServerIPDiv(lIpValue, clusterIPLabel, "vxrail_cluster_ip"));

            if (aInSetup) {
                String attemptText = resMap.get(ATTEMPT_CLUSTER_CONNECTION);
                Division attemptConnDiv = new Division();
                attemptConnDiv.setId("validateConnection");
                attemptConnDiv.add(new Text(attemptText));
                attemptConnDiv.setCssClass("checkingConnection ConnectionStatusWait");
                // The attempt-connection text is nested inside the waitDialog division rather than
                // added to the section directly.
                Division waitDiv = new Division();
                waitDiv.setCssClass("waitDialog");
                waitDiv.setId("waitDialog");
                waitDiv.add(attemptConnDiv);
                section.add(waitDiv);
                section.add(createVxRailErrorDiv());
            }
        }
        // Added last so the hidden spans follow the visible content in every layout.
        addResources(section);
        return section;
    }

    /**
     * When the flag is true, the session attribute vxrail_details is tried first, and the stored
     * details are loaded only if that attribute is null. When the flag is false, the stored
     * details are always loaded.
     */
    private VxRailDetails getVxRailDetails(PageContext aContext, boolean isSelectVxRail) {
        VxRailDetails vxRailDetails = null;
        if (isSelectVxRail) {
            vxRailDetails = (VxRailDetails) aContext.getSession().getAttribute("vxrail_details");
            if (vxRailDetails == null) {
                vxRailDetails = services.getVxRailUtils().loadVxRailDetails();
            }
        }
        else {
            vxRailDetails = services.getVxRailUtils().loadVxRailDetails();
        }
        return vxRailDetails;
    }

    /**
     * Adds five hidden spans, each carrying one localized message under a fixed id: required
     * field, invalid IP, attempt connection, network error and invalid credentials. Because it
     * accepts any Container, the same message set can be added to sections other than the ones
     * built here.
     */
    public void addResources(Container section) {
        String errMsg;
        Span span;

        errMsg = resMap.get(REQUIRED_VALIDATOR);
        span = new Span();
        span.add(new Text(errMsg));
        span.setId("requiredSpan");
        span.setCssClass(CSS_HIDDEN);
        section.add(span);

        errMsg = resMap.get(IP_VALIDATOR);
        span = new Span();
        span.add(new Text(errMsg));
        span.setId("invalidIpSpan");
        span.setCssClass(CSS_HIDDEN);
        section.add(span);

        span = new Span();
        span.setId("attemptConnectionSpan");
        span.setCssClass(CSS_HIDDEN);
        span.add(new Text(resMap.get(ATTEMPT_CLUSTER_CONNECTION)));
        section.add(span);

        span = new Span();
        span.add(new Text(resMap.get(CLUSTER_NETWORK_ERROR)));
        span.setId("networkErrorSpan");
        span.setCssClass(CSS_HIDDEN);
        section.add(span);

        errMsg = resMap.get(INVALID_CREDENTIALS_ERROR);
        span = new Span();
        span.add(new Text(errMsg));
        span.setId("invalidCredentialsSpan");
        span.setCssClass(CSS_HIDDEN);
        section.add(span);
    }

    /**
     * Variant with no selection mode. In setup it shows the editable IP field. Otherwise it shows
     * the in-progress notice and the IP as a read-only label and value.
     */
    public HTML createConnectionHTML(PageContext aContext, boolean aInSetup) {
        Division section = new Division();
        String lDivId = "vxrail";
        section.setId(lDivId);

        VxRailDetails vxRailDetails = getVxRailDetails(aContext, aInSetup);
        String lIpValue = vxRailDetails.getVxRailManagerIp();

        if (aInSetup) {
            section.add(FormHelper.createServerIPDiv(lIpValue, clusterIPLabel, "vxrail_cluster_ip"));
        }
        else {
            section.setCssClass("formdiv");

            Division checkDivision = new Division();
            checkDivision.setCssClass("warningMsg ConnectionStatusWait");
            checkDivision.setId("vxRailCheckInProgress");
            checkDivision.add(new Text(resMap.get(ATTEMPT_CLUSTER_CONNECTION)));

            section.add(checkDivision);

            // VXRAIL_CLUSTER_IP is used as the identifier, matching the field name of the editable
            // form; the last argument is passed as null.
            section.add(FormHelper.createLabelAndReadOnlyValueDiv(VXRAIL_CLUSTER_IP,
                    clusterIPLabel, lIpValue, null));
        }
        addResources(section);
        return section;
    }
}
