package com.meldevo.m11.components.webserver.html.apc;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.pcns.configservice.TrafficLightColours;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The section header. Has a header text field and an optional description field. The header and
 * description are left aligned.
 */
public class ApcSectionHeader implements HTML {
	/**
	 * Defaults to 0; a help anchor is only drawn when this differs from ApcHelp.NO_HELP.
	 */
	private Integer theHelpId = 0;

	private boolean trafficLightEnabled = false;

	// Name of the help window.
	private static String theWindowName = "PCNSWebHelp";

	// Name of the help file.
	private static String theHelpFile = "Help/index.html";

	private static final Logger logger = LogManager.getLogger(ApcSectionHeader.class);

	private Division theMainDiv = new Division();
	private String theHeading = "";
	private String theSubHeading = "";

	public ApcSectionHeader(String theHeading) {
		this(theHeading, null);
	}

	/**
	 * Constructor for a header section. If the theSubHeading is null there will be no
	 * subheading.
	 *
	 * @param theHeading    the header text
	 * @param theSubHeading the subheader text
	 */
	public ApcSectionHeader(String theHeading, String theSubHeading) {
		this.theHeading = theHeading;
		this.theSubHeading = theSubHeading;
	}

	/**
	 * Set the name of the filename where to gather help content.
	 *
	 * @param theHelpFile The filename of the help file.
	 */
	public void setHelpFile(String theHelpFile) {
		ApcSectionHeader.theHelpFile = theHelpFile;
	}

	/**
	 * Sets the help id used for the context sensitive help anchor.
	 *
	 * @param theHelpId The help id.
	 */
	public void setHelpId(Integer theHelpId) {
		this.theHelpId = theHelpId;
	}

	/**
	 * Determine whether the traffic light will display or not.
	 *
	 * @param trafficLight The flag to enable the traffic light image.
	 */
	public void setTrafficLight(boolean trafficLight) {
		trafficLightEnabled = trafficLight;
	}

	/**
	 * Set the name of the window that will be opened for context sensitive help.
	 *
	 * @param theWindowName The name of the context sensitive window.
	 */
	public void setWindowName(String theWindowName) {
		ApcSectionHeader.theWindowName = theWindowName;
	}

	/**
	 * Create the url with the parameters needed to load the web help.
	 *
	 * @param helpId String that contains id for web help topic.
	 * @return helpUrl; The url with the parameters to load the web help.
	 */
	public static String getHelpUrl(String helpId) {
		// This is important. Do NOT add a space
		String helpUrl =
				theHelpFile + "#<id=" + helpId + ">>wnd=" + theWindowName + ">>newwnd=" + "false";
		// Example: helpId "12" with the defaults gives
		// Help/index.html#<id=12>>wnd=PCNSWebHelp>>newwnd=false.
		return helpUrl;
	}

	/**
	 * Creates the HTML for the section header
	 */
	@Override
	public StringBuilder toHTML(PageContext context) {
		// The main div is a field, so calling toHTML twice appends its children twice.
		theMainDiv.setCssClass("SectionHeader");

		// Set the outer div, title and help link
		Division outerDiv = new Division();
		outerDiv.setCssClass("SectionHeaderTitleDiv");

		Division titleDiv = new Division();
		titleDiv.setCssClass("SectionHeaderTitle");
		titleDiv.add(new Text(theHeading));
		outerDiv.add(titleDiv);

		Division helpDiv = new Division();
		helpDiv.setCssClass("SectionHeaderHelp");

		if (theHelpId.equals(ApcHelp.NO_HELP) == false) {
			helpDiv.add(ApcHelp.getHelpAnchor(theHelpId));
		}

		if (trafficLightEnabled) {
			Division trafficLightDiv = new Division();
			// Red is the default; any status other than green or yellow, including null, shows
			// red.
			trafficLightDiv.setCssClass("SectionHeaderTrafficLightRed");

			// Get the AuthHelper to retrieve the traffic light status.
			AuthHelper authHelper = ServiceManager.getInstance().getAuthHelper();
			TrafficLightColours softwareUpdateStatus = authHelper.getSoftwareUpdateStatus();
			authHelper.getSoftwareUpdateResponseText();

			if (softwareUpdateStatus == TrafficLightColours.GREEN) {
				trafficLightDiv.setCssClass("SectionHeaderTrafficLightGreen");
			} else if (softwareUpdateStatus == TrafficLightColours.YELLOW) {
				trafficLightDiv.setCssClass("SectionHeaderTrafficLightYellow");
			} else {
				trafficLightDiv.setCssClass("SectionHeaderTrafficLightRed");
			}

			helpDiv.add(trafficLightDiv);
		}

		outerDiv.add(helpDiv);

		// Add the title div to the main div
		theMainDiv.add(outerDiv);

		// add & assign the sub header div only if defined (not null)
		if (theSubHeading != null) {
			Division subHeaderDiv;

			subHeaderDiv = new Division();
			subHeaderDiv.setCssClass("SectionHeaderSubTitle");
			subHeaderDiv.add(new Text(theSubHeading));
			theMainDiv.add(subHeaderDiv);
		}

		StringBuilder sb = new StringBuilder();
		// Debug comments wrap the header; a null subheading shows as "(null)".
		HTMLDebug.htmlComment(sb, "Begin ApcSectionHeader: " + theHeading + "(" + theSubHeading + ")");
		sb.append(theMainDiv.toHTML(context));
		HTMLDebug.htmlComment(sb, "End ApcSectionHeader: " + theHeading + "(" + theSubHeading + ")");
		sb.trimToSize();
		return sb;
	}
}
