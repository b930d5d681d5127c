/*
 * Builds the licensing details panel for the web server's pages as a tree of Division and Span
 * elements. The constructor initializes the licensing manager and keeps a snapshot of the current
 * license. It also derives the hide flag from hasLicense and loads every label string for the
 * given locale. createLicensingPanelHTML then fills the value fields from that snapshot and
 * assembles the optional header, a grace-period warning and a column of label/value rows. The
 * license-type, activation-ID and local-server rows come from separate builders that query the
 * manager, auth helper and licensing utils again at render time. addPurchaseLink stands apart and
 * uses only strings loaded in the constructor.
 */
package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.pcns.licensing.ILicensingManager;
import com.meldevo.pcns.licensing.ILicensingUtils;
import com.meldevo.pcns.licensing.LicenseDetails;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Licensing panel helper class.
 *
 */
public class LicensingPanelHelper
{
  /**
   * Fallback text for the feature name, both dates and the device ID when no license is present;
   * it is a literal, not a resource string, so it is not localized.
   */
  private static final String LICENSE_ERROR = "License Error";

  /**
   * CSS classes for the value and label spans; every label/value row div also gets LABEL_VALUE_DIV
   * so all rows share one layout.
   */
  private static final String VALUE = "value";
  private static final String LABEL = "label";

  private static final String LABEL_VALUE_DIV = "labelvaluediv";

  private AuthHelper authHelper;
  private ILicensingManager licensingManager;
  /**
   * Snapshot taken once in the constructor and used by createLicensingPanelHTML, whereas
   * createLicenseTypeDiv asks the manager again, so the two can disagree if the license changes
   * between construction and rendering.
   */
  private Optional<LicenseDetails> licenseDetails;
  private ILicensingUtils licensingUtils;

  final private static Logger logger = LogManager.getLogger(LicensingPanelHelper.class);

  /** Hide the Panel if there is no license */
  private Boolean hidePanel = false;

  /**
   * Resource bundle keys resolved by setupLanguage into the text fields below.
   */
  public static final String LICENSE_SECTION_NAME_LABEL = "CfgWizard.LicensingDetailsPage.PageTitle";
  public static final String LICENSE_SUBHEADING_LABEL = "CfgWizard.LicensingDetailsPage.PageDescription";
  public static final String LICENSE_FEATURE_NAME_LABEL = "Licensing.FeatureName";
  public static final String LICENSE_ACTIVATION_DATE_LABEL = "Licensing.ActivationDate";
  public static final String LICENSE_RENEWAL_DATE_LABEL = "Licensing.RenewalDate";
  public static final String LICENSE_ACTIVATION_ID_LABEL = "Licensing.ActivationID";
  public static final String LOCAL_LICENSING_SERVER_ADDRESS_LABEL = "Licensing.LocalLicensingServerAddress";

  
  public static final String LICENSING_SECTION_DETAILS = "Licensing.SectionDetails";
  public static final String LICENSE_QUANTITY_LABEL = "Licensing.Quantity";

  public static final String LICENSING_PURCHASE_LINK_LABEL = "Licensing.LinkText";
  public static final String LICENSING_PURCHASE_LINK = "Licensing.LinkAddress";
  private static final String LICENSE_EXPIRED_WARNING = "Licensing.ExpiredLicenseWarning";
  public static final String LICENSING_DEVICE_ID = "Licensing.DeviceID";
  private static final String LICENSE_DURATION_LABEL = "Licensing.Details.Label.DaysRemaining";
  /**
   * Holds a MessageFormat pattern: createLicenseTypeDiv passes the license type as argument {0}
   * and the days until expiry as argument {1}.
   */
  private static final String LICENSE_DURATION_VALUE = "Licensing.Details.Value.DaysRemaining";
  private static final String LICENSE_TYPE_SUBSCRIPTION = "Licensing.Type.Subscription";
  private static final String LICENSE_TYPE_TRIAL = "Licensing.Type.Trial";

