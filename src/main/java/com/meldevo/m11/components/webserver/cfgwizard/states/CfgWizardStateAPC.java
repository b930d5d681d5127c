package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.pcns.ServiceManager;

import lombok.NonNull;

/**
* This abstract class is parent class of all available APC's states in M11 setup wizard and
* makes sure doLoadPage method is implemented for each child class.
*/
public abstract class CfgWizardStateAPC extends CfgWizardState
{
	/**
	 * Every APC state must build its own page from the services.
	 */
	private static final long serialVersionUID = -6619517354498274912L;

	/**
	 * Loads the content from config for given state to set it at desired page.
	 *
	 * @param services
	 * @return
	 */
	public abstract CfgWizardPage doLoadPage(@NonNull final ServiceManager services);
}
