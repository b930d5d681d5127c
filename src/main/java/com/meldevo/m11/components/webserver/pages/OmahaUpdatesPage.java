/*
 * Renders the software updates page. toHTML builds an ApcPage with two scripts, loads the
 * localized strings, and adds two wait-dialog divisions. It then adds an empty container that
 * client script fills with available updates, and a form that posts to "/updates". setupLanguage
 * runs first because the section builders read the text fields it fills, and it overwrites those
 * fields on every render. The form always shows an auto-update checkbox taken from the page
 * context. A second checkbox for the update-available trap appears only when the SNMP discovery
 * port key exists in the configuration.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSection;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.form.Checkbox;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.services.softwareupdate.SoftwareUpdateGroup;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;
import java.util.NoSuchElementException;

import lombok.NonNull;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OmahaUpdatesPage implements HTML
{
    /*
     * logger
     */
    private static final Logger logger = LogManager.getLogger(OmahaUpdatesPage.class);

    /*
     * Resource bundle and resource strings
     */
    private static final String kIdPrefix = "Updates.";
    /**
     * Resource keys built on kIdPrefix, so the header key resolves to
     * "Updates.EnableUpdatesHeader"; each key feeds the matching text field in setupLanguage.
     */
    private static final String kEnableUpdatesHeaderId = kIdPrefix + "EnableUpdatesHeader";
    private static final String kEnableUpdatesSubHeaderId = kIdPrefix + "EnableUpdatesSubHeader";
    private static final String kEnableUpdatesLabelId = kIdPrefix + "EnableUpdatesLabel";
    private static final String kEnableUpdateTrapLabelId = kIdPrefix + "EnableUpdateTrapLabel";

    private static final String kCheckUpdatesWaitTitle = kIdPrefix + "WaitTitle";
    private static final String kCheckUpdatesWaitText = kIdPrefix + "WaitText";

    /**
     * These keys use the shared "PCNS." prefix instead of kIdPrefix, so the generic wait dialog
     * reads the common text rather than update-specific text.
     */
    private static final String kWaitTitle = "PCNS.WaitTitle";
    private static final String kWaitText = "PCNS.WaitText";

    /**
     * Set by setupLanguage at the start of each toHTML call and read by the section builders; they
     * stay null until the first render.
     */
    private String theEnableUpdatesHeaderText;
    private String theEnableUpdatesSubHeaderText;
    private String theEnableUpdatesLabelText;
    private String theEnableUpdateTrapLabelText;

    private String theCheckUpdatesWaitTitle;
    private String theCheckUpdatesWaitText;

    private String theWaitTitle;
    private String theWaitText;

    /*
     * Form values
     */
    public static final String kEnableUpdatesForm = "ENABLEUPDATES";
    /**
     * Parameter names for the enable-updates form posted to "/updates"; the two checkboxes built
     * here use kUpdatesEnabled and kUpdateTrapEnabled as their names.
     */
    public static final String kUpdatesEnabled = "UpdatesEnabled";
    public static final String kUpdateTrapEnabled = "UpdateTrapEnabled";
    public static final String kUpdatesProxy = "UpdatesProxy";
    public static final String kUpdatesPort = "UpdatesPort";

    /** The link to services* */
    private ServiceManager services;

    /**
     * Instantiates a new omaha updates page.
     *
     * @param sm
     *            the service manager.
     */
    public OmahaUpdatesPage(@NonNull final ServiceManager sm)
    {

        services = sm;
    }

    @Override
    public StringBuilder toHTML(final PageContext context)
    {
        ApcPage page = new ApcPage(services);

        page.addScript("scripts/navigation.js");

        page.addScript("scripts/checkupdates.js");

        // Must come before the divisions and sections below, because they read the fields this
        // call fills.
        setupLanguage(context.getLocale());

        // wait dialog
        Division div = new Division();
        // The two dialogs share the css class "waitDialog" but have different ids: "waitDialog"
        // carries the general text and "checkUpdatesWaitDialog" carries the update-check text.
        div.setTitle(theWaitTitle);
        div.setCssClass("waitDialog");
        div.setId("waitDialog");
        Text text = new Text(theWaitText);
        div.add(text);
        page.add(div);

        div = new Division();
        div.setTitle(theCheckUpdatesWaitTitle);
        div.setCssClass("waitDialog");
        div.setId("checkUpdatesWaitDialog");
        text = new Text(theCheckUpdatesWaitText);
        div.add(text);
        page.add(div);

        // Call order sets page order: the updates container comes before the enable-updates header
        // and form.
        setupAvailableUpdates(page, context);

        setupEnableUpdates(page, context);

        StringBuilder buffer = new StringBuilder();
        // The page markup is wrapped between two HTML comments in the returned buffer, so it can
        // be located in the output.
        HTMLDebug.htmlComment(buffer, "Begin OmahaUpdatePage");
        buffer.append(page.toHTML(context));
        HTMLDebug.htmlComment(buffer, "End OmahaUpdatePage");

        // Releases spare buffer capacity before the builder is handed back to the caller.
        buffer.trimToSize();

        return buffer;
    }

    /**
     * Dynamic container for updates
     * <p>
     * @param page
     * @param context
     */
    private void setupAvailableUpdates(final ApcPage page, final PageContext context)
    {
        // checkUpdates Section Populated Through Javascript
        Division div = new Division();
        // The element id is the only link between this empty division and the client code that
        // fills it.
        div.setId("checkUpdates");
        page.add(div);
    }

    /**
     * Sets up enable updates section
     * <p>
     * @param page
     * @param context
     *            - the page context
     */
    private void setupEnableUpdates(final ApcPage page, final PageContext context)
    {
        // Enable Updates
        ApcSectionHeader header = new ApcSectionHeader(theEnableUpdatesHeaderText, theEnableUpdatesSubHeaderText);
        header.setHelpId(ApcHelp.CHECK_UPDATES);
        page.add(header);

        // The form is named kEnableUpdatesForm and submits to "/updates"; its element id
        // "checkUpdatesForm" is set separately from that name.
        ApcForm form = new ApcForm(kEnableUpdatesForm, "/updates");
        form.setId("checkUpdatesForm");

        ApcSection section = new ApcSection();
        Checkbox chk = new Checkbox(kUpdatesEnabled);

        // The value from services comes as a Boolean; anything else leaves the box unchecked
        Object valueObject = context.get(SoftwareUpdateGroup.AutoUpdateEnabled.getObjectId());
        if (valueObject instanceof Boolean)
        {
            chk.setCheck((Boolean) valueObject);
        }

        section.add(new ApcSectionLabel(theEnableUpdatesLabelText), chk);

        // Reads configuration through the ServiceManager singleton rather than through the
        // services field passed to the constructor.
        ConfigurationManager configurationManager = ServiceManager.getInstance().getConfigurationManager();
        try
        {
            // The trap row depends only on the discovery port key. If that key exists but
            // UpdateAvailable_Enabled does not, valueObject stays false and the box is shown
            // unchecked.
            if (configurationManager.containsKey("SNMP", "SNMP_DiscoveryPort"))
            {
                chk = new Checkbox(kUpdateTrapEnabled);
                valueObject = false;
                if (configurationManager.containsKey("SNMP", "UpdateAvailable_Enabled"))
                {

                    // A value that cannot be converted throws ConversionException, which is caught
                    // below. The trap row is then skipped, while the auto-update row added earlier
                    // stays in the section.
                    valueObject = configurationManager.getBoolean("SNMP", "UpdateAvailable_Enabled").booleanValue();
                }
                chk.setCheck((Boolean) valueObject);
                section.add(new ApcSectionLabel(theEnableUpdateTrapLabelText), chk);
            }
        }
        catch (NoSuchElementException | ConversionException exception)
        {
            // log as just a debug message
            logger.debug("Issue getting SNMP Update Enabled Settings from ini:" + exception.getLocalizedMessage());
        }

        // Buttons are added after every row so they end up last in the section.
        section.addButtons();

        form.add(section);

        // The token is attached only after all fields are in place and before the form is placed
        // on the page.
        context.addFormToken(form);

        page.add(form);
    }

    /**
     * Setups the language.
     * <p>
     * @param locale
     *            the locale
     */
    private void setupLanguage(final Locale locale)
    {
        ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(locale);

        theEnableUpdatesHeaderText = Utils.getResourceString(rb, kEnableUpdatesHeaderId);
        theEnableUpdatesSubHeaderText = Utils.getResourceString(rb, kEnableUpdatesSubHeaderId);
        theEnableUpdatesLabelText = Utils.getResourceString(rb, kEnableUpdatesLabelId);
        theEnableUpdateTrapLabelText = Utils.getResourceString(rb, kEnableUpdateTrapLabelId);

        theCheckUpdatesWaitTitle = Utils.getResourceString(rb, kCheckUpdatesWaitTitle);
        theCheckUpdatesWaitText = Utils.getResourceString(rb, kCheckUpdatesWaitText);

        theWaitTitle = Utils.getResourceString(rb, kWaitTitle);
        theWaitText = Utils.getResourceString(rb, kWaitText);
    }
}