  private String licenseDurationLabel;
  private String licenseDurationValue;
  private String licenseTypeSubscription;
  private String licenseTypeTrial;

  /**
   * Value fields rewritten by processLicenseDetails on each panel build; theQuantityValue gets no
   * fallback and is only assigned when a license is present.
   */
  private String theFeatureNameValue;
  private String theActivationDateValue;
  private String theRenewalDateValue;
  private String theQuantityValue;
  private String theLicenseLinkText;
  private String thePurchaseLink;
  private String deviceIDValue;

  /**
   * Label texts filled once per instance by setupLanguage and reused on every render.
   */
  private String theSectionName;
  private String theSectionSubheading;
  private String theFeatureNameText;
  private String theActivationDateText;
  private String theRenewalDateText;
  private String theActivationIDText;
  private String theLocalLicensingServerText;

  private String theQuantityText;
  private String licenseExpiredWarning;
  private String deviceIDText;

  /**
   * Constructor.
   *
   * @param locale         Locale.
   * @param services       ServiceManager instance.
   */
  public LicensingPanelHelper(final Locale locale, @NonNull final ServiceManager services)
  {
    // Lombok's @NonNull makes a null services argument throw a NullPointerException before any
    // field is set; init() is called before the license and hasLicense are read from the manager.
    this.licensingManager = services.getLicensingManager();
    this.licensingManager.init();
    this.licenseDetails = licensingManager.getLicense();
    this.authHelper = services.getAuthHelper();
    this.licensingUtils = services.getLicensingUtils();
    // The panel is hidden only when there is no license, and createLicensingPanelHTML applies this
    // flag only in embedded mode.
    this.hidePanel = !this.licensingManager.hasLicense();
    setupLanguage(locale);
  }

