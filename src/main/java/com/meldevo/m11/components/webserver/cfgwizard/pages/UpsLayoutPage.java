/*
 * Builds the wizard step where the user picks the UPS physical layout, as a radio group bound to
 * the UpsConfig setting. setupLanguage loads every label into instance fields from the web server
 * resource bundle, and setupForm then reads those fields, so the labels stay null if a form is
 * built before a locale is applied. setupForm also rewrites session state on each visit. It sets
 * the IPv6 network setting from the multicast flag, and, depending on the ESXi setting, either
 * removes the virtualization store file or logs out of vCenter.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.cfgwizard.html.WizardInputRadio;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.File;
import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpsLayoutPage extends CfgWizardPage {

	private static final Logger logger = LogManager.getLogger(UpsLayoutPage.class);
	/**
	 * Each k constant paired with a the field is a key suffix appended to getI11nPrefix(), and
	 * that field holds the text setupLanguage resolved for it.
	 */
	private static final String kUpsConfigLabel = ".UpsConfigLabel";
	private String theUpsConfigLabel;

	private static final String kUpsConfigLabelVMware = ".UpsConfigLabelVMware";
	private String theUpsConfigLabelVMware;

	private static final String kUpsConfigNote = ".UpsConfigNote";
	private String theUpsConfigNote;

	private static final String kUpsConfigValidation = ".UpsConfigValidationNote";
	private String theUpsConfigValidation;

	private static final String kUpsConfigOption1 = ".UpsConfigOption1";
	private String theUpsConfigOption1;

	private static final String kUpsConfigOption2 = ".UpsConfigOption2";
	private String theUpsConfigOption2;

	private static final String kUpsConfigOption3 = ".UpsConfigOption3";
	private String theUpsConfigOption3;

	private static final String kUpsConfigOption4 = ".UpsConfigOption4";
	private String theUpsConfigOption4;

	/**
	 * The same info icon is passed for all four options; only the per-option image differs.
	 */
	private static final String kImageIcon = "/images/Info32.png";

	private String  theCloseButtonText;
	/**
	 * Used as a full key, without the page prefix.
	 */
	private static final String kCloseButton          = "PCNS.CloseButton";

	public UpsLayoutPage(ServiceManager services) {
		super(services);
	}

	@Override
	protected String getPageName() {
		return "Ups Physical Configuration";
	}
	@Override
    protected Integer getHelpId() {
        return ApcHelp.UPS_CONFIGURATION;
    }

	@Override
	protected String getI11nPrefix() {
		return "CfgWizard.P04UpsLayoutPage";
	}

	@Override
	protected void setupForm(Container container, PageContext ctx) {
		 HttpSession session = ctx.getSession();
		 // Drops any fixPage marker whenever this form is built.
		 session.removeAttribute("fixPage");
		 if (ctx.getSession().getAttribute(Setting.UpsConfig.toString())  == null)
		 {
		    services.getWebServerUtils().readUPSConfigurationMode().toString();
		 }
		 // The network setting is overwritten on every build: "2" when any multicast attribute is
		 // present, whatever its value, otherwise "1".
		 if (session.getAttribute("multicast") != null)
		 {
		    session.setAttribute(Setting.IPv6NetworkConfiguration.toString(), Integer.toString(2));
		 }
		 else
		 {
		    session.setAttribute(Setting.IPv6NetworkConfiguration.toString(), Integer.toString(1));
		 }
		 Integer esxiConfig = null;
		 // The ESXi setting may be stored as any object, so its string form is parsed. A value
		 // such as "abc" is logged and leaves esxiConfig null, so neither the file deletion nor
		 // the VMware branch runs.
		 Object isESXiConfig = session.getAttribute(Setting.ESXIConfiguration.toString());
         if(isESXiConfig != null) {
        	 try
        	 {
        		 esxiConfig = Integer.valueOf(isESXiConfig.toString());
        	 }
        	 catch (NumberFormatException ex)
        	 {logger.error(ex);}
         }
         if(esxiConfig != null && esxiConfig.equals(1)){
        	 File virtualFile = new File(VirtualisationStatusStore.getVirtualStorePropertyFilePath());
        	 // The flag stays false both when the file is absent and when delete fails, so the
        	 // debug line is written in either case.
        	 boolean isVirtualStorePropertyFileDeleted = false;
        	 if(virtualFile.exists()) {
        		 isVirtualStorePropertyFileDeleted = virtualFile.delete();
        	 }
        	 if(!isVirtualStorePropertyFileDeleted){
        		 logger.debug("setupForm() - Failed to delete virtualization store property file: {}", VirtualisationStatusStore.getVirtualStorePropertyFilePath());
        	 }
         }
		 WizardInputRadio upsSetup = null;
		 // The two branches differ only in the group label and the vCenter logout. Values 1, 2, 3
		 // and 5 are offered and 4 is skipped, so UpsConfig is set to one of those. For example, a
		 // setting of "2" logs out and shows the VMware label, while "1" or null shows the default
		 // label.
		 if(esxiConfig != null && esxiConfig.equals(2)) {
			 vmwareConnection.logoutVCenterServer();
			 upsSetup = new WizardInputRadio(Setting.UpsConfig.toString(),
					theUpsConfigLabelVMware, theUpsConfigValidation, theUpsConfigNote);
			 upsSetup.addOption(Integer.valueOf(1), theUpsConfigOption1, kImageIcon,
					 "", "/images/Single.png");
			 upsSetup.addOption(Integer.valueOf(2), theUpsConfigOption2, kImageIcon,
					 "", "/images/Multiple.png");
			 upsSetup.addOption(Integer.valueOf(3), theUpsConfigOption3, kImageIcon,
					 "", "/images/Parallel.png");
			 upsSetup.addOption(Integer.valueOf(5), theUpsConfigOption4, kImageIcon,
					 "", "/images/AdvancedShutdown.png");
		 }
		 else {
			 upsSetup = new WizardInputRadio(Setting.UpsConfig.toString(),
			 theUpsConfigLabel, theUpsConfigValidation, theUpsConfigNote);
			 upsSetup.addOption(Integer.valueOf(1), theUpsConfigOption1, kImageIcon,
					 "", "/images/Single.png");
			 upsSetup.addOption(Integer.valueOf(2), theUpsConfigOption2, kImageIcon,
					 "", "/images/Multiple.png");
			 upsSetup.addOption(Integer.valueOf(3), theUpsConfigOption3, kImageIcon,
					 "", "/images/Parallel.png");
			 upsSetup.addOption(Integer.valueOf(5), theUpsConfigOption4, kImageIcon,
					 "", "/images/AdvancedShutdown.png");
		 }
		 container.add(upsSetup);
		 container.add(createResourceStrings());
		 // The wait dialog goes on the whole page rather than inside the form container.
		 thePage.add(createWaitDialog());
	}

	/**
	 * Wraps the close button text in a div with id jsres and a span with id resCloseButton, which
	 * places the localized string under fixed ids in the page markup.
	 */
	private HTML createResourceStrings() {
	       Division strs = new Division();
	       strs.setId("jsres");

	       Span closeButtonSpan = new Span(theCloseButtonText);
	       closeButtonSpan.setId("resCloseButton");
	       strs.add(closeButtonSpan);
	       return strs;
	   }



	@Override
    protected void setupLanguage(Locale locale) {
	    super.setupLanguage(locale);
	    ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(locale);
	    // Keys are prefix plus suffix, for example CfgWizard.P04UpsLayoutPage.UpsConfigLabel.
	    theUpsConfigLabel = Utils.getResourceString(bundle, getI11nPrefix()+ kUpsConfigLabel);
	    theUpsConfigLabelVMware = Utils.getResourceString(bundle, getI11nPrefix()+ kUpsConfigLabelVMware);
	    theUpsConfigNote = Utils.getResourceString(bundle, getI11nPrefix()+ kUpsConfigNote);
	    theUpsConfigValidation = Utils.getResourceString(bundle, getI11nPrefix()+ kUpsConfigValidation);
	    theUpsConfigOption1 = Utils.getResourceString(bundle, getI11nPrefix()+  kUpsConfigOption1);
	    theUpsConfigOption2 = Utils.getResourceString(bundle, getI11nPrefix()+  kUpsConfigOption2);
	    theUpsConfigOption3 = Utils.getResourceString(bundle, getI11nPrefix()+ kUpsConfigOption3);
	    theUpsConfigOption4 = Utils.getResourceString(bundle, getI11nPrefix()+ kUpsConfigOption4);
	    theCloseButtonText = Utils.getResourceString(bundle,kCloseButton);
	}
}
