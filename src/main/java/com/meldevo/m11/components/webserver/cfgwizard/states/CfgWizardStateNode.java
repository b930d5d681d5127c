package com.meldevo.m11.components.webserver.cfgwizard.states;

/**
* This abstract class is parent class of all available NMC's states in M11 setup wizard.
* These states are not back pages.
*/
public abstract class CfgWizardStateNode extends CfgWizardState
{
	/**
	 * Node states never take part in Back navigation.
	 */
	private static final long serialVersionUID = 9110608541719473938L;

	@Override
	public boolean isABackPage()
	{
		return false;
	}
}