  /**
   * Create the HTML panel.
   *
   * @param context           The HTML page context
   * @param embedded          boolean true if coming from embedded view
   * @return Division         Parent DIV of the license panel
   */
  public Division createLicensingPanelHTML(final PageContext context, final boolean embedded)
  {
    // Value fields are reset and refilled from the snapshot on every call, so a second call never
    // shows stale values from an earlier one.
    processLicenseDetails(this.licenseDetails);

    final Division licenseDivisionToReturn = new Division();
    licenseDivisionToReturn.setId("licenseContainer");

    // Header
    if (!embedded)
    {
      // The header is built only for the non-embedded view; with embedded=true the panel starts
      // directly with the warning or the info rows.
      final ApcSectionHeader licenseHeader = new ApcSectionHeader(this.theSectionName, this.theSectionSubheading);
      licenseHeader.setHelpId(ApcHelp.LICENSING);
      licenseDivisionToReturn.add(licenseHeader);
    }

    // Display Expired license warning
    if (this.licensingManager.isInGracePeriod())
    {
      // During the grace period an error alert carrying the localized expired-license text is
      // placed above the info rows.
      licenseDivisionToReturn.add(FormHelper.createErrorDivision("errorcontainer", licenseExpiredWarning, "error-alert"));
    }


    // Information Panel
    final Division infoDivision = new Division();
    // Rows are added in this fixed order: feature name, quantity, license type, activation date,
    // renewal date and device ID, then the optional activation ID and local server rows.
    infoDivision.setId("licenseInfo");
    infoDivision.setCssClass("formdiv");

    // Feature Name Information row
    final Division featureNameDiv = new Division();
    featureNameDiv.setCssClass(LABEL_VALUE_DIV);

    final Span featureNameLabelSpan = new Span(this.theFeatureNameText);
    featureNameLabelSpan.setCssClass(LABEL);
    featureNameDiv.add(featureNameLabelSpan);

    final Span featureNameValueSpan = new Span(this.theFeatureNameValue);
    featureNameValueSpan.setCssClass(VALUE);
    featureNameValueSpan.setId("infoFeatureName");
    featureNameDiv.add(featureNameValueSpan);
    infoDivision.add(featureNameDiv);

    // Quantity row
    final Division quantityDiv = new Division();
    quantityDiv.setCssClass(LABEL_VALUE_DIV);

    final Span quantityLabelSpan = new Span(this.theQuantityText);
    quantityLabelSpan.setCssClass(LABEL);
    quantityDiv.add(quantityLabelSpan);

    final Span quantityValueSpan = new Span(this.theQuantityValue);
    quantityValueSpan.setCssClass(VALUE);
    quantityValueSpan.setId("infoQuantity");
    quantityDiv.add(quantityValueSpan);
    infoDivision.add(quantityDiv);

    // License Duration
    infoDivision.add(createLicenseTypeDiv());

      // Activation Date row
    final Division activationDateDiv = new Division();
    activationDateDiv.setCssClass(LABEL_VALUE_DIV);

    final Span activationDateLabelSpan = new Span(this.theActivationDateText);
    activationDateLabelSpan.setCssClass(LABEL);
    activationDateDiv.add(activationDateLabelSpan);

    final Span activationDateValueSpan = new Span(this.theActivationDateValue);
    activationDateValueSpan.setCssClass(VALUE);
    activationDateValueSpan.setId("infoActivationDate");
    activationDateDiv.add(activationDateValueSpan);
    infoDivision.add(activationDateDiv);

    // Renewal Date row
    final Division renewalDateDiv = new Division();
    renewalDateDiv.setCssClass(LABEL_VALUE_DIV);

    final Span renewalDateLabelSpan = new Span(this.theRenewalDateText);
    renewalDateLabelSpan.setCssClass(LABEL);
    renewalDateDiv.add(renewalDateLabelSpan);

    final Span renewalDateValueSpan = new Span(this.theRenewalDateValue);
    renewalDateValueSpan.setCssClass(VALUE);
    renewalDateValueSpan.setId("infoRenewalDate");
    renewalDateDiv.add(renewalDateValueSpan);
    infoDivision.add(renewalDateDiv);

    // DeviceID row
    final Division deviceIDDiv = new Division();
    deviceIDDiv.setCssClass(LABEL_VALUE_DIV);

    final Span deviceIDLabelSpan = new Span(this.deviceIDText);
    deviceIDLabelSpan.setCssClass(LABEL);
    deviceIDDiv.add(deviceIDLabelSpan);

    final Span deviceIDValueSpan = new Span(this.deviceIDValue);
    deviceIDValueSpan.setCssClass(VALUE);
    deviceIDValueSpan.setId("deviceID");
    deviceIDDiv.add(deviceIDValueSpan);
    infoDivision.add(deviceIDDiv);

    /*
     * If we're using LLS - don't show the activation ID
     */
    if (!this.licensingManager.isLLSActivationSelected())
    {

      /*
       * Show the activation Information
       */
      infoDivision.add(createActivationInformation());
    }
    /*
     * Show the local license server URL if one is set
     */
    final String llsurl = this.licensingUtils.getLLSURL(false);
    // Only a null URL suppresses the row; an empty string would still add it with a blank value.
    if (llsurl != null)
    {
      infoDivision.add(createLocalLicensingInformation(llsurl));
    }
    licenseDivisionToReturn.add(infoDivision);

    // Need to hide the panel
    if (this.hidePanel && embedded)
    {
      // The panel is hidden only when it is embedded and there is no license; the full page with
      // no license still shows the panel, filled with the fallback values.
      licenseDivisionToReturn.setCssClass("hidden");
    }
    return licenseDivisionToReturn;
  }


