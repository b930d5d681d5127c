package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

/**
 * Builds the SimpliVity connection fields, the OVC user and password that the Configure servlet
 * reads back.
 */
public class SimplivityHTMLHelper {

	/**
	 * Keys are read as this prefix plus an id, so "Header" becomes "Simplivity.Header".
	 */
	private static final String kIdPrefix = "Simplivity.";

	private ResourceBundleWrapper bundle;

	public SimplivityHTMLHelper(Locale locale, ServiceManager sm) {
		bundle = Utils.getWebServerResourceBundle(locale);
	}

	/**
	 * @param context the page context
	 * @param wizard true in the configuration wizard
	 * @param mainUi true on the main UI's pages
	 * @return the connection fields
	 */
	public Division createSimplivityConnectionHTML(PageContext context, boolean wizard, boolean mainUi) {
		Division connection = new Division();
		connection.setId("simplivityConnection");
		// String.valueOf renders the flag as "true" or "false" in the data-ismainui attribute.
		connection.setAttribute("data-ismainui", String.valueOf(mainUi));
		connection.add(new Text(getText("Header")));
		connection.add(FormHelper.createInputDiv(null, getText("OvcUser"), "simplivity_ovc_user"));
		// No stored password is passed, so only the user field can ever show a value.
		connection.add(FormHelper.createPasswordDiv(getText("OvcPassword"), "simplivity_ovc_password"));
		return connection;
	}

	private String getText(String id) {
		return Utils.getResourceString(bundle, kIdPrefix + id);
	}
}
