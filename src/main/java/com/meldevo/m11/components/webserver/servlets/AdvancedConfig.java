package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcBoundEntry;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSection;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionNote;
import com.meldevo.m11.components.webserver.html.document.Link;
import com.meldevo.m11.components.webserver.html.form.Checkbox;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.m11.ds.services.ShutdownGroup;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.omaha.Omaha;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * AdvancedConfig Html servlet, allows the user to configure
 * advanced shutdown options.
 */
public class AdvancedConfig extends M11Servlet {
	private static final long serialVersionUID = 8744557154411329492L;

	private static final String kHeaderId = "AdvancedConfig.Header";

	private static final String kSubHeaderId =
		"AdvancedConfig.SubHeader";

	private static final String kTurnOffTheUPSId =
		"AdvancedConfig.TurnOffTheUPS";

	private static final String kTurnOffTheUPSWarning1Id =
		"AdvancedConfig.TurnOffTheUPSWarning1";

	private static final String kTurnOffTheUPSWarning2Id =
		"AdvancedConfig.TurnOffTheUPSWarning2";

	private static final String kTimeRequiredToFinishId =
		"AdvancedConfig.TimeRequiredToFinish";
	private static final ObjectId kSinglePowerFailedOid =
		MultipleEvent.SinglePowerFailed.getObjectId();
	private static final String kSelectedEvent = "SinglePowerFailed";

	private static final Logger logger =
		Logger.getLogger(AdvancedConfig.class);

	private static final String kTimeRequiredToFinishError =
		"TimeRequiredToFinish";
	private String theTimeRequiredToFinishName = "TimeRequiredToFinish";
	private String theTurnOffTheUPSName = "TurnOffUPS";

	//Local Strings Used By the Servlet
	private String theHeaderText;
	private String theSubHeaderText;
	private String theTimeRequiredToFinishText;
	private String theTurnOffTheUPSText;
	private String theTurnOffTheUPSWarningText1;
	private String theTurnOffTheUPSWarningText2;