  /**
   * Creates the License Duration display.
   *       The div displays the type of license and the number of days remaining
   * @return Division
   */
  public Division createLicenseTypeDiv()
  {
    final Division licenseTypeDiv = new Division();
    licenseTypeDiv.setCssClass(LABEL_VALUE_DIV);

    final Span licenseDurationLabelSpan = new Span(this.licenseDurationLabel);
    licenseDurationLabelSpan.setCssClass(LABEL);
    licenseTypeDiv.add(licenseDurationLabelSpan);

    // The day count stays 0 when no license is found, so the row still renders, e.g. as the trial
    // or subscription text with 0 days, and an error is logged.
    long daysTillExpiry = 0L;
    // getLicense is queried here instead of the constructor's snapshot, so this row reflects the
    // manager's current state.
    if (this.licensingManager.getLicense().isPresent())
    {
      daysTillExpiry = this.licensingManager.getLicense().get().getNumberOfDaysTillLicenseExpires();
    }
    else
    {
      logger.error("createLicenseTypeDiv() - unable to retrieve LicenseDetails");
    }

    String licenseType;
    // The subscription or trial wording depends only on the license provider, not on whether a
    // license is present.
    if (licensingManager.getLicenseProvider().hasSubscriptionLicense())
    {
      licenseType = this.licenseTypeSubscription;
    }
    else
    {
      licenseType = this.licenseTypeTrial;
    }

    // The static MessageFormat.format uses the JVM default locale, not the panel's locale, for the
    // number. For example, a pattern "{0}: {1} days" with the trial text "Trial" and 1234 days
    // gives "Trial: 1,234 days" under an English default.
    final String licenseDurationWithParms = MessageFormat.format(this.licenseDurationValue, licenseType, daysTillExpiry);
    final Span licenseDurationValueSpan = new Span(licenseDurationWithParms);
    licenseDurationValueSpan.setCssClass(VALUE);
    licenseDurationValueSpan.setId("id-license-duration");
    licenseTypeDiv.add(licenseDurationValueSpan);

    return licenseTypeDiv;
  }

  /**
   * Add linking where the customer can purchase more licenses.
   *       The div for Purchase section is contained.
   *
   * @return Container
   */
  public Container addPurchaseLink()
  {
    // The purchase block holds two spans: the localized link text, then the purchase address
    // string as plain span text styled by the purchaseLink class.
    final Division purchaseDiv = new Division();

    final Span licensingHeaderPlink = new Span(this.theLicenseLinkText);
    licensingHeaderPlink.setCssClass("purchaseHeader");
    purchaseDiv.add(licensingHeaderPlink);

    final Span licensingLinkUrl = new Span(this.thePurchaseLink);
    licensingLinkUrl.setCssClass("purchaseLink");

    purchaseDiv.add(licensingLinkUrl);


    return purchaseDiv;
  }

  /**
   * Support to keep all the language strings to one place.
   * @param locale Locale
   */
  private void setupLanguage(final Locale locale)
  {
    // Every label is resolved here once from the web server bundle for the given locale, so
    // changing the language requires a new helper instance.
    final ResourceBundleWrapper wsrb = Utils.getWebServerResourceBundle(locale);
    this.theSectionName = Utils.getResourceString(wsrb, LICENSE_SECTION_NAME_LABEL);
    this.theSectionSubheading = Utils.getResourceString(wsrb, LICENSE_SUBHEADING_LABEL);
    this.theFeatureNameText = Utils.getResourceString(wsrb, LICENSE_FEATURE_NAME_LABEL);

    this.theActivationDateText = Utils.getResourceString(wsrb, LICENSE_ACTIVATION_DATE_LABEL);
    this.theRenewalDateText = Utils.getResourceString(wsrb, LICENSE_RENEWAL_DATE_LABEL);
    this.theActivationDateText = Utils.getResourceString(wsrb, LICENSE_ACTIVATION_DATE_LABEL);
    this.theActivationIDText = Utils.getResourceString(wsrb, LICENSE_ACTIVATION_ID_LABEL);
    this.theLocalLicensingServerText = Utils.getResourceString(wsrb, LOCAL_LICENSING_SERVER_ADDRESS_LABEL);
    this.theQuantityText = Utils.getResourceString(wsrb, LICENSE_QUANTITY_LABEL );
    this.theLicenseLinkText = Utils.getResourceString(wsrb, LICENSING_PURCHASE_LINK_LABEL);
    this.thePurchaseLink = Utils.getResourceString(wsrb, LICENSING_PURCHASE_LINK);
    this.licenseExpiredWarning = Utils.getResourceString(wsrb, LICENSE_EXPIRED_WARNING);
    this.deviceIDText = Utils.getResourceString(wsrb, LICENSING_DEVICE_ID);

    this.licenseDurationLabel = Utils.getResourceString(wsrb, LICENSE_DURATION_LABEL);
    this.licenseDurationValue = Utils.getResourceString(wsrb, LICENSE_DURATION_VALUE);
    this.licenseTypeSubscription = Utils.getResourceString(wsrb, LICENSE_TYPE_SUBSCRIPTION);
    this.licenseTypeTrial = Utils.getResourceString(wsrb, LICENSE_TYPE_TRIAL);
  }

