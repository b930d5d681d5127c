package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcSection;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionNote;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.form.Button;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.services.softwareupdate.SoftwareUpdateGroup;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class creates the contents of the div for the Check for Updates section.
 */
public class AJAXCheckForUpdates implements HTML {

    private static final String kIdPrefix = "Updates.";
    private static final String kAvailableUpdatesHeaderId = kIdPrefix + "AvailableUpdatesHeader";
    private static final String kAvailableUpdatesSubHeaderId = kIdPrefix + "AvailableUpdatesSubHeader";
    private static final String kAvailableUpdatesSubHeaderNoAutoUpdateId = kIdPrefix + "AvaialbleUpdatesSubHeaderNoAutoUpdate";
    private static final String kAvailableUpdatesNoneId = kIdPrefix + "AvailableUpdatesNone";
    private static final String kAvailableUpdatesId = kIdPrefix + "AvailableUpdates";
    private static final String kAvailableUpdatesDescLabelId = kIdPrefix + "AvailableUpdatesDescLabel";
    private static final String kCheckNowButtonTextId = kIdPrefix + "CheckNow";
    private static final String kLastCheckedLabelId = kIdPrefix + "LastCheckedLabel";
    private static final String kInvalidResponseLabelId = kIdPrefix + "InvalidResponse";
    private static final String kInvalidUrlLabelId = kIdPrefix + "InvalidUrl";
    private static final String kUnableToConnectLabelId = kIdPrefix + "UnableToConnect";
    private static final String kUPSInfoMissingLabelId = kIdPrefix + "UPSInfoMissing";


    /**
     * Holds the text for the section header.
     */
    private String theAvailableUpdatesHeaderText;

    /**
     * Holds the text for the section sub header.
     */
    private String theAvailableUpdatesSubHeaderText;

    /**
     * Holds the text for the section sub header when auto-update is disabled.
     */
    private String theAvailableUpdatesSubHeaderNoAutoUpdateText;

    /**
     * Holds the text for no available updates notification.
     */
    private String theAvailableUpdatesNoneText;

    /**
     * Holds the data label text for available updates.
     */
    private String theAvailableUpdatesText;

    /**
     * Holds data description label text.
     */
    private String theAvailableUpdatesDescLabelText;

    /**
     * Holds the data label text for an invalid response from the check updates server.
     */
    private String theInvalidResponseLabelText;

    /**
     * Holds the data label text for an invalid check update URL.
     */
    private String theInvalidUrlLabelText;

    /**
     * Holds the data label text for not able to connect to the check updates server.
     */
    private String theUnableToConnectLabelText;

    /**
     * Holds the data label text for UPS info missing in check updates server.
     */
    private String theUPSInfoMissingLabelText;

    /**
     * Holds the button text for the Check Now button.
     */
    private String theCheckNowButtonText;

    /**
     * Holds the data label text for when the version last checked.
     */
    private String theLastCheckedLabelText;

    public static final String kCheckNowForm = "CHECKNOW";

    /**
     * Logger object to be used for logging for the entire class.
     */
    private static final Logger logger = LogManager.getLogger(AJAXCheckForUpdates.class);


    @Override
    public StringBuilder toHTML(PageContext pageContext) {
        StringBuilder html = new StringBuilder();

        // Resource strings are reloaded on every call because the locale can differ per request;
        // the fields are shared state if an instance serves concurrent requests.
        setupLanguage(pageContext.getLocale());

        HTMLDebug.htmlComment(html, "Begin AJAXCheckForUpdates");

        // Setup Available Updates section
        setupAvailableUpdates(html, pageContext);

        HTMLDebug.htmlComment(html, "End AJAXCheckForUpdates");
        html.trimToSize();

        return html;
    }

