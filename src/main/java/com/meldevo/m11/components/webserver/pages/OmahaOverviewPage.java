package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.apc.ApcServerName;
import com.meldevo.m11.components.webserver.html.document.Html;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.powersource.Identification;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import lombok.NonNull;

/**
 * Renders the "Overview" page: the server this agent runs on and the model of the UPS it is
 * connected to.
 */
public class OmahaOverviewPage extends Html {
	private static final String HEADER = "Overview.Header"; //$NON-NLS-1$
	private static final String SERVER_NAME = "Overview.ServerName"; //$NON-NLS-1$
	private static final String UPS_MODEL = "Overview.UpsModel"; //$NON-NLS-1$

	private ServiceManager services;

	public OmahaOverviewPage(@NonNull ServiceManager sm) {
		services = sm;
	}

	@Override
	public StringBuilder toHTML(PageContext p) {
		ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(p.getLocale());
		ApcPage thePage = new ApcPage(services);

		ApcSectionHeader header = new ApcSectionHeader(Utils.getResourceString(rb, HEADER));
		header.setHelpId(ApcHelp.OVERVIEW_PAGE);
		thePage.add(header);

		// A model that is not known yet shows as an empty string after the label rather than as
		// "null".
		Object model = p.get(Identification.ModelName.getObjectId());
		thePage.add(new ApcSectionLabel(Utils.getResourceString(rb, SERVER_NAME) + " " + ApcServerName.getInstance().getName()));
		thePage.add(new ApcSectionLabel(Utils.getResourceString(rb, UPS_MODEL) + " " + (model == null ? "" : model)));

		StringBuilder theBuffer = new StringBuilder();
		theBuffer.append(thePage.toHTML(p));
		// trimToSize drops the spare capacity of the buffer before it is handed to the caller.
		theBuffer.trimToSize();
		return theBuffer;
	}
}
