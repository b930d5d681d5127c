/*
 * Login step of the wizard: it copies the submitted user, password and auth phrase into the
 * session under their Setting names, then always continues to "/UpsGroups".
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.cfgwizard.pages.LoginPage;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.pcns.ServiceManager;

import javax.servlet.http.HttpSession;

import lombok.NonNull;

public class Login extends CfgWizardStateAPC {
	
	private static final long serialVersionUID = -710402762272272877L;
	
	public static final String URL = "/CfgLogin";
	
	public Login() {
		super();
		this.id = Login.URL;
	}

	@Override
	public CfgWizardPage doLoadPage(final @NonNull ServiceManager services) {
		final CfgWizardPage page = new LoginPage(services);
		page.setAction(null);
		return page;
	}

	@Override
	public String doGetNextPage(final HttpSession session, final ServiceManager services) {
		// The next page does not depend on the submitted credentials; nothing in this state checks
		// them.
		return "/UpsGroups";
	}
	
	@Override
	public void doUpdateSession(
			final @NonNull HttpSession session,
			final @NonNull HTTPServletParameterMap parameterMap) {
		// All three fields are stored on every submit, replacing any earlier session value under
		// the same key. No validation happens before storing.
		session.setAttribute(Setting.User.toString(), parameterMap.getString(Setting.User.toString()));
		session.setAttribute(Setting.Pass.toString(), parameterMap.getString(Setting.Pass.toString()));
		session.setAttribute(Setting.AuthPhrase.toString(), parameterMap.getString(Setting.AuthPhrase.toString()));
	}
}
