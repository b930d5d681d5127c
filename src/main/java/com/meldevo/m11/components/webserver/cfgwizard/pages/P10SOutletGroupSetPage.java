/*
 * Builds the wizard page that registers the outlet groups the user mapped. setupForm adds the AJAX
 * updater script with its onload call and a hidden error span, then sets the connect-log object to
 * 1. It then reads the "mappedOutletGroups" list from the session and sends each group with
 * setNoWait while the application error handler is suspended. In advanced shutdown mode it next
 * updates the UPS setups' turn-off outlet groups. It adds an empty ApplyStatus div and disables
 * Next and Previous. Mapping warnings are added only when the single UPS setup setting is on, and
 * setupLanguage puts the finish text on the Cancel button.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.stdpowersource.OutletGroup;
import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.HTMLdiv;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.util.Image;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.powersource.Communication;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class P10SOutletGroupSetPage extends CfgWizardPage {

	private static final Logger logger = LogManager.getLogger(P10SOutletGroupSetPage.class);
	private static final String kFinishButton = ".FinishButton";
	
	// For mixed env ups warning
	        private static final String kRegisterWithMixedUPSEnvWarning = "HostNMCMapping.RegisterWithMixedUPSEnvWarning";
	        private String theRegisterWithMixedUPSEnvWarningText;
	        private static final String kRegisterWithMultipleOGWarning = "HostNMCMapping.RegisterWithMultipleOGWarning";
	        private String theRegisterWithMultipleOGWarningText;
	        private static final String kRegisterWithNoHostMappedWarning = "HostNMCMapping.RegisterWithNoHostMappedWarning";
	        private String theRegisterWithNoHostMappedWarningText;
	        /**
	         * This key is taken from the connect page's resources and not built from this page's
	         * prefix.
	         */
	        private static final String kNMCErrorId = "CfgWizard.P08ConnectPage.NMCError";
	        private String theErrorText;
	

	public P10SOutletGroupSetPage(ServiceManager serviceManager) {
		super(serviceManager);
	}

	@Override
	protected String getPageName() {
		return "SOGSet";
	}

	@Override
	protected String getI11nPrefix() {
		return "CfgWizard.P10SOGSetPage";
	}

	@Override
	protected Integer getHelpId() {
		return ApcHelp.OUTLET_GROUP_REGISTRATION;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void setupForm(Container container, PageContext pageContext) {

		// perform the registration

		thePage.addScript("scripts/ajaxupdater.js");
                thePage.addOnLoad("AJAXInitSetOG()");

            Span errorSpan = new Span(theErrorText);
            errorSpan.setCssClass("hidden");
            // The span carries a fixed id and starts hidden. Script code that shows or reads the
            // error text has to use the id resErrorMessage.
            errorSpan.setId("resErrorMessage");
            container.add(errorSpan);

                pageContext.set(Communication.CommunicationConnectLog.getObjectId(), 1);

		// Retrieve the mapped outlet groups
		List<OutletGroup> outletGroupsList = new ArrayList<>();

		// Both branches read the same session attribute. Only the single setup branch also adds
		// warnings. The other branch casts to ArrayList, so a different List type stored there
		// throws ClassCastException.
		if(services.getAdvancedSetupHelper().getSingleUPSSetupSetting()) {
			outletGroupsList = (List<OutletGroup>) pageContext.getSession().getAttribute("mappedOutletGroups");
			displayRegistrationWarnings(container, pageContext);
		}else {
			outletGroupsList = (ArrayList<OutletGroup>) pageContext.getSession().getAttribute("mappedOutletGroups");
		}


		// Register the outlet group selections.
	        ServiceManager.getInstance().getApplicationErrorHandler().suspend(true);
	        // The finally block turns the error handler back on even when a setNoWait call throws,
	        // so the suspension never outlasts this loop.
	        try {
	        for(OutletGroup outletGroup: outletGroupsList){
	               // Groups are sent one by one in list order. setNoWait is used for each, and no
	               // result is checked here.
	               pageContext.setNoWait(TCPIPCommunication.OutletGroup.getObjectId(),outletGroup);
	        }
	        } finally {
		ServiceManager.getInstance().getApplicationErrorHandler().suspend(false);
	        }

		// This runs only after every group has been sent, so the turn-off update follows the
		// registration calls.
		if (services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
			services.getAdvancedSetupHelper().updateUPSSetupsTurnOffOutletGroups(pageContext);
		}

		// Next and Previous are both disabled, so Cancel, relabelled with the finish text, is the
		// button left for leaving the page.
		HTMLdiv applyStatusDiv = new HTMLdiv("ApplyStatus");
		container.add(applyStatusDiv);
		// disable the "Next" button
		nextBtn.setDisable(true);

		// disable the "Previous" button
		prevBtn.setDisable(true);

		thePage.add(createWaitDialog());

	}

	/**
	 * Both warnings need outlet groups in the page context, and the two checks are independent.
	 * Either, both or neither may be shown, each in its own div with the exclamation image.
	 */
	private void displayRegistrationWarnings(Container container, PageContext pageContext) {
		// Check for outlet group warnings enclosed in this method
		Text noHostsMappedWarningMessage = null;
		Text hostMappedMultipleOgsmessage = null;
		if (Utils.hasOutletGroups(pageContext)) {
			if (services.getAdvancedSetupHelper().hasUPSSetupWithHostsMappedToMultipleOutletGroups()) {
				hostMappedMultipleOgsmessage = new Text(theRegisterWithMultipleOGWarningText);
			}
			if (services.getWebServerUtils().hasUPSWithNoHostsMapped(pageContext)) {
				noHostsMappedWarningMessage = new Text(theRegisterWithNoHostMappedWarningText);
			}
		}

	
	    if (hostMappedMultipleOgsmessage != null) {
	               Division detailDiv = new Division();
	               detailDiv.setId("StatusLogWarning");
	               Image img = new Image( "/images/exclamation.gif");
	               img.setCssClass("StatusLogWarningImg");
	               detailDiv.add(img);
	               detailDiv.add(hostMappedMultipleOgsmessage);
	               detailDiv.setCssClass("StatusLogWarning ui-state-default ui-corner-all");
		       container.add(detailDiv);
	    }
	    if (noHostsMappedWarningMessage != null) {
	               Division detailDiv = new Division();
	               detailDiv.setId("StatusLogWarning");
	               Image img = new Image( "/images/exclamation.gif");
	               img.setCssClass("StatusLogWarningImg");
	               detailDiv.add(img);
	               detailDiv.add(noHostsMappedWarningMessage);
	               detailDiv.setCssClass("StatusLogWarning ui-state-default ui-corner-all");
		       container.add(detailDiv);
	    }
	}

	@Override
	protected void setupLanguage(Locale locale) {
		super.setupLanguage(locale);
		ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(locale);
		// The finish text replaces the Cancel label and is looked up under this page's prefix. The
		// warning keys below are used without any prefix.
		theCancelText = Utils.getResourceString(rb, getI11nPrefix() + kFinishButton);


        theRegisterWithMixedUPSEnvWarningText = Utils.getResourceString(rb, kRegisterWithMixedUPSEnvWarning);
        
        theRegisterWithMultipleOGWarningText = Utils.getResourceString(rb, kRegisterWithMultipleOGWarning);
        theRegisterWithNoHostMappedWarningText = Utils.getResourceString(rb, kRegisterWithNoHostMappedWarning);

        theErrorText = Utils.getResourceString(rb, kNMCErrorId);
	}
}
