/*
 * Renders the wizard step for configuring shutdown per group. It clears the session's fixPage
 * attribute and adds the group configuration styles and scripts. It then reads the UPS setup list
 * kept in the session under advSettings and lets AdvancedSetupHTMLHelper build the form from it.
 * initFormData must run before the helper is used, because it creates both advHelper and
 * advSettings.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.util.AdvancedSetupHTMLHelper;
import com.meldevo.pcns.ServiceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CfgGroupsShutdownPage extends CfgWizardPage {
	private static final Logger logger = LogManager.getLogger(CfgGroupsShutdownPage.class);

    /**
     * Settings list shared through the session; it is replaced by an empty list when the session
     * has none, so the HTML helper never receives null.
     */
    private List<UPSSetup> advSettings = null;
    private AdvancedSetupHTMLHelper advHelper = null;

	public CfgGroupsShutdownPage(ServiceManager sm) {
		super(sm);
	}

	/**
	 * The typical resource string prefix for this type of page.
	 */
	@Override
	protected String getI11nPrefix() {
		return "CfgWizard.CfgGroupsShutdownPage";
	}

	@Override
	protected String getPageName() {
		return "CfgGroupsShutdownPage";
	}

	@Override
	protected Integer getHelpId() {
    	return ApcHelp.ADVANCED_SHUTDOWN_SETTINGS;
	}

	@Override
	protected void setupForm(Container bodyContainer, PageContext context) {
        context.getSession().removeAttribute("fixPage");
		thePage.addStyleSheet("styles/form.css");
		thePage.addStyleSheet("styles/groupscfg.css");

		thePage.addScript("scripts/jquery.validate.min.js");
		thePage.addScript("scripts/groupscfg.js");

		this.initFormData(context);
		advHelper.createConfigureGroupShutdownHTML(context, bodyContainer, advSettings);

		cancelBtn.setDisable(true);

		thePage.add(createWaitDialog());
	}

	protected void initFormData(PageContext context) {
		advHelper = new AdvancedSetupHTMLHelper(context.getLocale(), services);
		// Unchecked cast: whatever an earlier step stored under advSettings is treated as a List
		// of UPSSetup.
		advSettings = (List<UPSSetup>)context.getSession().getAttribute("advSettings");
		if (advSettings == null) {
		    advSettings = new ArrayList<UPSSetup>();
		}
	}

}
