package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.util.FormHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import lombok.NonNull;

/**
 * The page of /NutanixSettings: the Nutanix cluster address and SSH key that the Configure
 * servlet reads back.
 */
public class OmahaNutanixSettingsPage implements HTML {

	private static final String kHeader = "NutanixSettings.Header";
	private static final String kSubHeader = "NutanixSettings.SubHeader";
	private static final String kClusterIp = "NutanixSettings.ClusterIP";
	private static final String kSshKeyPath = "NutanixSettings.SshKeyPath";
	private static final String kSshKeyPassphrase = "NutanixSettings.SshKeyPassphrase";
	private static final String kApplyButton = "PCNS.ApplyButton";

	private ServiceManager services;

	public OmahaNutanixSettingsPage(@NonNull ServiceManager sm) {
		services = sm;
	}

	@Override
	public StringBuilder toHTML(PageContext pc) {
		ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(pc.getLocale());
		ApcPage page = new ApcPage(services);
		page.addStyleSheet("styles/form.css");
		ApcSectionHeader header = new ApcSectionHeader(Utils.getResourceString(bundle, kHeader),
				Utils.getResourceString(bundle, kSubHeader));
		header.setHelpId(ApcHelp.INTRODUCTION1);
		page.add(header);

		// The action path and the posted field names have to match what the servlet reads.
		ApcForm form = new ApcForm("NutanixSettings", "/NutanixSettings");
		form.setId("nutanixSettingsForm");
		// Stored values are read under the NutanixAHV... names but posted under the nutanix_...
		// names, so the servlet has to map one set onto the other.
		form.add(FormHelper.createServerIPDiv(pc.stringValue("NutanixAHVClusterIpName"),
				Utils.getResourceString(bundle, kClusterIp), "nutanix_cluster_ip"));
		form.add(FormHelper.createInputDiv(pc.stringValue("NutanixAHVAuthenticationKeySshKeyName"),
				Utils.getResourceString(bundle, kSshKeyPath), "nutanix_ssh_key_path"));
		// No stored value is passed to the passphrase field, so a passphrase is never written into
		// the page.
		form.add(FormHelper.createPasswordDiv(Utils.getResourceString(bundle, kSshKeyPassphrase), "nutanix_ssh_key_passphrase"));

		Input apply = new Input();
		apply.setName("apply");
		apply.setType("submit");
		apply.setValue(Utils.getResourceString(bundle, kApplyButton));
		form.add(apply);
		pc.addFormToken(form);
		page.add(form);
		return page.toHTML(pc);
	}
}
