package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.util.virtualization.nutanix.NutanixDetails;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import lombok.NonNull;

/**
 * Builds the Nutanix cluster connection form of the wizard: nutanix_cluster_ip,
 * nutanix_cluster_password, nutanix_host_password, nutanix_ssh_key_path and
 * nutanix_ssh_key_passphrase, which the Nutanix states read.
 */
public class NutanixHTMLHelper {
    /**
     * Labels are read as this prefix plus a key, so "ClusterIp" becomes
     * "CfgWizard.NutanixClusterDetails.ClusterIp".
     */
    private static final String kPrefix = "CfgWizard.NutanixClusterDetails.";

    private final ServiceManager services;
    private final ResourceBundleWrapper bundle;

    public NutanixHTMLHelper(Locale locale, @NonNull ServiceManager sm) {
        services = sm;
        bundle = Utils.getWebServerResourceBundle(locale);
    }

    /** The form, filled from the session's details, else from the configuration. */
    public HTML createNutanixConnectionHTML(PageContext context, boolean inSetup) {
        // Details kept in the session take precedence over the saved configuration. Any other type
        // stored under "nutanix_details" makes this cast throw ClassCastException.
        NutanixDetails details = (NutanixDetails) context.getSession().getAttribute("nutanix_details");
        if (details == null) {
            details = services.getNutanixUtils().loadNutanixDetails();
        }
        Division div = new Division();
        div.setId("nutanixClusterDetails");
        // Only the cluster IP and the SSH key path are prefilled from the details.
        div.add(FormHelper.createServerIPDiv(details.getClusterIp(), label("ClusterIp"), "nutanix_cluster_ip"));
        // No stored value is passed to the three secret fields, so the saved password and
        // passphrase are not written into the form.
        div.add(FormHelper.createPasswordDiv(label("ClusterPassword"), "nutanix_cluster_password"));
        div.add(FormHelper.createPasswordDiv(label("HostPassword"), "nutanix_host_password"));
        div.add(FormHelper.createInputDiv(details.getSshKeyPath(), label("SshKeyPath"), "nutanix_ssh_key_path"));
        div.add(FormHelper.createPasswordDiv(label("SshKeyPassphrase"), "nutanix_ssh_key_passphrase"));
        return div;
    }

    private String label(String key) {
        return Utils.getResourceString(bundle, kPrefix + key);
    }
}
