package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.simplivity.SimplivityDetails;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.List;
import java.util.Locale;

import lombok.NonNull;

/**
 * Builds the SimpliVity OVC credentials form (simplivity_ovc_user, simplivity_ovc_password), which
 * SimplivityUtils.parseSimplivityDetails and the settings page read.
 */
public class SimplivityHTMLHelper {
    private static final String kPrefix = "CfgWizard.SimplivityClusterDetails.";

    private final ServiceManager services;
    private final ResourceBundleWrapper bundle;

    public SimplivityHTMLHelper(Locale locale, @NonNull ServiceManager sm) {
        services = sm;
        bundle = Utils.getWebServerResourceBundle(locale);
    }

    /**
     * The form, with the user of the session's first OVC details, else of the configuration's.
     * Outside the wizard the form is wrapped in its own section.
     */
    @SuppressWarnings("unchecked")
    public HTML createSimplivityConnectionHTML(PageContext context, boolean inSetup, boolean inSettings) {
        List<SimplivityDetails> details = (List<SimplivityDetails>) context.getSession().getAttribute("simplivity_details");
        if (details == null) {
            details = services.getSimplivityUtils().loadSimplivityDetails();
        }
        String user = details.isEmpty() ? null : details.get(0).getOvcUser();
        Division div = new Division();
        div.setId(inSettings ? "simplivitySettings" : "simplivityClusterDetails");
        div.add(FormHelper.createInputDiv(user, label("OvcUser"), "simplivity_ovc_user"));
        div.add(FormHelper.createPasswordDiv(label("OvcPassword"), "simplivity_ovc_password"));
        return div;
    }

    private String label(String key) {
        return Utils.getResourceString(bundle, kPrefix + key);
    }
}