    /**
     * Sets up the HTML for the Available Updates section.
     *
     * @param html        a StringBuilder object contains all the HTML.
     * @param pageContext the current page context.
     */
    private void setupAvailableUpdates(StringBuilder html, PageContext pageContext) {
        logger.debug("setupAvailableUpdates()");

        // The stored interval is in milliseconds and is converted to whole days, truncating;
        // 604800000 ms gives 7, and 86399999 ms gives 0.
        Long updateInterval = (Long) pageContext.get(SoftwareUpdateGroup.UpdateInterval.getObjectId());
        // If "Update Interval" is not found, use 7 as default
        Long updateIntervalDays;
        if (updateInterval != null) {
            updateIntervalDays = TimeUnit.DAYS.convert(updateInterval, TimeUnit.MILLISECONDS);
        } else {
            // The default of 7 days applies only when the interval is absent, not when it is zero.
            updateIntervalDays = Long.valueOf("7");
        }

        boolean autoUpdate = false;
        // Anything other than a Boolean, including null, leaves auto-update treated as disabled.
        Object isAutoUpdateEnabled = pageContext.get(SoftwareUpdateGroup.AutoUpdateEnabled.getObjectId());
        if (isAutoUpdateEnabled instanceof Boolean) {
            autoUpdate = (Boolean) isAutoUpdateEnabled;
        }
        String updateAvailabilityText;
        if (autoUpdate) {
            // The sub header string takes the day count as argument {0}; MessageFormat applies
            // locale number formatting to it.
            updateAvailabilityText = MessageFormat.format(theAvailableUpdatesSubHeaderText, updateIntervalDays);
        } else {
            updateAvailabilityText = theAvailableUpdatesSubHeaderNoAutoUpdateText;
        }

        // Setup the section header
        ApcSectionHeader header = new ApcSectionHeader(theAvailableUpdatesHeaderText, updateAvailabilityText);
        header.setHelpId(ApcHelp.CHECK_UPDATES);
        html.append(header.toHTML(pageContext));

        // Create the form
        ApcForm form = new ApcForm(kCheckNowForm, "/AJAXCheckUpdates");

        ApcSection updatesSection = new ApcSection();

        // Get the update version
        String version = (String) pageContext.get(SoftwareUpdateGroup.UpdateVersion.getObjectId());

        // Get the update URL
        String url = (String) pageContext.get(SoftwareUpdateGroup.UpdateURL.getObjectId());

        // Get the description
        String desc = (String) pageContext.get(SoftwareUpdateGroup.UpdateDescription.getObjectId());

        // Get the last time the version was checked
        Date lastCheckedDatetime = (Date) pageContext.get(SoftwareUpdateGroup.LastChecked.getObjectId());

        // Get the status
        Integer statusValue = (Integer) pageContext.get(SoftwareUpdateGroup.UpdateStatus.getObjectId());
        logger.debug("setupAvailableUpdates() Status:" + statusValue);

        // Only add the required information
        if (statusValue == 1) {
            logger.debug("setupAvailableUpdates() Status OK.  Des:" + desc + " URL:" + url + " Ver:" + version);

            ApcSectionNote availableUpdateBox = new ApcSectionNote();

            availableUpdateBox.setStyle("border:0;");
            availableUpdateBox.setVisible(true);
            availableUpdateBox.setId("AvailableUpdate");

            // Add the label for the update version
            Division availableUpdatesDiv = new Division();
            availableUpdateBox.add(availableUpdatesDiv);

            // No description and no URL means no update is available
            if (desc == null && url == null) {

                logger.debug("setupAvailableUpdates() No Update available");

                availableUpdatesDiv.setCssClass("updatemsg ui-state-default ui-corner-all");
                availableUpdatesDiv.setId("AvailableUpdatesNone");
                availableUpdatesDiv.add(new Text(theAvailableUpdatesNoneText));
            } else {
                logger.debug("setupAvailableUpdates() Update available");
                availableUpdatesDiv.setCssClass("updatemsg ui-state-default ui-corner-all");
                availableUpdatesDiv.setId("AvailableUpdatesLabel");
                // The version is copied literally; a missing (null) one is filled in as an empty string.
                String updatesMessage = theAvailableUpdatesText.replace("{0}", version == null ? "" : version);
                availableUpdatesDiv.add(new Text(updatesMessage));

                // Add the URL to the label
                if (url != null) {
                    logger.debug("setupAvailableUpdates() Add URL");
                    Anchor newUrl = new Anchor();
                    newUrl.setId("UpdateURL");
                    newUrl.setTarget("_blank");
                    newUrl.setHypertextReference(url);
                    newUrl.add(new Text(url));
                    availableUpdatesDiv.add(newUrl);
                }

                // Add the description (optional)
                Division descDiv = new Division();
                if (desc != null) {
                    logger.debug("setupAvailableUpdates() Add Desc");
                    descDiv.setId("UpdateDesc");
                    // This Text carries a line break ahead of the description label.
                    descDiv.add(new Text("<br>"));
                    descDiv.add(new Text(theAvailableUpdatesDescLabelText));
                    descDiv.add(new Text(desc));
                }
                availableUpdatesDiv.add(descDiv);
            }

            updatesSection.add(availableUpdateBox, null);
        }

        // If the date is set then set the message
        if (lastCheckedDatetime != null) {
            Division lastCheckedLabelDiv = new Division();
            // Uses the page locale so the short date and time follow the viewer's conventions.
            String formattedLastCheckedDatetime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, pageContext.getLocale()).format(lastCheckedDatetime);
            lastCheckedLabelDiv.add(new Text(theLastCheckedLabelText + formattedLastCheckedDatetime));
            updatesSection.add(lastCheckedLabelDiv, null);
        }

