/*
 * Renders the form section for the SCVMM server address, using texts localized once in the
 * constructor. With isValid true, createSCVMMHTML builds an editable address field with a
 * connection-check dialog and network-error text. With isValid false it shows a waiting notice, an
 * optional IP error and the address read-only. Both cases end with hidden message spans appended
 * to the same division.
 */
package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.NonNull;

public class HyperVHTMLHelper {

	/**
	 * Resource bundle keys, except kSCVMMIpName, whose value equals the session attribute and
	 * input name written below as literals.
	 */
	public static final String kVCenterHeaderId = "Configure.SCVMMHeader";
	public static final String kSCVMMIp = "Configure.SCVMMIp";
	public static final String kSCVMMIpName = "SCVMMIpName";
	public static final String kSCVMMIpError = "Configure.SCVMMIPError";
	public static final String kAttemptHyperVConnection = "CfgWizard.HyperVServerDetails.AttemptHyperVConnection";
	
	/**
	 * Further resource keys, used only inside this class for error and status texts.
	 */
	private String kInvalidIpId = "PCNS.VcenterServerValidation";
	private String kSCVMMNetworkError = "CfgWizard.HyperVServerDetails.SCVMMNetworkError";
	private String kSCVMMError = "Configure.SCVMMError";
	private String kSCVMMPermissionsError = "CfgWizard.HyperVServerDetails.SCVMMPermissionError";
	private String kRequiredId = "PCNS.RequiredField";
	
	/**
	 * Overwritten by createSCVMMHTML on each call, so they hold the texts of the latest render.
	 */
	private String theSCVMMServerIpText;
	private String theSCVMMErrorText;
	
	/**
	 * Filled once in the constructor and keyed by resource key; a lookup for any key not loaded
	 * there returns null.
	 */
	private Map<String, String> resMap = new HashMap<String, String>();
	
	private ServiceManager services;
    
    public HyperVHTMLHelper(Locale locale, @NonNull ServiceManager sm) {
        services = sm;
        getVMSettingsResourceStrings(locale);
    }

    private void getVMSettingsResourceStrings(Locale locale) {
        ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(locale);
        resMap.put(kVCenterHeaderId, Utils.getResourceString(bundle,
            kVCenterHeaderId));
        resMap.put(kSCVMMIp, Utils.getResourceString(bundle, kSCVMMIp));
        resMap.put(kSCVMMIpError, Utils.getResourceString(bundle, kSCVMMIpError));
        resMap.put(kAttemptHyperVConnection,
                   Utils.getResourceString(bundle, kAttemptHyperVConnection));
        resMap.put(kRequiredId,
                    Utils.getResourceString(bundle, kRequiredId));
        resMap.put(kInvalidIpId,
                    Utils.getResourceString(bundle, kInvalidIpId));
        resMap.put(kSCVMMNetworkError,
                    Utils.getResourceString(bundle, kSCVMMNetworkError));
        resMap.put(kSCVMMError,
                    Utils.getResourceString(bundle, kSCVMMError));
        resMap.put(kSCVMMPermissionsError,
                    Utils.getResourceString(bundle, kSCVMMPermissionsError));
    }

    /**
     * Each message goes into a hidden span with a fixed id, so the page holds all of them up front
     * and can reveal one by its id.
     */
    private void addResources(Container rootContainer) {
        Span span = new Span();
        span.add(new Text(resMap.get(kRequiredId)));
        span.setId("requiredSpan");
        span.setCssClass("hidden");
        rootContainer.add(span);
        
        span = new Span();
        span.add(new Text(resMap.get(kInvalidIpId)));
        span.setId("invalidIpSpan");
        span.setCssClass("hidden");
        rootContainer.add(span);
        
        span = new Span();
        span.add(new Text(resMap.get(kAttemptHyperVConnection)));
        span.setId("attemptConnectionSpan");
        span.setCssClass("hidden");
        rootContainer.add(span);
        
        span = new Span();
        span.add(new Text(resMap.get(kSCVMMNetworkError)));
        span.setId("networkErrorSpan");
        span.setCssClass("hidden");
        rootContainer.add(span);
        
        span = new Span();
        span.add(new Text(resMap.get(kSCVMMError)));
        span.setId("invalidConnectionSpan");
        span.setCssClass("hidden");
        rootContainer.add(span);
        
        span = new Span();
        span.add(new Text(resMap.get(kSCVMMPermissionsError)));
        span.setId("permissionsErrorSpan");
        span.setCssClass("hidden");
        rootContainer.add(span);
    }
    
    public HTML createSCVMMHTML(PageContext pc, boolean isValid) {
        Division serverDiv = new Division();
        serverDiv.setId("server");
        // A false isValid marks the section as a form and puts the waiting notice first.
        if (!isValid){
            serverDiv.setCssClass("formdiv");
            
            Division warningDivA = new Division();
            warningDivA.setCssClass("warningMsg ConnectionStatusWait");
            warningDivA.setId("warningDiv");
            warningDivA.add(new Text(
                resMap.get(kAttemptHyperVConnection)));
            serverDiv.add(warningDivA);
        }
        
        String name = "";
        if (isValid) {
            // The session value is read only when isValid is true, so the invalid case always
            // shows the configured server IP.
            name = (String) pc.getSession().getAttribute("SCVMMIpName");
        }
        // A missing or empty session value falls back to the server IP from the virtual
        // configuration manager.
        if (name == null || name.isEmpty()) {
            name = services.getVirtualConfigurationManager().getServerIP();
        }
        
        if (!isValid) {
            // The IP error notice appears only when isValid is false and the page context has a
            // scvmm_ip_invalid value.
            if (pc.hasValue("scvmm_ip_invalid")) {
                theSCVMMErrorText = resMap.get(kSCVMMIpError);
                Division warningDiv = new Division();
                warningDiv.setCssClass("warningMsg ui-state-error ui-corner-all");
                warningDiv.add(new Text(theSCVMMErrorText));
                serverDiv.add(warningDiv);
            }
        }
        
        theSCVMMServerIpText = resMap.get(kSCVMMIp);
        // The editable field is named SCVMMIpName, the same name the session value is read from
        // above.
        if (isValid) {
            Division inputDiv= FormHelper.createLabelTextInputValueDiv(null, theSCVMMServerIpText, name,
                null, "SCVMMIpName", null, 255, 34, null);
            serverDiv.add(inputDiv);
            
            Division validateConnection = new Division();
            validateConnection.setId("validateConnection");
            validateConnection.add(new Text(resMap.get(kAttemptHyperVConnection)));
            validateConnection.setCssClass("checkingConnection ConnectionStatusWait");
            
            Division connectionDialog = new Division();
            connectionDialog.setCssClass("connectionDialog");
            connectionDialog.setId("connectionDialog");
            connectionDialog.add(validateConnection);
            serverDiv.add(connectionDialog);
            
            Division connectionError = new Division();
            connectionError.setId("connectionError");
            connectionError.add(new Text(resMap.get(kSCVMMNetworkError)));
            connectionError.setCssClass("scvmmError");
            serverDiv.add(connectionError);
            
        } else {
            // Otherwise the address is shown read-only under the same name.
            Division vCenterSettingsDiv = FormHelper.createLabelAndReadOnlyValueDiv("SCVMMIpName",
                theSCVMMServerIpText, name, null);
            serverDiv.add(vCenterSettingsDiv);
        }
        // The hidden message spans are placed inside serverDiv, so they come with any page that
        // embeds this division.
        addResources(serverDiv);
        return serverDiv;
    }
}