	private String theResourceFile =
		"com.meldevo.m11.components.WebServer.I18n.WebServer";
	/**
	 * 	Set's up language text for new locale.	 
	 *	@param iLocale new locale
	 *
	 */
	public void setupLanguage(Locale iLocale) {

		//Temporary Resource Information for exception
		String tParam = theResourceFile;

		try {
			ResourceBundle tResources;

			tResources =
				ResourceBundle.getBundle(theResourceFile, iLocale);

			tParam = kHeaderId;
			theHeaderText = tResources.getString(kHeaderId);

			tParam = kSubHeaderId;
			theSubHeaderText = tResources.getString(kSubHeaderId);

			tParam = kTimeRequiredToFinishId;
			theTimeRequiredToFinishText =
				tResources.getString(kTimeRequiredToFinishId);

			tParam = kTurnOffTheUPSId;
			theTurnOffTheUPSText =
				tResources.getString(kTurnOffTheUPSId);

			tParam = kTurnOffTheUPSWarning1Id;
			theTurnOffTheUPSWarningText1 =
				tResources.getString(kTurnOffTheUPSWarning1Id);

			tParam = kTurnOffTheUPSWarning2Id;
			theTurnOffTheUPSWarningText2 =
				tResources.getString(kTurnOffTheUPSWarning2Id);

		} catch (MissingResourceException t) {
			logger.error(
				"Http cannot load a needed resource called: "
					+ tParam,
				t);
		}
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.webserver.servlets.M11Servlet#init(PageContext)
	 */
	protected void init(PageContext iPageContext) throws ServletException {
	}

	/**
	  * doGet called from the servlet engine. This method builds the Advance 
	  * configuration Html page and respond to the servlet engine.
	  * 
	  * @param iPageContext Wrapper to access servlet environment.
	  * 
	  * @throws ServletException thrown when html servlet exception occurs
	  * @throws IOException thrown when an io error occurred
	  */
	protected void doGet(PageContext iPageContext)
		throws ServletException, IOException {

		ApcPage tApcPage = new ApcPage(services);
		Checkbox tCheckBox;

		ApcBoundEntry tTimeText =
			new ApcBoundEntry(
				theTimeRequiredToFinishName,
				kTimeRequiredToFinishError);
		tCheckBox = new Checkbox(theTurnOffTheUPSName);

		Link tCssLink = new Link();
		tCssLink.setRelationship("stylesheet");
		tCssLink.setHypertextReference("styles/apc.css");
		tCssLink.setMIMEType("text/css");
		tApcPage.addToHeader(tCssLink);

		//Set up language
		setupLanguage(iPageContext.getLocale());

		//Build the header of the Html Page		
		ApcSectionHeader tHeader =
			new ApcSectionHeader(theHeaderText, theSubHeaderText);
		tHeader.setHelpId(ApcHelp.ADVANCED_SHUTDOWN_SETTINGS);
		tApcPage.add(tHeader);

		ApcForm tForm =
			new ApcForm("ADVANCEDCONFIG", "/AdvancedConfig");

		//Build the body of the HTML Page
		ApcSection tApcSection = new ApcSection();
		ApcSectionLabel tTimeRequiredToFinishTextSectionLabel =
			new ApcSectionLabel(theTimeRequiredToFinishText);

		ApcSectionLabel tTurnOffTheUpsSectionLabel =
			new ApcSectionLabel(theTurnOffTheUPSText);

		ApcSectionNote tTurnOffTheUPSWarning1SectionNote =
			new ApcSectionNote(theTurnOffTheUPSWarningText1);

		ApcSectionNote tTurnOffTheUPSWarning2SectionNote =
			new ApcSectionNote(theTurnOffTheUPSWarningText2);

		//Define the number of columns in the time required to finish

		tTimeText.getEntry().setSize("4");
		tApcSection.add(tTurnOffTheUpsSectionLabel, tCheckBox);

		if (isSecondaryGroup()) {
			tTurnOffTheUPSWarning1SectionNote.setVisible(
				Boolean.TRUE);

			tApcSection.add(
				tTurnOffTheUPSWarning1SectionNote,
				null);

		}

		tApcSection.add(
			tTimeRequiredToFinishTextSectionLabel,
			tTimeText);

		tTurnOffTheUPSWarning2SectionNote.setVisible(Boolean.TRUE);

		tApcSection.add(
			tTurnOffTheUPSWarning2SectionNote,
			null);

		tApcSection.addButtons();

		// Continue the Html page building

		tForm.add(tApcSection);

		tApcPage.add(tForm);

		//Default Values, incase they do not exist
		tTimeText.getEntry().setValue("0");

		tCheckBox.setCheck(false);
		//Extract event and period
		Vector tTriggers =
			(Vector) iPageContext.get(
				ShutdownGroup.ShutdownTriggers.getObjectId());

		if (tTriggers != null) {

			for (int i = 0; i < tTriggers.size(); i++) {

				VariableBinding tBinding =
					(VariableBinding) tTriggers.elementAt(i);

				if (tBinding != null
					&& tBinding.getObjectId().equals(kSinglePowerFailedOid)) {
					//A shutdown trigger exists for the single power failed event
					tCheckBox.setCheck(true);
					
					Integer tValue = (Integer) tBinding.getValue();
					if (tValue != null) {
						tTimeText.getEntry().setValue(tValue.toString());
					} else {
						tTimeText.getEntry().setValue("");
					}
					break;
				}
			}
		}
		// Write the HTML page

		iPageContext.writeHTML(tApcPage);
	}

	/**
	 * doPost called from the servlet engine. This method takes
	 * in the posted turn off the UPS settings and applies them to the
	 * system. The last thing done is call the doGet(iPageContext) to 
	 * re present the HTML page.
	 * 
	 * @param iPageContext Wrapper to access servlet environment
	 * 
	 * @throws ServletException thrown when html servlet exception occurs.
	 * @throws IOException thrown when an i/o error occurred.
	 */
	protected void doPost(PageContext iPageContext)
		throws ServletException, IOException {

		String tTime =
			iPageContext.getPostQueryValue(
				theTimeRequiredToFinishName);

		String tPowerEventValue =
			iPageContext.getPostQueryValue(theTurnOffTheUPSName);

		int intTime = 0;

		VariableBinding tBinding = new VariableBinding();

		IFlexEventDescriptor tEventDescriptor = null;

		Vector tFlexEvents = (Vector) iPageContext.get(Omaha.FlexEventList.getObjectId());

		if (tFlexEvents != null) {

			Iterator tEventIterator = tFlexEvents.iterator();

			while (tEventIterator.hasNext()) {

				IFlexEventDescriptor tTempEvent =
					(IFlexEventDescriptor) tEventIterator.next();

				if (tTempEvent.getHTMLId().equals(kSelectedEvent)) {
					tEventDescriptor = tTempEvent;
					break;
				}
			}
		}

		if (tEventDescriptor != null) {
			tBinding.setObjectId(tEventDescriptor.getObjectId());

			try {
				tBinding.setValue(Integer.valueOf(tTime));
			} catch (NumberFormatException iE) {
				tBinding.setValue(60);
			}
		}

		//Check to see if they selected "turn off the UPS"

		if (tPowerEventValue != null
			&& tPowerEventValue.equals("on")) {

			if (!iPageContext.set(
				ShutdownGroup.AddShutdownTrigger.getObjectId(),
				tBinding))

				logger.info("Add turn off on-battery UPS :error ");
		} else {

			if (!iPageContext.set(
				ShutdownGroup.RemoveShutdownTrigger.getObjectId(),
				tBinding))

				logger.info(
					"Remove turn off on-battery UPS :error ");

		}

		doGet(iPageContext);

	}
}