        // Only add the error message if the status is not OK
        if (statusValue != 1) // Add the error section
        {
            Division errorDiv = new Division();

            switch (statusValue) {
                case 2:
                    // Invalid Update Check URL
                    errorDiv.add(new Text(theInvalidUrlLabelText));
                    errorDiv.setCssClass("updatemsg ui-state-error ui-corner-all");
                    break;
                case 3:
                    // Not able to connect to the update server
                    errorDiv.add(new Text(theUnableToConnectLabelText));
                    errorDiv.setCssClass("updatemsg ui-state-error ui-corner-all");
                    break;
                case 4:
                    // A response, but not in the format expected
                    errorDiv.add(new Text(theInvalidResponseLabelText));
                    errorDiv.setCssClass("updatemsg ui-state-error ui-corner-all");
                    break;
                case 5:
                    errorDiv.add(new Text(theUPSInfoMissingLabelText));
                    errorDiv.setCssClass("updatemsg ui-state-error ui-corner-all");
                    break;
            }
            updatesSection.add(errorDiv, null);
        }

        Button checkNowButton = new Button("CheckNow");
        checkNowButton.setId("CheckNow");
        checkNowButton.setClassName("newbutton");
        checkNowButton.setValue(theCheckNowButtonText);
        checkNowButton.setOnClick("checkForUpdates()");
        // The empty Text fills the label column so the button sits in the value column.
        updatesSection.add(new Text(""), checkNowButton);

        form.add(updatesSection);

        // Append to html
        html.append(form.toHTML(pageContext));
    }

    /**
     * Sets up the language support for this page.
     *
     * @param locale Identifies the locale of the text to use for this page.
     */
    private void setupLanguage(Locale locale) {
        // Every string shown on the page is read here; toHTML must call this before building any
        // output.
        ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(locale);

        theAvailableUpdatesHeaderText = Utils.getResourceString(bundle, kAvailableUpdatesHeaderId);
        theAvailableUpdatesSubHeaderText = Utils.getResourceString(bundle, kAvailableUpdatesSubHeaderId);
        theAvailableUpdatesSubHeaderNoAutoUpdateText = Utils.getResourceString(bundle, kAvailableUpdatesSubHeaderNoAutoUpdateId);
        theAvailableUpdatesText = Utils.getResourceString(bundle, kAvailableUpdatesId);
        theAvailableUpdatesDescLabelText = Utils.getResourceString(bundle, kAvailableUpdatesDescLabelId);
        theAvailableUpdatesNoneText = Utils.getResourceString(bundle, kAvailableUpdatesNoneId);
        theLastCheckedLabelText = Utils.getResourceString(bundle, kLastCheckedLabelId);

        theUnableToConnectLabelText = Utils.getResourceString(bundle, kUnableToConnectLabelId);
        theUPSInfoMissingLabelText = Utils.getResourceString(bundle, kUPSInfoMissingLabelId);
        theInvalidResponseLabelText = Utils.getResourceString(bundle, kInvalidResponseLabelId);
        theInvalidUrlLabelText = Utils.getResourceString(bundle, kInvalidUrlLabelId);

        theCheckNowButtonText = Utils.getResourceString(bundle, kCheckNowButtonTextId);
    }

}
