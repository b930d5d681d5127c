package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.form.Checkbox;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.servlets.ConfigureSNMPSettings;
import com.meldevo.m11.components.webserver.util.FormHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import lombok.NonNull;

/**
 * The page of /configuresnmpsettings: the discovery port, the SNMP versions and the trap settings
 * of each event type, in the fields that the ConfigureSNMPSettings servlet reads back. The
 * profile lists are not posted, so the servlet keeps them as they are.
 */
public class OmahaSNMPSettingsPage implements HTML {

	private static final String kHeader = "SNMPSettings.Header";
	private static final String kSubHeader = "SNMPSettings.SubHeader";
	private static final String kPort = "SNMPSettings.DiscoveryPort";
	private static final String kV1Enabled = "SNMPSettings.V1Enabled";
	private static final String kV3Enabled = "SNMPSettings.V3Enabled";
	private static final String kIdPrefix = "SNMPSettings.";
	private static final String kApplyButton = "PCNS.ApplyButton";
	/**
	 * Each event type is joined with every suffix below to form a field name, for example
	 * "UPSCriticalEvents_Delay". These names have to match the ones the servlet reads back.
	 */
	private static final String[] kEventTypes = { "UPSCriticalEvents", "LostCommsEvents" };
	private static final String[] kFlags = { "_Enabled", "_SendClearingTrap", "_RepeatUntilCleared" };
	private static final String[] kNumbers = { "_Delay", "_RepeatInterval", "_RepeatTimes" };

	private ServiceManager services;

	public OmahaSNMPSettingsPage(@NonNull ServiceManager sm) {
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

		ApcForm form = new ApcForm("SNMPSettings", "/configuresnmpsettings");
		form.setId("snmpSettingsForm");
		// The port may be stored as a non-string object, so it goes through toString. A missing
		// port leaves the field empty.
		Object port = pc.getValue(ConfigureSNMPSettings.VALUE_SNMPDISCOVERYPORT);
		form.add(FormHelper.createInputDiv(port == null ? "" : port.toString(), Utils.getResourceString(bundle, kPort),
				ConfigureSNMPSettings.VALUE_SNMPDISCOVERYPORT));
		form.add(createCheckbox(Utils.getResourceString(bundle, kV1Enabled), ConfigureSNMPSettings.VALUE_SNMPV1ENABLED,
				pc.booleanValue(ConfigureSNMPSettings.VALUE_SNMPV1ENABLED)));
		form.add(createCheckbox(Utils.getResourceString(bundle, kV3Enabled), ConfigureSNMPSettings.VALUE_SNMPV3ENABLED,
				pc.booleanValue(ConfigureSNMPSettings.VALUE_SNMPV3ENABLED)));
		for (String eventType : kEventTypes) {
			Division eventDiv = new Division();
			eventDiv.setId(eventType);
			eventDiv.add(new Text(Utils.getResourceString(bundle, kIdPrefix + eventType)));
			for (String flag : kFlags) {
				// The label key drops the leading underscore: "_SendClearingTrap" looks up
				// "SNMPSettings.SendClearingTrap".
				eventDiv.add(createCheckbox(Utils.getResourceString(bundle, kIdPrefix + flag.substring(1)), eventType + flag,
						pc.booleanValue(eventType + flag)));
			}
			// Two event types with three flags and three numbers each give twelve fields in all.
			for (String number : kNumbers) {
				eventDiv.add(FormHelper.createInputDiv(pc.stringValue(eventType + number),
						Utils.getResourceString(bundle, kIdPrefix + number.substring(1)), eventType + number));
			}
			form.add(eventDiv);
		}

		Input apply = new Input();
		apply.setName("apply");
		apply.setType("submit");
		apply.setValue(Utils.getResourceString(bundle, kApplyButton));
		form.add(apply);
		pc.addFormToken(form);
		page.add(form);
		return page.toHTML(pc);
	}

	/**
	 * A labelled checkbox that posts "true" when ticked, as the servlet reads it.
	 */
	private Division createCheckbox(String label, String name, boolean checked) {
		// An unticked checkbox posts nothing, so the servlet sees either "true" or no value at
		// all.
		Division div = new Division();
		div.setCssClass("labelvaluediv");
		div.add(new Text(label));
		Checkbox cb = new Checkbox(name);
		cb.setId(name);
		cb.setValue("true");
		cb.setCheck(checked);
		div.add(cb);
		return div;
	}
}
