package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.form.Option;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareDetails;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.userinterface.HyperconvergedSupport;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.NonNull;

/**
 * Builds the vCenter Server and ESXi host connection forms of the wizard. The fields are posted as
 * vcenter_server_* and esxi_host_* (protocol, port, ip, username, password), which the
 * VirtualisationVCenter and VirtualisationStandAloneHost states read.
 */
public class VMWareHTMLHelper {
    /**
     * Labels are read as this prefix plus a key, so "Port" becomes "CfgWizard.VMWareDetails.Port".
     */
    private static final String kPrefix = "CfgWizard.VMWareDetails.";

    private final ServiceManager services;
    private final ResourceBundleWrapper bundle;

    public VMWareHTMLHelper(Locale locale, @NonNull ServiceManager sm) {
        services = sm;
        bundle = Utils.getWebServerResourceBundle(locale);
    }

    /** The vCenter Server form, filled from the session's details, else from the configuration. */
    public HTML createVCenterServerHTML(PageContext context, boolean inSetup) {
        // Details kept in the session take precedence over the saved configuration. Another type
        // under "vcenter_server_details" makes this cast throw ClassCastException.
        VMWareDetails details = (VMWareDetails) context.getSession().getAttribute("vcenter_server_details");
        if (details == null) {
            details = services.getVirtualConfigurationManager().loadVCenterServerDetails();
        }
        // The prefix yields the posted names, so "vcenter_server" gives vcenter_server_ip,
        // vcenter_server_port and so on. These must match what the states read.
        Division div = createServerHTML("vcenter_server", details);
        // The id is set here because the shared builder sets none.
        div.setId("vcenterServerDetails");
        div.add(FormHelper.createLabelCheckboxValueDiv(null, label("VCenterInstalledOnVM"), details.isVCenterInstalledOnaVM(),
                "vcenter_installed_on_vm", "vcenter_installed_on_vm"));
        List<Option> supports = new ArrayList<>();
        for (HyperconvergedSupport support : HyperconvergedSupport.values()) {
            // Each constant needs a resource key of the form
            // "CfgWizard.VMWareDetails.Hyperconverged." followed by its ini setting.
            supports.add(new Option(support.getIniSetting(), label("Hyperconverged." + support.getIniSetting())));
        }
        // The stored support value is preselected; a null value from the details would throw here.
        div.add(FormHelper.createLabelSelectValueDiv(null, label("Hyperconverged"), details.getHyperconvergedSupport().getIniSetting(),
                "hyperconverged_support", "hyperconverged_support", supports));
        return div;
    }

    /** The ESXi host form, filled from the session's details, else from the configuration. */
    public HTML createESXiHostHTML(PageContext context, boolean inSetup) {
        VMWareDetails details = (VMWareDetails) context.getSession().getAttribute("esxi_host_details");
        if (details == null) {
            details = services.getVirtualConfigurationManager().loadESXiHostServerDetails();
        }
        // This uses the same builder as vCenter but no extra fields, so its names all start with
        // esxi_host_.
        Division div = createServerHTML("esxi_host", details);
        div.setId("esxiHostDetails");
        return div;
    }

    private Division createServerHTML(String prefix, VMWareDetails details) {
        Division div = new Division();
        List<Option> protocols = new ArrayList<>();
        // Only https and http are offered; details.getProtocol() selects the stored one.
        protocols.add(new Option("https", "https"));
        protocols.add(new Option("http", "http"));
        div.add(FormHelper.createLabelSelectValueDiv(null, label("Protocol"), details.getProtocol(), prefix + "_protocol",
                prefix + "_protocol", protocols));
        div.add(FormHelper.createServerIPDiv(details.getServerIp(), label("ServerIp"), prefix + "_ip"));
        div.add(FormHelper.createInputDiv(details.getPort(), label("Port"), prefix + "_port"));
        div.add(FormHelper.createInputDiv(details.getUsername(), label("Username"), prefix + "_username"));
        // No stored value is passed, so the saved password is not written into the form.
        div.add(FormHelper.createPasswordDiv(label("Password"), prefix + "_password"));
        return div;
    }

    private String label(String key) {
        return Utils.getResourceString(bundle, kPrefix + key);
    }
}
