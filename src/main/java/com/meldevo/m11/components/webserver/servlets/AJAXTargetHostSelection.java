/*
 * Returns an HTML fragment holding target host selection lists for an AJAX request. doPost reads
 * two optional flags and builds a fresh helper and container for this request.
 * createTargetHostSelectionPage then fills the container, Nutanix cluster details are saved to the
 * configuration when the virtual setup is Nutanix AHV or ESXi, and the container is written out.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.util.HostSelectionHTMLHelper;
import com.meldevo.m11.components.webserver.util.virtualization.nutanix.NutanixUtils;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;

public class AJAXTargetHostSelection extends AJAXServlet {
	
	private static final long serialVersionUID = 4256467137141016946L;
	private HostSelectionHTMLHelper htmlHelper;
	private Division container = null;
	
	public AJAXTargetHostSelection(final ServiceManager services) {
		super(services);
	}
	
	@Override
	protected void doPost(final PageContext context) throws ServletException, IOException {
		boolean isMainUi = false;
		boolean isVmSettings = false;
		if (context.getPostQueryValue("ismainui") != null) {
			// Boolean.valueOf yields true only for "true" in any letter case; any other value
			// counts as false, as does an absent flag.
			isMainUi = Boolean.valueOf(context.getPostQueryValue("ismainui"));
		}
		if (context.getPostQueryValue("isvmsettings") != null) {
			isVmSettings = Boolean.valueOf(context.getPostQueryValue("isvmsettings"));
		}
		htmlHelper = new HostSelectionHTMLHelper(context.getLocale(), isMainUi, isVmSettings, services);
		// Both fields are replaced on every request and must be assigned before
		// createTargetHostSelectionPage, which reads them.
		container = new Division();		
		createTargetHostSelectionPage(context, isMainUi, isVmSettings);
		if (services.getVirtualConfigurationManager().isNutanixAHV()
				|| services.getVirtualConfigurationManager().isNutanixESXi()) {
			new NutanixUtils().saveClusterDetailsToConfig();
		}
		context.writeHTML(container);
	}
	
	private void createTargetHostSelectionPage(final PageContext context, final boolean isMainUi, final boolean isVmSettings) {
		// The VM settings flag selects the custom target host lists; otherwise the standard lists
		// are built, shaped by the main UI flag.
		if (!isVmSettings) {
			htmlHelper.createTargetHostSelectionLists(context, container, isMainUi);
		} else {
			htmlHelper.createCustomTargetHostLists(context, container);
		}
	}
}
