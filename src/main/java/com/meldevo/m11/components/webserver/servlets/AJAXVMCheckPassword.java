/*
 * Checks a posted current password against the stored password for the active virtualization
 * setup. A bad form token or a mismatch gets 401, while a match leaves the response untouched. The
 * stored password comes from the auth helper, picked first by whether the host is Nutanix AHV,
 * then by the ESXi config mode and the is_nutanix flag.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;

public class AJAXVMCheckPassword extends AJAXServlet
{
	private static final long serialVersionUID = 3572585194580417576L;
	
	public AJAXVMCheckPassword(final ServiceManager services)
	{
		super(services);
	}
	
	@Override
	protected void doPost(final PageContext context) throws ServletException, IOException
	{
		boolean iv = false;
		if (verifyFormToken(context, false))
		{
			String cpw = context.getPostQueryValue("currentpw");
			String passwordName = context.getPostQueryValue("passwordName");
			// Set to 1 only when is_nutanix is present and reads "true" in any letter case.
			int isNutanix = 0;
			if (context.getPostQueryValue("is_nutanix") != null
					&& Boolean.valueOf(context.getPostQueryValue("is_nutanix"))) {
				isNutanix = 1;
			}
			
			if(cpw != null)
			{
				String pw = null;
				if (services.getVirtualConfigurationManager().isNutanixAHV()) {
					pw = getNutanixPasswordForValidation(passwordName);
				} else {
					Integer configMode = services.getVirtualConfigurationManager().getESXiConfigMode();
					// A null or unlisted config mode leaves pw null, so cpw.equals(pw) is false
					// and the request gets 401.
					if (configMode != null) {
						// config mode 2: managed through vCenter, 1: standalone ESXi host
						if (configMode.equals(2)) {
							if (isNutanix != 0) {
								pw = getNutanixPasswordForValidation(passwordName);
							} else {
								pw = services.getAuthHelper().getVCenterPassword();
							}
						} else if (configMode.equals(1)) {
							pw = services.getAuthHelper().getEsxHostPassword();
						}
					}
				}
				iv = (cpw.equals(pw));
			}
		}
		if (!iv)
		{
			context.getResponse().sendError(401);
		}
	}
	
	/**
	 * Maps the posted password name to one of three stored Nutanix secrets; any other name leaves
	 * the empty string.
	 */
	private static String getNutanixPasswordForValidation(final String passwordName) {
		String password = "";
		switch (passwordName) {
		case "nutanix_cluster_password":
			password = ServiceManager.getInstance().getAuthHelper().getNutanixClusterPassword();
			break;
		case "NutanixAHVHostAuthenticationKeyName":
			password = ServiceManager.getInstance().getAuthHelper().getNutanixHostPassword();
			break;
		case "nutanix_ssh_key_passphrase":
			password = ServiceManager.getInstance().getAuthHelper().getNutanixSshKeyPassphrase();
			break;
		}
		
		return password;
	}
}