  /**
   * Process the license details returned from the licensing manager
   * @param licenseDetails the current license, if any
   */
  private void processLicenseDetails(final Optional<LicenseDetails> licenseDetails)
  {
    // If there are issues we will fall back to these values.
    theFeatureNameValue = LICENSE_ERROR;
    // Fallbacks are set first so that an empty Optional leaves these four fields showing the error
    // text.
    theActivationDateValue = LICENSE_ERROR;
    theRenewalDateValue = LICENSE_ERROR;
    deviceIDValue = LICENSE_ERROR;

    if (licenseDetails.isPresent())
    {
      this.theFeatureNameValue = licenseDetails.get().getFeatureName();
      this.theActivationDateValue = licenseDetails.get().getActivationDate().toString();
      this.theRenewalDateValue = licenseDetails.get().getExpiryDate().toString();
      this.theQuantityValue = Integer.toString(licenseDetails.get().getQuantity());
      // The device ID is fetched only when a license exists; otherwise the row shows the fallback
      // text.
      this.deviceIDValue = this.licensingUtils.getDeviceId();
    }

    // Quantity is logged as null when no license is present, since it has no fallback.
    logger.debug("processLicenseDetails() - Feature Name: {}, Activation Date: {}, Renewal Date: {}, Quantity: {}",
        this.theFeatureNameValue, this.theActivationDateValue, this.theRenewalDateValue, this.theQuantityValue);
  }

  /**
   * Create activation information
   *
   * @return HTML Activation Information
   */
  private HTML createActivationInformation()
  {
    /*
     * Create the activation Information
     */
    final Division activationDiv = new Division();
    activationDiv.setCssClass(LABEL_VALUE_DIV);

    final Span licenseActivationSpan = new Span(this.theActivationIDText);
    licenseActivationSpan.setCssClass(LABEL);
    activationDiv.add(licenseActivationSpan);

    String activationID = this.authHelper.getLicensingActivationId();
    // Null, empty or whitespace-only IDs all show the literal "Not Set", which is not localized.
    if (StringUtils.isBlank(activationID))
    {
      activationID = "Not Set";
    }

    final Span licenseActivationValueSpan = new Span(activationID);
    licenseActivationValueSpan.setCssClass(VALUE);
    licenseActivationValueSpan.setId("infoActivationId");
    activationDiv.add(licenseActivationValueSpan);
    return activationDiv;
  }

  /**
   * Build the local licensing server address section
   * @param url the local licensing server address
   * @return HTML
   */
  private HTML createLocalLicensingInformation(final String url)
  {
    /*
     * Create the local licensing server Information
     */
    final Division licenseServerDiv = new Division();
    licenseServerDiv.setCssClass(LABEL_VALUE_DIV);

    final Span licenseServerPromptSpan = new Span(this.theLocalLicensingServerText);
    licenseServerPromptSpan.setCssClass(LABEL);
    licenseServerDiv.add(licenseServerPromptSpan);

    // Unlike the other value spans, the server address span is given no element id.
    final Span licenseServerURLSpan = new Span(url);
    licenseServerURLSpan.setCssClass(VALUE);
    licenseServerDiv.add(licenseServerURLSpan);
    return licenseServerDiv;
  }
}
